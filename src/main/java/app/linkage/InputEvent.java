/*
 * Passes itself to the XrayModule, enabled or not, then completes normally.
 */
package app.linkage;

public class InputEvent extends Event2 {

    @Override
    public boolean fire() {
        AppController2.instance.getModules().getModule(XrayModule.class).onEvent(this);
        return super.fire();
    }
}
