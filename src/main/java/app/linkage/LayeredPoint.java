package app.linkage;

/**
 * A block position with a layer number, as the block scans of GeometryUtil return it.
 */
public class LayeredPoint {

    public final int x;
    public final int y;
    public final int z;
    public final int layer;

    public LayeredPoint(int x, int y, int z, int layer) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.layer = layer;
    }
}
