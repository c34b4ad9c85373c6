package app.linkage;

/** Host mouse-input event: fired as a MouseButtonEvent (through EntityInteractEvent2); cancelled there, cancelled in the host. */
public class ActionHandler2 extends Handler {

    @Override
    public Class<?> getType() {
        return Constants.MOUSE_INPUT_EVENT;
    }

    @Override
    public void handle(Object event) {
        ChatWrapper wrapper = new ChatWrapper(event);
        wrapper.setCancelled(new EntityInteractEvent2(wrapper).fire());
    }
}
