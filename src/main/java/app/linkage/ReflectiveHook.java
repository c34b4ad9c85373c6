package app.linkage;

/** Host screen-open event: fired as a GuiScreenEvent for the screen being opened. */
public class ReflectiveHook extends Handler {

    @Override
    public Class<?> getType() {
        return Constants.GUI_OPEN_EVENT;
    }

    @Override
    public void handle(Object event) {
        ObjectAccessor wrapper = new ObjectAccessor(event);
        wrapper.setCancelled(new GuiScreenEvent(wrapper, new Counter(wrapper.getValue())).fire());
    }
}
