/*
 * Wraps a ChatWrapper and keeps the inherited fire behaviour unchanged.
 */
package app.linkage;

public class ForgeEventPassthrough extends ForgeWrapperEvent {
    public ForgeEventPassthrough(ChatWrapper forgeEvent) {
        super(forgeEvent);
    }
}
