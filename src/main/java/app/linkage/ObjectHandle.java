package app.linkage;

/**
 * Wrapper around one item stack of the game. Counts, names and the stack's item are read through
 * ItemAccessor and the items table of the current AppContext.
 */
public class ObjectHandle extends Flags {

    public ObjectHandle(Object h) {
        super(h);
    }
    /** A new one-item stack of the given item type. */
    public static ObjectHandle wrap(ComponentHandle item) {
        return new ObjectHandle(ItemAccessor.newStack(AppContext.getInstance().items, item.getHandle()));
    }
    /**
     * The stack's item type; getItem and getComponent return the same under their callers' names.
     */
    public ComponentHandle getDimensions() {
        return new ComponentHandle(ItemAccessor.itemOf(AppContext.getInstance().items, handle));
    }
    public ComponentHandle getItem() {
        return getDimensions();
    }
    public ComponentHandle getItemType() {
        return getDimensions();
    }
    public ComponentHandle getType() {
        return getDimensions();
    }
    public ComponentHandle get() {
        return getDimensions();
    }
    public ComponentHandle getComponent() {
        return getDimensions();
    }
    public int getCount() {
        return ItemAccessor.getCount(AppContext.getInstance().items, handle);
    }
    public void setSize(int count) {
        ItemAccessor.setCount(AppContext.getInstance().items, handle, count);
    }
    public int getMaxCount() {
        return ItemAccessor.getMaxCount(AppContext.getInstance().items, handle);
    }
    /** The stack's damage value. */
    public int getFlags() {
        return ItemAccessor.getDamage(AppContext.getInstance().items, handle);
    }
    /** Same as getFlags, under the name some callers use. */
    public int getDamage() {
        return getFlags();
    }
    /** The stack's display name. */
    public String getKey() {
        return ItemAccessor.getDisplayName(AppContext.getInstance().items, handle);
    }
    /** The stack's tag list (its enchantments). */
    public CollectionHandle getParent() {
        return new CollectionHandle(ItemAccessor.getEnchantments(AppContext.getInstance().items, handle));
    }
    /**
     * How fast this stack breaks the block at the given block coordinates of the current world.
     */
    public float sampleColor(int x, int y, int z) {
        Attributes state = PlayerState.getStats().getAttributesAt(Position2.ofDouble(x, y, z));
        return ItemAccessor.getDestroySpeed(AppContext.getInstance().items, handle, state.getHandle());
    }
    /**
     * Empty means no stack object, or one whose item is the empty item or whose count is 0;
     * isBlank is the same test, and hasItem, hasDimensions, isPresent and isValid its negation.
     */
    public boolean isEmpty() {
        return handle == null || getDimensions().isEmpty() || getCount() <= 0;
    }
    public boolean isNull() {
        return handle == null;
    }
    public boolean isBlank() {
        return isEmpty();
    }
    public boolean hasItem() {
        return !isEmpty();
    }
    public boolean hasDimensions() {
        return !isEmpty();
    }
    public boolean isPresent() {
        return !isEmpty();
    }
    public boolean isValid() {
        return !isEmpty();
    }
    /** Two wrappers are equal when they hold the same stack object. */
    @Override
    public boolean equals(Object o) {
        return o instanceof ObjectHandle && ((ObjectHandle) o).handle == handle;
    }
    @Override
    public int hashCode() {
        return System.identityHashCode(handle);
    }
    @Override
    public String toString() {
        return String.valueOf(handle);
    }
}
