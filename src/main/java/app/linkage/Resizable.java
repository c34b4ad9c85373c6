package app.linkage;

/**
 * Something that can be drawn at a position.
 */
public interface Resizable {

    /** Draws it with its top-left corner at (x, y). */
    void resize(float x, float y);
}
