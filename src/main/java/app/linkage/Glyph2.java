/*
 * Captures one glyph's padded cell size, vertical placement, outline and missing flag from an AWT
 * GlyphVector, using the borders and ascent in GlyphSettings. The texture is attached afterwards
 * through setTexture.
 */
package app.linkage;

import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.font.GlyphMetrics;
import java.awt.font.GlyphVector;

public class Glyph2 {
  private int codePoint;
  private short width, height, top;
  private boolean missing;
  private Shape outline;
  private Sprite texture;
  private static int[] cache;

  public Glyph2(int codePoint, Rectangle bounds, GlyphVector font, int glyphIndex, GlyphSettings settings) {

    this.codePoint= codePoint;

    GlyphMetrics metrics= font.getGlyphMetrics(glyphIndex);

    // Bearings are clamped to zero or below, so only an overhang widens the cell. For example,
    // width 10, LSB -2 and RSB 3 give texWidth 10 + 2 + 0 = 12.
    int lsb= (int) metrics.getLSB();

    if (lsb > 0) {
      lsb= 0;
    }

    int rsb= (int) metrics.getRSB();

    if (rsb > 0) {
      rsb= 0;
    }

    int texWidth= bounds.width - lsb - rsb;
    int texHeight= bounds.height;

    // For an empty glyph, width, height and top stay 0.
    if (texWidth > 0 && texHeight > 0) {
      int borderTop= settings.getBorderTop();
      int borderRight= settings.getBorderRight();
      int borderBottom= settings.getBorderBottom();
      int borderLeft= settings.getBorderLeft();

      // With borders of 1 on each side, texWidth 12 gives width 12 + 1 + 1 + 1 = 15. Sums above
      // 32767 wrap in the short cast.
      this.width= (short) (texWidth + borderLeft + borderRight + 1);
      this.height= (short) (texHeight + borderTop + borderBottom + 1);
      // Offset from the line top: ascent plus the bounds' y offset, moved up by the top border.
      this.top= (short) (settings.getAscent() + bounds.y - borderTop);
    }

    // Translates the outline so the bounds origin lands at (borderLeft, borderTop) inside the
    // padded cell.
    this.outline= font.getGlyphOutline(glyphIndex, (-bounds.x) + settings.getBorderLeft(), (-bounds.y) + settings.getBorderTop());
    // The char cast keeps only the low 16 bits of the code point.
    this.missing= !settings.getFont().canDisplay((char) codePoint);
  }

  public static int[] getCache() {
    return cache;
  }

  public static void setCache(int[] code) {
    Glyph2.cache= code;
  }

  public Shape getOutline() {
    return outline;
  }

  public Sprite getTexture() {
    return texture;
  }

  public int getHeight() {
    return height;
  }

  public int getWidth() {
    return width;
  }

  public boolean isMissing() {
    return missing;
  }

  public void setOutline(Shape outline) {
    this.outline= outline;
  }

  public void setTexture(Sprite texture) {
    this.texture= texture;
  }

  public int getTop() {
    return top;
  }

  public int getCodePoint() {
    return codePoint;
  }

  static {
    if (getCache() != null) {
      setCache(new int[2]);
    }
  }
}
