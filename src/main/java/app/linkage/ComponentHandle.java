package app.linkage;

/**
 * Wrapper around one item type of the game (what a stack holds). Ids, names and registry keys are
 * read through ItemAccessor and the items table of the current AppContext.
 */
public class ComponentHandle extends Flags {

    public ComponentHandle(Object h) {
        super(h);
    }
    public static ComponentHandle fromId(int id) {
        return new ComponentHandle(ItemAccessor.itemById(AppContext.getInstance().items, id));
    }
    public static ComponentHandle fromName(String name) {
        return new ComponentHandle(ItemAccessor.itemByName(AppContext.getInstance().items, name));
    }
    /**
     * The registry key of the item type, as the game gives it.
     */
    public static Object handleOf(ComponentHandle item) {
        return ItemAccessor.registryKeyOf(AppContext.getInstance().items, item.getHandle());
    }
    /** The most damage a stack of this item takes before it breaks. */
    public int getIndex() {
        return ItemAccessor.getMaxDamage(AppContext.getInstance().items, handle);
    }
    /** The name the game shows for the given stack of this item. */
    public String getLabelFor(ObjectHandle stack) {
        return ItemAccessor.getStackDisplayName(AppContext.getInstance().items, handle, stack.getHandle());
    }
    public int getId() {
        return ItemAccessor.idOf(AppContext.getInstance().items, handle);
    }
    /**
     * True when the item type is an instance of the given game class; getLabel, has, isOfType,
     * isInstance and hasType are the same test under the names their callers use.
     */
    public boolean matches(Class<?> type) {
        return type != null && type.isInstance(handle);
    }
    public boolean getLabel(Class<?> type) {
        return matches(type);
    }
    public boolean has(Class<?> type) {
        return matches(type);
    }
    public boolean isOfType(Class<?> type) {
        return matches(type);
    }
    public boolean isInstance(Class<?> type) {
        return matches(type);
    }
    public boolean hasType(Class<?> type) {
        return matches(type);
    }
    /** True when there is an item type object at all. */
    public boolean isResolved() {
        return handle != null;
    }
    public boolean isNull() {
        return handle == null;
    }
    /** No item, or the game's empty item (id 0). */
    public boolean isEmpty() {
        return handle == null || getId() == 0;
    }
    public boolean isBlank() {
        return isEmpty();
    }
    public boolean isPresent() {
        return !isEmpty();
    }
    public boolean isValid() {
        return !isEmpty();
    }
}
