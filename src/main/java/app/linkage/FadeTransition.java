package app.linkage;

/**
 * Leaves a state by covering it with a colour that goes from clear to opaque.
 */
public class FadeTransition implements Tab {
    private Color2 tint;
    private int fadeDuration = 500;

    public FadeTransition(Color2 color, int time) {
        this.tint = new Color2(color);
        this.tint.alpha = 0.0F;
        this.fadeDuration = time;
    }

    public FadeTransition(Color2 color) {
        this(color, 500);
    }

    public FadeTransition() {
        this(Color2.DEFAULT, 500);
    }

    @Override
    public void mergeData(NodeState current, NodeState other) {
    }

    @Override
    public void writeSection(EventNode node, GameContext context, int millis) {
        this.tint.alpha += millis * (1.0F / this.fadeDuration);
        if (this.tint.alpha > 1.0F) {
            this.tint.alpha = 1.0F;
        }
    }

    @Override
    public void readChunk(EventNode node, GameContext context, Graphics g) {
    }

    @Override
    public void writeChunk(EventNode node, GameContext context, Graphics g) {
        Color2 currentColor = g.getPenColor();
        g.setPenColor(this.tint);
        g.fillRect(0.0F, 0.0F, context.getWidth() * 2, context.getHeight() * 2);
        g.setPenColor(currentColor);
    }

    @Override
    public boolean isDirty() {
        return this.tint.alpha >= 1.0F;
    }
}
