package app.linkage;

/**
 * Wrapper around the tag list of a stack (its enchantment entries).
 */
public class CollectionHandle extends Flags {

    public CollectionHandle(Object h) {
        super(h);
    }
    public int size() {
        return handle == null ? 0 : ItemAccessor.tagListSize(AppContext.getInstance().items, handle);
    }
    public boolean hasEnchants() {
        return size() > 0;
    }
}
