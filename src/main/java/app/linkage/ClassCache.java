/*
 * Lazily builds and keeps three Item wrappers, one per static field, each from a different
 * ReflectLinker3 accessor applied to the context's class table. Later calls return the kept
 * instance while its field is non-null.
 */
package app.linkage;

public class ClassCache extends Flags {

    private static Item primaryItem;
    private static Item secondaryItem;
    private static Item tertiaryItem;

    public ClassCache(Object h) {
        super(h);
    }
    /**
     * This getter fills secondaryItem from accessPrimary, while getPrimaryItem fills primaryItem
     * from accessSecondary.
     */
    public static Item getSecondaryItem() {
        if (secondaryItem == null) {
            secondaryItem = new Item(ReflectLinker3.accessPrimary(AppContext.getInstance().classTable));
        }
        return secondaryItem;
    }


    public static Item getTertiaryItem() {
        if (tertiaryItem == null) {
            tertiaryItem = new Item(ReflectLinker3.accessFallback(AppContext.getInstance().classTable));
        }
        return tertiaryItem;
    }


    public static Item getPrimaryItem() {
        if (primaryItem == null) {
            primaryItem = new Item(ReflectLinker3.accessSecondary(AppContext.getInstance().classTable));
        }
        return primaryItem;
    }

}
