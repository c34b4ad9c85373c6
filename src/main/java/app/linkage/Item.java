package app.linkage;

/**
 * Wrapper around one block of the game (the block of a block state). Ids, names and materials are
 * read through WorldAccessor and the worlds table of the current AppContext.
 */
public class Item extends Flags {

    public Item(Object h) {
        super(h);
    }
    /**
     * The block registered under the given name, or null when the game knows no such block.
     */
    public static Item find(String name) {
        Object block = WorldAccessor.blockByName(AppContext.getInstance().worlds, name);
        return block == null ? null : new Item(block);
    }
    /** The numeric id the game gives the block. */
    public static int hashOf(Item block) {
        return WorldAccessor.blockId(AppContext.getInstance().worlds, block.getHandle());
    }
    /** False for the game's air block (id 0) and for no block. */
    public boolean exists() {
        return handle != null && hashOf(this) != 0;
    }
    /** The block's material object; callers compare it by identity. */
    public Object getContainer() {
        return WorldAccessor.blockMaterial(AppContext.getInstance().worlds, handle);
    }
    /** The block's metadata at the given position of the current world. */
    public int computeLevel(int x, int y, int z) {
        return PlayerState.getStats().indexOfPoint(x, y, z);
    }
    /** True when the block is a full solid cube in the given state. */
    public boolean isSet(Attributes state) {
        return WorldAccessor.isFullCube(AppContext.getInstance().worlds, handle, state.getHandle());
    }
    /** The game's block object itself. */
    public Object getInstance() {
        return handle;
    }
    public Object getSharedData() {
        return handle;
    }
}
