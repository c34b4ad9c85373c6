package app.linkage;

/** What a map is told about the path search asking it. */
public interface GameHandler {
    /** The mover the path is for. */
    Tile getCursor();

    /** Column of the tile the search steps from. */
    int getOrder();

    /** Row of the tile the search steps from. */
    int getDepth();

    /** Steps from the start to the tile the search steps from. */
    int getPriority();
}
