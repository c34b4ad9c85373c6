/*
 * Carries an entity and a target position to the enabled modules and, once they have run, reports
 * whether any of them cancelled it.
 */
package app.linkage;

import java.util.Iterator;

/** An entity about to be moved or drawn at a position; a module may cancel it. */
public class EntityMoveEvent extends Event2 {
   private final EntityHandle2 entity;
   private final double x;
   private final double y;
   private final double z;

   public EntityMoveEvent(EntityHandle2 entity, double x, double y, double z) {
      this.entity = entity;
      this.x = x;
      this.y = y;
      this.z = z;
   }

   public EntityHandle2 getEntity() {
      return this.entity;
   }

   public double getX() {
      return this.x;
   }

   public double getY() {
      return this.y;
   }

   public double getZ() {
      return this.z;
   }

   @Override
   public boolean fire() {
      Iterator iterator = AppController2.instance.getModules().getEnabled().iterator();

      while(iterator.hasNext()) {
         // Each module from the enabled list is checked once more with isEnabled before it gets
         // the event.
         Module module = (Module)iterator.next();
         if (module.isEnabled()) {
            module.handle(this);
         }
      }

      // True means the move was cancelled.
      return this.isCancelled();
   }
}
