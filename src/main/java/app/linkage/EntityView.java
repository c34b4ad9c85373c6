package app.linkage;

import java.util.Collection;

/**
 * Wrapper around the local player's network connection: sends packets and lists the players the
 * server reports.
 */
public class EntityView extends Flags {

    public EntityView(Object h) {
        super(h);
    }
    public void send(RectHandle packet) {
        PacketAccessor.sendPacket(AppContext.getInstance().packets, handle, packet.getHandle());
    }
    /** Same as send, under the name some callers use. */
    public void add(RectHandle packet) {
        send(packet);
    }
    /** The server's player list entries, as the game holds them. */
    public Collection<?> getNearby() {
        return PacketAccessor.getPlayerInfos(AppContext.getInstance().packets, handle);
    }
}
