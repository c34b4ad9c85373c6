/*
 * Reads the slot reference, stack limit and stack size for its handle through ReflectiveLinker25
 * and the context's refTable.
 */
package app.linkage;

public class StackHandle extends ComponentHandle {

    public StackHandle(Object h) {
        super(h);
    }
    public ViewHandle getSlotRef() {
        return new ViewHandle(ReflectiveLinker25.getSlotRef(AppContext.getInstance().refTable, handle));
    }
    /**
     * At major version 23 or higher, the limit comes from an index object whose getCount reads
     * intTable through DynamicLinker29; below that, refTable answers directly.
     */
    public int getStackLimit() {
        if (JavaVersion.getMajorVersion() >= 23) {
            return new IndexHandle(ReflectiveLinker25.getStackLimitIndex(AppContext.getInstance().refTable, handle)).getCount();
        }
        return ReflectiveLinker25.getStackLimit(AppContext.getInstance().refTable, handle);
    }
    public int getStackSize() {
        return ReflectiveLinker25.getStackSize(AppContext.getInstance().refTable, handle);
    }

}
