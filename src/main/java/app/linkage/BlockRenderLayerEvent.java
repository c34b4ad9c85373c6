/*
 * Lets the XrayModule, while it is enabled, choose a block's layer by calling setShouldRender.
 * Callers then read getBlockLayer, which returns the handle from LocaleHandle.getLocaleDefault
 * when the flag is true and from getLocaleCurrent otherwise.
 */
package app.linkage;

public class BlockRenderLayerEvent extends Event2 {
    private final Item block;
    private boolean shouldRender;
    private static String[] cache;

    static {
        if (getCache() != null) setCache(new String[2]);
    }

    public BlockRenderLayerEvent(Object block) {
        this.block = new Item(block);
    }

    public static void setCache(String[] cache) {
        BlockRenderLayerEvent.cache = cache;
    }

    public static String[] getCache() {
        return cache;
    }

    public Item getBlock() {
        return block;
    }

    @Override
    public boolean fire() {
        // While the module is disabled the flag keeps its current value, false for a new event, so
        // getBlockLayer yields the getLocaleCurrent handle.
        if (!AppController2.instance.getModules().isModuleEnabled(XrayModule.class)) return super.fire();

        AppController2.instance.getModules().getModule(XrayModule.class).onEvent(this);
        return super.fire();
    }

    public void setShouldRender(boolean shouldRender) {
        this.shouldRender = shouldRender;
    }

    public Object getBlockLayer() {
        return shouldRender ? LocaleHandle.getLocaleDefault().getHandle() : LocaleHandle.getLocaleCurrent().getHandle();
    }
}
