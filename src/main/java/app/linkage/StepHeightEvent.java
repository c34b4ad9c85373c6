/*
 * Step-height event around an entity handle. A default-type instance stores the entity's current
 * absorption value in the static realHeight, shared by all instances and readable later through
 * getRealHeight. fire sends the event to the enabled modules and returns whether any cancelled it.
 */
package app.linkage;

import java.util.Iterator;

public class StepHeightEvent extends Event2 {
   // height captured from the last default-type event
   static float realHeight;
   private final EntityHandle2 entity;

   public StepHeightEvent(int type, Object handle) {
      this.entity = new EntityHandle2(handle);
      this.type = type;
      // Only default-type construction writes realHeight. A pre-type event built afterwards reads
      // the value stored by the most recent default one.
      if (type == IoMode.OFF) {
         realHeight = this.entity.getAbsorption();
      }

   }

   @Override
   public boolean fire() {
      Iterator iterator = AppController2.instance.getModules().getEnabled().iterator();

      while(iterator.hasNext()) {
         Module module = (Module)iterator.next();
         if (module.isEnabled()) {
            module.handle(this);
         }
      }

      return this.isCancelled();
   }

   /**
    * Writes go through setClimbFactor, while getStepHeight reads getAbsorption.
    */
   public void setStepHeight(double height) {
      this.entity.setClimbFactor((float)height);
   }

   public double getStepHeight() {
      return (double)this.entity.getAbsorption();
   }

   public double getRealHeight() {
      return (double)realHeight;
   }
}
