/*
 * Wraps LWJGL GL11 display-list and texture-name calls and direct buffer allocation in
 * synchronized static methods, and adds lazy member linking. A five-slot table holds encoded
 * member descriptors. decodeSlot turns these into text, and resolveClass, resolveField and
 * resolveMethod turn that text into cached reflective objects. bootstrap builds a MutableCallSite
 * whose first call invokeBootstrap serves: it resolves the trailing long key through resolveHandle
 * and retargets the site to the member. genLists builds its error text through four call sites
 * that, like the bootstrap handles, are linked once and kept in Linkage cells.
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
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.lwjgl.opengl.GL11;

// an util class which lets bind to opengl in a static way
public class GlUtil {
    /**
     * Raw list of every texture name produced through genTextures, each stored as an Integer;
     * nothing in this class removes entries.
     */
    private static final List textureIds = new ArrayList();
    /**
     * Per-slot state: a String entry means not yet resolved, otherwise the slot holds the resolved
     * Class, Field or Method. The three resolvers share these slots, so using a key with the wrong
     * resolver fails at the cast.
     */
    private static final Object[] resolvedCache = new Object[5];
    /**
     * Decoded descriptor text per slot, filled lazily by decodeSlot; a non-null entry marks the
     * slot as already decoded.
     */
    private static final String[] names = new String[5];
    static { initTable(); }
    /**
     * Deletes the single display list n.
     */
    public static synchronized void deleteList(int n) {
        deleteLists(n, 1);
    }

    /**
     * Resolves a field key once and caches the Field in its slot, so later calls skip the parsing.
     */
    private static Field resolveField(long key) {
        // decodeSlot has to run before names[slot] is read, since it is what fills that entry.
        int slot = decodeSlot(key);
        Object cached = resolvedCache[slot];
        if (cached instanceof String) {
            // descriptor layout: owner id, field name and type id separated by '\b'
            String descriptor = names[slot];
            int separator = descriptor.indexOf('\b');
            // Owner and type ids are base-36 numbers that are themselves keys, resolved through
            // resolveClass.
            Class owner = resolveClass(Long.parseLong(descriptor.substring(0, separator), 36));
            int nameStart = separator + 1;
            int nameEnd = descriptor.indexOf('\b', nameStart);
            String fieldName = descriptor.substring(nameStart, nameEnd);
            Class fieldType = resolveClass(Long.parseLong(descriptor.substring(nameEnd + 1), 36));
            // Searches the owner, then each superclass. At each level declared fields are checked
            // first, then every interface reached from that level depth first, so a class field
            // shadows an interface field of the same name and type.
            Class current = owner;
            while (true) {
                Field found = findField(current, fieldName, fieldType);
                if (found != null) {
                    resolvedCache[slot] = found;
                    return found;
                }
                Class[] interfaces = current.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; i++) {
                        Field inherited = findFieldInHierarchy(interfaces[i], fieldName, fieldType);
                        if (inherited != null) {
                            resolvedCache[slot] = inherited;
                            return inherited;
                        }
                    }
                }
                // The walk ends once java.lang.Object has been checked; when getSuperclass returns
                // null before that, as for an interface owner, the search continues from a class
                // resolved from a fixed key.
                if (current.getName().equals("java.lang.Object")) {
                    break;
                } else if ((current = current.getSuperclass()) == null) {
                    current = resolveClass(212190230958282L);
                }
            }
            // Reached only when no level matched; the message lists owner, field type and name.
            StringBuffer stringBuffer = new StringBuffer();
            stringBuffer.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(fieldType.getName()).append(' ').append(fieldName);
            throw new RuntimeException(stringBuffer.toString());
        }
        // Cache hit: the slot already holds a Field from an earlier call.
        return (Field) cached;
    }

    /**
     * Depth-first search of type and then, recursively, its superinterfaces, using findMethod's
     * exact matching; returns null when nothing matches.
     */
    private static Method findMethodInHierarchy(Class type, String name, Class returnType, int paramCount, Class[] paramTypes) {
        Method found = findMethod(type, name, returnType, paramCount, paramTypes);
        if (found != null) {
            return found;
        }
        Class[] interfaces = type.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                Method inherited = findMethodInHierarchy(interfaces[i], name, returnType, paramCount, paramTypes);
                if (inherited != null) {
                    return inherited;
                }
            }
        }
        return null;
    }

    /**
     * Turns a class key into a Class with Class.forName on the decoded name and caches it; slot 1
     * is preset to int.class by initTable, so it returns without a lookup.
     */
    private static Class resolveClass(long key) {
        int slot = decodeSlot(key);
        Object cached = resolvedCache[slot];
        try {
            if (cached instanceof String) {
                Class<?> resolved = Class.forName(names[slot]);
                resolvedCache[slot] = resolved;
                return resolved;
            }
        } catch (Exception e) {throw new RuntimeException(e.toString());}
        return (Class) cached;
    }

    /**
     * Same depth-first interface search as findMethodInHierarchy, for fields matching name and
     * exact type.
     */
    private static Field findFieldInHierarchy(Class type, String name, Class fieldType) {
        Field found = findField(type, name, fieldType);
        if (found != null) {
            return found;
        }
        Class[] interfaces = type.getInterfaces();
        if (interfaces != null) {
            int i = 0;
            while (i < interfaces.length) {
                Field inherited = findFieldInHierarchy(interfaces[i], name, fieldType);
                if (inherited != null) {
                    return inherited;
                }
                i++;
            }
        }
        return null;
    }

    public static synchronized void deleteLists(int n, int t) {
        GL11.glDeleteLists(n, t);
    }

    /**
     * Each float takes 4 bytes, so count << 2 bytes are allocated; 16 floats give 64 bytes, and
     * counts of 2^29 or more overflow the shift.
     */
    public static FloatBuffer floatBuffer(int count) {
        return allocateBuffer(count << 2).asFloatBuffer();
    }

    /**
     * Same 4-bytes-per-element sizing; the int view shares the direct native-order storage from
     * allocateBuffer.
     */
    public static IntBuffer intBuffer(int count) {
        return allocateBuffer(count << 2).asIntBuffer();
    }

    /**
     * Key to Method, decoded and cached per slot like resolveField.
     */
    private static Method resolveMethod(long key) {
        int slot = decodeSlot(key);
        Object cached = resolvedCache[slot];
        if (cached instanceof String) {
            // descriptor layout: owner id, method name, parameter type ids and return type id separated by '\b'
            String descriptor = names[slot];
            int separator = descriptor.indexOf('\b');
            Class owner = resolveClass(Long.parseLong(descriptor.substring(0, separator), 36));
            int nameStart = separator + 1;
            int nameEnd = descriptor.indexOf('\b', nameStart);
            String methodName = descriptor.substring(nameStart, nameEnd);
            // Counts the '\b' characters after the method name. Each type id, the last included,
            // is followed by '\b', so the count equals the number of type ids;
            // owner\bname\bA\bB\bR\b gives typeCount 3.
            int typeCount = -1;
            int position = nameEnd;
            do {
                typeCount++;
                position++;
            } while ((position = descriptor.indexOf('\b', position)) > -1);
            // All type ids but the last are parameters and the last is the return type, so the
            // example gives parameters A and B and return type R.
            Class[] paramTypes = new Class[(typeCount - 1)];
            position = nameEnd + 1;
            Class returnType = null;
            for (int t = 0; t < typeCount; t++) {
                int typeEnd = descriptor.indexOf('\b', position);
                // returnType is overwritten on each pass, so after the loop it holds the last id's
                // class.
                returnType = resolveClass(Long.parseLong(descriptor.substring(position, typeEnd), 36));
                if (t < paramTypes.length) {
                    paramTypes[t] = returnType;
                }
                position = typeEnd + 1;
            }
            // First pass covers only the owner and its superclasses' declared methods, so a class
            // method wins over an interface method.
            Class current = owner;
            while (true) {
                Method found = findMethod(current, methodName, returnType, paramTypes.length, paramTypes);
                if (found != null) {
                    resolvedCache[slot] = found;
                    return found;
                } else if (current.getName().equals("java.lang.Object")) {
                    break;
                } else if ((current = current.getSuperclass()) == null) {
                    resolveClass(212190230958282L);
                    break;
                }
            }
            // Second pass walks the same chain again, searching each level's interfaces depth
            // first; after a null superclass it continues from the class resolved from the fixed
            // key.
            current = owner;
            while (true) {
                Class[] interfaces = current.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; i++) {
                        Method inherited = findMethodInHierarchy(interfaces[i], methodName, returnType, paramTypes.length, paramTypes);
                        if (inherited != null) {
                            resolvedCache[slot] = inherited;
                            return inherited;
                        }
                    }
                }
                if (current.getName().equals("java.lang.Object")) {
                    break;
                } else if ((current = current.getSuperclass()) == null) {
                    current = resolveClass(212190230958282L);
                }
            }
            // The message gives owner, return type, name and the comma-separated parameter types.
            StringBuffer stringBuffer = new StringBuffer();
            stringBuffer.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(methodName).append('(');
            int i = 0;
            while (i < paramTypes.length) {
                stringBuffer.append(paramTypes[i].getName());
                i++;
                if (i < paramTypes.length) {
                    stringBuffer.append(", ");
                }
            }
            stringBuffer.append(')');
            throw new RuntimeException(stringBuffer.toString());
        }
        return (Method) cached;
    }

    /**
     * Direct storage in native byte order, so native GL code reads the values as written.
     */
    public static synchronized ByteBuffer allocateBuffer(int size) {
        return ByteBuffer.allocateDirect(size).order(ByteOrder.nativeOrder());
    }
    /**
     * Looks only at this class's declared methods and compares return and parameter types with ==,
     * so a subtype or boxed type never matches.
     */
    private static Method findMethod(Class type, String name, Class returnType, int paramCount, Class[] paramTypes) {
        for (Method method : type.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getReturnType() == returnType) {
                Class[] parameterTypes = method.getParameterTypes();
                if (parameterTypes.length == paramCount) {
                    boolean matches = true;
                    for (int i = 0; i < paramCount; i++) {
                        if (parameterTypes[i] != paramTypes[i]) {
                            matches = false;
                            break;
                        }
                    }
                    if (matches) {
                        return method;
                    }
                }
            }
        }
        return null;
    }

    /**
     * The first character of str picks the handle kind. Four characters select a field getter,
     * setter, static getter or static setter. For methods, one character selects a virtual lookup
     * and one a static lookup. Any other character gives a special lookup with the declaring class
     * as caller.
     */
    private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite mutableCallSite, String str, MethodType methodType, long key) {
        char charAt = str.charAt(0);
        Field field = null;
        Method method = null;
        MethodHandle handle;
        try {
            if (charAt == '\u00c5' || charAt == 'f' || charAt == '\u00c7' || charAt == 'N') {
                field = resolveField(key);
                Class declaringClass = field.getDeclaringClass();
                String name = field.getName();
                Class type = field.getType();
                if (charAt == '\u00c5') {
                    handle = lookup.findGetter(declaringClass, name, type);
                } else if (charAt == 'f') {
                    handle = lookup.findSetter(declaringClass, name, type);
                } else if (charAt == '\u00c7') {
                    handle = lookup.findStaticGetter(declaringClass, name, type);
                } else {
                    handle = lookup.findStaticSetter(declaringClass, name, type);
                }
            } else {
                method = resolveMethod(key);
                Class declaringClass = method.getDeclaringClass();
                String name = method.getName();
                MethodType handleType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (charAt == '\u00ce') {
                    handle = lookup.findVirtual(declaringClass, name, handleType);
                } else if (charAt == '\u00e7') {
                    handle = lookup.findStatic(declaringClass, name, handleType);
                } else {
                    handle = lookup.findSpecial(declaringClass, name, handleType, declaringClass);
                }
            }
            // The call site's last parameter is the long key; dropArguments inserts a long there
            // so the member handle accepts and ignores it and matches methodType's parameter
            // count.
            return MethodHandles.dropArguments(handle, methodType.parameterCount() - 1, Long.TYPE);
        } catch (Exception e) {
            // The failure text holds the exception class, the member if one was resolved, and the
            // exception message.
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(e.getClass().getName()).append(" : ").append(field != null ? field.toString() : method != null ? method.toString() : " null ").append(" : ").append(e.toString());
            throw new RuntimeException(stringBuilder.toString());
        }
    }

    /**
     * The site gets the call's own type. Its first target collects every call argument into an
     * Object[] and passes it to the handle from bootstrapHandle0, after the bound lookup, site,
     * str and methodType. explicitCastArguments adapts that Object-typed handle to methodType.
     */
    private static CallSite bootstrap(MethodHandles.Lookup lookup, String str, MethodType methodType) {
        MutableCallSite mutableCallSite = new MutableCallSite(methodType);
        try {
            mutableCallSite.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(bootstrapHandle0().asCollector(Object[].class, methodType.parameterCount()), 0, lookup, mutableCallSite, str, methodType), methodType));
            return mutableCallSite;
        } catch (Exception error) {
            throw new RuntimeException("" + " : " + str + " : " + methodType.toString(), error);
        }
    }

    /**
     * Serves a site's first call. It reads the key from the last argument, which must be a Long,
     * and retargets the site so later calls go straight to the member. It then invokes the new
     * handle itself, spreading args.
     */
    private static Object invokeBootstrap(MethodHandles.Lookup lookup, MutableCallSite mutableCallSite, String str, MethodType methodType, Object[] args) {
        MethodHandle handle;
        try {
            handle = resolveHandle(lookup, mutableCallSite, str, methodType, ((Long) args[args.length - 1]).longValue());
            mutableCallSite.setTarget(MethodHandles.explicitCastArguments(handle, methodType));
            return handle.asSpreader(Object[].class, args.length).invoke(args);
        } catch (Throwable th) {
            // rethrow lets checked exceptions from the member escape unwrapped.
            throw rethrow(th);
        }
    }

    /**
     * LWJGL fills the buffer's remaining positions with new texture names; the loop reads them
     * with absolute get, leaving the position unchanged, and records each one.
     */
    public static synchronized void genTextures(IntBuffer buffer) {
        GL11.glGenTextures(buffer);
        for (int i = buffer.position(); i < buffer.limit(); i++) {
            textureIds.add(Integer.valueOf(buffer.get(i)));
        }
    }

    /**
     * The slot is the key's top 18 bits (n >>> 46), so keys must map into the five-entry arrays;
     * decoding happens once per slot and only for a String entry.
     */
    private static int decodeSlot(long n) {
        int slot = (int) (n >>> 46);
        if (names[slot] != null)
            return slot;
        Object obj = resolvedCache[slot];
        if (!(obj instanceof String))
            return slot;
        int offset = 0;
        // Bits 42 to 47 select an offset from the fixed table; the value 63 takes the default.
        switch ((int) (n >>> 42 & 0x3F)) {
            default: offset = 58; break; case 0: offset = 28; break; case 1: offset = 27; break; case 2: offset = 61; break; case 3: offset = 37; break; case 4: offset = 53; break; case 5: offset = 56; break; case 6: offset = 33; break; case 7: offset = 51; break; case 8: offset = 22; break; case 9: offset = 23; break; case 10: offset = 16; break; case 11: offset = 30; break; case 12: offset = 12; break; case 13: offset = 5; break; case 14: offset = 45; break; case 15: offset = 41; break;
            case 16: offset = 31; break; case 17: offset = 14; break; case 18: offset = 24; break; case 19: offset = 9; break; case 20: offset = 0; break; case 21: offset = 17; break; case 22: offset = 13; break; case 23: offset = 26; break; case 24: offset = 57; break; case 25: offset = 46; break; case 26: offset = 29; break; case 27: offset = 50; break; case 28: offset = 42; break; case 29: offset = 47; break; case 30: offset = 8; break; case 31: offset = 21; break; case 32: offset = 54; break; case 33: offset = 48; break; case 34: offset = 36; break; case 35: offset = 7; break; case 36: offset = 60; break; case 37: offset = 10; break; case 38: offset = 39; break; case 39: offset = 6; break; case 40: offset = 2; break; case 41: offset = 52; break; case 42: offset = 18; break;
            case 43: offset = 19; break; case 44: offset = 32; break; case 45: offset = 63; break; case 46: offset = 3; break; case 47: offset = 15; break; case 48: offset = 11; break; case 49: offset = 49; break; case 50: offset = 25; break; case 51: offset = 35; break; case 52: offset = 38; break; case 53: offset = 62; break; case 54: offset = 34; break; case 55: offset = 1; break; case 56: offset = 20; break; case 57: offset = 40; break; case 58: offset = 43; break; case 59: offset = 4; break; case 60: offset = 44; break; case 61: offset = 55; break; case 62: offset = 59; break; }
        // The low 42 bits form six 7-bit groups, most significant first. Each group minus the
        // offset, wrapped into 0 to 127, gives one XOR key; a group of 5 with offset 9 gives 124.
        int[] keys = new int[6];
        for (int i = 0; i < 6; i++) {
            int key = (int) (n >>> (7 * (5 - i)) & 0x7F) - offset;
            if (key < 0) key += 128;
            keys[i] = key;
        }
        char[] chars = ((String) obj).toCharArray();
        // Keys repeat every six characters; the first zero key stops decoding and leaves the
        // remaining characters as stored.
        for (int i = 0; i < chars.length; i++) {
            int key = keys[i % keys.length];
            if (key == 0) break;
            chars[i] = (char) (chars[i] ^ key);
        }
        // The text goes to names while resolvedCache keeps its String, so the resolvers still see
        // the slot as unresolved.
        names[slot] = new String(chars);
        return slot;
    }

    /**
     * Slots 0 and 2 to 4 start as String entries to be decoded; slot 1 starts resolved to
     * int.class, and its preset names entry makes decodeSlot return at once.
     */
    private static void initTable() {
        Object[] objs = resolvedCache;
        objs[0] = "";
        objs[1] = int.class;
        names[1] = "java/lang/Integer";
        objs[2] = "";
        objs[3] = "";
        objs[4] = "";
    }
    /**
     * Checks only this class's declared fields, matching the name and the identical type.
     */
    private static Field findField(Class type, String name, Class fieldType) {
        for (Field field : type.getDeclaredFields()) {
            if (field.getName().equals(name) && field.getType() == fieldType)
                return field;
        }
        return null;
    }

    /**
     * glGenLists returns 0 when it cannot allocate. The GL error code and n then go into the
     * exception text, which is built from four string call sites sharing one long argument and
     * differing by id; lastPart is fetched before the other three.
     */
    public static synchronized int genLists(int n) {
        int glGenLists = GL11.glGenLists(n);
        if (glGenLists == 0) {
            int glGetError = GL11.glGetError();
            String lastPart = stringSite0(312, 283845082209981L);
            throw new IllegalStateException(stringSite1(313, 283845082209981L) + n + stringSite2(314, 283845082209981L) + glGetError + stringSite3(315, 283845082209981L) + lastPart);
        }
        return glGenLists;
    }

    /**
     * The cast to T is erased, so any Throwable, checked ones included, is thrown as is; the
     * return type only lets callers write throw rethrow(...).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Looks up a static handle of bootstrapType0's type declared in GlUtil; a
     * ReflectiveOperationException is converted by Linkage.failure before being stored.
     */
    private static MethodHandle bootstrapHandle0() {
        // resolved once and kept in Linkage.cells, failures included
        Linkage link = Linkage.cells.get(0);
        if (link == null) {
            try {
                link = Linkage.keep(0, (MethodHandles.lookup().findStatic(GlUtil.class, "", bootstrapType0())), null);
            } catch (ReflectiveOperationException e) {
                link = Linkage.keep(0, null, Linkage.failure((ReflectiveOperationException) e));
            } catch (LinkageError e) {
                link = Linkage.keep(0, null, (LinkageError) e);
            }
        }
        return (MethodHandle)link.get();
    }

    /**
     * Takes (Lookup, MutableCallSite, String, MethodType, Object[]) and returns Object, the same
     * shape as invokeBootstrap.
     */
    private static MethodType bootstrapType0() {
        Class<?>[] parameterArray = new Class<?>[] {MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
        return MethodType.methodType(Object.class, parameterArray);
    }

    /**
     * Links a call site once through bootstrapHandle1 and keeps it in cell 1. invokeExact needs
     * the exact (int, long) to String type, which Linkage.site has checked against siteType.
     */
    private static String stringSite0(int id, long trace) {
        Linkage link = Linkage.cells.get(1);
        if (link == null) {
            try {
                link = Linkage.keep(1, (Linkage.site(bootstrapHandle1(), MethodHandles.lookup(), "", siteType())), null);
            } catch (LinkageError e) {
                link = Linkage.keep(1, null, (LinkageError) e);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(id, trace);
        } catch (Throwable th) {
            throw Linkage.pass(th);
        }
    }

    /**
     * Cell 2 caches the bootstrap handle shared by all four string sites, with the same failure
     * handling as bootstrapHandle0.
     */
    private static MethodHandle bootstrapHandle1() {
        Linkage link = Linkage.cells.get(2);
        if (link == null) {
            try {
                link = Linkage.keep(2, (MethodHandles.lookup().findStatic(GlUtil.class, "", bootstrapType1())), null);
            } catch (ReflectiveOperationException e) {
                link = Linkage.keep(2, null, Linkage.failure((ReflectiveOperationException) e));
            } catch (LinkageError e) {
                link = Linkage.keep(2, null, (LinkageError) e);
            }
        }
        return (MethodHandle)link.get();
    }

    /**
     * The standard invokedynamic bootstrap shape: Lookup, name and type in, CallSite out.
     */
    private static MethodType bootstrapType1() {
        Class<?>[] parameterArray = new Class<?>[] {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameterArray);
    }

    private static MethodType siteType() {
        Class<?>[] parameterArray = new Class<?>[] {int.class, long.class};
        return MethodType.methodType(String.class, parameterArray);
    }

    /**
     * Same as stringSite0 with its own site in cell 3.
     */
    private static String stringSite1(int id, long trace) {
        Linkage link = Linkage.cells.get(3);
        if (link == null) {
            try {
                link = Linkage.keep(3, (Linkage.site(bootstrapHandle1(), MethodHandles.lookup(), "", siteType())), null);
            } catch (LinkageError e) {
                link = Linkage.keep(3, null, (LinkageError) e);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(id, trace);
        } catch (Throwable th) {
            throw Linkage.pass(th);
        }
    }

    /**
     * Same as stringSite0 with its own site in cell 4.
     */
    private static String stringSite2(int id, long trace) {
        Linkage link = Linkage.cells.get(4);
        if (link == null) {
            try {
                link = Linkage.keep(4, (Linkage.site(bootstrapHandle1(), MethodHandles.lookup(), "", siteType())), null);
            } catch (LinkageError e) {
                link = Linkage.keep(4, null, (LinkageError) e);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(id, trace);
        } catch (Throwable th) {
            throw Linkage.pass(th);
        }
    }

    /**
     * Same as stringSite0 with its own site in cell 5.
     */
    private static String stringSite3(int id, long trace) {
        Linkage link = Linkage.cells.get(5);
        if (link == null) {
            try {
                link = Linkage.keep(5, (Linkage.site(bootstrapHandle1(), MethodHandles.lookup(), "", siteType())), null);
            } catch (LinkageError e) {
                link = Linkage.keep(5, null, (LinkageError) e);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(id, trace);
        } catch (Throwable th) {
            throw Linkage.pass(th);
        }
    }

    /**
     * Write-once holder for a linking result, either a value or a LinkageError; cells has one
     * entry per linked item, indexes 0 to 5.
     */
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(6);
        final Object value;
        final LinkageError error;
        Linkage(Object value, LinkageError error) {this.value = value; this.error = error;}

        /**
         * compareAndSet writes only into an empty cell, so when threads race the first result wins
         * and every caller gets that stored instance.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * Rethrows the stored error on every call, so a failed link never yields null.
         */
        Object get() {
            if (error != null)
                throw error;
            return value;
        }

        /**
         * Invokes the bootstrap with (lookup, name, type) and requires a CallSite whose target
         * type equals args[2]; Errors pass through unchanged and other Throwables become
         * BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object made = bootstrap.invokeWithArguments(args);
                if (!(made instanceof CallSite))
                    throw new ClassCastException();
                if (!((CallSite)made).getTarget().type().equals(args[2]))
                    throw new WrongMethodTypeException();
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable th) {
                throw new BootstrapMethodError(th);
            }
        }

        /**
         * Requires a bootstrap with at least two parameters and a Lookup first, invokes it and
         * casts the result to the class in args[2] through an identity handle; failures are
         * wrapped as in site.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable th) {
                throw new BootstrapMethodError(th);
            }
        }

        /**
         * Maps a reflective failure to a matching LinkageError: IllegalAccessError,
         * NoSuchMethodError or NoSuchFieldError by type, otherwise IncompatibleClassChangeError. A
         * cause that is already a LinkageError is returned directly.
         */
        static LinkageError failure(ReflectiveOperationException reflectiveOperationException) {
            if (reflectiveOperationException.getCause() instanceof LinkageError)
                return (LinkageError) reflectiveOperationException.getCause();
            LinkageError linkageError = new IncompatibleClassChangeError(reflectiveOperationException.getMessage());
            if (reflectiveOperationException instanceof IllegalAccessException)
                linkageError = new IllegalAccessError(reflectiveOperationException.getMessage());
            if (reflectiveOperationException instanceof NoSuchMethodException)
                linkageError = new NoSuchMethodError(reflectiveOperationException.getMessage());
            if (reflectiveOperationException instanceof NoSuchFieldException)
                linkageError = new NoSuchFieldError(reflectiveOperationException.getMessage());
            // The new error's cause is the original cause when one exists, otherwise the exception
            // itself.
            linkageError.initCause(reflectiveOperationException.getCause() == null ? reflectiveOperationException : reflectiveOperationException.getCause());
            return linkageError;
        }

        /**
         * Same erased-cast throw as rethrow.
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T{
            throw (T)throwable;
        }
    }
}
