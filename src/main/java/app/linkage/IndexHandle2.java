package app.linkage;

/**
 * Wrapper around the origin index of a motion handle.
 */
public class IndexHandle2 extends Flags {

    public IndexHandle2(Object h) {
        super(h);
    }
}
