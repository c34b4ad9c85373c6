/*
 * Render event carrying a renderer handle, a player handle and the partial-tick fraction. fire
 * sends it to every registered module, disabled ones included, and returns whether any of them
 * cancelled it.
 */
package app.linkage;

import java.util.Iterator;

public class RenderPartialEvent extends Event2 {
   private final ResourceHandle renderer;
   private final MotionHandle entityPlayer;
   private final float partialTicks;

   public RenderPartialEvent(Object renderer, Object player, float partialTicks) {
      this.renderer = new ResourceHandle(renderer);
      this.entityPlayer = new MotionHandle(player);
      this.partialTicks = partialTicks;
   }

   @Override
   public boolean fire() {
      Iterator iterator = AppController2.instance.getModules().getModules().iterator();

      while(iterator.hasNext()) {
         Module module = (Module)iterator.next();
         module.handle(this);
      }

      return this.isCancelled();
   }

   public MotionHandle getEntityPlayer() {
      return this.entityPlayer;
   }

   public ResourceHandle getRenderer() {
      return this.renderer;
   }

   public float getPartialTicks() {
      return this.partialTicks;
   }
}
