/*
 * Carries an entity together with a name, sends them to each module in getEnabled that also passes
 * isEnabled, and returns the base cancelled flag.
 */
package app.linkage;

import java.util.Iterator;

public class NamedEntityEvent extends Event2 {
   private final EntityHandle2 entity;
   private final String name;

   public NamedEntityEvent(EntityHandle2 entity, String name) {
      this.entity = entity;
      this.name = name;
   }

   public String getName() {
      return this.name;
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
