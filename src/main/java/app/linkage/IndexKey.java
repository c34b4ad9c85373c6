package app.linkage;

/**
 * A block position used as a key: equal and hashed by its three coordinates.
 */
public class IndexKey {

    public final int x;
    public final int y;
    public final int z;

    public IndexKey(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }
    @Override
    public boolean equals(Object o) {
        return o instanceof IndexKey && ((IndexKey) o).x == x && ((IndexKey) o).y == y && ((IndexKey) o).z == z;
    }
    @Override
    public int hashCode() {
        return (int) HashUtil.packCoords(x, y, z);
    }
}
