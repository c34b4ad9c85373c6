package app.linkage;

import java.util.ArrayList;

/** The points of a {@link PolygonTriangulator}: its outline, or its triangles three points at a time. */
class PointList {

    final PolygonTriangulator owner;
    private final ArrayList<Vec2f> points = new ArrayList<>();

    PointList(PolygonTriangulator owner) {
        this.owner = owner;
    }

    public void add(Vec2f point) {
        points.add(point);
    }

    public Vec2f get(int index) {
        return points.get(index);
    }

    public int size() {
        return points.size();
    }

    public boolean contains(Vec2f point) {
        return points.contains(point);
    }

    public void clear() {
        points.clear();
    }
}
