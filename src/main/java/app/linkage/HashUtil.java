package app.linkage;

/**
 * Packs block coordinates into one long the way the game keys blocks: 26 bits of x, 12 of y and 26
 * of z, from the top bit down.
 */
public class HashUtil {

    public static long packCoords(int x, int y, int z) {
        return ((long) x & 0x3FFFFFFL) << 38 | ((long) y & 0xFFFL) << 26 | (long) z & 0x3FFFFFFL;
    }
}
