/*
 * Key press or release event. Key 27 always gets through, and other keys get through only while
 * GameHud input is enabled. On a positive key press with a null world, each saved profile is
 * tested against the key. Every module in getEnabled then handles the event, and fire returns
 * whether one cancelled it.
 */
package app.linkage;

import java.util.Iterator;

public class KeyEvent extends Event2 {
   private final int key;
   private final boolean down;

   public KeyEvent(int key, boolean down) {
      this.key = key;
      this.down = down;
   }

   public int getKey() {
      return this.key;
   }

   @Override
   public boolean fire() {
      // With input disabled, any key other than 27 returns false with no profile check and no
      // dispatch.
      if (!GameHud.instance.isInputEnabled() && this.getKey() != 27) {
         return false;
      } else {
         // The result of matches is thrown away, so any effect of this loop comes only from inside
         // SavedProfile.matches.
         if (this.key > 0 && this.down && PlayerState.getWorld().isNull()) {
            Iterator profiles = AppController2.instance.getProfiles().getProfiles().iterator();

            while(profiles.hasNext()) {
               SavedProfile profile = (SavedProfile)profiles.next();
               if (profile.matches(this.key)) {
                  ;
               }
            }
         }

         // Unlike most events here, there is no extra isEnabled check before handle.
         Iterator modules = AppController2.instance.getModules().getEnabled().iterator();

         while(modules.hasNext()) {
            Module module = (Module)modules.next();
            module.handle(this);
         }

         return this.isCancelled();
      }
   }

   public boolean isDown() {
      return this.down;
   }
}
