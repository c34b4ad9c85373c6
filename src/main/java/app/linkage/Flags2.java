package app.linkage;

/**
 * Block materials the movement checks compare against.
 */
public class Flags2 {

    /** The game's air material object; callers compare block materials with it by identity. */
    public static Object createPrimary() {
        return WorldAccessor.airMaterial(AppContext.getInstance().worlds);
    }
}
