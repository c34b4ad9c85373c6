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
    
    public void enqueueClicks(int windowId, Queue<ClickPacket> packets) {
        if(action == ClickType.MOVE) {
            packets.add(new ClickPacket(windowId, slot, 0, 0));
            packets.add(new ClickPacket(windowId, otherSlot, 0, 0));
        } else if(action == ClickType.SHIFTCLICK) {
            packets.add(new ClickPacket(windowId, slot, 0, 1));
        } else if(action == ClickType.SWAP) {
            packets.add(new ClickPacket(windowId, slot, 0, 0));
            packets.add(new ClickPacket(windowId, otherSlot, 0, 0));
            packets.add(new ClickPacket(windowId, slot, 0, 0));
        } else if(action == ClickType.CLICK) {
            packets.add(new ClickPacket(windowId, slot, 0, 0));
        }
    }
}
