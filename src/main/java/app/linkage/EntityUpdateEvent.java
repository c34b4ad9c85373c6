/*
 * Sends an already-wrapped entity to each module in getEnabled that also passes isEnabled, then
 * returns the cancelled flag through Event2.fire.
 */
package app.linkage;

import java.util.Iterator;

public class EntityUpdateEvent extends Event2 {
   private final EntityHandle2 entity;

   public EntityUpdateEvent(EntityHandle2 entity) {
      this.entity = entity;
   }

   public EntityHandle2 getEntity() {
      return this.entity;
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

      return super.fire();
   }
}
