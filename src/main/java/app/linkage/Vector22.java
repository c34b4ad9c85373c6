/*
 * A single-point shape that keeps x and y in a two-element points array. Its bounds collapse to
 * that point and its size is zero. A transform maps the point into a new instance and leaves this
 * one unchanged.
 */
package app.linkage;

public class Vector22 extends Shape2
{

    public Vector22(float x, float y)
    {
        this.x = x;
        this.y = y;
        update();
    }

    @Override
    protected void reset()
    {
        size = 0.0F;
    }

    @Override
    protected void syncCopy()
    {
        savedPoints = new float[2];
        savedPoints[0] = points[0];
        savedPoints[1] = points[1];
    }

    @Override
    public Shape2 transform(AffineTransform transform)
    {
        float transformed[] = new float[points.length];
        // With two-element points, points.length / 2 is 1, so one x,y pair is mapped into the new
        // array.
        transform.transformPoints(points, 0, transformed, 0, points.length / 2);
        return new Vector22(transformed[0], transformed[1]);
    }

    @Override
    protected void createPoints()
    {
        points = new float[2];
        points[0] = getX();
        points[1] = getY();
        minX = x;
        minY = y;
        maxX = x;
        maxY = y;
        // syncCopy copies from points, so it must run after points is filled.
        syncCopy();
        reset();
    }
}
