package app.linkage;

/**
 * Wrapper around the session information of the game.
 */
public class Info extends Flags {

    public Info(Object h) {
        super(h);
    }
}
