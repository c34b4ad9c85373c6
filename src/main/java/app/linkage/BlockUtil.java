package app.linkage;

/**
 * Block helpers for the renderers.
 */
public class BlockUtil {

    /**
     * The part of a liquid block left empty above the surface for the given level metadata: a
     * source (0) or falling liquid (8 and up) gives 1/9, level n gives (n + 1) / 9.
     */
    public static float getLiquidHeight(int level) {
        if (level >= 8) {
            level = 0;
        }
        return (level + 1) / 9.0F;
    }
}
