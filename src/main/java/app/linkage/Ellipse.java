package app.linkage;

/** An ellipse given by its centre and its two radii, outlined by a fixed number of points. */
public class Ellipse extends Shape2 {

    protected static final int DEFAULT_SEGMENTS = 50;

    protected float radiusX;
    protected float radiusY;
    private final int segments;

    public Ellipse(float centerX, float centerY, float radiusX, float radiusY) {
        this(centerX, centerY, radiusX, radiusY, DEFAULT_SEGMENTS);
    }

    public Ellipse(float centerX, float centerY, float radiusX, float radiusY, int segments) {
        this.x = centerX - radiusX;
        this.y = centerY - radiusY;
        this.radiusX = radiusX;
        this.radiusY = radiusY;
        this.segments = segments;
    }

    public float getRadiusX() {
        return radiusX;
    }

    public float getRadiusY() {
        return radiusY;
    }

    /** Changes the horizontal radius about the same centre. */
    public void setRadiusX(float radiusX) {
        x += this.radiusX - radiusX;
        this.radiusX = radiusX;
        pointsDirty = true;
    }

    /** Changes the vertical radius about the same centre. */
    public void setRadiusY(float radiusY) {
        y += this.radiusY - radiusY;
        this.radiusY = radiusY;
        pointsDirty = true;
    }

    /** Points at equal angle steps from angle 0 (to the right of the centre). */
    @Override
    protected void createPoints() {
        float centerX = x + radiusX;
        float centerY = y + radiusY;
        points = new float[segments * 2];
        for (int i = 0; i < segments; i++) {
            double angle = 2 * Math.PI * i / segments;
            points[i * 2] = (float) (centerX + radiusX * Math.cos(angle));
            points[i * 2 + 1] = (float) (centerY + radiusY * Math.sin(angle));
        }
    }
}
