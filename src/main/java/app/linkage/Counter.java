package app.linkage;

/**
 * Wrapper around the screen the game shows (a menu, an inventory, a container), or around null when
 * no screen is open and the player is in the world.
 */
public class Counter extends Flags {

    public Counter(Object h) {
        super(h);
    }
    /** True when a screen is open and it is an instance of the given game class. */
    public boolean isOpen(Class<?> screenClass) {
        return handle != null && screenClass.isInstance(handle);
    }
    /** True when no screen is open. */
    public boolean isNull() {
        return handle == null;
    }
    /** Two wrappers are equal when they hold the same screen object. */
    @Override
    public boolean equals(Object o) {
        return o instanceof Flags && ((Flags) o).getHandle() == handle;
    }
    @Override
    public int hashCode() {
        return System.identityHashCode(handle);
    }
}
