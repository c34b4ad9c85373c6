/*
 * Maps the progress of an Interpolator, counted out of 100, onto a double between min and max; for
 * example, min 10, max 30 and progress 25 give 10 + 25 * 20 / 100 = 15.
 */
package app.linkage;

public class DoubleRange extends Interpolator<Double> {

    private double min, max, span;

    public DoubleRange(double initialValue, double min, double max) {
        super(initialValue);
        this.min = min; this.max = max;
        span  = max - min;
    }

    public double getMin() { return min; }

    @Override
    public Double getValue() {
        // A zero duration has no progress to scale, so max is returned at once.
        if (getDuration()==0) return max;            
        double v = getProgress();
        if (v==0) return min;
        if (v==100) return max;         
        // progress is a percentage of the span
        return min + (getProgress() * span / 100 );
    }      

    public double getMax() {
    	return max;
    }
}
