package app.linkage;

/** An axis-aligned rectangle given by its top-left corner, width and height. */
public class Rectangle2 extends Shape2 {

    protected float width;
    protected float height;

    public Rectangle2(float x, float y, float width, float height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    @Override
    public float getWidth() {
        return width;
    }

    @Override
    public float getHeight() {
        return height;
    }

    public void setWidth(float width) {
        this.width = width;
        pointsDirty = true;
    }

    public void setHeight(float height) {
        this.height = height;
        pointsDirty = true;
    }

    /** The four corners, clockwise on screen from the top-left. */
    @Override
    protected void createPoints() {
        points = new float[] {
            x, y,
            x + width, y,
            x + width, y + height,
            x, y + height
        };
    }
}
