package app.linkage;

/**
 * A polygon cut into triangles: the outline's points are added one by one with {@link #setOffset}, then
 * {@link #isReady()} cuts it; {@link #sample(int, int)} gives a corner of a triangle.
 */
public interface Sampler2 {

    /** Adds the next point of the outline. */
    void setOffset(float x, float y);

    /** Cuts the outline into triangles; false if it could not be cut. */
    boolean isReady();

    /** The number of triangles. */
    int size();

    /** Corner 0, 1 or 2 of the given triangle as {x, y}. */
    float[] sample(int triangle, int corner);

    /** Called before the points of a further outline; the triangulators here take a single outline. */
    void reset();
}
