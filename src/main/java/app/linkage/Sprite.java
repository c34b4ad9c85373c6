package app.linkage;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.lwjgl.opengl.GL11;

/**
 * An image drawn from a GL texture (a DataSource): loaded from a class path resource or file, made
 * blank, or built from pixel data. Copies, flipped and scaled copies and sub-images share the texture
 * of the image they come from and show another part or size of it.
 */
public class Sprite {

    private DataSource texture;
    private int width, height;
    /** The part of the texture shown, in texture coordinates; a negative span is a flip. */
    private float offsetX, offsetY, spanX = 1, spanY = 1;
    /** GL_LINEAR or GL_NEAREST. */
    private int filter;
    private float angle;
    /** Colours of the corners top left, top right, bottom right, bottom left, or null. */
    private float[][] corners;
    private byte[] pixelData;

    private Sprite() {
    }

    public Sprite(String ref) throws GameException {
        this(ref, false);
    }

    public Sprite(String ref, boolean flipped) throws GameException {
        this(ref, flipped, 1);
    }

    /** filter: 1 linear, 2 nearest. */
    public Sprite(String ref, boolean flipped, int filter) throws GameException {
        this(ref, flipped, filter, null);
    }

    /** Pixels of the transparent colour (if not null) become fully transparent. */
    public Sprite(String ref, boolean flipped, int filter, Color2 transparent) throws GameException {
        this.filter = toGlFilter(filter);
        int[] colour = null;
        if (transparent != null) {
            colour = new int[] { transparent.getRed(), transparent.getGreen(), transparent.getBlue() };
        }
        try (InputStream in = open(ref)) {
            load(in, ref, flipped, colour);
        } catch (IOException e) {
            throw new GameException("Failed to load image: " + ref, e);
        }
    }

    public Sprite(InputStream in, String ref, boolean flipped) throws GameException {
        this.filter = GL11.GL_LINEAR;
        try {
            load(in, ref, flipped, null);
        } catch (IOException e) {
            throw new GameException("Failed to load image: " + ref, e);
        }
    }

    /** A blank (transparent) image; its texture is made by build() or the first use that needs it. */
    public Sprite(int width, int height) {
        this.width = width;
        this.height = height;
        this.filter = GL11.GL_NEAREST;
    }

    public Sprite(FrameSource data) {
        this(data, 1);
    }

    /** An image of the pixels of data; filter: 1 linear, 2 nearest. */
    public Sprite(FrameSource data, int filter) {
        this.filter = toGlFilter(filter);
        setTexture(MathUtil2.getInstance().load(data, this.filter));
        width = texture.position();
        height = texture.height();
    }

    private static int toGlFilter(int filter) {
        return filter == 2 ? GL11.GL_NEAREST : GL11.GL_LINEAR;
    }

    /** Opens ref as a class path resource, else as a file. */
    static InputStream open(String ref) throws IOException, GameException {
        InputStream in = null;
        if (ref != null) {
            in = Sprite.class.getClassLoader().getResourceAsStream(ref);
            if (in == null && new java.io.File(ref).isFile()) {
                in = new FileInputStream(ref);
            }
        }
        if (in == null) {
            throw new GameException("Image not found: " + ref);
        }
        return in;
    }

    private void load(InputStream in, String ref, boolean flipped, int[] transparent) throws IOException {
        setTexture(MathUtil2.getInstance().read(in, ref, flipped, filter, transparent));
        width = texture.position();
        height = texture.height();
    }

    /** Makes the texture of a blank image if it has none yet. */
    public void build() {
        if (texture == null) {
            setTexture(MathUtil2.getInstance().create(width, height, filter));
        }
    }

    /** Frees the texture (shared with the copies and sub-images of this image). */
    public void flush() {
        if (texture != null) {
            texture.reset();
            texture = null;
        }
        pixelData = null;
    }

    public DataSource getTexture() {
        build();
        return texture;
    }

    /** Shows the whole of texture, keeping this image's size. */
    public void setTexture(DataSource texture) {
        this.texture = texture;
        offsetX = 0;
        offsetY = 0;
        spanX = texture.weight();
        spanY = texture.speed();
        pixelData = null;
    }

    /** The GL filter (GL_LINEAR or GL_NEAREST). */
    public int getFormat() {
        return filter;
    }

    /** Drops the pixels read back for getColor, after the texture was drawn into. */
    public void refresh() {
        pixelData = null;
    }

    /**
     * A graphics that draws into this image (through a frame buffer object or a pbuffer, as CapabilityRegistry
     * finds); the same one for each call until CapabilityRegistry.release(this).
     */
    public Graphics getGraphics() throws GameException {
        try {
            return CapabilityRegistry.acquire(this);
        } catch (GameException e) {
            throw e;
        } catch (FlaggedException e) {
            throw new GameException(e.getMessage(), e);
        }
    }

    /** Binds the texture (2D texturing on) for callers that draw quads of it with place. */
    public void bind() {
        build();
        GlTexture.clearCurrent();
        texture.flush();
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public float getOffsetX() {
        return offsetX;
    }

    public float getOffsetY() {
        return offsetY;
    }

    public float getSpanX() {
        build();
        return spanX;
    }

    public float getSpanY() {
        build();
        return spanY;
    }

    /** The rotation in degrees about the image centre used by draw. */
    public void setRotation(float angle) {
        this.angle = angle % 360.0f;
    }

    /** Colours one corner (0 top left, 1 top right, 2 bottom right, 3 bottom left); the others are white. */
    public void setCornerColor(int corner, float r, float g, float b, float a) {
        if (corners == null) {
            corners = new float[4][];
            for (int i = 0; i < 4; i++) {
                corners[i] = new float[] { 1, 1, 1, 1 };
            }
        }
        corners[corner] = new float[] { r, g, b, a };
    }

    public void draw() {
        draw(0, 0);
    }

    public void draw(float x, float y) {
        draw(x, y, width, height, null);
    }

    public void draw(float x, float y, Color2 filter) {
        draw(x, y, width, height, filter);
    }

    public void draw(float x, float y, float width, float height) {
        draw(x, y, width, height, null);
    }

    /** Draws the image stretched to width x height, tinted by filter (white if null), rotated by its rotation. */
    public void draw(float x, float y, float width, float height, Color2 filter) {
        bind();
        if (filter != null) {
            filter.bind();
        } else {
            GL11.glColor4f(1, 1, 1, 1);
        }
        GL11.glPushMatrix();
        GL11.glTranslatef(x, y, 0);
        if (angle != 0) {
            GL11.glTranslatef(width / 2, height / 2, 0);
            GL11.glRotatef(angle, 0, 0, 1);
            GL11.glTranslatef(-width / 2, -height / 2, 0);
        }
        GL11.glBegin(GL11.GL_QUADS);
        place(0, 0, width, height);
        GL11.glEnd();
        GL11.glPopMatrix();
        GlTexture.unbindCurrent();
    }

    /** Emits the textured quad only: the caller has bound the texture and started GL_QUADS. */
    public void place(float x, float y, float width, float height) {
        corner(0);
        GL11.glTexCoord2f(offsetX, offsetY);
        GL11.glVertex2f(x, y);
        corner(3);
        GL11.glTexCoord2f(offsetX, offsetY + spanY);
        GL11.glVertex2f(x, y + height);
        corner(2);
        GL11.glTexCoord2f(offsetX + spanX, offsetY + spanY);
        GL11.glVertex2f(x + width, y + height);
        corner(1);
        GL11.glTexCoord2f(offsetX + spanX, offsetY);
        GL11.glVertex2f(x + width, y);
    }

    private void corner(int i) {
        if (corners != null) {
            GL11.glColor4f(corners[i][0], corners[i][1], corners[i][2], corners[i][3]);
        }
    }

    private Sprite copy() {
        build();
        Sprite copy = new Sprite();
        copy.texture = texture;
        copy.width = width;
        copy.height = height;
        copy.offsetX = offsetX;
        copy.offsetY = offsetY;
        copy.spanX = spanX;
        copy.spanY = spanY;
        copy.filter = filter;
        copy.angle = angle;
        if (corners != null) {
            copy.corners = new float[4][];
            for (int i = 0; i < 4; i++) {
                copy.corners[i] = corners[i].clone();
            }
        }
        return copy;
    }

    /** The part x, y, width x height (in this image's pixels) of this image. */
    public Sprite subImage(int x, int y, int width, int height) {
        Sprite sub = copy();
        sub.offsetX = offsetX + spanX * x / this.width;
        sub.offsetY = offsetY + spanY * y / this.height;
        sub.spanX = spanX * width / this.width;
        sub.spanY = spanY * height / this.height;
        sub.width = width;
        sub.height = height;
        sub.angle = 0;
        return sub;
    }

    public Sprite flippedCopy(boolean horizontal, boolean vertical) {
        Sprite flipped = copy();
        if (horizontal) {
            flipped.offsetX += flipped.spanX;
            flipped.spanX = -flipped.spanX;
        }
        if (vertical) {
            flipped.offsetY += flipped.spanY;
            flipped.spanY = -flipped.spanY;
        }
        return flipped;
    }

    public Sprite scaledCopy(int width, int height) {
        Sprite scaled = copy();
        scaled.width = width;
        scaled.height = height;
        return scaled;
    }

    public Sprite scale(float factor) {
        return scaledCopy((int) (width * factor), (int) (height * factor));
    }

    /** The colour of pixel x, y of this image, read back from the texture. */
    public Color2 getColor(int x, int y) {
        build();
        if (pixelData == null) {
            pixelData = texture.payload();
            GlTexture.unbindCurrent();
        }
        int textureWidth = texture.flags();
        int textureHeight = texture.index();
        int px = (int) ((offsetX + spanX * (x + 0.5f) / width) * textureWidth);
        int py = (int) ((offsetY + spanY * (y + 0.5f) / height) * textureHeight);
        boolean alpha = texture.isEnabled();
        int i = (px + py * textureWidth) * (alpha ? 4 : 3);
        return new Color2(pixelData[i] & 0xFF, pixelData[i + 1] & 0xFF, pixelData[i + 2] & 0xFF,
                alpha ? pixelData[i + 3] & 0xFF : 255);
    }
}
