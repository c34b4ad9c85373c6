// Stand-in for the host game, which is not rebuilt: the game options with the key bindings.
package host;

public class Options {
}
