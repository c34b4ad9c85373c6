/*
 * Forwards scale and 2D position changes for its handle to the context's world object, one call
 * per setter, and returns nothing.
 */
package app.linkage;

public class RenderHandle extends Flags {

    public RenderHandle(Object h) {
        super(h);
    }
    public void setScale(float scaleFactor) {
        AppContext.getInstance().world.setScale(handle, scaleFactor);
    }
    public void setPosition(float x, float y) {
        AppContext.getInstance().world.setPosition(handle, x, y);
    }

}
