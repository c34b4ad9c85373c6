package app.linkage;

import app.Point2;

/** A circle given by its centre and radius; it meets other circles and line segments exactly. */
public class Circle extends Ellipse {

    public Circle(float centerX, float centerY, float radius) {
        super(centerX, centerY, radius, radius);
    }

    public float getRadius() {
        return radiusX;
    }

    /** Changes the radius about the same centre. */
    public void setRadius(float radius) {
        setRadiusX(radius);
        setRadiusY(radius);
    }

    /** Circles meet when their centres are no farther apart than the sum of the radii, a segment when it comes within the radius. */
    @Override
    public boolean intersects(Shape2 shape) {
        if (shape instanceof Circle) {
            Circle other = (Circle) shape;
            float dx = other.getCenterX() - getCenterX();
            float dy = other.getCenterY() - getCenterY();
            float reach = getRadius() + other.getRadius();
            return dx * dx + dy * dy <= reach * reach;
        }
        if (shape instanceof LineSegment) {
            Point2 center = new Point2(getCenterX(), getCenterY());
            return ((LineSegment) shape).squaredDistanceTo(center) <= getRadius() * getRadius();
        }
        return super.intersects(shape);
    }
}
