/*
 * Routes a code to a KeyEvent when it is zero or above, and otherwise to a MouseButtonEvent after
 * adding 100; the flag is passed through either way.
 */
package app.linkage;

public class PacketRouteEvent extends Event2 {
    private final int packetId;
    private final boolean flag;

    public PacketRouteEvent(int packetInput, boolean mode) {
        this.packetId = packetInput;
        this.flag = mode;
    }

    @Override
    public boolean fire() {
        Event2 r;

        if (packetId >= 0) {
            r = new KeyEvent(packetId, flag);
        } else {
            // Example: -100 becomes button 0 and -99 becomes button 1.
            r = new MouseButtonEvent(packetId + 100, flag);
        }

        return r.fire();
    }
}
