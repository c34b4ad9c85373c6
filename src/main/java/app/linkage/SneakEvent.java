/*
 * Builds an OFF-type PlayerMotionEvent from a raw object, so construction takes a snapshot of its
 * motion state.
 */
package app.linkage;

public class SneakEvent extends PlayerMotionEvent {

    public SneakEvent(Object sneak) {
        super(new EntityHandle2(sneak), IoMode.OFF);
    }

    @Override
    public boolean fire() {
        return super.fire();
    }
}
