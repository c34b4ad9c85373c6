package app.linkage;

/** A colour blend along the line from (x1, y1) to (x2, y2); constant beyond either end. */
public class LinearGradient {

    private final float x1;
    private final float y1;
    private final Color2 startColor;
    private final float x2;
    private final float y2;
    private final Color2 endColor;
    /** True if the points are relative to the centre of the shape being coloured. */
    private final boolean local;

    public LinearGradient(float x1, float y1, Color2 startColor, float x2, float y2, Color2 endColor, boolean local) {
        this.x1 = x1;
        this.y1 = y1;
        this.startColor = startColor;
        this.x2 = x2;
        this.y2 = y2;
        this.endColor = endColor;
        this.local = local;
    }

    /** The colour at (px, py): the point is projected onto the gradient line and the two colours blended. */
    public Color2 colorAt(Shape2 shape, float px, float py) {
        float sx = x1;
        float sy = y1;
        if (local) {
            sx += shape.getCenterX();
            sy += shape.getCenterY();
        }
        float dx = x2 - x1;
        float dy = y2 - y1;
        float lengthSquared = dx * dx + dy * dy;
        float t = 0;
        if (lengthSquared > 0) {
            t = ((px - sx) * dx + (py - sy) * dy) / lengthSquared;
            t = Math.max(0, Math.min(1, t));
        }
        float u = 1 - t;
        return new Color2(startColor.red * u + endColor.red * t,
                startColor.green * u + endColor.green * t,
                startColor.blue * u + endColor.blue * t,
                startColor.alpha * u + endColor.alpha * t);
    }
}
