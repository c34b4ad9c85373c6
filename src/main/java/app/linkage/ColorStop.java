package app.linkage;

/** A colour at a position (0 to 1) of an emitter's particle life. */
public class ColorStop {

    public final float position;
    public final Color2 color;

    public ColorStop(float position, Color2 color) {
        this.position = position;
        this.color = color;
    }
}
