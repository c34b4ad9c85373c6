package app.linkage;

/**
 * Wrapper around one hit result of the game (what a ray met: a block, an entity or nothing).
 */
public class RangeHandle extends Flags {

    public RangeHandle(Object h) {
        super(h);
    }
    /** The entity the ray met; the wrapper holds null when it met none. */
    public LayoutNode getRangeStart() {
        return new LayoutNode(handle == null ? null : getHit());
    }
    /** The kind of thing the ray met. */
    public Kind getRangeEnd() {
        return new Kind(handle == null ? null : WorldAccessor.hitType(AppContext.getInstance().worlds, handle));
    }
    /** The exact point that was hit. */
    public Vec3 getRangeCell() {
        return new Vec3(WorldAccessor.hitVec(AppContext.getInstance().worlds, handle));
    }
    /** The entity that was hit, or null. */
    public Object getHit() {
        return WorldAccessor.hitEntity(AppContext.getInstance().worlds, handle);
    }
    /** Same as getHit, under the name some callers use. */
    public Object getTarget() {
        return getHit();
    }
    /** Records the given entity as the thing this result hit. */
    public void setRangeFrom(EntityHandle2 entity) {
        WorldAccessor.setHitEntity(AppContext.getInstance().worlds, handle, entity.getHandle());
    }
    /** The face of the block that was hit. */
    public int getRangeSheet() {
        return WorldAccessor.hitSide(AppContext.getInstance().worlds, handle);
    }
    /** X of the hit block. */
    public int getRangeDepth() {
        return WorldAccessor.hitBlockX(AppContext.getInstance().worlds, handle);
    }
    /** Y of the hit block. */
    public int getRangeRow() {
        return WorldAccessor.hitBlockY(AppContext.getInstance().worlds, handle);
    }
    /** Z of the hit block. */
    public int getRangeCol() {
        return WorldAccessor.hitBlockZ(AppContext.getInstance().worlds, handle);
    }
    /** True when there is a result and it met something. */
    public boolean isHit() {
        return handle != null && !getRangeEnd().isMiss();
    }
    public boolean isActive() {
        return isHit();
    }
    public boolean isPresent() {
        return handle != null;
    }
    public boolean isValid() {
        return handle != null;
    }

    /**
     * Wrapper around the game's hit-type value; equal when both hold the same value.
     */
    public static class Kind extends Flags {

        public Kind(Object h) {
            super(h);
        }
        public boolean isBlock() {
            return handle != null && WorldAccessor.isBlockHit(AppContext.getInstance().worlds, handle);
        }
        public boolean isEntity() {
            return handle != null && WorldAccessor.isEntityHit(AppContext.getInstance().worlds, handle);
        }
        public boolean isMiss() {
            return !isBlock() && !isEntity();
        }
        public boolean isPresent() {
            return handle != null;
        }
        public boolean isValid() {
            return handle != null;
        }
        /** True when the ray met a block or an entity. */
        public boolean isEnabled() {
            return !isMiss();
        }
        @Override
        public boolean equals(Object o) {
            return o instanceof Flags && ((Flags) o).getHandle() == handle;
        }
        @Override
        public int hashCode() {
            return System.identityHashCode(handle);
        }
    }
}
