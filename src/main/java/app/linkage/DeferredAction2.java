package app.linkage;

/** One inventory-window click, queued and sent later: window, slot, button (0 left, 1 right), mode (0 click, 1 shift-click). */
public class DeferredAction2 implements Runnable {

    private final int windowId;
    private final int slot;
    private final int button;
    private final int mode;

    public DeferredAction2(int windowId, int slot, int button, int mode) {
        this.windowId = windowId;
        this.slot = slot;
        this.button = button;
        this.mode = mode;
    }

    /** Clicks the slot through the game's player controller, for the local player. */
    @Override
    public void run() {
        PlayerState.getAttributes().clickSlot(this.windowId, this.slot, this.button, this.mode, PlayerState.getSettings());
    }
}
