package app.linkage;

/**
 * A transition between two states of an {@link EventNode}: updated every frame until it is done, and drawing
 * before (readChunk) and after (writeChunk) the current state. A node runs one on leaving the old state and one
 * on entering the new.
 */
public interface Tab {

    /** Called as the transition starts, with the state being shown and the other state of the change. */
    void mergeData(NodeState current, NodeState other);

    void writeSection(EventNode node, GameContext ctx, int delta) throws FlaggedException;

    /** Whether the transition has finished. */
    boolean isDirty();

    void readChunk(EventNode node, GameContext ctx, Graphics g) throws FlaggedException;

    void writeChunk(EventNode node, GameContext ctx, Graphics g) throws FlaggedException;
}
