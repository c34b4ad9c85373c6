/*
 * Splits the previous state down the middle and slides its halves apart. writeSection widens the
 * gap by 0.5 per unit of delta until it reaches half the width. writeChunk draws the previous
 * state twice, each time clipped to one half and shifted outward.
 */
package app.linkage;

/**
 * Enters a state by splitting the old one down the middle: its left half moves left and its right half right,
 * showing the new state between them.
 */
public class SecondaryEffect implements Tab {
    private NodeState previous;
    private float offset;
    private boolean finished;

    @Override
    public void mergeData(NodeState current, NodeState previous) {
        this.previous = previous;
    }

    @Override
    public void writeSection(EventNode node, GameContext context, int delta) {
        // Example: at width 800 the offset stops at 400, after 800 units of delta in total.
        offset += delta * 0.5F;
        // Clamping keeps the halves from moving past the edges, and finished makes isDirty report
        // the end.
        if (offset >= context.getWidth() / 2) {
            offset = context.getWidth() / 2;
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
        int half = width / 2;
        int shift = (int) offset;

        g.setClip(0, 0, half - shift, height);
        g.translate(-shift, 0.0F);
        previous.draw(context, node, g);
        // Undoing the shift before the right half keeps its translation relative to the unshifted
        // origin.
        g.translate(shift, 0.0F);

        // Using width - half covers odd widths: width 801 gives half 400 and a right clip 401 -
        // shift wide.
        g.setClip(half + shift, 0, width - half - shift, height);
        g.translate(shift, 0.0F);
        previous.draw(context, node, g);
        g.translate(-shift, 0.0F);

        g.clearClip();
    }
}
