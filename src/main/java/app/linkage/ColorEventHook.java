package app.linkage;

/** Host overlay-render event: fired as an OverlayEvent with the overlay type. */
public class ColorEventHook extends Handler {

    @Override
    public Class<?> getType() {
        return Constants.OVERLAY_EVENT;
    }

    @Override
    public void handle(Object event) {
        ObjectAccessor wrapper = new ObjectAccessor(event);
        wrapper.setCancelled(new OverlayEvent(wrapper).fire());
    }
}
