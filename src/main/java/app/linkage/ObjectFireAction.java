/*
 * Fires by wrapping the target in an ObjectHandle and firing a new ItemStackEvent.
 */
package app.linkage;

public class ObjectFireAction extends Event2 {

    private final Object target;

    public ObjectFireAction(Object target) {
        this.target = target;
    }

    @Override
    public boolean fire() {
        return new ItemStackEvent(new ObjectHandle(target)).fire();
    }
}
