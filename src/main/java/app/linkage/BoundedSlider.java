package app.linkage;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * A number setting between a minimum and a maximum, moved in steps (no step: any value), shown
 * with a suffix (a unit). Values set from outside are clamped to the bounds and snapped to the step.
 */
public class BoundedSlider extends ReflectiveNode<Double, Event> {
    private final String description;
    private final String detail;
    private final String suffix;
    private final double min;
    private final double max;
    private final double step;
    private double value;
    private Runnable releaseHandler;

    public BoundedSlider(Object target, String name, String description, String detail, double min, double value,
            double max, double step, String suffix) {
        super(target, name, null);
        this.description = description;
        this.detail = detail;
        this.min = min;
        this.max = max;
        this.step = step;
        this.suffix = suffix;
        this.value = clamp(value);
        setKey(this.value);
    }

    public static BoundedSlider create(Object target, String name, String description, String detail, double min,
            double value, double max) {
        return new BoundedSlider(target, name, description, detail, min, value, max, 0.0, "");
    }

    public static BoundedSlider createWithStep(Object target, String name, String description, String detail,
            double min, double value, double max, double step) {
        return new BoundedSlider(target, name, description, detail, min, value, max, step, "");
    }

    public static BoundedSlider createWithSuffix(Object target, String name, String description, String detail,
            double min, double value, double max, String suffix) {
        return new BoundedSlider(target, name, description, detail, min, value, max, 0.0, suffix);
    }

    public static BoundedSlider createWithStepAndSuffix(Object target, String name, String description,
            String detail, double min, double value, double max, double step, String suffix) {
        return new BoundedSlider(target, name, description, detail, min, value, max, step, suffix);
    }

    /** The value within [min, max], on the nearest step counted from min. */
    public double clamp(double v) {
        if (step > 0) {
            v = min + Math.round((v - min) / step) * step;
            v = new BigDecimal(v).setScale(BigDecimal.valueOf(step).scale(), RoundingMode.HALF_UP).doubleValue();
        }
        return Math.max(min, Math.min(max, v));
    }

    @Override
    public Double getAngle() {
        return value;
    }

    public Double getValue() {
        return value;
    }

    @Override
    public void setValue(Double value) {
        this.value = clamp(value);
    }

    /** Sets the value (clamped and snapped) and tells the listeners. */
    public void setClampedValue(double value) {
        setValue(value);
        getHoverColor();
    }

    @Override
    public void setText(String text) {
        setValue(Double.parseDouble(text));
    }

    public double getMin() {
        return min;
    }

    public double getMax() {
        return max;
    }

    public double getStep() {
        return step;
    }

    public String getSuffix() {
        return suffix;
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

    /** Run by the slider when the mouse lets go of it. */
    public void setReleaseHandler(Runnable handler) {
        this.releaseHandler = handler;
    }

    public Runnable getReleaseHandler() {
        return releaseHandler;
    }
}
