/*
 * Behaves exactly as BlockRenderLayerEvent for the same block; fire defers straight to it.
 */
package app.linkage;

public class ShouldRenderEvent extends BlockRenderLayerEvent {
    public ShouldRenderEvent(Object block) {
        super(block);
    }

    @Override
    public boolean fire() {
        return super.fire();
    }
}
