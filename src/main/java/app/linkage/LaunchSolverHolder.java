package app.linkage;

/**
 * Launch pitch for a thrown object (the fishing hook) to land on a point.
 */
public class LaunchSolverHolder {

    /** Downward pull per tick on the thrown object. */
    private static final double GRAVITY = 0.04;

    /**
     * The pitch in the game's degrees (negative is up) at which the local player, throwing from
     * the eye at the given speed per tick, reaches the target on the flatter arc; NaN when the
     * target is out of reach.
     */
    public static float launchAngle(Vector3 target, double velocity) {
        VersionedPrefs player = PlayerState.getSettings();
        double dx = target.x - player.getPosX();
        double dz = target.z - player.getPosZ();
        double dy = target.y - (player.getPosY() + player.getEyeHeight());
        double d = Math.sqrt(dx * dx + dz * dz);
        double v2 = velocity * velocity;
        double root = v2 * v2 - GRAVITY * (GRAVITY * d * d + 2.0 * dy * v2);
        if (root < 0.0) {
            return Float.NaN;
        }
        if (d == 0.0) {
            return dy >= 0.0 ? -90.0F : 90.0F;
        }
        return (float) -Math.toDegrees(Math.atan((v2 - Math.sqrt(root)) / (GRAVITY * d)));
    }
}
