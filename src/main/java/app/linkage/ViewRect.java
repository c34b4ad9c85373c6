/*
 * Rect3 whose width is read from Slider2.getMidpoint of its source on each call, so every Rect3
 * query uses that value.
 */
package app.linkage;

class ViewRect extends Rect3 {

    final Slider2 source;

    ViewRect(Slider2 source, double x, double y, double width, double height) {
        super(x, y, width, height);
        this.source = source;
    }

    @Override
    public double getWidth() {
        return Slider2.getMidpoint(this.source);
    }
}
