package app.linkage;

import java.util.Iterator;

/** An update of the player; modules react to it through handle. */
public class UpdateEvent2 extends Event2 {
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
