package app.linkage;

public class PlayerPacketEvent extends ForgeWrapperEvent {
    private final EventWrapper wrapper;

    public PlayerPacketEvent(EventWrapper forgeEvent) {
        super(forgeEvent);
        this.wrapper = forgeEvent;
    }

    /**
     * Re-fires as RenderEntityEvent with the entity and renderer instances, coordinates and
     * partial ticks.
     */
    @Override
    public boolean fire() {
        return new RenderEntityEvent(wrapper.getEntity().getHandle(), wrapper.getRenderer().getHandle(), wrapper.getX(), wrapper.getY(), wrapper.getZ(), wrapper.getPartialTicks()).fire();
    }
}
