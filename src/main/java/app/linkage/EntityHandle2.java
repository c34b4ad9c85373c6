/*
 * Wraps one raw entity object and forwards nearly every getter and setter to a static
 * EntityAccessor method. Each call passes the entities table, fetched from the AppContext
 * singleton, together with the handle inherited from Flags. A few methods compute locally instead:
 * the interpolated positions blend previous and current coordinates by the look's partial ticks,
 * distanceTo works from three position reads, and getEyeY and getCollisionBox switch on
 * JavaVersion.getMajorVersion(). Methods that take another wrapper pass on only its handle, and
 * methods that return objects build a new PointHandle, ShapeHandle, StatusHandle, LookVector or
 * EntityHandle2 on each call.
 */
package app.linkage;

import java.util.Random;
import java.util.UUID;

public class EntityHandle2 extends Flags {

    /**
     * Static, so one array is shared by every instance and changed only through setSharedTypes.
     */
    private static Widget3[] sharedTypes;

    static {
        // The field still holds its default null at class initialization, so this branch then
        // installs a one-slot array; setSharedTypes can later replace it, null included.
        if (getSharedTypes() == null) {
            setSharedTypes(new Widget3[1]);
        }
    }

    /**
     * Every instance method passes this object back to EntityAccessor, so the wrapper works only
     * as far as the handle given here does.
     */
    public EntityHandle2(Object h) {
        super(h);
    }
    /**
     * Each accessor call re-reads AppContext.getInstance().entities, so a replaced table takes
     * effect on the next call without rebuilding wrappers.
     */
    public float getYaw() {
        return EntityAccessor.getYaw(AppContext.getInstance().entities, handle);
    }
    public int getTicksExisted() {
        return EntityAccessor.getTicksExisted(AppContext.getInstance().entities, handle);
    }
    public boolean isOnGround() {
        return EntityAccessor.isOnGround(AppContext.getInstance().entities, handle);
    }
    public float getPitch() {
        return EntityAccessor.getPitch(AppContext.getInstance().entities, handle);
    }
    public float getPrevYaw() {
        return EntityAccessor.getPrevYaw(AppContext.getInstance().entities, handle);
    }
    public double getMotionX() {
        return EntityAccessor.getMotionX(AppContext.getInstance().entities, handle);
    }
    public String getName() {
        return EntityAccessor.getName(AppContext.getInstance().entities, handle);
    }
    public double getMotionY() {
        return EntityAccessor.getMotionY(AppContext.getInstance().entities, handle);
    }
    /**
     * A new PointHandle is built on each call, so two calls return two distinct wrapper objects.
     */
    public PointHandle getBoundingBox() {
        return new PointHandle(EntityAccessor.getBoundingBox(AppContext.getInstance().entities, handle));
    }
    public double getMotionZ() {
        return EntityAccessor.getMotionZ(AppContext.getInstance().entities, handle);
    }
    public void setYaw(float value) {
        EntityAccessor.setYaw(AppContext.getInstance().entities, handle, value);
    }
    public void setOnGround(boolean value) {
        EntityAccessor.setOnGround(AppContext.getInstance().entities, handle, value);
    }
    /**
     * After the optional typed move, the plain accessor move always runs, and both calls receive
     * the same x, y and z.
     */
    public void moveBy(double x, double y, double z) {
        // newer versions also run the typed move before the plain one
        if (JavaVersion.getMajorVersion() >= 23) {
            move(MoverType.self(), x, y, z);
        }
        EntityAccessor.moveBy(AppContext.getInstance().entities, handle, x, y, z);
    }
    public void setMotionX(double value) {
        EntityAccessor.setMotionX(AppContext.getInstance().entities, handle, value);
    }
    public void setTicksExisted(int value) {
        EntityAccessor.setTicksExisted(AppContext.getInstance().entities, handle, value);
    }
    public float getPrevPitch() {
        return EntityAccessor.getPrevPitch(AppContext.getInstance().entities, handle);
    }
    public void setMotionY(double value) {
        EntityAccessor.setMotionY(AppContext.getInstance().entities, handle, value);
    }
    public float getHeadYaw() {
        return EntityAccessor.getHeadYaw(AppContext.getInstance().entities, handle);
    }
    /**
     * Blends previous and current X by the partial ticks from PlayerState.getLook(). For example,
     * prev 10.0, current 12.0 and partial 0.25 give 10.0 + 2.0 * 0.25 = 10.5; partial 0 yields the
     * previous value and 1 the current one.
     */
    public double getInterpolatedX() {
        float partialTicks = PlayerState.getLook().getPartialTicks();
        return getPrevPosX() + (getPosX() - getPrevPosX()) * partialTicks;
    }
    public boolean isSneaking() {
        return EntityAccessor.isSneaking(AppContext.getInstance().entities, handle);
    }
    public void setSneaking(boolean value) {
        EntityAccessor.setSneaking(AppContext.getInstance().entities, handle, value);
    }
    /**
     * Replaces the array for every instance at once; a null argument is stored as given, after
     * which getSharedTypes returns null.
     */
    public static void setSharedTypes(Widget3[] sharedTypes) {
        EntityHandle2.sharedTypes = sharedTypes;
    }
    /**
     * other is unwrapped with getHandle(), so a null other throws NullPointerException here before
     * the accessor runs.
     */
    public void attachTo(EntityHandle2 other) {
        EntityAccessor.attachTo(AppContext.getInstance().entities, handle, other.getHandle());
    }
    public void setPitch(float value) {
        EntityAccessor.setPitch(AppContext.getInstance().entities, handle, value);
    }
    public void setMotionZ(double value) {
        EntityAccessor.setMotionZ(AppContext.getInstance().entities, handle, value);
    }
    /**
     * Sets all three coordinates in one accessor call, while setPosX, setPosY and setPosZ each
     * make a separate call.
     */
    public void setPosition(double x, double y, double z) {
        EntityAccessor.setPosition(AppContext.getInstance().entities, handle, x, y, z);
    }
    public double getPosZ() {
        return EntityAccessor.getPosZ(AppContext.getInstance().entities, handle);
    }
    public ShapeHandle getShape() {
        return new ShapeHandle(EntityAccessor.getShape(AppContext.getInstance().entities, handle));
    }
    public void setSprinting(boolean value) {
        EntityAccessor.setSprinting(AppContext.getInstance().entities, handle, value);
    }
    public void setPosX(double value) {
        EntityAccessor.setPosX(AppContext.getInstance().entities, handle, value);
    }
    public void setHeadYaw(float value) {
        EntityAccessor.setHeadYaw(AppContext.getInstance().entities, handle, value);
    }
    public boolean isFreeAt(double x, double y, double z) {
        return EntityAccessor.isFreeAt(AppContext.getInstance().entities, handle, x, y, z);
    }
    public void setFireTicks(int value) {
        EntityAccessor.setFireTicks(AppContext.getInstance().entities, handle, value);
    }
    public void setDead() {
        EntityAccessor.setDead(AppContext.getInstance().entities, handle);
    }
    /**
     * While FeatureFlags.suppressEntityState is active this returns false without calling the
     * accessor, whatever the entity's own state is.
     */
    public boolean isOutlined() {
        if (FeatureFlags.suppressEntityState.isActive()) {
            return false;
        }
        return EntityAccessor.isOutlined(AppContext.getInstance().entities, handle);
    }
    public double getPrevPosX() {
        return EntityAccessor.getPrevPosX(AppContext.getInstance().entities, handle);
    }
    public void setPosY(double value) {
        EntityAccessor.setPosY(AppContext.getInstance().entities, handle, value);
    }
    public void setPrevYaw(float value) {
        EntityAccessor.setPrevYaw(AppContext.getInstance().entities, handle, value);
    }
    public float getFallDistance() {
        return EntityAccessor.getFallDistance(AppContext.getInstance().entities, handle);
    }
    public void setInvisible(boolean value) {
        EntityAccessor.setInvisible(AppContext.getInstance().entities, handle, value);
    }
    public void setPrevPitch(float value) {
        EntityAccessor.setPrevPitch(AppContext.getInstance().entities, handle, value);
    }
    public void setNoClip(boolean value) {
        EntityAccessor.setNoClip(AppContext.getInstance().entities, handle, value);
    }
    public void setPosZ(double value) {
        EntityAccessor.setPosZ(AppContext.getInstance().entities, handle, value);
    }
    public double getPrevPosY() {
        return EntityAccessor.getPrevPosY(AppContext.getInstance().entities, handle);
    }
    public float getWidth() {
        return EntityAccessor.getWidth(AppContext.getInstance().entities, handle);
    }
    public void setFallDistance(float value) {
        EntityAccessor.setFallDistance(AppContext.getInstance().entities, handle, value);
    }
    public void setPrevPosX(double value) {
        EntityAccessor.setPrevPosX(AppContext.getInstance().entities, handle, value);
    }
    /**
     * Each position component is read once, and the squared differences are summed and passed to
     * MathUtil.sqrt. With position (1, 2, 3) and target (4, 6, 3), dx = -3, dy = -4 and dz = 0, so
     * the sum handed over is 25.
     */
    public double distanceTo(double x, double y, double z) {
        double dx = getPosX() - x;
        double dy = getPosY() - y;
        double dz = getPosZ() - z;
        return MathUtil.sqrt(dx * dx + dy * dy + dz * dz);
    }
    public void setAir(int value) {
        EntityAccessor.setAir(AppContext.getInstance().entities, handle, value);
    }
    public void setGlowing(boolean value) {
        EntityAccessor.setGlowing(AppContext.getInstance().entities, handle, value);
    }
    public boolean isSprinting() {
        return EntityAccessor.isSprinting(AppContext.getInstance().entities, handle);
    }
    public boolean isInvisible() {
        return EntityAccessor.isInvisible(AppContext.getInstance().entities, handle);
    }
    public void setSilent(boolean value) {
        EntityAccessor.setSilent(AppContext.getInstance().entities, handle, value);
    }
    public void setRotation(float yaw, float pitch) {
        EntityAccessor.setRotation(AppContext.getInstance().entities, handle, yaw, pitch);
    }
    public void setPositionAndRotation(double x, double y, double z, float yaw, float pitch) {
        EntityAccessor.setPositionAndRotation(AppContext.getInstance().entities, handle, x, y, z, yaw, pitch);
    }
    public void playSound(String sound, float volume, float pitch) {
        EntityAccessor.playSound(AppContext.getInstance().entities, handle, sound, volume, pitch);
    }
    /**
     * force is passed through unchanged, and other is unwrapped with getHandle(), so it must be
     * non-null, as in attachTo.
     */
    public void startRiding(EntityHandle2 other, boolean force) {
        EntityAccessor.startRiding(AppContext.getInstance().entities, handle, other.getHandle(), force);
    }
    /**
     * Takes int coordinates, unlike the double positions used elsewhere; item is unwrapped, so it
     * must be non-null.
     */
    public void placeItemAt(int x, int y, int z, Item item) {
        EntityAccessor.placeItemAt(AppContext.getInstance().entities, handle, x, y, z, item.getHandle());
    }
    /**
     * type is unwrapped with getHandle(), so a null MoverType fails before the accessor is called.
     */
    public void move(MoverType type, double x, double y, double z) {
        EntityAccessor.move(AppContext.getInstance().entities, handle, type.getHandle(), x, y, z);
    }
    public boolean isInMaterial(MaterialHandle material) {
        return EntityAccessor.isInMaterial(AppContext.getInstance().entities, handle, material.getHandle());
    }
    /**
     * Both item and slot are unwrapped before the call, so either one being null throws before the
     * accessor runs.
     */
    public void applyItem(double amount, boolean flag, Item item, EquipSlot slot) {
        EntityAccessor.applyItem(AppContext.getInstance().entities, handle, amount, flag, item.getHandle(), slot.getHandle());
    }
    public void applyImpulse(double amount, boolean flag) {
        EntityAccessor.applyImpulse(AppContext.getInstance().entities, handle, amount, flag);
    }
    /**
     * Inserts 0.0F as the middle argument, so the accessor always gets zero for the axis between
     * strafe and forward.
     */
    public void moveRelative(float strafe, float forward, float friction) {
        EntityAccessor.moveRelative(AppContext.getInstance().entities, handle, strafe, 0.0F, forward, friction);
    }
    /**
     * index is passed on as given; this method checks no range.
     */
    public void setFlag(int index, boolean value) {
        EntityAccessor.setFlag(AppContext.getInstance().entities, handle, index, value);
    }
    public void equip(EquipSlot slot, Item item) {
        EntityAccessor.equip(AppContext.getInstance().entities, handle, slot.getHandle(), item.getHandle());
    }
    /**
     * Reads other's handle field directly instead of calling getHandle() as attachTo and
     * startRiding do; a null other still throws NullPointerException.
     */
    public float getDistanceTo(EntityHandle2 other) {
        return EntityAccessor.getDistanceTo(AppContext.getInstance().entities, handle, other.handle);
    }
    /**
     * Sets all three motion components in one accessor call, where setMotionX, setMotionY and
     * setMotionZ each make a separate call.
     */
    public void setVelocity(double x, double y, double z) {
        EntityAccessor.setVelocity(AppContext.getInstance().entities, handle, x, y, z);
    }
    public void setBoundingBox(PointHandle box) {
        EntityAccessor.setBoundingBox(AppContext.getInstance().entities, handle, box.getHandle());
    }
    /**
     * Static factory: unwraps the shape and wraps the object EntityAccessor returns in a new
     * EntityHandle2.
     */
    public static EntityHandle2 create(ShapeHandle shape) {
        return new EntityHandle2(EntityAccessor.create(AppContext.getInstance().entities, shape.getHandle()));
    }
    public void setUniqueId(UUID uuid) {
        EntityAccessor.setUniqueId(AppContext.getInstance().entities, handle, uuid);
    }
    public StatusHandle getStatus() {
        return new StatusHandle(EntityAccessor.getStatus(AppContext.getInstance().entities, handle));
    }
    /**
     * The bounding box replaces the accessor's collision box only when getMajorVersion() is
     * exactly 13; every other result, higher or lower, takes the accessor path.
     */
    public PointHandle getCollisionBox() {
        if (JavaVersion.getMajorVersion() == 13) {
            return getBoundingBox();
        }
        return new PointHandle(EntityAccessor.getCollisionBox(AppContext.getInstance().entities, handle));
    }
    /**
     * Wraps the accessor's result without a check, so a new non-null EntityHandle2 comes back
     * whatever the accessor returns.
     */
    public EntityHandle2 getVehicle() {
        return new EntityHandle2(EntityAccessor.getVehicle(AppContext.getInstance().entities, handle));
    }
    public boolean isRiding() {
        return EntityAccessor.isRiding(AppContext.getInstance().entities, handle);
    }
    public boolean isBurning() {
        return EntityAccessor.isBurning(AppContext.getInstance().entities, handle);
    }
    public double getLastTickPosX() {
        return EntityAccessor.getLastTickPosX(AppContext.getInstance().entities, handle);
    }
    public int getEntityId() {
        return EntityAccessor.getEntityId(AppContext.getInstance().entities, handle);
    }
    public double getPosY() {
        return EntityAccessor.getPosY(AppContext.getInstance().entities, handle);
    }
    public float getHeight() {
        return EntityAccessor.getHeight(AppContext.getInstance().entities, handle);
    }
    public int getFireTicks() {
        return EntityAccessor.getFireTicks(AppContext.getInstance().entities, handle);
    }
    public void setPrevPosY(double value) {
        EntityAccessor.setPrevPosY(AppContext.getInstance().entities, handle, value);
    }
    public double getPrevPosZ() {
        return EntityAccessor.getPrevPosZ(AppContext.getInstance().entities, handle);
    }
    public void setStepHeight(float value) {
        EntityAccessor.setStepHeight(AppContext.getInstance().entities, handle, value);
    }
    public float getStepHeight() {
        return EntityAccessor.getStepHeight(AppContext.getInstance().entities, handle);
    }
    public int getAir() {
        return EntityAccessor.getAir(AppContext.getInstance().entities, handle);
    }
    public boolean isSilent() {
        return EntityAccessor.isSilent(AppContext.getInstance().entities, handle);
    }
    public double getLastTickPosY() {
        return EntityAccessor.getLastTickPosY(AppContext.getInstance().entities, handle);
    }
    /**
     * Same blend as getInterpolatedX, on the Z axis; a partial value of 1.0 yields the current Z.
     */
    public double getInterpolatedZ() {
        float partialTicks = PlayerState.getLook().getPartialTicks();
        return getPrevPosZ() + (getPosZ() - getPrevPosZ()) * partialTicks;
    }
    /**
     * Starts from the bounding box's getPointW() plus getEyeHeight(); for example 64.0 and 1.62
     * give 65.62. Only when the major version is 13 and the entity is in Materials.FLUID is that
     * replaced by getPosY(), and the bounding box is fetched in every case.
     */
    public double getEyeY() {
        double eyeY = getBoundingBox().getPointW() + getEyeHeight();
        if (JavaVersion.getMajorVersion() == 13 && isInMaterial(Materials.FLUID)) {
            eyeY = getPosY();
        }
        return eyeY;
    }
    public double getPosX() {
        return EntityAccessor.getPosX(AppContext.getInstance().entities, handle);
    }
    public UUID getUniqueId() {
        return EntityAccessor.getUniqueId(AppContext.getInstance().entities, handle);
    }
    /**
     * partialTicks is passed straight through, whereas the interpolated getters fetch their own
     * from PlayerState.
     */
    public LookVector getLookVec(float partialTicks) {
        return new LookVector(EntityAccessor.getLookVec(AppContext.getInstance().entities, handle, partialTicks));
    }
    public void setPrevPosZ(double value) {
        EntityAccessor.setPrevPosZ(AppContext.getInstance().entities, handle, value);
    }
    public boolean isAlive() {
        return EntityAccessor.isAlive(AppContext.getInstance().entities, handle);
    }
    public boolean isInWater() {
        return EntityAccessor.isInWater(AppContext.getInstance().entities, handle);
    }
    public void setLastTickPosX(double value) {
        EntityAccessor.setLastTickPosX(AppContext.getInstance().entities, handle, value);
    }
    public void setRenderYaw(float value) {
        EntityAccessor.setRenderYaw(AppContext.getInstance().entities, handle, value);
    }
    public boolean isCollided() {
        return EntityAccessor.isCollided(AppContext.getInstance().entities, handle);
    }
    public boolean isGlowing() {
        return EntityAccessor.isGlowing(AppContext.getInstance().entities, handle);
    }
    /**
     * Y variant of the same blend; prev 70.0, current 71.0 and partial 0.5 give 70.5.
     */
    public double getInterpolatedY() {
        float partialTicks = PlayerState.getLook().getPartialTicks();
        return getPrevPosY() + (getPosY() - getPrevPosY()) * partialTicks;
    }
    public float getEyeHeight() {
        return EntityAccessor.getEyeHeight(AppContext.getInstance().entities, handle);
    }
    public int getHurtTime() {
        return EntityAccessor.getHurtTime(AppContext.getInstance().entities, handle);
    }
    public float getRenderYaw() {
        return EntityAccessor.getRenderYaw(AppContext.getInstance().entities, handle);
    }
    public long getCreationTime() {
        return EntityAccessor.getCreationTime(AppContext.getInstance().entities, handle);
    }
    public float getPrevHeadYaw() {
        return EntityAccessor.getPrevHeadYaw(AppContext.getInstance().entities, handle);
    }
    public double getLastTickPosZ() {
        return EntityAccessor.getLastTickPosZ(AppContext.getInstance().entities, handle);
    }
    public boolean isNoClip() {
        return EntityAccessor.isNoClip(AppContext.getInstance().entities, handle);
    }
    public float getLimbSwing() {
        return EntityAccessor.getLimbSwing(AppContext.getInstance().entities, handle);
    }
    public Random getRandom() {
        return EntityAccessor.getRandom(AppContext.getInstance().entities, handle);
    }
    public boolean isCollidedHorizontally() {
        return EntityAccessor.isCollidedHorizontally(AppContext.getInstance().entities, handle);
    }
    public boolean isCollidedVertically() {
        return EntityAccessor.isCollidedVertically(AppContext.getInstance().entities, handle);
    }
    public String getDisplayName() {
        return EntityAccessor.getDisplayName(AppContext.getInstance().entities, handle);
    }
    public void setLastTickPosY(double value) {
        EntityAccessor.setLastTickPosY(AppContext.getInstance().entities, handle, value);
    }
    public void setCollided(boolean value) {
        EntityAccessor.setCollided(AppContext.getInstance().entities, handle, value);
    }
    public void setHurtTime(int value) {
        EntityAccessor.setHurtTime(AppContext.getInstance().entities, handle, value);
    }
    public void setPrevHeadYaw(float value) {
        EntityAccessor.setPrevHeadYaw(AppContext.getInstance().entities, handle, value);
    }
    public float getLimbSwingAmount() {
        return EntityAccessor.getLimbSwingAmount(AppContext.getInstance().entities, handle);
    }
    public float getRenderPitch() {
        return EntityAccessor.getRenderPitch(AppContext.getInstance().entities, handle);
    }
    /**
     * Returns the stored array itself, so writes into its slot are seen by every caller.
     */
    public static Widget3[] getSharedTypes() {
        return sharedTypes;
    }
    public void setRenderPitch(float value) {
        EntityAccessor.setRenderPitch(AppContext.getInstance().entities, handle, value);
    }
    public void setLastTickPosZ(double value) {
        EntityAccessor.setLastTickPosZ(AppContext.getInstance().entities, handle, value);
    }
    public boolean isInLava() {
        return EntityAccessor.isInLava(AppContext.getInstance().entities, handle);
    }
    public boolean isPushable() {
        return EntityAccessor.isPushable(AppContext.getInstance().entities, handle);
    }
    public int getDimensionId() {
        return EntityAccessor.getDimensionId(AppContext.getInstance().entities, handle);
    }
    public boolean isBeingRidden() {
        return EntityAccessor.isBeingRidden(AppContext.getInstance().entities, handle);
    }
}
