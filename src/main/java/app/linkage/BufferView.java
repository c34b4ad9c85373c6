package app.linkage;

/**
 * Wrapper around the local player's inventory: the selected hotbar slot and the main stacks, read
 * through PlayerAccessor and the player table of the current AppContext.
 */
public class BufferView extends Flags {

    public BufferView(Object h) {
        super(h);
    }
    /** Index of the selected hotbar slot. */
    public int getLimit() {
        return PlayerAccessor.getCurrentItem(AppContext.getInstance().playerTable, handle);
    }
    public void setLimit(int slot) {
        PlayerAccessor.setCurrentItem(AppContext.getInstance().playerTable, handle, slot);
    }
    /** The stack in the given slot, wrapped. */
    public ObjectHandle getStack(int slot) {
        return new ObjectHandle(PlayerAccessor.getStackInSlot(AppContext.getInstance().playerTable, handle, slot));
    }
    /** The raw stacks of the main inventory, hotbar first. */
    public Object[] toArray2() {
        return PlayerAccessor.getMainInventory(AppContext.getInstance().playerTable, handle);
    }
    /** The raw stacks of the armour slots, boots first. */
    public Object[] getItems() {
        return PlayerAccessor.getArmorStacks(AppContext.getInstance().playerTable, handle);
    }
    /** Same as getItems, under the name some callers use. */
    public Object[] getArmorInventory() {
        return getItems();
    }
    /** The main stacks as a list, hotbar first. */
    public java.util.List<Object> elements() {
        return java.util.Arrays.asList(toArray2());
    }
}
