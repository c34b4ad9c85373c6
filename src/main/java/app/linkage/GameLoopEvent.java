/*
 * Cancels itself whenever the XrayModule is enabled; otherwise it completes through the base fire
 * untouched.
 */
package app.linkage;

public class GameLoopEvent extends Event2 {

    @Override
    public boolean fire() {
        if (!AppController2.instance.getModules().isModuleEnabled(XrayModule.class)) return super.fire();

        setCancelled(true);
        return super.fire();
    }
}
