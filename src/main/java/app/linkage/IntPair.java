package app.linkage;

/**
 * A block kind: block id and metadata. Equal when both numbers are.
 */
public class IntPair {

    public final int first;
    public final int second;

    public IntPair(int first, int second) {
        this.first = first;
        this.second = second;
    }

    /** An empty spot (block id 0): nothing stands in the way there. */
    public boolean isValid() {
        return first == 0;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof IntPair && ((IntPair) o).first == first && ((IntPair) o).second == second;
    }

    @Override
    public int hashCode() {
        return 31 * first + second;
    }
}
