/*
 * Common base for events that keep a raw target and a type code, plus a static Widget3 array
 * shared by all instances, created with five slots at class load when none is set.
 */
package app.linkage;

public class BlockRenderBase extends Event2 {
    protected Object target;
    private static Widget3[] cache;

    static {
        if (getCache() == null) setCache(new Widget3[5]);
    }

    public BlockRenderBase(Object target, int type) {
        // type is a field inherited from Event2.
        this.type = type;
        this.target = target;
    }

    public static void setCache(Widget3[] cache) {
        BlockRenderBase.cache = cache;
    }

    public static Widget3[] getCache() {
        return cache;
    }
}
