package app.linkage;

/**
 * The mouse part of a host input event: which button changed and whether it went down, read through
 * HostEventAccessor and the host-events table of the current AppContext instance.
 */
public class MouseInput extends Flags {

    public MouseInput(ChatWrapper hostEvent) {
        super(hostEvent.getHandle());
    }
    /** The button that changed (0 left, 1 right, 2 middle), or -1 when the event is a move only. */
    public int getButton() {
        return HostEventAccessor.getMouseButton(AppContext.getInstance().hostEvents, handle);
    }
    /** True when the button went down, false when it was released. */
    public boolean isPressed() {
        return HostEventAccessor.getMouseButtonState(AppContext.getInstance().hostEvents, handle);
    }
}
