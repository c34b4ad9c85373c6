package app.linkage;

import java.awt.Color;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.Map;

import org.lwjgl.opengl.GL11;

/**
 * Draws the client's icons: images on the class path, loaded by name into GL textures once and drawn tinted.
 */
public final class TextureRenderer {

    private static final Map<String, Texture> TEXTURES = new HashMap<>();

    private TextureRenderer() {
    }

    private static String path(String name) {
        String path = name.startsWith("/") ? name : "/" + name;
        return path.indexOf('.', path.lastIndexOf('/')) < 0 ? path + ".png" : path;
    }

    /** Whether an image of that name is on the class path. */
    public static boolean hasTexture(String name) {
        return TEXTURES.containsKey(name) || TextureRenderer.class.getResource(path(name)) != null;
    }

    private static Texture get(String name) {
        Texture texture = TEXTURES.get(name);
        if (texture == null) {
            InputStream in = TextureRenderer.class.getResourceAsStream(path(name));
            if (in == null) {
                throw new IllegalArgumentException("no texture " + path(name));
            }
            try {
                texture = new Texture(in);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            TEXTURES.put(name, texture);
        }
        return texture;
    }

    public static int getTextureWidth(String name) {
        return get(name).width;
    }

    public static int getTextureHeight(String name) {
        return get(name).height;
    }

    public static void beginRender() {
        GL11.glPushAttrib(GL11.GL_ENABLE_BIT | GL11.GL_COLOR_BUFFER_BIT | GL11.GL_TEXTURE_BIT);
        GlState.enableTexture();
        GlState.enableBlend();
        GlState.setBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA, 1, 0);
    }

    public static void endRender() {
        GL11.glPopAttrib();
        GlState.setColor(1F, 1F, 1F, 1F);
    }

    /** Draws the named image tinted with {@code color} into the given box; {@code smooth} filters linearly. */
    public static void drawTextureScaled(Color color, float x, float y, String name, float width, float height,
            boolean smooth) {
        drawTextureScaled(color, x, y, get(name), width, height, smooth);
    }

    /** Draws the texture tinted with {@code color} into the given box; {@code smooth} filters linearly. */
    public static void drawTextureScaled(Color color, float x, float y, Texture texture, float width, float height,
            boolean smooth) {
        beginRender();
        texture.bind();
        int filter = smooth ? GL11.GL_LINEAR : GL11.GL_NEAREST;
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, filter);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, filter);
        RenderUtil.setColor(color);
        GL11.glBegin(GL11.GL_QUADS);
        GL11.glTexCoord2f(0F, 0F);
        GL11.glVertex2f(x, y);
        GL11.glTexCoord2f(0F, 1F);
        GL11.glVertex2f(x, y + height);
        GL11.glTexCoord2f(1F, 1F);
        GL11.glVertex2f(x + width, y + height);
        GL11.glTexCoord2f(1F, 0F);
        GL11.glVertex2f(x + width, y);
        GL11.glEnd();
        endRender();
    }

    /** Draws the named image at {@code scale} times its own size. */
    public static void drawTextureAtScale(Color color, float x, float y, String name, float scale, boolean smooth) {
        Texture texture = get(name);
        drawTextureScaled(color, x, y, name, texture.width * scale, texture.height * scale, smooth);
    }

    public static void drawTexture(Color color, float x, float y, String name, float scale) {
        drawTextureAtScale(color, x, y, name, scale, true);
    }
}
