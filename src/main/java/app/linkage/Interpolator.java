package app.linkage;

/**
 * A timed transition of a value: it runs forward or backward over a duration in seconds; the progress is a
 * percentage (0 at the start value, 100 at the end value) and subclasses turn it into their value.
 */
public abstract class Interpolator<T> {

    private double duration;
    private double progress;
    private boolean forward;
    private long lastNanos = System.nanoTime();

    protected Interpolator(double duration) {
        this.duration = duration;
    }

    private void update() {
        long now = System.nanoTime();
        double step = duration <= 0.0 ? 100.0 : (now - lastNanos) / 1.0E9 / duration * 100.0;
        lastNanos = now;
        progress = forward ? Math.min(100.0, progress + step) : Math.max(0.0, progress - step);
    }

    /** Seconds a full run takes. */
    public double getDuration() {
        return duration;
    }

    public void setSpeed(double duration) {
        update();
        this.duration = duration;
    }

    /** How far the run is, in percent. */
    public double getProgress() {
        update();
        return progress;
    }

    public boolean isForward() {
        return forward;
    }

    /** Runs towards the end value from where it is. */
    public void forward() {
        update();
        forward = true;
    }

    /** Runs back towards the start value from where it is. */
    public void backward() {
        update();
        forward = false;
    }

    public void reverse() {
        backward();
    }

    public void toggle() {
        update();
        forward = !forward;
    }

    public void play() {
        forward();
    }

    /** Back at the start value, standing. */
    public void reset() {
        progress = 0.0;
        forward = false;
        lastNanos = System.nanoTime();
    }

    /** Runs from the start value again. */
    public void restart() {
        progress = 0.0;
        forward = true;
        lastNanos = System.nanoTime();
    }

    public void start() {
        restart();
    }

    public abstract T getValue();
}
