package app.linkage;

/** Host entity-render event: fired as a PlayerPacketEvent (a RenderEntityEvent with position and partial ticks). */
public class EventDispatcher extends Handler {

    @Override
    public Class<?> getType() {
        return Constants.RENDER_ENTITY_EVENT;
    }

    @Override
    public void handle(Object event) {
        EventWrapper wrapper = new EventWrapper(event);
        wrapper.setCancelled(new PlayerPacketEvent(wrapper).fire());
    }
}
