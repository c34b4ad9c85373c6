// Stand-in for the host game, which is not rebuilt: the packet asking the client to load a server's resource pack.
package host;

public class ResourcePackPacket extends Packet {
}
