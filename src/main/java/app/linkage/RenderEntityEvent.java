/*
 * Per-entity render event carrying a renderer handle, a player handle, x/y/z position and the
 * partial-tick fraction. Each raw object is wrapped once in the constructor. fire sends the event
 * to every registered module, enabled or not, and returns whether any of them cancelled it.
 */
package app.linkage;

import java.util.Iterator;

public class RenderEntityEvent extends Event2 {
   private final ResourceHandle renderer;
   private final MotionHandle entityPlayer;
   private final float partialTicks;
   private double posX;
   private double posY;
   private double posZ;

   public RenderEntityEvent(Object renderer, Object player, double x, double y, double z, float partialTicks) {
      this.renderer = new ResourceHandle(renderer);
      this.entityPlayer = new MotionHandle(player);
      this.partialTicks = partialTicks;
      this.posX = x;
      this.posY = y;
      this.posZ = z;
   }

   public double getX() {
      return this.posX;
   }

   public double getY() {
      return this.posY;
   }

   @Override
   public boolean fire() {
      // Uses getModules rather than getEnabled and does not check isEnabled, so disabled modules
      // receive the event too.
      Iterator iterator = AppController2.instance.getModules().getModules().iterator();

      while(iterator.hasNext()) {
         Module module = (Module)iterator.next();
         module.handle(this);
      }

      return this.isCancelled();
   }

   public double getZ() {
      return this.posZ;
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
