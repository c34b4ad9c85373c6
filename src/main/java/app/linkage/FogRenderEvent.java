/*
 * Adds nothing to TessellatorRenderEvent; all its behaviour is inherited.
 */
package app.linkage;

public class FogRenderEvent extends TessellatorRenderEvent {
    public FogRenderEvent(Object render) {
        super(render);
    }
}
