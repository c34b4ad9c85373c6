package app.linkage;

import java.util.concurrent.ThreadLocalRandom;

/**
 * A setting that is a range [low, high] chosen within fixed bounds [min, max], moved in steps
 * (no step: any value). Its value is {low, high}.
 */
public class RangeValue extends ReflectiveNode<Double[], Event> {
    private final String description;
    private final String detail;
    private final double minBound;
    private final double maxBound;
    private final double step;
    private double low;
    private double high;

    public RangeValue(Object target, String name, String description, String detail, double minBound, double low,
            double high, double maxBound, double step) {
        super(target, name, null);
        this.description = description;
        this.detail = detail;
        this.minBound = minBound;
        this.maxBound = maxBound;
        this.step = step;
        setValue(new Double[] {low, high});
        setKey(getAngle());
    }

    public static RangeValue create(Object target, String name, String description, String detail, double minBound,
            double low, double high, double maxBound) {
        return new RangeValue(target, name, description, detail, minBound, low, high, maxBound, 0.0);
    }

    public static RangeValue create(Object target, String name, String description, String detail, double minBound,
            double low, double high, double maxBound, double step) {
        return new RangeValue(target, name, description, detail, minBound, low, high, maxBound, step);
    }

    private double clamp(double v) {
        if (step > 0) {
            v = minBound + Math.round((v - minBound) / step) * step;
        }
        return Math.max(minBound, Math.min(maxBound, v));
    }

    /** {low, high}. */
    @Override
    public Double[] getAngle() {
        return new Double[] {low, high};
    }

    /** Sets {low, high}, each clamped to the bounds; a low above the high is swapped with it. */
    @Override
    public void setValue(Double[] values) {
        double a = clamp(values[0]);
        double b = clamp(values[1]);
        low = Math.min(a, b);
        high = Math.max(a, b);
    }

    /** Sets {low, high} and tells the listeners. */
    public void setValues(Double[] values) {
        setValue(values);
        getHoverColor();
    }

    /** Reads "low,high" (brackets and spaces allowed, as a saved value is written). */
    @Override
    public void setText(String text) {
        String[] parts = text.replace("[", "").replace("]", "").split(",");
        setValue(new Double[] {Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim())});
    }

    /** The low end chosen. */
    public double getMin() {
        return low;
    }

    /** The high end chosen. */
    public double getMax() {
        return high;
    }

    public double getMinBound() {
        return minBound;
    }

    public double getMaxBound() {
        return maxBound;
    }

    public double getStep() {
        return step;
    }

    public String formatMin() {
        return format(low);
    }

    public String formatMax() {
        return format(high);
    }

    private static String format(double v) {
        return v == Math.rint(v) ? String.valueOf((long) v) : String.valueOf(v);
    }

    /** A value drawn evenly from [low, high]. */
    public double randomValue() {
        return high > low ? ThreadLocalRandom.current().nextDouble(low, high) : low;
    }

    public String getDescription() {
        return description;
    }

    public String getDetail() {
        return detail;
    }

    /** The GUI element that edits this setting. */
    public Event getSlider() {
        return isEnabled();
    }
}
