/*
 * Wraps an index object from the context's intTable and reads two int values from it through
 * DynamicLinker29.
 */
package app.linkage;

public class IndexHandle extends Flags {

    public IndexHandle(Object h) {
        super(h);
    }
    public int getSlot() {
        return DynamicLinker29.primaryIndexOf(AppContext.getInstance().intTable, handle);
    }
    public static IndexHandle getDefault() {
        return new IndexHandle(DynamicLinker29.currentValueOf(AppContext.getInstance().intTable));
    }
    /**
     * Reads through primaryIndexOf2, a different linker method from the one getSlot uses.
     */
    public int getCount() {
        return DynamicLinker29.primaryIndexOf2(AppContext.getInstance().intTable, handle);
    }

}
