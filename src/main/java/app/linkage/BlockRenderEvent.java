/*
 * Wraps a block and, only while the XrayModule is enabled, passes the event to it before the base
 * fire; otherwise it goes straight to the base fire.
 */
package app.linkage;

public class BlockRenderEvent extends Event2 {

    private final Item block;

    public BlockRenderEvent(Object block) {
        this.block = new Item(block);
    }

    public Item getBlock() {
        return block;
    }

    @Override
    public boolean fire() {
        if (!AppController2.instance.getModules().isModuleEnabled(XrayModule.class)) return super.fire();

        AppController2.instance.getModules().getModule(XrayModule.class).onEvent(this);
        return super.fire();
    }
}
