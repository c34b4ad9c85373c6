package app.linkage;

/**
 * Wrapper around the local player's inventory: the stacks it holds (hotbar first, slots 0 to 8) and
 * the selected hotbar slot, read and written through PlayerAccessor and the player table of the
 * current AppContext instance.
 */
public class PlayerInventory extends Flags {

    public PlayerInventory(Object h) {
        super(h);
    }
    /** Index (0 to 8) of the selected hotbar slot, the one the hand holds. */
    public int getHeldSlot() {
        return PlayerAccessor.getCurrentItem(AppContext.getInstance().playerTable, handle);
    }
    /** Selects the hotbar slot (0 to 8); the hand holds its stack from then on. */
    public void setHeldSlot(int slot) {
        PlayerAccessor.setCurrentItem(AppContext.getInstance().playerTable, handle, slot);
    }
    /** The stack in the slot, wrapped. */
    public ObjectHandle getStack(int slot) {
        return new ObjectHandle(PlayerAccessor.getStackInSlot(AppContext.getInstance().playerTable, handle, slot));
    }
    /** The raw stacks of the main inventory, hotbar first, as the game holds them. */
    public Object[] getMainItems() {
        return PlayerAccessor.getMainInventory(AppContext.getInstance().playerTable, handle);
    }
}
