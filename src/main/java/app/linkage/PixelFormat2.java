package app.linkage;

/**
 * Byte order of the pixels an {@link ImageDecoder} writes.
 */
public enum PixelFormat2 {
    RGBA
}
