package app.linkage;

/**
 * Wrapper around the game's options: the view and display settings the client changes for a frame
 * and restores, and the key bindings it presses. Read and written through OptionsAccessor and the
 * options table of the current AppContext instance.
 */
public class Options extends Flags {

    public Options(Object h) {
        super(h);
    }
    /** Camera perspective: 0 first person, 1 behind the player, 2 in front of the player. */
    public int getViewMode() {
        return OptionsAccessor.getThirdPersonView(AppContext.getInstance().options, handle);
    }
    public void setViewMode(int mode) {
        OptionsAccessor.setThirdPersonView(AppContext.getInstance().options, handle, mode);
    }
    /** True while the game hides its HUD. */
    public boolean isHidden() {
        return OptionsAccessor.isHideGui(AppContext.getInstance().options, handle);
    }
    public void setHidden(boolean hidden) {
        OptionsAccessor.setHideGui(AppContext.getInstance().options, handle, hidden);
    }
    /** True when the view bobs while walking. */
    public boolean isAnimated() {
        return OptionsAccessor.isViewBobbing(AppContext.getInstance().options, handle);
    }
    public void setAnimated(boolean bobbing) {
        OptionsAccessor.setViewBobbing(AppContext.getInstance().options, handle, bobbing);
    }
    /** True while the smooth (cinematic) camera is on. */
    public boolean isSneaking() {
        return OptionsAccessor.isSmoothCamera(AppContext.getInstance().options, handle);
    }
    public void setSneaking(boolean smooth) {
        OptionsAccessor.setSmoothCamera(AppContext.getInstance().options, handle, smooth);
    }
    /** Field of view in degrees. */
    public float getOpacity() {
        return OptionsAccessor.getFov(AppContext.getInstance().options, handle);
    }
    public void setOpacity(float fov) {
        OptionsAccessor.setFov(AppContext.getInstance().options, handle, fov);
    }
    /** Gamma (brightness); the options screen goes from 0 to 1, higher values light dark places. */
    public float getBrightness() {
        return OptionsAccessor.getGamma(AppContext.getInstance().options, handle);
    }
    public void setBrightness(float gamma) {
        OptionsAccessor.setGamma(AppContext.getInstance().options, handle, gamma);
    }
    /** Mouse sensitivity from 0 to 1. */
    public float getFloatB() {
        return OptionsAccessor.getMouseSensitivity(AppContext.getInstance().options, handle);
    }
    /** The key binding that opens the inventory. */
    public FlagAccessor2 getBinding() {
        return new FlagAccessor2(OptionsAccessor.getKeyBindInventory(AppContext.getInstance().options, handle));
    }
    /** The key binding that uses the held item. */
    public FlagAccessor2 getInventory() {
        return new FlagAccessor2(OptionsAccessor.getKeyBindUseItem(AppContext.getInstance().options, handle));
    }
    /** The GUI-scale option: 0 automatic (as large as fits), otherwise the largest factor allowed. */
    public int getGuiScale() {
        return OptionsAccessor.getGuiScale(AppContext.getInstance().options, handle);
    }
}
