/*
 * Stores a widget's width, height, padding and spacing in plain fields and leaves the arrangement
 * itself to subclasses. performLayout only forwards to applyLayout, so each concrete layout
 * decides placement while reading these stored sizes.
 */
package app.linkage;

public abstract class AbstractLayout extends Widget {

   protected int width;
   protected int height;

   protected int padding;

   protected int spacing;

   public AbstractLayout(GameContext source) {
      super(source);
   }

   public abstract void applyLayout(GameContext context, Graphics g);

   @Override
   public int getWidth() {
      return width;
   }

   @Override
   public void setSize(int newWidth, int newHeight) {
      width = newWidth;
      height = newHeight;
   }

   @Override
   public int getPadding() {
      return padding;
   }

   @Override
   public void performLayout(GameContext source, Graphics g) throws FlaggedException {
      applyLayout(source, g);
   }

   @Override
   public int getHeight() {
      return height;
   }

   @Override
   public int getSpacing() {
      return spacing;
   }
}
