/*
 * Uses a shared counter to let one call through per cycle. The call that finds the counter at 0
 * passes, the next 100 are cancelled, and then the counter wraps back to 0.
 */
package app.linkage;

public class TickCounterEvent extends Event2 {
    static int counter;
    private static String[] cache;

    static {
        setCache(new String[4]);
        counter = 0;
    }

    public static void setCache(String[] cache) {
        TickCounterEvent.cache = cache;
    }

    public static String[] getCache() {
        return cache;
    }

    @Override
    public boolean fire() {
        if (counter > 0) setCancelled(true);
        counter++;
        // Example: the call that finds the counter at 100 is cancelled, raises it to 101 and
        // resets it to 0, so the next call passes.
        if (counter > 100) counter = 0;
        return isCancelled();
    }
}
