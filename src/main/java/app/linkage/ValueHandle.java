/*
 * Reads two floats and a dimension for its handle through HandleLinker2 and the context's
 * floatTable; getDimension wraps its result in a new DimensionHandle on each call.
 */
package app.linkage;

public class ValueHandle extends ComponentHandle {

    public ValueHandle(Object h) {
        super(h);
    }
    public float getScale() {
        return HandleLinker2.getScale(AppContext.getInstance().floatTable, handle);
    }
    public DimensionHandle getDimension() {
        return new DimensionHandle(HandleLinker2.getDimension(AppContext.getInstance().floatTable, handle));
    }
    public float getOffset() {
        return HandleLinker2.getOffset(AppContext.getInstance().floatTable, handle);
    }

}
