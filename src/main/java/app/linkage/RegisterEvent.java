/*
 * Both constructors ignore every argument except handle and make a NamedEntry2 of it ListOverlay's
 * target. fire cancels exactly when ListOverlay is enabled and returns that result.
 */
package app.linkage;

public class RegisterEvent extends Event2 {
   public RegisterEvent(Object handle, Object extra) {
      AppController2.instance.getModules().getModule(ListOverlay.class).setTarget(new NamedEntry2(handle));
   }

   public RegisterEvent(Object handle, int first, int second, Object extra) {
      AppController2.instance.getModules().getModule(ListOverlay.class).setTarget(new NamedEntry2(handle));
   }

   @Override
   public boolean fire() {
      this.setCancelled(AppController2.instance.getModules().getModule(ListOverlay.class).isEnabled());
      return super.fire();
   }
}
