package app.linkage;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Random;

/**
 * Number helpers of the client: clamping, flooring, rounding, angle wrapping, distances and a table
 * sine for the renderers.
 */
public class MathUtil {

    private static final float[] SIN_TABLE = new float[65536];

    static {
        for (int i = 0; i < SIN_TABLE.length; i++) {
            SIN_TABLE[i] = (float) Math.sin(i * Math.PI * 2.0 / 65536.0);
        }
    }

    /** Sine of an angle in radians, read from a 65536-step table. */
    public static float sinFast(float radians) {
        return SIN_TABLE[(int) (radians * 10430.378F) & 65535];
    }
    /** Cosine of an angle in radians, read from the same table a quarter turn on. */
    public static float cosFast(float radians) {
        return SIN_TABLE[(int) (radians * 10430.378F + 16384.0F) & 65535];
    }
    public static double sqrt(double value) {
        return Math.sqrt(value);
    }
    public static float sqrtAsFloat(double value) {
        return (float) Math.sqrt(value);
    }
    /** The largest int not above the value: -0.5 gives -1. */
    public static int floorDouble(double value) {
        int i = (int) value;
        return value < i ? i - 1 : i;
    }
    public static double clampDouble(double value, double min, double max) {
        return value < min ? min : (value > max ? max : value);
    }
    public static float clampFloat(float value, float min, float max) {
        return value < min ? min : (value > max ? max : value);
    }
    public static int clampInt(int value, int min, int max) {
        return value < min ? min : (value > max ? max : value);
    }
    /** An angle in degrees brought into [-180, 180). */
    public static float wrapAngle(float degrees) {
        float a = degrees % 360.0F;
        if (a >= 180.0F) a -= 360.0F;
        if (a < -180.0F) a += 360.0F;
        return a;
    }
    /** The double form of wrapAngle. */
    public static double wrapDegrees(double degrees) {
        double a = degrees % 360.0;
        if (a >= 180.0) a -= 360.0;
        if (a < -180.0) a += 360.0;
        return a;
    }
    /** The value rounded half-up to the given number of decimal places: (2.345, 2) gives 2.35. */
    public static double roundToScale(double value, int places) {
        return new BigDecimal(value).setScale(places, RoundingMode.HALF_UP).doubleValue();
    }
    /** The nearest multiple of step; a step of 0 or less leaves the value as it is. */
    public static double roundToStep(double value, double step) {
        if (step <= 0.0) return value;
        return Math.round(value / step) * step;
    }
    /** A random float in [min, max); min itself when max is not above min. */
    public static float randomFloatRange(Random random, float min, float max) {
        return min >= max ? min : random.nextFloat() * (max - min) + min;
    }
    /** Distance between two points in the plane. */
    public static double distance(double x1, double z1, double x2, double z2) {
        double dx = x1 - x2;
        double dz = z1 - z2;
        return Math.sqrt(dx * dx + dz * dz);
    }
    /** Distance between two points in space. */
    public static double distance3(double x1, double y1, double z1, double x2, double y2, double z2) {
        double dx = x1 - x2;
        double dy = y1 - y2;
        double dz = z1 - z2;
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }
}
