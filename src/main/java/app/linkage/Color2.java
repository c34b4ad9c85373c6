/*
 * Holds one RGBA colour as four floats, makes it the current OpenGL colour, and derives new
 * colours from it. Every constructor funnels into the four-float one. The int and packed 0xRRGGBB
 * forms are converted by dividing by 255, and the getters turn the floats back into truncated
 * 0..255 ints. The static instances are shared palette entries for drawing.
 */
package app.linkage;

import org.lwjgl.opengl.GL11;

/**
 * A colour with red, green, blue and alpha parts from 0 to 1.
 */
public class Color2 {

    /**
     * Opaque primaries and their mixes; the three-float constructor sets alpha to 1.
     */
    public static final Color2 WHITE = new Color2(1f, 1f, 1f);
    public static final Color2 BLACK = new Color2(0f, 0f, 0f);
    public static final Color2 RED = new Color2(1f, 0f, 0f);
    public static final Color2 GREEN = new Color2(0f, 1f, 0f);
    public static final Color2 BLUE = new Color2(0f, 0f, 1f);
    public static final Color2 YELLOW = new Color2(1f, 1f, 0f);
    public static final Color2 MAGENTA = new Color2(1f, 0f, 1f);
    public static final Color2 CYAN = new Color2(0f, 1f, 1f);

    /** Plain white: the neutral filter for images and text. */
    public static final Color2 DEFAULT = new Color2(1f, 1f, 1f);
    /** Fully transparent; also marks "no colour set". */
    public static final Color2 NONE = new Color2(0f, 0f, 0f, 0f);

    /**
     * Colours named by their role in drawn widgets. Some equal others in value, such as OUTLINE
     * and WHITE, yet they are separate objects, so compare parts rather than references.
     */
    public static final Color2 BASE = new Color2(1f, 1f, 1f);
    public static final Color2 IDLE = new Color2(0.2f, 0.8f, 0.2f);
    public static final Color2 HIT = new Color2(1f, 0.2f, 0.2f);
    public static final Color2 ACCENT = new Color2(1f, 0.6f, 0f);
    public static final Color2 PRIMARY = new Color2(0.2f, 0.7f, 1f);
    public static final Color2 SECONDARY = new Color2(1f, 0.4f, 0.4f);
    public static final Color2 PRIMARY_FILL = new Color2(1f, 0.5f, 0f);
    public static final Color2 SECONDARY_FILL = new Color2(0f, 0.6f, 1f);
    public static final Color2 HIGHLIGHT = new Color2(1f, 1f, 0.3f);
    public static final Color2 DETAIL = new Color2(0.6f, 0.6f, 0.6f);
    public static final Color2 BACKDROP = new Color2(0.2f, 0.2f, 0.3f);
    public static final Color2 BACKGROUND = new Color2(0.1f, 0.1f, 0.15f);
    public static final Color2 OUTLINE = new Color2(1f, 1f, 1f);
    public static final Color2 FILL = new Color2(0.3f, 0.6f, 1f);
    public static final Color2 CURRENT = new Color2(1f, 1f, 0f);
    public static final Color2 POINT = new Color2(1f, 0.2f, 0.2f);
    public static final Color2 TICK = new Color2(0.6f, 0.6f, 0.6f);
    public static final Color2 LABEL = new Color2(1f, 1f, 1f);
    public static final Color2 TITLE = new Color2(1f, 0.85f, 0.2f);
    public static final Color2 SELECTED = new Color2(0.6f, 0.8f, 1f);
    public static final Color2 BORDER = new Color2(0.7f, 0.7f, 0.7f);
    public static final Color2 SHAPE = new Color2(0.3f, 0.6f, 1f);
    public static final Color2 BAR = new Color2(0.9f, 0.2f, 0.2f);
    public static final Color2 TEXT_COLOR = new Color2(1f, 1f, 1f);

    /**
     * A second palette with lower-case names. Several match upper-case entries in value, while
     * outline is white at half opacity.
     */
    public static final Color2 text = new Color2(1f, 1f, 1f);
    public static final Color2 textColor = new Color2(1f, 1f, 1f);
    public static final Color2 caption = new Color2(1f, 1f, 1f);
    public static final Color2 label = new Color2(0.8f, 0.8f, 0.8f);
    public static final Color2 foreground = new Color2(1f, 1f, 1f);
    public static final Color2 background = new Color2(0.1f, 0.1f, 0.15f);
    public static final Color2 primary = new Color2(1f, 1f, 1f);
    public static final Color2 secondary = new Color2(0.7f, 0.7f, 0.7f);
    public static final Color2 outline = new Color2(1f, 1f, 1f, 0.5f);
    public static final Color2 fill = new Color2(0.3f, 0.6f, 1f);
    public static final Color2 frame = new Color2(0.6f, 0.6f, 0.6f);
    public static final Color2 highlight = new Color2(1f, 1f, 0.3f);
    public static final Color2 accent = new Color2(1f, 0.6f, 0f);
    public static final Color2 wall = new Color2(0.5f, 0.5f, 0.5f);
    public static final Color2 marker = new Color2(1f, 0.2f, 0.2f);
    public static final Color2 line = new Color2(0.2f, 0.9f, 0.2f);
    public static final Color2 strokeColor = new Color2(0.3f, 0.7f, 1f);
    public static final Color2 leftStart = new Color2(0.2f, 0.4f, 1f);
    public static final Color2 leftEnd = new Color2(0.6f, 0.9f, 1f);
    public static final Color2 rightStart = new Color2(1f, 0.3f, 0.3f);
    public static final Color2 rightEnd = new Color2(1f, 0.9f, 0.2f);
    public static final Color2 bottomStart = new Color2(0.2f, 0.8f, 0.2f);
    public static final Color2 bottomEnd = new Color2(0f, 0.3f, 0f);

    /**
     * These parts are public and writable, and each constant above is a single shared object.
     * Assigning a part of one of them changes it for every user, so take a copy with the copy
     * constructor first.
     */
    public float red, green, blue, alpha;

    public Color2(float red, float green, float blue) {
        // Alpha defaults to fully opaque.
        this(red, green, blue, 1f);
    }

    public Color2(float red, float green, float blue, float alpha) {
        this.red = red;
        this.green = green;
        this.blue = blue;
        this.alpha = alpha;
    }

    public Color2(int red, int green, int blue) {
        this(red, green, blue, 255);
    }

    public Color2(int red, int green, int blue, int alpha) {
        // Each int part is divided by 255 with no clamping: 255 gives 1.0, 128 gives about 0.502,
        // and 300 would give about 1.18.
        this(red / 255f, green / 255f, blue / 255f, alpha / 255f);
    }

    /** From 0xRRGGBB; opaque. */
    public Color2(int rgb) {
        // Shifts and masks pick the three bytes, so 0xFF8000 becomes 255, 128, 0. Any bits above
        // the low 24 are dropped, and alpha is always 255.
        this((rgb >> 16) & 0xFF, (rgb >> 8) & 0xFF, rgb & 0xFF, 255);
    }

    public Color2(Color2 color) {
        this(color.red, color.green, color.blue, color.alpha);
    }

    /** Makes this the current GL colour. */
    public void bind() {
        // Sets the colour used for the vertices that follow, so it needs a current GL context on
        // the calling thread.
        GL11.glColor4f(red, green, blue, alpha);
    }

    public void apply() {
        // Another name for bind.
        bind();
    }

    public int getRed() {
        // The cast truncates rather than rounds: 0.502 gives 128, and 0.999 gives 254 rather than
        // 255.
        return (int) (red * 255);
    }

    public int getGreen() {
        return (int) (green * 255);
    }

    public int getBlue() {
        return (int) (blue * 255);
    }

    public int getAlpha() {
        return (int) (alpha * 255);
    }

    /** A darker copy: red, green and blue scaled by 0.7, alpha kept. */
    public Color2 darker() {
        // Because the factor is 0.7f, full red becomes about 0.7, which getRed reports as 178.
        return new Color2(red * 0.7f, green * 0.7f, blue * 0.7f, alpha);
    }

    /**
     * Another name for darker.
     */
    public Color2 shade() {
        return darker();
    }

    /** The part-by-part product of this colour and the given one. */
    public Color2 multiply(Color2 color) {
        // Multiplying by WHITE gives an equal copy; (1, 0.5, 0) times (0.5, 0.5, 1) gives (0.5,
        // 0.25, 0).
        return new Color2(red * color.red, green * color.green, blue * color.blue, alpha * color.alpha);
    }

    @Override
    public String toString() {
        return "Color2(" + red + ", " + green + ", " + blue + ", " + alpha + ")";
    }
}
