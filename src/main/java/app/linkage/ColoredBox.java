/*
 * Draws a solid rectangle in its color at getGear(), getRpm() with its own width and height
 * whenever start or pause runs, and keeps a static three-element int array shared through a getter
 * and setter.
 */
package app.linkage;

import java.awt.Color;

public class ColoredBox extends Component2 {
   private Color color;
   private double alpha;

   public ColoredBox(Color color) {
      // Defaults alpha to 0.5; getThrottle returns alpha and getHeight returns getThrottle, so
      // both report 0.5.
      this(color, 0.5D);
   }

   public ColoredBox(Color color, double alpha) {
      this.color = color;
      this.alpha = alpha;
   }

   @Override
   public void reset() {
   }

   @Override
   public void start() {
      RenderUtil.drawSolidRect(this.getGear(), this.getRpm(), this.getWidth(), this.getHeight(), this.color);
   }

   @Override
   public void stop() {
   }

   @Override
   public void pause() {
      RenderUtil.drawSolidRect(this.getGear(), this.getRpm(), this.getWidth(), this.getHeight(), this.color);
   }

   @Override
   public double getThrottle() {
      return this.alpha;
   }

   @Override
   public double getHeight() {
      return this.getThrottle();
   }

   @Override
   public double getSpeed() {
      return 110.0D;
   }

   @Override
   public void addListener(Event2 event) {
   }

   private static int[] sharedValues;

   public static int[] getSharedValues() {
      return sharedValues;
   }

   public static void setSharedValues(int[] values) {
      sharedValues = values;
   }

   static {
      // Allocates the zero-filled shared array when the class initializes, unless it has already
      // been set.
      if(getSharedValues() == null) {
         setSharedValues((new int[3]));
      }
   }
}
