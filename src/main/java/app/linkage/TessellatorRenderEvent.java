/*
 * Base for render events that wrap a block and a fresh Sampler. When the XrayModule is enabled,
 * the block is not hidden and the sampler reports playing, fire sets the grid cell to 255, 255,
 * 255 with the module's opacity, then completes normally.
 */
package app.linkage;

public class TessellatorRenderEvent extends Event2 {
    private final Sampler tessellator;
    private final Item block;
    private static Widget3[] cache;

    static {
        if (getCache() != null) setCache(new Widget3[2]);
    }

    public TessellatorRenderEvent(Object block) {
        this.block = new Item(block);
        // Each event creates its own Sampler through Sampler.create.
        tessellator = Sampler.create();
    }

    public static void setCache(Widget3[] cache) {
        TessellatorRenderEvent.cache = cache;
    }

    public static Widget3[] getCache() {
        return cache;
    }

    public Item getBlock() {
        return block;
    }

    @Override
    public boolean fire() {
        XrayModule xray = AppController2.instance.getModules().getModule(XrayModule.class);

        if (xray.isEnabled() && !xray.isBlockHidden(block) && tessellator.isPlaying()) {
            tessellator.setGridCell(255, 255, 255, xray.getOpacity());
        }
        return super.fire();
    }

    public Sampler getTessellator() {
        return tessellator;
    }
}
