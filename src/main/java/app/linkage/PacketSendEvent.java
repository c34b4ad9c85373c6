/*
 * Offers an outgoing packet and its network manager, both wrapped, to every enabled module. A
 * module may cancel the event or swap the packet through setPacket, and callers read getPacket and
 * the cancelled result after fire.
 */
package app.linkage;

public class PacketSendEvent extends Event2 {

    private TaskQueue networkManager;
    private EventBinding packet;

    public PacketSendEvent(Object networkManager, Object packet) {
        this.networkManager = new TaskQueue(networkManager);
        this.packet = new EventBinding(packet);
    }

    @Override
    public boolean fire() {
        for (Module module : AppController2.instance.getModules().getModules())
        {
            if (module.isEnabled())
                module.onEvent(this);
        }
        return isCancelled();
    }

    public EventBinding getPacket() {
        return packet;
    }

    public TaskQueue getNetworkManager() {
        return networkManager;
    }

    public Object getPacketInstance() {
        // Goes through the current binding, so it reflects any replacement made by setPacket.
        return packet.getInstance();
    }

    public void setPacket(EventBinding packet) {
        this.packet = packet;
    }
}
