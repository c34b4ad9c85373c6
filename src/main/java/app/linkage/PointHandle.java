package app.linkage;

/**
 * Wrapper around one axis-aligned box of the game. The getters read the corners through
 * WorldAccessor: getPointLen, getPointW and getPointY are min X, Y and Z; getPointMag, getPointZ and
 * getPointX are max X, Y and Z.
 */
public class PointHandle extends Flags {

    public PointHandle(Object h) {
        super(h);
    }
    /** A new game box from its min and max corners. */
    public static PointHandle ofBox(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        return new PointHandle(WorldAccessor.newBox(AppContext.getInstance().worlds, minX, minY, minZ, maxX, maxY, maxZ));
    }
    public double getPointLen() {
        return WorldAccessor.boxMinX(AppContext.getInstance().worlds, handle);
    }
    public double getPointW() {
        return WorldAccessor.boxMinY(AppContext.getInstance().worlds, handle);
    }
    public double getPointY() {
        return WorldAccessor.boxMinZ(AppContext.getInstance().worlds, handle);
    }
    public double getPointMag() {
        return WorldAccessor.boxMaxX(AppContext.getInstance().worlds, handle);
    }
    public double getPointZ() {
        return WorldAccessor.boxMaxY(AppContext.getInstance().worlds, handle);
    }
    public double getPointX() {
        return WorldAccessor.boxMaxZ(AppContext.getInstance().worlds, handle);
    }
    /** A new box grown by the given amounts on both sides of each axis. */
    public PointHandle expand(double x, double y, double z) {
        return ofBox(getPointLen() - x, getPointW() - y, getPointY() - z, getPointMag() + x, getPointZ() + y, getPointX() + z);
    }
    /** Same as expand, under the name some callers use. */
    public PointHandle translatePoint(double x, double y, double z) {
        return expand(x, y, z);
    }
    /**
     * A new box stretched along the given motion: a negative amount moves the min side, a positive
     * one the max side.
     */
    public PointHandle setPoint(double x, double y, double z) {
        double minX = getPointLen(), minY = getPointW(), minZ = getPointY();
        double maxX = getPointMag(), maxY = getPointZ(), maxZ = getPointX();
        if (x < 0) minX += x; else maxX += x;
        if (y < 0) minY += y; else maxY += y;
        if (z < 0) minZ += z; else maxZ += z;
        return ofBox(minX, minY, minZ, maxX, maxY, maxZ);
    }
    /** True when the point lies strictly inside the box. */
    public boolean containsPoint2(Vec3 p) {
        return p.getX() > getPointLen() && p.getX() < getPointMag()
                && p.getY() > getPointW() && p.getY() < getPointZ()
                && p.getZ() > getPointY() && p.getZ() < getPointX();
    }
    /** Where the segment from start to end enters the box, as the game's hit result. */
    public RangeHandle getPointLine(Vec3 start, Vec3 end) {
        return new RangeHandle(WorldAccessor.boxIntercept(AppContext.getInstance().worlds, handle, start.getHandle(), end.getHandle()));
    }
}
