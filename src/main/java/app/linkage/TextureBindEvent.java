/*
 * Gives the XrayModule first look at the event, but only while it is enabled. If the module leaves
 * the event cancelled, the model is rendered through the store's modelRenderer with the seven
 * constructor inputs, an item instance and a packed position, and the renderer's answer is kept
 * for getResult.
 */
package app.linkage;

public class TextureBindEvent extends Event2 {

    private Object primary;
    private Object secondary;
    private Object tertiary;
    private Object quaternary;
    private Object location;
    private Object volume;
    private boolean looping;
    private boolean result;

    public TextureBindEvent(Object primary, Object secondary, Object tertiary, Object quaternary, Object location, Object volume, boolean looping) {
        this.primary = primary;
        this.secondary = secondary;
        this.tertiary = tertiary;
        this.quaternary = quaternary;
        this.location = location;
        this.volume = volume;
        this.looping = looping;
    }

    /**
     * False unless the render call completed.
     */
    public boolean getResult() {
        return result;
    }

    @Override
    public boolean fire() {
        if (!AppController2.instance.getModules().isModuleEnabled(XrayModule.class)) return super.fire();

        AppController2.instance.getModules().getModule(XrayModule.class).onEvent(this);
        if (isCancelled()) {
            try {
                // The position is packed only when JavaVersion.getMajorVersion() is at least 23. Otherwise 0
                // is passed.
                long l = JavaVersion.getMajorVersion() >= 23 ? new Position2(location).pack() : 0L;
                // The item instance is taken from the fourth constructor argument through
                // Attributes. A failure leaves result at its previous value, which is false for a
                // new event.
                result = AppController2.instance.getStore().modelRenderer.renderModel(primary, secondary, tertiary, new Attributes(quaternary).getItem().getInstance(), quaternary, location, volume, looping, l);
            } catch (Exception ex) {
                // rendering failures are ignored
            }
        }
        return super.fire();
    }
}
