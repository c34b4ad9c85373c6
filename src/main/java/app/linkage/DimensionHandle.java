/*
 * Wraps a handle; getRoot builds a new wrapper on every call from IndyBootstrap3's default for the
 * context's root.
 */
package app.linkage;

public class DimensionHandle extends Flags {

    public DimensionHandle(Object h) {
        super(h);
    }
    public static DimensionHandle getRoot() {
        return new DimensionHandle(IndyBootstrap3.invokeDefaultOf(AppContext.getInstance().root));
    }

}
