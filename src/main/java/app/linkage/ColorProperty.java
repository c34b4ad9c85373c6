package app.linkage;

import java.awt.Color;

/**
 * A colour setting, edited as hue (0..360), saturation, brightness and opacity (0..1 each), each a
 * {@link BoundedSlider} of its own; in rainbow mode the hue turns with time. Its value is the
 * colour as ARGB.
 */
public class ColorProperty extends ReflectiveNode<Integer, Event> {
    /** Milliseconds the hue takes to go round once in rainbow mode. */
    public static final long RAINBOW_PERIOD = 5000L;

    private final BoundedSlider hue;
    private final BoundedSlider saturation;
    private final BoundedSlider brightness;
    private final BoundedSlider alpha;
    private boolean rainbow;

    public ColorProperty(Object target, String name, Color color) {
        super(target, name, null);
        this.hue = new BoundedSlider(null, name, "", "", 0.0, 0.0, 360.0, 0.0, "");
        this.saturation = new BoundedSlider(null, name, "", "", 0.0, 0.0, 1.0, 0.0, "");
        this.brightness = new BoundedSlider(null, name, "", "", 0.0, 0.0, 1.0, 0.0, "");
        this.alpha = new BoundedSlider(null, name, "", "", 0.0, 1.0, 1.0, 0.0, "");
        for (BoundedSlider part : new BoundedSlider[] {hue, saturation, brightness, alpha}) {
            part.setStyleObject(this);
        }
        setColor(color);
        setKey(getAngle());
    }

    public static ColorProperty fromColor(Object target, String name, Color color) {
        return new ColorProperty(target, name, color);
    }

    public void setColor(Color color) {
        float[] hsb = Color.RGBtoHSB(color.getRed(), color.getGreen(), color.getBlue(), null);
        hue.setValue((double) hsb[0] * 360.0);
        saturation.setValue((double) hsb[1]);
        brightness.setValue((double) hsb[2]);
        alpha.setValue(color.getAlpha() / 255.0);
    }

    /** The colour to draw now: in rainbow mode with the hue of the current time. */
    public MutableColor isEffectivelyEnabled() {
        float h = rainbow ? (System.currentTimeMillis() % RAINBOW_PERIOD) / (float) RAINBOW_PERIOD : getTool();
        Color rgb = new Color(Color.HSBtoRGB(h, isEnabled4(), getLayers()));
        return new MutableColor(rgb.getRed(), rgb.getGreen(), rgb.getBlue(), Math.round(getAllNodes() * 255.0f));
    }

    /** The colour as set (hue not turning), ARGB. */
    @Override
    public Integer getAngle() {
        int rgb = Color.HSBtoRGB(getTool(), isEnabled4(), getLayers());
        return (rgb & 0xFFFFFF) | Math.round(getAllNodes() * 255.0f) << 24;
    }

    @Override
    public void setValue(Integer argb) {
        setColor(new Color(argb, true));
    }

    @Override
    public void setText(String text) {
        setValue(Integer.parseInt(text));
    }

    /** The hue part (0..360). */
    public BoundedSlider getCursor() {
        return hue;
    }

    /** The saturation part (0..1). */
    public BoundedSlider getSaturation() {
        return saturation;
    }

    /** The brightness part (0..1). */
    public BoundedSlider getLabel() {
        return brightness;
    }

    /** The opacity part (0..1). */
    public BoundedSlider refreshTag() {
        return alpha;
    }

    /** The hue, 0..1. */
    public float getTool() {
        return (float) (hue.getValue() / 360.0);
    }

    /** The saturation, 0..1. */
    public float isEnabled4() {
        return saturation.getValue().floatValue();
    }

    /** The brightness, 0..1. */
    public float getLayers() {
        return brightness.getValue().floatValue();
    }

    /** The opacity, 0..1. */
    public float getAllNodes() {
        return alpha.getValue().floatValue();
    }

    /** Whether the hue turns with time. */
    public boolean isClipping() {
        return rainbow;
    }

    public void setActive2(boolean rainbow) {
        this.rainbow = rainbow;
        getHoverColor();
    }
}
