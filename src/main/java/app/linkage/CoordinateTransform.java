package app.linkage;

/**
 * Called by {@link ShapeDrawer} for each corner it draws, before the vertex: may set the vertex's colour or
 * texture coordinate, and returns where to put the vertex, or null to keep it at (x, y).
 */
public interface CoordinateTransform {

    float[] transform(Shape2 shape, float x, float y);
}
