package app.linkage;

/**
 * Wrapper around one bounds reference of a motion handle.
 */
public class RefHandle extends Flags {

    public RefHandle(Object h) {
        super(h);
    }
}
