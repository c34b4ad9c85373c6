package app.linkage;

import java.util.Queue;

public class ClickAction {
    private final ClickType action;
    private final int slot;
    private final int otherSlot;
    
    public ClickAction(ClickType action, int slot, int otherslot) {
        this.action = action;
        this.slot = slot;
        this.otherSlot = otherslot;
    }
    
    public void enqueueClicks(int windowId, Queue<DeferredAction2> packets) {
        if(action == ClickType.MOVE) {
            packets.add(new DeferredAction2(windowId, slot, 0, 0));
            packets.add(new DeferredAction2(windowId, otherSlot, 0, 0));
        } else if(action == ClickType.SHIFTCLICK) {
            packets.add(new DeferredAction2(windowId, slot, 0, 1));
        } else if(action == ClickType.SWAP) {
            packets.add(new DeferredAction2(windowId, slot, 0, 0));
            packets.add(new DeferredAction2(windowId, otherSlot, 0, 0));
            packets.add(new DeferredAction2(windowId, slot, 0, 0));
        } else if(action == ClickType.CLICK) {
            packets.add(new DeferredAction2(windowId, slot, 0, 0));
        }
    }
}
