package app.linkage;

/**
 * Wrapper around an open container screen (a chest, the inventory): gives the container whose slots
 * the screen shows, read through the screens table of the current AppContext instance.
 */
public class Display2 extends Flags {

    public Display2(Object h) {
        super(h);
    }
    /** The container the screen shows, with its slots and window id. */
    public ListHandle getSize() {
        return new ListHandle(ScreenAccessor.getContainer(AppContext.getInstance().screens, handle));
    }
    /** True when the wrapped screen is null (no container screen was open). */
    public boolean isNull() {
        return handle == null;
    }
    /** The resource location of the inventory background texture (slots and status-effect icons). */
    public static Object getResolution() {
        return ScreenAccessor.getInventoryBackground(AppContext.getInstance().screens);
    }
}
