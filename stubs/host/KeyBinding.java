// Stand-in for the host game, which is not rebuilt: a key binding of the options.
package host;

public class KeyBinding {
}
