package app.linkage;

/**
 * Wrapper around one renderer object the game hands to its render events.
 */
public class ResourceHandle extends Flags {

    public ResourceHandle(Object h) {
        super(h);
    }
}
