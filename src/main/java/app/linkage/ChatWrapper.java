package app.linkage;

/**
 * Wrapper around an event object of the host's event bus, which the host passes along with the
 * client's own events; the client can cancel it so the game skips what the event announced.
 */
public class ChatWrapper extends Flags {

    public ChatWrapper(Object h) {
        super(h);
    }
    /** Cancels (true) or lets through (false) the host event. */
    public void setCancelled(boolean cancelled) {
        HostEventAccessor.setCanceled(AppContext.getInstance().hostEvents, handle, cancelled);
    }
}
