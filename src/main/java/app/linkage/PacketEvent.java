package app.linkage;

/** A packet the game receives: enabled modules see it through Module.handle and may cancel it. */
public class PacketEvent extends Event2 {

    private final EventBinding packet;

    public PacketEvent(Object packet) {
        this.packet = new EventBinding(packet);
    }

    public EventBinding getPacket() {
        return this.packet;
    }

    /** Returns the cancelled flag as left after every enabled module has run. */
    @Override
    public boolean fire() {
        for (Module module : AppController2.instance.getModules().getEnabled()) {
            module.handle(this);
        }
        return this.isCancelled();
    }
}
