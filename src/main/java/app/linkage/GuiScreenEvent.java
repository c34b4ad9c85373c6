/*
 * Holds a replaceable Counter. On fire it returns the result of a ReflectiveBootstrap built from
 * that Counter's handle, so calling setGui before fire changes what is forwarded.
 */
package app.linkage;

public class GuiScreenEvent extends ForgeWrapperEvent {

    private Counter gui;

    public GuiScreenEvent(ChatWrapper forgeEvent, Counter gui) {
        super(forgeEvent);
        this.gui = gui;
    }

    @Override
    public boolean fire() {
        return new ReflectiveBootstrap(gui.getHandle()).fire();
    }

    public Counter getGui() {
        return gui;
    }

    public void setGui(Counter gui) {
        this.gui = gui;
    }
}
