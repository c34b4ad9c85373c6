package app.linkage;

/**
 * Wrapper around another player's entity, or a stand-in player made for a ray cast.
 */
public class SessionHandle extends LayoutNode {

    public SessionHandle(Object h) {
        super(h);
    }
    /** A new other-player entity in the given world for the given profile; it is not spawned. */
    public static SessionHandle open(ShapeHandle world, Object profile) {
        return new SessionHandle(EntityAccessor.newOtherPlayer(AppContext.getInstance().entities, world.getHandle(), profile));
    }
    /** Sets the yaw the ray starts from. */
    public void setOriginX(float yaw) {
        setYaw(yaw);
    }
    /** Sets the pitch the ray starts from. */
    public void setOriginZ(float pitch) {
        setPitch(pitch);
    }
    /** Sets the previous tick's yaw, so the blended yaw is the same. */
    public void setTargetX(float yaw) {
        setPrevYaw(yaw);
    }
    /** Sets the previous tick's pitch, so the blended pitch is the same. */
    public void setTargetZ(float pitch) {
        setPrevPitch(pitch);
    }
}
