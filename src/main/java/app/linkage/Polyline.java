package app.linkage;

/** A shape made of points added one by one; closed (a polygon) unless set otherwise. */
public class Polyline extends Shape2 {

    private boolean closed = true;

    public Polyline() {
        points = new float[0];
    }

    /** Takes the points as x0, y0, x1, y1, ... */
    public Polyline(float[] coords) {
        this();
        for (int i = 0; i + 1 < coords.length; i += 2) {
            addPoint(coords[i], coords[i + 1]);
        }
    }

    /** Appends a point; x and y stay the smallest coordinates of all points. */
    public void addPoint(float px, float py) {
        float[] grown = new float[points.length + 2];
        System.arraycopy(points, 0, grown, 0, points.length);
        grown[points.length] = px;
        grown[points.length + 1] = py;
        if (points.length == 0) {
            x = px;
            y = py;
        } else {
            x = Math.min(x, px);
            y = Math.min(y, py);
        }
        points = grown;
        pointsDirty = true;
    }

    public void setClosed(boolean closed) {
        this.closed = closed;
    }

    @Override
    public boolean closed() {
        return closed;
    }

    /** Nothing to build: the points are kept in {@link #points} as they are added. */
    @Override
    protected void createPoints() {
    }
}
