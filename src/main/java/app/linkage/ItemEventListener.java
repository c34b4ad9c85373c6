package app.linkage;

/** Host living-render event: fired as an EntityRenderEvent (a RenderPartialEvent). */
public class ItemEventListener extends Handler {

    @Override
    public Class<?> getType() {
        return Constants.RENDER_LIVING_EVENT;
    }

    @Override
    public void handle(Object event) {
        EventWrapper wrapper = new EventWrapper(event);
        wrapper.setCancelled(new EntityRenderEvent(wrapper).fire());
    }
}
