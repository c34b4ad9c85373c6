package app.linkage;

/**
 * Wrapper around one block state of the game.
 */
public class Attributes extends Flags {

    public Attributes(Object h) {
        super(h);
    }
    /** The block of this state, wrapped in a new Item. */
    public Item getItem() {
        return new Item(WorldAccessor.blockOf(AppContext.getInstance().worlds, handle));
    }
    /** The material of this state's block. */
    public MaterialHandle getState() {
        return new MaterialHandle(getItem().getContainer());
    }
}
