/*
 * Takes the entity and renderer handles and the partial ticks from the EventWrapper and returns
 * the result of firing a RenderPartialEvent built from them.
 */
package app.linkage;

public class EntityRenderEvent extends ForgeWrapperEvent {
    private final EventWrapper wrapper;

    public EntityRenderEvent(EventWrapper forgeEvent) {
        super(forgeEvent);
        wrapper = forgeEvent;
    }

    @Override
    public boolean fire() {
        return new RenderPartialEvent(wrapper.getEntity().getHandle(), wrapper.getRenderer().getHandle(), wrapper.getPartialTicks()).fire();
    }
}
