package app.linkage;

/**
 * A block position (x, y, z) whose getters carry their callers' names: width = x, height = y, depth = z.
 */
public class Dimensions3 {

    private final int x;
    private final int y;
    private final int z;

    public Dimensions3(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public int getWidth() {
        return x;
    }

    public int getHeight() {
        return y;
    }

    public int getDepth() {
        return z;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Dimensions3)) {
            return false;
        }
        Dimensions3 d = (Dimensions3) o;
        return d.x == x && d.y == y && d.z == z;
    }

    @Override
    public int hashCode() {
        return (x * 31 + y) * 31 + z;
    }
}
