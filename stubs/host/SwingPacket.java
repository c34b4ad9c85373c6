// Stand-in for the host game, which is not rebuilt: the packet that swings the arm.
package host;

public class SwingPacket extends Packet {
}
