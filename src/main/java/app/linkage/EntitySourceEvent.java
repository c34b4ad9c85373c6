/*
 * Delivers a ResourceHandle2 source and the affected entity, along with the wrapped event, to
 * every enabled module. The return value is the cancelled state once all of them have run, so any
 * enabled module can cancel it.
 */
package app.linkage;

public class EntitySourceEvent extends ForgeWrapperEvent {
    private ResourceHandle2 source;
    private EntityHandle2 entity;

    public EntitySourceEvent(ChatWrapper forgeEvent, ResourceHandle2 source, EntityHandle2 entity) {
        super(forgeEvent);
        this.source = source;
        this.entity = entity;
    }

    public ResourceHandle2 getSource() {
        return source;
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
