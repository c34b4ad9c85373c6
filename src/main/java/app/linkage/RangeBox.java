package app.linkage;

/**
 * A rectangle whose x and width are read from the owning slider on every call, not taken from the
 * constructor.
 */
class RangeBox extends Rect3 {
    final Slider2 owner;


    RangeBox(Slider2 slider, double x, double y, double width, double height) {
        super(x, y, width, height);
        this.owner = slider;
    }

    public double getX() {
        return Slider2.getMidpoint(this.owner);
    }

    public double getWidth() {
        return this.owner.getRangeWidth();
    }
}
