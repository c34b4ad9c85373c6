package app.linkage;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

import org.lwjgl.opengl.GL11;

/**
 * An image that may be larger than one texture: it is cut into square chunks of at most chunkSize pixels, each
 * with its own texture, and drawn chunk by chunk. Its sub-images and its scaled and flipped copies are chunked
 * images too. It is not rotated.
 */
public class ChunkOwner extends Sprite {

    private final BufferedImage source;
    private final int filter;
    private final int chunkSize;
    private final String name;
    /** The chunks by column and row; chunk (i, j) shows the source from (i * chunkSize, j * chunkSize). */
    private final Sprite[][] chunks;
    private final boolean flipX;
    private final boolean flipY;

    /** filter: 1 linear, 2 nearest. */
    public ChunkOwner(String ref, int filter, int chunkSize) throws GameException {
        this(read(ref), filter, chunkSize, ref);
    }

    private ChunkOwner(BufferedImage source, int filter, int chunkSize, String name) throws GameException {
        super(source.getWidth(), source.getHeight());
        this.source = source;
        this.filter = filter;
        this.chunkSize = chunkSize;
        this.name = name;
        this.flipX = false;
        this.flipY = false;
        int columns = (source.getWidth() + chunkSize - 1) / chunkSize;
        int rows = (source.getHeight() + chunkSize - 1) / chunkSize;
        chunks = new Sprite[columns][rows];
        int glFilter = filter == 2 ? GL11.GL_NEAREST : GL11.GL_LINEAR;
        try {
            for (int i = 0; i < columns; i++) {
                for (int j = 0; j < rows; j++) {
                    int x = i * chunkSize;
                    int y = j * chunkSize;
                    int w = Math.min(chunkSize, source.getWidth() - x);
                    int h = Math.min(chunkSize, source.getHeight() - y);
                    Sprite chunk = new Sprite(w, h);
                    chunk.setTexture(MathUtil2.getInstance().loadTexture(name, source.getSubimage(x, y, w, h), glFilter));
                    chunks[i][j] = chunk;
                }
            }
        } catch (IOException e) {
            throw new GameException("Failed to load image: " + name, e);
        }
    }

    /** A copy of base shown width x height, flipped as said; it shares base's chunk textures. */
    private ChunkOwner(ChunkOwner base, int width, int height, boolean flipX, boolean flipY) {
        super(width, height);
        source = base.source;
        filter = base.filter;
        chunkSize = base.chunkSize;
        name = base.name;
        this.flipX = flipX;
        this.flipY = flipY;
        boolean flip = flipX != base.flipX || flipY != base.flipY;
        chunks = new Sprite[base.chunks.length][];
        for (int i = 0; i < chunks.length; i++) {
            chunks[i] = new Sprite[base.chunks[i].length];
            for (int j = 0; j < chunks[i].length; j++) {
                Sprite chunk = base.chunks[i][j];
                chunks[i][j] = flip ? chunk.flippedCopy(flipX != base.flipX, flipY != base.flipY) : chunk;
            }
        }
    }

    /** Reads ref as a class path resource, else as a file. */
    private static BufferedImage read(String ref) throws GameException {
        try (InputStream in = Sprite.open(ref)) {
            BufferedImage image = ImageIO.read(in);
            if (image == null) {
                throw new GameException("Not an image: " + ref);
            }
            return image;
        } catch (IOException e) {
            throw new GameException("Failed to load image: " + ref, e);
        }
    }

    /** Draws each chunk in its place, the whole stretched to width x height and tinted by filter. */
    @Override
    public void draw(float x, float y, float width, float height, Color2 filter) {
        float scaleX = width / source.getWidth();
        float scaleY = height / source.getHeight();
        for (int i = 0; i < chunks.length; i++) {
            for (int j = 0; j < chunks[i].length; j++) {
                Sprite chunk = chunks[i][j];
                float left = i * chunkSize;
                float top = j * chunkSize;
                if (flipX) {
                    left = source.getWidth() - left - chunk.getWidth();
                }
                if (flipY) {
                    top = source.getHeight() - top - chunk.getHeight();
                }
                chunk.draw(x + left * scaleX, y + top * scaleY, chunk.getWidth() * scaleX, chunk.getHeight() * scaleY,
                        filter);
            }
        }
    }

    /** The part x, y, width x height (in this image's pixels) of this image, as a chunked image. */
    @Override
    public Sprite subImage(int x, int y, int width, int height) {
        float scaleX = (float) source.getWidth() / getWidth();
        float scaleY = (float) source.getHeight() / getHeight();
        int left = Math.round(x * scaleX);
        int top = Math.round(y * scaleY);
        int w = Math.round(width * scaleX);
        int h = Math.round(height * scaleY);
        if (flipX) {
            left = source.getWidth() - left - w;
        }
        if (flipY) {
            top = source.getHeight() - top - h;
        }
        try {
            ChunkOwner part = new ChunkOwner(source.getSubimage(left, top, w, h), filter, chunkSize, name);
            return new ChunkOwner(part, width, height, flipX, flipY);
        } catch (GameException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public Sprite flippedCopy(boolean horizontal, boolean vertical) {
        return new ChunkOwner(this, getWidth(), getHeight(), flipX != horizontal, flipY != vertical);
    }

    @Override
    public Sprite scaledCopy(int width, int height) {
        return new ChunkOwner(this, width, height, flipX, flipY);
    }

    /** The colour of pixel x, y of this image, read from the image it was loaded from. */
    @Override
    public Color2 getColor(int x, int y) {
        int sx = (int) ((x + 0.5f) * source.getWidth() / getWidth());
        int sy = (int) ((y + 0.5f) * source.getHeight() / getHeight());
        if (flipX) {
            sx = source.getWidth() - 1 - sx;
        }
        if (flipY) {
            sy = source.getHeight() - 1 - sy;
        }
        int argb = source.getRGB(sx, sy);
        return new Color2((argb >> 16) & 0xFF, (argb >> 8) & 0xFF, argb & 0xFF, (argb >>> 24) & 0xFF);
    }

    /** Frees the chunks' textures (shared with the copies and sub-images of this image). */
    @Override
    public void flush() {
        for (Sprite[] column : chunks) {
            for (Sprite chunk : column) {
                chunk.flush();
            }
        }
    }
}
