package app.linkage;

import java.util.Arrays;

/**
 * Base of all shapes: an outline held as a flat array of points (x0, y0, x1, y1, ...), built lazily by
 * {@link #createPoints()} whenever {@link #pointsDirty} is set, with its bounds, centre and bounding radius.
 */
public abstract class Shape2 {

    /** Position of the shape (for most shapes its top-left corner). */
    protected float x;
    protected float y;
    /** The outline as x0, y0, x1, y1, ... */
    protected float[] points;
    /** The centre as {x, y}, set by {@link #syncCopy()}. */
    protected float[] savedPoints;
    protected float minX;
    protected float minY;
    protected float maxX;
    protected float maxY;
    /** Radius of the bounding circle around the centre, set by {@link #reset()}. */
    protected float size;
    /** Set when the points must be built again. */
    protected boolean pointsDirty = true;
    /** The triangles of the outline and the points they were cut from, see {@link #getSampler()}. */
    private Sampler2 sampler;
    private float[] sampledPoints;

    /** Builds {@link #points} from the shape's own definition. */
    protected abstract void createPoints();

    /** Rebuilds the points, bounds, centre and radius if the shape changed. */
    protected void update() {
        if (!pointsDirty) {
            return;
        }
        createPoints();
        pointsDirty = false;
        if (points.length == 0) {
            minX = minY = maxX = maxY = 0;
        } else {
            minX = maxX = points[0];
            minY = maxY = points[1];
            for (int i = 2; i < points.length; i += 2) {
                minX = Math.min(minX, points[i]);
                maxX = Math.max(maxX, points[i]);
                minY = Math.min(minY, points[i + 1]);
                maxY = Math.max(maxY, points[i + 1]);
            }
        }
        syncCopy();
        reset();
    }

    /** Sets the centre to the middle of the bounds. */
    protected void syncCopy() {
        savedPoints = new float[] {(minX + maxX) / 2, (minY + maxY) / 2};
    }

    /** Sets the bounding radius to the distance from the centre to the farthest point. */
    protected void reset() {
        float max = 0;
        for (int i = 0; i < points.length; i += 2) {
            float dx = points[i] - savedPoints[0];
            float dy = points[i + 1] - savedPoints[1];
            max = Math.max(max, dx * dx + dy * dy);
        }
        size = (float) Math.sqrt(max);
    }

    /** The outline as x0, y0, x1, y1, ... */
    public float[] getPoints() {
        update();
        return points;
    }

    /** False for open paths, whose last point is not joined back to the first. */
    public boolean closed() {
        return true;
    }

    public boolean isEmpty() {
        update();
        return points.length == 0;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    /** Moves the shape so that its x becomes the given value. */
    public void setX(float x) {
        update();
        float dx = x - this.x;
        for (int i = 0; i < points.length; i += 2) {
            points[i] += dx;
        }
        minX += dx;
        maxX += dx;
        savedPoints[0] += dx;
        this.x = x;
    }

    /** Moves the shape so that its y becomes the given value. */
    public void setY(float y) {
        update();
        float dy = y - this.y;
        for (int i = 1; i < points.length; i += 2) {
            points[i] += dy;
        }
        minY += dy;
        maxY += dy;
        savedPoints[1] += dy;
        this.y = y;
    }

    public void setPosition(float x, float y) {
        setX(x);
        setY(y);
    }

    public float getMinX() {
        update();
        return minX;
    }

    public float getMinY() {
        update();
        return minY;
    }

    public float getMaxX() {
        update();
        return maxX;
    }

    public float getMaxY() {
        update();
        return maxY;
    }

    public float getWidth() {
        update();
        return maxX - minX;
    }

    public float getHeight() {
        update();
        return maxY - minY;
    }

    public float getCenterX() {
        update();
        return savedPoints[0];
    }

    public float getCenterY() {
        update();
        return savedPoints[1];
    }

    /** Moves the shape so that its centre lies at the given x. */
    public void setCenterX(float centerX) {
        setX(getX() + centerX - getCenterX());
    }

    /** Moves the shape so that its centre lies at the given y. */
    public void setCenterY(float centerY) {
        setY(getY() + centerY - getCenterY());
    }

    /** Point in polygon (even-odd rule) over the outline, taken as closed. */
    public boolean contains(float px, float py) {
        return containsEvenOdd(getPoints(), px, py);
    }

    /** True if the outlines cross or one shape lies inside the other. */
    public boolean intersects(Shape2 shape) {
        update();
        shape.update();
        float cx = shape.savedPoints[0] - savedPoints[0];
        float cy = shape.savedPoints[1] - savedPoints[1];
        float reach = size + shape.size;
        if (cx * cx + cy * cy > reach * reach) {
            return false;
        }
        float[] a = points;
        float[] b = shape.points;
        int edgesA = edgeCount(a, closed());
        int edgesB = edgeCount(b, shape.closed());
        for (int i = 0; i < edgesA; i++) {
            int i2 = (i * 2 + 2) % a.length;
            for (int j = 0; j < edgesB; j++) {
                int j2 = (j * 2 + 2) % b.length;
                if (segmentsCross(a[i * 2], a[i * 2 + 1], a[i2], a[i2 + 1],
                        b[j * 2], b[j * 2 + 1], b[j2], b[j2 + 1])) {
                    return true;
                }
            }
        }
        if (b.length > 0 && closed() && contains(b[0], b[1])) {
            return true;
        }
        return a.length > 0 && shape.closed() && shape.contains(a[0], a[1]);
    }

    /** A copy of the outline with every point transformed, as a Polyline that keeps {@link #closed()}. */
    public Shape2 transform(AffineTransform transform) {
        float[] pts = getPoints();
        float[] out = new float[pts.length];
        transform.transformPoints(pts, 0, out, 0, pts.length / 2);
        Polyline result = new Polyline(out);
        result.setClosed(closed());
        return result;
    }

    /**
     * The outline cut into triangles (ear clipping), built again when the points changed; null if the outline
     * cannot be cut (it crosses itself).
     */
    public Sampler2 getSampler() {
        float[] pts = getPoints();
        if (sampledPoints == null || !Arrays.equals(pts, sampledPoints)) {
            Sampler2 triangles = new PolygonTriangulator();
            for (int i = 0; i + 1 < pts.length; i += 2) {
                triangles.setOffset(pts[i], pts[i + 1]);
            }
            sampler = triangles.isReady() ? triangles : null;
            sampledPoints = pts.clone();
        }
        return sampler;
    }

    static boolean containsEvenOdd(float[] pts, float px, float py) {
        boolean inside = false;
        int n = pts.length / 2;
        for (int i = 0, j = n - 1; i < n; j = i++) {
            float xi = pts[i * 2], yi = pts[i * 2 + 1];
            float xj = pts[j * 2], yj = pts[j * 2 + 1];
            if ((yi > py) != (yj > py) && px < (xj - xi) * (py - yi) / (yj - yi) + xi) {
                inside = !inside;
            }
        }
        return inside;
    }

    private static int edgeCount(float[] pts, boolean closed) {
        int n = pts.length / 2;
        if (n < 2) {
            return 0;
        }
        return closed ? n : n - 1;
    }

    private static boolean segmentsCross(float x1, float y1, float x2, float y2,
            float x3, float y3, float x4, float y4) {
        float d1 = cross(x3, y3, x4, y4, x1, y1);
        float d2 = cross(x3, y3, x4, y4, x2, y2);
        float d3 = cross(x1, y1, x2, y2, x3, y3);
        float d4 = cross(x1, y1, x2, y2, x4, y4);
        if (((d1 > 0 && d2 < 0) || (d1 < 0 && d2 > 0)) && ((d3 > 0 && d4 < 0) || (d3 < 0 && d4 > 0))) {
            return true;
        }
        return (d1 == 0 && onSegment(x3, y3, x4, y4, x1, y1))
                || (d2 == 0 && onSegment(x3, y3, x4, y4, x2, y2))
                || (d3 == 0 && onSegment(x1, y1, x2, y2, x3, y3))
                || (d4 == 0 && onSegment(x1, y1, x2, y2, x4, y4));
    }

    private static float cross(float ax, float ay, float bx, float by, float px, float py) {
        return (bx - ax) * (py - ay) - (by - ay) * (px - ax);
    }

    private static boolean onSegment(float ax, float ay, float bx, float by, float px, float py) {
        return Math.min(ax, bx) <= px && px <= Math.max(ax, bx) && Math.min(ay, by) <= py && py <= Math.max(ay, by);
    }
}
