/*
 * Provides a panel widget that draws its own border, outline and shaded overlays with OpenGL
 * before the base class's visibility handling runs. Both constructors install a one-cell grid
 * layout and attach a listener, but only the text constructor fills and adds the inner label, and
 * it hides that label. The label is created in both, so scale and opacity changes always forward
 * geometry to it. The stored handler is reachable both through the Interactive accessors and the
 * static backgroundOf helper.
 */
package app.linkage;

import java.awt.Color;

import org.lwjgl.opengl.GL11;

public class ShadowPanel extends Widget2 implements Slot2, Interactive {

    private final TextLabel2 label4;
    /**
     * Read on each setVisible call, so toggling it takes effect on the next draw.
     */
    private boolean drawBorder;
    /**
     * Inset applied to overlay quads; a value of zero or below also skips the outline pass.
     */
    private double radius;
    private TextSubmitListener background;

    public ShadowPanel(String text, boolean border) {
        radius = 0.0;
        label4 = new TextLabel2("", SlotIndex.ONE, 1.0);
        drawBorder = border;
        GridLayout2 layout = new GridLayout2(0.0, 0.0, 1, 1, new Bounds2(0, 0, 0, 0));
        setLayout(layout);
        attach((String) null, new PanelUpdater(this));
        label4.setText3(text);
        attachChild(label4);
        // The label is added as a child yet starts hidden.
        label4.setVisible2(false);
    }

    public ShadowPanel(boolean border) {
        radius = 0.0;
        label4 = new TextLabel2("", SlotIndex.ONE, 1.0);
        drawBorder = border;
        GridLayout2 layout = new GridLayout2(0.0, 0.0, 1, 1, new Bounds2(0, 0, 0, 0));
        setLayout(layout);
        // No label text is set or attached here, unlike the text constructor.
        attach((String) null, new ForwardingListener(this));
    }

    @Override  /* Widget2 */
    public void setScale(double value) {
        super.setScale(value);
        // Keeps the label's alignment in step with the panel's new geometry.
        label4.setAlign(getAngle());
    }

    @Override  /* Widget2 */
    public double getRadius() {
        return radius;
    }

    @Override  /* Widget2 */
    public void setOpacity(double value) {
        super.setOpacity(value);
        label4.setRenderMode(getY());
    }

    public void setDrawBorder(boolean border) {
        drawBorder = border;
    }

    public TextLabel2 getLabel2() {
        return label4;
    }

    /**
     * Static access to the stored handler for code in the same package.
     */
    static TextSubmitListener backgroundOf(ShadowPanel panel) {
        return panel.background;
    }

    @Override  /* Widget2 */
    public void setVisible(boolean visible) {
        if (isEnabled()) {
            // Records whether blending was already on so that only a state this method changed is
            // restored at the end.
            boolean blendEnabled = GL11.glIsEnabled(3042);
            if (!blendEnabled) {
                GL11.glEnable(3042);
            }

            GL11.glDisable(3553);
            GL11.glBlendFunc(770, 771);
            if (drawBorder) {
                RenderUtil.drawWith(getHoverColor(), this);
            }

            if (radius > 0.0) {
                // Uses the highlight color when one is set, otherwise falls back to the hover
                // color.
                RenderUtil.draw(getHighlightColor() != null ? getHighlightColor() : getHoverColor(), radius, this, new Integer[] { Integer.valueOf(4) });
            }

            if (isDirty()) {
                // Corners are inset by radius; with getScale() 10, getAngle() 100 and radius 4 the
                // quad spans 14 to 106 horizontally.
                RenderUtil.drawQuad(new Color(0, 0, 0, 100), getScale() + radius, getX() + getY() - radius, getScale() + getAngle() - radius, getX() + getY() - radius, getScale() + getAngle() - radius, getX() + radius, getScale() + radius, getX() + radius);
            }

            if (isVisible()) {
                // Drawn after the dirty overlay, so both can stack when the panel is dirty and
                // visible.
                RenderUtil.drawQuad(new Color(0, 0, 0, 200), getScale() + radius, getX() + getY() - radius, getScale() + getAngle() - radius, getX() + getY() - radius, getScale() + getAngle() - radius, getX() + radius, getScale() + radius, getX() + radius);
            }

            // Texturing is switched back on unconditionally after the untextured shapes.
            GL11.glEnable(3553);
            if (!blendEnabled) {
                GL11.glDisable(3042);
            }
        }

        // Runs even when the panel is disabled, so only the custom drawing is skipped.
        super.setVisible(visible);
    }

    @Override  /* Interactive */
    public void setHandler(TextSubmitListener listener) {
        background = listener;
    }

    @Override  /* Interactive */
    public TextSubmitListener getHandler() {
        return background;
    }

    public boolean isDrawBorder() {
        return drawBorder;
    }

    @Override  /* Widget2 */
    public void setRadius(double value) {
        radius = value;
    }
}
