/*
 * Wraps the raw target in an EntityHandle2 and forwards it with the name as a NamedEntityEvent,
 * returning that event's result.
 */
package app.linkage;

public class EntityNameEvent extends Event2 {
    private final Object target;
    private final String name;

    public EntityNameEvent(Object target, String name) {
        this.target = target;
        this.name = name;
    }

    @Override
    public boolean fire() {
        return new NamedEntityEvent(new EntityHandle2(target), name).fire();
    }
}
