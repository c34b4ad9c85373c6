/*
 * Wraps its target in a MotionHandle and fires it as a PlayerEvent tagged IoMode.OFF.
 */
package app.linkage;

public class DrawBlockOutlineEvent extends BlockRenderBase {
    public DrawBlockOutlineEvent(Object packet) {
        super(packet, IoMode.OFF);
    }

    @Override
    public boolean fire() {
        return new PlayerEvent(new MotionHandle(target), type).fire();
    }
}
