/*
 * Pre-type step-height event. getRealHeight returns 1 plus the given extra height, narrowed to
 * float, instead of the shared captured value; for example an extra of 0.5 gives 1.5. Because it
 * is not default type, it leaves StepHeightEvent.realHeight unchanged.
 */
package app.linkage;

public class RealHeightEvent extends StepHeightEvent {
   private final float height;

   public RealHeightEvent(Object handle, double extraHeight) {
      super(IoMode.ON, handle);
      this.height = (float)(1.0D + extraHeight);
   }

   @Override
   public double getRealHeight() {
      return (double)this.height;
   }
}
