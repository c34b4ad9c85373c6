/*
 * Per-tick event with a caller-supplied type. It clears a pending debug mode, sends the tick to
 * modules, can toggle GameHud capture, and on some default ticks closes every window. Any
 * exception is caught and logged, so fire always returns the cancelled flag.
 */
package app.linkage;

import java.util.Iterator;

public class GameTickEvent extends Event2 {
   public GameTickEvent(int type) {
      this.type = type;
   }

   @Override
   public boolean fire() {
      try {
         // Hiding the overlay and clearing the flag here means this happens on only one tick per
         // setDebugMode(true).
         if (AppController2.instance.isDebugMode()) {
            GameHud.instance.hideOverlay();
            AppController2.instance.setDebugMode(false);
         }

         Iterator iterator = AppController2.instance.getModules().getEnabled().iterator();

         while(iterator.hasNext()) {
            Module module = (Module)iterator.next();
            // GameHud gets handleEvent even when it does not pass isEnabled. When it does pass, it
            // also receives handle below.
            if (module instanceof GameHud) {
               ((GameHud)module).handleEvent(this);
            }

            if (module.isEnabled()) {
               module.handle(this);
            }
         }

         // Capture is toggled only when both SoundGate checks pass, type is exactly 1 and the
         // world handle is null.
         if (SoundGate.isPlayable(163) && SoundGate.isPlayable(36) && this.type == 1 && PlayerState.getWorld().isNull()) {
            AppController2.instance.getModules().getModule(GameHud.class).toggleCapture();
         }

         // On a default-type tick, if GameHud is not in primary mode, every window gets onClose.
         if (this.type == IoMode.OFF && !GameHud.instance.isPrimaryMode()) {
            iterator = AppController2.instance.getWindows().getAll().iterator();

            while(iterator.hasNext()) {
               DraggableWindow window = (DraggableWindow)iterator.next();
               window.onClose();
            }
         }
      } catch (Exception e) {
         AppController2.logException(e);
      }

      return this.isCancelled();
   }
}
