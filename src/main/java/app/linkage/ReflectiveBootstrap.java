package app.linkage;

import java.util.Iterator;

/** A screen of the game being opened; the object is the game's screen. */
public class ReflectiveBootstrap extends Event2 {
   private final Object guiScreen;

   public ReflectiveBootstrap(Object guiScreen) {
      this.guiScreen = guiScreen;
   }

   public Object getGuiScreenObject() {
      return this.guiScreen;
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
