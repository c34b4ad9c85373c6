/*
 * Sets the blend function first, then has the GameHud module render its content before the base
 * fire.
 */
package app.linkage;

public class BlendModeSetupEvent extends Event2 {

    @Override
    public boolean fire() {
        GlState.setBlendFunc(770, 771, 1, 0);
        AppController2.instance.getModules().getModule(GameHud.class).renderContent();
        return super.fire();
    }
}
