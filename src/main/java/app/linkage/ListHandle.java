package app.linkage;

/**
 * Wrapper around one slot container; each slot is wrapped in a new InventoryHandle.
 */
public class ListHandle extends Flags {

    public ListHandle(Object h) {
        super(h);
    }
    public InventoryHandle getItem(int index) {
        return new InventoryHandle(ItemAccessor.getSlot(AppContext.getInstance().items, handle, index));
    }
    /**
     * A new list of wrappers over the container's slots, in slot order.
     */
    public java.util.List<InventoryHandle> getItems() {
        java.util.List<InventoryHandle> slots = new java.util.ArrayList<>();
        for (Object slot : ItemAccessor.getSlots(AppContext.getInstance().items, handle)) {
            slots.add(new InventoryHandle(slot));
        }
        return slots;
    }
    /** Same slot as getItem, under the name some callers use. */
    public InventoryHandle getSlot(int index) {
        return getItem(index);
    }
    /** Same list as getItems, under the name some callers use. */
    public java.util.List<InventoryHandle> getSlots() {
        return getItems();
    }
    /** The id the game gives this container's window, sent with every click in it. */
    public int getWindowId() {
        return ItemAccessor.getWindowId(AppContext.getInstance().items, handle);
    }
    public int getSize() {
        return ItemAccessor.getSlots(AppContext.getInstance().items, handle).size();
    }
}
