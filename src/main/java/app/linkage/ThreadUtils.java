package app.linkage;

/**
 * Utility methods for common threading operations.
 */
public class ThreadUtils {
    /** Sleeps, ignoring any interruption. */
    public static void sleep(long ms) {
        try { Thread.sleep(ms); }
        catch (InterruptedException e) {}
    }
}
