/*
 * Carries a block and its render layer, both wrapped, to the XrayModule, which may set the render
 * flag that callers read back through shouldRender after firing.
 */
package app.linkage;

public class BlockLayerEvent extends Event2 {
    private final Item block;
    private final LocaleHandle layer;
    /**
     * Defaults to false until a handler calls setShouldRender.
     */
    private boolean renderFlag;

    public BlockLayerEvent(Object block, Object layer) {
        this.block = new Item(block);
        this.layer = new LocaleHandle(layer);
    }

    public Item getBlock() {
        return block;
    }

    @Override
    public boolean fire() {
        // The module is called whether or not it is enabled.
        AppController2.instance.getModules().getModule(XrayModule.class).onEvent(this);
        return super.fire();
    }

    public LocaleHandle getEnumWorldBlockLayer() {
        return layer;
    }

    public boolean shouldRender() {
        return renderFlag;
    }

    public void setShouldRender(boolean shouldRender) {
        this.renderFlag = shouldRender;
    }
}
