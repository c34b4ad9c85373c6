// Stand-in for the host game, which is not rebuilt: a network packet.
package host;

public class Packet {
}
