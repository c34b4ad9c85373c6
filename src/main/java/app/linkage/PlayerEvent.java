/*
 * Player movement event that passes its type to modules. It does nothing unless the player handle
 * has Constants.EVENT_FLAG. It returns the cancelled flag.
 */
package app.linkage;

import java.util.Iterator;

public class PlayerEvent extends Event2 {
   private final MotionHandle player;

   public PlayerEvent(MotionHandle player, int type) {
      this.player = player;
      this.type = type;
   }

   @Override
   public boolean fire() {
      if (!this.getPlayer().hasFlag(Constants.EVENT_FLAG)) {
         return false;
      } else {
         Iterator iterator = AppController2.instance.getModules().getEnabled().iterator();

         while(iterator.hasNext()) {
            Module module = (Module)iterator.next();
            if (module.isEnabled()) {
               // A default-type event goes to handle, and any other type, such as ON, goes to
               // handleBefore.
               if (this.getType() == IoMode.OFF) {
                  module.handle(this);
               } else {
                  module.handleBefore(this);
               }
            }
         }

         return this.isCancelled();
      }
   }

   public MotionHandle getPlayer() {
      return this.player;
   }
}
