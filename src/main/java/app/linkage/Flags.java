package app.linkage;

/**
 * Base of the game wrappers: holds the wrapped game object, which the subclasses hand to the bridge
 * tables of the current AppContext.
 */
public class Flags {

    /** Bridge registry of the running client; cleared by ShutdownThread. */
    public static AppContext current;

    /** Flag the bridges pass when they bind members that only some game versions declare. */
    public static boolean enabled;

    protected final Object handle;

    /**
     * Wraps the game object; given another wrapper (callers re-wrap an entity as a more specific
     * wrapper, e.g. new MotionHandle(layoutNode)), wraps the game object that wrapper holds.
     */
    public Flags(Object handle) {
        this.handle = handle instanceof Flags ? ((Flags) handle).handle : handle;
    }

    public Object getHandle() {
        return handle;
    }

    public Object unwrap() {
        return handle;
    }
}
