package app.linkage;

/**
 * Wrapper around the game's mover type value passed to the typed move.
 */
public class MoverType extends Flags {

    public MoverType(Object h) {
        super(h);
    }
    /**
     * The mover type the game uses for an entity's own movement; a new wrapper on each call.
     */
    public static MoverType self() {
        return new MoverType(EntityAccessor.getSelfMoverType(AppContext.getInstance().entities));
    }
}
