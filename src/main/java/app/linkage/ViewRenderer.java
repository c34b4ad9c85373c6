package app.linkage;

/**
 * Wrapper around the game's world renderer (the one that sets up the camera and draws the world for
 * a frame), reached through RendererAccessor and the renderers table of the current AppContext.
 */
public class ViewRenderer extends Flags {

    public ViewRenderer(Object h) {
        super(h);
    }
    /** Turns the light map off, so lines and boxes drawn next are not darkened by block light. */
    public void disableLightmap(double partialTicks) {
        RendererAccessor.disableLightmap(AppContext.getInstance().renderers, handle, partialTicks);
    }
    /** Turns the light map back on for the game's own drawing. */
    public void enableLightmap(double partialTicks) {
        RendererAccessor.enableLightmap(AppContext.getInstance().renderers, handle, partialTicks);
    }
    /** Sets up the projection and the camera for the partial tick, for the given render pass. */
    public void advance(float partialTicks, int pass) {
        RendererAccessor.setupCameraTransform(AppContext.getInstance().renderers, handle, partialTicks, pass);
    }
    /** Draws the world for the partial tick; finishTimeNano bounds the chunk updates of the frame. */
    public void renderFrame(float partialTicks, long finishTimeNano) {
        RendererAccessor.renderWorld(AppContext.getInstance().renderers, handle, partialTicks, finishTimeNano);
    }
    /** Field-of-view factor of this frame (1 when nothing widens or narrows the view). */
    public float getZoom() {
        return RendererAccessor.getFovModifier(AppContext.getInstance().renderers, handle);
    }
    public void setZoom(float factor) {
        RendererAccessor.setFovModifier(AppContext.getInstance().renderers, handle, factor);
    }
    /** Field-of-view factor of the previous frame, which the renderer blends from. */
    public float getPrevZoom() {
        return RendererAccessor.getPrevFovModifier(AppContext.getInstance().renderers, handle);
    }
    public void setPrevZoom(float factor) {
        RendererAccessor.setPrevFovModifier(AppContext.getInstance().renderers, handle, factor);
    }
}
