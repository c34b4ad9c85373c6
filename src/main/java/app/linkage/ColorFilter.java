/*
 * Stores a filter made of a numeric id, an optional meta value, a color, an enabled flag and an
 * optional ColorCheckbox owner, and converts it to and from a Gson JsonObject. The string
 * constructor takes id and meta from ReflectionLinker3.resolveLocation, and parseKey may then
 * overwrite them from the key. The JSON constructor restores key, id, color and enabled and gets
 * meta back from the key. Every JSON property name and the key separator come from the
 * decodeString methods at run time, and each of those caches a call site in a LinkageCache cell.
 * Reflective members are found by resolveClass, resolveField and resolveMethod, which decode
 * descriptors into encodedNames and cache the result in resolvedCache.
 */
package app.linkage;

import com.google.gson.JsonObject;

import java.awt.Color;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * ColorFilter holds the key, id, meta data, color and enabled state of a filter
 * and tells whether an id and meta pair matches it.
 * A filter may belong to a ColorCheckbox owner.
 */
public class ColorFilter {
    /**
     * The key of this filter.
     * When it contains the separator, parseKey reads the id and the meta from it.
     */
    private String key;
    /**
     * Exact id that matches compares against; toJson writes it, and the JSON constructor reads it
     * back after parsing the key, so a stored id wins over the one taken from the key.
     */
    private int id;
    /**
     * Starts at -1, which matches treats as "any meta". Only the string constructor and parseKey
     * change it, and toJson never writes it, so after a JSON round trip it comes only from the
     * key.
     */
    private int meta = -1;
    /**
     * Changed in place by setColor, so a reference got from getColor sees later changes. The JSON
     * constructor assigns it only when a color property is present.
     */
    private MutableColor color;
    // whether this filter is enabled
    private AtomicBoolean enabled = new AtomicBoolean(true);
    /**
     * Only set through setOwner; nothing in this class reads it except getOwner.
     */
    private ColorCheckbox owner;

    /**
     * Sets the color first, then the key, then the id and meta from resolveLocation. parseKey runs
     * last, so a key holding the separator with two numeric parts overrides the resolved id and
     * meta.
     */
    public ColorFilter(String key, int initialColor) {
        color = new MutableColor(initialColor);
        this.key = key;

        // The result is read as at least two ints: index 0 is the id and index 1 the meta.
        int[] fields = ReflectionLinker3.resolveLocation(key);
        this.id = fields[0];
        this.meta = fields[1];

        parseKey();
    }

    /**
     * Reads each property only when it is present and not JSON null, so missing properties keep
     * the field defaults: meta -1 and enabled true.
     */
    public ColorFilter(JsonObject obj) {
        // Each property uses three separate decodeString calls, one for the presence test, one for
        // the null test and one for the read, each with its own id argument and a shared long key.
        if (obj.get(ColorFilter.decodeString0(4982, 304501247188118L)) != null && !obj.get(ColorFilter.decodeString1(4983, 304501247188118L)).isJsonNull()) {
            key = obj.get(ColorFilter.decodeString2(4984, 304501247188118L)).getAsString();
            // parseKey runs here, before the id property is read, so a stored id replaces any id
            // parsed from the key, while the meta from the key stays.
            parseKey();
        }
        if (obj.get(ColorFilter.decodeString3(4985, 304501247188118L)) != null && !obj.get(ColorFilter.decodeString4(4986, 304501247188118L)).isJsonNull())
            id = obj.get(ColorFilter.decodeString5(4987, 304501247188118L)).getAsInt();
        
        // The stored int is the value toJson wrote from color.getRGB().
        if (obj.get(ColorFilter.decodeString6(4988, 304501247188118L)) != null && !obj.get(ColorFilter.decodeString7(4989, 304501247188118L)).isJsonNull())
            color = new MutableColor(obj.get(ColorFilter.decodeString8(4990, 304501247188118L)).getAsInt());
        
        if (obj.get(ColorFilter.decodeString9(4991, 304501247188118L)) != null && !obj.get(ColorFilter.decodeString10(4992, 304501247188118L)).isJsonNull())
            enabled.set(obj.get(ColorFilter.decodeString11(4993, 304501247188118L)).getAsBoolean());
        
        // Registration happens only after all properties are applied, so the registered object
        // already has its final state.
        ModuleManager.launcher.register(this);
    }
    
    /**
     * Reads the shared AtomicBoolean, so it reflects changes made through setEnabled or through
     * the object returned by getEnabledState.
     */
    public boolean isEnabled() {
        return enabled.get();
    }

    private static String sharedLabel;

    /**
     * Slot i holds a String placeholder until it is resolved, then the Class, Field or Method
     * found for it. Slot 1 is preset to int.class, so it never needs a lookup.
     */
    private static final Object[] resolvedCache = new Object[5];
    /**
     * Decoded descriptor text for each slot, filled in by decodeIndex. A non-null entry tells
     * decodeIndex that the slot is already decoded.
     */
    private static final String[] encodedNames = new String[5];

    static {
        // Must run before any resolve call, because the resolvers test whether the slots hold
        // String placeholders.
        initCache();
        
        // At this point sharedLabel still has the default from its declaration without an
        // initializer.
        if (ColorFilter.getSharedLabel() != null)
            ColorFilter.setSharedLabel("");
    }

    public static void setSharedLabel(String sharedLabel) {
        ColorFilter.sharedLabel = sharedLabel;
    }

    /**
     * Fills every slot that decodeIndex can return for these arrays. An index of 5 or more from
     * decodeIndex would go out of bounds.
     */
    private static void initCache() {
        resolvedCache[0] = "";
        resolvedCache[1] = int.class;
        encodedNames[1] = "java/lang/Integer";
        resolvedCache[2] = "";
        resolvedCache[3] = "";
        resolvedCache[4] = "";
    }

    /**
     * Decodes the slot index from the key, and on the first call loads the class named by the
     * decoded text with Class.forName and stores it over the placeholder. Later calls return the
     * cached Class.
     */
    private static Class resolveClass(long key) {
        int idx = decodeIndex(key);
        Object ref = resolvedCache[idx];
        try {
            if (ref instanceof String) {
                String name = encodedNames[idx];
                // Class.forName expects a binary name in dot form. Loading failures are rethrown
                // as RuntimeException carrying only the message text.
                Class result = Class.forName(name);
                return (Class) (resolvedCache[idx] = result);
            }
        } catch (Exception ex) {
            throw new RuntimeException(ex.toString());
        }
        return (Class) ref;
    }

    /**
     * The decoded descriptor has the form owner-key, backspace, field name, backspace, type-key,
     * with both keys in base 36. The search goes from the owner upward: declared fields, then
     * interfaces recursively, then the superclass, until java.lang.Object.
     */
    private static Field resolveField(long key) {
        int idx = decodeIndex(key);
        Object ref = resolvedCache[idx];
        if (ref instanceof String) {
            String encoded = encodedNames[idx];

            int sep1 = encoded.indexOf('\b');
            // The owner key is parsed with radix 36 and resolved recursively, so it goes through
            // the same cache as any other class slot.
            Class owner = resolveClass(Long.parseLong(encoded.substring(0, sep1), 36));
            sep1++;

            int sep2 = encoded.indexOf('\b', sep1);
            String name = encoded.substring(sep1, sep2);
            sep2++;

            Class type = resolveClass(Long.parseLong(encoded.substring(sep2), 36));

            Class current = owner;
            while (true) {
                // A match needs the exact name and the identical Class of the declared type. A
                // subtype or a boxed type does not match.
                Field result = findDeclaredField(current, name, type);
                if (result != null) {
                    resolvedCache[idx] = result;
                    return result;
                }

                // Interfaces are searched before the superclass, so a constant declared in an
                // interface wins over a same-named field higher in the class chain.
                Class[] ifaces = current.getInterfaces();
                if (ifaces != null) {
                    for (int j = 0; j < ifaces.length; j++) {
                        result = findField(ifaces[j], name, type);
                        if (result != null) {
                            resolvedCache[idx] = result;
                            return result;
                        }
                    }
                }

                // Reaching Object without a match stops the loop with a RuntimeException that
                // names the owner, the type and the field.
                if (current.getName().equals("java.lang.Object")) {
                    StringBuffer sb = new StringBuffer();
                    sb.append("NoSuchFieldException in ");
                    sb.append(owner.getName());
                    sb.append(' ').append(type.getName()).append(' ').append(name);
                    throw new RuntimeException(sb.toString());
                }
                // getSuperclass returns null for interfaces and primitive types. Here the walk
                // goes on from a fixed resolved class instead of ending.
                current = current.getSuperclass();
                if (current == null)
                    current = resolveClass(221753456762143L);
            }
        } else
            return (Field) ref;
    }

    /**
     * Looks only at fields declared directly on owner, including private ones, and returns the
     * first with the same name and the identical type, or null.
     */
    private static Field findDeclaredField(Class owner, String name, Class type) {
        Field[] fields = owner.getDeclaredFields();
        for (Field fld: fields) {
            boolean match = fld.getName().equals(name) && (fld.getType() == type);
            if (match)
                return fld;
        }
        return null;
    }

    /**
     * Depth-first search of owner and then each of its superinterfaces in declaration order. It
     * never looks at superclasses, because it is only used on interfaces.
     */
    private static Field findField(Class owner, String name, Class type) {
        Field result = findDeclaredField(owner, name, type);
        if (result != null)
            return result;

        Class[] ifaces = owner.getInterfaces();
        if (ifaces != null) {
            for (int j = 0; j < ifaces.length; j++) {
                result = findField(ifaces[j], name, type);
                if (result != null)
                    return result;
            }
        }
        return null;
    }

    /**
     * The decoded descriptor is owner, backspace, name, backspace, then each parameter type and
     * finally the return type, each key followed by a backspace. The search covers the class
     * chain's declared methods first and then the interfaces of each class in the chain.
     */
    private static Method resolveMethod(long key) {
        int idx = decodeIndex(key);
        Object ref = resolvedCache[idx];
        if (ref instanceof String) {
            String encoded = encodedNames[idx];

            int offset1 = encoded.indexOf('\b');
            Class owner = resolveClass(Long.parseLong(encoded.substring(0, offset1), 36));
            offset1++;

            int offset2 = encoded.indexOf('\b', offset1);
            String name = encoded.substring(offset1, offset2);

            // count the remaining type entries (parameters followed by the return type)
            int count = -1;
            int offset3 = offset2;
            do {
                count++;
                offset3++;
                offset3 = encoded.indexOf('\b', offset3);
            } while (offset3 > -1);
            // Example: for "A\bfoo\bB\bC\b" the loop counts the two backspaces after the name, so
            // count is 2 and args gets room for one parameter, B, with C as the return type. With
            // no type entries, count is 0 and the array size is -1.
            offset2++;
            Class[] args = new Class[count-1];

            Class type = null;
            // Every type entry must end with a backspace, because indexOf must find the separator
            // after it. The last type parsed is kept in type as the return type.
            for (int j = 0; j < count; j++) {
                int offset4 = encoded.indexOf('\b', offset2);
                type = resolveClass(Long.parseLong(encoded.substring(offset2, offset4), 36));
                if (j < args.length)
                    args[j] = type;
                offset2 = offset4+1;
            }

            // First pass: declared methods only, walking superclasses from the owner up to Object.
            Class current = owner;
            while (true) {
                Method result = findDeclaredMethod(current, name, type, args.length, args);
                if (result != null) {
                    resolvedCache[idx] = result;
                    return result;
                } else
                    if (current.getName().equals("java.lang.Object"))
                        break;
                current = current.getSuperclass();
                if (current == null) {
                    resolveClass(221753456762143L);
                    break;
                }
            }
            // Second pass: restarts from the owner and searches each class's interfaces
            // recursively, so a default or abstract interface method is found only after the whole
            // class chain has failed.
            current = owner;
            while (true) {
                Class[] ifaces = current.getInterfaces();
                if (ifaces != null) {
                    for (int j = 0; j < ifaces.length; j++) {
                        Method result = findMethod(ifaces[j], name, type, args.length, args);
                        if (result != null) {
                            resolvedCache[idx] = result;
                            return result;
                        }
                    }
                }
                if (current.getName().equals("java.lang.Object")) {
                    break;
                }
                current = current.getSuperclass();
                if (current == null)
                    current = resolveClass(221753456762143L);
            }

            // The message lists the owner, return type, name and parameter type names in order,
            // for example "NoSuchMethodException in A C foo(B)".
            StringBuffer sb = new StringBuffer();
            sb.append("NoSuchMethodException in ");
            sb.append(owner.getName());
            sb.append(' ').append(type.getName()).append(' ').append(name).append('(');
            for (int j = 0; j < args.length; j++) {
                sb.append(args[j].getName());
                if (j+1 < args.length)
                    sb.append(", ");
            }
            sb.append(')');
            throw new RuntimeException(sb.toString());
        } else
            return (Method) ref;
    }

    /**
     * Matches on name, identical return type, parameter count and the identical Class for each
     * parameter. The first declared method that passes all four checks is returned, otherwise
     * null.
     */
    private static Method findDeclaredMethod(Class owner, String name, Class type, int numArgs, Class[] args) {
        Method[] mtds = owner.getDeclaredMethods();
        for (Method method: mtds) {
            boolean match = method.getName().equals(name) && (method.getReturnType() == type);
            if (!match)
                continue;

            Class[] types = method.getParameterTypes();
            if (types.length != numArgs)
                continue;

            // The loop returns as soon as all numArgs positions have matched, which also covers
            // zero-argument methods on the first pass.
            int i = 0;
            while (true) {
                if (i >= numArgs)
                    return method;
                if (types[i] != args[i])
                    break;
                i++;
            }
        }
        return null;
    }

    /**
     * Like findField: depth-first over owner and its superinterfaces, never superclasses.
     */
    private static Method findMethod(Class owner, String name, Class type, int numArgs, Class[] args) {
        Method result = findDeclaredMethod(owner, name, type, numArgs, args);
        if (result != null)
            return result;

        Class[] ifaces = owner.getInterfaces();
        if (ifaces != null) {
            for (int j = 0; j < ifaces.length; j++) {
                result = findMethod(ifaces[j], name, type, numArgs, args);
                if (result != null)
                    return result;
            }
        }
        return null;
    }

    /**
     * Builds a MutableCallSite of the requested type whose first target gathers all call arguments
     * into one Object[] and passes them, with the lookup, the site, the descriptor and the type,
     * to invokeBootstrap.
     */
    private static CallSite bootstrap(MethodHandles.Lookup lookup, String descriptor, MethodType methodType) {
        MutableCallSite result = new MutableCallSite(methodType);
        try {
            // Route every call through invokeBootstrap, which links the real target on first use.
            MethodHandle mh = MethodHandles.insertArguments(invokeBootstrapHandle().asCollector(Object[].class, methodType.parameterCount()), 0, lookup, result, descriptor, methodType);
            // explicitCastArguments adapts the Object-typed collector to the site's exact
            // MethodType. Without it setTarget would reject the handle for a type mismatch.
            mh = MethodHandles.explicitCastArguments(mh, methodType);
            result.setTarget(mh);
            return result;
        } catch (Exception ex) {
            throw new RuntimeException("" + " : " + descriptor + " : " + methodType.toString(), ex);
        }
    }

    /**
     * Runs on the first call through a site. It links the real member and installs it as the
     * site's target so later calls skip this method, then finishes the current call by spreading
     * the gathered arguments into the new handle.
     */
    private static Object invokeBootstrap(MethodHandles.Lookup lookup, MutableCallSite current, String descriptor, MethodType exactMethodType, Object[] args) {
        try {
            // The last call argument must be a boxed Long. It is the resolution key that picks the
            // cache slot, so every call site built here carries a trailing long.
            MethodHandle mh = resolveHandle(lookup, current, descriptor, exactMethodType, ((Long) args[args.length-1]).longValue());
            // Replacing the target before invoking means a second call, even one that starts while
            // this one runs, can go straight to the resolved member.
            current.setTarget(MethodHandles.explicitCastArguments(mh, exactMethodType));
            // The spreader takes all arguments, including the trailing key, which the handle from
            // resolveHandle accepts and ignores.
            MethodHandle spreader = mh.asSpreader(Object[].class, args.length);
            return spreader.invoke(args);
        } catch (Throwable err) {
            // rethrow passes the original Throwable unchanged, so checked exceptions from the
            // target reach the caller without wrapping.
            throw rethrow(err);
        }
    }

    /**
     * The first character of the descriptor picks the kind of access. Field accesses get getter or
     * setter handles. Any other value resolves a method: 102 gives a virtual handle, 201 a static
     * one, and any other value a special handle with the owner as caller.
     */
    private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite current, String descriptor, MethodType exactMethodType, long key) {
        int action = descriptor.charAt(0);
        Field field = null;
        Method method = null;
        try {
            MethodHandle mh;
            switch (action) {
                case 162: // getfield
                case 238: // putfield
                case 254: // getstatic
                case 98: // putstatic
                    field = resolveField(key);
                    Class owner = field.getDeclaringClass();
                    String name = field.getName();
                    Class type = field.getType();
                    switch (action) {
                        case 162:
                            mh = lookup.findGetter(owner, name, type);
                            break;
                        case 238:
                            mh = lookup.findSetter(owner, name, type);
                            break;
                        case 254:
                            mh = lookup.findStaticGetter(owner, name, type);
                            break;
                        default:
                            mh = lookup.findStaticSetter(owner, name, type);
                            break;
                    }
                    break;
                default:
                    method = resolveMethod(key);
                    owner = method.getDeclaringClass();
                    name = method.getName();
                    MethodType mt = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                    if (action == 102) {
                        mh = lookup.findVirtual(owner, name, mt);
                    } else if (action == 201) {
                        mh = lookup.findStatic(owner, name, mt);
                    } else {
                        // findSpecial with the owner as both class and caller binds to that exact
                        // implementation without virtual dispatch, and the lookup must have
                        // private access to the owner.
                        mh = lookup.findSpecial(owner, name, mt, owner);
                    }
                    break;
            }
            // Adds an ignored long parameter at the end, so the handle's type lines up with call
            // sites whose last argument is the key.
            return MethodHandles.dropArguments(mh, exactMethodType.parameterCount()-1, long.class);
        } catch (Exception ex) {
            StringBuilder sb = new StringBuilder();
            sb.append(ex.getClass().getName()).append(" : ")
                    .append(field != null ? field.toString() : method != null ? method.toString() : " null ")
                    .append(" : ").append(ex.toString());
            throw new RuntimeException(sb.toString());
        }
    }

    /**
     * Returns the slot index held in the top bits of the key. If that slot's descriptor is not
     * decoded yet and the cache still holds a String placeholder, it decodes the placeholder into
     * encodedNames first.
     */
    private static int decodeIndex(long v) {
        // The top 18 bits give the index. Example: a key of 3L << 46 gives slot 3, and it must
        // stay below 5 to fit the arrays.
        int idx = (int) (v >>> (42+4));
        // A decoded slot returns at once, so the decoding below happens at most once for each slot
        // that finishes without error.
        if (encodedNames[idx] != null)
            return idx;

        Object ref = resolvedCache[idx];
        if (ref instanceof String) {
            int shift;
            // The 6-bit selector overlaps the two lowest index bits. Each selector value maps to a
            // distinct shift from 0 to 63.
            int selector = (int) ((v >>> 42) & 0x3F);
            switch (selector) {
                case 0: shift = 8; break;
                case 1: shift = 34; break;
                case 2: shift = 20; break;
                case 3: shift = 23; break;
                case 4: shift = 13; break;
                case 5: shift = 25; break;
                case 6: shift = 33; break;
                case 7: shift = 21; break;
                case 8: shift = 5; break;
                case 9: shift = 61; break;
                case 10: shift = 36; break;
                case 11: shift = 49; break;
                case 12: shift = 53; break;
                case 13: shift = 27; break;
                case 14: shift = 4; break;
                case 15: shift = 2; break;
                case 16: shift = 54; break;
                case 17: shift = 17; break;
                case 18: shift = 50; break;
                case 19: shift = 32; break;
                case 20: shift = 6; break;
                case 21: shift = 16; break;
                case 22: shift = 7; break;
                case 23: shift = 57; break;
                case 24: shift = 52; break;
                case 25: shift = 40; break;
                case 26: shift = 15; break;
                case 27: shift = 44; break;
                case 28: shift = 59; break;
                case 29: shift = 12; break;
                case 30: shift = 11; break;
                case 31: shift = 62; break;
                case 32: shift = 19; break;
                case 33: shift = 37; break;
                case 34: shift = 0; break;
                case 35: shift = 10; break;
                case 36: shift = 41; break;
                case 37: shift = 47; break;
                case 38: shift = 28; break;
                case 39: shift = 29; break;
                case 40: shift = 3; break;
                case 41: shift = 56; break;
                case 42: shift = 42; break;
                case 43: shift = 24; break;
                case 44: shift = 26; break;
                case 45: shift = 31; break;
                case 46: shift = 38; break;
                case 47: shift = 14; break;
                case 48: shift = 9; break;
                case 49: shift = 22; break;
                case 50: shift = 63; break;
                case 51: shift = 30; break;
                case 52: shift = 55; break;
                case 53: shift = 39; break;
                case 54: shift = 60; break;
                case 55: shift = 58; break;
                case 56: shift = 1; break;
                case 57: shift = 45; break;
                case 58: shift = 43; break;
                case 59: shift = 35; break;
                case 60: shift = 51; break;
                case 61: shift = 18; break;
                case 62: shift = 48; break;
                default: shift = 46; break;
            }
            // Builds six offsets from the six 7-bit groups in the low 42 bits, from the highest
            // group down. Example: a group value of 10 with shift 20 gives -10, which becomes 118
            // after adding 128.
            int[] delta = new int[6];
            for (int j = 0; j < delta.length; j++) {
                delta[j] = (int) ((v >>> (7*(5-j))) & 0x7F) - shift;
                if (delta[j] < 0)
                    delta[j] += 128;
            }
            char[] encoded = ((String) ref).toCharArray();
            // Offsets repeat every six characters, and the first zero offset stops the loop,
            // leaving the remaining characters unchanged.
            for (int i = 0; i < encoded.length; i++) {
                int decodeChar = delta[i % delta.length];
                if (decodeChar == 0)
                    break;
                encoded[i] ^= decodeChar;
            }
            String decoded = new String(encoded);
            // The decoded text replaces nothing in resolvedCache. The resolvers later swap the
            // placeholder there for the found member.
            encodedNames[idx] = decoded;
            return idx;
        } else {
            return idx;
        }
    }

    /**
     * The unchecked cast to T lets any Throwable, including checked ones, leave a method that
     * declares none. The RuntimeException return type exists only so callers can write "throw
     * rethrow(err)".
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable err) throws T {
        throw (T) err;
    }

    /**
     * A single memoized outcome, either a value or a LinkageError, stored in one of a fixed table
     * of cells. Once a cell is filled it is never replaced, so a failure is thrown again on every
     * later use instead of being retried.
     */
    private static final class LinkageCache {
        /**
         * Cell 1 holds the bootstrap handle, cell 19 the invokeBootstrap handle, and cells 0 and 2
         * through 18 hold the call sites of decodeString0 through decodeString17.
         */
        static final AtomicReferenceArray<LinkageCache> cells = new AtomicReferenceArray<LinkageCache>(20);

        /**
         * compareAndSet installs the new entry only if the cell is still empty. When threads race,
         * each gets back whichever entry won, so all callers share one outcome per cell.
         */
        static LinkageCache keep(int cell, Object value, LinkageError failure) {
            cells.compareAndSet(cell, null, new LinkageCache(value, failure));
            return cells.get(cell);
        }

        final Object value;
        final LinkageError error;

        LinkageCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Throws the same stored LinkageError object each time, so stack traces point to the first
         * failure.
         */
        Object get() {
            if (error != null)
                throw error;
            return value;
        }

        static <T extends Throwable> RuntimeException pass(Throwable error) throws T {
            throw (T) error;
        }

        /**
         * Turns a reflective failure into the matching LinkageError subtype: IllegalAccessError,
         * NoSuchMethodError or NoSuchFieldError, with IncompatibleClassChangeError for anything
         * else. A LinkageError cause is returned as it is.
         */
        static LinkageError failure(ReflectiveOperationException error) {
            if (error.getCause() instanceof LinkageError)
                return (LinkageError) error.getCause();
            LinkageError result = new IncompatibleClassChangeError(error.getMessage());
            if (error instanceof IllegalAccessException)
                result = new IllegalAccessError(error.getMessage());
            if (error instanceof NoSuchMethodException)
                result = new NoSuchMethodError(error.getMessage());
            if (error instanceof NoSuchFieldException)
                result = new NoSuchFieldError(error.getMessage());
            // The cause is the original cause when there is one, otherwise the reflective
            // exception itself, so the underlying reason stays in the chain.
            result.initCause(error.getCause() == null ? error : error.getCause());
            return result;
        }

        /**
         * Calls a bootstrap method with the given arguments and accepts the result only if it is a
         * CallSite whose target type equals args[2], the requested MethodType. Errors pass
         * through, and anything else becomes a BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object made = bootstrap.invokeWithArguments(args);
                if (!(made instanceof CallSite))
                    throw new ClassCastException();
                else if (!((CallSite) made).getTarget().type().equals(args[2]))
                    throw new WrongMethodTypeException();
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable error) {
                throw new BootstrapMethodError(error);
            }
        }

        /**
         * Requires a bootstrap taking at least two parameters with a Lookup first, then calls it
         * and casts the result through an identity handle of the class in args[2].
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable error) {
                throw new BootstrapMethodError(error);
            }
        }
    }

    /**
     * The standard call-site bootstrap shape: Lookup, String, MethodType returning CallSite, which
     * matches the signature of bootstrap above.
     */
    private static MethodType bootstrapType() {
        Class[] args = new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class };
        return MethodType.methodType(CallSite.class, args);
    }

    /**
     * Looks up, once, a static method of ColorFilter with the bootstrap type and memoizes the
     * handle or the failure in cell 1. Later calls read the cell without another lookup.
     */
    private static MethodHandle bootstrapHandle() {
        LinkageCache cache = LinkageCache.cells.get(1);
        if (cache == null) {
            try {
                cache = LinkageCache.keep(1, MethodHandles.lookup().findStatic(ColorFilter.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException linkage) {
                cache = LinkageCache.keep(1, null, LinkageCache.failure(linkage));
            } catch (LinkageError err) {
                cache = LinkageCache.keep(1, null, err);
            }
        }
        // Throws the cached LinkageError if the lookup failed, otherwise returns the handle.
        return (MethodHandle) cache.get();
    }

    private static MethodType invokeBootstrapType() {
        Class[] args = new Class[] { MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class };
        return MethodType.methodType(Object.class, args);
    }

    /**
     * Same memoized lookup as bootstrapHandle, in cell 19, for a static method of the
     * invokeBootstrap shape. bootstrap calls this each time a site is created.
     */
    private static MethodHandle invokeBootstrapHandle() {
        LinkageCache cache = LinkageCache.cells.get(19);
        if (cache == null) {
            try {
                cache = LinkageCache.keep(19, MethodHandles.lookup().findStatic(ColorFilter.class, "", invokeBootstrapType()), null);
            } catch (ReflectiveOperationException linkage) {
                cache = LinkageCache.keep(19, null, LinkageCache.failure(linkage));
            } catch (LinkageError err) {
                cache = LinkageCache.keep(19, null, err);
            }
        }
        return (MethodHandle) cache.get();
    }

   /**
    * Type of every decodeString call site: an int and a long in, a String out.
    */
   private static MethodType stringType() {
        Class[] args = new Class[] { int.class, long.class };
        return MethodType.methodType(String.class, args);
    }

    /**
     * On first use, creates a call site through LinkageCache.site and caches it in cell 0. Every
     * call then invokes the site's current target with the given int and long.
     */
    private static String decodeString0(int id, long key) {
        LinkageCache cache = LinkageCache.cells.get(0);
        if (cache == null) {
            try {
                cache = LinkageCache.keep(0, LinkageCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError err) {
                cache = LinkageCache.keep(0, null, err);
            }
        }

        try {
            // invokeExact needs the static types to match the site type exactly, which is why the
            // arguments stay int and long and the result is cast to String.
            return (String)((CallSite) cache.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw LinkageCache.pass(thrown);
        }
    }
    /**
     * Same pattern as decodeString0, cached in cell 2.
     */
    private static String decodeString1(int id, long key) {
        LinkageCache cache = LinkageCache.cells.get(2);
        if (cache == null) {
            try {
                cache = LinkageCache.keep(2, LinkageCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError err) {
                cache = LinkageCache.keep(2, null, err);
            }
        }
        try {
            return (String)((CallSite) cache.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw LinkageCache.pass(thrown);
        }
    }
    /**
     * Same pattern, cached in cell 3.
     */
    private static String decodeString2(int id, long key) {
        LinkageCache cache = LinkageCache.cells.get(3);
        if (cache == null) {
            try {
                cache = LinkageCache.keep(3, LinkageCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError err) {
                cache = LinkageCache.keep(3, null, err);
            }
        }
        try {
            return (String)((CallSite) cache.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw LinkageCache.pass(thrown);
        }
    }
    /**
     * Same pattern, cached in cell 4.
     */
    private static String decodeString3(int id, long key) {
        LinkageCache cache = LinkageCache.cells.get(4);
        if (cache == null) {
            try {
                cache = LinkageCache.keep(4, LinkageCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError err) {
                cache = LinkageCache.keep(4, null, err);
            }
        }
        try {
            return (String)((CallSite) cache.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw LinkageCache.pass(thrown);
        }
    }
    /**
     * Same pattern, cached in cell 5.
     */
    private static String decodeString4(int id, long key) {
        LinkageCache cache = LinkageCache.cells.get(5);
        if (cache == null) {
            try {
                cache = LinkageCache.keep(5, LinkageCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError err) {
                cache = LinkageCache.keep(5, null, err);
            }
        }
        try {
            return (String)((CallSite) cache.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw LinkageCache.pass(thrown);
        }
    }
    /**
     * Same pattern, cached in cell 6.
     */
    private static String decodeString5(int id, long key) {
        LinkageCache cache = LinkageCache.cells.get(6);
        if (cache == null) {
            try {
                cache = LinkageCache.keep(6, LinkageCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError err) {
                cache = LinkageCache.keep(6, null, err);
            }
        }
        try {
            return (String)((CallSite) cache.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw LinkageCache.pass(thrown);
        }
    }
    /**
     * Same pattern, cached in cell 7.
     */
    private static String decodeString6(int id, long key) {
        LinkageCache cache = LinkageCache.cells.get(7);
        if (cache == null) {
            try {
                cache = LinkageCache.keep(7, LinkageCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError err) {
                cache = LinkageCache.keep(7, null, err);
            }
        }
        try {
            return (String)((CallSite) cache.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw LinkageCache.pass(thrown);
        }
    }
    /**
     * Same pattern, cached in cell 8.
     */
    private static String decodeString7(int id, long key) {
        LinkageCache cache = LinkageCache.cells.get(8);
        if (cache == null) {
            try {
                cache = LinkageCache.keep(8, LinkageCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError err) {
                cache = LinkageCache.keep(8, null, err);
            }
        }
        try {
            return (String)((CallSite) cache.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw LinkageCache.pass(thrown);
        }
    }
    /**
     * Same pattern, cached in cell 9.
     */
    private static String decodeString8(int id, long key) {
        LinkageCache cache = LinkageCache.cells.get(9);
        if (cache == null) {
            try {
                cache = LinkageCache.keep(9, LinkageCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError err) {
                cache = LinkageCache.keep(9, null, err);
            }
        }
        try {
            return (String)((CallSite) cache.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw LinkageCache.pass(thrown);
        }
    }
    /**
     * Same pattern, cached in cell 10.
     */
    private static String decodeString9(int id, long key) {
        LinkageCache cache = LinkageCache.cells.get(10);
        if (cache == null) {
            try {
                cache = LinkageCache.keep(10, LinkageCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError err) {
                cache = LinkageCache.keep(10, null, err);
            }
        }
        try {
            return (String)((CallSite) cache.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw LinkageCache.pass(thrown);
        }
    }
    /**
     * Same pattern, cached in cell 11.
     */
    private static String decodeString10(int id, long key) {
        LinkageCache cache = LinkageCache.cells.get(11);
        if (cache == null) {
            try {
                cache = LinkageCache.keep(11, LinkageCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError err) {
                cache = LinkageCache.keep(11, null, err);
            }
        }
        try {
            return (String)((CallSite) cache.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw LinkageCache.pass(thrown);
        }
    }
    /**
     * Same pattern, cached in cell 12.
     */
    private static String decodeString11(int id, long key) {
        LinkageCache cache = LinkageCache.cells.get(12);
        if (cache == null) {
            try {
                cache = LinkageCache.keep(12, LinkageCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError err) {
                cache = LinkageCache.keep(12, null, err);
            }
        }
        try {
            return (String)((CallSite) cache.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw LinkageCache.pass(thrown);
        }
    }
    /**
     * Same pattern, cached in cell 13. Used by parseKey for the contains test.
     */
    private static String decodeString12(int id, long key) {
        LinkageCache cache = LinkageCache.cells.get(13);
        if (cache == null) {
            try {
                cache = LinkageCache.keep(13, LinkageCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError err) {
                cache = LinkageCache.keep(13, null, err);
            }
        }
        try {
            return (String)((CallSite) cache.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw LinkageCache.pass(thrown);
        }
    }
    /**
     * Same pattern, cached in cell 14. Used by parseKey as the split pattern.
     */
    private static String decodeString13(int id, long key) {
        LinkageCache cache = LinkageCache.cells.get(14);
        if (cache == null) {
            try {
                cache = LinkageCache.keep(14, LinkageCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError err) {
                cache = LinkageCache.keep(14, null, err);
            }
        }
        try {
            return (String)((CallSite) cache.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw LinkageCache.pass(thrown);
        }
    }
    /**
     * Same pattern, cached in cell 15. Used for the first toJson property name.
     */
    private static String decodeString14(int id, long key) {
        LinkageCache cache = LinkageCache.cells.get(15);
        if (cache == null) {
            try {
                cache = LinkageCache.keep(15, LinkageCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError err) {
                cache = LinkageCache.keep(15, null, err);
            }
        }
        try {
            return (String)((CallSite) cache.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw LinkageCache.pass(thrown);
        }
    }
    /**
     * Same pattern, cached in cell 16.
     */
    private static String decodeString15(int id, long key) {
        LinkageCache cache = LinkageCache.cells.get(16);
        if (cache == null) {
            try {
                cache = LinkageCache.keep(16, LinkageCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError err) {
                cache = LinkageCache.keep(16, null, err);
            }
        }
        try {
            return (String)((CallSite) cache.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw LinkageCache.pass(thrown);
        }
    }
    /**
     * Same pattern, cached in cell 17.
     */
    private static String decodeString16(int id, long key) {
        LinkageCache cache = LinkageCache.cells.get(17);
        if (cache == null) {
            try {
                cache = LinkageCache.keep(17, LinkageCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError err) {
                cache = LinkageCache.keep(17, null, err);
            }
        }
        try {
            return (String)((CallSite) cache.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw LinkageCache.pass(thrown);
        }
    }
    /**
     * Same pattern, cached in cell 18, the last decodeString cell.
     */
    private static String decodeString17(int id, long key) {
        LinkageCache cache = LinkageCache.cells.get(18);
        if (cache == null) {
            try {
                cache = LinkageCache.keep(18, LinkageCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError err) {
                cache = LinkageCache.keep(18, null, err);
            }
        }
        try {
            return (String)((CallSite) cache.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw LinkageCache.pass(thrown);
        }
    }
    

    /**
     * Returns the live MutableColor, not a copy, so later setColor calls show through this
     * reference.
     */
    public Color getColor() {
        return color;
    }

    /**
     * Writes the shared AtomicBoolean, which callers of getEnabledState also see.
     */
    public void setEnabled(boolean enable) {
        enabled.set(enable);
    }

    /**
     * @param id raw id (without meta data)
     * @param meta the meta data (variant) to compare; a filter meta of -1 accepts any
     * @return whether this filter is enabled and matches the id and meta
     */
    public boolean matches(int id, int meta) {
        if (!enabled.get()) return false;

        // Example: with id 35 and meta -1, matches(35, 4) and matches(35, 0) are both true. With
        // meta 4, only matches(35, 4) is true.
        return this.id == id && (getMeta() == -1 || getMeta() == meta);
    }

    /**
     * The java.awt.Color(int) constructor makes an opaque color from the low 24 bits, so any alpha
     * in newColor is dropped before the copy.
     */
    public void setColor(int newColor) {
        Color newC = new Color(newColor);
        // Copies into the existing object instead of reassigning the field, so references handed
        // out by getColor stay current.
        this.color.copyFrom(newC);
    }

    /**
     * Only a key that contains the separator is split. Part 0 becomes the id and part 1 the meta,
     * and any parse or index failure is ignored.
     */
    private void parseKey() {
        if (key.contains(ColorFilter.decodeString12(4994, 304501247188118L))) {
            // String.split treats its argument as a regular expression, and trailing empty parts
            // are dropped, so a key ending in the separator has no part 1.
            String[] split = key.split(ColorFilter.decodeString13(4995, 304501247188118L));
            try {
                // meta is assigned before id, so if the meta part parses but the id part does not,
                // meta changes while id keeps its earlier value.
                this.meta = Integer.parseInt(split[1]);
                this.id = Integer.parseInt(split[0]);
            } catch (Exception ex) {}
        }
    }

    public String getKey() {
        return key;
    }

    public int getId() {
        return id;
    }

    public int getMeta() {
        return meta;
    }

    /**
     * Writes key, id, color and enabled under four decoded property names. Meta is not written,
     * and the JSON constructor gets it back by parsing the key.
     */
    public JsonObject toJson() {
        JsonObject object = new JsonObject();

        object.addProperty(ColorFilter.decodeString14(4996, 304501247188118L), key);
        object.addProperty(ColorFilter.decodeString15(4997, 304501247188118L), id);
        // getRGB includes the alpha byte, so an opaque color is stored as a negative int.
        object.addProperty(ColorFilter.decodeString16(4998, 304501247188118L), color.getRGB());
        object.addProperty(ColorFilter.decodeString17(4999, 304501247188118L), enabled.get());

        return object;
    }

    public ColorCheckbox getOwner() {
        return owner;
    }

    public void setOwner(ColorCheckbox owner) {
        this.owner = owner;
    }

    public static String getSharedLabel() {
        return sharedLabel;
    }

    /**
     * Exposes the flag object itself, so code holding it can toggle this filter directly, and its
     * changes show in isEnabled and matches.
     */
    public AtomicBoolean getEnabledState() {
        return enabled;
    }
}
