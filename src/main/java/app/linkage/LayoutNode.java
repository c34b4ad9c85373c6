package app.linkage;

import java.util.Collection;

/**
 * Wrapper around one living entity of the game: the entity members of EntityHandle2 plus health,
 * type tests and the positions the renderers blend.
 */
public class LayoutNode extends EntityHandle2 {

    /** Set by subclasses once their step has run for the current tick. */
    protected boolean ready;

    public LayoutNode(Object h) {
        super(h);
    }
    public double getX() {
        return getPosX();
    }
    public double getY() {
        return getPosY();
    }
    public double getZ() {
        return getPosZ();
    }
    /** Current X, the end point the renderers blend the last tick's X towards. */
    public double getTargetX() {
        return getPosX();
    }
    public double getLastX() {
        return getLastTickPosX();
    }
    public double getLastY() {
        return getLastTickPosY();
    }
    public double getLastZ() {
        return getLastTickPosZ();
    }
    public double getPrevX() {
        return getPrevPosX();
    }
    public double getPrevY() {
        return getPrevPosY();
    }
    public double getPrevZ() {
        return getPrevPosZ();
    }
    public float getPitchAngle() {
        return getPitch();
    }
    public void setX(double value) {
        setPosX(value);
    }
    public void setY(double value) {
        setPosY(value);
    }
    public void setZ(double value) {
        setPosZ(value);
    }
    public void setPrevX(double value) {
        setPrevPosX(value);
    }
    public void setPrevY(double value) {
        setPrevPosY(value);
    }
    public void setPrevZ(double value) {
        setPrevPosZ(value);
    }
    public void setLastTickX(double value) {
        setLastTickPosX(value);
    }
    public void setLastTickY(double value) {
        setLastTickPosY(value);
    }
    public void setLastTickZ(double value) {
        setLastTickPosZ(value);
    }
    /** The world the entity is in. */
    public ShapeHandle getWorld() {
        return getShape();
    }
    /** The wrapped game object. */
    public Object getRaw() {
        return handle;
    }
    public boolean isPresent() {
        return handle != null;
    }
    /** True when no entity is wrapped; isInvalid is the same test. */
    public boolean isEmpty() {
        return handle == null;
    }
    public boolean isInvalid() {
        return handle == null;
    }
    public boolean isInLiquid() {
        return isInWater() || isInLava();
    }
    /** True once a projectile has stuck in a block. */
    public boolean isFinished() {
        return EntityAccessor.isInGround(AppContext.getInstance().entities, handle);
    }
    /** Ticks left before a primed explosive goes off. */
    public int getFuse() {
        return EntityAccessor.getFuse(AppContext.getInstance().entities, handle);
    }
    public double getLastPosX() {
        return getLastTickPosX();
    }
    public double getLastPosY() {
        return getLastTickPosY();
    }
    public double getLastPosZ() {
        return getLastTickPosZ();
    }
    public double getLastTickX() {
        return getLastTickPosX();
    }
    public double getLastTickY() {
        return getLastTickPosY();
    }
    public double getLastTickZ() {
        return getLastTickPosZ();
    }
    /** True when no entity is wrapped. */
    public boolean isInactive() {
        return handle == null;
    }
    public float getHealth() {
        return EntityAccessor.getHealth(AppContext.getInstance().entities, handle);
    }
    /** Health under the name some callers use. */
    public float getMaxHeight() {
        return getHealth();
    }
    public float getMaxHealth() {
        return EntityAccessor.getMaxHealth(AppContext.getInstance().entities, handle);
    }
    /** Maximum health under the name some callers use. */
    public float getLineSpacing() {
        return getMaxHealth();
    }
    /** Height above the entity's feet where its name tag sits. */
    public double getHeightOffset() {
        return getHeight();
    }
    /** The entity's total armour value. */
    public int getFlags() {
        return EntityAccessor.getTotalArmor(AppContext.getInstance().entities, handle);
    }
    public boolean isBaby() {
        return EntityAccessor.isChild(AppContext.getInstance().entities, handle);
    }
    /** The stack in the entity's main hand. */
    public ObjectHandle getBounds() {
        return new ObjectHandle(EntityAccessor.getHeldItem(AppContext.getInstance().entities, handle));
    }
    /** The stacks the entity wears, as the game lists them. */
    public Collection<?> getChildren() {
        return EntityAccessor.getArmorStacks(AppContext.getInstance().entities, handle);
    }
    /** The entity's look vector for the given partial tick. */
    public Vec3 getMargin(float partialTicks) {
        return new Vec3(EntityAccessor.getLookVec(AppContext.getInstance().entities, handle, partialTicks));
    }
    /** The entity's eye position for the given partial tick. */
    public Vec3 getPosition(float partialTicks) {
        return new Vec3(EntityAccessor.getPositionEyes(AppContext.getInstance().entities, handle, partialTicks));
    }
    /** The player's network connection. */
    public EntityView getNode() {
        return new EntityView(EntityAccessor.getConnection(AppContext.getInstance().entities, handle));
    }
    /** Same connection as getNode, under the name some callers use. */
    public EntityView getCurrentView() {
        return getNode();
    }
    /** The player's profile. */
    public UuidAccessor getProfile() {
        return new UuidAccessor(EntityAccessor.getGameProfile(AppContext.getInstance().entities, handle));
    }
    /** Same profile as getProfile, under the name some callers use. */
    public UuidAccessor getSource() {
        return getProfile();
    }
    public float getDistance(EntityHandle2 other) {
        return getDistanceTo(other);
    }
    /** Straight-line distance between the current positions of both entities. */
    public float getDistanceToward(EntityHandle2 other) {
        return (float) distanceTo(other.getPosX(), other.getPosY(), other.getPosZ());
    }
    /** Same as getDistanceToward, under the name some callers use. */
    public double distanceTo(EntityHandle2 other) {
        return getDistanceToward(other);
    }
    /** True when this entity has a clear line of sight to the other one. */
    public boolean hasChild(EntityHandle2 other) {
        return EntityAccessor.canSee(AppContext.getInstance().entities, handle, other.getHandle());
    }
    /** True while the entity's hurt animation runs. */
    public boolean isDirty() {
        return getHurtTime() > 0;
    }
    /** True when the entity is an instance of the given game class; the other names below forward here. */
    public boolean isOfType(Class<?> type) {
        return type != null && type.isInstance(handle);
    }
    public boolean isEnabled(Class<?> type) {
        return isOfType(type);
    }
    public boolean matches(Class<?> type) {
        return isOfType(type);
    }
    public boolean isTypeOf(Class<?> type) {
        return isOfType(type);
    }
    public boolean isInstanceOf(Class<?> type) {
        return isOfType(type);
    }
    public boolean isInstance(Class<?> type) {
        return isOfType(type);
    }
    public boolean hasType(Class<?> type) {
        return isOfType(type);
    }
    public boolean hasComponent(Class<?> type) {
        return isOfType(type);
    }
    /** Two wrappers are equal when they hold the same entity object. */
    @Override
    public boolean equals(Object o) {
        return o instanceof EntityHandle2 && ((EntityHandle2) o).getHandle() == handle;
    }
    @Override
    public int hashCode() {
        return System.identityHashCode(handle);
    }
}
