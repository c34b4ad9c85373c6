/*
 * Reads the button and pressed state from the wrapped event through MouseInput and returns the
 * result of firing a MouseButtonEvent with them.
 */
package app.linkage;

public class EntityInteractEvent2 extends ForgeWrapperEvent {

    private final MouseInput placement;

    public EntityInteractEvent2(ChatWrapper forgeEvent) {
        super(forgeEvent);
        placement = new MouseInput(forgeEvent);
    }

    @Override
    public boolean fire() {
        return new MouseButtonEvent(placement.getButton(), placement.isPressed()).fire();
    }
}
