package app.linkage;

/** Host player tick event: fired as a PartialTickEvent with the player and the partial tick time. */
public class ChatEventListener extends Handler {

    @Override
    public Class<?> getType() {
        return Constants.PLAYER_TICK_EVENT;
    }

    @Override
    public void handle(Object event) {
        EventWrapper wrapper = new EventWrapper(event);
        PartialTickEvent tick = new PartialTickEvent(wrapper, new MotionHandle(wrapper.getEntity().getHandle()), wrapper.getPartialTicks());
        wrapper.setCancelled(tick.fire());
    }
}
