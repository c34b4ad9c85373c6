/*
 * An empty transition between node states: every hook does nothing, and isDirty always returns
 * true, which the class comment reads as done at once.
 */
package app.linkage;

/**
 * The empty transition: done at once, draws nothing.
 */
public class NullListener implements Tab {

    @Override
    public void mergeData(NodeState current, NodeState other) {
    }

    @Override
    public void writeSection(EventNode node, GameContext ctx, int delta) {
    }

    @Override
    public boolean isDirty() {
        return true;
    }

    @Override
    public void readChunk(EventNode node, GameContext ctx, Graphics g) {
    }

    @Override
    public void writeChunk(EventNode node, GameContext ctx, Graphics g) {
    }
}
