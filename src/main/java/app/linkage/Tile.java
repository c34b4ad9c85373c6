package app.linkage;

/** What moves along a path; maps and costs may tell movers apart. */
public interface Tile {
}
