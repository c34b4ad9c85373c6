/*
 * Mutable holder of a parent segment, a size and a point, tied to its creating solver.
 */
package app.linkage;

import app.Point2;

public class SlotInfo {
    public LineSegment parent;
    public int width;
    public int height;
    public Point2 type;

    public SlotInfo(Solver solver) {
        this.owner = solver;
    }

    final Solver owner;
}
