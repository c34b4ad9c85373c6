/*
 * Wraps the raw target in an EntityHandle2 and returns the result of firing an EntityInteractEvent
 * for it.
 */
package app.linkage;

public class EntityTrackEvent extends Event2 {
    private final Object target;

    public EntityTrackEvent(Object target) {
        this.target = target;
    }

    @Override
    public boolean fire() {
        return new EntityInteractEvent(new EntityHandle2(target)).fire();
    }
}
