package app.linkage;

import app.Point2;

/** Colours each vertex and moves it by the amounts the factory gives for it. */
public class ProjectionMapper implements CoordinateTransform {

    private final LayoutFactory factory;

    public ProjectionMapper(LayoutFactory factory) {
        this.factory = factory;
    }

    @Override
    public float[] transform(Shape2 shape, float x, float y) {
        factory.createLayout(shape, x, y).apply();
        Point2 offset = factory.createShape(shape, x, y);
        return new float[] {x + offset.x, y + offset.y};
    }
}
