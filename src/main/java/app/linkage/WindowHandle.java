package app.linkage;

/**
 * The game's hit types that callers compare a crosshair hit with (RangeHandle.getRangeEnd()).
 */
public final class WindowHandle {

    private WindowHandle() {
    }

    /** The hit type of a ray that met a block. */
    public static RangeHandle.Kind ofDefaultWindow() {
        return new RangeHandle.Kind(WorldAccessor.getBlockHitType(AppContext.getInstance().worlds));
    }
    /** The hit type of a ray that met an entity. */
    public static RangeHandle.Kind getWindowHandle() {
        return new RangeHandle.Kind(WorldAccessor.getEntityHitType(AppContext.getInstance().worlds));
    }
}
