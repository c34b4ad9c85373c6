/*
 * Keeps six concurrent maps of FontRenderer2 objects keyed by integer size and creates each
 * renderer the first time its size is asked for, building it from one of three byte arrays or from
 * a decoded string. Requests are routed by size, a boolean flag, the Variant in the font settings
 * and the state of Registry.current. The static half resolves members lazily: each small helper
 * links a CallSite once into a slot of a shared AtomicReferenceArray and then invokes its target.
 * The bootstrap installs a MutableCallSite whose first call reaches invokeLinked, which decodes a
 * long descriptor into a Field or Method through the linkedValues and linkedNames tables, builds a
 * MethodHandle and retargets the site. initHandles must run before any path that builds renderers
 * from primaryData, secondaryData or tertiaryData, because those fields stay null until it runs.
 */
package app.linkage;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Caches text renderers by size and resolves encoded member references.
 */
public class MethodHandleCache {

    // Decoded when the instance is created; not read afterwards
    private final String label = decodeLabel(2684, 514463262193950L);

    // Cached text renderers indexed either by font size or by scaled size
    private final ConcurrentMap<Integer, app.linkage.FontRenderer2> defaultHandles = new ConcurrentHashMap<>();
    /**
     * Written and read only by cachedHandleFor when the flag is false; defaultHandles and
     * fallbackHandles belong to cachedHandle, which picks between them by the same flag.
     */
    private final ConcurrentMap<Integer, app.linkage.FontRenderer2> plainHandles = new ConcurrentHashMap<>();
    /**
     * Filled only by scaledHandle, keyed by the size after both scaling steps rather than by the
     * requested factor.
     */
    private final ConcurrentMap<Integer, app.linkage.FontRenderer2> scaledHandles = new ConcurrentHashMap<>();
    /**
     * Filled only by directHandle; every entry here is built from tertiaryData, whatever flag the
     * caller passed.
     */
    private final ConcurrentMap<Integer, app.linkage.FontRenderer2> directHandles = new ConcurrentHashMap<>();
    /**
     * Used by cachedHandle when the flag is true, for renderers built from a decoded name rather
     * than a byte array.
     */
    private final ConcurrentMap<Integer, app.linkage.FontRenderer2> fallbackHandles = new ConcurrentHashMap<>();
    /**
     * The flag-true counterpart of plainHandles in cachedHandleFor; its renderers are built from
     * secondaryData.
     */
    private final ConcurrentMap<Integer, app.linkage.FontRenderer2> altHandles = new ConcurrentHashMap<>();
    
    // Data used to initialize text renderers
    byte[] primaryData;
    /**
     * Read by cachedHandleFor when the flag is true; null until initHandles assigns it.
     */
    byte[] secondaryData;
    /**
     * Read only by directHandle; null until initHandles assigns it.
     */
    byte[] tertiaryData;
    
    /**
     * Static and therefore shared by every instance; this class only reads it through
     * getHandleSlots and replaces it through setHandleSlots.
     */
    private static Component2[] handleSlots;

    /**
     * One entry per descriptor index. An entry starts as a String and is replaced by the resolved
     * Class, Method or Field the first time it is resolved, so later lookups return the cached
     * object. Eight entries, so a descriptor whose index is 8 or more fails with an array index
     * exception.
     */
    private static final Object[] linkedValues = new Object[8];
    /**
     * Holds the decoded spec text for each index, written by decodeIndex; a non-null entry tells
     * decodeIndex that decoding is already done for that index.
     */
    private static final String[] linkedNames = new String[8];

    static {
        // Both tables are declared above this block, so their arrays already exist when
        // initConstants fills them.
        initConstants();
        // The replacement array of two is installed only when an array is already present at this
        // point.
        if ( getHandleSlots() != null )
            setHandleSlots( new Component2[2] );
    }

    /**
     * Returns the size-16 handle.
     */
    public app.linkage.FontRenderer2 sizedHandle( boolean jframe ) {
        // The size is fixed at 16; only the flag is passed through, and selectHandle decides which
        // cache or variant applies.
        return selectHandle( 16, jframe );
    }

    /**
     * Returns the standard-sized handle.
     */
    public app.linkage.FontRenderer2 defaultHandle() {
        // Same result as selectHandle(16, false).
        return sizedHandle( false );
    }

    /**
     * Returns the size-12 handle.
     */
    public app.linkage.FontRenderer2 mainHandle() {
        // Fixed size 12 with the flag false, routed through selectHandle like the other fixed
        // sizes.
        return selectHandle( 12, false );
    }

    /**
     * Returns a handle scaled relative to the standard size.
     */
    public app.linkage.FontRenderer2 scaledMainHandle( double scaleFactor, boolean jframe ) {
        // Truncates twice: the base size 16 times the factor becomes an int before the display
        // scale is applied. For example, a factor of 1.3 gives 20.8, truncated to 20; with a
        // display scale of 1.5 that becomes 30.0 and then 30.
        int size = (int) ( (int) ( 16 * scaleFactor ) * AppController2.instance.getDisplay().getScale() );
        return selectHandle( size, false );
    }

    /**
     *  Returns a scaled handle, same as scaledMainHandle with the flag set.
     */
    
    public app.linkage.FontRenderer2 scaledAltHandle( double scaleFactor ) {
        // Only adds the true flag; size computation and routing are those of scaledMainHandle.
        return scaledMainHandle( scaleFactor, true );
    }

    /**
     * Returns a cached scaled handle built from a decoded name.
     */
    public app.linkage.FontRenderer2 scaledHandle( double scaleFactor, boolean jframe ) {
        // Same two-step truncation as scaledMainHandle, so a factor of 1.5 with a display scale of
        // 2 gives 24 and then 48, and 48 becomes the key.
        int scaledSize = (int) ( (int) ( 16 * scaleFactor ) * AppController2.instance.getDisplay().getScale() );
        if ( !scaledHandles.containsKey( scaledSize ) ) {
        	// Unlike the byte-array caches, this renderer is built from a decoded name; the name
        	// helper links its call site on its first use.
        	app.linkage.FontRenderer2 handle = new app.linkage.FontRenderer2( decodeScaledName(2690, 514463262193950L), scaledSize );
            scaledHandles.put( scaledSize, handle );
            return handle;
        } else {
            return scaledHandles.get( scaledSize );
        }
    }

    /**
     * Returns the shared slot array.
     */
    public static Component2[] getHandleSlots() {
        // Returns the static array itself, so callers see and can change the same array every
        // instance sees.
        return handleSlots;
    }

    /**
     * Selects a handle by size according to the current state and variant.
     */
    public app.linkage.FontRenderer2 selectHandle( int size, boolean jframe ) {
        // When a registry object exists and is not active, the settings are ignored and the
        // name-based cache is used; a null registry skips this branch.
        if ( Registry.current != null && !Registry.current.isActive() ) {
            return cachedHandle( size, jframe );
        }
        // Read on every call, so a changed setting takes effect on the next request without
        // clearing any cache.
        Variant variant = AppController2.instance.getSettings().getFontSettings().getVariant();
        if ( variant != null ) {
            // A non-null variant decides which of the caches serves the size.
            return handleForMode( variant, size, jframe );
        }
        // With no variant set, the request falls to the byte-array caches, keyed by the flag.
        return cachedHandleFor( size, jframe );
    }

    /**
     * Replaces the shared slot array.
     */
    public static void setHandleSlots( Component2[] slots ) {
        // Replaces the shared static reference; existing holders of the old array keep their copy.
        handleSlots = slots;
    }

    /**
     * Returns a scaled handle for the given variant.
     */
    public app.linkage.FontRenderer2 selectScaledHandle( Variant variant, float scale, boolean jframe ) {
        // Uses the same two-step truncation as the double-based methods, but with a float factor,
        // and goes straight to handleForMode without checking the registry.
        int scaledSize = (int) ( (int) ( 16 * scale ) * AppController2.instance.getDisplay().getScale() );
        return handleForMode( variant, scaledSize, jframe );
    }

    /**
     * Returns the cached handle built from the tertiary data at the given size.
     */
    private app.linkage.FontRenderer2 directHandle( int size ) {
        // The size alone is the key; calling this before initHandles builds a renderer from a null
        // array.
        if ( !directHandles.containsKey( size ) ) {
        	app.linkage.FontRenderer2 handle = new app.linkage.FontRenderer2( tertiaryData, size );
            directHandles.put( size, handle );
            return handle;
        } else {
            return directHandles.get( size );
        }
    }

    /**
     * Selects a handle by scaled size with the flag set.
     */
    public app.linkage.FontRenderer2 fallbackScaledHandle( double scaleFactor, boolean jframe ) {
        // Same size formula as scaledMainHandle, but selectHandle is called with the flag true.
        int size = (int) ( (int) ( 16 * scaleFactor ) * AppController2.instance.getDisplay().getScale() );
        return selectHandle( size, true );
    }

    /**
     * Decodes the renderer data and fills the caches at the standard sizes.
     */
    public void initHandles() {
        // Each key is decoded first and then passed, with the same fixed long, to its byte loader;
        // the three pairs link separate call-site cells, so each helper resolves independently the
        // first time initHandles runs.
        primaryData = loadPrimaryBytes(decodePrimaryKey(2685, 514463262193950L), 425190516421590L);
        secondaryData = loadSecondaryBytes(decodeSecondaryKey(2686, 514463262193950L), 425190516421590L);
        tertiaryData = loadTertiaryBytes(decodeTertiaryKey(2687, 514463262193950L), 425190516421590L);
        // Warms the byte-array caches at 16, 14 and 12 for both flags, so later default-size
        // requests find ready renderers.
        cachedHandleFor( 16, false );
        cachedHandleFor( 14, false );
        cachedHandleFor( 12, false );
        cachedHandleFor( 16, true );
        cachedHandleFor( 14, true );
        cachedHandleFor( 12, true );
        // Warms the name-based caches at 16, 14 and 12 with the flag false and at 16 and 12 with
        // the flag true; size 14 with the flag true is built only on first request.
        cachedHandle( 16, false );
        cachedHandle( 14, false );
        cachedHandle( 12, false );
        cachedHandle( 16, true );
        cachedHandle( 12, true );
    }

    /**
     * Caches or initializes a handle depending on the jframe flag.
     */
    private app.linkage.FontRenderer2 cachedHandleFor( int size, boolean jframe ) {
    	// The flag chooses the map and the source array together, so a renderer built from
    	// secondaryData is never stored in plainHandles.
    	ConcurrentMap<Integer, app.linkage.FontRenderer2> map = jframe ? altHandles : plainHandles;
        if ( !map.containsKey( size ) ) {
        	app.linkage.FontRenderer2 handle = new app.linkage.FontRenderer2( jframe ? secondaryData : primaryData, size );
            map.put( size, handle );
            return handle;
        } else {
            return map.get( size );
        }
    }

    /**
     * Returns a handle appropriate for the variant.
     */
    public app.linkage.FontRenderer2 handleForMode( Variant variant, int size, boolean jframe ) {
        if ( variant != null ) {
            // The variant's ordinal is mapped through FontOrdinalMap.ordinals; results 1, 3 and 2
            // pick the byte-array caches, the tertiaryData cache and the name-based caches, and
            // any other result leaves the switch.
            switch ( FontOrdinalMap.ordinals[variant.ordinal()] ) {
            case 1:
                return cachedHandleFor( size, jframe );
            case 3:
                return directHandle( size );
            case 2:
                return cachedHandle( size, jframe );
            }
        }
        // Reached for a null variant or an unmatched mapping; selectHandle then reapplies the
        // registry check and the variant from settings.
        return selectHandle( size, jframe );
    }

    /**
     * Returns a handle from the primary or fallback cache, by size.
     */
    private app.linkage.FontRenderer2 cachedHandle( int size, boolean jframe ) {
    	// Flag true pairs fallbackHandles with decodeDefaultName, and flag false pairs
    	// defaultHandles with decodeAltName.
    	ConcurrentMap<Integer, app.linkage.FontRenderer2> map = jframe ? fallbackHandles : defaultHandles;
        if ( !map.containsKey( size ) ) {
        	app.linkage.FontRenderer2 handle = new app.linkage.FontRenderer2( jframe ? decodeDefaultName(2688, 514463262193950L) : decodeAltName(2689, 514463262193950L), size );
            map.put( size, handle );
            return handle;
        } else {
            return map.get( size );
        }
    }

    /**
     * Lazily linked call sites and handles, one per cell.
     */
    
    private static final class CallSiteCell {
        /**
         * Twelve slots, each owned by one helper: 0, 2, 3, 4, 6, 8 and 10 hold string-decoding
         * call sites, 5, 7 and 9 hold byte-decoding call sites, 1 holds the bootstrap handle and
         * 11 holds the handle for invokeLinked.
         */
        static final AtomicReferenceArray<CallSiteCell> cells =
                new AtomicReferenceArray<>(12);

        final Object value;
        final LinkageError error;

        CallSiteCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet installs a cell only into an empty slot and the slot is then read back, so
         * racing threads all end up with whichever cell landed first; a losing thread's value, or
         * its error, is dropped.
         */
        static CallSiteCell keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallSiteCell(value, error));
            return cells.get(cell);
        }

        /**
         * A cell that stored a failure rethrows the same error on every call, so a failed link is
         * never retried.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Calls the bootstrap with the lookup, name and type, then requires a CallSite whose
         * target type equals arguments[2], the requested MethodType. Errors pass through
         * unchanged; any other throwable is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof java.lang.invoke.CallSite)) {
                    throw new ClassCastException();
                }
                if (!((java.lang.invoke.CallSite) made).getTarget().type()
                        .equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Requires a bootstrap with at least two parameters whose first is a Lookup; its result
         * goes through an identity handle of the Class in arguments[2], which casts it to that
         * class.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0)
                        != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2])
                        .invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Turns a reflective exception into a LinkageError: a cause that is already a LinkageError
         * is returned as is; otherwise the last matching check wins among IllegalAccessError,
         * NoSuchMethodError and NoSuchFieldError, with IncompatibleClassChangeError for any other
         * type. The new error's cause is the original cause, or the exception itself when there is
         * none.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
                error = new IllegalAccessError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(thrown.getMessage());
            }
            error.initCause(thrown.getCause() == null
                    ? thrown : thrown.getCause());
            return error;
        }

        /**
         * The unchecked cast lets a checked Throwable leave without being declared; the
         * RuntimeException return type only lets callers write throw pass(e), and the method never
         * returns normally.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    /**
     * Links cell 0 on first use through bootstrapHandle, with type (int, long) String, then calls
     * the target. invokeExact needs the cast to String and the int and long argument types to
     * match the site type exactly, or it throws WrongMethodTypeException.
     */
    private static String decodeLabel(int objectOffset, long scrambleKey) {
        CallSiteCell linked = CallSiteCell.cells.get(0);
        if (linked == null) {
            try {
                // A LinkageError from bootstrapHandle or from site is stored in cell 0, so later
                // calls rethrow it instead of linking again.
                linked = CallSiteCell.keep(0,
                        CallSiteCell.site(
                        bootstrapHandle(), MethodHandles.lookup(),
                        "", decodeType()),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(0, null, error);
            }
        }
        try {
            // Errors from the decoder itself, checked ones included, are rethrown unchanged
            // through pass.
            return (String) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(objectOffset, scrambleKey);
        } catch (Throwable e) {
            throw CallSiteCell.pass(e);
        }
    }

    /**
     * Cached in cell 1; a reflective failure is converted by failure before storing, so every
     * later caller gets the same LinkageError.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteCell linked = CallSiteCell.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(1, MethodHandles.lookup().findStatic(MethodHandleCache.class, "",
                        bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteCell.keep(1, null,
                        CallSiteCell.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * The standard bootstrap shape of Lookup, String and MethodType returning CallSite, matching
     * the signature of bootstrap below.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = { MethodHandles.Lookup.class, String.class, MethodType.class };
        MethodType descriptor = MethodType.methodType(CallSite.class, parameters);
        return descriptor;
    }

    /**
     * The call-site type for every integer-and-long string decoder; site checks the linked target
     * against it.
     */
    private static MethodType decodeType() {
        Class<?>[] parameters = { int.class, long.class };
        MethodType descriptor = MethodType.methodType(String.class, parameters);
        return descriptor;
    }

    /**
     * Returns a scaled handle name decoded from obfuscated string.
     */
    private static String decodeScaledName(int objectOffset, long scrambleKey) {
        // Same lazy linking as decodeLabel but in cell 2, so this decoder links independently of
        // the others.
        CallSiteCell linked = CallSiteCell.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(2,
                        CallSiteCell.site(
                        bootstrapHandle(), MethodHandles.lookup(),
                        "", decodeType()),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(2, null, error);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(objectOffset, scrambleKey);
        } catch (Throwable e) {
            throw CallSiteCell.pass(e);
        }
    }

    /**
     * Returns the default handle name decoded from obfuscated string.
     */
    private static String decodeDefaultName(int objectOffset, long scrambleKey) {
        // Cell 3; scaledHandle does not use it, only cachedHandle when the flag is true.
        CallSiteCell linked = CallSiteCell.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(3,
                        CallSiteCell.site(
                        bootstrapHandle(), MethodHandles.lookup(),
                        "", decodeType()),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(3, null, error);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(objectOffset, scrambleKey);
        } catch (Throwable e) {
            throw CallSiteCell.pass(e);
        }
    }

    /**
     * Returns the alternate handle name decoded from obfuscated string.
     */
    private static String decodeAltName(int objectOffset, long scrambleKey) {
        // Cell 4; used by cachedHandle when the flag is false.
        CallSiteCell linked = CallSiteCell.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(4,
                        CallSiteCell.site(
                        bootstrapHandle(), MethodHandles.lookup(),
                        "", decodeType()),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(4, null, error);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(objectOffset, scrambleKey);
        } catch (Throwable e) {
            throw CallSiteCell.pass(e);
        }
    }

    /**
     * Decodes the primary data bytes.
     */
    private static byte[] loadPrimaryBytes(String token, long scrambleKey) {
        // Cell 5, linked with the string-and-long byte type rather than decodeType; the token
        // passed in is the key decoded by decodePrimaryKey.
        CallSiteCell linked = CallSiteCell.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(5,
                        CallSiteCell.site(
                        bootstrapHandle(), MethodHandles.lookup(),
                        "", byteDecodeType()),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(5, null, error);
            }
        }
        try {
            return (byte[]) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(token, scrambleKey);
        } catch (Throwable e) {
            throw CallSiteCell.pass(e);
        }
    }

    /**
     * The call-site type for the three byte loaders; it differs from decodeType in its first
     * parameter and its return type.
     */
    private static MethodType byteDecodeType() {
        Class<?>[] parameters = { String.class, long.class };
        MethodType descriptor = MethodType.methodType(byte[].class, parameters);
        return descriptor;
    }

    /**
     * Cell 6; initHandles calls it just before loadPrimaryBytes and passes its result on as the
     * token.
     */
    private static String decodePrimaryKey(int objectOffset, long scrambleKey) {
        CallSiteCell linked = CallSiteCell.cells.get(6);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(6,
                        CallSiteCell.site(
                        bootstrapHandle(), MethodHandles.lookup(),
                        "", decodeType()),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(6, null, error);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(objectOffset, scrambleKey);
        } catch (Throwable e) {
            throw CallSiteCell.pass(e);
        }
    }

    /**
     * Decodes the secondary data bytes.
     */
    private static byte[] loadSecondaryBytes(String token, long scrambleKey) {
        // Cell 7, the byte loader for secondaryData.
        CallSiteCell linked = CallSiteCell.cells.get(7);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(7,
                        CallSiteCell.site(
                        bootstrapHandle(), MethodHandles.lookup(),
                        "", byteDecodeType()),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(7, null, error);
            }
        }
        try {
            return (byte[]) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(token, scrambleKey);
        } catch (Throwable e) {
            throw CallSiteCell.pass(e);
        }
    }

    /**
     * Cell 8, supplying the token for loadSecondaryBytes.
     */
    private static String decodeSecondaryKey(int objectOffset, long scrambleKey) {
        CallSiteCell linked = CallSiteCell.cells.get(8);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(8,
                        CallSiteCell.site(
                        bootstrapHandle(), MethodHandles.lookup(),
                        "", decodeType()),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(8, null, error);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(objectOffset, scrambleKey);
        } catch (Throwable e) {
            throw CallSiteCell.pass(e);
        }
    }

    /**
     * Decodes the tertiary data bytes.
     */
    private static byte[] loadTertiaryBytes(String token, long scrambleKey) {
        // Cell 9, the byte loader for tertiaryData.
        CallSiteCell linked = CallSiteCell.cells.get(9);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(9,
                        CallSiteCell.site(
                        bootstrapHandle(), MethodHandles.lookup(),
                        "", byteDecodeType()),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(9, null, error);
            }
        }
        try {
            return (byte[]) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(token, scrambleKey);
        } catch (Throwable e) {
            throw CallSiteCell.pass(e);
        }
    }

    /**
     * Cell 10, supplying the token for loadTertiaryBytes.
     */
    private static String decodeTertiaryKey(int objectOffset, long scrambleKey) {
        CallSiteCell linked = CallSiteCell.cells.get(10);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(10,
                        CallSiteCell.site(
                        bootstrapHandle(), MethodHandles.lookup(),
                        "", decodeType()),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(10, null, error);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(objectOffset, scrambleKey);
        } catch (Throwable e) {
            throw CallSiteCell.pass(e);
        }
    }
    
    /**
     * The site starts with a target that forwards into invokeLinked. For a site type of (int,
     * long) String, the collector has Lookup, MutableCallSite, String, MethodType and then two
     * Object parameters; inserting the first four leaves (Object, Object) Object, and the explicit
     * cast adapts that to (int, long) String.
     */
    private static CallSite bootstrap(MethodHandles.Lookup caller, String name, MethodType type) {
        MutableCallSite site = new MutableCallSite(type);

        try {
            // Get the base invoke method handle
            MethodHandle invoker = invokeBootstrapHandle();

            // Collect all arguments as Object[]
            MethodHandle collector = invoker.asCollector(Object[].class, type.parameterCount());

            // Bind caller, site, name, type
            MethodHandle bound = MethodHandles.insertArguments(collector, 0, caller, site, name, type);

            // Cast to final method type
            MethodHandle finalTarget = MethodHandles.explicitCastArguments(bound, type);

            // The target is set before the site is returned, so the first call through the site
            // already reaches invokeLinked.
            site.setTarget(finalTarget);
            return site;

        } catch (Exception e) {
            // Wraps any failure with the site name and type so the failing link can be identified
            // from the message.
            throw new RuntimeException("" + " : " + name + " : " + type.toString(), e);
        }
    }

    /**
     * Builds a method handle for the field or method encoded in the descriptor.
     */
    private static MethodHandle linkHandle(MethodHandles.Lookup caller, MutableCallSite site, String name, MethodType type, long desc) {
        // The first character of the site name selects the operation: four characters pick field
        // getter, setter, static getter or static setter, 'à' picks a virtual method, 'P' a static
        // method, and any other character a special invocation.
        char op = name.charAt(0);
       
        Field field = null;
        Method method = null;
        MethodHandle handle;
        
        try {
            if ( op == 'È' || op == 'Ý' || op == 'Ó' || op == 'Æ' ) {

                // A field descriptor is resolved to a Field first, and its owner, name and type
                // then drive the lookup, so the handle matches the declared field exactly.
                field = resolveField(desc);
                Class owner = field.getDeclaringClass();
                String fieldName = field.getName();
                Class fieldType = field.getType();
                if ( op == 'È' ) {
                    handle = caller.findGetter(owner, fieldName, fieldType);
                } else if ( op == 'Ý' ) {
                    handle = caller.findSetter(owner, fieldName, fieldType);
                } else if ( op == 'Ó' ) {
                    handle = caller.findStaticGetter(owner, fieldName, fieldType);
                } else {
                    handle = caller.findStaticSetter(owner, fieldName, fieldType);
                }
                
            } else {
                method = resolveMethod(desc);
                Class owner = method.getDeclaringClass();
                String methodName = method.getName();
                // The method type is rebuilt from the resolved Method's return and parameter
                // types, so it has no trailing long.
                MethodType descriptor = MethodType.methodType(method.getReturnType(), method.getParameterTypes());

                if ( op == 'à' ) {
                    handle = caller.findVirtual(owner, methodName, descriptor);
                } else if ( op == 'P' ) {
                    handle = caller.findStatic(owner, methodName, descriptor);
                } else {
                    // Uses the owner as its own special caller, so the call binds to the owner's
                    // implementation.
                    handle = caller.findSpecial(owner, methodName, descriptor, owner);
                }
            }
            // Drop the trailing long descriptor argument
            return MethodHandles.dropArguments(handle, type.parameterCount() - 1, long.class);
        } catch (Exception e) {
            // Names the field or method that was found, or null when resolution failed before
            // either was set, followed by the exception text; the exception is not attached as a
            // cause.
            StringBuilder msg = new StringBuilder();
            msg.append(e.getClass().getName()).append(" : ")
                    .append(field != null ? field.toString() : method != null ? method.toString() : " null ")
                    .append(" : ").append(e.toString());
            throw new RuntimeException(msg.toString());
        }
    }

    /**
     * Runs once per site: the trailing argument of the first call is the boxed descriptor, which
     * is resolved, installed as the new target and then used to finish this first call.
     */
    private static Object invokeLinked(MethodHandles.Lookup caller, MutableCallSite site, String name, MethodType type, Object[] parameters) {
        try {
            long desc = (Long) parameters[parameters.length - 1];
            MethodHandle handle = linkHandle(caller, site, name, type, desc);

            // Adapts the resolved handle to the exact site type, so later calls skip this method
            // and reach the member directly.
            MethodHandle finHandle = MethodHandles.explicitCastArguments(handle, type);
            site.setTarget(finHandle);

            Object[] args = (Object[]) parameters;
            // Spreads all collected arguments, the trailing descriptor included, which the dropped
            // long parameter absorbs.
            MethodHandle collector = handle.asSpreader(Object[].class, args.length);
            return collector.invoke(args);

        } catch (Throwable e) {
            // Rethrows whatever linking or the first call threw without wrapping it.
            throw rethrow(e);
        }
    }

    /**
     * Cell 11; its handle has the invokeType shape and is the target that bootstrap collects
     * arguments into.
     */
    private static MethodHandle invokeBootstrapHandle() {
        CallSiteCell linked = CallSiteCell.cells.get(11);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(11,
                        MethodHandles.lookup().findStatic(MethodHandleCache.class, "",
                        invokeType()), null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteCell.keep(11, null,
                        CallSiteCell.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(11, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Mirrors the parameter list of invokeLinked: lookup, site, name, type and the collected
     * argument array.
     */
    private static MethodType invokeType() {
        Class<?>[] parameters = {
            MethodHandles.Lookup.class,
            MutableCallSite.class,
            String.class,
            MethodType.class,
            Object[].class
        };
        MethodType descriptor = MethodType.methodType(Object.class, parameters);
        return descriptor;
    }

    /**
     * Fills the lookup tables with their initial entries.
     */
    private static void initConstants() {
        // Entry 4 starts as an already resolved Class with its name preset, so decodeIndex returns
        // early for it and resolveClass returns the Class directly; the other seven entries start
        // as strings.
        Object[] values = linkedValues;
        values[0] = "";
        values[1] = "";
        values[2] = "";
        values[3] = "";
        values[4] = int.class;
        linkedNames[4] = "java/lang/Integer";
        values[5] = "";
        values[6] = "";
        values[7] = "";
    }

    /**
     * Parses a decoded spec whose parts end in character 8: an owner descriptor in base 36, the
     * method name, then type descriptors each followed by a separator, the last one being the
     * return type. The resolved Method replaces the spec in linkedValues.
     */
    private static Method resolveMethod(long desc) {
        int entry = decodeIndex(desc);

        Object data = linkedValues[entry];

        if (data instanceof String) {
            String spec = linkedNames[entry];

            // indexOf with the int 8 looks for the character with code 8, the separator between
            // parts.
            int start = spec.indexOf(8);
            String ownerName = spec.substring(0, start);

            // The owner is itself a base-36 descriptor and is resolved recursively through
            // decodeIndex and resolveClass.
            Class owner = resolveClass(Long.parseLong(ownerName, 36));
            start++;

            int next = spec.indexOf(8, start);
            String methodName = spec.substring(start, next);

            // Count the type entries following the name; the last one is the return type
            int count = -1;
            int scan = next;
            // Counts the separators after the name. For a spec ending in name, then A, B and R
            // each followed by a separator, the loop finds three and stops at -1, giving three
            // type entries and two parameters.
            do {
                count++;
                scan++;
            } while ((scan = spec.indexOf(8, scan)) > -1);

            int paramCount = count - 1;
            Class[] parameterTypes = new Class[paramCount];
            Class returnType = null;

            int pos = next + 1;
            for (int i = 0; i < count; i++) {
                int index = spec.indexOf(8, pos);
                String typeName = spec.substring(pos, index);
                // Each parsed type is written to returnType, so after the last pass it holds the
                // return type, while the earlier passes also fill the parameter array.
                returnType = resolveClass(Long.parseLong(typeName, 36));

                if (i < paramCount) {
                    parameterTypes[i] = returnType;
                }
                pos = index + 1;
            }

            // The first pass searches only methods declared on the owner and its superclasses,
            // stopping at java.lang.Object; a null superclass resolves a fixed descriptor and ends
            // the pass.
            Class type = owner;
            while (true) {
                Method method = findDeclaredMethod(type, methodName, returnType, paramCount, parameterTypes);
                if (method != null) {
                    linkedValues[entry] = method;
                    return method;
                }
                if (type.getName().equals("java.lang.Object")) {
                    break;
                }
                if ((type = type.getSuperclass()) == null) {
                    resolveClass(365536533892631L);
                    break;
                }
            }

            // The second pass searches the interfaces of each class in the chain depth-first; when
            // the superclass is null, the walk continues from the class resolved from the fixed
            // descriptor.
            type = owner;
            while (true) {
                Class[] interfaces = type.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; i++) {
                        Method method = findMethodInHierarchy(interfaces[i], methodName, returnType, paramCount, parameterTypes);

                        if (method != null) {
                            linkedValues[entry] = method;
                            return method;
                        }
                    }
                }

                if (type.getName().equals("java.lang.Object")) {
                    break;
                }

                type = type.getSuperclass();
                if (type == null) {
                    type = resolveClass(365536533892631L);
                }
            }
            // Reached only when both passes fail; the message lists the owner, return type, name
            // and parameter types in order.
            StringBuffer msg = new StringBuffer();

            msg.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(methodName).append('(');

            int i = 0;
            while (i < paramCount) {
                String parameterType = parameterTypes[i].getName();
                msg.append(parameterType);

                if (++i < paramCount) {
                    msg.append(", ");
                }
            }
            msg.append(')');

            throw new RuntimeException(msg.toString());
        }
        // Every call after the first returns the cached Method without parsing.
        return (Method) data;
    }

    /**
     * Depth-first: the interface's own declared methods first, then each superinterface
     * recursively; the first match wins and null means none was found.
     */
    private static Method findMethodInHierarchy(Class owner, String name, Class returnType, int paramCount, Class[] parameterTypes) {
        Method method = null;

        if ((method = findDeclaredMethod(owner, name, returnType, paramCount, parameterTypes)) != null) {
            return method;
        }

        Class[] interfaces = owner.getInterfaces();

        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                method = findMethodInHierarchy(interfaces[i], name, returnType, paramCount, parameterTypes);

                if (method != null) {
                    return method;
                }
            }
        }
        return null;
    }

    /**
     * Same unchecked rethrow as pass, used by invokeLinked.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable x) throws T{
        throw (T) x;
    }

    /**
     * The top 18 bits give the table index and bits 42 to 47 select a key. The low 42 bits hold
     * six 7-bit groups, read from the highest group down; each minus the key, modulo 128, gives
     * one step of the mask. A group of 10 with a key of 3 gives 7; a group of 2 with a key of 5
     * gives 125.
     */
    private static int decodeIndex(long desc) {

        int entry = (int) (desc >>> 46);
        // A decoded name or an entry that is no longer a String means the work is done, so the
        // index is returned at once.
        if (linkedNames[entry] != null) {
            return entry;
        }

        Object data = linkedValues[entry];

        if (!(data instanceof String)) {
            return entry;
        }

        int shift = (int) (desc >>> 42 & 63);
        byte key;
        switch (shift) {
        case 0:
            key = 49;
            break;
        case 1:
            key = 7;
            break;
        case 2:
            key = 42;
            break;
        case 3:
            key = 35;
            break;
        case 4:
            key = 34;
            break;
        case 5:
            key = 24;
            break;
        case 6:
            key = 17;
            break;
        case 7:
            key = 59;
            break;
        case 8:
            key = 26;
            break;
        case 9:
            key = 18;
            break;
        case 10:
            key = 9;
            break;
        case 11:
            key = 38;
            break;
        case 12:
            key = 57;
            break;
        case 13:
            key = 11;
            break;
        case 14:
            key = 31;
            break;
        case 15:
            key = 3;
            break;
        case 16:
            key = 36;
            break;
        case 17:
            key = 54;
            break;
        case 18:
            key = 51;
            break;
        case 19:
            key = 40;
            break;
        case 20:
            key = 15;
            break;
        case 21:
            key = 22;
            break;
        case 22:
            key = 61;
            break;
        case 23:
            key = 37;
            break;
        case 24:
            key = 1;
            break;
        case 25:
            key = 32;
            break;
        case 26:
            key = 16;
            break;
        case 27:
            key = 53;
            break;
        case 28:
            key = 30;
            break;
        case 29:
            key = 23;
            break;
        case 30:
            key = 43;
            break;
        case 31:
            key = 44;
            break;
        case 32:
            key = 58;
            break;
        case 33:
            key = 19;
            break;
        case 34:
            key = 20;
            break;
        case 35:
            key = 48;
            break;
        case 36:
            key = 0;
            break;
        case 37:
            key = 14;
            break;
        case 38:
            key = 4;
            break;
        case 39:
            key = 12;
            break;
        case 40:
            key = 6;
            break;
        case 41:
            key = 39;
            break;
        case 42:
            key = 28;
            break;
        case 43:
            key = 45;
            break;
        case 44:
            key = 2;
            break;
        case 45:
            key = 52;
            break;
        case 46:
            key = 10;
            break;
        case 47:
            key = 63;
            break;
        case 48:
            key = 21;
            break;
        case 49:
            key = 41;
            break;
        case 50:
            key = 33;
            break;
        case 51:
            key = 25;
            break;
        case 52:
            key = 56;
            break;
        case 53:
            key = 5;
            break;
        case 54:
            key = 27;
            break;
        case 55:
            key = 46;
            break;
        case 56:
            key = 55;
            break;
        case 57:
            key = 60;
            break;
        case 58:
            key = 8;
            break;
        case 59:
            key = 13;
            break;
        case 60:
            key = 29;
            break;
        case 61:
            key = 62;
            break;
        case 62:
            key = 50;
            break;
        default:
            key = 47;
        }

        // The key stays constant across all six steps.
        byte kprime = key;

        int[] protocolSteps = new int[6];
        int i = 0;
        int maskValue;
        int step;
        while (i < 6) {
            // For i = 0 the shift is 35, taking bits 35 to 41; for i = 5 the shift is 0, taking
            // bits 0 to 6.
            step = (int) (desc >>> 7 * (5 - i) & 127);
            maskValue = step - kprime;
            // Keeps each step within 0 to 127 when the group is smaller than the key.
            if (maskValue < 0) {
                maskValue += 128;
            }
            protocolSteps[i] = maskValue;
            i++;
        }

        char[] chars = ((String) data).toCharArray();

        i = 0;
        while (i < chars.length) {
            step = protocolSteps[i % protocolSteps.length];
            // A zero step ends decoding, leaving the rest of the characters as they were; if the
            // third step is zero, only the first two characters change.
            if (step == 0) {
                break;
            }
            // The six steps repeat cyclically, so the seventh character uses the first step again.
            chars[i] = ((char) (chars[i] ^ step));
            i++;
        }
        // Storing the name makes later calls return at the early check.
        linkedNames[entry] = new String(chars);

        return entry;
    }

    /**
     * Loads the class named by the decoded text and caches the Class in linkedValues, so later
     * calls skip Class.forName. A failure is rethrown as a RuntimeException carrying only the
     * message.
     */
    private static Class resolveClass(long desc) {
        int entry = decodeIndex(desc);
        Object data = linkedValues[entry];
        Class owner = null;
        try {
            if ((data instanceof String)) {
                owner = Class.forName(linkedNames[entry]);
                linkedValues[entry] = owner;
                return owner;
            }
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
        owner = (Class) data;
        return owner;
    }

    /**
     * Same layout as method specs, but the field type is the last part with no separator after it,
     * so it is taken from the separator to the end. Each class in the chain is searched for
     * declared fields, then through its interfaces, before moving to the superclass.
     */
    private static Field resolveField(long desc) {
        int entry = decodeIndex(desc);
        Object data = linkedValues[entry];

        if ((data instanceof String)) {

            String spec = linkedNames[entry];

            int start = spec.indexOf(8);
            String ownerName = spec.substring(0, start);

            Class owner = resolveClass(Long.parseLong(ownerName, 36));
            int i = start + 1;

            int next = spec.indexOf(8, i);
            String fieldName = spec.substring(i, next);
            i = next + 1;
            String fieldType = spec.substring(i); 
 
            Class type = resolveClass(Long.parseLong(fieldType, 36)); 
            
            Class cur = owner;
            while (true) {
                Field field = null;
                if ((field = findDeclaredField(cur, fieldName, type)) != null) {
                    linkedValues[entry] = field;
                    return field;
                }
                Class[] interfaces = null;
                interfaces = cur.getInterfaces();
                if (interfaces != null) {
                    for (next = 0; next < interfaces.length; next++) {
                        field = findFieldInHierarchy(interfaces[next], fieldName, type);
                        if (field != null) {
                            linkedValues[entry] = field;
                            return field;
                        }
                    }
                }
               
                if (cur.getName().equals("java.lang.Object")) {
                    break;
                }

                cur = cur.getSuperclass();
                if (cur == null) {
                    // A null superclass continues the walk from the class resolved from the fixed
                    // descriptor.
                    cur = resolveClass(365536533892631L);
                }
            }
            // Reached only after the walk stops at java.lang.Object with no match.
            StringBuffer msg = new StringBuffer();
            msg.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(type.getName()).append(' ').append(fieldName);

            throw new RuntimeException(msg.toString());
        }
        // Later calls return the cached Field without parsing.
        return (Field) data;
    }

    /**
     * Searches the interface's declared fields first, then its superinterfaces depth-first; the
     * first match wins.
     */
    private static Field findFieldInHierarchy(Class owner, String fieldName, Class fieldType) {
        Field field = null;
        if ((field = findDeclaredField(owner, fieldName, fieldType)) != null) {
            return field;
        }
        Class[] interfaces = owner.getInterfaces();

        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                field = findFieldInHierarchy(interfaces[i], fieldName, fieldType);
                if (field != null) {
                    return field;
                }
            }
        }

        return null;
    }

    /**
     * Only the class's own fields are searched; the type must be the identical Class, so a subtype
     * or boxed type does not match.
     */
    private static Field findDeclaredField(Class owner, String fieldName, Class fieldType) {
        Field[] fields = owner.getDeclaredFields();
        for (Field field : fields) {
            if (field.getName().equals(fieldName)) {
                if (field.getType() == fieldType) {
                    return field;
                }
            }
        }
        return null;
    }
    /**
     * Matches name, return type and each parameter type by identity, so covariant returns or boxed
     * parameter types do not match; getDeclaredMethods covers private members but not inherited
     * ones.
     */
    private static Method findDeclaredMethod(Class owner, String methodName, Class returnType, int paramCount, Class[] parameterTypes) {
        Method[] methods = owner.getDeclaredMethods();

        for (Method method : methods) {
            if (!method.getName().equals(methodName)) {
                continue;
            }

            if (method.getReturnType() != returnType) {
                continue;
            }

            Class[] types = method.getParameterTypes();
            if (types.length != paramCount) {
                continue;
            }

            boolean match = true;
            for (int i = 0; i < paramCount; i++) {
                if (types[i] != parameterTypes[i]) {
                    match = false;
                    break;
                }
            }
            if (match) {
                return method;
            }
        }
        return null;
    }

}
