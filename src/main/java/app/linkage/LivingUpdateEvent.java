/*
 * Adds nothing to TessellatorRenderEvent and passes the living entity as its block.
 */
package app.linkage;

public class LivingUpdateEvent extends TessellatorRenderEvent {
    public LivingUpdateEvent(Object entityLiving) {
        super(entityLiving);
    }
}
