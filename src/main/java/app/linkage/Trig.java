package app.linkage;

/**
 * Sine and cosine that give the same result on every machine (StrictMath), for the strictfp vector code;
 * the angle, in radians, is first brought into -PI..PI.
 */
public final class Trig {

    private static final double TWO_PI = 2 * Math.PI;

    private Trig() {
    }

    public static double sin(double radians) {
        return StrictMath.sin(reduce(radians));
    }

    public static double cos(double radians) {
        return StrictMath.cos(reduce(radians));
    }

    private static double reduce(double radians) {
        double angle = radians % TWO_PI;
        if (angle > Math.PI) {
            angle -= TWO_PI;
        } else if (angle < -Math.PI) {
            angle += TWO_PI;
        }
        return angle;
    }
}
