/*
 * Cancels most calls using a shared counter. Calls that bring ticks to 1 through 99 are cancelled;
 * the call that reaches 100 resets it to 0 and passes, so one call in every hundred gets through.
 */
package app.linkage;

public class TickEvent2 extends Event2 {
    static float ticks;
    private static String cache;

    static {
        ticks = 0.0F;
        setCache(null);
    }

    public static String getCache() {
        return cache;
    }

    public static void setCache(String cache) {
        TickEvent2.cache = cache;
    }

    @Override
    public boolean fire() {
        ticks += 1.0F;
        if (ticks >= 100.0F) ticks = 0.0F;
        if (ticks > 0.0F) setCancelled(true);
        return isCancelled();
    }
}
