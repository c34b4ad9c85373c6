/*
 * Adds nothing to TessellatorRenderEvent; all its behaviour is inherited.
 */
package app.linkage;

public class TessellatorEventSub extends TessellatorRenderEvent {
    public TessellatorEventSub(Object render) {
        super(render);
    }
}
