/*
 * An integer x, y, z position whose equality and hash use only the three coordinates, with two
 * mutable offsets and a mutable parent link that those ignore. toString takes the text placed
 * before each coordinate from three lazily linked call sites, each built through a bootstrap
 * handle and kept in the Linkage slot table. The rest is a static linking scheme: a key selects a
 * slot in the cache and names tables, decodeEntry turns the slot's stored string into a
 * descriptor, and resolveClass, resolveField and resolveMethod turn descriptors into reflective
 * objects cached in the same slot. bootstrap builds call sites that link themselves on their first
 * call through resolveAndInvoke and linkHandle.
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
 * Integer 3D position carrying two offset values and a link to a parent position.
 */
public class IntVec3 {

    /**
     * Final and the only state read by equals and hashCode, so a position keeps its hash while
     * stored in a hash-based collection.
     */
    public final int x, y, z;

    /**
     * Read only by sumOffset; two positions with different offsets still compare equal.
     */
    public double offsetBase, offsetExtra;
    /**
     * Not read by equals, hashCode or toString, so it has no effect on lookups.
     */
    public IntVec3 parent;

    /**
     * Static, so one array is shared by every caller; the static initializer installs a
     * one-element array only when none is set.
     */
    private static Widget3[] sites;
    // Pending encoded entries, replaced by resolved classes, fields and methods
    private static final Object[] cache = new Object[5];
    // Decoded descriptors, filled lazily by decodeEntry
    private static final String[] names = new String[5];

    static {
        // Must run before any key is decoded or resolved, since those read the slots it fills.
        initTables();
        if (getSites() == null) {
            setSites(new Widget3[1]);
        }
    }

    public IntVec3(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public double sumOffset() { return offsetBase + offsetExtra; }

    @Override
    public boolean equals(Object obj) {
        // instanceof also rejects null; a subclass instance with the same coordinates compares
        // equal.
        if (!(obj instanceof IntVec3)) return false;
        IntVec3 o = (IntVec3) obj;
        return x == o.x && y == o.y && z == o.z;
    }

    @Override
    public String toString() {
        // Builds piece, x, piece, y, piece, z, where each piece comes from its own linked call
        // site given a slot number and the shared key.
        return textBeforeX(181, 291114033486297L) + x + textBeforeY(182, 291114033486297L) + y
                + textBeforeZ(183, 291114033486297L) + z;
    }

    /**
     * Agrees with equals because both read only x, y and z; three ints narrowed into one int
     * cannot all be distinct, so unequal positions can share a hash.
     */
    @Override
    public int hashCode() {
        // Pack the coordinates with HashUtil
        return (int) HashUtil.packCoords(x, y, z);
    }

    /**
     * Coordinates are copied as ints, so changing the returned object never changes this one.
     */
    public MutablePos toMutable() {
        return new MutablePos(x, y, z);
    }

    public static Widget3[] getSites() {
        return sites;
    }

    public static void setSites(Widget3[] sites) {
        IntVec3.sites = sites;
    }

    // Resolves the field described by the entry for this key, searching superclasses and interfaces
    private static Field resolveField(long key) {
        // Decoding happens first so names holds the descriptor; once resolved, the slot holds a
        // Field and the String branch is skipped.
        int index = decodeEntry(key);
        Object cached = cache[index];
        if (cached instanceof String) {
            String descriptor = names[index];
            // Descriptor layout is owner key, field name and type key separated by the character
            // with code 8; keys are base-36 longs, so "zz" parses to 1295.
            int separator = descriptor.indexOf(8);
            Class owner = resolveClass(Long.parseLong(descriptor.substring(0, separator), 36));
            separator++;
            int nameEnd = descriptor.indexOf(8, separator);
            String fieldName = descriptor.substring(separator, nameEnd);
            nameEnd++;
            Class fieldType = resolveClass(Long.parseLong(descriptor.substring(nameEnd), 36));
            // Search order per class: its declared fields, then each of its interfaces
            // depth-first, then its superclass; a match needs the same name and the identical type
            // Class.
            Class current = owner;
            while (true) {
                Field field = findDeclaredField(current, fieldName, fieldType);
                if (field != null) {
                    cache[index] = field;
                    return field;
                }
                Class[] interfaces = current.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; i++) {
                        Field inherited = findFieldInInterfaces(interfaces[i], fieldName, fieldType);
                        if (inherited != null) {
                            cache[index] = inherited;
                            return inherited;
                        }
                    }
                }
                // Reaching the class named java.lang.Object without a match ends the search with a
                // RuntimeException naming owner, type and field.
                if (current.getName().equals("java.lang.Object")) {
                    StringBuffer buffer = new StringBuffer();
                    buffer.append("NoSuchFieldException in ").append(owner.getName()).append(' ')
                            .append(fieldType.getName()).append(' ').append(fieldName);
                    throw new RuntimeException(buffer.toString());
                }
                current = current.getSuperclass();
                // When a class has no superclass, the search continues from the class resolved by
                // a fixed key.
                if (current == null) {
                    current = resolveClass(277790798635325L);
                }
            }
        }
        return (Field) cached;
    }

    /**
     * Depth-first: the owner's declared methods first, then each superinterface in getInterfaces
     * order, recursing; the first match found is returned.
     */
    private static Method findMethodInInterfaces(Class owner, String name, Class returnType, int parameterCount,
            Class[] parameterTypes) {
        Method method = findDeclaredMethod(owner, name, returnType, parameterCount, parameterTypes);
        if (method != null) {
            return method;
        }
        Class[] interfaces = owner.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                Method inherited = findMethodInInterfaces(interfaces[i], name, returnType, parameterCount,
                        parameterTypes);
                if (inherited != null) {
                    return inherited;
                }
            }
        }
        return null;
    }

    /**
     * Same depth-first order as findMethodInInterfaces, matching field name and identical type.
     */
    private static Field findFieldInInterfaces(Class owner, String name, Class fieldType) {
        Field field = findDeclaredField(owner, name, fieldType);
        if (field != null) {
            return field;
        }
        Class[] interfaces = owner.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                Field inherited = findFieldInInterfaces(interfaces[i], name, fieldType);
                if (inherited != null) {
                    return inherited;
                }
            }
        }
        return null;
    }

    /**
     * Class.forName is given the decoded name and loads with this class's loader; any failure
     * becomes a RuntimeException carrying only the exception text. A slot already holding a Class
     * is returned as is.
     */
    private static Class resolveClass(long key) {
        int index = decodeEntry(key);
        Object cached = cache[index];
        Class type;
        try {
            if (cached instanceof String) {
                type = Class.forName(names[index]);
                cache[index] = type;
                return type;
            }
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
        type = (Class) cached;
        return type;
    }

    // Resolves the method described by the entry for this key; the last type in the descriptor is the return type
    private static Method resolveMethod(long key) {
        int index = decodeEntry(key);
        Object cached = cache[index];
        if (cached instanceof String) {
            String descriptor = names[index];
            int separator = descriptor.indexOf(8);
            Class owner = resolveClass(Long.parseLong(descriptor.substring(0, separator), 36));
            separator++;
            int nameEnd = descriptor.indexOf(8, separator);
            String methodName = descriptor.substring(separator, nameEnd);
            // Counts the type keys after the name, each of which ends with a separator. Example:
            // name, then keys A, B, R each followed by the separator gives typeCount 3, so A and B
            // are parameters and R the return type.
            int typeCount = -1;
            int position = nameEnd;
            do {
                typeCount++;
                position++;
            } while ((position = descriptor.indexOf(8, position)) > -1);
            int parameterCount;
            Class[] parameterTypes = new Class[parameterCount = typeCount - 1];
            Class returnType = null;
            int start = nameEnd + 1;
            // Each key is resolved in order; returnType ends up holding the last one, and the
            // earlier ones fill parameterTypes.
            for (int t = 0; t < typeCount; t++) {
                int end = descriptor.indexOf(8, start);
                returnType = resolveClass(Long.parseLong(descriptor.substring(start, end), 36));
                if (t < parameterCount) {
                    parameterTypes[t] = returnType;
                }
                start = end + 1;
            }
            // First pass looks only at declared methods of the owner and its superclasses,
            // matching name, identical return type and identical parameter types.
            Class current = owner;
            while (true) {
                Method method = findDeclaredMethod(current, methodName, returnType, parameterCount, parameterTypes);
                if (method != null) {
                    cache[index] = method;
                    return method;
                }
                if (current.getName().equals("java.lang.Object")) {
                    break;
                }
                if ((current = current.getSuperclass()) == null) {
                    resolveClass(277790798635325L);
                    break;
                }
            }
            // Second pass walks the same class chain and searches each class's interfaces
            // depth-first, so a class method always wins over an interface method.
            Class searched = owner;
            while (true) {
                Class[] interfaces;
                if ((interfaces = searched.getInterfaces()) != null) {
                    for (int t = 0; t < interfaces.length; t++) {
                        Method method = findMethodInInterfaces(interfaces[t], methodName, returnType, parameterCount,
                                parameterTypes);
                        if (method != null) {
                            cache[index] = method;
                            return method;
                        }
                    }
                }
                if (searched.getName().equals("java.lang.Object")) {
                    break;
                }
                if ((searched = searched.getSuperclass()) == null) {
                    searched = resolveClass(277790798635325L);
                }
            }
            // No match anywhere gives a RuntimeException listing owner, return type, name and
            // parameter types.
            StringBuffer buffer = new StringBuffer();
            buffer.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName())
                    .append(' ').append(methodName).append('(');
            int t = 0;
            while (t < parameterCount) {
                buffer.append(parameterTypes[t].getName());
                if (++t < parameterCount) {
                    buffer.append(", ");
                }
            }
            buffer.append(')');
            throw new RuntimeException(buffer.toString());
        }
        return (Method) cached;
    }

    /**
     * A String in cache marks a slot as not yet resolved; slot 1 already holds int.class and a
     * name, so decodeEntry returns early and resolveClass returns the primitive class without
     * loading anything.
     */
    private static void initTables() {
        Object[] cache = IntVec3.cache;
        cache[0] = "";
        cache[1] = int.class;
        names[1] = "java/lang/Integer";
        cache[2] = "";
        cache[3] = "";
        cache[4] = "";
    }

    // The first character of kind selects getter, setter, static, virtual or special access
    private static MethodHandle linkHandle(MethodHandles.Lookup lookup, MutableCallSite site, String kind,
            MethodType type, long key) {
        char mode = kind.charAt(0);
        Field field = null;
        Method method = null;
        try {
            MethodHandle handle;
            if (mode != 'j' && mode != '\u00c9' && mode != '\u00f2' && mode != '\u00fb') {
                method = resolveMethod(key);
                Class declaringClass = method.getDeclaringClass();
                String name = method.getName();
                MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (mode == '\u00cd') {
                    handle = lookup.findVirtual(declaringClass, name, methodType);
                } else if (mode == 'd') {
                    handle = lookup.findStatic(declaringClass, name, methodType);
                } else {
                    // The declaring class is passed as the special caller, so the lookup must be
                    // allowed to act for that class.
                    handle = lookup.findSpecial(declaringClass, name, methodType, declaringClass);
                }
            } else {
                field = resolveField(key);
                Class declaringClass = field.getDeclaringClass();
                String name = field.getName();
                Class fieldType = field.getType();
                if (mode == 'j') {
                    handle = lookup.findGetter(declaringClass, name, fieldType);
                } else if (mode == '\u00c9') {
                    handle = lookup.findSetter(declaringClass, name, fieldType);
                } else if (mode == '\u00f2') {
                    handle = lookup.findStaticGetter(declaringClass, name, fieldType);
                } else {
                    handle = lookup.findStaticSetter(declaringClass, name, fieldType);
                }
            }
            // The call site passes the key as its last argument, so a long parameter is added
            // there and ignored. Example: getter handle (Owner)int with site type (Owner,long)int
            // has two parameters, so the long is inserted at index 1.
            return MethodHandles.dropArguments(handle, type.parameterCount() - 1, long.class);
        } catch (Exception e) {
            StringBuilder builder = new StringBuilder();
            builder.append(e.getClass().getName()).append(" : ")
                    .append(field != null ? field.toString() : method != null ? method.toString() : " null ")
                    .append(" : ").append(e.toString());
            throw new RuntimeException(builder.toString());
        }
    }

    // Links the call site on first use and invokes the resolved target; the last argument is the key
    private static Object resolveAndInvoke(MethodHandles.Lookup lookup, MutableCallSite site, String kind,
            MethodType type, Object[] arguments) {
        try {
            // The key is the boxed Long in the last collected argument.
            MethodHandle handle = linkHandle(lookup, site, kind, type,
                    ((Long) arguments[arguments.length - 1]).longValue());
            // After this, later calls go straight to the resolved handle, cast to the site type,
            // and skip this method.
            site.setTarget(MethodHandles.explicitCastArguments(handle, type));
            // The first call is still served here by spreading the collected arguments over the
            // new handle.
            return (Object) handle.asSpreader(Object[].class, arguments.length).invoke(arguments);
        } catch (Throwable thrown) {
            // rethrow never returns; the throw only satisfies the compiler, and the original
            // Throwable propagates unwrapped.
            throw rethrow(thrown);
        }
    }

    private static CallSite bootstrap(MethodHandles.Lookup lookup, String kind, MethodType type) {
        // The first target collects all call arguments into an Object[] and binds lookup, site,
        // kind and type in front of it, so the handle it wraps must take those four values plus
        // the array.
        MutableCallSite site = new MutableCallSite(type);
        try {
            site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(resolverHandle()
                    .asCollector(Object[].class, type.parameterCount()), 0, lookup, site, kind, type), type));
            return site;
        } catch (Exception e) {
            throw new RuntimeException(new StringBuilder().append("").append(" : ").append(kind).append(" : ")
                    .append(type.toString()).toString(), e);
        }
    }

    // Decodes the descriptor stored for the key in place and returns its table index
    private static int decodeEntry(long key) {
        // The top 18 bits pick the slot; a slot already decoded, or whose cache entry is no longer
        // a String, is returned without work, so decoding happens at most once per slot.
        int index = (int) (key >>> 46);
        if (names[index] != null) {
            return index;
        }
        Object pending = cache[index];
        if (!(pending instanceof String)) {
            return index;
        }
        int shift;
        // Bits 42 to 47 pick an offset from this 64-entry table; values above 62 use the default.
        switch ((int) (key >>> 42 & 0x3fL)) {
            case 0:
                shift = 59;
                break;
            case 1:
                shift = 27;
                break;
            case 2:
                shift = 17;
                break;
            case 3:
                shift = 29;
                break;
            case 4:
                shift = 49;
                break;
            case 5:
                shift = 21;
                break;
            case 6:
                shift = 55;
                break;
            case 7:
                shift = 39;
                break;
            case 8:
                shift = 10;
                break;
            case 9:
                shift = 32;
                break;
            case 10:
                shift = 40;
                break;
            case 11:
                shift = 60;
                break;
            case 12:
                shift = 34;
                break;
            case 13:
                shift = 24;
                break;
            case 14:
                shift = 7;
                break;
            case 15:
                shift = 57;
                break;
            case 16:
                shift = 25;
                break;
            case 17:
                shift = 61;
                break;
            case 18:
                shift = 26;
                break;
            case 19:
                shift = 5;
                break;
            case 20:
                shift = 52;
                break;
            case 21:
                shift = 47;
                break;
            case 22:
                shift = 18;
                break;
            case 23:
                shift = 56;
                break;
            case 24:
                shift = 15;
                break;
            case 25:
                shift = 44;
                break;
            case 26:
                shift = 45;
                break;
            case 27:
                shift = 4;
                break;
            case 28:
                shift = 51;
                break;
            case 29:
                shift = 1;
                break;
            case 30:
                shift = 54;
                break;
            case 31:
                shift = 14;
                break;
            case 32:
                shift = 36;
                break;
            case 33:
                shift = 42;
                break;
            case 34:
                shift = 53;
                break;
            case 35:
                shift = 35;
                break;
            case 36:
                shift = 50;
                break;
            case 37:
                shift = 23;
                break;
            case 38:
                shift = 19;
                break;
            case 39:
                shift = 43;
                break;
            case 40:
                shift = 3;
                break;
            case 41:
                shift = 63;
                break;
            case 42:
                shift = 6;
                break;
            case 43:
                shift = 20;
                break;
            case 44:
                shift = 31;
                break;
            case 45:
                shift = 0;
                break;
            case 46:
                shift = 8;
                break;
            case 47:
                shift = 22;
                break;
            case 48:
                shift = 62;
                break;
            case 49:
                shift = 37;
                break;
            case 50:
                shift = 11;
                break;
            case 51:
                shift = 2;
                break;
            case 52:
                shift = 38;
                break;
            case 53:
                shift = 48;
                break;
            case 54:
                shift = 13;
                break;
            case 55:
                shift = 33;
                break;
            case 56:
                shift = 28;
                break;
            case 57:
                shift = 9;
                break;
            case 58:
                shift = 46;
                break;
            case 59:
                shift = 41;
                break;
            case 60:
                shift = 58;
                break;
            case 61:
                shift = 30;
                break;
            case 62:
                shift = 16;
                break;
            default:
                shift = 12;
                break;
        }
        int offset = shift;
        int[] keys = new int[6];
        // Six 7-bit groups are read from bits 35, 28, 21, 14, 7 and 0, and the offset is
        // subtracted modulo 128. Example: group 5 with offset 12 gives 5 - 12 = -7, then 121.
        for (int k = 0; k < 6; k++) {
            int part = (int) (key >>> 7 * (5 - k) & 0x7fL) - offset;
            if (part < 0) {
                part += 128;
            }
            keys[k] = part;
        }
        char[] chars = ((String) pending).toCharArray();
        // Characters are combined with the six values in turn; a zero value stops the loop,
        // leaving the rest of the string as stored.
        for (int k = 0; k < chars.length; k++) {
            int mask = keys[k % keys.length];
            if (mask == 0) {
                break;
            }
            chars[k] ^= mask;
        }
        // Only names is written; cache keeps its String until a resolve method replaces it.
        names[index] = new String(chars);
        return index;
    }

    private static Method findDeclaredMethod(Class owner, String name, Class returnType, int parameterCount,
            Class[] parameterTypes) {
        // Declared methods only, matching name, identical return Class, count and each parameter
        // Class; getDeclaredMethods has no fixed order, so among several matches any may be
        // returned.
        for (Method method : owner.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getReturnType() == returnType) {
                Class[] declared = method.getParameterTypes();
                if (declared.length == parameterCount) {
                    int p = 0;
                    while (true) {
                        if (p >= parameterCount) {
                            return method;
                        }
                        if (declared[p] != parameterTypes[p]) {
                            break;
                        }
                        p++;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Declared fields only, matching name and identical type Class.
     */
    private static Field findDeclaredField(Class owner, String name, Class fieldType) {
        for (Field field : owner.getDeclaredFields()) {
            if (field.getName().equals(name) && field.getType() == fieldType) {
                return field;
            }
        }
        return null;
    }

    /**
     * The unchecked cast lets a checked Throwable leave a method that declares none.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Slot 0 holds the call site, created on first use; a LinkageError during creation is stored
     * instead, so every later call rethrows it.
     */
    private static String textBeforeX(int slot, long key) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(stringBootstrap(), MethodHandles.lookup(), "", stringSiteType()),
                        null);
            } catch (LinkageError error) {
                // If another thread stored first, keep returns that thread's value and this error
                // is dropped.
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact (int,long)String type, which Linkage.site has checked
            // against stringSiteType.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(slot, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Looks up a static method of this class with bootstrapType and keeps it in slot 1; reflective
     * failures are turned into the matching LinkageError and stored.
     */
    private static MethodHandle stringBootstrap() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(IntVec3.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * The same parameter and return types that bootstrap declares.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType stringSiteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same scheme as textBeforeX, using slot 2.
     */
    private static String textBeforeY(int slot, long key) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(stringBootstrap(), MethodHandles.lookup(), "", stringSiteType()),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(slot, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same scheme as textBeforeX, using slot 3.
     */
    private static String textBeforeZ(int slot, long key) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(stringBootstrap(), MethodHandles.lookup(), "", stringSiteType()),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(slot, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Looks up a static method of this class with resolverType and keeps it in slot 4; errors are
     * stored so every later call throws the same one.
     */
    private static MethodHandle resolverHandle() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, MethodHandles.lookup().findStatic(IntVec3.class, "", resolverType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(4, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Matches resolveAndInvoke's parameters and its Object result.
     */
    private static MethodType resolverType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class,
                Object[].class};
        return MethodType.methodType(Object.class, parameters);
    }

    // Lazily linked value or linkage error, one per slot
    private static final class Linkage {
        /**
         * Slots: 0, 2 and 3 hold the toString call sites, 1 the string bootstrap handle, 4 the
         * resolver handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(5);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet stores only into an empty slot, so when threads race the first stored
         * value or error wins and all of them return it.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * Throws the stored error each time, so a failed link is never retried.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * The bootstrap's result must be a CallSite whose target type equals the requested type in
         * arguments[2]; otherwise a ClassCastException or WrongMethodTypeException is raised and
         * wrapped.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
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

        /**
         * Rejects bootstraps with fewer than two parameters or without a leading Lookup; the
         * result goes through an identity handle of the type in arguments[2], so a value of the
         * wrong type fails there.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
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

        /**
         * An existing LinkageError cause is returned itself; otherwise IllegalAccessException,
         * NoSuchMethodException and NoSuchFieldException map to their matching errors, and any
         * other exception to IncompatibleClassChangeError.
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
            // The cause is the exception's own cause when present, else the exception itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Same unchecked rethrow as rethrow, used by the call-site helpers.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
