package app.linkage;

import app.Point2;

/** Colours and moves the points of a shape as {@link ShapeDrawer} draws it. */
public interface LayoutFactory {

    /** The colour at the point (x, y) of the shape. */
    Color2 createLayout(Shape2 shape, float x, float y);

    /** How far the point (x, y) of the shape is moved. */
    Point2 createShape(Shape2 shape, float x, float y);
}
