package app.linkage;

/**
 * Draws line strips: start(), then color/vertex for each point, then end(). Graphics draws shape outlines
 * through the one that ContextFactory.getFactory() returns.
 */
public interface ValueControl {

    /** Round caps and joins on or off. */
    void setEnabled(boolean caps);

    void setWidth(float width);

    void setAntiAlias(boolean antiAlias);

    void start();

    void vertex(float x, float y);

    /** The colour of the vertices that follow. */
    void color(float r, float g, float b, float a);

    void end();

    /** True if the strip is drawn as GL lines, which need GL's own line handling. */
    boolean applyGLLineFixes();

    /** Same as {@link #start()}. */
    default void reset() {
        start();
    }

    /** Same as {@link #vertex(float, float)}. */
    default void setPosition(float x, float y) {
        vertex(x, y);
    }

    /** Same as {@link #end()}. */
    default void show() {
        end();
    }
}
