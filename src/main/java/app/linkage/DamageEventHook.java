package app.linkage;

/** Host damage event: fired as an EntitySourceEvent with the damage source and the entity hit. */
public class DamageEventHook extends Handler {

    @Override
    public Class<?> getType() {
        return Constants.ATTACK_EVENT;
    }

    @Override
    public void handle(Object event) {
        ValueEvent wrapper = new ValueEvent(event);
        ResourceHandle2 source = new ResourceHandle2(new ObjectAccessor(event).getValue());
        wrapper.setCancelled(new EntitySourceEvent(wrapper, source, wrapper.getEntity()).fire());
    }
}
