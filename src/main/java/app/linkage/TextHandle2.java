package app.linkage;

/**
 * Wrapper around one text component of the game.
 */
public class TextHandle2 extends Flags {

    public TextHandle2(Object h) {
        super(h);
    }
}
