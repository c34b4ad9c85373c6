package app.linkage;

/**
 * Wrapper around the chunk provider of a world.
 */
public class ViewpointHandle extends Flags {

    public ViewpointHandle(Object h) {
        super(h);
    }
    public boolean chunkExists(int chunkX, int chunkZ) {
        return WorldAccessor.chunkExists(AppContext.getInstance().worlds, handle, chunkX, chunkZ);
    }
}
