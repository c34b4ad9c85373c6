// Stand-in for the host game, which is not rebuilt: the player the user controls.
package host;

public class LocalPlayer extends ClientPlayer {
}
