package app.linkage;

/** Host player update event: fired as a LivingUpdateEvent for its entity. */
public class ReflectiveDumper extends Handler {

    @Override
    public Class<?> getType() {
        return Constants.PLAYER_UPDATE_EVENT;
    }

    @Override
    public void handle(Object event) {
        ValueEvent wrapper = new ValueEvent(event);
        wrapper.setCancelled(new LivingUpdateEvent(wrapper.getEntity().getHandle()).fire());
    }
}
