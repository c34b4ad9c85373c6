/*
 * Wraps a raw target handle with a caller-supplied type, sends the event to each module in
 * getEnabled that also passes isEnabled, and returns whether any of them cancelled it.
 */
package app.linkage;

import java.util.Iterator;

public class TargetEvent extends Event2 {
   private final EntityHandle2 target;

   public TargetEvent(Object handle, int type) {
      this.target = new EntityHandle2(handle);
      this.type = type;
   }

   public EntityHandle2 getTarget() {
      return this.target;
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
}
