package app.linkage;

/** A tile map as the path finders see it. */
public interface Sampler3 {
    /** Width of the map, in tiles. */
    int getCapacity();

    /** Height of the map, in tiles. */
    int getMode();

    /** True if the tile at x, y cannot be entered. */
    boolean isBlocked(GameHandler context, int x, int y);

    /** The cost of stepping onto the tile at x, y. */
    float sampleDensity(GameHandler context, int x, int y);

    /** Told of each tile a search looks at. */
    void setDimensions(int x, int y);
}
