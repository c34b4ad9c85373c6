/*
 * Adds nothing to TessellatorRenderEvent and passes the tessellator object as its block.
 */
package app.linkage;

public class TessellatorEvent extends TessellatorRenderEvent {
    public TessellatorEvent(Object tessellator) {
        super(tessellator);
    }
}
