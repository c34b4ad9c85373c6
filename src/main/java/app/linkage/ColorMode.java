package app.linkage;

/**
 * The part of a {@link ColorProperty} a colour slider edits.
 */
public enum ColorMode {
    BLOCK_CHILD,
    SATURATION,
    VIBRANCE,
    OPACITY,
    RAINBOW
}
