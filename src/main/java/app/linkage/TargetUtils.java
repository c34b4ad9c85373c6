package app.linkage;

import java.util.HashMap;
import java.util.Map;

/**
 * Target tests and orderings for the combat and ESP modules. Line-of-sight answers are kept for
 * one frame: update(), called when the world render ends, forgets them.
 */
public class TargetUtils {

    private static final Map<Object, Boolean> blockedThisFrame = new HashMap<>();

    /** Forgets the line-of-sight answers of the frame that ended. */
    public static void update() {
        blockedThisFrame.clear();
    }
    /**
     * True when the local player has no clear line of sight to the entity; asked once per entity
     * and frame.
     */
    public static boolean isBlocked(LayoutNode entity) {
        Object player = PlayerState.getSettings().getHandle();
        return blockedThisFrame.computeIfAbsent(entity.getHandle(),
                h -> !EntityAccessor.canSee(AppContext.getInstance().entities, player, h));
    }
    /** True when the entity is on the local player's team. */
    public static boolean isTarget(LayoutNode entity) {
        return EntityAccessor.isOnSameTeam(AppContext.getInstance().entities, PlayerState.getSettings().getHandle(), entity.getHandle());
    }
    public static boolean isMob(EntityHandle2 entity) {
        return LinkedStrings.MOB_GROUP.isInstance(entity.getHandle());
    }
    public static boolean isAnimal(EntityHandle2 entity) {
        return Strings2.PASSIVE.isInstance(entity.getHandle());
    }
    public static double computeDistance(double x1, double y1, double z1, double x2, double y2, double z2) {
        return MathUtil.distance3(x1, y1, z1, x2, y2, z2);
    }
    /** Distance between the current positions of two entities. */
    public static double distance(EntityHandle2 a, EntityHandle2 b) {
        return a.distanceTo(b.getPosX(), b.getPosY(), b.getPosZ());
    }
    /**
     * Label colour (ARGB) for an entity seen from the given point: red up close, through yellow,
     * to green at 64 blocks and beyond.
     */
    public static int colorFor(EntityHandle2 entity, double x, double y, double z) {
        double fraction = MathUtil.clampDouble(entity.distanceTo(x, y, z) / 64.0, 0.0, 1.0);
        return java.awt.Color.HSBtoRGB((float) (fraction / 3.0), 0.9F, 0.9F);
    }
    /** Sort key closest first: whole blocks between the player and the entity. */
    public static int sortKey(EntityHandle2 player, EntityHandle2 entity) {
        return (int) distance(player, entity);
    }
    /**
     * Sort key nearest the crosshair first: whole degrees the player would have to turn to face
     * the entity.
     */
    public static int getPriority(EntityHandle2 player, EntityHandle2 entity) {
        double dx = entity.getPosX() - player.getPosX();
        double dz = entity.getPosZ() - player.getPosZ();
        float yawTo = (float) (Math.atan2(dz, dx) * 180.0 / Math.PI) - 90.0F;
        return (int) Math.abs(MathUtil.wrapAngle(yawTo - player.getYaw()));
    }
}
