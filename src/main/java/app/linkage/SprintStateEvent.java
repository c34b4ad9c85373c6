/*
 * Tells each enabled module which entity is changing sprint state and which state it is moving to.
 * fire returns the cancelled state after all enabled modules have run.
 */
package app.linkage;

public class SprintStateEvent extends Event2 {
    private final EntityHandle2 entity;
    private final boolean newStateSprinting;

    public SprintStateEvent(Object entity, boolean newStateSprinting) {
        this.entity = new EntityHandle2(entity);
        this.newStateSprinting = newStateSprinting;
    }

    public EntityHandle2 getEntity() {
        return entity;
    }

    @Override
    public boolean fire() {
        for (Module module : AppController2.instance.getModules().getModules()) {
            if (module.isEnabled()) module.onEvent(this);
        }
        return isCancelled();
    }

    public boolean isNewStateSprinting() {
        return newStateSprinting;
    }
}
