// Stand-in for the host game, which is not rebuilt: the game's tick timer.
package host;

public class Timer {
}
