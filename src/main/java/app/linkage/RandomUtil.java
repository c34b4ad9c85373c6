package app.linkage;

import java.util.concurrent.ThreadLocalRandom;

/**
 * Random numbers for the client's delays.
 */
public class RandomUtil {

    /** A random int from min to max, both included; min when max is not above it. */
    public static int randomInRange(int min, int max) {
        return max <= min ? min : ThreadLocalRandom.current().nextInt(min, max + 1);
    }
    /** A random whole number between the range setting's minimum and maximum, both included. */
    public static int randomFromArray(RangeValue range) {
        int min = (int) Math.round(((Number) range.getMin()).doubleValue());
        int max = (int) Math.round(((Number) range.getMax()).doubleValue());
        return randomInRange(min, max);
    }
}
