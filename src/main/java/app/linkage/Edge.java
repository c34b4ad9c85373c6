package app.linkage;

/**
 * An edge between two points of a {@link Triangulator} (lo &lt; hi, indices of its points) and the triangles on
 * either side of it (triA on the side lo to hi runs along, triB on the other; -1 for none).
 */
class Edge {

    final Triangulator owner;
    int lo;
    int hi;
    int triA = -1;
    int triB = -1;
    /** Set when the edge is new or changed and must be checked again. */
    boolean dirty;

    Edge(Triangulator owner) {
        this.owner = owner;
    }
}
