/*
 * TargetEvent fixed to the default type. fire adds nothing to TargetEvent's dispatch.
 */
package app.linkage;

public class TargetDefaultEvent extends TargetEvent {
   public TargetDefaultEvent(Object handle) {
      super(handle, IoMode.OFF);
   }

   @Override
   public boolean fire() {
      return super.fire();
   }
}
