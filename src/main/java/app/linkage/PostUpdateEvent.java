/*
 * Sets type to IoMode.OFF so the inherited fire sends a GameTickEvent carrying that type.
 */
package app.linkage;

public class PostUpdateEvent extends PlayerMoveBaseEvent {
    public PostUpdateEvent() {
        type = IoMode.OFF;
    }

    @Override
    public boolean fire() {
        return super.fire();
    }
}
