package app.linkage;

/**
 * Wrapper around one block position of the game.
 */
public class Position2 extends Flags {

    public Position2(Object h) {
        super(h);
    }
    /** The block position holding the given point (each coordinate floored by the game). */
    public static Position2 ofDouble(double x, double y, double z) {
        return new Position2(WorldAccessor.newBlockPos(AppContext.getInstance().worlds, x, y, z));
    }
    /** The position packed into one long, as HashUtil.packCoords does. */
    public long pack() {
        return HashUtil.packCoords(getX(), getY(), getZ());
    }
    public int getX() {
        return WorldAccessor.posX(AppContext.getInstance().worlds, handle);
    }
    public int getY() {
        return WorldAccessor.posY(AppContext.getInstance().worlds, handle);
    }
    public int getZ() {
        return WorldAccessor.posZ(AppContext.getInstance().worlds, handle);
    }
}
