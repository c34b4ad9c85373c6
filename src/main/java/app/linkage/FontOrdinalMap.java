package app.linkage;

/**
 * Maps each {@link Variant} to the branch of the font cache that serves it (1: bundled font, 2: system font,
 * 3: alternative font); 0 for none.
 */
public final class FontOrdinalMap {

    public static final int[] ordinals = new int[Variant.values().length];

    static {
        ordinals[Variant.EMBEDDED.ordinal()] = 1;
        ordinals[Variant.SYSTEM.ordinal()] = 2;
        ordinals[Variant.ALTERNATE.ordinal()] = 3;
    }

    private FontOrdinalMap() {
    }
}
