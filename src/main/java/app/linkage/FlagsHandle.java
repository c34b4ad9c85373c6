/*
 * Wraps a handle whose enabled, visible, locked, hovered, focused and pressed flags and opacity
 * bounds are read and written through DynamicBinder2, with the flagTable from the AppContext
 * singleton passed on every call. Nothing is stored here beyond the inherited handle, so each
 * getter returns the binder's current answer.
 */
package app.linkage;

public class FlagsHandle extends Flags {

    public FlagsHandle(Object h) {
        super(h);
    }
    /**
     * setOpacity and setMinAlpha go to different binder methods; this class has no setter for the
     * maximum, which getMaxAlpha only reads.
     */
    public void setOpacity(float alpha) {
        DynamicBinder2.setOpacity(AppContext.getInstance().flagTable, handle, alpha);
    }
    public boolean isEnabled() {
        return DynamicBinder2.isEnabled(AppContext.getInstance().flagTable, handle);
    }
    public void setMinAlpha(float minVal) {
        DynamicBinder2.setMinAlpha(AppContext.getInstance().flagTable, handle, minVal);
    }
    public void setEnabled(boolean enabled) {
        DynamicBinder2.setEnabled(AppContext.getInstance().flagTable, handle, enabled);
    }
    public float getOpacity() {
        return DynamicBinder2.getOpacity(AppContext.getInstance().flagTable, handle);
    }
    public float getMaxAlpha() {
        return DynamicBinder2.getMaxAlpha(AppContext.getInstance().flagTable, handle);
    }
    public void setVisible(boolean visible) {
        DynamicBinder2.setVisible(AppContext.getInstance().flagTable, handle, visible);
    }
    public boolean isLocked() {
        return DynamicBinder2.isLocked(AppContext.getInstance().flagTable, handle);
    }
    public boolean isHovered() {
        return DynamicBinder2.isHovered(AppContext.getInstance().flagTable, handle);
    }
    /**
     * Static factory: wraps the default object DynamicBinder2 builds, as a new wrapper on each
     * call.
     */
    public static FlagsHandle createDefault() {
        return new FlagsHandle(DynamicBinder2.createDefault(AppContext.getInstance().flagTable));
    }
    public boolean isFocused() {
        return DynamicBinder2.isFocused(AppContext.getInstance().flagTable, handle);
    }
    public boolean isPressed() {
        return DynamicBinder2.isPressed(AppContext.getInstance().flagTable, handle);
    }

}
