package app.linkage;

import java.util.Random;

/** A range of values min..max, switched on or off; random() picks a value in it. */
public class Range {
    private static final Random RANDOM = new Random();

    private float min;
    private float max;
    private boolean enabled;

    public Range(float min, float max) {
        this.min = min;
        this.max = max;
    }

    /** A value picked evenly between min and max. */
    public float random() {
        return min + (max - min) * RANDOM.nextFloat();
    }

    public float getMin() {
        return min;
    }

    public void setMin(float min) {
        this.min = min;
    }

    public float getMax() {
        return max;
    }

    public void setMax(float max) {
        this.max = max;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
