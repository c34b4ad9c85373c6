package app.linkage;

/**
 * Wrapper around the game's block renderer of the chunk being built (the object that decides which
 * faces of a block it draws), reached through BlockRendererAccessor and the block-renderers table
 * of the current AppContext instance.
 */
public class Option extends Flags {

    public Option(Object h) {
        super(h);
    }
    /** True makes the renderer draw every face of the block, also those against other blocks. */
    public void setHidden(boolean allFaces) {
        BlockRendererAccessor.setRenderAllFaces(AppContext.getInstance().blockRenderers, handle, allFaces);
    }
}
