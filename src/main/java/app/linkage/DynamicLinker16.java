/*
 * Keeps Position3 points in insertion order in an untyped list and reads their x and y back by
 * index.
 */
package app.linkage;

import java.util.ArrayList;

/** A path: the points (Position3) to go through, in order. */
public class DynamicLinker16 {
    private final ArrayList points = new ArrayList();

    public void add(Position3 point) {
        points.add(point);
    }

    public int size() {
        return points.size();
    }

    public float getX(int index) {
        return ((Position3) points.get(index)).getX();
    }

    public float getY(int index) {
        return ((Position3) points.get(index)).getY();
    }

    /**
     * Removing shifts every later point down one index, so any index held elsewhere then names a
     * different point.
     */
    public void removeAt(int index) {
        points.remove(index);
    }
}
