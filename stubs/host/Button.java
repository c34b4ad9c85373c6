// Stand-in for the host game, which is not rebuilt: a button of a screen.
package host;

public class Button {
}
