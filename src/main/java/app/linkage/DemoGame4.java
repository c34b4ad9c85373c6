package app.linkage;

/** Holds the origin and per-axis scale that its {@link ProjectionAdapter} maps points with. */
public class DemoGame4 {

    private final Bounds bounds;

    public DemoGame4(float originX, float originY, float scaleX, float scaleY) {
        this.bounds = new Bounds(originX, originY, scaleX, scaleY);
    }

    static Bounds getBounds(DemoGame4 owner) {
        return owner.bounds;
    }

    record Bounds(float originX, float originY, float scaleX, float scaleY) {
    }
}
