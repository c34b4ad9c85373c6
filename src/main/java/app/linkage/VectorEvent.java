/*
 * PositionEvent fixed to the IoMode.ON type with the given coordinates. fire adds nothing to
 * PositionEvent's handling.
 */
package app.linkage;

public class VectorEvent extends PositionEvent {
   public VectorEvent(double x, double y, double z) {
      super(IoMode.ON, x, y, z);
   }

   @Override
   public boolean fire() {
      return super.fire();
   }
}
