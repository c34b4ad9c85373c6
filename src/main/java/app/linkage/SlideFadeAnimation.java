/*
 * Runs a screen transition in three steps: writeSection advances a clamped timer, readChunk draws
 * the old state under a black veil whose alpha grows with progress and shifts the graphics right,
 * and writeChunk undoes that shift.
 */
package app.linkage;

/**
 * Enters a state by sliding it in from the right over the old state, which darkens as the new one comes in.
 */
public class SlideFadeAnimation implements Tab {
    private static final int DURATION = 500;

    private NodeState previous;
    private int elapsed;
    private float shift;

    @Override
    public void mergeData(NodeState current, NodeState previous) {
        this.previous = previous;
    }

    @Override
    public void writeSection(EventNode node, GameContext context, int delta) {
        elapsed += delta;
        // Clamping keeps progress at most 1, so the veil's alpha stays in range and the shift
        // never goes negative.
        if (elapsed > DURATION) {
            elapsed = DURATION;
        }
    }

    @Override
    public boolean isDirty() {
        return elapsed >= DURATION;
    }

    @Override
    public void readChunk(EventNode node, GameContext context, Graphics g) throws FlaggedException {
        float progress = (float) elapsed / DURATION;
        previous.draw(context, node, g);
        Color2 currentColor = g.getColor();
        g.setColor(new Color2(0.0F, 0.0F, 0.0F, progress));
        g.fillRect(0.0F, 0.0F, context.getWidth(), context.getHeight());
        g.setColor(currentColor);
        // With width 800 at half time, progress is 0.5 and the shift is 400; the value is kept so
        // writeChunk translates back by the same amount.
        shift = context.getWidth() * (1.0F - progress);
        g.translate(shift, 0.0F);
    }

    @Override
    public void writeChunk(EventNode node, GameContext context, Graphics g) {
        g.translate(-shift, 0.0F);
    }
}
