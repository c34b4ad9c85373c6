package app.linkage;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontFormatException;
import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.lwjgl.opengl.GL11;

/**
 * The client's text renderer: an AWT font (TrueType data or a system font, at a pixel size) rasterised once
 * into a GL texture (the engine's {@link FontAtlas}) and drawn at GUI scale, optionally with a drop shadow.
 * It is also an engine {@link TextRenderer}, so the engine's Graphics can draw with it.
 */
public class FontRenderer2 implements TextRenderer {

    /** The GUI is drawn at half the window's pixels, so glyphs rasterised at the font's pixel size draw at half. */
    private static final double GUI_SCALE = 0.5;

    private final Font font;
    private FontAtlas atlas;

    /** A font read from TrueType data, at the given pixel size. */
    public FontRenderer2(byte[] trueTypeData, int size) {
        this(readFont(trueTypeData, size));
    }

    /** A font installed on the system, by name, at the given pixel size. */
    public FontRenderer2(String name, int size) {
        this(new Font(name, Font.PLAIN, size));
    }

    private FontRenderer2(Font font) {
        this.font = font;
    }

    private static Font readFont(byte[] data, int size) {
        try {
            return Font.createFont(Font.TRUETYPE_FONT, new ByteArrayInputStream(data)).deriveFont(Font.PLAIN, (float) size);
        } catch (FontFormatException | IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private FontAtlas atlas() {
        if (atlas == null) {
            atlas = new FontAtlas(font, true);
        }
        return atlas;
    }

    private double factor() {
        return GUI_SCALE;
    }

    // ---- measuring

    public double getStringWidth(String text) {
        return atlas().getTextWidth(text) * factor();
    }

    /** The width of the text, wider by the shadow offset when it is drawn with one. */
    public double getStringWidth(String text, boolean shadow) {
        return getStringWidth(text) + (shadow ? factor() * 2.0 : 0.0);
    }

    public double getWidth(String text) {
        return getStringWidth(text);
    }

    public double measureWidth(String text) {
        return getStringWidth(text);
    }

    public double width(String text) {
        return getStringWidth(text);
    }

    public double getLabelWidth(String text) {
        return getStringWidth(text);
    }

    public double measure(String text) {
        return getStringWidth(text);
    }

    public double measureText(String text) {
        return getStringWidth(text);
    }

    public double getStringHeight(String text) {
        return atlas().getTextHeight(text) * factor();
    }

    public double getHeight(String text) {
        return getStringHeight(text);
    }

    public double measureHeight(String text) {
        return getStringHeight(text);
    }

    /** How far the glyphs reach below the baseline. */
    public double getDescent(String text) {
        return getStringHeight(text) * 0.2;
    }

    @Override
    public int getTextWidth(String text) {
        return (int) Math.ceil(getStringWidth(text));
    }

    @Override
    public int getTextHeight(String text) {
        return (int) Math.ceil(getStringHeight(text));
    }

    @Override
    public int getLineHeight() {
        return (int) Math.ceil(atlas().getLineHeight() * factor());
    }

    // ---- drawing

    /** Draws the text with its top left corner at (x, y). */
    public void drawString(String text, double x, double y, Color color) {
        GL11.glPushAttrib(GL11.GL_ENABLE_BIT | GL11.GL_COLOR_BUFFER_BIT);
        GlState.enableTexture();
        GlState.enableBlend();
        GlState.setBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA, 1, 0);
        GL11.glPushMatrix();
        GL11.glTranslated(x, y, 0.0);
        GL11.glScaled(factor(), factor(), 1.0);
        atlas().drawText(0.0F, 0.0F, text, new Color2(color.getRed() / 255F, color.getGreen() / 255F,
                color.getBlue() / 255F, color.getAlpha() / 255F));
        GL11.glPopMatrix();
        GL11.glPopAttrib();
        GlState.setColor(1F, 1F, 1F, 1F);
    }

    public void drawString(String text, double x, double y, int argb) {
        drawString(text, x, y, new Color(argb, true));
    }

    public void drawString(String text, double x, double y, Color color, boolean shadow) {
        if (shadow) {
            drawString(text, x + factor() * 2.0, y + factor() * 2.0, shadowOf(color));
        }
        drawString(text, x, y, color);
    }

    public void drawString(String text, double x, double y, int argb, boolean shadow) {
        drawString(text, x, y, new Color(argb, true), shadow);
    }

    public void drawStringWithShadow(String text, double x, double y, Color color) {
        drawString(text, x, y, color, true);
    }

    public void drawStringWithShadow(String text, double x, double y, int argb) {
        drawString(text, x, y, argb, true);
    }

    public void drawShadow(String text, double x, double y, int argb) {
        drawString(text, x, y, argb, true);
    }

    public void drawShadow(String text, double x, double y, Color color) {
        drawString(text, x, y, color, true);
    }

    public void drawStringShadowed(String text, double x, double y, Color color, boolean shadow) {
        drawString(text, x, y, color, shadow);
    }

    public void drawText(String text, double x, double y, Color color) {
        drawString(text, x, y, color);
    }

    public void drawText(String text, double x, double y, int argb) {
        drawString(text, x, y, argb);
    }

    public void drawPlain(String text, double x, double y, Color color) {
        drawString(text, x, y, color);
    }

    public void drawPlainText(String text, double x, double y, Color color) {
        drawString(text, x, y, color);
    }

    public void draw(String text, double x, double y, Color color) {
        drawString(text, x, y, color);
    }

    /** Draws the text centred on x. */
    public void drawCenteredString(String text, double x, double y, Color color) {
        drawString(text, x - getStringWidth(text) / 2.0, y, color);
    }

    public void drawCenteredString(String text, double x, double y, int argb) {
        drawCenteredString(text, x, y, new Color(argb, true));
    }

    /** Draws the text with a dark one-unit outline around it. */
    public void drawOutlined(String text, double x, double y, Color color) {
        Color outline = new Color(0, 0, 0, color.getAlpha());
        double d = factor() * 2.0;
        drawString(text, x - d, y, outline);
        drawString(text, x + d, y, outline);
        drawString(text, x, y - d, outline);
        drawString(text, x, y + d, outline);
        drawString(text, x, y, color);
    }

    /** Draws the text at {@code scale} times this font's size. */
    public void drawScaled(String text, double x, double y, double scale, Color color) {
        GL11.glPushMatrix();
        GL11.glTranslated(x, y, 0.0);
        GL11.glScaled(scale, scale, 1.0);
        drawString(text, 0.0, 0.0, color);
        GL11.glPopMatrix();
    }

    private static Color shadowOf(Color color) {
        return new Color(color.getRed() / 4, color.getGreen() / 4, color.getBlue() / 4, color.getAlpha());
    }

    // ---- the engine's TextRenderer

    @Override
    public void drawPlainText(float x, float y, String text) {
        drawString(text, x, y, Color.WHITE);
    }

    @Override
    public void drawText(float x, float y, String text, Color2 color) {
        drawTextBounded(x, y, text, color, 0, text.length() - 1);
    }

    @Override
    public void drawTextBounded(float x, float y, String text, Color2 color, int start, int end) {
        GL11.glPushMatrix();
        GL11.glTranslated(x, y, 0.0);
        GL11.glScaled(factor(), factor(), 1.0);
        atlas().drawTextBounded(0.0F, 0.0F, text, color, start, end);
        GL11.glPopMatrix();
    }
}
