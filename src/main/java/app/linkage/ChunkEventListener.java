package app.linkage;

/** Host living-entity update event: fired as an EntityLivingEvent for its entity. */
public class ChunkEventListener extends Handler {

    @Override
    public Class<?> getType() {
        return Constants.LIVING_UPDATE_EVENT;
    }

    @Override
    public void handle(Object event) {
        EventWrapper wrapper = new EventWrapper(event);
        wrapper.setCancelled(new EntityLivingEvent(wrapper, wrapper.getEntity()).fire());
    }
}
