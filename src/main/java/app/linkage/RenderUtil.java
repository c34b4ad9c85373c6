package app.linkage;

import java.awt.Color;

import org.lwjgl.opengl.Display;
import org.lwjgl.opengl.GL11;

/**
 * Immediate-mode 2D drawing on LWJGL GL11: rectangles (by corners or by size), quads, rounded and shadowed
 * panels, lines, arcs, scissor clipping and the colour helpers of the client's widgets.
 */
public final class RenderUtil {

    private static final int ROUND_SEGMENTS = 8;

    private static FontRenderer2 font;

    private RenderUtil() {
    }

    // ---- GL state around a batch of 2D drawing

    /** Untextured, blended drawing: what every shape below draws with. */
    public static void begin() {
        GL11.glPushAttrib(GL11.GL_ENABLE_BIT | GL11.GL_COLOR_BUFFER_BIT | GL11.GL_LINE_BIT);
        GlState.enableBlend();
        GlState.setBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA, 1, 0);
        GlState.disableTexture();
        GlState.disableLighting();
        GL11.glEnable(GL11.GL_LINE_SMOOTH);
    }

    public static void end() {
        GL11.glPopAttrib();
        GlState.setColor(1F, 1F, 1F, 1F);
    }

    public static void beginRender() {
        begin();
    }

    public static void endRender() {
        end();
    }

    public static void startDrawing() {
        begin();
    }

    public static void stopDrawing() {
        end();
    }

    /** Back to the default state: texturing on, white colour, no clipping. */
    public static void reset() {
        GlState.enableTexture();
        GlState.disableBlend();
        GL11.glDisable(GL11.GL_SCISSOR_TEST);
        GlState.setColor(1F, 1F, 1F, 1F);
    }

    // ---- colour

    public static void setColor(Color color) {
        GL11.glColor4ub((byte) color.getRed(), (byte) color.getGreen(), (byte) color.getBlue(), (byte) color.getAlpha());
    }

    public static void setGlColor(Color color) {
        setColor(color);
    }

    public static void setColorRgb(int argb) {
        setColor(new Color(argb, true));
    }

    public static void setColor(float red, float green, float blue, float alpha) {
        GlState.setColor(red, green, blue, alpha);
    }

    /** Green at full, through yellow, to red at empty. */
    public static Color fractionColor(double fraction, boolean opaque) {
        float f = (float) Math.max(0.0, Math.min(1.0, fraction));
        Color c = Color.getHSBColor(f / 3.0F, 1.0F, 1.0F);
        return opaque ? c : new Color(c.getRed(), c.getGreen(), c.getBlue(), 170);
    }

    public static Color healthColor(float fraction, boolean opaque) {
        return fractionColor(fraction, opaque);
    }

    public static Color getHealthColor(float fraction, boolean opaque) {
        return fractionColor(fraction, opaque);
    }

    /** From red (0) to green (1). */
    public static Color getGradientColor(float fraction) {
        return fractionColor(fraction, true);
    }

    // ---- rectangles by corners

    public static void drawRect(double x1, double y1, double x2, double y2, Color color) {
        begin();
        setColor(color);
        GL11.glBegin(GL11.GL_QUADS);
        GL11.glVertex2d(x1, y2);
        GL11.glVertex2d(x2, y2);
        GL11.glVertex2d(x2, y1);
        GL11.glVertex2d(x1, y1);
        GL11.glEnd();
        end();
    }

    public static void drawRect(double x1, double y1, double x2, double y2, int argb) {
        drawRect(x1, y1, x2, y2, new Color(argb, true));
    }

    public static void fillRect(double x1, double y1, double x2, double y2, int argb) {
        drawRect(x1, y1, x2, y2, argb);
    }

    public static void drawRectArgb(double x1, double y1, double x2, double y2, int argb) {
        drawRect(x1, y1, x2, y2, argb);
    }

    /** A filled rectangle between two corners with a border of the given width. */
    public static void drawBorderedRect(double x1, double y1, double x2, double y2, double lineWidth, Color border, Color fill) {
        drawRect(x1, y1, x2, y2, fill);
        drawRect(x1, y1, x2, y1 + lineWidth, border);
        drawRect(x1, y2 - lineWidth, x2, y2, border);
        drawRect(x1, y1 + lineWidth, x1 + lineWidth, y2 - lineWidth, border);
        drawRect(x2 - lineWidth, y1 + lineWidth, x2, y2 - lineWidth, border);
    }

    /** A square of the given size filled with {@code fill}, framed with a rounded border of the given width. */
    public static void drawBorderedRect(float x, float y, float size, float lineWidth, Color border, double radius, Color fill) {
        drawRoundedRect(x, y, size, size, (float) radius, fill);
        drawRoundedBorder(x, y, size, size, border, (float) radius, lineWidth, 1.0F);
    }

    public static void drawQuad(Color color, double x1, double y1, double x2, double y2, double x3, double y3,
            double x4, double y4) {
        begin();
        setColor(color);
        GL11.glBegin(GL11.GL_QUADS);
        GL11.glVertex2d(x1, y1);
        GL11.glVertex2d(x2, y2);
        GL11.glVertex2d(x3, y3);
        GL11.glVertex2d(x4, y4);
        GL11.glEnd();
        end();
    }

    // ---- rectangles by position and size

    public static void drawSolidRect(double x, double y, double width, double height, Color color) {
        drawRect(x, y, x + width, y + height, color);
    }

    public static void drawHorizontalLine(double x, double y, double length, float thickness, Color color) {
        drawSolidRect(x, y - thickness / 2.0, length, thickness, color);
    }

    public static void drawVerticalLine(double x, double y, double length, float thickness, Color color) {
        drawSolidRect(x - thickness / 2.0, y, thickness, length, color);
    }

    /** A one-unit frame drawn inside the given area. */
    public static void drawRectOutline(double x, double y, double width, double height, Color color) {
        begin();
        setColor(color);
        GL11.glLineWidth(1.0F);
        GL11.glBegin(GL11.GL_LINE_LOOP);
        GL11.glVertex2d(x, y);
        GL11.glVertex2d(x + width, y);
        GL11.glVertex2d(x + width, y + height);
        GL11.glVertex2d(x, y + height);
        GL11.glEnd();
        end();
    }

    public static void drawRoundedRectSimple(double x, double y, double width, double height, Color color) {
        drawRoundedRect(x, y, width, height, 2.0F, color);
    }

    public static void drawRoundedRect(double x, double y, double width, double height, float radius, Color color) {
        begin();
        setColor(color);
        GL11.glBegin(GL11.GL_POLYGON);
        roundedOutline(x, y, width, height, radius);
        GL11.glEnd();
        end();
    }

    public static void fillRoundedRect(double x, double y, double size, double radiusFraction, Color color) {
        drawRoundedRect(x, y, size, size, (float) (size * radiusFraction), color);
    }

    public static void drawRoundedBorder(double x, double y, double width, double height, Color color, float radius,
            float lineWidth, float alpha) {
        begin();
        setColor(scaleAlpha(color, alpha));
        GL11.glLineWidth(lineWidth);
        GL11.glBegin(GL11.GL_LINE_LOOP);
        roundedOutline(x, y, width, height, radius);
        GL11.glEnd();
        end();
    }

    public static void drawRoundedOutline(double x, double y, double width, double height, Color color, float radius,
            float lineWidth, float alpha) {
        drawRoundedBorder(x, y, width, height, color, radius, lineWidth, alpha);
    }

    /** A rounded panel with an optional soft shadow one unit below it. */
    public static void drawDefaultShadowRect(double x, double y, double width, double height, Color color,
            boolean shadow, float radius, float alpha) {
        if (shadow) {
            drawRoundedRect(x + 1.0, y + 1.0, width, height, radius, new Color(0, 0, 0, Math.round(60 * alpha)));
        }
        drawRoundedRect(x, y, width, height, radius, scaleAlpha(color, alpha));
    }

    public static void drawRoundedRectShadowed(double x, double y, double width, double height, Color color,
            boolean shadow, float alpha, float shadowAlpha, float radius, Color shadowColor) {
        if (shadow) {
            drawRoundedRect(x + 1.0, y + 1.0, width, height, radius, scaleAlpha(shadowColor, shadowAlpha));
        }
        drawRoundedRect(x, y, width, height, radius, scaleAlpha(color, alpha));
    }

    /** A square frame of the given size and line width. */
    public static void drawOutline(float x, float y, float size, float lineWidth, float alpha, Color color) {
        drawRoundedBorder(x, y, size, size, color, 0.0F, lineWidth, alpha);
    }

    public static void drawTriangle(double x1, double y1, double x2, double y2, double x3, double y3, Color color) {
        begin();
        setColor(color);
        GL11.glBegin(GL11.GL_TRIANGLES);
        GL11.glVertex2d(x1, y1);
        GL11.glVertex2d(x2, y2);
        GL11.glVertex2d(x3, y3);
        GL11.glEnd();
        end();
    }

    /** An arc of a circle centred at (x + radius, y + radius): start angle and sweep in degrees. */
    public static void drawArc(float x, float y, float radius, float lineWidth, float alpha, float startAngle,
            float sweep, Color color) {
        begin();
        setColor(scaleAlpha(color, alpha));
        GL11.glLineWidth(lineWidth);
        GL11.glBegin(GL11.GL_LINE_STRIP);
        int steps = Math.max(2, (int) Math.abs(sweep / 6.0F));
        for (int i = 0; i <= steps; i++) {
            double a = Math.toRadians(startAngle + sweep * i / steps);
            GL11.glVertex2d(x + radius / 2.0 + Math.cos(a) * radius / 2.0, y + radius / 2.0 + Math.sin(a) * radius / 2.0);
        }
        GL11.glEnd();
        end();
    }

    public static void drawRing(float x, float y, float radius, float lineWidth, float alpha, Color color) {
        drawArc(x, y, radius, lineWidth, alpha, 0.0F, 360.0F, color);
    }

    /** A filled rectangle between two corners in the current GL colour. */
    public static void drawFilledRect(double x1, double y1, double x2, double y2) {
        GL11.glBegin(GL11.GL_QUADS);
        GL11.glVertex2d(x1, y2);
        GL11.glVertex2d(x2, y2);
        GL11.glVertex2d(x2, y1);
        GL11.glVertex2d(x1, y1);
        GL11.glEnd();
    }

    /** The frame of a rectangle between two corners in the current GL colour. */
    public static void drawOutlinedRect(double x1, double y1, double x2, double y2) {
        GL11.glBegin(GL11.GL_LINE_LOOP);
        GL11.glVertex2d(x1, y1);
        GL11.glVertex2d(x2, y1);
        GL11.glVertex2d(x2, y2);
        GL11.glVertex2d(x1, y2);
        GL11.glEnd();
    }

    /** A square of the given size at depth z, in colour components from 0 to 1. */
    public static void drawBox(double x, double y, double z, double size, double red, double green, double blue,
            double alpha) {
        begin();
        GL11.glColor4d(red, green, blue, alpha);
        GL11.glBegin(GL11.GL_QUADS);
        GL11.glVertex3d(x, y + size, z);
        GL11.glVertex3d(x + size, y + size, z);
        GL11.glVertex3d(x + size, y, z);
        GL11.glVertex3d(x, y, z);
        GL11.glEnd();
        end();
    }

    /** A part of the bound 256x256 texture sheet: (u, v) is its top left corner on the sheet. */
    public static void drawTexturedRect(int x, int y, int u, int v, int width, int height) {
        float f = 1.0F / 256.0F;
        GL11.glBegin(GL11.GL_QUADS);
        GL11.glTexCoord2f(u * f, (v + height) * f);
        GL11.glVertex2i(x, y + height);
        GL11.glTexCoord2f((u + width) * f, (v + height) * f);
        GL11.glVertex2i(x + width, y + height);
        GL11.glTexCoord2f((u + width) * f, v * f);
        GL11.glVertex2i(x + width, y);
        GL11.glTexCoord2f(u * f, v * f);
        GL11.glVertex2i(x, y);
        GL11.glEnd();
    }

    // ---- icons and text

    /** Draws the named icon tinted with {@code color} into the given box. */
    public static void drawStringScaled(String icon, double x, double y, double width, double height, Color color) {
        TextureRenderer.drawTextureScaled(color, (float) x, (float) y, icon, (float) width, (float) height, true);
    }

    /** Draws text in the default font at {@code scale}, with a drop shadow if asked. */
    public static void drawText(Color color, float x, float y, String text, float scale, boolean shadow) {
        if (font == null) {
            font = new FontRenderer2(java.awt.Font.SANS_SERIF, 16);
        }
        GL11.glPushMatrix();
        GL11.glTranslatef(x, y, 0.0F);
        GL11.glScalef(scale, scale, 1.0F);
        font.drawString(text, 0.0, 0.0, color, shadow);
        GL11.glPopMatrix();
    }

    // ---- clipping

    /** Clips later drawing to the given area (GUI coordinates, origin at the top left). */
    public static void scissor(double x, double y, double width, double height) {
        int h = Display.getHeight();
        GL11.glEnable(GL11.GL_SCISSOR_TEST);
        GL11.glScissor((int) x, (int) (h - (y + height)), (int) Math.max(0, width), (int) Math.max(0, height));
    }

    public static void beginScissor(double x, double y, double width, double height) {
        scissor(x, y, width, height);
    }

    public static void startScissor(double x, double y, double width, double height) {
        scissor(x, y, width, height);
    }

    public static void enableScissor(double x, double y, double width, double height) {
        scissor(x, y, width, height);
    }

    public static void disableScissor() {
        GL11.glDisable(GL11.GL_SCISSOR_TEST);
    }

    // ---- helpers

    private static Color scaleAlpha(Color color, float alpha) {
        return new Color(color.getRed(), color.getGreen(), color.getBlue(),
                Math.max(0, Math.min(255, Math.round(color.getAlpha() * alpha))));
    }

    private static void roundedOutline(double x, double y, double width, double height, float radius) {
        double r = Math.max(0.0, Math.min(radius, Math.min(width, height) / 2.0));
        corner(x + width - r, y + r, r, -90);
        corner(x + width - r, y + height - r, r, 0);
        corner(x + r, y + height - r, r, 90);
        corner(x + r, y + r, r, 180);
    }

    private static void corner(double cx, double cy, double r, int fromDegrees) {
        for (int i = 0; i <= ROUND_SEGMENTS; i++) {
            double a = Math.toRadians(fromDegrees + 90.0 * i / ROUND_SEGMENTS);
            GL11.glVertex2d(cx + Math.cos(a) * r, cy + Math.sin(a) * r);
        }
    }
}
