package app.linkage;

public class ScaleFadeEffect implements Tab {
    private NodeState parent;
    private float angle;
    private boolean finished;
    private float scale = 1.0F;
    private Color2 clip;

    public ScaleFadeEffect() {
    }

    public ScaleFadeEffect(Color2 clip) {
        this.clip = clip;
    }

    @Override
    public void readChunk(EventNode source, GameContext context, Graphics graphics) throws FlaggedException {
    }

    @Override
    public void writeChunk(EventNode source, GameContext context, Graphics graphics) throws FlaggedException {
        // scale and rotate around the centre of the screen
        graphics.translate((float) (context.getWidth() / 2), (float) (context.getHeight() / 2));
        graphics.scale(scale, scale);
        graphics.rotate(0.0F, 0.0F, angle);
        graphics.translate((float) (-context.getWidth() / 2), (float) (-context.getHeight() / 2));

        if (clip != null) {
            Color2 previousColor = graphics.getColor();
            graphics.setColor(clip);
            graphics.fillRect(0.0F, 0.0F, context.getWidth(), context.getHeight());
            graphics.setColor(previousColor);
        }
        parent.draw(context, source, graphics);

        // undo the transformation
        graphics.translate((float) (context.getWidth() / 2), (float) (context.getHeight() / 2));
        graphics.rotate(0.0F, 0.0F, -angle);
        graphics.scale(1 / scale, 1 / scale);
        graphics.translate((float) (-context.getWidth() / 2), (float) (-context.getHeight() / 2));
    }

    @Override
    public void writeSection(EventNode source, GameContext context, int delta) throws FlaggedException {
        angle += delta * 0.5f;

        if (angle > 500) {
            finished = true;
        }

        scale -= delta * 0.001f;

        if (scale < 0.0f) {
            scale = 0.0f;
        }
    }

    @Override
    public boolean isDirty() {
        return finished;
    }

    @Override
    public void mergeData(NodeState key, NodeState parent) {
        this.parent = parent;
    }
}
