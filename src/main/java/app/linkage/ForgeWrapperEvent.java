/*
 * Base for events that wrap an incoming ChatWrapper and expose it to subclasses and handlers
 * through getForgeEvent.
 */
package app.linkage;

public class ForgeWrapperEvent extends Event2 {
    private final ChatWrapper forgeEvent;
    /**
     * Static and shared by all instances; it gets an initial value when the class loads and can be
     * replaced through setKey.
     */
    private static String key;

    static {
        if (getKey() == null) setKey("a73PR");
    }

    public ForgeWrapperEvent(ChatWrapper forgeEvent) {
        this.forgeEvent = forgeEvent;
    }

    public static String getKey() {
        return key;
    }

    public static void setKey(String fireResult) {
        ForgeWrapperEvent.key = fireResult;
    }

    public ChatWrapper getForgeEvent() {
        return forgeEvent;
    }
}
