package app.linkage;

/** Leaves every vertex as it is and sets nothing. */
public class NullTransform implements CoordinateTransform {

    @Override
    public float[] transform(Shape2 shape, float x, float y) {
        return null;
    }
}
