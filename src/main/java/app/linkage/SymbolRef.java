/*
 * Wraps a name string with equality and hashing by that name, and holds a static resolver that
 * turns packed long keys into classes, fields and methods. A key passes first through decodeEntry,
 * which turns the encoded string kept in cache into a spec in names. resolveClass, resolveField
 * and resolveMethod then parse that spec and replace the cache slot with the resolved Class, Field
 * or Method. bootstrap creates a MutableCallSite whose first call goes through dispatchCall, which
 * builds a field or method handle from the key and relinks the site to it. Lazily built handles
 * and call sites are shared through the LinkageCell slots.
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

public class SymbolRef implements Marker4 {

    
    /**
     * Per-slot state. A String means the slot is not yet resolved; after resolution it holds the
     * Class, Field or Method itself.
     */
    private static final Object[] cache = new Object[5];
    
    /**
     * Decoded spec text per slot, filled by decodeEntry the first time a slot is used.
     */
    private static final String[] names = new String[5];

    static{
        initTables();
    }

    /**
     * Compared and hashed by equals and hashCode, so two instances with the same name are equal.
     */
    private String name;

    public SymbolRef(final String name) {
        this.name = name;
    }

    @Override
    public boolean equals(final Object other) {
        // Any non-SymbolRef argument, including null, is unequal.
        if(other instanceof SymbolRef)
            return ((SymbolRef)other).name.equals(name);
        return false;
    }

    @Override
    public String toString() {
        // Places the name between two strings produced by the linked call sites in concatFirst and
        // concatSecond.
        return concatFirst(1273,287619311849098L) + name + concatSecond(1274,287619311849098L);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    private static Field resolveField(final long l) {
        // Finds the slot and makes sure its spec has been decoded into names before the cache
        // check.
        int slot = decodeEntry(l);
        Object value = cache[slot];
        if (value instanceof String) {
            String spec = names[slot];
            // The spec holds the owner's key in base 36, a '\b', the field name, a '\b', and the
            // field type's key in base 36.
            int sep = spec.indexOf('\b');
            Class owner = resolveClass(Long.parseLong(spec.substring(0, sep), 36));
            sep++;
            int sep2 = spec.indexOf('\b', sep);
            String fieldName = spec.substring(sep, sep2);
            sep2++;
            Class fieldType = resolveClass(Long.parseLong(spec.substring(sep2), 36));
            Class current = owner;
            // Searches each class from owner upward: first its declared fields, then its
            // interfaces recursively. The first match is cached.
            while (true) {
                Field f = SymbolRef.findDeclaredField(current, fieldName, fieldType);
                if (f != null) {
                    cache[slot] = f;
                    return f;
                }
                Class[] ifaces = current.getInterfaces();
                if (ifaces != null) {
                    for (int i = 0; i < ifaces.length; i++) {
                        f = SymbolRef.findFieldInHierarchy(ifaces[i], fieldName, fieldType);
                        if (f != null) {
                            cache[slot] = f;
                            return f;
                        }
                    }
                }
                // Reaching java.lang.Object with no match ends the search with an error that names
                // the owner, type and field.
                if (current.getName().equals("java.lang.Object")) {
                    StringBuffer sb = new StringBuffer();
                    sb.append("NoSuchFieldException" + " in ").append(owner.getName()).append(' ').append(fieldType.getName()).append(' ').append(fieldName);
                    throw new RuntimeException(sb.toString());
                }
                current = current.getSuperclass();
                if (current != null) continue;
                // When the superclass chain ends without reaching Object, the search continues
                // from the class resolved for a fixed key.
                current = SymbolRef.resolveClass(232514550183143L);
            }
        }
        return (Field)value;
    }

    /**
     * Checks the class's own declared methods, then its interfaces depth-first, and returns the
     * first match or null. Superclasses are not visited here.
     */
    private static Method findMethodInHierarchy(final Class owner, final String name, final Class returnType, final int paramCount, final Class[] paramTypes) {
        Method method = findDeclaredMethod(owner, name, returnType, paramCount, paramTypes);
        if (method != null) {
            return method;
        }
        Class[] interfaces = owner.getInterfaces();
        if (interfaces != null) {
            int i = 0;
            while (i < interfaces.length) {
                method = findMethodInHierarchy(interfaces[i], name, returnType, paramCount, paramTypes);
                if (method != null) {
                    return method;
                }
                ++i;
            }
        }
        return null;
    }

    /**
     * Same depth-first search as findMethodInHierarchy, for fields. A field must match both by
     * name and by exact type.
     */
    private static Field findFieldInHierarchy(final Class owner, final String name, final Class type) {
        Field field = SymbolRef.findDeclaredField(owner, name, type);
        if (field != null) {
            return field;
        }
        Class[] interfaces = owner.getInterfaces();
        if (interfaces != null) {
            int i = 0;
            while (i < interfaces.length) {
                field = SymbolRef.findFieldInHierarchy(interfaces[i], name, type);
                if (field != null) {
                    return field;
                }
                ++i;
            }
        }
        return null;
    }

    private static Class resolveClass(final long l) {
        Object value = null;
        // decodeEntry fills names[slot] when needed, so Class.forName receives the decoded class
        // name.
        int slot = decodeEntry(l);
        value = cache[slot];
        try {
            if (value instanceof String) {
                value = Class.forName(names[slot]);
                // After the first load the Class replaces the string marker, so later calls skip
                // Class.forName.
                cache[slot] = value;
            }
        }
        catch (Exception ex) {
            // Any load failure becomes a RuntimeException carrying only the exception's text.
            throw new RuntimeException(ex.toString());
        }
        return (Class)value;
    }

    /**
     * Marks slots 0, 2, 3 and 4 as unresolved with string markers. Slot 1 already holds a Class,
     * so resolveClass returns it directly, and decodeEntry returns early because names[1] is set.
     */
    private static void initTables() {
        cache[0] = "";
        cache[1] = Integer.TYPE;
        names[1] = "java/lang/Integer";
        cache[2] = "";
        cache[3] = "";
        cache[4] = "";
    }

    private static Method resolveMethod(final long l) {
        Method method = null;
        int slot = decodeEntry(l);
        Object value = cache[slot];
        if (value instanceof String) {
            // The spec holds the owner key, the method name, and then one '\b'-terminated base-36
            // key per parameter type with the return type last.
            String spec = names[slot];
            int sep = spec.indexOf('\b');
            Class owner = resolveClass(Long.parseLong(spec.substring(0, sep), 36));
            sep++;
            int sep2 = spec.indexOf('\b', sep);
            String methodName = spec.substring(sep, sep2);
            int count = -1;
            int scan = sep2;
            // Counts the '\b' separators after the name, which gives one per type key. For
            // "A\bm\bB\bC\b" the count is 2, so there is one parameter of type B and the return
            // type is C.
            do {
                ++count;
                ++scan;
            }
            while ((scan = spec.indexOf('\b', scan)) > -1);
            int paramCount = count - 1;
            Class[] paramTypes = new Class[paramCount];
            Class returnType = null;
            int pos = sep2 + 1;
            int k = 0;
            while (k < count) {
                int next = spec.indexOf('\b', pos);
                // Each key is resolved in turn. The last one, which is not stored in paramTypes,
                // remains as returnType.
                returnType = resolveClass(Long.parseLong(spec.substring(pos, next), 36));
                if (k < paramCount) {
                    paramTypes[k] = returnType;
                }
                pos = next + 1;
                ++k;
            }
            Class current = owner;
            // First pass: declared methods only, walking from owner up the superclass chain. A
            // method must match by name, by exact return type and by exact parameter types.
            while (true) {
                Method m = SymbolRef.findDeclaredMethod(current, methodName, returnType, paramCount, paramTypes);
                if (m != null) {
                    method = m;
                    cache[slot] = method;
                    return method;
                }
                if (current.getName().equals("java.lang.Object")) break;
                current = current.getSuperclass();
                if (current != null) continue;
                // If the superclass chain ends before Object, the fixed-key class is resolved and
                // the first pass ends.
                SymbolRef.resolveClass(232514550183143L);
                break;
            }
            current = owner;
            // Second pass: at each level from owner upward, searches that class's interfaces
            // depth-first.
            while (true) {
                Class[] ifaces;
                if ((ifaces = current.getInterfaces()) != null) {
                    int i = 0;
                    while (i < ifaces.length) {
                        method = SymbolRef.findMethodInHierarchy(ifaces[i], methodName, returnType, paramCount, paramTypes);
                        if (method != null) {
                            cache[slot] = method;
                            return method;
                        }
                        ++i;
                    }
                }
                if (current.getName().equals("java.lang.Object")) break;
                if ((current = current.getSuperclass()) == null) {
                    // If the chain ends before Object, the walk continues from the class for the
                    // fixed key.
                    current = SymbolRef.resolveClass(232514550183143L);
                }
            }
            StringBuffer sb = new StringBuffer();
            // The error text lists the owner, return type, method name and parameter types in
            // declared order.
            sb.append(("NoSuchMethodException" + " in ")).append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(methodName).append('(');
            int p = 0;
            while (p < paramCount) {
                sb.append(paramTypes[p].getName());
                if (++p >= paramCount) continue;
                sb.append(", ");
            }
            sb.append(')');
            throw new RuntimeException(sb.toString());
        }
        return (Method)value;
    }

    private static CallSite bootstrap(final MethodHandles.Lookup lookup, final String name, final MethodType type) {
        // The site starts with a target that gathers every call argument into an Object[] and
        // passes the lookup, the site, the name and the type ahead of that array to the dispatch
        // method.
        MutableCallSite callSite = new MutableCallSite(type);
        try {
            MethodHandle boot = SymbolRef.dispatchHandle().asCollector(Object[].class, type.parameterCount());
            // explicitCastArguments fits the collector handle to the exact type that the call site
            // must have.
            callSite.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(boot, 0, lookup, callSite, name, type), type));
        }
        catch (Exception e) {
            throw new RuntimeException("" + " : " + name + " : " + type.toString(), e);
        }
        return callSite;
    }

    private static Object dispatchCall(final MethodHandles.Lookup lookup, final MutableCallSite callSite, final String name, final MethodType type, final Object[] args) {
        try {
            // The last call argument is the packed Long key that identifies the field or method.
            MethodHandle target = SymbolRef.resolveHandle(lookup, callSite, name, type, ((Long)args[args.length - 1]).longValue());
            // Relinks the site, so later calls go straight to the resolved handle instead of
            // through this method.
            callSite.setTarget(MethodHandles.explicitCastArguments(target, type));
            // This first call is still made here, with the collected arguments spread back out.
            return target.asSpreader(Object[].class, args.length).invoke(args);
        }
        catch (Throwable t) {
            // Rethrows the original throwable unchanged, checked or not.
            throw SymbolRef.rethrow(t);
        }
    }

    // The first character of the call-site name selects the kind of member access.
    private static MethodHandle resolveHandle(final MethodHandles.Lookup lookup, final MutableCallSite callSite, final String name, final MethodType type, final long l) {
        MethodHandle target = null;
        Field field = null;
        Method method = null;
        char kind = name.charAt(0);
        try {
            if (kind == '$' || kind == '\u00e5' || kind == '\u00dd' || kind == '\u00e7') {
                field = SymbolRef.resolveField(l);
                Class owner = field.getDeclaringClass();
                String fieldName = field.getName();
                Class fieldType = field.getType();
                target = kind == '$' ? lookup.findGetter(owner, fieldName, fieldType) : (kind == '\u00e5' ? lookup.findSetter(owner, fieldName, fieldType) : (kind == '\u00dd' ? lookup.findStaticGetter(owner, fieldName, fieldType) : lookup.findStaticSetter(owner, fieldName, fieldType)));
            } else {
                method = SymbolRef.resolveMethod(l);
                Class owner = method.getDeclaringClass();
                String methodName = method.getName();
                MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                target = kind == '\u00ef' ? lookup.findVirtual(owner, methodName, methodType) : (kind == '\u00db' ? lookup.findStatic(owner, methodName, methodType) : lookup.findSpecial(owner, methodName, methodType, owner));
            }
            // Adds an ignored trailing long parameter, so the handle accepts the key that every
            // call site passes last.
            target = MethodHandles.dropArguments(target, type.parameterCount() - 1, long.class);
        }
        catch (Exception e) {
            StringBuilder sb = new StringBuilder();
            // The message names the exception class, the resolved member if there is one, and the
            // exception text.
            sb.append(e.getClass().getName()).append(" : ").append(field != null ? field.toString() : (method != null ? method.toString() : " null ")).append(" : ").append(e.toString());
            throw new RuntimeException(sb.toString());
        }
        return target;
    }

    public String getName6() {
        return this.name;
    }

    // Decodes the encoded entry for the slot named by the key and caches the result.
    private static int decodeEntry(final long entry) {
        // The top 18 bits of the key select the slot.
        int slot = (int)(entry >>> 46);
        // A slot with a spec already decoded, or one that is no longer a string marker, needs no
        // decoding.
        if (names[slot] != null) {
            return slot;
        }
        Object encoded = cache[slot];
        if (!(encoded instanceof String)) {
            return slot;
        }
        int base;
        // Bits 42 to 47 select a pad value from this table.
        switch ((int)(entry >>> 42 & 63L)) {
            case 0: {
                base = 2;
                break;
            }
            case 1: {
                base = 33;
                break;
            }
            case 2: {
                base = 50;
                break;
            }
            case 3: {
                base = 21;
                break;
            }
            case 4: {
                base = 57;
                break;
            }
            case 5: {
                base = 28;
                break;
            }
            case 6: {
                base = 48;
                break;
            }
            case 7: {
                base = 46;
                break;
            }
            case 8: {
                base = 55;
                break;
            }
            case 9: {
                base = 56;
                break;
            }
            case 10: {
                base = 18;
                break;
            }
            case 11: {
                base = 3;
                break;
            }
            case 12: {
                base = 23;
                break;
            }
            case 13: {
                base = 60;
                break;
            }
            case 14: {
                base = 16;
                break;
            }
            case 15: {
                base = 1;
                break;
            }
            case 16: {
                base = 19;
                break;
            }
            case 17: {
                base = 31;
                break;
            }
            case 18: {
                base = 53;
                break;
            }
            case 19: {
                base = 5;
                break;
            }
            case 20: {
                base = 41;
                break;
            }
            case 21: {
                base = 32;
                break;
            }
            case 22: {
                base = 62;
                break;
            }
            case 23: {
                base = 26;
                break;
            }
            case 24: {
                base = 8;
                break;
            }
            case 25: {
                base = 44;
                break;
            }
            case 26: {
                base = 36;
                break;
            }
            case 27: {
                base = 49;
                break;
            }
            case 28: {
                base = 29;
                break;
            }
            case 29: {
                base = 24;
                break;
            }
            case 30: {
                base = 22;
                break;
            }
            case 31: {
                base = 7;
                break;
            }
            case 32: {
                base = 35;
                break;
            }
            case 33: {
                base = 20;
                break;
            }
            case 34: {
                base = 59;
                break;
            }
            case 35: {
                base = 54;
                break;
            }
            case 36: {
                base = 10;
                break;
            }
            case 37: {
                base = 39;
                break;
            }
            case 38: {
                base = 11;
                break;
            }
            case 39: {
                base = 14;
                break;
            }
            case 40: {
                base = 13;
                break;
            }
            case 41: {
                base = 17;
                break;
            }
            case 42: {
                base = 4;
                break;
            }
            case 43: {
                base = 9;
                break;
            }
            case 44: {
                base = 43;
                break;
            }
            case 45: {
                base = 0;
                break;
            }
            case 46: {
                base = 25;
                break;
            }
            case 47: {
                base = 34;
                break;
            }
            case 48: {
                base = 15;
                break;
            }
            case 49: {
                base = 61;
                break;
            }
            case 50: {
                base = 47;
                break;
            }
            case 51: {
                base = 30;
                break;
            }
            case 52: {
                base = 37;
                break;
            }
            case 53: {
                base = 40;
                break;
            }
            case 54: {
                base = 58;
                break;
            }
            case 55: {
                base = 6;
                break;
            }
            case 56: {
                base = 52;
                break;
            }
            case 57: {
                base = 63;
                break;
            }
            case 58: {
                base = 38;
                break;
            }
            case 59: {
                base = 12;
                break;
            }
            case 60: {
                base = 51;
                break;
            }
            case 61: {
                base = 42;
                break;
            }
            case 62: {
                base = 27;
                break;
            }
            default: {
                base = 45;
                break;
            }
        }
        int pad = base;
        final int[] keyBytes = new int[6];
        for (int i = 0; i < 6; ++i) {
            // Takes the six 7-bit groups of the low 42 bits, starting from the highest, and
            // subtracts the pad modulo 128. A group of 10 with pad 20 gives -10 and then 118.
            int b = (int)(entry >>> 7 * (5 - i) & 127L) - pad;
            if (b < 0) {
                b += 128;
            }
            keyBytes[i] = b;
        }
        final char[] data = ((String)encoded).toCharArray();
        for (int j = 0; j < data.length; ++j) {
            // XORs each character with the key values in turn, cycling through all six.
            int mask = keyBytes[j % keyBytes.length];
            // A zero key value stops decoding, and the remaining characters are kept as they are.
            if (mask == 0) {
                break;
            }
            data[j] = (char)(data[j] ^ mask);
        }
        // The decoded text goes into names, while cache keeps its string marker until a resolver
        // replaces it with the member.
        names[slot] = new String(data);
        return slot;
    }

    /**
     * Looks only at the class's own declared fields. The type must be the identical Class object,
     * so a subtype does not match.
     */
    private static Field findDeclaredField(final Class declaringClass, final String name, final Class type) {
        Field[] fields = declaringClass.getDeclaredFields();
        int i = 0;
        while (i < fields.length) {
            Field f = fields[i];
            if (f.getName().equals(name) && f.getType() == type) {
                return f;
            }
            ++i;
        }
        return null;
    }

    /**
     * Matches declared methods by name, the identical return type, the same parameter count and
     * identical parameter types in order. The first such method is returned, or null if none
     * matches.
     */
    private static Method findDeclaredMethod(final Class declaringClass, final String methodName, final Class returnType, final int paramCount, final Class[] paramTypes) {
        int i = 0;
        Method[] methods = declaringClass.getDeclaredMethods();
        while (i < methods.length) {
            Method m = methods[i];
            if (m.getName().equals(methodName) && m.getReturnType() == returnType) {
                int j;
                Class[] types = m.getParameterTypes();
                if (types.length == paramCount) {
                    j = 0;
                    while (true) {
                        if (j >= paramCount) {
                            return m;
                        }
                        if (types[j] != paramTypes[j]) break;
                        ++j;
                    }
                }
            }
            ++i;
        }
        return null;
    }

    /**
     * The type variable is erased, so this throws t unchanged even when it is a checked exception.
     * The return type only lets callers write "throw rethrow(t)".
     */
    private static <T extends Throwable> RuntimeException rethrow(final Throwable t) throws T {
        throw (T) t;
    }

    /**
     * On first use, links a call site with type (int, long) String through bootstrapHandle and
     * keeps it in cell 0. A linkage failure is stored instead and thrown again on every call.
     */
    private static String concatFirst(final int arg0, final long arg1) {
        LinkageCell concat1 = LinkageCell.cells.get(0);
        if (concat1 == null) {
            try {
                concat1 = LinkageCell.keep(0, LinkageCell.site(SymbolRef.bootstrapHandle(), MethodHandles.lookup(), "", SymbolRef.stringType()), null);
            }
            catch (LinkageError e) {
                concat1 = LinkageCell.keep(0, null, e);
            }
        }
        try {
            // invokeExact requires the site's target to be exactly (int, long) String, which
            // LinkageCell.site has already checked.
            return (String)((CallSite)concat1.get()).getTarget().invokeExact(arg0, arg1);
        }
        catch (Throwable t) {
            throw LinkageCell.pass(t);
        }
    }

    /**
     * Looks up the static bootstrap-shaped method once and keeps it in cell 1.
     */
    private static MethodHandle bootstrapHandle() {
        LinkageCell linkageCell = LinkageCell.cells.get(1);
        if (linkageCell == null) {
            try {
                linkageCell = LinkageCell.keep(1, MethodHandles.lookup().findStatic(SymbolRef.class, "" , SymbolRef.bootstrapType()), null);
            }
            catch (ReflectiveOperationException cause) {
                // Reflective lookup failures are turned into the matching LinkageError before they
                // are stored.
                linkageCell = LinkageCell.keep(1, null, LinkageCell.failure(cause));
            }
            catch (LinkageError e) {
                linkageCell = LinkageCell.keep(1, null, e);
            }
        }
        return (MethodHandle)linkageCell.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] params = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, params);
    }

    private static MethodType stringType() {
        Class<?>[] params = new Class<?>[]{int.class, long.class};
        return MethodType.methodType(String.class, params);
    }

    /**
     * Works like concatFirst, using its own call site kept in cell 2.
     */
    private static String concatSecond(final int cell, final long value) {
        LinkageCell linkageCell = LinkageCell.cells.get(2);
        if (linkageCell == null) {
            try {
                linkageCell = LinkageCell.keep(2, LinkageCell.site(SymbolRef.bootstrapHandle(), MethodHandles.lookup(), "" , SymbolRef.stringType()), null);
            }
            catch (LinkageError e) {
                linkageCell = LinkageCell.keep(2, null, e);
            }
        }
        try {
            return (String)((CallSite)linkageCell.get()).getTarget().invokeExact(cell, value);
        }
        catch (Throwable t) {
            throw LinkageCell.pass(t);
        }
    }

    /**
     * Looks up the dispatch-shaped static method once and keeps it in cell 3. bootstrap wraps it
     * in a collector.
     */
    private static MethodHandle dispatchHandle() {
        LinkageCell linkageCell = LinkageCell.cells.get(3);
        if (linkageCell == null) {
            try {
                linkageCell = LinkageCell.keep(3, MethodHandles.lookup().findStatic(SymbolRef.class, "" , SymbolRef.dispatchType()), null);
            }
            catch (ReflectiveOperationException cause) {
                linkageCell = LinkageCell.keep(3, null, LinkageCell.failure(cause));
            }
            catch (LinkageError e) {
                linkageCell = LinkageCell.keep(3, null, e);
            }
        }
        return (MethodHandle)linkageCell.get();
    }

    private static MethodType dispatchType() {
        // Matches the parameters of dispatchCall: lookup, call site, name, type and the collected
        // arguments.
        Class<?>[] params = new Class<?>[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
        return MethodType.methodType(Object.class, params);
    }

    /**
     * Thread-shared lazy result holder with four slots, 0 to 3, each holding either a value or the
     * LinkageError raised while producing it.
     */
    private static final class LinkageCell {
        static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<LinkageCell>(4);
        final Object value;
        final LinkageError error;

        LinkageCell(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static LinkageCell keep(final int cell, final Object value, final LinkageError error) {
            // Only the first stored cell for a slot is kept. Threads that lose the race get the
            // cell already stored, so every caller sees the same value or error.
            LinkageCell.cells.compareAndSet(cell, null, new LinkageCell(value, error));
            return LinkageCell.cells.get(cell);
        }

        /**
         * A stored failure is thrown again on every access instead of retrying the linkage.
         */
        Object get() {
            if(error != null){
                throw error;
            }
            return value;
        }

        static Object site(final MethodHandle bootstrap, final Object... args) {
            try {
                // args[0] is the lookup, args[1] the name and args[2] the expected MethodType.
                final Object value = bootstrap.invokeWithArguments(args);
                if (!(value instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // The bootstrap must return a CallSite whose target type equals the requested type
                // exactly, or linking fails.
                if (!((CallSite)value).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return value;
            }
            catch (Error error) {
                // Errors pass through unchanged. Any other throwable is wrapped in
                // BootstrapMethodError.
                throw error;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(final MethodHandle bootstrap, final Object... args) {
            try {
                // The bootstrap must take at least two parameters with a Lookup first. args[2]
                // must be a Class, and the result is cast to it through an identity handle.
                if(bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class){
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>)args[2]).invoke(bootstrap.invokeWithArguments(args));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Reuses a LinkageError cause directly. Otherwise it picks IllegalAccessError,
         * NoSuchMethodError or NoSuchFieldError by exception type, with
         * IncompatibleClassChangeError as the fallback.
         */
        static LinkageError failure(final ReflectiveOperationException cause) {
            if(cause.getCause() instanceof LinkageError){
                return (LinkageError)cause.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(cause.getMessage());
            if(cause instanceof IllegalAccessException){
                error = new IllegalAccessError(cause.getMessage());
            }
            if(cause instanceof NoSuchMethodException){
                error = new NoSuchMethodError(cause.getMessage());
            }
            if(cause instanceof NoSuchFieldException){
                error = new NoSuchFieldError(cause.getMessage());
            }
            // Records the reflective exception's own cause if it has one, or else the exception
            // itself.
            error.initCause((cause.getCause() == null) ? cause : cause.getCause());
            return error;
        }

        /**
         * Same erased-cast rethrow as the outer rethrow, so checked throwables from invokeExact
         * leave unchanged.
         */
        static <T extends Throwable> RuntimeException pass(final Throwable t) throws T {
            throw (T) t;
        }
    }
}
