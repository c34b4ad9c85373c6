package app.linkage;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.HashMap;

import org.lwjgl.opengl.GL11;

/**
 * Makes GL textures (GlTexture) from image streams and pixel data, and keeps the ones loaded under a name.
 */
public class MathUtil2 {

    private static final MathUtil2 instance = new MathUtil2();

    private final HashMap<String, GlTexture> textures = new HashMap<String, GlTexture>();
    /** Whether loading is to be deferred (see isLoading). */
    private boolean deferred;

    public static MathUtil2 getInstance() {
        return instance;
    }

    /** The smallest power of two (at least 2) not below size. */
    public static int toTextureSize(int size) {
        int result = 2;
        while (result < size) {
            result *= 2;
        }
        return result;
    }

    public DataSource read(InputStream in, String name, boolean flipped, int filter) throws IOException {
        return read(in, name, flipped, filter, null);
    }

    /**
     * Decodes a PNG, JPG or GIF stream into a texture; pixels of the transparent colour (r, g, b 0-255)
     * get alpha 0. A texture loaded before under the same name and settings is returned again.
     */
    public DataSource read(InputStream in, String name, boolean flipped, int filter, int[] transparent) throws IOException {
        String key = null;
        if (name != null) {
            key = name + ':' + flipped + ':' + filter;
            if (transparent != null) {
                key += ":" + transparent[0] + ',' + transparent[1] + ',' + transparent[2];
            }
            GlTexture cached = textures.get(key);
            if (cached != null) {
                return cached;
            }
        }
        TextureLoader decoder = new TextureLoader();
        ByteBuffer pixels = decoder.decode(in, flipped, false, transparent);
        GlTexture texture = make(name, decoder, pixels, filter);
        if (key != null) {
            texture.setCacheKey(key);
            textures.put(key, texture);
        }
        return texture;
    }

    /** A texture holding the pixels of data. */
    public DataSource load(FrameSource data, int filter) {
        return make(null, data, data.getPixels(), filter);
    }

    /** A blank (transparent black) texture for an image of width x height. */
    public DataSource create(int width, int height, int filter) {
        return load(new TextureData(width, height), filter);
    }

    /** Forgets the texture cached under key. */
    public void remove(String key) {
        textures.remove(key);
    }

    /**
     * Creates a GL texture and fills level of it with data (RGBA if the texture has alpha, else RGB);
     * returns the new texture name.
     */
    public int upload(GlTexture texture, int level, int width, int height, int border, ByteBuffer data) {
        boolean alpha = texture.isEnabled();
        int name = GL11.glGenTextures();
        GlTexture.clearCurrent();
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, name);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
        GL11.glPixelStorei(GL11.GL_UNPACK_ALIGNMENT, 1);
        GL11.glTexImage2D(GL11.GL_TEXTURE_2D, level, alpha ? GL11.GL_RGBA8 : GL11.GL_RGB8, width, height, border,
                alpha ? GL11.GL_RGBA : GL11.GL_RGB, GL11.GL_UNSIGNED_BYTE, data);
        return name;
    }

    private GlTexture make(String name, FrameSource data, ByteBuffer pixels, int filter) {
        GlTexture texture = new GlTexture(name, GL11.GL_TEXTURE_2D, 0);
        texture.setImageWidth(data.getWidth());
        texture.setImageHeight(data.getHeight());
        texture.setWidth(data.getStride());
        texture.setHeight(data.getDepth());
        texture.setAlpha(data.getChannels() == 32);
        texture.setTextureName(upload(texture, 0, data.getWidth(), data.getHeight(), 0, pixels));
        GlTexture.clearCurrent();
        texture.seek(filter);
        GlTexture.unbindCurrent();
        return texture;
    }

    /** A texture of the image (RGBA if it has alpha), named name and not cached. */
    public DataSource loadTexture(String name, BufferedImage image) throws IOException {
        return loadTexture(name, image, GL11.GL_LINEAR);
    }

    /** A texture of the image with the GL filter (GL_LINEAR or GL_NEAREST), named name and not cached. */
    public DataSource loadTexture(String name, BufferedImage image, int filter) throws IOException {
        TextureLoader decoder = new TextureLoader();
        ByteBuffer pixels = decoder.toBuffer(image, false, false, null);
        return make(name, decoder, pixels, filter);
    }

    /** The texture of the stream, read now (what a LazyDelegate loads when it is first used). */
    public GlTexture openTexture(InputStream in, String name, boolean flipped, int filter, int[] transparent)
            throws IOException {
        return (GlTexture) read(in, name, flipped, filter, transparent);
    }

    /**
     * Whether loading is to be deferred (Registry3's mode). Images read their size when made, so this loader
     * reads at once either way; LazyDelegates, which load on first use, turn it off while they load.
     */
    public boolean isLoading() {
        return deferred;
    }

    public void setLoading(boolean deferred) {
        this.deferred = deferred;
    }

    // The names other callers use for the members above.

    public static MathUtil2 getLoader() {
        return getInstance();
    }

    public boolean isDefaultMode() {
        return isLoading();
    }

    public void reset(boolean deferred) {
        setLoading(deferred);
    }
}
