/*
 * Sets type to IoMode.ON so the inherited fire sends a GameTickEvent carrying that type.
 */
package app.linkage;

public class PreMotionEvent extends PlayerMoveBaseEvent {
    public PreMotionEvent() {
        type = IoMode.ON;
    }

    @Override
    public boolean fire() {
        return super.fire();
    }
}
