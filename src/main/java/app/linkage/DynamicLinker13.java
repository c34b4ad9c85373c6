/*
 * Formats doubles as text cut to a fixed number of fractional digits, and `reparse` turns that
 * text back into a double. The literal strings `format` and the pattern constructor need come from
 * `decodeText0`–`decodeText4`. Each of those creates a call site once, stores it in a
 * `LinkageCell` slot and then invokes it. The static `resolved`/`strings` tables hold keyed
 * entries that `resolveClass`, `resolveField` and `resolveMethod` turn, lazily and once per slot,
 * into reflected members. `makeHandle` builds method handles from those members. `bootstrap` makes
 * a mutable call site whose first call runs through `invokeLinked`, which resolves the member from
 * the trailing long key and relinks the site to it.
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

public class DynamicLinker13 {
    /**
     * Count of characters kept after the decimal point by `format`; set once by a constructor and
     * never changed.
     */
    private final int precision;
    /**
     * Per-slot cache shared by the three resolve methods: a String entry marks the slot as
     * unresolved, and after resolution it holds the Class, Field or Method. Slots are the indexes
     * `decodeSlot` extracts from keys.
     */
    private static final Object[] resolved;
    /**
     * Per-slot descriptor text; a non-null entry tells `decodeSlot` the slot is already prepared,
     * so its transform runs at most once per slot.
     */
    private static final String[] strings;

    static {
        // Both tables are sized alike and must exist before `initTables` fills them and before any
        // key is resolved.
        strings = new String[5];
        resolved = new Object[5];
        initTables();
    }

    public DynamicLinker13(int precision) {
        super();
        this.precision = precision;
    }

    public DynamicLinker13(String pattern) {
        super();
        // Precision is the number of characters after the first match of `decodeText0`'s result.
        // For example, a match at index 1 in a pattern of length 4 gives 4 − 2 = 2. With no match,
        // `indexOf` gives −1, so precision equals the whole length. A null pattern throws
        // NullPointerException.
        this.precision = pattern.length() - (pattern.indexOf(decodeText0(6073, 307804982989749L)) + 1);
    }

    public String format(double newcount)
    {
        // `String.valueOf` gives Java's shortest round-trip text, then every match of
        // `decodeText1`'s result, used as a regular expression, is replaced by `decodeText2`'s
        // result.
        String newcount2 = String.valueOf(newcount).replaceAll(decodeText1(6074, 307804982989749L), decodeText2(6075, 307804982989749L));
        // Text containing `decodeText3`'s result is returned whole, with no truncation.
        if (newcount2.contains(decodeText3(6076, 307804982989749L))) {
            return newcount2;
        }
        int dotIndex;
        if (newcount2.contains(decodeText4(6077, 307804982989749L)))
        {
            dotIndex = newcount2.indexOf('.');
            // Truncates rather than rounds: for "3.14159" with precision 2, `dotIndex` is 1 and
            // the end is min(1 + 2 + 1, 7) = 4, giving "3.14". `Math.min` keeps the end in range
            // when fewer digits exist, so "2.5" with precision 3 stays "2.5".
            return newcount2.substring(0,Math.min(dotIndex + this.precision + 1,newcount2.length()));
        }
        return newcount2;
    }

    /**
     * Resolves the Field for a key and caches it in `resolved`, so later calls return it directly.
     * The slot's descriptor holds a base-36 owner key, the field name and a base-36 type key,
     * separated by the character with code 8; the type key runs to the end of the text.
     */
    private static Field resolveField(long key) {
        int slot = decodeSlot(key);
        Object cached = resolved[slot];
        if (cached instanceof String) {
            String descriptor = strings[slot];
            int start = descriptor.indexOf(8);
            Class owner = resolveClass(Long.parseLong(descriptor.substring(0, start), 36));
            start++;
            int end = descriptor.indexOf(8, start);
            String name = descriptor.substring(start, end);
            end++;
            Class fieldType = resolveClass(Long.parseLong(descriptor.substring(end), 36));

            // Walks the owner and then its superclasses. At each level it checks declared fields
            // first, then each direct interface and its superinterfaces depth-first; the first
            // match on both name and type wins.
            Class current = owner;
            while (true) {
                Field field = findDeclaredField(current, name, fieldType);
                if (field != null) {
                    resolved[slot] = field;
                    return field;
                }

                Class[] interfaces = current.getInterfaces();
                if (interfaces != null) {
                    int index = 0;
                    while (index < interfaces.length) {
                        Field inherited = findField(interfaces[index], name, fieldType);
                        if (inherited != null) {
                            resolved[slot] = inherited;
                            return inherited;
                        }

                        ++index;
                    }
                }

                // Reaching Object with no match ends the search with a RuntimeException naming the
                // owner, type and field.
                if (current.getName().equals("java.lang.Object")) {
                    StringBuffer message = new StringBuffer();
                    message.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(fieldType.getName()).append(' ').append(name);
                    throw new RuntimeException(message.toString());
                }

                current = current.getSuperclass();
                // `getSuperclass` is null for interfaces and primitives, so the walk continues
                // from the class resolved from a fixed key.
                if (current == null) {
                    current = resolveClass(236947517005508L);
                }
            }
        }

        return (Field) cached;
    }

    private static void initTables()
    {
        // String entries mark unresolved slots. Slot 1 is preset with a Class, so `resolveClass`
        // returns it directly without calling `Class.forName`. Every other `strings` entry stays
        // null until `decodeSlot` fills it.
        resolved[0] = "";
        resolved[1] = int.class;
        strings[1] = "java/lang/Integer";
        resolved[2] = "";
        resolved[3] = "";
        resolved[4] = "";
    }

    /**
     * Checks clazz's declared methods, then recurses into each direct interface depth-first,
     * returning the first match or null. Superclasses are not visited here; `resolveMethod` walks
     * them itself.
     */
    private static Method findMethod(Class clazz, String name, Class returnType, int paramCount, Class[] paramTypes) {
        Method method = findDeclaredMethod(clazz, name, returnType, paramCount, paramTypes);
        if (method != null) {
            return method;
        }
        else {
            Class[] interfaces = clazz.getInterfaces();
            int index = 0;
            if (interfaces != null) {
                while (index < interfaces.length) {
                    method = findMethod(interfaces[index], name, returnType, paramCount, paramTypes);
                    if (method != null) {
                        return method;
                    }

                    ++index;
                }

            }

            return null;
        }
    }

    /**
     * `decodeSlot` prepares `strings[slot]`. A String marker then triggers `Class.forName` on that
     * text, and the result replaces the marker; otherwise the cached entry is cast to Class. A
     * load failure becomes a RuntimeException carrying only the exception's text.
     */
    private static Class resolveClass(long key) {
        Class type;
        Object pending = null;
        int slot = decodeSlot(key);
        Object cached = resolved[slot];

        try {
            if (cached instanceof String) {
                type = Class.forName(strings[slot]);
                resolved[slot] = type;
                return type;
            }
        }
        catch (Exception e) {
            throw new RuntimeException(e.toString());
        }

        type = (Class) cached;
        return type;
    }

    /**
     * Same search as `findMethod`, for fields: declared fields first, then interfaces depth-first;
     * superclasses are not visited.
     */
    private static Field findField(Class clazz, String name, Class fieldType) {
        Field field = findDeclaredField(clazz, name, fieldType);
        if (field != null) {
            return field;
        }
        else {
            Class[] interfaces = clazz.getInterfaces();
            int index = 0;
            if (interfaces != null) {
                while (index < interfaces.length) {
                    field = findField(interfaces[index], name, fieldType);
                    if (field != null) {
                        return field;
                    }

                    ++index;
                }

            }

            return null;
        }
    }

    public double reparse(double newcount)
    {
        // The result carries only the digits `format` kept; `Double.valueOf` throws
        // NumberFormatException if that text does not parse.
        return Double.valueOf(format(newcount));
    }

    public double reparse(Double newcount)
    {
        // A null argument throws NullPointerException when it is unboxed.
        return reparse(newcount.doubleValue());
    }

    /**
     * Resolves a Method from the slot's descriptor and caches it. After the owner key and name,
     * each base-36 type key is followed by a separator; the last key is the return type and the
     * others are parameters.
     */
    private static Method resolveMethod(long key) {
        int slot = decodeSlot(key);
        Object cached = resolved[slot];
        if (cached instanceof String) {
            String descriptor = strings[slot];
            int start = descriptor.indexOf(8);
            Class owner = resolveClass(Long.parseLong(descriptor.substring(0, start), 36));
            start++;
            int end = descriptor.indexOf(8, start);
            String name = descriptor.substring(start, end);
            // count the type entries that follow the name; the last one is the return type
            int partCount = -1;
            int cursor = end;
            do {
                ++partCount;
                ++cursor;
                cursor = descriptor.indexOf(8, cursor);
            }
            while (cursor > -1);

            // Example: three keys after the name, each ending in a separator, give `partCount` 3.
            // That makes two parameter types, and the third key is the return type.
            Class[] paramTypes = new Class[partCount - 1];
            Class returnType = null;
            int position = end + 1;
            for (int part = 0; part < partCount; ++part) {
                int next = descriptor.indexOf(8, position);
                // Each entry passes through `returnType`, so after the loop it holds the last one;
                // earlier entries are also copied into `paramTypes`.
                returnType = resolveClass(Long.parseLong(descriptor.substring(position, next), 36));
                if (part < paramTypes.length) {
                    paramTypes[part] = returnType;
                }

                position = next + 1;
            }

            // First pass: declared methods only, along the superclass chain up to Object.
            Class current = owner;
            while (true) {
                Method method = findDeclaredMethod(current, name, returnType, paramTypes.length, paramTypes);
                if (method != null) {
                    resolved[slot] = method;
                    return method;
                }

                if (current.getName().equals("java.lang.Object")) {
                    break;
                }

                current = current.getSuperclass();
                // On a null superclass the first pass ends.
                if (current == null) {
                    resolveClass(236947517005508L);
                    break;
                }
            }

            // Second pass: the interfaces of the owner and of each superclass, each searched
            // depth-first through `findMethod`.
            Class searched = owner;
            while (true) {
                Class[] interfaces = searched.getInterfaces();
                if (interfaces != null) {
                    int index = 0;
                    while (index < interfaces.length) {
                        Method method = findMethod(interfaces[index], name, returnType, paramTypes.length, paramTypes);
                        if (method != null) {
                            resolved[slot] = method;
                            return method;
                        }

                        ++index;
                    }
                }

                if (searched.getName().equals("java.lang.Object")) {
                    break;
                }

                searched = searched.getSuperclass();
                if (searched == null) {
                    searched = resolveClass(236947517005508L);
                }
            }

            // Neither pass matched: the message lists the owner, return type, name and
            // comma-separated parameter types.
            StringBuffer message = new StringBuffer();
            message.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(name).append('(');
            int index = 0;
            while (index < paramTypes.length) {
                message.append(paramTypes[index].getName());
                ++index;
                if (index < paramTypes.length) {
                    message.append(", ");
                }
            }

            message.append(')');
            throw new RuntimeException(message.toString());
        }

        return (Method) cached;
    }

    /**
     * Builds a handle for the member that the key names; the kind's first character picks the
     * access mode.
     */
    private static MethodHandle makeHandle(MethodHandles.Lookup lookup, MutableCallSite site, String kind, MethodType type, long key) {
        MethodHandle handle;
        char tag = kind.charAt(0);
        Field field = null;
        Method method = null;
        try {
            // These four tags mean field access (getter, setter, static getter, static setter);
            // any other tag resolves a method.
            if (tag == 186 || tag == 106 || tag == 246 || tag == 214) {
                field = resolveField(key);
                Class owner = field.getDeclaringClass();
                String name = field.getName();
                Class fieldType = field.getType();
                if (tag == 186) {
                    handle = lookup.findGetter(owner, name, fieldType);
                }
                else {
                    if (tag == 106) {
                        handle = lookup.findSetter(owner, name, fieldType);
                    }
                    else {
                        if (tag == 246) {
                            handle = lookup.findStaticGetter(owner, name, fieldType);
                        }
                        else {
                            handle = lookup.findStaticSetter(owner, name, fieldType);
                        }
                    }
                }
            }
            else {
                method = resolveMethod(key);
                Class owner = method.getDeclaringClass();
                String name = method.getName();
                // The method type comes from the reflected signature, so the lookup matches
                // exactly the resolved overload.
                MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (tag == 117) {
                    handle = lookup.findVirtual(owner, name, methodType);
                }
                else {
                    if (tag == 253) {
                        handle = lookup.findStatic(owner, name, methodType);
                    }
                    else {
                        // Any method tag other than the virtual and static ones uses
                        // `findSpecial`, with the owner as caller. This needs a lookup with
                        // private access to the owner.
                        handle = lookup.findSpecial(owner, name, methodType, owner);
                    }
                }
            }

            // Adds a long parameter at the call-site type's last position so the handle accepts
            // and ignores the key. Example: for a site (Object,long)void and a handle
            // (Object)void, position 1 gives (Object,long)void.
            return MethodHandles.dropArguments(handle, type.parameterCount() - 1, long.class);
        }
        catch (Exception e) {
            StringBuilder message = new StringBuilder();
            // The message names the exception class, the field or method resolved so far (" null "
            // if resolution itself failed) and the exception text.
            message.append(e.getClass().getName()).append(" : ").append(field != null ? field.toString() : (method != null ? method.toString() : " null ")).append(" : ").append(e.toString());
            throw new RuntimeException(message.toString());
        }
    }

    /**
     * Runs on a site's first call: it resolves the real target, relinks the site and completes the
     * call.
     */
    private static Object invokeLinked(MethodHandles.Lookup lookup, MutableCallSite site, String kind, MethodType type, Object[] args) {
        try {
            // The last collected argument must be the boxed long key; anything else throws
            // ClassCastException.
            MethodHandle handle = makeHandle(lookup, site, kind, type, ((Long) args[args.length - 1]).longValue());
            // Relinking sends later calls straight to the handle. `explicitCastArguments` adapts
            // its exact types to the site type.
            site.setTarget(MethodHandles.explicitCastArguments(handle, type));
            // Changing the target affects only later calls, so this call is completed here by
            // spreading the collected arguments.
            return handle.asSpreader(Object[].class, args.length).invoke(args);
        }
        catch (Throwable thrown) {
            // `rethrow` throws the same throwable, checked ones included, without wrapping it.
            throw rethrow(thrown);
        }
    }

    /**
     * Creates a mutable call site for the given type. Its initial target gathers all call
     * arguments into an Object[] and passes them, after lookup, site, kind and type, to the
     * `invokeHandle` handle.
     */
    private static CallSite bootstrap(MethodHandles.Lookup lookup, String kind, MethodType type) {
        MutableCallSite site = new MutableCallSite(type);
        try {
            // `insertArguments` binds the first four parameters of the `invokeType` shape, and
            // `asCollector` packs the site's arguments into the final Object[].
            // `explicitCastArguments` then fits the Object result to the site type.
            site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(invokeHandle().asCollector(Object[].class, type.parameterCount()), 0, lookup, site, kind, type), type));
            return site;
        }
        catch (Exception e) {
            // The wrapping message carries the kind and type so a failed bootstrap can be traced
            // to its call.
            throw new RuntimeException(new StringBuilder().append("").append(" : ").append(kind).append(" : ").append(type.toString()).toString(), e);
        }
    }

    /**
     * Returns the slot stored in a key's top 18 bits, filling `strings[slot]` from a String in
     * `resolved` the first time; the slot must be below 5.
     */
    private static int decodeSlot(long key) {
        int shift;
        int slot = ((int) (key >>> 46));
        // Prepared slots, and slots already holding a resolved member, return without the
        // transform.
        if (strings[slot] != null) {
            return slot;
        }
        else {
            Object encoded = resolved[slot];
            if (!(encoded instanceof String)) {
                return slot;
            }

            int count = 0;
            // Bits 42–47 select a subtraction amount from a fixed table; the value 63 falls to the
            // default.
            switch (((int) (key >>> 42 & 63))) {
                case 0: {
                    shift = 1;
                    break;
                }
                case 1: {
                    shift = 6;
                    break;
                }
                case 2: {
                    shift = 53;
                    break;
                }
                case 3: {
                    shift = 50;
                    break;
                }
                case 4: {
                    shift = 63;
                    break;
                }
                case 5: {
                    shift = 23;
                    break;
                }
                case 6: {
                    shift = 12;
                    break;
                }
                case 7: {
                    shift = 18;
                    break;
                }
                case 8: {
                    shift = 57;
                    break;
                }
                case 9: {
                    shift = 41;
                    break;
                }
                case 10: {
                    shift = 33;
                    break;
                }
                case 11: {
                    shift = 14;
                    break;
                }
                case 12: {
                    shift = 47;
                    break;
                }
                case 13: {
                    shift = 35;
                    break;
                }
                case 14: {
                    shift = 62;
                    break;
                }
                case 15: {
                    shift = 55;
                    break;
                }
                case 16: {
                    shift = 59;
                    break;
                }
                case 17: {
                    shift = 56;
                    break;
                }
                case 18: {
                    shift = 25;
                    break;
                }
                case 19: {
                    shift = 31;
                    break;
                }
                case 20: {
                    shift = 30;
                    break;
                }
                case 21: {
                    shift = 32;
                    break;
                }
                case 22: {
                    shift = 58;
                    break;
                }
                case 23: {
                    shift = 17;
                    break;
                }
                case 24: {
                    shift = 8;
                    break;
                }
                case 25: {
                    shift = 13;
                    break;
                }
                case 26: {
                    shift = 49;
                    break;
                }
                case 27: {
                    shift = 52;
                    break;
                }
                case 28: {
                    shift = 19;
                    break;
                }
                case 29: {
                    shift = 21;
                    break;
                }
                case 30: {
                    shift = 28;
                    break;
                }
                case 31: {
                    shift = 27;
                    break;
                }
                case 32: {
                    shift = 2;
                    break;
                }
                case 33: {
                    shift = 9;
                    break;
                }
                case 34: {
                    shift = 38;
                    break;
                }
                case 35: {
                    shift = 26;
                    break;
                }
                case 36: {
                    shift = 20;
                    break;
                }
                case 37: {
                    shift = 54;
                    break;
                }
                case 38: {
                    shift = 24;
                    break;
                }
                case 39: {
                    shift = 16;
                    break;
                }
                case 40: {
                    shift = 4;
                    break;
                }
                case 41: {
                    shift = 61;
                    break;
                }
                case 42: {
                    shift = 3;
                    break;
                }
                case 43: {
                    shift = 0;
                    break;
                }
                case 44: {
                    shift = 22;
                    break;
                }
                case 45: {
                    shift = 60;
                    break;
                }
                case 46: {
                    shift = 37;
                    break;
                }
                case 47: {
                    shift = 7;
                    break;
                }
                case 48: {
                    shift = 43;
                    break;
                }
                case 49: {
                    shift = 29;
                    break;
                }
                case 50: {
                    shift = 44;
                    break;
                }
                case 51: {
                    shift = 11;
                    break;
                }
                case 52: {
                    shift = 34;
                    break;
                }
                case 53: {
                    shift = 51;
                    break;
                }
                case 54: {
                    shift = 40;
                    break;
                }
                case 55: {
                    shift = 45;
                    break;
                }
                case 56: {
                    shift = 46;
                    break;
                }
                case 57: {
                    shift = 10;
                    break;
                }
                case 58: {
                    shift = 48;
                    break;
                }
                case 59: {
                    shift = 39;
                    break;
                }
                case 60: {
                    shift = 15;
                    break;
                }
                case 61: {
                    shift = 42;
                    break;
                }
                case 62: {
                    shift = 5;
                    break;
                }
                default: {
                    shift = 36;
                }
            }

            int[] keys = new int[6];
            int index;
            for (index = 0; index < keys.length; ++index) {
                // Six 7-bit groups, from bits 35–41 down to bits 0–6, each have the amount
                // subtracted and are wrapped into 0–127. For example, a group of 3 with an amount
                // of 6 gives −3 + 128 = 125.
                int value = ((int) (key >>> 7 * (5 - index) & 127)) - shift;
                if (value < 0) {
                    value += 128;
                }

                keys[index] = value;
            }

            char[] chars = ((String) encoded).toCharArray();
            index = 0;
            while (index < chars.length) {
                // The six values are used in turn across the characters; a zero value stops the
                // loop and leaves the remaining characters unchanged.
                int mask = keys[index % keys.length];
                if (mask == 0) {
                    break;
                }

                chars[index] = ((char) (chars[index] ^ mask));
                ++index;
            }

            // Storing the text makes later calls for this slot take the early return.
            strings[slot] = new String(chars);
            return slot;
        }
    }

    public int getPrecision() {
        return this.precision;
    }

    /**
     * Matches on the exact name and on identical type; only fields declared by this class are
     * seen, not inherited ones.
     */
    private static Field findDeclaredField(Class clazz, String name, Class fieldType) {
        Field[] fields = clazz.getDeclaredFields();

        Field field = null;
        int index = 0;
        while (index < fields.length) {
            field = fields[index];
            if (field.getName().equals(name) && field.getType() == fieldType) {
                return field;
            }

            ++index;
        }

        return null;
    }

    public String format(Double newcount)
    {
        return format(newcount.doubleValue());
    }

    /**
     * Needs the name, an identical return type, the same parameter count and identical parameter
     * classes in order, with no widening or boxing.
     */
    private static Method findDeclaredMethod(Class clazz, String name, Class returnType, int paramCount, Class[] paramTypes) {
        Method[] methods = clazz.getDeclaredMethods();

        Method method = null;
        int index = 0;
        while (index < methods.length) {
            method = methods[index];
            if (method.getName().equals(name) && method.getReturnType() == returnType) {
                Class[] parameterTypes = method.getParameterTypes();
                if (parameterTypes.length == paramCount) {
                    int param = 0;
                    while (param < paramCount) {
                        if (parameterTypes[param] != paramTypes[param]) {
                            break;
                        }

                        ++param;
                    }

                    // `param` reaches `paramCount` only when no parameter mismatched; a zero count
                    // matches at once.
                    if (param == paramCount) {
                        return method;
                    }
                }
            }

            ++index;
        }

        return null;
    }

    /**
     * The cast to T is erased, so any Throwable leaves unchanged. The declared return type lets
     * callers write throw `rethrow(...)`.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Makes the call site once, through the `bootstrapHandle` handle with `decodeType`, and keeps
     * it in cell 0; it then calls the site with id and key. A LinkageError during creation is
     * stored instead, so every later call rethrows that same error without retrying.
     */
    private static String decodeText0(int id, long key) {
        LinkageCell cell = LinkageCell.cells.get(0);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(0, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            }
            catch (LinkageError error) {
                cell = LinkageCell.keep(0, null, error);
            }
        }

        try {
            // `invokeExact` needs a target typed exactly (int,long)String; `LinkageCell.site`
            // checks this when the site is made.
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(id, key);
        }
        catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    /**
     * Caches a static handle of `bootstrapType` in cell 1. A reflective failure is converted by
     * `failure` and cached, so it is rethrown on each call.
     */
    private static MethodHandle bootstrapHandle() {
        LinkageCell cell = LinkageCell.cells.get(1);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(1, MethodHandles.lookup().findStatic(DynamicLinker13.class, "", bootstrapType()), null);
            }
            catch (ReflectiveOperationException error) {
                cell = LinkageCell.keep(1, null, LinkageCell.failure(error));
            }
            catch (LinkageError error) {
                cell = LinkageCell.keep(1, null, error);
            }
        }

        return ((MethodHandle) cell.get());
    }

    private static MethodType bootstrapType() {
        Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        // (Lookup, String, MethodType) returning CallSite; `LinkageCell.site` passes its three
        // arguments in that order.
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType decodeType() {
        Class[] parameters = new Class[]{int.class, long.class};
        // (int, long) returning String, the type every text site must have.
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same scheme as `decodeText0`, using cell 2.
     */
    private static String decodeText1(int id, long key) {
        LinkageCell cell = LinkageCell.cells.get(2);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(2, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            }
            catch (LinkageError error) {
                cell = LinkageCell.keep(2, null, error);
            }
        }

        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(id, key);
        }
        catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    /**
     * Same scheme as `decodeText0`, using cell 3.
     */
    private static String decodeText2(int id, long key) {
        LinkageCell cell = LinkageCell.cells.get(3);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(3, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            }
            catch (LinkageError error) {
                cell = LinkageCell.keep(3, null, error);
            }
        }

        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(id, key);
        }
        catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    /**
     * Same scheme as `decodeText0`, using cell 4.
     */
    private static String decodeText3(int id, long key) {
        LinkageCell cell = LinkageCell.cells.get(4);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(4, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            }
            catch (LinkageError error) {
                cell = LinkageCell.keep(4, null, error);
            }
        }

        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(id, key);
        }
        catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    /**
     * Same scheme as `decodeText0`, using cell 5.
     */
    private static String decodeText4(int id, long key) {
        LinkageCell cell = LinkageCell.cells.get(5);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(5, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            }
            catch (LinkageError error) {
                cell = LinkageCell.keep(5, null, error);
            }
        }

        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(id, key);
        }
        catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    /**
     * Caches in cell 6 the static handle, of `invokeType` shape, that `bootstrap` puts behind each
     * new site; failures are cached as in `bootstrapHandle`.
     */
    private static MethodHandle invokeHandle() {
        LinkageCell cell = LinkageCell.cells.get(6);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(6, MethodHandles.lookup().findStatic(DynamicLinker13.class, "", invokeType()), null);
            }
            catch (ReflectiveOperationException error) {
                cell = LinkageCell.keep(6, null, LinkageCell.failure(error));
            }
            catch (LinkageError error) {
                cell = LinkageCell.keep(6, null, error);
            }
        }

        return ((MethodHandle) cell.get());
    }

    private static MethodType invokeType() {
        Class[] parameters = new Class[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
        // The first four parameters are bound by `bootstrap`; the Object[] receives the call's own
        // arguments.
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Immutable holder of either a value or a LinkageError, shared through the static `cells`
     * array.
     */
    private static final class LinkageCell {
        final Object value;
        final LinkageError error;
        /**
         * Seven slots: 0 and 2–5 hold text call sites, 1 the bootstrap handle and 6 the invoke
         * handle.
         */
        static final AtomicReferenceArray<LinkageCell> cells;

        static {
            cells = new AtomicReferenceArray<LinkageCell>(7);
        }

        LinkageCell(Object value, LinkageError error) {
            super();
            this.value = value;
            this.error = error;
        }

        static LinkageCell keep(int cell, Object value, LinkageError error) {
            // `compareAndSet` keeps only the first cell stored; reading back returns that winner,
            // so racing threads share one value or error.
            LinkageCell.cells.compareAndSet(cell, null, new LinkageCell(value, error));
            return LinkageCell.cells.get(cell);
        }

        Object get() {
            if (this.error != null) {
                // A stored error is thrown again on every access.
                throw this.error;
            }
            else {
                return this.value;
            }
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }

                // `arguments[2]` is the requested MethodType. A CallSite whose target type differs
                // throws WrongMethodTypeException, which the catch below wraps.
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }

                CallSite callSite = ((CallSite) made);
                return callSite;
            }
            catch (Error error) {
                // Errors pass through unchanged; other throwables, including the two checks above,
                // become BootstrapMethodError.
                throw error;
            }
            catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // The bootstrap must take at least two parameters with a Lookup first.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }

                MethodHandle identity = MethodHandles.identity(((Class) arguments[2]));
                // `arguments[2]` must be a Class; the identity handle casts the bootstrap result
                // to it, and a mismatch surfaces as BootstrapMethodError.
                return identity.invoke(bootstrap.invokeWithArguments(arguments));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            // A LinkageError cause is returned as is; otherwise the most specific mapping wins,
            // IncompatibleClassChangeError being the fallback.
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

            // The new error's cause is the original cause if present, otherwise the exception
            // itself.
            error.initCause(thrown.getCause() == null ? ((Throwable) thrown) : thrown.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // Like `rethrow`: the erased cast lets any throwable, checked or not, leave unchanged.
            throw (T) thrown;
        }
    }
}
