/*
 * Holds a Graphics context for drawing, together with integer constants for the fill, stroke,
 * shadow and text modes.
 */
package app.linkage;

public class DrawMode {
    public static final int FILL_MODE = 1;
    public static final int SHADOW_MODE = 3;
    public static final int STROKE_MODE = 2;
    public static final int TEXT_MODE = 4;
    final Graphics graphics;

    public DrawMode(Graphics graphicsContext) {
        this.graphics = graphicsContext;
    }
}
