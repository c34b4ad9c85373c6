/*
 * Wraps an ObjectAccessor and sends it to each enabled module that still passes isEnabled. fire
 * returns whether any of them cancelled it.
 */
package app.linkage;

import java.util.Iterator;

public class OverlayEvent extends Event2 {
   private final ObjectAccessor event;
   private final Object overlayType;

   public OverlayEvent(ObjectAccessor event) {
      this.event = event;
      // The overlay type is read once here, so getOverlayType keeps this value even if the
      // accessor's value changes later.
      this.overlayType = event.getValue();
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

   public Object getOverlayType() {
      return this.overlayType;
   }

   public ObjectAccessor getEvent() {
      return this.event;
   }
}
