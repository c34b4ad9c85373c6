/*
 * Passes a block and its wrapped render-blocks object to the XrayModule, whether or not it is
 * enabled, then completes through the base fire.
 */
package app.linkage;

public class RenderBlocksEvent extends Event2 {
    private Option renderBlocks;
    private Item block;

    public RenderBlocksEvent(Object renderBlocks, Object block) {
        this.renderBlocks = new Option(renderBlocks);
        this.block = new Item(block);
    }

    public Item getBlock() {
        return block;
    }

    @Override
    public boolean fire() {
        AppController2.instance.getModules().getModule(XrayModule.class).onEvent(this);
        return super.fire();
    }

    public Option getRenderBlocks() {
        return renderBlocks;
    }
}
