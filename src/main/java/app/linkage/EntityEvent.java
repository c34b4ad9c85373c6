/*
 * Wraps a raw entity handle and delivers the event to every registered module. This includes
 * disabled ones, because it uses getModules rather than getEnabled. It then returns the base
 * cancelled flag.
 */
package app.linkage;

import java.util.Iterator;

public class EntityEvent extends Event2 {
   private EntityHandle2 entity;

   public EntityEvent(Object handle) {
      this.entity = new EntityHandle2(handle);
   }

   public EntityHandle2 getEntity() {
      return this.entity;
   }

   @Override
   public boolean fire() {
      Iterator iterator = AppController2.instance.getModules().getModules().iterator();

      while(iterator.hasNext()) {
         Module module = (Module)iterator.next();
         module.handle(this);
      }

      return super.fire();
   }
}
