/*
 * Connects an integer slot on a target object to reflective members that are found lazily from
 * packed long keys. Each key picks an entry in two parallel five-slot tables. `decodeIndex` turns
 * that entry's stored text into a lookup spec. `resolveClass`, `resolveField` and `resolveMethod`
 * parse the spec, search the class hierarchy, and replace the table entry with the member they
 * found. `bootstrap` and `invokeBootstrap` give a mutable call site an initial target that
 * resolves a handle on first call and then installs it. `LinkageCell` keeps three bootstrap
 * products, or their linkage errors, so each is built at most once.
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
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Each instance reads and writes one int through its `accessor`, which is set up as a field
 * initializer and so runs after the superclass constructor. All members that resolve anything are
 * static and share the `resolved` and `lookupSpecs` tables.
 */
public class ReflectiveBridge3 extends AbstractBridge {
    /**
     * The name comes from `decodeText` with a fixed index and key. It is computed again for every
     * new instance, not cached in a static.
     */
    private Accessor2 accessor = newTypedBinding(decodeText(3342, 289604626880701L),
            true, int.class);
    /**
     * Slot values start as text (or a `Class`). A resolver overwrites a slot with the `Class`,
     * `Field` or `Method` it finds, so later lookups for the same key skip the search.
     */
    private static final Object[] resolved = new Object[5];
    /**
     * Holds the decoded spec for each slot. A non-null entry marks the slot as already decoded.
     */
    private static final String[] lookupSpecs = new String[5];

    static {
        // Must run before any key is resolved. Both arrays are declared above this block, so they
        // already exist when it runs.
        initTables();
    }

    public ReflectiveBridge3() {
        super(Constants.INT_BRIDGE);
    }

    /**
     * Looks only at members declared by this class, and needs an exact match on both name and type
     * (reference equality on `Class`). It returns the first match in `getDeclaredFields` order, or
     * null.
     */
    private static Field findField(Class owner, String name, Class type) {
        for (Field field : owner.getDeclaredFields()) {
            if (field.getName().equals(name) && field.getType() == type) {
                return field;
            }
        }
        return null;
    }

    /**
     * A match needs the same name, an identical return type, and exactly `paramCount` parameters
     * that are equal one by one. The while loop returns as soon as every index up to `paramCount`
     * has matched. With zero parameters it returns at once.
     */
    private static Method findMethod(Class owner, String name, Class returnType, int paramCount, Class[] paramTypes) {
        for (Method method : owner.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getReturnType() == returnType) {
                Class[] parameterTypes = method.getParameterTypes();
                if (parameterTypes.length == paramCount) {
                    int index = 0;
                    while (true) {
                        if (index >= paramCount) {
                            return method;
                        }
                        if (parameterTypes[index] != paramTypes[index]) {
                            break;
                        }
                        index++;
                    }
                }
            }
        }
        return null;
    }

    // The first character of the spec selects the kind of access (field get/set, static or virtual call).
    private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite site, String spec, MethodType type, long key) {
        // The spec must not be empty, or `charAt(0)` throws.
        char charAt = spec.charAt(0);
        Object placeholder = null;
        Field field = null;
        Method method = null;
        try {
            MethodHandle handle;
            if (charAt != 'I' && charAt != 'q' && charAt != '\u00ea' && charAt != 'P') {
                method = resolveMethod(key);
                Class declaringClass = method.getDeclaringClass();
                String name = method.getName();
                MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (charAt == '\u00c6') {
                    handle = lookup.findVirtual(declaringClass, name, methodType);
                } else if (charAt == 'R') {
                    handle = lookup.findStatic(declaringClass, name, methodType);
                } else {
                    handle = lookup.findSpecial(declaringClass, name, methodType, declaringClass);
                }
            } else {
                // The same key parses as owner, name and type for a field, or as owner, name,
                // parameter types and return type for a method.
                field = resolveField(key);
                Class declaringClass = field.getDeclaringClass();
                String name = field.getName();
                Class fieldType = field.getType();
                if (charAt == 'I') {
                    handle = lookup.findGetter(declaringClass, name, fieldType);
                } else if (charAt == 'q') {
                    handle = lookup.findSetter(declaringClass, name, fieldType);
                } else if (charAt == '\u00ea') {
                    handle = lookup.findStaticGetter(declaringClass, name, fieldType);
                } else {
                    // Reached only for 'P', because the outer test has already excluded every
                    // other character.
                    handle = lookup.findStaticSetter(declaringClass, name, fieldType);
                }
            }
            // The call site's last parameter is the long key. The resolved member does not take
            // it, so it is dropped at position `parameterCount() - 1`. For a site type `(Object,
            // long)int`, a getter `(Object)int` becomes `(Object, long)int`.
            return MethodHandles.dropArguments(handle, type.parameterCount() - 1, long.class);
        } catch (Exception ex) {
            // The message names whichever member was found before the failure. If neither field
            // nor method was set yet, it shows " null ".
            StringBuilder builder = new StringBuilder();
            builder.append(ex.getClass().getName()).append(" : ")
                    .append(field != null ? field.toString() : method != null ? method.toString() : " null ")
                    .append(" : ").append(ex.toString());
            throw new RuntimeException(builder.toString());
        }
    }

    /**
     * Binds lookup, site, spec and type as the first four arguments of `invokeBootstrap`. The
     * collector packs the call's own arguments into an `Object[]`, and the explicit cast makes the
     * target match the site type exactly.
     */
    private static CallSite bootstrap(MethodHandles.Lookup lookup, String spec, MethodType type) {
        MutableCallSite site = new MutableCallSite(type);
        try {
            site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(bootstrapHandle()
                    .asCollector(Object[].class, type.parameterCount()), 0, lookup, site, spec, type), type));
            return site;
        } catch (Exception ex) {
            throw new RuntimeException(new StringBuilder().append("").append(" : ").append(spec).append(" : ")
                    .append(type.toString()).toString(), ex);
        }
    }

    // Links the call site on first use; the last argument carries the lookup key.
    private static Object invokeBootstrap(MethodHandles.Lookup lookup, MutableCallSite site, String spec, MethodType type, Object[] args) {
        try {
            // The last call argument must be a boxed `Long`, or this cast throws, and the
            // exception is rethrown unchanged below.
            MethodHandle handle = resolveHandle(lookup, site, spec, type, ((Long) args[args.length - 1]).longValue());
            // Later calls through the site go straight to the resolved handle. Only this first
            // call pays for the resolution.
            site.setTarget(MethodHandles.explicitCastArguments(handle, type));
            // The handle ignores the trailing key, but it still expects it, so all the arguments
            // are spread back in, key included.
            return (Object) handle.asSpreader(Object[].class, args.length).invoke(args);
        } catch (Throwable thrown) {
            // `rethrow` throws the original throwable without wrapping it, so checked exceptions
            // from the target reach the caller as they are.
            throw rethrow(thrown);
        }
    }

    public int slotOf(Object target) {
        return accessor.getInt(target);
    }

    /**
     * Slot 1 comes pre-resolved: its class is `int.class` and its spec is already non-null.
     * `decodeIndex` therefore returns at once, and `resolveClass` hands back `int.class` without
     * calling `Class.forName`.
     */
    private static void initTables() {
        Object[] resolved = ReflectiveBridge3.resolved;
        resolved[0] = "";
        resolved[1] = int.class;
        lookupSpecs[1] = "java/lang/Integer";
        resolved[2] = "";
        resolved[3] = "";
        resolved[4] = "";
    }

    // Decodes the spec at the table index held in the key's top bits, once, and returns that index.
    private static int decodeIndex(long key) {
        // The top 18 bits are the slot index and must be 0 to 4 to fit the tables. Bits 42 to 47,
        // which overlap the index in bits 46 and 47, pick the base below. The lowest 42 bits hold
        // six 7-bit groups.
        int index = (int) (key >>> 46);
        if (lookupSpecs[index] != null) {
            return index;
        }
        Object value = resolved[index];
        // A slot already holding a `Class`, `Field` or `Method` needs no decoding.
        if (!(value instanceof String)) {
            return index;
        }
        int pad = 0;
        int base;
        // All 64 six-bit selector values map to a base; value 63 takes the default.
        switch ((int) (key >>> 42 & 0x3fL)) {
            case 0:
                base = 24;
                break;
            case 1:
                base = 2;
                break;
            case 2:
                base = 32;
                break;
            case 3:
                base = 39;
                break;
            case 4:
                base = 13;
                break;
            case 5:
                base = 46;
                break;
            case 6:
                base = 9;
                break;
            case 7:
                base = 37;
                break;
            case 8:
                base = 10;
                break;
            case 9:
                base = 6;
                break;
            case 10:
                base = 12;
                break;
            case 11:
                base = 0;
                break;
            case 12:
                base = 30;
                break;
            case 13:
                base = 61;
                break;
            case 14:
                base = 7;
                break;
            case 15:
                base = 54;
                break;
            case 16:
                base = 31;
                break;
            case 17:
                base = 42;
                break;
            case 18:
                base = 18;
                break;
            case 19:
                base = 56;
                break;
            case 20:
                base = 11;
                break;
            case 21:
                base = 27;
                break;
            case 22:
                base = 33;
                break;
            case 23:
                base = 40;
                break;
            case 24:
                base = 29;
                break;
            case 25:
                base = 5;
                break;
            case 26:
                base = 58;
                break;
            case 27:
                base = 8;
                break;
            case 28:
                base = 38;
                break;
            case 29:
                base = 62;
                break;
            case 30:
                base = 26;
                break;
            case 31:
                base = 53;
                break;
            case 32:
                base = 23;
                break;
            case 33:
                base = 47;
                break;
            case 34:
                base = 36;
                break;
            case 35:
                base = 44;
                break;
            case 36:
                base = 14;
                break;
            case 37:
                base = 3;
                break;
            case 38:
                base = 48;
                break;
            case 39:
                base = 20;
                break;
            case 40:
                base = 60;
                break;
            case 41:
                base = 41;
                break;
            case 42:
                base = 19;
                break;
            case 43:
                base = 16;
                break;
            case 44:
                base = 51;
                break;
            case 45:
                base = 22;
                break;
            case 46:
                base = 34;
                break;
            case 47:
                base = 59;
                break;
            case 48:
                base = 35;
                break;
            case 49:
                base = 50;
                break;
            case 50:
                base = 63;
                break;
            case 51:
                base = 1;
                break;
            case 52:
                base = 25;
                break;
            case 53:
                base = 55;
                break;
            case 54:
                base = 43;
                break;
            case 55:
                base = 52;
                break;
            case 56:
                base = 4;
                break;
            case 57:
                base = 21;
                break;
            case 58:
                base = 28;
                break;
            case 59:
                base = 15;
                break;
            case 60:
                base = 57;
                break;
            case 61:
                base = 17;
                break;
            case 62:
                base = 49;
                break;
            default:
                base = 45;
                break;
        }
        int shift = base;
        int[] shifts = new int[6];
        for (int j = 0; j < 6; j++) {
            // Group j is taken from bits 35 − 7j up to 41 − 7j, so j = 0 is the highest group. The
            // base is subtracted, and a negative result wraps by adding 128. For a group of 10 and
            // a base of 24: 10 − 24 = −14, and adding 128 gives 114.
            int code = (int) (key >>> 7 * (5 - j) & 0x7fL) - shift;
            if (code < 0) {
                code += 128;
            }
            shifts[j] = code;
        }
        char[] chars = ((String) value).toCharArray();
        // The six values are XORed into the characters in turn, repeating every six. A value of 0,
        // which happens when a group equals the base, stops the loop and leaves the remaining
        // characters unchanged.
        for (int j = 0; j < chars.length; j++) {
            int k = shifts[j % shifts.length];
            if (k == 0) {
                break;
            }
            chars[j] ^= k;
        }
        // Storing the spec here makes later calls for this slot return at the first check.
        lookupSpecs[index] = new String(chars);
        return index;
    }

    private static Field resolveField(long key) {
        int index = decodeIndex(key);
        Object value = resolved[index];
        if (value instanceof String) {
            String spec = lookupSpecs[index];
            // Char 8 separates the spec's parts. The owner and the type are class keys written in
            // base 36, so "z" would parse as 35.
            int indexOf = spec.indexOf(8);
            Class owner = resolveClass(Long.parseLong(spec.substring(0, indexOf), 36));
            indexOf++;
            int indexOf1 = spec.indexOf(8, indexOf);
            String name = spec.substring(indexOf, indexOf1);
            indexOf1++;
            Class type = resolveClass(Long.parseLong(spec.substring(indexOf1), 36));
            Class current = owner;
            while (true) {
                // The search order is the class's own fields, then each of its interfaces
                // depth-first, then the superclass, until `java.lang.Object` has been checked.
                Field field = findField(current, name, type);
                if (field != null) {
                    resolved[index] = field;
                    return field;
                }
                Class[] interfaces = current.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; i++) {
                        Field field1 = findFieldDeep(interfaces[i], name, type);
                        if (field1 != null) {
                            resolved[index] = field1;
                            return field1;
                        }
                    }
                }
                // When `java.lang.Object` itself has no match, the search ends with a
                // `RuntimeException` naming the owner, type and field name.
                if (current.getName().equals("java.lang.Object")) {
                    StringBuffer buffer = new StringBuffer();
                    buffer.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(type.getName())
                            .append(' ').append(name);
                    throw new RuntimeException(buffer.toString());
                }
                current = current.getSuperclass();
                if (current == null) {
                    // A class with no superclass, such as an interface, continues its search from
                    // the class resolved from this fixed key.
                    current = resolveClass(280003026801712L);
                }
            }
        }
        return (Field) value;
    }

    private static Method resolveMethod(long key) {
        int index = decodeIndex(key);
        Object value = resolved[index];
        if (value instanceof String) {
            String spec = lookupSpecs[index];
            int indexOf = spec.indexOf(8);
            Class owner = resolveClass(Long.parseLong(spec.substring(0, indexOf), 36));
            indexOf++;
            int indexOf1 = spec.indexOf(8, indexOf);
            String name = spec.substring(indexOf, indexOf1);
            // This counts the separators after the name. Each type in the spec ends in char 8, so
            // for "O␈n␈A␈B␈R␈" the count is 3: two parameters and a return type.
            int count = -1;
            int pos = indexOf1;
            do {
                count++;
                pos++;
            } while ((pos = spec.indexOf(8, pos)) > -1);
            int paramCount;
            Class[] paramTypes = new Class[paramCount = count - 1];
            Class returnType = null;
            int start = indexOf1 + 1;
            // The parameter types come first; the last type in the spec is the return type.
            for (int j = 0; j < count; j++) {
                int indexOf2 = spec.indexOf(8, start);
                returnType = resolveClass(Long.parseLong(spec.substring(start, indexOf2), 36));
                if (j < paramCount) {
                    paramTypes[j] = returnType;
                }
                start = indexOf2 + 1;
            }
            Class current = owner;
            while (true) {
                // First the superclass chain is searched, checking only the declared methods of
                // each class.
                Method method = findMethod(current, name, returnType, paramCount, paramTypes);
                if (method != null) {
                    resolved[index] = method;
                    return method;
                }
                if (current.getName().equals("java.lang.Object")) {
                    break;
                }
                if ((current = current.getSuperclass()) == null) {
                    // The class resolved here is not used. The loop simply stops, and the
                    // interface search follows.
                    resolveClass(280003026801712L);
                    break;
                }
            }
            // Second, the interfaces of the owner and of each superclass are searched depth-first,
            // until `java.lang.Object` is passed.
            Class scan = owner;
            while (true) {
                Class[] interfaces;
                if ((interfaces = scan.getInterfaces()) != null) {
                    for (int j = 0; j < interfaces.length; j++) {
                        Method method = findMethodDeep(interfaces[j], name, returnType, paramCount, paramTypes);
                        if (method != null) {
                            resolved[index] = method;
                            return method;
                        }
                    }
                }
                if (scan.getName().equals("java.lang.Object")) {
                    break;
                }
                if ((scan = scan.getSuperclass()) == null) {
                    scan = resolveClass(280003026801712L);
                }
            }
            // The message lists the owner, return type, name and parameter types. Every type is
            // already resolved at this point, so none of them is null.
            StringBuffer buffer = new StringBuffer();
            buffer.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ')
                    .append(name).append('(');
            int k = 0;
            while (k < paramCount) {
                buffer.append(paramTypes[k].getName());
                if (++k < paramCount) {
                    buffer.append(", ");
                }
            }
            buffer.append(')');
            throw new RuntimeException(buffer.toString());
        }
        return (Method) value;
    }

    /**
     * A depth-first search: this interface or class first, then each of its superinterfaces in
     * declaration order. It stops at the first match.
     */
    private static Method findMethodDeep(Class owner, String name, Class returnType, int paramCount, Class[] paramTypes) {
        Method method = findMethod(owner, name, returnType, paramCount, paramTypes);
        if (method != null) {
            return method;
        }
        Class[] interfaces = owner.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                Method method1 = findMethodDeep(interfaces[i], name, returnType, paramCount, paramTypes);
                if (method1 != null) {
                    return method1;
                }
            }
        }
        return null;
    }

    /**
     * Works the same way as `findMethodDeep`, but for fields, which may be constants declared in
     * superinterfaces.
     */
    private static Field findFieldDeep(Class owner, String name, Class type) {
        Field field = findField(owner, name, type);
        if (field != null) {
            return field;
        }
        Class[] interfaces = owner.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                Field field1 = findFieldDeep(interfaces[i], name, type);
                if (field1 != null) {
                    return field1;
                }
            }
        }
        return null;
    }

    public void store(Object target, int value) {
        accessor.setInt(target, value);
    }

    /**
     * The decoded spec is passed to `Class.forName` as it is. A lookup failure is rethrown as a
     * `RuntimeException` carrying only the exception's text.
     */
    private static Class resolveClass(long key) {
        Object placeholder = null;
        int index = decodeIndex(key);
        Object value = resolved[index];
        Class result;
        try {
            if (value instanceof String) {
                result = Class.forName(lookupSpecs[index]);
                resolved[index] = result;
                return result;
            }
        } catch (Exception ex) {
            throw new RuntimeException(ex.toString());
        }
        result = (Class) value;
        return result;
    }

    /**
     * Because `T` is inferred as unchecked at the call site, any throwable escapes without being
     * declared. The `RuntimeException` return type only lets callers write `throw rethrow(...)`.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String decodeText(int index, long key) {
        // Cell 0 holds the call site that produces text. The first caller builds it, and a
        // `LinkageError` met while building is stored so that later calls throw it again.
        LinkageCell linked = LinkageCell.cells.get(0);
        if (linked == null) {
            try {
                // The site is built by the static method found through `decodeTextHandle`. It is
                // called with this class's lookup, an empty name, and the `(int, long)String` type
                // that `site` checks against.
                linked = LinkageCell.keep(0, LinkageCell.site(decodeTextHandle(), MethodHandles.lookup(), "", decodeTextType()), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(0, null, error);
            }
        }
        try {
            // `invokeExact` needs the exact `(int, long)String` shape, so the arguments must stay
            // an int and a long and the result must be cast to `String`.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    private static MethodHandle decodeTextHandle() {
        // Cell 1 caches the static bootstrap handle. A reflective failure is stored as a matching
        // `LinkageError` via `failure`.
        LinkageCell linked = LinkageCell.cells.get(1);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(1, MethodHandles.lookup().findStatic(ReflectiveBridge3.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = LinkageCell.keep(1, null, LinkageCell.failure(error));
            } catch (LinkageError error) {
                linked = LinkageCell.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType decodeTextType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static MethodHandle bootstrapHandle() {
        LinkageCell linked = LinkageCell.cells.get(2);
        if (linked == null) {
            try {
                // Cell 2 caches the handle with `invokeType`'s shape, which `bootstrap` binds and
                // collects into.
                linked = LinkageCell.keep(2, MethodHandles.lookup().findStatic(ReflectiveBridge3.class, "", invokeType()), null);
            } catch (ReflectiveOperationException error) {
                linked = LinkageCell.keep(2, null, LinkageCell.failure(error));
            } catch (LinkageError error) {
                linked = LinkageCell.keep(2, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType invokeType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class,
                Object[].class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * At most three slots, fixed by the array length, and each is written at most once.
     */
    private static final class LinkageCell {
        static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<>(3);
        final Object value;
        final LinkageError error;

        LinkageCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static LinkageCell keep(int cell, Object value, LinkageError error) {
            // If two threads race, only the first `compareAndSet` succeeds. Both then return the
            // cell that was actually stored, so every caller sees one shared result.
            cells.compareAndSet(cell, null, new LinkageCell(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                // A failed link is remembered: each later `get` throws the same error again
                // instead of retrying.
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                // The bootstrap must return a `CallSite` whose target type equals `arguments[2]`,
                // the requested `MethodType`. Otherwise it fails here with the matching error.
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // The bootstrap must take at least two parameters, the first being a `Lookup`. Its
                // result is then converted to the class given as `arguments[2]`.
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            // An existing `LinkageError` cause is reused as it is. Otherwise the checks run in
            // order and the last one that matches wins, falling back to
            // `IncompatibleClassChangeError`.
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
            // The cause is the original cause when there is one, or else the reflective exception
            // itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Throws the throwable unchanged, as `rethrow` does, and is used to pass through failures
         * from the text call site.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
