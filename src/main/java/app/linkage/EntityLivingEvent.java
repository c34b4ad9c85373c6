/*
 * Hands an entity, together with the wrapped event, to each enabled module in turn; fire returns
 * the cancelled state after all enabled modules have handled it.
 */
package app.linkage;

public class EntityLivingEvent extends ForgeWrapperEvent {
    private EntityHandle2 entity;

    public EntityLivingEvent(ChatWrapper forgeEvent, EntityHandle2 entity) {
        super(forgeEvent);
        this.entity = entity;
    }

    public EntityHandle2 getEntity() {
        return entity;
    }

    @Override
    public boolean fire() {
        for (Module module : AppController2.instance.getModules().getModules())
        {
            if (module.isEnabled()) module.onEvent(this);
        }
        return isCancelled();
    }
}
