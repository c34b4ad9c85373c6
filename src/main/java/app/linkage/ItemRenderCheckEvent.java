/*
 * Lets the XrayModule inspect a block render request made of two objects and coordinates. If the
 * module leaves the event cancelled, the block is rendered through the store's block renderer with
 * 1.0F for each of the last three arguments, and the renderer's answer is kept for isResult.
 */
package app.linkage;

public class ItemRenderCheckEvent extends Event2 {
    private Object entityA;
    private Object entityB;
    private int x;
    private int y;
    private int z;
    private boolean result;

    public ItemRenderCheckEvent(Object entityA, Object entityB, int x, int y, int z) {
        this.entityA = entityA;
        this.entityB = entityB;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    @Override
    public boolean fire() {
        AppController2.instance.getModules().getModule(XrayModule.class).onEvent(this);
        if (isCancelled()) {
            result = AppController2.instance.getStore().worldRenderer.blockRenderer.renderBlock(entityA, entityB, x, y, z, 1.0F, 1.0F, 1.0F);
        }
        return super.fire();
    }

    public boolean isResult() {
        // False unless the render call ran.
        return result;
    }
}
