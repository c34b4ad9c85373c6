package app.linkage;

import java.util.List;

/**
 * Wrapper around one chunk of a world.
 */
public class BlockAccessor extends Flags {

    public BlockAccessor(Object h) {
        super(h);
    }
    /**
     * Adds to the list the chunk's entities, other than the excluded one, whose boxes meet the
     * given box and that the filter (a game predicate, or null for all) accepts.
     */
    public void collectEntities(EntityHandle2 exclude, PointHandle box, List<Object> found, Object filter) {
        WorldAccessor.collectChunkEntities(AppContext.getInstance().worlds, handle, exclude.getHandle(), box.getHandle(), found, filter);
    }
}
