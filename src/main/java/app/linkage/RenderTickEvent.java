/*
 * Per-frame render event that skips a repeated tick value. Each new value runs a pre pass
 * (handleBefore) and then a main pass (handle) over the enabled modules. Between the passes the
 * player's rotation is advanced, and sneaking is cleared during the main pass and restored
 * afterwards. Lightmap and GL color are then reset and the tick value is recorded.
 */
package app.linkage;

import java.util.Iterator;

import org.lwjgl.opengl.GL11;

public class RenderTickEvent extends Event2 {
   private final float ticks;
   private static float lastTicks;
   private static String token2;

   static {
      // Starting at -1 means the first event always fires unless its ticks value is exactly -1.
      lastTicks = -1.0F;
      setToken2((String)null);
   }

   public RenderTickEvent(float ticks) {
      this.ticks = ticks;
   }

   public static String getToken2() {
      return token2;
   }

   public static void setToken2(String value) {
      token2 = value;
   }

   @Override
   public boolean fire() {
      // The same ticks value as the last completed pass returns false at once, with no
      // interpolation update and no dispatch.
      if (this.ticks == lastTicks) {
         return false;
      } else {
         Camera.updateInterpolation();

         boolean sneaking;
         Iterator iterator;
         Module module;
         iterator = AppController2.instance.getModules().getEnabled().iterator();

         while(iterator.hasNext()) {
            module = (Module)iterator.next();
            if (module.isEnabled()) {
               module.handleBefore(this);
            }
         }

         // Sneaking is saved and cleared so the main pass runs as if not sneaking, and it is
         // restored after that pass.
         sneaking = PlayerState.getBlockState().isSneaking();
         PlayerState.getBlockState().setSneaking(false);
         PlayerState.getRotation().advance(this.ticks, 0);
         iterator = AppController2.instance.getModules().getEnabled().iterator();

         while(iterator.hasNext()) {
            module = (Module)iterator.next();
            if (module.isEnabled()) {
               module.handle(this);
            }
         }

         PlayerState.getBlockState().setSneaking(sneaking);
         if (PlayerState.getBlockState().getViewMode() > 0) {
            PlayerState.getRotation().enableLightmap(1.0D);
         }

         // Resetting to opaque white stops a color set by a module from tinting later drawing.
         GL11.glColor4f(1.0F, 1.0F, 1.0F, 1.0F);
         // lastTicks is updated only after both passes finish, so if an exception is thrown the
         // same value runs again next time.
         lastTicks = this.ticks;
         return this.isCancelled();
      }
   }

   public float getTicks() {
      return this.ticks;
   }
}
