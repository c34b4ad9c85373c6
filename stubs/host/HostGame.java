// Stand-in for the host game, which is not rebuilt: the game itself, the object the client hooks into.
package host;

public class HostGame {
    /** The running game; the client reads it through a static field of the game's type. */
    public static HostGame instance;

    public HostGame() {
        instance = this;
    }
}
