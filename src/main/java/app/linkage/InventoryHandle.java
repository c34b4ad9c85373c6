/*
 * Looks its handle up in the context's slots table; presence means a non-null result from find.
 */
package app.linkage;

public class InventoryHandle extends Flags {

    public InventoryHandle(Object h) {
        super(h);
    }
    public boolean isPresent() {
        return AppContext.getInstance().slots.find(handle) != null;
    }
    public int getHash() {
        return DynamicLinker37.delegateHash(AppContext.getInstance().slots, handle);
    }
    /**
     * Wraps find's result without a check, so the wrapper is built even when isPresent would be
     * false.
     */
    public ObjectHandle getItem() {
        return new ObjectHandle(AppContext.getInstance().slots.find(handle));
    }

}
