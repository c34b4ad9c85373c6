/*
 * Animates over repeated writeSection calls: the offset grows by half of each delta until it
 * reaches half the screen height, after which isDirty reports true. writeChunk draws the previous
 * state twice around the widening gap, so mergeData must have supplied that state first.
 */
package app.linkage;

/**
 * Enters a state by splitting the old one across the middle: its upper half moves up and its lower half down,
 * showing the new state between them.
 */
public class DefaultEffect implements Tab {
    private NodeState previous;
    private float offset;
    private boolean finished;

    @Override
    public void mergeData(NodeState current, NodeState previous) {
        this.previous = previous;
    }

    @Override
    public void writeSection(EventNode node, GameContext context, int delta) {
        offset += delta * 0.5F;
        // Integer half of the height, so a height of 600 stops the offset at 300.
        if (offset >= context.getHeight() / 2) {
            offset = context.getHeight() / 2;
            finished = true;
        }
    }

    @Override
    public boolean isDirty() {
        return finished;
    }

    @Override
    public void readChunk(EventNode node, GameContext context, Graphics g) {
    }

    @Override
    public void writeChunk(EventNode node, GameContext context, Graphics g) throws FlaggedException {
        int width = context.getWidth();
        int height = context.getHeight();
        int half = height / 2;
        int shift = (int) offset;

        g.setClip(0, 0, width, half - shift);
        g.translate(0.0F, -shift);
        previous.draw(context, node, g);
        g.translate(0.0F, shift);

        // With height 600 and shift 100 the lower clip covers rows 400 to 599, and the drawing
        // moves down by 100.
        g.setClip(0, half + shift, width, height - half - shift);
        g.translate(0.0F, shift);
        previous.draw(context, node, g);
        g.translate(0.0F, -shift);

        g.clearClip();
    }
}
