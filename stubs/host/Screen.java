// Stand-in for the host game, which is not rebuilt: a screen over the world.
package host;

public class Screen {
}
