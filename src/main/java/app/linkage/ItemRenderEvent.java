package app.linkage;

public class ItemRenderEvent extends TessellatorRenderEvent {
    /**
     * Adds nothing to TessellatorRenderEvent; all its behaviour is inherited.
     */
    public ItemRenderEvent(Object render) {
        super(render);
    }
}
