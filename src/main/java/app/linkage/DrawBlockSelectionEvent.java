/*
 * Like the outline event, but tags the forwarded PlayerEvent with IoMode.ON; that event's result
 * is returned directly.
 */
package app.linkage;

public class DrawBlockSelectionEvent extends BlockRenderBase {
    public DrawBlockSelectionEvent(Object target) {
        super(target, IoMode.ON);
    }

    @Override
    public boolean fire() {
        return new PlayerEvent(new MotionHandle(target), type).fire();
    }
}
