// Stand-in for the host game, which is not rebuilt: a player as the client draws it (with a skin).
package host;

public class ClientPlayer extends PlayerEntity {
}
