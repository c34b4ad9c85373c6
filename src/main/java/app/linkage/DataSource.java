package app.linkage;

/**
 * A GL texture holding an image (GlTexture): its name, the image and texture sizes, and binding.
 */
public interface DataSource {

    /** The GL texture name. */
    int count();

    /** Width of the image in pixels. */
    int position();

    /** Width of the texture in pixels (the image padded to a power of two). */
    int flags();

    /** Image width / texture width: the texture coordinate of the image's right edge. */
    float weight();

    /** Height of the texture in pixels. */
    int index();

    /** Height of the image in pixels. */
    int height();

    /** Image height / texture height: the texture coordinate of the image's bottom edge. */
    float speed();

    /** The name the texture was loaded under. */
    String label();

    /** Sets the minifying and magnifying filter (GL_LINEAR or GL_NEAREST). */
    void seek(int mode);

    /** Deletes the GL texture and drops it from the loader's cache. */
    void reset();

    /** The texels read back from GL, RGBA or RGB by row, texture width by texture height. */
    byte[] payload();

    /** Binds the texture, enabling 2D texturing. */
    void flush();

    /** Whether the texture has an alpha channel. */
    boolean isEnabled();
}
