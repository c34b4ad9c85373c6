/*
 * Exposes three operations on a target object: reading it as a Set, fetching an element by int
 * position, and storing an unwrapped Item at a position. Each operation goes through a binding
 * that the constructor builds from text decoded by dynamically linked call sites. bootstrap
 * installs a MutableCallSite whose first call runs linkAndInvoke, which resolves a Method or Field
 * from a packed long code, swaps in a direct handle as the site's target and then invokes it.
 * Resolution shares the static cache and strings arrays: decodeEntry fills strings before
 * resolveClass, resolveField or resolveMethod parse an entry, and each resolved object replaces
 * its encoded String in cache. Lazily built linkage pieces are memoized in CallSiteLinker.cells,
 * so a success or a failure is reported the same way on every later call.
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
import java.util.Set;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class LinkedBridge extends AbstractBridge {
    private final Accessor2 setHolder;
    private final CallSiteHolder invoker;
    private final CallSiteHolder writer;

    public LinkedBridge() {
        super(Constants.LINKED_BRIDGE_TYPE);
        // Each decodeTextN call links its own call-site slot on first use, so the three names are
        // decoded independently even though they share one tag; the trailing Set gives the value
        // type that asSet later casts to.
        this.setHolder = newTypedBinding(decodeText0(4118, 311309447095897L), true, Set.class);
        // Declared with ELEMENT_TYPE as result and one int parameter, which getElement supplies
        // boxed in an Object array.
        this.invoker = newVarargsBinding(decodeText1(4119, 311309447095897L), true, Constants.ELEMENT_TYPE, int.class);
        // Declared as returning void and taking an int and an ELEMENT_TYPE, the shape store passes
        // after unwrapping its Item.
        this.writer = newVarargsBinding(decodeText2(4120, 311309447095897L), true, void.class, int.class, Constants.ELEMENT_TYPE);
    }

    /**
     * Per index, holds either an encoded String still to be resolved or the resolved Class, Field
     * or Method; once resolved, later lookups return the object without parsing.
     */
    private static final Object[] cache;
    /**
     * Decoded text per index, filled by decodeEntry; a non-null entry means that index needs no
     * further decoding.
     */
    private static final String[] strings;
    static {
        // Sized for the five indexes initStrings seeds; a code whose index falls outside 0..4
        // throws ArrayIndexOutOfBoundsException.
        cache = new Object[5];
        strings = new String[5];
        // Must run after both arrays are allocated because it writes into them.
        initStrings();
    }

    /**
     * Returns the first field declared directly on owner with the exact name and the identical
     * type, or null; inherited fields are not seen because getDeclaredFields covers only owner
     * itself.
     */
    private static Field findField(Class owner, String name, Class type) {
        Field[] fields = owner.getDeclaredFields();
        for (Field field : fields) {
            if (field.getName().equals(name)) {
                if (field.getType() == type) {
                    return field;
                }
            }
        }

        return null;
    }

    /**
     * Searches each class level, then that level's interfaces recursively, then moves up to the
     * superclass, caching the Field found.
     */
    private static Field resolveField(long code) {
        // Decoding first guarantees strings[index] holds the text parsed below.
        int index = decodeEntry(code);

        Object cached = cache[index];
        // A non-String entry was resolved on an earlier call.
        if (!(cached instanceof String)) {
            return (Field) cached;
        }
        // entry layout: owner class code, field name, field type code, separated by '\b'
        String decoded = strings[index];
        int pos = 0;

        int nextPos = decoded.indexOf('\b', pos);
        // Owner and type codes are base-36 longs (Character.MAX_RADIX), each resolved through
        // resolveClass.
        Class owner = resolveClass(Long.parseLong(decoded.substring(pos, nextPos), Character.MAX_RADIX));
        pos = nextPos + 1;

        nextPos = decoded.indexOf('\b', pos);
        String name = decoded.substring(pos, nextPos);
        pos = nextPos + 1;

        // The type code runs to the end of the text, so no separator follows it.
        Class type = resolveClass(Long.parseLong(decoded.substring(pos), Character.MAX_RADIX));

        Class searchClass = owner;
        Field field;
        do {
            field = findField(searchClass, name, type);
            if (field != null) {
                // Caching the Field replaces the encoded String, so later calls skip parsing and
                // searching.
                cache[index] = field;
                return field;
            }

            Class[] interfaces = searchClass.getInterfaces();
            if (interfaces != null) {
                for (int i=0; i<interfaces.length; ++i) {
                    field = searchFieldInterfaces(interfaces[i], name, type);
                    if (field != null) {
                        cache[index] = field;
                        return field;
                    }
                }
            }

            // Reaching Object without a match, after checking Object itself, throws a
            // RuntimeException naming owner, type and field name.
            if (searchClass.getName().equals("java.lang.Object")) {
                StringBuffer buffer = new StringBuffer();
                buffer.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(type.getName()).append(' ');
                buffer.append(name);
                throw new RuntimeException(buffer.toString());
            }

            searchClass = searchClass.getSuperclass();
            // Interfaces and primitives have no superclass; the walk then continues from another
            // pooled class instead of stopping.
            if (searchClass == null) {
                searchClass = resolveClass(266248975959947L);
            }
        } while (true);
    }

    /**
     * Turns pooled text into a Class with Class.forName on first use and caches it; any lookup
     * failure becomes a RuntimeException carrying only the exception's text.
     */
    private static Class resolveClass(long code) {
        int index = decodeEntry(code);

        Object cached = cache[index];
        try {
            if (cached instanceof String) {
                Class value = Class.forName(strings[index]);
                cache[index] = value;
                return value;
            }
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }

        return (Class) cached;
    }

    // Decodes the pooled string at the index held in the top bits of the code, using a key derived from the low bits.
    private static int decodeEntry(long code) {
        // The top 18 bits select the pool index; for example a code of 3L << 46 selects index 3.
        int index = (int) (code >>> 46);
        // Decoding runs at most once per index, because a decoded entry returns here.
        if (strings[index] != null)
            return index;

        Object cached = cache[index];
        // Resolved entries such as int.class have no encoded text left to decode.
        if (!(cached instanceof String))
            return index;
        String encoded = (String) cached;

        // The six bits at positions 42 to 47 pick a starting offset through the table below; since
        // they range over 0 to 63, default covers only 63.
        int l = (int) (code >>> 42 & 63);
        switch (l) {
            case 0: l = 19; break;
            case 1: l = 2; break;
            case 2: l = 27; break;
            case 3: l = 52; break;
            case 4: l = 61; break;
            case 5: l = 59; break;
            case 6: l = 50; break;
            case 7: l = 54; break;
            case 8: l = 58; break;
            case 9: l = 56; break;
            case 10: l = 16; break;
            case 11: l = 26; break;
            case 12: l = 60; break;
            case 13: l = 63; break;
            case 14: l = 7; break;
            case 15: l = 15; break;
            case 16: l = 47; break;
            case 17: l = 18; break;
            case 18: l = 24; break;
            case 19: l = 39; break;
            case 20: l = 41; break;
            case 21: l = 43; break;
            case 22: l = 57; break;
            case 23: l = 32; break;
            case 24: l = 13; break;
            case 25: l = 3; break;
            case 26: l = 51; break;
            case 27: l = 62; break;
            case 28: l = 30; break;
            case 29: l = 8; break;
            case 30: l = 9; break;
            case 31: l = 6; break;
            case 32: l = 12; break;
            case 33: l = 45; break;
            case 34: l = 23; break;
            case 35: l = 5; break;
            case 36: l = 48; break;
            case 37: l = 37; break;
            case 38: l = 40; break;
            case 39: l = 53; break;
            case 40: l = 1; break;
            case 41: l = 4; break;
            case 42: l = 44; break;
            case 43: l = 33; break;
            case 44: l = 42; break;
            case 45: l = 55; break;
            case 46: l = 0; break;
            case 47: l = 17; break;
            case 48: l = 36; break;
            case 49: l = 14; break;
            case 50: l = 20; break;
            case 51: l = 31; break;
            case 52: l = 34; break;
            case 53: l = 35; break;
            case 54: l = 22; break;
            case 55: l = 25; break;
            case 56: l = 11; break;
            case 57: l = 49; break;
            case 58: l = 38; break;
            case 59: l = 29; break;
            case 60: l = 28; break;
            case 61: l = 21; break;
            case 62: l = 10; break;
            default: l = 46; break;

        }
        int start = l;

        // Six 7-bit fields from the low 42 bits, highest first, are each reduced by start modulo
        // 128; a field of 5 with start 19 gives 5 - 19 + 128 = 114.
        int[] order = new int[6];
        for (int i=0; i<6; ++i) {
            int shift = 7 * (5 - i);
            int ch = (int) (code >>> shift & 127);

            if ((ch -= start) < 0) {
                ch += 128;
            }
            order[i] = ch;
        }

        // Characters are XORed with the six values in rotation; a zero value stops decoding,
        // leaving the remaining characters as they were.
        char[] decoded = encoded.toCharArray();
        for (int i=0; i<decoded.length; ++i) {
            int ch = order[i % order.length];
            if (ch == 0) {
                break;
            }
            decoded[i] ^= ch;
        }
        // Storing the result marks the index as decoded for every later call.
        strings[index] = new String(decoded);

        return index;
    }

    /**
     * Throws any Throwable, checked ones included, without wrapping; the cast erases to Throwable,
     * and the declared return type lets callers write throw rethrow(t).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    /**
     * Searches classes up the superclass chain first, then the interfaces reachable from each
     * level, and caches the Method found.
     */
    private static Method resolveMethod(long code) {
        int index = decodeEntry(code);

        Object cached = cache[index];
        if (!(cached instanceof String)) {
            return (Method) cached;
        }
        // entry layout: owner class code, method name, parameter type codes, return type code, each followed by '\b'
        String decoded = strings[index];
        int pos = 0;

        int nextPos = decoded.indexOf('\b', pos);
        Class owner = resolveClass(Long.parseLong(decoded.substring(pos, nextPos), Character.MAX_RADIX));
        pos = nextPos + 1;

        nextPos = decoded.indexOf('\b', pos);
        String name = decoded.substring(pos, nextPos);
        pos = nextPos + 1;

        // Counts the separators after the name: two parameter codes plus a return code leave three
        // separators, so offset ends at 3 and paramTypes gets length 2.
        int offset = -1;
        do {
            ++offset;
            ++nextPos;
        } while ((nextPos = decoded.indexOf('\b', nextPos)) > -1);
        Class[] paramTypes = new Class[offset-1];
        Class returnType = null;

        // Each code is parsed into returnType in turn and the first offset-1 are also kept as
        // parameters, so after the loop returnType holds the last code.
        for (int i = 0; i < offset; ++i) {
            nextPos = decoded.indexOf('\b', pos);
            returnType = resolveClass(Long.parseLong(decoded.substring(pos, nextPos), Character.MAX_RADIX));

            if (i < paramTypes.length) {
                paramTypes[i] = returnType;
            }

            pos = nextPos + 1;
        }

        Class searchClass = owner;
        do {
            // findMethod sees only methods declared on searchClass, so inherited methods are
            // reached by walking upward.
            Method method = findMethod(searchClass, name, returnType, paramTypes.length, paramTypes);
            if (method != null) {
                cache[index] = method;
                return method;
            }

            if (searchClass.getName().equals("java.lang.Object")) {
                break;
            }

            searchClass = searchClass.getSuperclass();
            // A null superclass means an interface or primitive owner; the class walk ends here
            // and the interface search below takes over.
            if (searchClass == null) {
                searchClass = resolveClass(266248975959947L);
                break;
            }
        } while (true);

        // The second pass restarts at owner and searches each level's interfaces depth-first.
        searchClass = owner;
        do {
            Class[] interfaces = searchClass.getInterfaces();
            if (interfaces != null) {
                for (int i = 0; i < interfaces.length; ++i) {
                    Method method = searchMethodInterfaces(interfaces[i], name, returnType, paramTypes.length, paramTypes);
                    if (method != null) {
                        cache[index] = method;
                        return method;
                    }
                }
            }

            // Reaching Object with no match throws a RuntimeException listing owner, return type,
            // name and parameter types.
            if (searchClass.getName().equals("java.lang.Object")) {
                StringBuffer buffer = new StringBuffer();
                buffer.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(name).append('(');

                for (int i = 0; i < paramTypes.length; ++i) {
                    buffer.append(paramTypes[i].getName());
                    if (i+1 < paramTypes.length) {
                        buffer.append(", ");
                    }
                }
                buffer.append(')');
                throw new RuntimeException(buffer.toString());
            }

            searchClass = searchClass.getSuperclass();
            if (searchClass == null) {
                searchClass = resolveClass(266248975959947L);
            }
        } while (true);
    }

    /**
     * Compares return and parameter types by identity, so subtypes or boxed types never match; the
     * first declared method that matches wins.
     */
    private static Method findMethod(Class owner, String name, Class returnType, int paramCount, Class[] paramTypes) {
        Method[] methods = owner.getDeclaredMethods();
        for (Method method : methods) {
            if (!method.getName().equals(name) || method.getReturnType() != returnType) {
                continue;
            }

            Class[] checkParams = method.getParameterTypes();
            if (checkParams.length != paramCount) {
                continue;
            }
            boolean paramsMatch = true;
            for (int i=0; i<paramCount; ++i) {
                if (checkParams[i] != paramTypes[i]) {
                    paramsMatch = false;
                    break;
                }
            }

            if (paramsMatch) {
                return method;
            }
        }

        return null;
    }

    /**
     * Depth-first over the interface hierarchy; an interface reachable by two paths may be visited
     * more than once.
     */
    private static Field searchFieldInterfaces(Class searchClass, String fieldName, Class fieldType) {
        Field field = findField(searchClass, fieldName, fieldType);
        if (field != null) {
            return field;
        }

        Class[] interfaces = searchClass.getInterfaces();
        if (interfaces != null) {
            for (int i=0; i<interfaces.length; ++i) {
                field = searchFieldInterfaces(interfaces[i], fieldName, fieldType);
                if (field != null) {
                    return field;
                }
            }
        }

        return null;
    }

    /**
     * Depth-first like searchFieldInterfaces, applying findMethod's exact-match rules at each
     * interface.
     */
    private static Method searchMethodInterfaces(Class searchClass, String name, Class returnType, int paramCount, Class[] paramTypes) {
        Method method = findMethod(searchClass, name, returnType, paramCount, paramTypes);
        if (method != null) {
            return method;
        }

        Class[] interfaces = searchClass.getInterfaces();
        if (interfaces != null) {
            for (int i=0; i<interfaces.length; ++i) {
                method = searchMethodInterfaces(interfaces[i], name, returnType, paramCount, paramTypes);
                if (method != null) {
                    return method;
                }
            }
        }

        return null;
    }

    /**
     * Seeds the pool: String entries still need decoding, while index 1 starts already resolved.
     */
    private static void initStrings() {

        cache[0] = "";
        cache[1] = int.class;
        // Because cache[1] already holds int.class, resolveClass returns it directly and never
        // passes this slash-separated text to Class.forName.
        strings[1] = "java/lang/Integer";
        cache[2] = "";
        cache[3] = "";
        cache[4] = "";

    }

    /**
     * Boxes the index into a one-element Object array for the invoker binding.
     */
    public Object getElement(Object arg1, int arg2) {
        return this.invoker.invokeGeneric(arg1, new Object[]{arg2});
    }

    public Set asSet(Object arg1) {
        // The binding's result is cast to a raw Set; a result that is not a Set throws
        // ClassCastException.
        return (Set) this.setHolder.getObject(arg1);
    }

    /**
     * The Item is unwrapped before the call, so the writer receives the wrapped value rather than
     * the Item.
     */
    public void store(Object arg1, int arg2, Item arg3) {
        this.writer.perform(arg1, arg2, arg3.unwrap());
    }

    /**
     * Memoizes one outcome, a value or a LinkageError, per slot in cells: slot 1 holds the
     * bootstrap handle, slot 4 the link handle, and slots 0, 2 and 3 the call sites of
     * decodeText0, decodeText1 and decodeText2.
     */
    private static final class CallSiteLinker {
        final Object value;
        final LinkageError error;

        static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(5);
        CallSiteLinker(Object v, LinkageError e) { value = v; error = e; }

        /**
         * compareAndSet lets only the first writer fill a slot; a losing thread gets the stored
         * winner back, so all threads see one outcome.
         */
        static CallSiteLinker keep(int c, Object v, LinkageError e) {
            cells.compareAndSet(c, null, new CallSiteLinker(v, e));
            return cells.get(c);
        }

        Object get() {
            // A cached failure is rethrown on every access instead of retrying the lookup.
            if (error != null) throw error;
            return value;
        }

        /**
         * Errors pass through unchanged and other throwables become BootstrapMethodError; the
         * result must be a CallSite whose target type equals args[2].
         */
        static Object site(MethodHandle boot, Object ... args) {
            try {
                Object c = boot.invokeWithArguments(args);
                if (!(c instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) c).getTarget().type().equals(args[2]))
                    throw new WrongMethodTypeException();
                return c;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Requires a bootstrap whose first parameter is a Lookup and which takes at least two
         * parameters; the identity handle for args[2] casts the bootstrap's result to that class
         * and throws if it does not fit.
         */
        static Object constant(MethodHandle boot, Object ... args) {
            try {
                if (boot.type().parameterCount() < 2
                        || boot.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) args[2])
                        .invoke(boot.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Returns an existing LinkageError cause as is; otherwise the later checks overwrite
         * earlier ones, so the specific error subtype wins over IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException r) {
            if (r.getCause() instanceof LinkageError) return (LinkageError) r.getCause();
            LinkageError c = new IncompatibleClassChangeError(r.getMessage());
            if (r instanceof IllegalAccessException) c = new IllegalAccessError(r.getMessage());
            if (r instanceof NoSuchMethodException) c = new NoSuchMethodError(r.getMessage());
            if (r instanceof NoSuchFieldException) c = new NoSuchFieldError(r.getMessage());
            // The cause becomes the original exception's cause when present, otherwise the
            // exception itself.
            c.initCause(r.getCause() == null ? r : r.getCause());
            return c;
        }

        /**
         * Same unchecked rethrow as rethrow, used by the decodeText methods.
         */
        static <T extends Throwable> RuntimeException pass(Throwable x) throws T { throw (T) x; }
    }

    /**
     * Signature of the text call sites, (int, long) to String; linkAndInvoke takes the long as the
     * code to resolve.
     */
    private static MethodType textType() { return MethodType.methodType(String.class, new Class<?>[] {int.class, long.class}); }

    /**
     * Standard invokedynamic bootstrap shape, Lookup, name and MethodType to CallSite, matching
     * bootstrap.
     */
    private static MethodType bootstrapType() { return MethodType.methodType(CallSite.class, new Class<?>[] {MethodHandles.Lookup.class, String.class, MethodType.class}); }

    /**
     * Looks up this class's static method of bootstrapType once and memoizes the handle or the
     * failure in slot 1.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinker l = CallSiteLinker.cells.get(1);
        if (l == null) {
            try {
                l = CallSiteLinker.keep(1, MethodHandles.lookup()
                        .findStatic(LinkedBridge.class, "",
                                bootstrapType()), null);
            } catch (ReflectiveOperationException r) {
                l = CallSiteLinker.keep(1, null, CallSiteLinker.failure(r));
            } catch (LinkageError e) {
                l = CallSiteLinker.keep(1, null, e);
            }
        }
        return (MethodHandle) l.get();
    }

    private static String decodeText0(int key, long tag) {
        CallSiteLinker l = CallSiteLinker.cells.get(0);
        if (l == null) {
            try {
                // The site is linked once; later calls reuse its current target, which the first
                // call replaces with the resolved handle.
                l = CallSiteLinker.keep(0, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", textType()), null);
            } catch (LinkageError e) {
                l = CallSiteLinker.keep(0, null, e);
            }
        }
        try {
            // invokeExact needs exactly (int, long) to String, which these argument types and the
            // cast supply.
            return (String) ((CallSite) l.get()).getTarget().invokeExact(key, tag);
        } catch (Throwable t) {
            // Throwables from the target pass through unwrapped.
            throw CallSiteLinker.pass(t);
        }
    }

    /**
     * Same as decodeText0 but memoized in slot 2, so it links a separate call site.
     */
    private static String decodeText1(int key, long tag) {
        CallSiteLinker l = CallSiteLinker.cells.get(2);
        if (l == null) {
            try {
                l = CallSiteLinker.keep(2, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", textType()), null);
            } catch (LinkageError e) {
                l = CallSiteLinker.keep(2, null, e);
            }
        }
        try {
            return (String) ((CallSite) l.get()).getTarget().invokeExact(key, tag);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    /**
     * Same as decodeText0 but memoized in slot 3.
     */
    private static String decodeText2(int key, long tag) {
        CallSiteLinker l = CallSiteLinker.cells.get(3);
        if (l == null) {
            try {
                l = CallSiteLinker.keep(3, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", textType()), null);
            } catch (LinkageError e) {
                l = CallSiteLinker.keep(3, null, e);
            }
        }
        try {
            return (String) ((CallSite) l.get()).getTarget().invokeExact(key, tag);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    /**
     * Memoizes in slot 4 the static method of linkType, which bootstrap uses as each new site's
     * first target.
     */
    private static MethodHandle linkHandle() {
        CallSiteLinker l = CallSiteLinker.cells.get(4);
        if (l == null) {
            try {
                l = CallSiteLinker.keep(4, MethodHandles.lookup()
                        .findStatic(LinkedBridge.class, "",
                                linkType()), null);
            } catch (ReflectiveOperationException r) {
                l = CallSiteLinker.keep(4, null, CallSiteLinker.failure(r));
            } catch (LinkageError e) {
                l = CallSiteLinker.keep(4, null, e);
            }
        }
        return (MethodHandle) l.get();
    }

    /**
     * Matches linkAndInvoke's parameters, so linkHandle resolves a handle of that shape.
     */
    private static MethodType linkType() { return MethodType.methodType(Object.class, new Class<?>[] {MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class}); }

    /**
     * Runs on a site's first call: it resolves a handle from the trailing long argument, installs
     * it as the site's target so later calls skip linking, then calls it with this call's
     * arguments.
     */
    private static Object linkAndInvoke(MethodHandles.Lookup lookup, MutableCallSite site, String pool, MethodType type, Object[] args) {
        try {
            MethodHandle handle = createHandle(lookup, site, pool, type, ((Long) args[args.length - 1]).longValue());
            // explicitCastArguments adapts the resolved handle to the site's exact type, which
            // setTarget on a MutableCallSite requires.
            site.setTarget(MethodHandles.explicitCastArguments(handle, type));
            // asSpreader unpacks args to the handle's arity, including the trailing long that the
            // dropped parameter ignores.
            return (Object) handle.asSpreader(Object[].class, args.length).invoke(args);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * The initial target collects all call arguments into an Object[] and forwards them, with
     * lookup, site, pool and type bound in front, to linkAndInvoke.
     */
    private static CallSite bootstrap(MethodHandles.Lookup lookup, String pool, MethodType type) {
        MutableCallSite site = new MutableCallSite(type);
        try {
            site.setTarget(MethodHandles.explicitCastArguments(
                    MethodHandles.insertArguments(linkHandle().asCollector(Object[].class, type.parameterCount()), 0, lookup, site, pool, type), type));
            return site;
        } catch (Exception e) {
            // A failure while wiring the initial target is reported with the pool name and site
            // type.
            throw new RuntimeException("" + " : " + pool + " : " + type.toString(), e);
        }
    }

    // The first character of the pool name selects the kind of handle: field getters/setters, otherwise a method.
    private static MethodHandle createHandle(MethodHandles.Lookup lookup, MutableCallSite site, String pool, MethodType type, long code) {
        char prefix = pool.charAt(0);
        Field field = null;
        Method method = null;
        try {
            MethodHandle handle;
            switch (prefix) {
                default:
                    method = resolveMethod(code);
                    Class cls = method.getDeclaringClass();
                    String name = method.getName();
                    MethodType mt = MethodType.methodType(method.getReturnType(), method.getParameterTypes());

                    // 'ý' resolves a virtual method, 'y' a static one, and any other prefix a
                    // non-virtual special call with the declaring class as caller.
                    if (prefix == '\u00fd') {
                        handle = lookup.findVirtual(cls, name, mt);
                    } else if (prefix == 'y') {
                        handle = lookup.findStatic(cls, name, mt);
                    } else {
                        // findSpecial requires the lookup to have private access to cls as the
                        // special caller, otherwise it throws.
                        handle = lookup.findSpecial(cls, name, mt, cls);
                    }
                    break;

                case 'H':
                case 'é':
                case 't':
                case 'Ü':
                    field = resolveField(code);
                    Class cls2 = field.getDeclaringClass();
                    String name2 = field.getName();
                    Class t = field.getType();

                    // 'H' and 'é' give an instance getter and setter, 't' and 'Ü' a static getter
                    // and setter.
                    if (prefix == 'H') {
                        handle = lookup.findGetter(cls2, name2, t);
                    } else if (prefix == 'é') {
                        handle = lookup.findSetter(cls2, name2, t);
                    } else if (prefix == 't') {
                        handle = lookup.findStaticGetter(cls2, name2, t);
                    } else {
                        handle = lookup.findStaticSetter(cls2, name2, t);
                    }
                    break;
            }

            // Appends an ignored long parameter so the handle accepts the code every site passes
            // last; a static (int) to String method becomes (int, long) to String, matching
            // textType.
            return MethodHandles.dropArguments(handle, type.parameterCount() - 1, long.class);

        } catch (Exception e) {
            // A resolution or lookup failure becomes a RuntimeException naming the exception
            // class, the resolved member if any, and the message.
            StringBuilder builder = new StringBuilder();
            builder.append(e.getClass().getName()).append(" : ")
                    .append(field != null ? field.toString() : method != null ? method.toString() : " null ")
                    .append(" : ").append(e.toString());
            throw new RuntimeException(builder.toString());
        }
    }
}
