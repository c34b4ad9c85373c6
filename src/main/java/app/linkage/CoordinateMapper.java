package app.linkage;

import app.Point2;

/** Sets each vertex's texture coordinate to what the projector gives for it; the vertex stays where it is. */
public class CoordinateMapper implements CoordinateTransform {

    private final Projector projector;

    public CoordinateMapper(Projector projector) {
        this.projector = projector;
    }

    @Override
    public float[] transform(Shape2 shape, float x, float y) {
        Point2 coord = projector.toNormalized(x, y);
        ShapeDrawer.getCanvas().moveTo(coord.x, coord.y);
        return null;
    }
}
