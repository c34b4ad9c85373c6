package app.linkage;

public class EntityHeightEvent extends Event2 {
   private final EntityHandle2 entity;

   public EntityHeightEvent(Object handle) {
      this.entity = new EntityHandle2(handle);
   }

   @Override
   public boolean fire() {
      // restore the height captured by the last default-type StepHeightEvent
      this.entity.setClimbFactor(StepHeightEvent.realHeight);
      return super.fire();
   }
}
