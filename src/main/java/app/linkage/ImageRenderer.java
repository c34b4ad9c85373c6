/*
 * Declares one render callback receiving an image, Graphics2D, GlyphSettings and Glyph2.
 */
package app.linkage;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

public interface ImageRenderer {
   void render(BufferedImage image, Graphics2D graphics, GlyphSettings settings, Glyph2 glyph);
}
