/*
 * Resolves fields and methods named by packed long descriptors into method handles and installs
 * them on mutable call sites. Descriptors sit masked in the shared cache until decodeString
 * unmasks them into strings. findFieldSlot and findMethodSlot parse them into an owner class,
 * member name and type slots, and loadClassSlot resolves those slots with Class.forName. Every
 * resolved Class, Field or Method overwrites its cache slot, so later lookups return it directly.
 * bootstrap gives each site a first target that collects the call's arguments into a handle with
 * linkAndInvoke's parameter shape; that path resolves the member, retargets the site and performs
 * the first call, while the nested Linkage class lazily links and keeps the helper call sites and
 * handles.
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

public class ReflectiveLinker11 {

    /**
     * One slot per descriptor index. A slot holding a String is still unresolved; once resolved it
     * holds the Class, Field or Method. Its length of 5 bounds every index decodeString can
     * return, so a larger index throws ArrayIndexOutOfBoundsException.
     */
    private static final Object[] cache = new Object[5];
    /**
     * Unmasked descriptor text per slot index, written by decodeString; a non-null entry means
     * that slot needs no further unmasking.
     */
    private static final String[] strings = new String[5];

    static {
        // Runs before any lookup so every cache slot already holds its starting value when
        // decodeString inspects it.
        initStrings();
    }

    // Descriptor layout: base-36 owner class slot, '\b', field name, '\b', base-36 type class slot.
    private static Field findFieldSlot(long info) {
        // decodeString makes sure strings[cacheIdx] is filled while the slot is unresolved, and
        // returns the slot index taken from the high bits of info.
        int cacheIdx = decodeString(info);

        Object slot = cache[cacheIdx];

        // An unresolved slot is parsed below; any other slot is cast straight to Field, so a slot
        // already holding a Class or Method would throw ClassCastException here.
        if (slot instanceof String) {
            String descriptor = strings[cacheIdx];

            int pos = 0;
            int nextPos = -1;

            // Character 8 ('\b') separates descriptor parts; a descriptor missing it makes indexOf
            // return -1 and substring throw.
            nextPos = descriptor.indexOf(8, pos);

            // The radix is 36, so the text is read as a base-36 number that is itself another info
            // value for loadClassSlot; for example Long.parseLong("z", 36) is 35.
            Class<?> owner = loadClassSlot(Long.parseLong(descriptor.substring(pos, nextPos), (3 + 33)));

            pos = nextPos + 1;
            nextPos = descriptor.indexOf(8, pos);

            String fieldName = descriptor.substring(pos, nextPos);

            pos = nextPos + 1;

            // The type slot runs to the end of the text, with no trailing separator, unlike the
            // method layout.
            Class<?> type = loadClassSlot(Long.parseLong(descriptor.substring(pos), (3 + 33)));

            Class<?> cls = owner;

            // Each pass checks the class's own declared fields and then its interfaces
            // depth-first, then climbs one superclass; the first match found wins.
            while (true) {
                Field field = matchField(cls, fieldName, type);
                if (field != null) {
                    // Replacing the String with the Field lets the next call with the same index
                    // skip parsing and searching.
                    cache[cacheIdx] = field;
                    return field;
                }

                Class<?>[] interfaces = cls.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; i++) {
                        field = findFieldInHierarchy(interfaces[i], fieldName, type);
                        if (field != null) {
                            cache[cacheIdx] = field;
                            return field;
                        }
                    }
                }

                // Only once the class named java.lang.Object has had its fields and interfaces
                // searched does the search give up; the message reads "NoSuchFieldException in
                // Owner Type name".
                if (cls.getName().equals("java.lang.Object")) {
                    StringBuffer sb = new StringBuffer();
                    sb.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(type.getName()).append(' ').append(fieldName);
                    throw new RuntimeException(sb.toString());
                } else {
                    cls = cls.getSuperclass();
                    // getSuperclass returns null for an interface, so the walk continues from the
                    // class in a fixed slot instead of ending.
                    if (cls == null) {
                        cls = loadClassSlot(281134503638968L);
                    }
                }
            }
        } else {
            return (Field) slot;
        }
    }


    /**
     * Depth-first search over a type's declared methods and then its superinterfaces, recursively;
     * it never climbs superclasses and returns null when nothing matches.
     */
    private static Method findMethodInHierarchy(Class<?> cls, String methodName,

                                                Class<?> returnType, int paramCount, Class<?>[] paramTypeClasses) {

        Method method = matchMethod(cls, methodName, returnType, paramCount, paramTypeClasses);

        if (method != null) {
            return method;
        } else {
            Class<?>[] interfaces = cls.getInterfaces();

            if (interfaces != null) {
                for (int i = 0; i < interfaces.length; i++) {
                    method = findMethodInHierarchy(interfaces[i], methodName, returnType, paramCount, paramTypeClasses);
                    if (method != null) {
                        return method;
                    }
                }
            }

            return null;
        }
    }

    /**
     * Same depth-first interface search as findMethodInHierarchy, for a field matched by name and
     * exact type.
     */
    private static Field findFieldInHierarchy(Class<?> cls, String fieldName, Class<?> fieldType) {
        Field field = matchField(cls, fieldName, fieldType);
        if (field != null) {
            return field;
        } else {
            Class<?>[] interfaces = cls.getInterfaces();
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
    }

    /**
     * Resolves a class slot: an unresolved slot is loaded by its unmasked name and cached, while a
     * slot already holding an object, such as int.class in slot 1, is returned as it is.
     */
    private static Class loadClassSlot(long info) {
        int cacheIdx = decodeString(info);

        Object slot = cache[cacheIdx];

        try {
            if (slot instanceof String) {
                return (Class) (cache[cacheIdx] = Class.forName(strings[cacheIdx]));
            }
        } catch (Exception e) {
            // Only the exception's text survives; the original exception is not attached as a
            // cause.
            throw new RuntimeException(e.toString());
        }
        return (Class) slot;
    }

    /**
     * Builds a regular expression from three linked string pieces around two raw copies of d and
     * replaces the first match in s with r. Because d is inserted unquoted, regex metacharacters
     * in it keep their regex meaning, and r follows replaceFirst's rules, where $ and \ are
     * special.
     */
    public static String replaceDelimited(String s, String d, String r) {
        return s.replaceFirst(linkedString0(4737, 309129054718073L) + d + linkedString1(4738, 309129054718073L) + d + linkedString2(4739, 309129054718073L), r);
    }

    // Descriptor layout: base-36 owner class slot, '\b', method name, then '\b'-terminated
    // base-36 class slots for each parameter type followed by the return type.
    private static Method findMethodSlot(long info) {
        // Same cache contract as findFieldSlot: an unresolved slot is parsed and searched, and a
        // resolved one is cast to Method.
        int cacheIdx = decodeString(info);

        Object slot = cache[cacheIdx];

        if (slot instanceof String) {
            String descriptor = strings[cacheIdx];

            int pos = 0;
            int nextPos = -1;

            nextPos = descriptor.indexOf(8, pos);

            Class<?> owner = loadClassSlot(Long.parseLong(descriptor.substring(pos, nextPos), (3 + 33)));

            pos = nextPos + 1;
            nextPos = descriptor.indexOf(8, pos);

            String methodName = descriptor.substring(pos, nextPos);

            // Counts the '\b'-terminated slots after the method name. For "o\bm\bp1\bp2\br\b" the
            // loop runs four times and stops when indexOf returns -1, leaving pcount 3: two
            // parameter types plus the return type.
            int pcount = -1;
            pos = nextPos;

            do {
                pcount++;
                pos += 1;
            } while ((pos = descriptor.indexOf(8, pos)) > -1);


            // Sized pcount - 1 because the last slot is the return type; with no parameters, as in
            // "o\bm\br\b", pcount is 1 and the array is empty.
            Class<?>[] pTypes = new Class<?>[pcount - 1];
            Class<?> rType = null;

            // Reads all pcount slots in order; the first pcount - 1 go into pTypes, and the last
            // read is left in rType as the return type.
            for (int i = pcount, j = 0, ind = nextPos + 1, next; i > 0; i--, j++) {
                next = descriptor.indexOf(8, ind);

                rType = loadClassSlot(Long.parseLong(descriptor.substring(ind, next), (3 + 33)));
                if (j < pcount - 1) {
                    pTypes[j] = rType;
                }

                ind = next + 1;
            }

            Class<?> cls = owner;

            // First pass: only the declared methods of each class up the superclass chain, so a
            // class method anywhere in that chain wins over any interface method.
            while (true) {
                Method method = matchMethod(cls, methodName, rType, pcount - 1, pTypes);
                if (method != null) {
                    cache[cacheIdx] = method;
                    return method;
                }

                if (cls.getName().equals("java.lang.Object")) {
                    break;
                }

                cls = cls.getSuperclass();
                // An interface owner has no superclass, so the first pass ends after the owner's
                // own declared methods.
                if (cls == null) {
                    loadClassSlot(281134503638968L);
                    break;
                }
            }

            // Second pass: from the owner again, each class's interfaces are searched depth-first,
            // climbing superclasses until a class named java.lang.Object is reached.
            cls = owner;

            while (true) {
                Class<?>[] interfaces = cls.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; i++) {
                        Method method = findMethodInHierarchy(interfaces[i], methodName, rType, pcount - 1, pTypes);
                        if (method != null) {
                            cache[cacheIdx] = method;
                            return method;
                        }
                    }
                }


                if (cls.getName().equals("java.lang.Object")) {
                    break;
                }

                cls = cls.getSuperclass();
                if (cls == null) {
                    cls = loadClassSlot(281134503638968L);
                }
            }

            // Message format is "NoSuchMethodException in Owner Ret name(P1, P2)", listing the
            // parameter types with ", " between them.
            StringBuffer sb = new StringBuffer();
            sb.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(rType.getName()).append(' ').append(methodName).append('(');

            for (int i = 0; i < pcount - 1; i++) {
                sb.append(pTypes[i].getName());
                if (i + 1 < pcount - 1) {
                    sb.append(", ");
                }
            }

            sb.append(')');
            throw new RuntimeException(sb.toString());
        } else {
            return (Method) slot;
        }
    }

    private static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        // The site starts with the requested type and is later retargeted by linkAndInvoke, so it
        // must be mutable.
        MutableCallSite site = new MutableCallSite(type);

        try {
            // asCollector packs every call argument into one Object[], and insertArguments binds
            // lookup, site, name and type in front, so the first call arrives with everything
            // needed to link.
            MethodHandle initBooter = MethodHandles.insertArguments(invokeBootstrap().asCollector(Object[].class, type.parameterCount()), 0, lookup, site, name, type);

            // explicitCastArguments adapts the generic Object-based handle to the site's exact
            // type, boxing primitive arguments and casting or unboxing the result.
            MethodHandle targeter = MethodHandles.explicitCastArguments(initBooter, type);

            site.setTarget(targeter);
            return site;
        } catch (Exception e) {
            // The message carries the site name and type, and the failure is kept as the cause.
            throw new RuntimeException(("") + " : " + name + " : " + type.toString(), e);
        }
    }

    // The first character of the name selects the kind of member handle to build.
    private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite site,
                                              String name, MethodType type, long info) {
        // The first character of the name picks the member kind; an empty name throws
        // StringIndexOutOfBoundsException here, outside the try.
        char init = name.charAt(0);

        MethodHandle handle = null;
        Field field = null;
        Method method = null;

        try {
            // These four characters select fields: instance getter, instance setter, static getter
            // and static setter in that order; every other character resolves a method.
            if (init == 'û' || init == 's' || init == 'i' || init == 'æ') {
                field = findFieldSlot(info);

                Class<?> cls = field.getDeclaringClass();
                String fieldName = field.getName();
                Class<?> fieldType = field.getType();

                if (init == 'û') {
                    handle = lookup.findGetter(cls, fieldName, fieldType);
                } else if (init == 's') {
                    handle = lookup.findSetter(cls, fieldName, fieldType);
                } else if (init == 'i') {
                    handle = lookup.findStaticGetter(cls, fieldName, fieldType);
                } else {
                    handle = lookup.findStaticSetter(cls, fieldName, fieldType);
                }
            } else {
                method = findMethodSlot(info);

                Class<?> cls = method.getDeclaringClass();
                String methodName = method.getName();

                // The handle type is built from the reflected method's own signature, so the
                // lookup finds exactly the overload matchMethod chose.
                MethodType mt = MethodType.methodType(method.getReturnType(), method.getParameterTypes());

                if (init == '¥') {
                    handle = lookup.findVirtual(cls, methodName, mt);
                } else if (init == 'Ë') {

                    handle = lookup.findStatic(cls, methodName, mt);
                } else {
                    // Any character other than the two above gives findSpecial with the declaring
                    // class as special caller, which the lookup must be allowed to use.
                    handle = lookup.findSpecial(cls, methodName, mt, cls);
                }
            }

            // The site's last argument is the info long, which the member handle does not take.
            // For a site (Object,int,long)Object and a virtual handle (Recv,int)R, dropping a long
            // at index 2 gives (Recv,int,long)R. The other site arguments must therefore line up
            // one to one with the receiver and parameters.
            return MethodHandles.dropArguments(handle, type.parameterCount() - 1, long.class);
        } catch (Exception e) {
            StringBuilder sb = new StringBuilder();
            // The message names the exception class, the resolved member if any, and the exception
            // text; no cause is attached.
            sb.append(e.getClass().getName()).append(" : ").append(field != null ? field.toString() : method != null ? method.toString() : " null ").append(" : ").append(e.toString());
            throw new RuntimeException(sb.toString());
        }

    }

    private static Object linkAndInvoke(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, Object[] args) {
        try {
            // The collector boxed the site's trailing long into the last array element, and that
            // value selects the descriptor.
            long info = (long) args[args.length - 1];

            MethodHandle handle = resolveHandle(lookup, site, name, type, info);
            // Later calls go straight to the member handle and no longer reach this method.
            site.setTarget(MethodHandles.explicitCastArguments(handle, type));

            // This first call still goes through the spreader with the boxed arguments; invoke
            // adapts them to the handle, and the site's outer cast converts the Object result
            // back.
            return handle.asSpreader(Object[].class, args.length).invoke(args);
        } catch (Throwable e) {
            // rethrow passes checked exceptions out unchanged and unwrapped.
            throw rethrow(e);
        }
    }

    private static void initStrings() {
        // Seeds every slot. Slot 1 already holds a Class, so loadClassSlot returns it without
        // Class.forName, and its strings entry is preset, so decodeString skips it. The other
        // slots start as String values, marking them unresolved.
        Object[] lClasses = cache;
        lClasses[0] = "";
        lClasses[1] = int.class;
        strings[1] = "java/lang/Integer";
        lClasses[2] = "";
        lClasses[3] = "";
        lClasses[4] = "";
    }

    // Decodes the XOR-masked descriptor in the slot given by the top bits of info and caches it.
    private static int decodeString(long info) {
        // The slot index is the top 18 bits of info.
        int stringIdx = (int) (info >>> 46);

        if (strings[stringIdx] != null) {
            return stringIdx;
        } else {
            Object slot = cache[stringIdx];

            // A resolved slot needs no text, so it is returned without being unmasked.
            if (!(slot instanceof String)) {
                return stringIdx;
            } else {
                int keyBase;
                // The mask is (1 << 6) - 1 = 63, so bits 42 to 47 of info select one of 64 key
                // bases, with 63 falling to the default case.
                switch ((int) (info >>> 42 & (((1 << ((3 * 7) - 15))) - 1))) {
                    case 0:
                        keyBase = 47;
                        break;
                    case 1:
                        keyBase = 3;
                        break;
                    case 2:
                        keyBase = 11;
                        break;
                    case 3:
                        keyBase = 14;
                        break;
                    case 4:
                        keyBase = 43;
                        break;
                    case 5:
                        keyBase = 17;
                        break;
                    case 6:
                        keyBase = 18;
                        break;
                    case 7:
                        keyBase = 10;
                        break;
                    case 8:
                        keyBase = 34;
                        break;
                    case 9:
                        keyBase = 38;
                        break;
                    case 10:
                        keyBase = 49;
                        break;
                    case 11:
                        keyBase = 27;
                        break;
                    case 12:
                        keyBase = 23;
                        break;
                    case 13:
                        keyBase = 7;
                        break;
                    case 14:
                        keyBase = 5;
                        break;
                    case 15:
                        keyBase = 52;
                        break;
                    case 16:
                        keyBase = 56;
                        break;
                    case 17:
                        keyBase = 29;
                        break;
                    case 18:
                        keyBase = 20;
                        break;
                    case 19:
                        keyBase = 13;
                        break;
                    case 20:
                        keyBase = 59;
                        break;
                    case 21:
                        keyBase = 8;
                        break;
                    case 22:
                        keyBase = 60;
                        break;
                    case 23:
                        keyBase = 22;
                        break;
                    case 24:
                        keyBase = 21;
                        break;
                    case 25:
                        keyBase = 45;
                        break;
                    case 26:
                        keyBase = 55;
                        break;
                    case 27:
                        keyBase = 53;
                        break;
                    case 28:
                        keyBase = 57;
                        break;
                    case 29:
                        keyBase = 2;
                        break;
                    case 30:
                        keyBase = 54;
                        break;
                    case 31:
                        keyBase = 36;
                        break;
                    case 32:
                        keyBase = 32;
                        break;
                    case 33:
                        keyBase = 35;
                        break;
                    case 34:
                        keyBase = 42;
                        break;
                    case 35:
                        keyBase = 46;
                        break;
                    case 36:
                        keyBase = 30;
                        break;
                    case 37:
                        keyBase = 1;
                        break;
                    case 38:
                        keyBase = 15;
                        break;
                    case 39:
                        keyBase = 63;
                        break;
                    case 40:
                        keyBase = 16;
                        break;
                    case 41:
                        keyBase = 41;
                        break;
                    case 42:
                        keyBase = 40;
                        break;
                    case 43:
                        keyBase = 33;
                        break;
                    case 44:
                        keyBase = 58;
                        break;
                    case 45:
                        keyBase = 25;
                        break;
                    case 46:
                        keyBase = 28;
                        break;
                    case 47:
                        keyBase = 24;
                        break;
                    case 48:
                        keyBase = 31;
                        break;
                    case 49:
                        keyBase = 12;
                        break;
                    case 50:
                        keyBase = 62;
                        break;
                    case 51:
                        keyBase = 19;
                        break;
                    case 52:
                        keyBase = 39;
                        break;
                    case 53:
                        keyBase = 51;
                        break;
                    case 54:
                        keyBase = 44;
                        break;
                    case 55:
                        keyBase = 37;
                        break;
                    case 56:
                        keyBase = 26;
                        break;
                    case 57:
                        keyBase = 0;
                        break;
                    case 58:
                        keyBase = 6;
                        break;
                    case 59:
                        keyBase = 61;
                        break;
                    case 60:
                        keyBase = 4;
                        break;
                    case 61:
                        keyBase = 9;
                        break;
                    case 62:
                        keyBase = 50;
                        break;
                    default:
                        keyBase = 48;
                        break;
                }

                // Six 7-bit groups are read from bits 35-41 down to bits 0-6, each shifted down by
                // the key base and wrapped into 0..127; a group of 5 with key base 10 gives -5,
                // which becomes 123.
                byte[] xor = new byte[6];
                for (int i = 0; i < 6; i++) {
                    xor[i] = (byte) (((int) (info >>> 7 * (5 - i) & ((1 << 7) - 1))) - keyBase);
                    if (xor[i] < 0) {
                        xor[i] += (1 << 7);
                    }
                }

                char[] chars = ((String) slot).toCharArray();

                for (int i = 0; i < chars.length; i++) {
                    // Key bytes cycle, so character 7 uses xor[1]; a zero key byte stops the loop
                    // and leaves the remaining characters unchanged.
                    int key = xor[i % xor.length];
                    if (key == 0) {
                        break;
                    }
                    chars[i] ^= key;
                }

                // Only strings is updated; the cache slot keeps its String, so callers still see
                // it as unresolved and parse the new text.
                strings[stringIdx] = new String(chars);
                return stringIdx;
            }
        }
    }

    /**
     * Searches only the class's own declared methods, of any access; name, return type and every
     * parameter type must match by identity, and the first match in getDeclaredMethods order is
     * returned.
     */
    private static Method matchMethod(Class<?> clazz, String methodName, Class<?> returnType, int paramCount, Class<?>[] paramTypeClasses) {
        Method[] methods = clazz.getDeclaredMethods();

        for (Method method : methods) {
            if (method.getName().equals(methodName)) {
                if (method.getReturnType() == returnType) {
                    Class<?>[] pTypes = method.getParameterTypes();
                    if (pTypes.length == paramCount) {
                        boolean match = true;

                        for (int i = 0; i < paramCount; i++) {
                            if (pTypes[i] != paramTypeClasses[i]) {
                                match = false;
                                break;
                            }
                        }

                        if (match) {
                            return method;
                        }
                    }
                }
            }
        }

        return null;
    }

    /**
     * Matches a declared field by name and exact type identity; inherited fields are left to the
     * callers' hierarchy walks.
     */
    private static Field matchField(Class<?> clazz, String fieldName, Class<?> fieldType) {
        Field[] fields = clazz.getDeclaredFields();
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
     * The cast to T is erased, so any Throwable, checked ones included, is thrown as is; the
     * return type only lets callers write throw rethrow(e).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable error) throws T {
        throw (T) error;
    }

    private static String linkedString0(int index, long key) {
        // Cell 0 caches this piece's call site, linked on first use with the handle from
        // stringBootstrap.
        Linkage linked = ReflectiveLinker11.Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = ReflectiveLinker11.Linkage.keep(0, ReflectiveLinker11.Linkage.site(stringBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError throwable) {
                // A LinkageError is kept in the cell, so every later call rethrows the same error
                // through get.
                linked = ReflectiveLinker11.Linkage.keep(0, null, throwable);
            }
        }

        try {
            // invokeExact needs the target type to be exactly (int,long)String, which Linkage.site
            // has already checked.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw ReflectiveLinker11.Linkage.pass(throwable);
        }
    }

    private static MethodHandle stringBootstrap() {
        // Cell 1 holds a static handle in this class of type bootstrapType, shared by all three
        // string pieces.
        Linkage linked = ReflectiveLinker11.Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = ReflectiveLinker11.Linkage.keep(1, MethodHandles.lookup().findStatic(ReflectiveLinker11.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException throwable) {
                // Reflective lookup failures are turned into the matching LinkageError by failure
                // before being kept.
                linked = ReflectiveLinker11.Linkage.keep(1, null, ReflectiveLinker11.Linkage.failure(throwable));
            } catch (LinkageError throwable) {
                linked = ReflectiveLinker11.Linkage.keep(1, null, throwable);
            }
        }

        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        // Lookup, name and type: the standard leading parameters of an invokedynamic bootstrap
        // method.
        Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType stringSiteType() {
        // The string sites take an int index and a long key and return the String.
        Class[] parameters = new Class[]{int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String linkedString1(int index, long key) {
        // Same lazy linking as linkedString0, but in cell 2, so each piece has its own call site.
        Linkage linked = ReflectiveLinker11.Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = ReflectiveLinker11.Linkage.keep(2, ReflectiveLinker11.Linkage.site(stringBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError throwable) {
                linked = ReflectiveLinker11.Linkage.keep(2, null, throwable);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw ReflectiveLinker11.Linkage.pass(throwable);
        }
    }

    private static String linkedString2(int index, long key) {
        // Same lazy linking as linkedString0, in cell 3.
        Linkage linked = ReflectiveLinker11.Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = ReflectiveLinker11.Linkage.keep(3, ReflectiveLinker11.Linkage.site(stringBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError throwable) {
                linked = ReflectiveLinker11.Linkage.keep(3, null, throwable);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw ReflectiveLinker11.Linkage.pass(throwable);
        }
    }

    private static MethodHandle invokeBootstrap() {
        // Cell 4 caches the handle bootstrap collects arguments into; its type matches
        // linkAndInvoke's parameter list.
        Linkage linked = ReflectiveLinker11.Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = ReflectiveLinker11.Linkage.keep(4, MethodHandles.lookup().findStatic(ReflectiveLinker11.class, "", invokeSiteType()), null);
            } catch (ReflectiveOperationException throwable) {
                linked = ReflectiveLinker11.Linkage.keep(4, null, ReflectiveLinker11.Linkage.failure(throwable));
            } catch (LinkageError throwable) {
                linked = ReflectiveLinker11.Linkage.keep(4, null, throwable);
            }
        }

        return (MethodHandle) linked.get();
    }

    private static MethodType invokeSiteType() {
        // Lookup, site, name and type are bound by bootstrap, and the Object[] receives the
        // collected call arguments.
        Class[] parameters = new Class[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
        return MethodType.methodType(Object.class, parameters);
    }

    // Lazily linked call sites and handles, one cell each; a failed link is kept and rethrown on use.
    private static final class Linkage {
        /**
         * Cells 0, 2 and 3 hold the string call sites, cell 1 the string bootstrap handle and cell
         * 4 the linking handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(5);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet only fills an empty cell, so when threads race every one of them ends
            // up with the first stored Linkage, even a stored failure.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A stored failure is thrown again on each use, and it is the same error instance each
            // time.
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                // The arguments are lookup, name and type, so arguments[2] is the requested
                // MethodType.
                Object linked = bootstrap.invokeWithArguments(arguments);
                if (!(linked instanceof CallSite)) {
                    throw new ClassCastException();
                }

                // The returned site must be a CallSite whose target type equals the requested
                // type, otherwise linking fails.
                if (!((CallSite) linked).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }

                return linked;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // Only a bootstrap with at least two parameters and a leading Lookup is accepted;
                // the result is then converted through an identity handle of the class in
                // arguments[2].
                if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                    return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
                } else {
                    throw new BootstrapMethodError();
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            // A LinkageError cause is returned as it is; otherwise the default
            // IncompatibleClassChangeError is replaced by the error type matching the exception.
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            } else {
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

                // The cause is the exception's own cause if it has one, otherwise the exception
                // itself.
                error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
                return error;
            }
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // Same erased cast as rethrow: whatever is thrown escapes unchecked and unwrapped.
            throw (T) thrown;
        }
    }
}
