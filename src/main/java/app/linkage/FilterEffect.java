/*
 * Runs a BufferedImageOp over an image and paints the filtered result back onto that same image at
 * the origin. The op can be given to the constructor or set later.
 */
package app.linkage;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;

public class FilterEffect implements ImageRenderer {

   /**
    * Stays null after the no-argument constructor, so setFilterOp must be called before render.
    */
   private BufferedImageOp filterOp;

   public FilterEffect() {
   }

   public FilterEffect(BufferedImageOp filterOp) {
      this.filterOp = filterOp;
   }

   public BufferedImageOp getFilterOp() {
      return filterOp;
   }

   public void setFilterOp(BufferedImageOp filterOp) {
      this.filterOp = filterOp;
   }

   @Override
   public void render(BufferedImage image, Graphics2D g, Context context, Glyph2 glyph) {
      // The filter writes into this destination image, which is then drawn over the source image.
      BufferedImage filteredImage = ReflectionBridge2.getClearedImage();
      filterOp.filter(image, filteredImage);

      image.getGraphics().drawImage(filteredImage, 0, 0, null);
   }
}
