package app.linkage;

/**
 * Wrapper around the game's timer: the partial tick between two game ticks used to blend previous
 * and current positions when drawing, and the timer's speed. Reads through the game table of the
 * current AppContext instance.
 */
public class ScrollHandle extends Flags {

    public ScrollHandle(Object h) {
        super(h);
    }
    /** Partial tick of the frame being drawn, from 0 (previous tick) to 1 (current tick). */
    public float getPartialTicks() {
        return TimerAccessor.getPartialTicks(AppContext.getInstance().timers, handle);
    }
    /** Partial tick the renderer uses (differs from getPartialTicks while the game is paused). */
    public float getRenderPartialTicks() {
        return TimerAccessor.getRenderPartialTicks(AppContext.getInstance().timers, handle);
    }
    /** Sets the timer speed: 1 is normal, below 1 slows the game ticks down. */
    public void setSensitivity(float speed) {
        TimerAccessor.setTimerSpeed(AppContext.getInstance().timers, handle, speed);
    }
}
