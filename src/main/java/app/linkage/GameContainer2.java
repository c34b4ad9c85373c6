package app.linkage;

/**
 * The name some demos start a game by; see {@link Launcher2#launch}.
 */
public class GameContainer2 extends Launcher2 {
}
