package app.linkage;

/** Any other host event the client listens to: fired as a ForgeEventPassthrough. */
public class GenericHandler extends Handler {

    @Override
    public Class<?> getType() {
        return Constants.GENERIC_EVENT;
    }

    @Override
    public void handle(Object event) {
        ChatWrapper wrapper = new ChatWrapper(event);
        wrapper.setCancelled(new ForgeEventPassthrough(wrapper).fire());
    }
}
