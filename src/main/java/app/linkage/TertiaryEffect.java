package app.linkage;

/**
 * Enters a state like blinds opening: the old state stays in horizontal bands that get thinner until the new
 * state shows everywhere.
 */
public class TertiaryEffect implements Tab {
    private static final int BANDS = 8;
    private static final int DURATION = 600;

    private NodeState previous;
    private int elapsed;

    @Override
    public void mergeData(NodeState current, NodeState previous) {
        this.previous = previous;
    }

    @Override
    public void writeSection(EventNode node, GameContext context, int delta) {
        elapsed += delta;
        if (elapsed > DURATION) {
            elapsed = DURATION;
        }
    }

    @Override
    public boolean isDirty() {
        return elapsed >= DURATION;
    }

    @Override
    public void readChunk(EventNode node, GameContext context, Graphics g) {
    }

    @Override
    public void writeChunk(EventNode node, GameContext context, Graphics g) throws FlaggedException {
        int width = context.getWidth();
        int band = (context.getHeight() + BANDS - 1) / BANDS;
        int shown = band - band * elapsed / DURATION;
        if (shown <= 0) {
            return;
        }
        for (int i = 0; i < BANDS; i++) {
            g.setClip(0, i * band, width, shown);
            previous.draw(context, node, g);
        }
        g.clearClip();
    }
}
