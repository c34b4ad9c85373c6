package app.linkage;

/**
 * Wrapper around one of the game's block render layers (the passes blocks are drawn in: solid first,
 * translucent last). Two wrappers are equal when they hold the same layer.
 */
public class LocaleHandle extends Flags {

    public LocaleHandle(Object h) {
        super(h);
    }
    /** The solid layer, drawn first, where ordinary opaque blocks are drawn. */
    public static LocaleHandle getLocaleDefault() {
        return new LocaleHandle(LayerAccessor.getSolidLayer(AppContext.getInstance().layers));
    }
    /** The translucent layer, drawn last and blended (water, stained glass). */
    public static LocaleHandle getLocaleCurrent() {
        return new LocaleHandle(LayerAccessor.getTranslucentLayer(AppContext.getInstance().layers));
    }
    @Override
    public boolean equals(Object o) {
        return o instanceof LocaleHandle && ((LocaleHandle) o).handle == handle;
    }
    @Override
    public int hashCode() {
        return System.identityHashCode(handle);
    }
}
