/*
 * Draws a background panel for this widget with OpenGL alpha blending whenever setVisible is
 * called, but only if the widget is enabled and background drawing is on. An optional overlay in
 * the highlight or hover colour is drawn at a set opacity, and the superclass handles the rest. A
 * static integer state, read by computeFlag, is kept apart from the drawing.
 */
package app.linkage;

import org.lwjgl.opengl.GL11;

public class BlendRenderer extends Widget2 implements ComponentHolder {

    private double opacity = (double) 0;
    private boolean drawBackground;

    private static int state;

    static {
        // Runs once when the class initializes and replaces any nonzero state with 26.
        if (getState() != 0) setState(26);
    }

    public static int getState() {
        return state;
    }

    private static InvocationException passThrough(InvocationException e) {
        return e;
    }

    public static void setState(int state) {
        app.linkage.BlendRenderer.state = state;
    }

    public BlendRenderer(boolean active) {
        this.drawBackground = active;
    }

    public void setDrawBackground(boolean b) {
        this.drawBackground = b;
    }

    /**
     * Yields 124 when the shared state is 0 and 0 otherwise. Class initialization leaves a state
     * of 0 as 0, so until setState is called this returns 124.
     */
    public static int computeFlag() {
        int i = getState();
        try {
            if (i == 0) {
                return 124;
            }
            return 0;
        } catch (InvocationException e) {
            throw passThrough(e);
        }
    }


    @Override
    public void setVisible(boolean b) {
        if (this.isEnabled() && drawBackground) {

            GL11.glPushMatrix();

            // The prior blend state is recorded so blending is turned off afterwards only if it
            // was off before, leaving GL as the caller had it.
            boolean previousState = GL11.glIsEnabled(GL11.GL_BLEND);
            if (!previousState) {
                GL11.glEnable(GL11.GL_BLEND);
            }
            // Texturing is disabled so the fill is drawn as flat colour, and it is re-enabled
            // after drawing.
            GL11.glDisable(GL11.GL_TEXTURE_2D);
            GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
            RenderUtil.drawWith(this.getFillColor(), this);
            // The overlay is drawn only for a positive opacity. It uses the highlight colour, or
            // the hover colour when the highlight is null.
            if (this.opacity > (double) 0) {
                RenderUtil.drawWithOpacity((this.getHighlightColor() != null ? this.getHighlightColor() : this.getHoverColor()), this.opacity, this, new Integer[]{4});
            }

            GL11.glEnable(GL11.GL_TEXTURE_2D);
            if (!previousState) {
                GL11.glDisable(GL11.GL_BLEND);
            }

            GL11.glPopMatrix();
        }
        // Runs after the background, so whatever the superclass draws lands on top of it.
        super.setVisible(b);
    }

    public void setOverlayOpacity(double opacity) {
        this.opacity = opacity;
    }

}
