package app.linkage;

import org.lwjgl.opengl.GL11;

/**
 * Wrapper around the game's own font renderer (the bitmap font the game draws its screens with),
 * reached through FontAccessor and the fonts table of the current AppContext instance. Positions
 * are in GUI units from the top-left corner, colours 0xAARRGGBB.
 */
public class GameFont extends Flags {

    public GameFont(Object h) {
        super(h);
    }
    /** Width of the text in GUI units. */
    public int measureText(String text) {
        return FontAccessor.getStringWidth(AppContext.getInstance().fonts, handle, text);
    }
    /** Height of one line of text in GUI units. */
    public int getLineHeight() {
        return FontAccessor.getFontHeight(AppContext.getInstance().fonts, handle);
    }
    public void drawText(String text, double x, double y, int color) {
        FontAccessor.drawString(AppContext.getInstance().fonts, handle, text, (float) x, (float) y, color, false);
    }
    /** Draws the text over a darker copy of itself moved one unit down and right. */
    public void drawShadow(String text, double x, double y, int color) {
        FontAccessor.drawString(AppContext.getInstance().fonts, handle, text, (float) x, (float) y, color, true);
    }
    /** Draws the text scaled about its top-left corner (0.5 is half size). */
    public void drawScaled(String text, double x, double y, int color, double scale) {
        GL11.glPushMatrix();
        GL11.glTranslated(x, y, 0.0);
        GL11.glScaled(scale, scale, 1.0);
        drawText(text, 0.0, 0.0, color);
        GL11.glPopMatrix();
    }
}
