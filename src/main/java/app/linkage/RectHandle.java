package app.linkage;

/**
 * Wrapper around one player position packet of the game, made to be sent through the connection.
 */
public class RectHandle extends Flags {

    public RectHandle(Object h) {
        super(h);
    }
    /** A position packet for versions whose packet carries the stance (eye Y) after Y. */
    public static RectHandle of(double x, double y, double stance, double z, boolean onGround) {
        return new RectHandle(PacketAccessor.newPositionPacket(AppContext.getInstance().packets, x, y, stance, z, onGround));
    }
    /** A position packet for versions whose packet carries x, y and z only. */
    public static RectHandle of3(double x, double y, double z, boolean onGround) {
        return new RectHandle(PacketAccessor.newPositionPacket(AppContext.getInstance().packets, x, y, z, onGround));
    }
}
