package app.linkage;

/**
 * Wrapper around one block material of the game.
 */
public class MaterialHandle extends Flags {

    public MaterialHandle(Object h) {
        super(h);
    }
    public boolean isSolid() {
        return WorldAccessor.isSolidMaterial(AppContext.getInstance().worlds, handle);
    }
}
