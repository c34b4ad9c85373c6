/*
 * Event with a caller-supplied type. It is sent to each module in getEnabled that also passes
 * isEnabled, and returns the base cancelled flag.
 */
package app.linkage;

import java.util.Iterator;

public class StateEvent extends Event2 {
   public StateEvent(int type) {
      this.type = type;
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
