package app.linkage;

/**
 * Wrapper around one network packet of the game that the client sees being sent or received.
 */
public class EventBinding extends Flags {

    public EventBinding(Object h) {
        super(h);
    }
    /** True when the packet is an instance of the given game class. */
    public boolean matchesType(Class<?> type) {
        return type != null && type.isInstance(handle);
    }
    /** Same as getRawPacket, under the name some callers use. */
    public Object getInstance() {
        return handle;
    }
    /** The game's packet object itself. */
    public Object getRawPacket() {
        return handle;
    }
}
