package app.linkage;

import java.awt.Color;

/**
 * A colour whose alpha can be changed in place; usable wherever a {@link Color} is drawn.
 */
public class MutableColor extends Color {

    private int argb;

    public MutableColor(Color color) {
        super(color.getRGB(), true);
        argb = color.getRGB();
    }

    /** An opaque colour from 0xRRGGBB. */
    public MutableColor(int rgb) {
        super(rgb);
        argb = 0xFF000000 | rgb;
    }

    public MutableColor(int red, int green, int blue, int alpha) {
        super(red, green, blue, alpha);
        argb = super.getRGB();
    }

    @Override
    public int getRGB() {
        return argb;
    }

    public int toArgb() {
        return argb;
    }

    /** Takes over the other colour, alpha included. */
    public void copyFrom(Color color) {
        argb = color.getRGB();
    }

    public void setAlpha(int alpha) {
        argb = (Math.max(0, Math.min(255, alpha)) << 24) | (argb & 0xFFFFFF);
    }

    /** Sets the alpha (0 to 255) and returns this colour. */
    public MutableColor withAlpha(int alpha) {
        setAlpha(alpha);
        return this;
    }
}
