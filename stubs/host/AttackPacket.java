// Stand-in for the host game, which is not rebuilt: the packet that attacks an entity.
package host;

public class AttackPacket extends Packet {
}
