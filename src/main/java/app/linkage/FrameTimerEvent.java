/*
 * Cancels itself on most calls, using a shared counter and the last seen partial-tick value. A
 * call gets through only once the counter has reached ten and the partial ticks differ from the
 * previous call.
 */
package app.linkage;

public class FrameTimerEvent extends Event2 {
    static float lastFrame = 0.0F;
    static float timer;
    private static String[] cache;

    static {
        setCache(null);
        timer = 0.0F;
    }

    public static void setCache(String[] cache) {
        FrameTimerEvent.cache = cache;
    }

    public static String[] getCache() {
        return cache;
    }

    @Override
    public boolean fire() {
        float current = PlayerState.getLook().getPartialTicks();
        timer += 1.0F;
        // Example: calls one to nine raise the counter to 9 and are cancelled. On the tenth it
        // reaches 10 and, if the partial ticks changed, resets to 0, so that call passes.
        if (current != lastFrame && timer >= 10.0F) timer = 0.0F;
        if (timer > 0.0F) {
            setCancelled(true);
        }
        lastFrame = current;
        return super.fire();
    }
}
