package app.linkage;

/**
 * An engine failure raised while setting up or running a game.
 */
public class GameException extends FlaggedException {

    public GameException(String message) {
        super(message);
    }

    public GameException(String message, Throwable cause) {
        super(message, cause);
    }
}
