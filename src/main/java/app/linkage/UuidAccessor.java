package app.linkage;

/**
 * Wrapper around one identity value (a profile or UUID holder) of the game.
 */
public class UuidAccessor extends Flags {

    public UuidAccessor(Object h) {
        super(h);
    }
}
