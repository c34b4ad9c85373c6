/*
 * Carries the movement offsets for one step and passes the event to each enabled module. Modules
 * may change x, y and z in turn, so a later module sees what an earlier one set. fire returns
 * whether any handler cancelled the event.
 */
package app.linkage;

import java.util.Iterator;

/** The player's movement for this step (type ON before it is applied); modules may change it. */
public class PositionEvent extends Event2 {
   private double x;
   private double y;
   private double z;

   public PositionEvent(int type, double x, double y, double z) {
      this.type = type;
      this.x = x;
      this.y = y;
      this.z = z;
   }

   public void setX(double x) {
      this.x = x;
   }

   public void setY(double y) {
      this.y = y;
   }

   public void setZ(double z) {
      this.z = z;
   }

   @Override
   public boolean fire() {
      Iterator iterator = AppController2.instance.getModules().getEnabled().iterator();

      while(iterator.hasNext()) {
         Module module = (Module)iterator.next();
         // isEnabled is checked again for each module taken from the list of enabled ones before
         // it is given the event.
         if (module.isEnabled()) {
            module.handle(this);
         }
      }

      // The cancelled flag comes from Event2 and is set by whichever module's handle cancels the
      // event.
      return this.isCancelled();
   }
}
