package app.linkage;

import java.util.List;

/**
 * Wrapper around one game world (the world an entity is in). Blocks, entity lists and chunks are
 * read through WorldAccessor and the worlds table of the current AppContext.
 */
public class ShapeHandle extends Flags {

    public ShapeHandle(Object h) {
        super(h);
    }
    /**
     * The block at the given block coordinates, wrapped in a new Item.
     */
    public Item getSegment(int x, int y, int z) {
        return getAttributesAt(Position2.ofDouble(x, y, z)).getItem();
    }
    /** The block state at the given position, wrapped in new Attributes. */
    public Attributes getAttributesAt(Position2 pos) {
        return new Attributes(WorldAccessor.getBlockStateAt(AppContext.getInstance().worlds, handle, pos.getHandle()));
    }
    /** The block state at the given block coordinates. */
    public Attributes getBlock(int x, int y, int z) {
        return getAttributesAt(Position2.ofDouble(x, y, z));
    }
    /** The metadata of the block at the given block coordinates. */
    public int indexOfPoint(int x, int y, int z) {
        return WorldAccessor.blockMetadata(AppContext.getInstance().worlds, handle, x, y, z);
    }
    /** The world's list of loaded entities, as the game holds it. */
    public List<?> getEntities() {
        return WorldAccessor.getEntities(AppContext.getInstance().worlds, handle);
    }
    /** Same list as getEntities, under the name some callers use. */
    public List<?> getShapeList() {
        return getEntities();
    }
    /** Same list as getEntities, under the name some callers use. */
    public List<?> getEntityList() {
        return getEntities();
    }
    /** The loaded entity with the given id, or null. */
    public Object getEntityById(int id) {
        return WorldAccessor.getEntityById(AppContext.getInstance().worlds, handle, id);
    }
    /**
     * The entities other than the excluded one whose boxes meet the given box, as the game lists them.
     */
    public List<?> getEntitiesIn(EntityHandle2 exclude, PointHandle box) {
        return WorldAccessor.getEntitiesInBox(AppContext.getInstance().worlds, handle, exclude.getHandle(), box.getHandle());
    }
    /**
     * Traces blocks from start to end. The flags are the game's: stop on liquids, ignore blocks
     * without a collision box, return the last uncollidable block.
     */
    public RangeHandle rayTrace(Vec3 start, Vec3 end, boolean stopOnLiquid, boolean ignoreNoBox, boolean returnLastUncollidable) {
        return new RangeHandle(WorldAccessor.rayTraceBlocks(AppContext.getInstance().worlds, handle, start.getHandle(), end.getHandle(), stopOnLiquid, ignoreNoBox, returnLastUncollidable));
    }
    /** Same trace as rayTrace, under the name some callers use. */
    public RangeHandle raycast(Vec3 start, Vec3 end, boolean stopOnLiquid, boolean ignoreNoBox, boolean returnLastUncollidable) {
        return rayTrace(start, end, stopOnLiquid, ignoreNoBox, returnLastUncollidable);
    }
    /** Same list as getEntities, under the name some callers use. */
    public List<?> getLoadedEntities() {
        return getEntities();
    }
    /** Same as getEntitiesIn, under the name some callers use. */
    public List<?> findEntities(EntityHandle2 exclude, PointHandle box) {
        return getEntitiesIn(exclude, box);
    }
    /** The collision boxes of blocks and entities meeting the given box, for the given entity. */
    public List<?> getCollidingBoxes(EntityHandle2 entity, PointHandle box) {
        return WorldAccessor.getCollisionBoxes(AppContext.getInstance().worlds, handle, entity.getHandle(), box.getHandle());
    }
    /** Same trace as rayTrace, under the name some callers use. */
    public RangeHandle createShape(Vec3 start, Vec3 end, boolean stopOnLiquid, boolean ignoreNoBox, boolean returnLastUncollidable) {
        return rayTrace(start, end, stopOnLiquid, ignoreNoBox, returnLastUncollidable);
    }
    /** True when every chunk between the two block corners is loaded. */
    public boolean intersects(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        return WorldAccessor.isAreaLoaded(AppContext.getInstance().worlds, handle, minX, minY, minZ, maxX, maxY, maxZ);
    }
    /** Asks the game to redraw the blocks between the two corners. */
    public void setBounds(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        WorldAccessor.markForRender(AppContext.getInstance().worlds, handle, minX, minY, minZ, maxX, maxY, maxZ);
    }
    /** The chunk at the given chunk coordinates. */
    public BlockAccessor getPointAt(int chunkX, int chunkZ) {
        return new BlockAccessor(WorldAccessor.getChunk(AppContext.getInstance().worlds, handle, chunkX, chunkZ));
    }
    /** The chunk holding the given block column. */
    public BlockAccessor getChunk(int blockX, int blockZ) {
        return getPointAt(blockX >> 4, blockZ >> 4);
    }
    public List<?> getPlayers() {
        return WorldAccessor.getPlayers(AppContext.getInstance().worlds, handle);
    }
    public ViewpointHandle getChunkProvider() {
        return new ViewpointHandle(WorldAccessor.getChunkProvider(AppContext.getInstance().worlds, handle));
    }
    /**
     * The world object itself serves as its identity: a new world means a new id.
     */
    public Object getId() {
        return handle;
    }
    /** The world object itself. */
    public Object getTarget() {
        return handle;
    }
    public boolean isSet() {
        return handle != null;
    }
    public boolean isNull() {
        return handle == null;
    }
    public boolean isEmpty() {
        return handle == null;
    }
    public boolean isInvalid() {
        return handle == null;
    }
    public boolean isPresent() {
        return handle != null;
    }
    public boolean isInactive() {
        return handle == null;
    }
    public boolean isUnloaded() {
        return handle == null;
    }
    public boolean isLoaded() {
        return handle != null;
    }
    /** Two wrappers are equal when they hold the same world object. */
    @Override
    public boolean equals(Object o) {
        return o instanceof ShapeHandle && ((ShapeHandle) o).handle == handle;
    }
    @Override
    public int hashCode() {
        return System.identityHashCode(handle);
    }
}
