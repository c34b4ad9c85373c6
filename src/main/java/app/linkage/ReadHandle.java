/*
 * Wraps a handle; getDefault wraps the value CallSiteBootstrap peeks from valueTable, freshly on
 * each call.
 */
package app.linkage;

public class ReadHandle extends Flags {

    public ReadHandle(Object h) {
        super(h);
    }
    public static ReadHandle getDefault() {
        return new ReadHandle(CallSiteBootstrap.peekValue(AppContext.getInstance().valueTable));
    }

}
