package app.linkage;

import java.util.ArrayList;
import java.util.List;

/**
 * A path built from a start point with straight lines and cubic curves (flattened into short segments).
 * moveTo starts a further sub-path; the first sub-path is the outline, the others count as holes in contains.
 * The path is open unless close() is called.
 */
public class Curve extends Shape2 {

    private static final int CURVE_SEGMENTS = 20;

    private final List<List<float[]>> paths = new ArrayList<>();
    private List<float[]> current;
    private boolean closed;

    public Curve(float startX, float startY) {
        x = startX;
        y = startY;
        moveTo(startX, startY);
    }

    /** Starts a new sub-path at the given point. */
    public void moveTo(float px, float py) {
        current = new ArrayList<>();
        paths.add(current);
        add(px, py);
    }

    public void lineTo(float px, float py) {
        add(px, py);
    }

    /** A cubic curve from the current point to (px, py) with the control points (cx1, cy1) and (cx2, cy2). */
    public void curveTo(float px, float py, float cx1, float cy1, float cx2, float cy2) {
        float[] from = current.get(current.size() - 1);
        float sx = from[0];
        float sy = from[1];
        for (int i = 1; i <= CURVE_SEGMENTS; i++) {
            float t = (float) i / CURVE_SEGMENTS;
            float u = 1 - t;
            float w0 = u * u * u;
            float w1 = 3 * u * u * t;
            float w2 = 3 * u * t * t;
            float w3 = t * t * t;
            add(sx * w0 + cx1 * w1 + cx2 * w2 + px * w3,
                sy * w0 + cy1 * w1 + cy2 * w2 + py * w3);
        }
    }

    /** Joins the end of the path back to its start. */
    public void close() {
        closed = true;
    }

    @Override
    public boolean closed() {
        return closed;
    }

    @Override
    public void setX(float x) {
        shift(x - this.x, 0);
    }

    @Override
    public void setY(float y) {
        shift(0, y - this.y);
    }

    /** Even-odd rule over all sub-paths, so that later sub-paths cut holes. */
    @Override
    public boolean contains(float px, float py) {
        boolean inside = false;
        for (List<float[]> path : paths) {
            if (containsEvenOdd(toArray(path), px, py)) {
                inside = !inside;
            }
        }
        return inside;
    }

    /** The outline is the first sub-path. */
    @Override
    protected void createPoints() {
        points = toArray(paths.get(0));
    }

    private void add(float px, float py) {
        current.add(new float[] {px, py});
        x = Math.min(x, px);
        y = Math.min(y, py);
        pointsDirty = true;
    }

    private void shift(float dx, float dy) {
        for (List<float[]> path : paths) {
            for (float[] p : path) {
                p[0] += dx;
                p[1] += dy;
            }
        }
        x += dx;
        y += dy;
        pointsDirty = true;
    }

    private static float[] toArray(List<float[]> path) {
        float[] out = new float[path.size() * 2];
        for (int i = 0; i < path.size(); i++) {
            out[i * 2] = path.get(i)[0];
            out[i * 2 + 1] = path.get(i)[1];
        }
        return out;
    }
}
