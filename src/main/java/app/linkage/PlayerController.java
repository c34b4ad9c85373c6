package app.linkage;

/**
 * Wrapper around the game's player controller, the object through which the local player attacks,
 * uses items and clicks inventory slots (the game also tells the server). Reached through
 * ControllerAccessor and the controllers table of the current AppContext instance.
 */
public class PlayerController extends Flags {

    public PlayerController(Object h) {
        super(h);
    }
    /** The player attacks the target entity. */
    public void attackEntity(VersionedPrefs player, Flags target) {
        ControllerAccessor.attackEntity(AppContext.getInstance().controllers, handle, player.getHandle(), target.getHandle());
    }
    /** The player uses the held item (eats, draws a bow, blocks with a sword ...). */
    public void useItem(VersionedPrefs player) {
        ControllerAccessor.useItem(AppContext.getInstance().controllers, handle, player.getHandle());
    }
    /** Tells the server which hotbar slot is selected, after the client changed it. */
    public void flush() {
        ControllerAccessor.syncCurrentItem(AppContext.getInstance().controllers, handle);
    }
    /** Clicks a slot of the open container window (button 0 left, 1 right; mode 0 click, 1 shift-click). */
    public void clickSlot(int windowId, int slot, int button, int mode, VersionedPrefs player) {
        ControllerAccessor.windowClick(AppContext.getInstance().controllers, handle, windowId, slot, button, mode, player.getHandle());
    }
}
