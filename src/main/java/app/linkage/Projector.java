package app.linkage;

import app.Point2;

/** Gives the texture coordinate of a point of a shape. */
public interface Projector {

    Point2 toNormalized(float x, float y);
}
