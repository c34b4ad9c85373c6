package app.linkage;

/** A point of the outline that a {@link PolygonTriangulator} cuts. */
class Vec2f {

    final PolygonTriangulator owner;
    private final float x;
    private final float y;

    Vec2f(PolygonTriangulator owner, float x, float y) {
        this.owner = owner;
        this.x = x;
        this.y = y;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public float[] toArray() {
        return new float[] {x, y};
    }

    static float getXStatic(Vec2f point) {
        return point.x;
    }

    static float getYStatic(Vec2f point) {
        return point.y;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof Vec2f)) {
            return false;
        }
        Vec2f point = (Vec2f) other;
        return point.x == x && point.y == y;
    }

    @Override
    public int hashCode() {
        return 31 * Float.floatToIntBits(x) + Float.floatToIntBits(y);
    }
}
