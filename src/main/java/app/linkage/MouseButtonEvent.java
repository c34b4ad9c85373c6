/*
 * Mouse button event with its own order of steps. Pressing button 2 can toggle the profile state.
 * Saved profiles are checked first and can stop dispatch. Modules with binds get handleKey,
 * enabled modules get handle, and ItemUseModule always runs last.
 */
package app.linkage;

import java.util.Iterator;

public class MouseButtonEvent extends Event2 {
   private final int button;
   private final boolean pressed;

   public MouseButtonEvent(int button, boolean pressed) {
      this.button = button;
      this.pressed = pressed;
   }

   public boolean getButtonState() {
      return this.pressed;
   }

   @Override
   public boolean fire() {
      // Mouse buttons are shifted into negative codes to keep them apart from key codes: button 0
      // gives -100 and button 2 gives -98.
      int keyCode = -100 + this.getButton();
      // Pressing button 2 toggles the profile state only while the player's settings report
      // enabled.
      if (AppController2.instance.getPlayer().settings.isEnabled() && this.getButton() == 2 && this.getButtonState()) {
         AppController2.instance.getProfile().toggleState();
      }

      if (this.getButtonState()) {
         Iterator profiles = AppController2.instance.getProfiles().getProfiles().iterator();

         while(profiles.hasNext()) {
            SavedProfile profile = (SavedProfile)profiles.next();
            // The first matching profile ends fire at once, so no module and not ItemUseModule
            // sees the press.
            if (profile.matches(keyCode)) {
               return this.isCancelled();
            }
         }
      }

      Iterator modules = AppController2.instance.getModules().getEnabled().iterator();

      while(true) {
         Module module;
         while(modules.hasNext()) {
            module = (Module)modules.next();
            // handleKey runs on a press for every listed module that has binds, whether or not it
            // passes isEnabled.
            if (this.getButtonState() && !module.getBinds().isEmpty()) {
               module.handleKey(keyCode);
            }

            if (module.isEnabled()) {
               module.handle(this);
            }
         }

         // ItemUseModule handles the event even when it is disabled. The enclosing loop always
         // returns on its first pass.
         AppController2.instance.getModules().getModule(ItemUseModule.class).handle(this);
         return this.isCancelled();
      }
   }

   public int getButton() {
      return this.button;
   }
}
