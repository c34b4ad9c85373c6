package app.linkage;

/** A rectangle whose chosen corners are quarter circles of one radius. */
public class RoundedRectangle extends Rectangle2 {

    private static final int TOP_LEFT = 1;
    private static final int TOP_RIGHT = 2;
    private static final int BOTTOM_RIGHT = 4;
    private static final int BOTTOM_LEFT = 8;
    private static final int ALL = TOP_LEFT | TOP_RIGHT | BOTTOM_RIGHT | BOTTOM_LEFT;
    private static final int DEFAULT_SEGMENTS = 25;

    private float cornerRadius;
    /** Straight pieces per rounded corner. */
    private final int segments;
    /** Which corners are rounded: 1 top-left, 2 top-right, 4 bottom-right, 8 bottom-left. */
    private final int corners;

    public RoundedRectangle(float x, float y, float width, float height, float cornerRadius) {
        this(x, y, width, height, cornerRadius, DEFAULT_SEGMENTS, ALL);
    }

    public RoundedRectangle(float x, float y, float width, float height, float cornerRadius, int segments, int corners) {
        super(x, y, width, height);
        this.cornerRadius = cornerRadius;
        this.segments = Math.max(1, segments);
        this.corners = corners;
    }

    public float getCornerRadius() {
        return cornerRadius;
    }

    public void setCornerRadius(float cornerRadius) {
        this.cornerRadius = cornerRadius;
        pointsDirty = true;
    }

    /** Goes clockwise on screen (y down) from the top-left corner; the radius is held within half the shorter side. */
    @Override
    protected void createPoints() {
        float left = Math.min(x, x + width);
        float top = Math.min(y, y + height);
        float w = Math.abs(width);
        float h = Math.abs(height);
        float r = Math.max(0, Math.min(cornerRadius, Math.min(w, h) / 2));
        float right = left + w;
        float bottom = top + h;

        float[] out = new float[4 * (segments + 1) * 2];
        int n = 0;
        n = corner(out, n, (corners & TOP_LEFT) != 0, left, top, left + r, top + r, r, 180);
        n = corner(out, n, (corners & TOP_RIGHT) != 0, right, top, right - r, top + r, r, 270);
        n = corner(out, n, (corners & BOTTOM_RIGHT) != 0, right, bottom, right - r, bottom - r, r, 0);
        n = corner(out, n, (corners & BOTTOM_LEFT) != 0, left, bottom, left + r, bottom - r, r, 90);
        points = new float[n];
        System.arraycopy(out, 0, points, 0, n);
    }

    /** Writes one corner: a 90 degree arc from startAngle about (cx, cy), or the sharp corner point. */
    private int corner(float[] out, int n, boolean rounded, float px, float py, float cx, float cy, float r, float startAngle) {
        if (!rounded || r == 0) {
            out[n++] = px;
            out[n++] = py;
            return n;
        }
        for (int i = 0; i <= segments; i++) {
            double a = Math.toRadians(startAngle + 90.0 * i / segments);
            out[n++] = (float) (cx + r * Math.cos(a));
            out[n++] = (float) (cy + r * Math.sin(a));
        }
        return n;
    }
}
