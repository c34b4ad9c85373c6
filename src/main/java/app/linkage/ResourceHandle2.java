package app.linkage;

/**
 * Wrapper around one parameter resource the parameter bridge reads.
 */
public class ResourceHandle2 extends Flags {

    public ResourceHandle2(Object h) {
        super(h);
    }
}
