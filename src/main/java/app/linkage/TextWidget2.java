/*
 * Base for widgets holding a changeable text string, a fixed zoom of 1.0 and a Size area; width
 * and height are RenderUtil's size minus that area, so area must be set before either is read.
 */
package app.linkage;

public abstract class TextWidget2 extends Widget3 {
   private String text;
   protected final double zoom;
   protected boolean enabled;
   protected Size area;
   private static String sharedText;

   static {
      if (getSharedText() != null) {
         setSharedText("");
      }
   }

   public TextWidget2(String text) {
      this.zoom = 1.0;
      this.text = text;
   }

   public String getText() {
      return this.text;
   }

   public double getHeight() {
      return RenderUtil.getSize().height - this.area.height;
   }

   public static void setSharedText(String text) {
      sharedText = text;
   }

   public void setText(String text) {
      this.text = text;
   }

   public double snapToStep(double start, double total, double step, double size, double value) {
      // Clamps value over total to 0 to 100 percent, scales by size, adds size, rounds down to a
      // step multiple and adds start: start 0, total 200, step 10, size 2, value 50 gives 2 × 25 +
      // 2 = 52, then 50.
      double snapped = size * Math.max(Math.min(value / total * 100.0, 100.0), 0.0) + size;
      return snapped - snapped % step + start;
   }

   public Rect3 createRect(double x, double y, double radius) {
      return new Rect3(x - radius, y - radius, radius * 2.0, radius * 2.0);
   }

   public double getWidth() {
      return RenderUtil.getSize().width - this.area.width;
   }

   public static String getSharedText() {
      return sharedText;
   }
}
