package app.linkage;

/**
 * The bridge registry: one instance of each bridge the wrappers read through, made when the
 * registry is first asked for. A wrapper passes its table and its handle to the bridge's static
 * forwarders (e.g. {@code CallSiteBootstrap.peekValue(AppContext.getInstance().valueTable)}).
 */
public class AppContext {

    /** Motion state of entities. */
    public final HandleAccessor2 state;
    /** The value read by ReadHandle. */
    public final CallSiteBootstrap valueTable;
    /** The root read by DimensionHandle. */
    public final IndyBootstrap3 root;
    /** The float values and dimension read by ValueHandle. */
    public final HandleLinker2 floatTable;

    private AppContext() {
        state = new HandleAccessor2();
        valueTable = new CallSiteBootstrap();
        root = new IndyBootstrap3();
        floatTable = new HandleLinker2();
    }

    /**
     * The registry of the running client, kept in {@link Flags#current} (ShutdownThread clears it);
     * made with its bridges on the first call after that (a bridge that cannot link fails the call).
     */
    public static synchronized AppContext getInstance() {
        if (Flags.current == null) {
            Flags.current = new AppContext();
        }
        return Flags.current;
    }
}
