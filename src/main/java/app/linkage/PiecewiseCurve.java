/*
 * Evaluates a piecewise-linear function through a list of Point2 values, scanning consecutive
 * pairs in list order and interpolating within the first pair whose x-range contains the input.
 * Inputs outside every pair give 0. The point list is held by reference and can be swapped with
 * setPoints; the bounds and ready flag are stored alongside with their own accessors.
 */
package app.linkage;

import app.Point2;

import java.util.ArrayList;

public class PiecewiseCurve implements FloatFunction {
    private ArrayList points;
    private boolean ready;
    private int lowBound;
    private int highBound;
    final Entity2 owner;

    public PiecewiseCurve(Entity2 target, ArrayList points2, int lowBound2, int highBound2) {
        owner = target;
        points = points2;
        lowBound = lowBound2;
        highBound = highBound2;
        ready = false;
    }

    public int getHighBound() {
        return highBound;
    }

    public void setHighBound(int highBound) {
        this.highBound = highBound;
    }

    public int getLowBound() {
        return lowBound;
    }

    public void setLowBound(int lowBound) {
        this.lowBound = lowBound;
    }

    @Override
    public float apply(float x) {
        // An empty list throws IndexOutOfBoundsException, and a single point forms no pair, so
        // every input gives 0. Example: points (0,0) and (10,20) with x = 5 give factor 0.5 and
        // result 10. A shared endpoint belongs to the earlier pair, since both ends are inclusive.
        Point2 left = (Point2) points.get(0);
        for (int i = 1; i < points.size(); i++) {
            Point2 right = (Point2) points.get(i);

            if (x >= left.getX() && x <= right.getX()) {
                float factor = (x - left.getX()) /
                        (right.getX() - left.getX());
                return left.getY() + factor *
                        (right.getY() - left.getY());
            }
            left = right;
        }
        return 0;
    }

    public ArrayList getPoints() {
        return points;
    }

    public void setPoints(ArrayList points) {
        this.points = points;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    public boolean isReady() {
        return ready;
    }
}
