/*
 * Dispatches an interaction with an already-wrapped entity to the enabled modules that still
 * report isEnabled. It returns whether any of them cancelled it.
 */
package app.linkage;

import java.util.Iterator;

public class EntityInteractEvent extends Event2 {
   private final EntityHandle2 entity;

   public EntityInteractEvent(EntityHandle2 entity) {
      this.entity = entity;
   }

   public EntityHandle2 getEntity() {
      return this.entity;
   }

   @Override
   public boolean fire() {
      // An entity without Constants.EVENT_FLAG gets no dispatch at all, and the method returns
      // false.
      if (!this.entity.hasFlag(Constants.EVENT_FLAG)) {
         return false;
      } else {
         Iterator iterator = AppController2.instance.getModules().getEnabled().iterator();

         while(iterator.hasNext()) {
            Module module = (Module)iterator.next();
            if (module.isEnabled()) {
               module.handle(this);
            }
         }

         return this.isCancelled();
      }
   }
}
