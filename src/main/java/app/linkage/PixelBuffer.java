/*
 * Holds an RGBA image in a byte array whose dimensions are rounded up to powers of two, and serves
 * it through the FrameSource methods and Sprite views. setPixel writes four bytes per pixel after
 * checking coordinates against the logical size, and getPixels copies the whole array into a fresh
 * direct buffer. The message parts for a rejected coordinate come from call sites that are linked
 * lazily: each is built once, stored in a CallSiteLinkage cell, and reused. A call site made by
 * bootstrap resolves its field or method on first use, through linkAndInvoke and the resolvedCache
 * and symbolNames tables that the static initializer fills.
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
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.lwjgl.BufferUtils;

/**
 * Keeps two sizes: the logical width and height that setPixel accepts, and the padded sizes that
 * set the row stride and the array length.
 */
public class PixelBuffer implements FrameSource {
    /**
     * Logical size; setPixel rejects coordinates at or beyond these values.
     */
    private int width, height;
    /**
     * Padded size; each is a power of two of at least 2, so a 100x50 buffer pads to 128x64.
     */
    private int paddedWidth, paddedHeight;
    /**
     * Four bytes per pixel in row-major order, with paddedWidth pixels per row; padding pixels
     * stay zero unless written directly through getData.
     */
    private byte[] data;

    /**
     * Each slot holds either a String, which the resolve methods treat as not yet resolved, or the
     * resolved Class, Field or Method, which replaces the String on first lookup.
     */
    private static final Object[] resolvedCache = new Object[5];
/**
 * Text descriptors by the same index as resolvedCache, filled in by unpackSymbol the first time an
 * index is used.
 */
private static final String[] symbolNames = new String[5];
static {
    // Must run before any resolve method reads the tables; class initialization runs it before any
    // static method of this class can be called.
    initTables();
}

    /**
     * Allocates a zeroed array for the padded size, for example 100x50 gives 128 * 64 * 4 = 32768
     * bytes.
     */
    public PixelBuffer(int width, int height) {
        this.width = width;
        this.height = height;
        // A width of zero or below still pads to 2, because powerOfTwoAtLeast starts at 2.
        this.paddedWidth = powerOfTwoAtLeast(width);
        this.paddedHeight = powerOfTwoAtLeast(height);
        this.data = new byte[paddedWidth * paddedHeight * 4];
    }

    /**
     * Returns the logical height, while getHeight returns the padded height.
     */
    @Override public int getDepth() {
        return height;
    }

    @Override public int getChannels() {
        return 32;
    }

    /**
     * Returns the logical width, while getWidth returns the padded width.
     */
    @Override public int getStride() {
        return width;
    }

    /**
     * Padded width, always a power of two of at least 2.
     */
    @Override public int getWidth() {
        return paddedWidth;
    }

    /**
     * Each call allocates a new direct buffer and copies the whole array into it, so later
     * setPixel calls do not change a buffer already returned.
     */
    @Override public ByteBuffer getPixels() {
        ByteBuffer buffer = BufferUtils.createByteBuffer(data.length);
        buffer.put(data);
        // Flipping sets the limit to data.length and the position to 0, so the reader sees the
        // full pixel data from the start.
        buffer.flip();
        return buffer;
    }

    /**
     * Padded height, always a power of two of at least 2.
     */
    @Override public int getHeight() {
        return paddedHeight;
    }

    /**
     * Doubles from 2 until the value is reached: 5 gives 2, 4, 8, so the result is 8; any input of
     * 2 or less gives 2.
     */
    private int powerOfTwoAtLeast(int v) {
        int pot = 2;
        while (pot < v) {
            pot *= 2;
        }
        return pot;
    }

    /**
     * Returns the backing array itself, not a copy, so writes through it change this buffer
     * directly.
     */
    public byte[] getData() {
        return data;
    }

    /**
     * The channel values are cast to byte, so only their low 8 bits are kept: 300 is stored as 44.
     */
    public void setPixel(int x, int y, int r, int g, int b, int a) {
        // The check uses the logical size, so padding pixels can't be written through this method.
        if (x < 0 || x >= width || y < 0 || y >= height) {
            // The three message parts come from lazily linked call sites around the x and y
            // values; a failure while linking or calling them is thrown in place of this
            // exception.
            throw new RuntimeException(boundsMessageStart(5539, 348737803084547L) + x + boundsMessageMiddle(5540, 348737803084547L) + y
                    + boundsMessageEnd(5541, 348737803084547L));
        }
        // Rows are paddedWidth pixels apart: with paddedWidth 128, pixel (3, 2) starts at (3 + 2 *
        // 128) * 4 = 1036.
        int index = (x + y * paddedWidth) * 4;
        // Channel order depends on the platform's native byte order
        if (ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN) {
            // On big-endian hosts the bytes go blue, green, red, alpha.
            data[index] = (byte) b;
            data[index + 1] = (byte) g;
            data[index + 2] = (byte) r;
            data[index + 3] = (byte) a;
        } else {
            // On other hosts the bytes go red, green, blue, alpha.
            data[index] = (byte) r;
            data[index + 1] = (byte) g;
            data[index + 2] = (byte) b;
            data[index + 3] = (byte) a;
        }
    }

    /**
     * Each view refers back to this buffer, so pixels written afterwards are visible to it.
     */
    public Sprite createView(int drawType) {
        return new Sprite(this, drawType);
    }

    public Sprite createDefaultView() {
        return new Sprite(this);
    }

/**
 * Slot 1 begins as the primitive int class with its descriptor already set, so unpackSymbol and
 * resolveClass return it without any work; slots 0, 2, 3 and 4 begin as strings and resolve on
 * first use.
 */
private static void initTables() {
    resolvedCache[0] = "";
    resolvedCache[1] = java.lang.Integer.TYPE;
    symbolNames[1] = "java/lang/Integer";
    resolvedCache[2] = "";
    resolvedCache[3] = "";
    resolvedCache[4] = "";
}

/**
 * Links its call site once through cell 1, then calls the site's target with both arguments on
 * every use.
 */
private static String boundsMessageStart(int arg0, long arg1) {
    // A cell already filled by any thread is reused, so the bootstrap runs at most once per cell
    // once it has been stored.
    CallSiteLinkage init = CallSiteLinkage.cells.get(1);
    if (init == null) {
        try {
            // The site is built from the bootstrap handle in cell 2, a lookup on this class and
            // the (int, long) to String type from siteType.
            init = CallSiteLinkage.keep(1, CallSiteLinkage.site(siteBootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", siteType()), null);
        } catch (final LinkageError error) {
            // A failed link is stored too, so each later call throws the same error without
            // retrying.
            init = CallSiteLinkage.keep(1, null, error);
        }
    }
    try {
        // invokeExact needs the exact (int, long) to String signature; the String cast and the
        // primitive arguments make the call match siteType.
        return (String) ((CallSite)init.get()).getTarget().invokeExact(arg0, arg1);
    } catch (final Throwable thrown) {
        // pass throws the original throwable unchanged, including checked ones; the throw keyword
        // only satisfies the compiler.
        throw CallSiteLinkage.<RuntimeException>pass(thrown);
    }
}

/**
 * Finds a static method of this class with the siteBootstrapType signature and caches the handle,
 * or the lookup failure, in cell 2.
 */
private static MethodHandle siteBootstrapHandle() {
    final CallSiteLinkage init = CallSiteLinkage.cells.get(2);
    if (init != null) {
        return (MethodHandle) init.get();
    }
    try {
        // keep returns whatever is stored in the cell, so when two threads race, both use the
        // first handle stored.
        return (MethodHandle) CallSiteLinkage.keep(2, MethodHandles.lookup().findStatic(PixelBuffer.class, "", siteBootstrapType()), null).get();
    } catch (final ReflectiveOperationException error) {
        // Reflective exceptions are turned into the matching LinkageError by failure, so callers
        // only see linkage errors.
        return (MethodHandle) CallSiteLinkage.keep(2, null, CallSiteLinkage.failure(error)).get();
    } catch (final LinkageError error) {
        return (MethodHandle) CallSiteLinkage.keep(2, null, error).get();
    }
}

/**
 * Bootstrap signature (Lookup, String, MethodType) returning CallSite, the shape
 * CallSiteLinkage.site invokes with three arguments.
 */
private static MethodType siteBootstrapType() {
    final Class<?> lookupClass = MethodHandles.Lookup.class;
    final Class<?> nameClass = String.class;
    final Class<?> typeClass = MethodType.class;
    final Class<?>[] parameterTypes = { lookupClass, nameClass, typeClass };
    return MethodType.methodType(CallSite.class, parameterTypes);
}

/**
 * Type of every message call site: (int, long) returning String; site checks the linked target
 * against it.
 */
private static MethodType siteType() {
    final Class<?> intClass = Integer.TYPE;
    final Class<?> longClass = Long.TYPE;
    final Class<?>[] parameterTypes = { intClass, longClass };
    return MethodType.methodType(String.class, parameterTypes);
}

/**
 * Same linking and calling steps as boundsMessageStart, using cell 3.
 */
private static String boundsMessageMiddle(int arg0, long arg1) {
    CallSiteLinkage init = CallSiteLinkage.cells.get(3);
    if (init == null) {
        try {
            init = CallSiteLinkage.keep(3, CallSiteLinkage.site(siteBootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", siteType()), null);
        } catch (final LinkageError error) {
            init = CallSiteLinkage.keep(3, null, error);
        }
    }
    try {
        return (String) ((CallSite)init.get()).getTarget().invokeExact(arg0, arg1);
    } catch (final Throwable thrown) {
        throw CallSiteLinkage.<RuntimeException>pass(thrown);
    }
}

/**
 * Same linking and calling steps as boundsMessageStart, using cell 4.
 */
private static String boundsMessageEnd(int arg0, long arg1) {
    CallSiteLinkage init = CallSiteLinkage.cells.get(4);
    if (init == null) {
        try {
            init = CallSiteLinkage.keep(4, CallSiteLinkage.site(siteBootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", siteType()), null);
        } catch (final LinkageError error) {
            init = CallSiteLinkage.keep(4, null, error);
        }
    }
    try {
        return (String) ((CallSite)init.get()).getTarget().invokeExact(arg0, arg1);
    } catch (final Throwable thrown) {
        throw CallSiteLinkage.<RuntimeException>pass(thrown);
    }
}

/**
 * One write-once cell value: either a result or the LinkageError met while producing it, never
 * replaced once stored.
 */
private static final class CallSiteLinkage {
    /**
     * Indexes 0 to 4 are used: 0 for bootstrapHandle, 2 for siteBootstrapHandle, and 1, 3 and 4
     * for the three message call sites.
     */
    static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<CallSiteLinkage>(5);

    final Object value;
    final LinkageError error;

    CallSiteLinkage(final Object value, final LinkageError error) {
        this.value = value;
        this.error = error;
    }

    /**
     * compareAndSet only stores when the cell is empty, so the first stored value wins and every
     * caller gets that stored value back, not necessarily the one it passed.
     */
    static CallSiteLinkage keep(final int index, final Object value, final LinkageError error) {
        cells.compareAndSet(index, null, new CallSiteLinkage(value, error));
        return cells.get(index);
    }

    /**
     * Rethrows the stored error on every call, so a failed link fails the same way each time.
     */
    Object get() {
        if (error != null) {
            throw error;
        }
        return value;
    }

    /**
     * Calls the bootstrap with the given arguments, where args[2] must be the MethodType expected
     * of the target.
     */
    static Object site(final MethodHandle bootstrap, final Object... args) {
        try {
            final Object value = bootstrap.invokeWithArguments(args);
            if (!(value instanceof CallSite)) {
                throw new ClassCastException();
            }
            // Rejects a call site whose target type differs from the requested one, since a later
            // invokeExact would fail on it.
            if (!((CallSite)value).getTarget().type().equals(args[2])) {
                throw new WrongMethodTypeException();
            }
            return value;
        } catch (final Error error) {
            // Errors pass through unchanged; any other throwable is wrapped in
            // BootstrapMethodError.
            throw error;
        } catch (final Throwable thrown) {
            throw new BootstrapMethodError(thrown);
        }
    }

    static Object constant(final MethodHandle bootstrap, final Object... args) {
        try {
            if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                throw new BootstrapMethodError();
            }
            return MethodHandles.identity((Class<?>)args[2]).invoke(bootstrap.invokeWithArguments(args));
        } catch (final Error error) {
            throw error;
        } catch (final Throwable thrown) {
            throw new BootstrapMethodError(thrown);
        }
    }

    /**
     * Maps a reflective lookup failure to a LinkageError, reusing the cause when it already is
     * one.
     */
    static LinkageError failure(final ReflectiveOperationException thrown) {
        if (thrown.getCause() instanceof LinkageError) {
            return (LinkageError) thrown.getCause();
        }
        // IncompatibleClassChangeError is the fallback when none of the three checks below
        // matches.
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
        // The cause is the original exception's own cause when present, otherwise the exception
        // itself.
        error.initCause((thrown.getCause() == null) ? thrown : thrown.getCause());
        return error;
    }

    /**
     * T is inferred as RuntimeException at the call site, so a checked throwable can be thrown
     * without being declared.
     */
    static <T extends Throwable> RuntimeException pass(final Throwable thrown) throws T {
        throw (T) thrown;
    }
}

/**
 * Same caching as siteBootstrapHandle, using cell 0 and the five-argument linkAndInvoke signature
 * from bootstrapType.
 */
private static MethodHandle bootstrapHandle() {
    final CallSiteLinkage init = CallSiteLinkage.cells.get(0);
    if (init != null) {
        return (MethodHandle) init.get();
    }
    try {
        return (MethodHandle) CallSiteLinkage.keep(0, MethodHandles.lookup().findStatic(PixelBuffer.class, "", bootstrapType()), null).get();
    } catch (final ReflectiveOperationException error) {
        return (MethodHandle) CallSiteLinkage.keep(0, null, CallSiteLinkage.failure(error)).get();
    } catch (final LinkageError error) {
        return (MethodHandle) CallSiteLinkage.keep(0, null, error).get();
    }
}

/**
 * (Lookup, MutableCallSite, String, MethodType, Object[]) returning Object, which matches
 * linkAndInvoke.
 */
private static MethodType bootstrapType() {
    final Class<?> lookupClass = MethodHandles.Lookup.class;
    final Class<?> siteClass = MutableCallSite.class;
    final Class<?> nameClass = String.class;
    final Class<?> typeClass = MethodType.class;
    final Class<?>[] types;
    final Class<?> argsClass = Object[].class;
    return MethodType.methodType(Object.class, types = new Class<?>[] { lookupClass, siteClass, nameClass, typeClass, argsClass });
}

/**
 * Runs on the first call through a site made by bootstrap: it resolves the real handle, points the
 * site at it for later calls, and completes the current call.
 */
private static Object linkAndInvoke(final MethodHandles.Lookup lookup, final MutableCallSite site, final String name, final MethodType type, final Object[] args) {
    try {
        // The last argument carries the packed symbol reference
        final long packed = (long) args[args.length - 1];
        // The name and the packed reference decide which field or method is bound.
        final MethodHandle handle = createMethodHandle(lookup, site, name, type, packed);
        // explicitCastArguments adapts the resolved handle to the site's declared type, so later
        // calls go straight to it.
        site.setTarget(MethodHandles.explicitCastArguments(handle, type));
        // The resolved handle still takes the trailing long, so spreading all the collected
        // arguments matches its arity.
        return handle.asSpreader(Object[].class, args.length).invoke(args);
    } catch (final Throwable thrown) {
        throw PixelBuffer.<RuntimeException>rethrow(thrown);
    }
}

/**
 * Throws any throwable unchecked, the same way CallSiteLinkage.pass does.
 */
private static <T extends Throwable> RuntimeException rethrow(final Throwable t) throws T {
    throw (T) t;
}

/**
 * Creates a site whose first target collects all call arguments into an Object[] and passes them
 * to linkAndInvoke along with the lookup, the site, the name and the type.
 */
private static CallSite bootstrap(final MethodHandles.Lookup lookup, final String name, final MethodType type) {
    final MutableCallSite callSite = new MutableCallSite(type);
    try {
        // The first four arguments are bound here, so only the call's own arguments, ending with
        // the packed long, remain to be collected.
        MethodHandle mh = MethodHandles.insertArguments(bootstrapHandle().asCollector(Object[].class, type.parameterCount()), 0, lookup, callSite, name, type);
        callSite.setTarget(MethodHandles.explicitCastArguments(mh, type));
    } catch (Exception e) {
        // Any failure while building the target is rethrown with the name and type in its message.
        throw new RuntimeException("" + " : " + name + " : " + type.toString(), e);
    }
    return callSite;
}

/**
 * Requires a non-empty name, because its first character selects the operation, and a type whose
 * last parameter is the packed long.
 */
private static MethodHandle createMethodHandle(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, long symbolRef) {
    // The first character selects the kind of handle: field access or method invocation
    char op = name.charAt(0);
    java.lang.reflect.Field f = null;
    java.lang.reflect.Method md = null;
    MethodHandle mh;
    try {
        // Four codes select field access: instance getter, instance setter, static getter and
        // static setter, in that order.
        if (op == 234 || op == 222 || op == 108 || op == 181) {
            f = resolveField(symbolRef);
            Class<?> owner = f.getDeclaringClass();
            String fname = f.getName();
            Class<?> ftype = f.getType();
            if (op == 234) {
                mh = lookup.findGetter(owner, fname, ftype);
            } else if (op == 222) {
                mh = lookup.findSetter(owner, fname, ftype);
            } else if (op == 108) {
                mh = lookup.findStaticGetter(owner, fname, ftype);
            } else {
                mh = lookup.findStaticSetter(owner, fname, ftype);
            }
        } else {
            md = resolveMethod(symbolRef);
            Class<?> owner = md.getDeclaringClass();
            String mname = md.getName();
            MethodType mtype = MethodType.methodType(md.getReturnType(), md.getParameterTypes());
            // Of the method codes, one gives findVirtual, one gives findStatic, and any other code
            // gives findSpecial with the owner as caller.
            if (op == 68) {
                mh = lookup.findVirtual(owner, mname, mtype);
            } else if (op == 118) {
                mh = lookup.findStatic(owner, mname, mtype);
            } else {
                mh = lookup.findSpecial(owner, mname, mtype, owner);
            }
        }
        // Adds an ignored long as the last parameter, so the handle takes the same trailing packed
        // reference as the call site.
        return MethodHandles.dropArguments(mh, type.parameterCount() - 1, long.class);
    } catch (Exception e) {
        // The message names the field or method resolved before the failure, or null when
        // resolution itself failed.
        String msg = (f != null) ? f.toString() : ((md != null) ? md.toString() : " null ");
        throw new RuntimeException(e.getClass().getName() + " : " + msg + " : " + e.toString());
    }
}

/**
 * Returns the cached Field once resolved; otherwise it parses the descriptor, searches the class
 * hierarchy, and caches the first match.
 */
private static Field resolveField(long symbolRef) {
    int index = unpackSymbol(symbolRef);
    Object entry = resolvedCache[index];
    if (entry instanceof String) {
        // Descriptor: owner class, field name and field type separated by '\b'
        String desc = symbolNames[index];
        // The owner class and the field type are references written in base 36, each resolved
        // through resolveClass.
        int p = desc.indexOf('\b');
        Class<?> startClass = resolveClass(Long.parseLong(desc.substring(0, p), 36));
        int q = desc.indexOf('\b', p + 1);
        String fieldName = desc.substring(p + 1, q);
        Class<?> fieldClass = resolveClass(Long.parseLong(desc.substring(q + 1), 36));

        // At each level the search checks declared fields, then interfaces recursively, then moves
        // to the superclass, stopping after java.lang.Object.
        Class<?> cursor = startClass;
        while (true) {
            // A match needs the same name and exactly the same type class; a field of a subtype or
            // supertype does not match.
            Field found = findDeclaredField(cursor, fieldName, fieldClass);
            if (found != null) {
                resolvedCache[index] = found;
                return found;
            }
            Class<?>[] interfaces = cursor.getInterfaces();
            if (interfaces != null) {
                for (int i = 0; i < interfaces.length; i++) {
                    Field f = findField(interfaces[i], fieldName, fieldClass);
                    if (f != null) {
                        resolvedCache[index] = f;
                        return f;
                    }
                }
            }
            if (cursor.getName().equals("java.lang.Object")) break;
            cursor = cursor.getSuperclass();
            // When getSuperclass gives null, the search continues from the class that resolveClass
            // returns for a fixed reference.
            if (cursor == null) {
                cursor = resolveClass(253877441859845L);
            }
        }
        // Reached only after java.lang.Object has been searched with no match.
        StringBuffer sb = new StringBuffer();
        sb.append("NoSuchFieldException in ").append(startClass.getName()).append(' ').append(fieldClass.getName()).append(' ').append(fieldName);
        throw new RuntimeException(sb.toString());
    }
    return (Field) entry;
}

/**
 * Scans only fields declared directly on cls and returns the first one whose name and type match
 * exactly, or null.
 */
private static java.lang.reflect.Field findDeclaredField(Class<?> cls, String fieldName, Class<?> fieldClass) {
    java.lang.reflect.Field[] fields = cls.getDeclaredFields();
    for (int i = 0; i < fields.length; i++) {
        java.lang.reflect.Field f = fields[i];
        if (f.getName().equals(fieldName) && f.getType() == fieldClass) {
            return f;
        }
    }
    return null;
}

/**
 * Checks cls, then each of its interfaces depth-first in declaration order, returning the first
 * match.
 */
private static java.lang.reflect.Field findField(Class<?> cls, String fieldName, Class<?> fieldClass) {
    java.lang.reflect.Field f = findDeclaredField(cls, fieldName, fieldClass);
    if (f != null) {
        return f;
    }
    Class<?>[] interfaces = cls.getInterfaces();
    if (interfaces != null) {
        for (int i = 0; i < interfaces.length; i++) {
            java.lang.reflect.Field interfaceField = findField(interfaces[i], fieldName, fieldClass);
            if (interfaceField != null) {
                return interfaceField;
            }
        }
    }
    return null;
}

/**
 * Works like resolveField, but the descriptor also lists parameter types and a return type, and
 * superclasses are searched before any interface.
 */
private static Method resolveMethod(long symbolRef) {
    int index = unpackSymbol(symbolRef);
    Object entry = resolvedCache[index];
    if (entry instanceof String) {
        // Descriptor: owner class, method name, parameter types and return type separated by '\b'
        String desc = symbolNames[index];
        int p = desc.indexOf('\b');
        Class<?> startClass = resolveClass(Long.parseLong(desc.substring(0, p), 36));
        int q = desc.indexOf('\b', p + 1);
        String methodName = desc.substring(p + 1, q);
        // Counts the separators after the method name; each type segment ends with one, so parts
        // is the number of type segments.
        int parts = -1;
        int r = q;
        do {
            parts++;
            r++;
            r = desc.indexOf('\b', r);
        } while (r > -1);
        // The last segment is the return type: three segments such as int, long, String give two
        // parameters and a String return, and a lone segment gives no parameters.
        int paramCount = parts - 1;
        Class<?>[] paramTypes = new Class<?>[paramCount];
        Class<?> retClass = null;
        // Each pass resolves one segment; after the loop retClass holds the last one, the return
        // type.
        int r2 = q + 1;
        for (int i = 0; i < parts; i++) {
            int r3 = desc.indexOf('\b', r2);
            retClass = resolveClass(Long.parseLong(desc.substring(r2, r3), 36));
            if (i < paramCount) {
                paramTypes[i] = retClass;
            }
            r2 = r3 + 1;
        }

        // The first pass checks only declared methods, walking from the start class through its
        // superclasses.
        Class<?> cursor = startClass;
        while (true) {
            Method found = findDeclaredMethod(cursor, methodName, retClass, paramCount, paramTypes);
            if (found != null) {
                resolvedCache[index] = found;
                return found;
            }
            if (cursor.getName().equals("java.lang.Object")) break;
            cursor = cursor.getSuperclass();
            // When a superclass is null, the first pass stops here and the interface pass begins.
            if (cursor == null) {
                cursor = resolveClass(253877441859845L);
                break;
            }
        }

        // The second pass visits the interfaces of each class in the chain, searching each one
        // recursively with findMethod.
        cursor = startClass;
        while (true) {
            Class<?>[] interfaces = cursor.getInterfaces();
            if (interfaces != null) {
                for (int i = 0; i < interfaces.length; i++) {
                    Method m = findMethod(interfaces[i], methodName, retClass, paramCount, paramTypes);
                    if (m != null) {
                        resolvedCache[index] = m;
                        return m;
                    }
                }
            }
            if (cursor.getName().equals("java.lang.Object")) break;
            cursor = cursor.getSuperclass();
            if (cursor == null) {
                cursor = resolveClass(253877441859845L);
            }
        }

        // The message lists the owner, return type, name and parameter types that were searched
        // for.
        StringBuffer sb = new StringBuffer();
        sb.append("NoSuchMethodException in ").append(startClass.getName()).append(' ').append(retClass.getName()).append(' ').append(methodName).append('(');
        for (int i = 0; i < paramCount; i++) {
            sb.append(paramTypes[i].getName());
            if (i + 1 < paramCount) {
                sb.append(", ");
            }
        }
        sb.append(')');
        throw new RuntimeException(sb.toString());
    }
    return (Method) entry;
}

/**
 * Matches name, return type and every parameter type exactly; the first match in
 * getDeclaredMethods order is returned.
 */
private static java.lang.reflect.Method findDeclaredMethod(Class<?> cls, String methodName, Class<?> retClass, int paramCount, Class<?>[] paramTypes) {
    java.lang.reflect.Method[] methods = cls.getDeclaredMethods();
    for (int i = 0; i < methods.length; i++) {
        java.lang.reflect.Method m = methods[i];
        if (m.getName().equals(methodName) && m.getReturnType() == retClass) {
            Class<?>[] pts = m.getParameterTypes();
            if (pts.length == paramCount) {
                boolean ok = true;
                for (int j = 0; j < paramCount; j++) {
                    if (pts[j] != paramTypes[j]) {
                        ok = false;
                        break;
                    }
                }
                if (ok) {
                    return m;
                }
            }
        }
    }
    return null;
}

/**
 * Depth-first search of cls and then its interfaces, the same order findField uses.
 */
private static java.lang.reflect.Method findMethod(Class<?> cls, String methodName, Class<?> retClass, int paramCount, Class<?>[] paramTypes) {
    java.lang.reflect.Method m = findDeclaredMethod(cls, methodName, retClass, paramCount, paramTypes);
    if (m != null) {
        return m;
    }
    Class<?>[] interfaces = cls.getInterfaces();
    if (interfaces != null) {
        for (int i = 0; i < interfaces.length; i++) {
            java.lang.reflect.Method interfaceMethod = findMethod(interfaces[i], methodName, retClass, paramCount, paramTypes);
            if (interfaceMethod != null) {
                return interfaceMethod;
            }
        }
    }
    return null;
}

/**
 * Loads the class by its decoded name on first use and caches the Class object in the same slot.
 */
private static Class<?> resolveClass(long symbolRef) {
    int index = unpackSymbol(symbolRef);
    Object entry = resolvedCache[index];
    try {
        if (entry instanceof String) {
            Class<?> cls = Class.forName(symbolNames[index]);
            resolvedCache[index] = cls;
            return cls;
        }
    } catch (Exception e) {
        // The new exception carries only the text of the failure, not the failure as its cause.
        throw new RuntimeException(e.toString());
    }
    return (Class<?>) entry;
}

// Decodes the cached descriptor for the table index packed into the reference, using a key derived from its low bits
private static int unpackSymbol(long symbolRef) {
    // The table index is the top 18 bits of the reference.
    int index = (int) (symbolRef >>> 46);
    // A descriptor already present means the index was decoded before, so the reference's other
    // bits are not read again.
    if (symbolNames[index] != null) {
        return index;
    }
    // An entry that is no longer a String has already been resolved and needs no descriptor.
    Object entry = resolvedCache[index];
    if (!(entry instanceof String)) {
        return index;
    }
    int baseKey;
    // Bits 42 to 47 choose one of 64 offsets from the table below.
    switch ((int) ((symbolRef >>> 42) & 63)) {
        case 0: baseKey = 42; break;
        case 1: baseKey = 30; break;
        case 2: baseKey = 0; break;
        case 3: baseKey = 9; break;
        case 4: baseKey = 23; break;
        case 5: baseKey = 17; break;
        case 6: baseKey = 55; break;
        case 7: baseKey = 59; break;
        case 8: baseKey = 5; break;
        case 9: baseKey = 47; break;
        case 10: baseKey = 13; break;
        case 11: baseKey = 44; break;
        case 12: baseKey = 29; break;
        case 13: baseKey = 2; break;
        case 14: baseKey = 45; break;
        case 15: baseKey = 58; break;
        case 16: baseKey = 57; break;
        case 17: baseKey = 8; break;
        case 18: baseKey = 15; break;
        case 19: baseKey = 43; break;
        case 20: baseKey = 20; break;
        case 21: baseKey = 25; break;
        case 22: baseKey = 31; break;
        case 23: baseKey = 26; break;
        case 24: baseKey = 12; break;
        case 25: baseKey = 34; break;
        case 26: baseKey = 10; break;
        case 27: baseKey = 18; break;
        case 28: baseKey = 56; break;
        case 29: baseKey = 38; break;
        case 30: baseKey = 28; break;
        case 31: baseKey = 37; break;
        case 32: baseKey = 32; break;
        case 33: baseKey = 3; break;
        case 34: baseKey = 48; break;
        case 35: baseKey = 6; break;
        case 36: baseKey = 49; break;
        case 37: baseKey = 53; break;
        case 38: baseKey = 27; break;
        case 39: baseKey = 22; break;
        case 40: baseKey = 51; break;
        case 41: baseKey = 46; break;
        case 42: baseKey = 40; break;
        case 43: baseKey = 19; break;
        case 44: baseKey = 62; break;
        case 45: baseKey = 63; break;
        case 46: baseKey = 52; break;
        case 47: baseKey = 39; break;
        case 48: baseKey = 1; break;
        case 49: baseKey = 50; break;
        case 50: baseKey = 4; break;
        case 51: baseKey = 33; break;
        case 52: baseKey = 7; break;
        case 53: baseKey = 21; break;
        case 54: baseKey = 54; break;
        case 55: baseKey = 61; break;
        case 56: baseKey = 14; break;
        case 57: baseKey = 36; break;
        case 58: baseKey = 41; break;
        case 59: baseKey = 60; break;
        case 60: baseKey = 35; break;
        case 61: baseKey = 11; break;
        case 62: baseKey = 24; break;
        default: baseKey = 16; break;
    }
    // The low 42 bits form six 7-bit groups, taken from the highest group to the lowest.
    int[] key = new int[6];
    for (int i = 0; i < 6; i++) {
        // Each group minus the offset is brought back into 0 to 127: a group of 5 with an offset
        // of 9 gives -4 + 128 = 124.
        key[i] = (int) ((symbolRef >>> (7 * (5 - i))) & 0x7F) - baseKey;
        if (key[i] < 0) key[i] += 128;
    }
    // The key values are applied in turn and repeat every six characters.
    char[] chars = ((String) entry).toCharArray();
    for (int i = 0; i < chars.length; i++) {
        int kb = key[i % key.length];
        // A key value of 0 stops the loop, so the characters from that point on are kept as they
        // are.
        if (kb == 0) break;
        chars[i] ^= kb;
    }
    // The decoded text is stored, so later calls for this index return at the first check.
    symbolNames[index] = new String(chars);
    return index;
}

}
