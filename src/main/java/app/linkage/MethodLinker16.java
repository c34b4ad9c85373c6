/*
 * Resolves fields and methods from compact encoded table entries and links them into mutable call
 * sites on first use, then exposes two accessors (an object resolver and a string conversion)
 * through call-site holders built when an instance is created. A call site created by bootstrap
 * first routes through invokeBootstrap, which reads the long key passed as the last argument,
 * resolves a Field or Method via resolveField or resolveMethod, turns it into a MethodHandle in
 * resolveHandle, and installs it as the site's target. Entries live in the parallel static arrays
 * cache and names: decodeEntry turns an encoded String into a readable record in names, and the
 * resolvers replace the cache slot with the resolved Class, Field or Method so later lookups skip
 * parsing. Helper handles and string call sites are memoized once per slot in Linkage.cells,
 * together with any LinkageError raised while creating them.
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
 * Bridge with two reflective accessors; member references are resolved lazily through mutable call sites.
 */
public class MethodLinker16 extends AbstractBridge {

    /**
     * Built per instance right after the superclass constructor; the binding string comes from
     * callSiteString0, the declared result type is Constants.VALUE_TYPE and there are no extra
     * parameter types. resolveObject calls through it.
     */
    private CallSiteHolder objectSite = newVarargsBinding(
            callSiteString0(231, 311955100796056L),
            true,
            Constants.VALUE_TYPE,
            new Class[]{});
    /**
     * Same pattern with callSiteString1 and String as the result type; toStringValue casts
     * whatever it returns to String.
     */
    private CallSiteHolder stringSite = newVarargsBinding(
            callSiteString1(232, 311955100796056L),
            true,
            String.class,
            new Class[]{});
    /**
     * One slot per table entry: it holds an encoded String until resolved, then the resolved
     * Class, Field or Method. decodeEntry takes the index from the top bits of a key, so every key
     * must map into 0..4.
     */
    private static final Object[] cache = new Object[5];
    /**
     * Decoded records, parallel to cache; a non-null slot tells decodeEntry the entry is already
     * decoded and must not be XORed again.
     */
    private static final String[] names = new String[5];

    static {
        // Static initializers run in textual order, so both arrays already exist when initTables
        // fills them.
        initTables();
    }

    public MethodLinker16() {
        // Passes Constants.OWNER_TYPE to AbstractBridge; the instance fields above are initialized
        // as soon as this call returns.
        super(Constants.OWNER_TYPE);
    }

    /**
     * Returns the first method declared directly on clazz, without inherited ones, whose name
     * matches and whose return and parameter types are the identical Class objects rather than
     * assignable ones; null if none. paramVal must hold at least paramsCount entries.
     */
    private static Method findDeclaredMethod(Class clazz, String name, Class retValType, int paramsCount, Class[] paramVal) {
        Method[] methods = clazz.getDeclaredMethods();
        for (Method method : methods) {
            if (method.getName().equals(name) && method.getReturnType() == retValType) {
                Class[] methodParams = method.getParameterTypes();
                if (methodParams.length == paramsCount) {
                    boolean paramMatch = true;
                    for (int i = 0; i < paramsCount; i++) {
                        // Identity comparison: a subtype or a boxed Integer never matches a
                        // declared int or supertype parameter.
                        if (methodParams[i] != paramVal[i]) {
                            paramMatch = false;
                            break;
                        }
                    }
                    if (paramMatch) {
                        return method;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Field counterpart of findDeclaredMethod: directly declared fields only, exact type identity,
     * first match or null.
     */
    private static Field findDeclaredField(Class clazz, String name, Class fieldClazz) {
        Field[] fields = clazz.getDeclaredFields();
        for (Field field : fields) {
            if (field.getName().equals(name) && field.getType() == fieldClazz) {
                return field;
            }
        }
        return null;
    }

    private String toStringValue(Object o) {
        // Passes the target and an empty argument array; a non-String result fails here with
        // ClassCastException.
        return (String) stringSite.invokeGeneric(o, new Object[0]);
    }

    /**
     * First-call path of every call site built by bootstrap. otherArgs holds the call's actual
     * arguments, and its last element must be the boxed long key naming the member. After
     * setTarget, later calls on the same site go straight to the member; this first call is
     * answered by invoking the handle directly with the same arguments spread back out.
     */
    private static Object invokeBootstrap(MethodHandles.Lookup caller, MutableCallSite cs, String bootstrapInfo, MethodType type, Object[] otherArgs) {
        try {
            // A last argument that is not a Long throws ClassCastException, which the catch
            // rethrows unchanged.
            long entry = (Long) otherArgs[otherArgs.length - 1];
            MethodHandle bs = resolveHandle(caller, cs, bootstrapInfo, type, entry);
            // explicitCastArguments adapts the resolved handle to the site's exact type, for
            // example boxing an int returned by a getter.
            cs.setTarget(MethodHandles.explicitCastArguments(bs, type));
            // The spreader length equals otherArgs.length, so the handle also receives the key;
            // resolveHandle added an ignored long parameter for it.
            return bs.asSpreader(Object[].class, otherArgs.length).invoke(otherArgs);
        } catch (Throwable t) {
            // rethrow lets checked exceptions escape unchanged, neither wrapped nor declared.
            throw rethrow(t);
        }
    }

    private Object resolveObject(Object target) {
        // The target is the only argument passed; the trailing array is empty.
        return objectSite.invokeGeneric(target, new Object[0]);
    }

    /**
     * Builds a MethodHandle for the member named by handleId, choosing the kind of lookup from the
     * first character of bootstrapInfo, which therefore must be non-empty. The result takes the
     * site's arguments, including the trailing long key, which it ignores.
     */
    private static MethodHandle resolveHandle(MethodHandles.Lookup caller,
                                              MutableCallSite cs,
                                              String bootstrapInfo,
                                              MethodType type,
                                              long handleId) {
        Class handleType;
        String handleName;
        Class[] paramTypes;
        Class retType;
        MethodHandle mh;
        // 196, 71, 220 and 253 select field access (getter, setter, static getter, static setter);
        // 87 and 241 select virtual and static method lookup; any other value falls through to
        // findSpecial.
        char flag = bootstrapInfo.charAt(0);
        // Declared outside the try so the catch can name the member being linked if resolution got
        // that far.
        Field fld = null;
        Method m = null;
        try {
            if (flag == 196 || flag == 71 || flag == 220 || flag == 253) {
                fld = resolveField(handleId);
                handleType = fld.getDeclaringClass();
                handleName = fld.getName();
                Class fieldType = fld.getType();
                if (flag == 196) {
                    mh = caller.findGetter(handleType, handleName, fieldType);
                } else if (flag == 71) {
                    mh = caller.findSetter(handleType, handleName, fieldType);
                } else if (flag == 220) {
                    mh = caller.findStaticGetter(handleType, handleName, fieldType);
                } else {
                    mh = caller.findStaticSetter(handleType, handleName, fieldType);
                }
            } else {
                m = resolveMethod(handleId);
                handleType = m.getDeclaringClass();
                handleName = m.getName();
                retType = m.getReturnType();
                paramTypes = m.getParameterTypes();
                // Rebuilt from the reflected Method, so the lookup uses its exact declared
                // signature.
                MethodType methodType = MethodType.methodType(retType, paramTypes);
                if (flag == 87) {
                    mh = caller.findVirtual(handleType, handleName, methodType);
                } else if (flag == 241) {
                    mh = caller.findStatic(handleType, handleName, methodType);
                } else {
                    // The declaring class also serves as the special caller, and findSpecial
                    // requires the lookup to have private access to that class.
                    mh = caller.findSpecial(handleType, handleName, methodType, handleType);
                }
            }
            // Inserts an ignored long parameter at parameterCount - 1, the position of the key in
            // the site type. Example: site type (Object,long)Object with a getter (Object)int
            // gives (Object,long)int, which explicitCastArguments then adapts.
            return MethodHandles.dropArguments(mh, type.parameterCount() - 1, long.class);
        } catch (Exception ex) {
            // Any lookup failure, IllegalAccessException included, becomes a RuntimeException
            // whose message names the exception class, the member if it was resolved, and the
            // original text; the original is not attached as the cause.
            StringBuilder sb = new StringBuilder();
            sb.append(ex.getClass().getName()).append(" : ");
            if (fld != null) {
                sb.append(fld.toString());
            } else if (m != null) {
                sb.append(m.toString());
            } else {
                sb.append(" null ");
            }
            sb.append(" : ").append(ex.toString());
            throw new RuntimeException(sb.toString());
        }
    }

    /**
     * Used as a bootstrap method: returns a MutableCallSite whose initial target collects every
     * call argument into an Object[] and forwards it, with the bound caller, call site,
     * bootstrapInfo and type, to the handle from bootstrapHandle1, whose type matches
     * invokeBootstrap's parameter list.
     */
    private static CallSite bootstrap(MethodHandles.Lookup caller, String bootstrapInfo, MethodType type) {
        MutableCallSite cs = new MutableCallSite(type);
        try {
            // asCollector gathers all type.parameterCount() arguments into one array;
            // insertArguments then binds the first four parameters, leaving exactly the site's
            // parameters.
            MethodHandle handle = MethodHandles.insertArguments(bootstrapHandle1().asCollector(Object[].class, type.parameterCount()),
                    0,
                    caller,
                    cs,
                    bootstrapInfo,
                    type);
            // The site starts on the resolving path; invokeBootstrap replaces this target on the
            // first call.
            cs.setTarget(MethodHandles.explicitCastArguments(handle, type));
            return cs;
        } catch (Exception ex) {
            // Puts bootstrapInfo and type in the message and keeps the original as the cause.
            throw new RuntimeException("" + " : " + bootstrapInfo + " : " + type.toString(), ex);
        }
    }

    /**
     * Static entry point for callers holding a linker instance; delegates to resolveObject.
     */
    static Object resolveObjectFor(MethodLinker16 linker, Object target) {
        return linker.resolveObject(target);
    }

    // Decodes the table entry selected by the key, using an XOR key derived from the key's bits; the result is cached.
    private static int decodeEntry(long en) {
        // The top 18 bits select the slot. Example: a key whose bits above 45 equal 3 addresses
        // cache[3] and names[3].
        int entryIndex = (int) (en >>> 46);
        // Already decoded; decoding again would XOR the text a second time.
        if (names[entryIndex] != null) {
            return entryIndex;
        }
        Object entry = cache[entryIndex];
        // A slot whose cache value is not a String is already resolved and needs no decoding.
        if (!(entry instanceof String)) {
            return entryIndex;
        }
        int seed;
        // Bits 42..47 pick one of 64 seeds: the cases cover 0..62 and the default handles 63.
        // These bits overlap the two lowest index bits.
        switch ((int) (en >>> 42 & 63L)) {
            case 0:
                seed = 13;
                break;
            case 1:
                seed = 37;
                break;
            case 2:
                seed = 17;
                break;
            case 3:
                seed = 50;
                break;
            case 4:
                seed = 56;
                break;
            case 5:
                seed = 42;
                break;
            case 6:
                seed = 29;
                break;
            case 7:
                seed = 33;
                break;
            case 8:
                seed = 10;
                break;
            case 9:
                seed = 55;
                break;
            case 10:
                seed = 14;
                break;
            case 11:
                seed = 28;
                break;
            case 12:
                seed = 41;
                break;
            case 13:
                seed = 32;
                break;
            case 14:
                seed = 8;
                break;
            case 15:
                seed = 4;
                break;
            case 16:
                seed = 46;
                break;
            case 17:
                seed = 39;
                break;
            case 18:
                seed = 11;
                break;
            case 19:
                seed = 24;
                break;
            case 20:
                seed = 23;
                break;
            case 21:
                seed = 30;
                break;
            case 22:
                seed = 57;
                break;
            case 23:
                seed = 19;
                break;
            case 24:
                seed = 34;
                break;
            case 25:
                seed = 20;
                break;
            case 26:
                seed = 2;
                break;
            case 27:
                seed = 25;
                break;
            case 28:
                seed = 61;
                break;
            case 29:
                seed = 48;
                break;
            case 30:
                seed = 58;
                break;
            case 31:
                seed = 62;
                break;
            case 32:
                seed = 3;
                break;
            case 33:
                seed = 49;
                break;
            case 34:
                seed = 22;
                break;
            case 35:
                seed = 36;
                break;
            case 36:
                seed = 43;
                break;
            case 37:
                seed = 45;
                break;
            case 38:
                seed = 63;
                break;
            case 39:
                seed = 44;
                break;
            case 40:
                seed = 59;
                break;
            case 41:
                seed = 18;
                break;
            case 42:
                seed = 26;
                break;
            case 43:
                seed = 47;
                break;
            case 44:
                seed = 15;
                break;
            case 45:
                seed = 54;
                break;
            case 46:
                seed = 35;
                break;
            case 47:
                seed = 38;
                break;
            case 48:
                seed = 6;
                break;
            case 49:
                seed = 40;
                break;
            case 50:
                seed = 1;
                break;
            case 51:
                seed = 53;
                break;
            case 52:
                seed = 5;
                break;
            case 53:
                seed = 60;
                break;
            case 54:
                seed = 0;
                break;
            case 55:
                seed = 51;
                break;
            case 56:
                seed = 21;
                break;
            case 57:
                seed = 12;
                break;
            case 58:
                seed = 9;
                break;
            case 59:
                seed = 16;
                break;
            case 60:
                seed = 7;
                break;
            case 61:
                seed = 27;
                break;
            case 62:
                seed = 52;
                break;
            default:
                seed = 31;
                break;
        }

        // Six key values come from six 7-bit groups: i = 0 reads bits 35..41 and i = 5 reads bits
        // 0..6.
        int[] key = new int[6];
        for (int i = 0; i < 6; i++) {
            // Subtracting the seed and wrapping keeps each value in 0..127. Example: group 10 with
            // seed 13 gives -3, then 125.
            int b = (int) (en >>> 7 * (5 - i) & 127L) - seed;
            if (b < 0) {
                b += 128;
            }
            key[i] = b;
        }
        char[] dat = ((String) entry).toCharArray();
        for (int i = 0; i < dat.length; i++) {
            int b = key[i % key.length];
            // A zero key value stops decoding and leaves that character and all later ones
            // unchanged; if key[2] is 0, only the first two characters are XORed.
            if (b == 0) {
                break;
            }
            dat[i] ^= b;
        }
        // resolveClass, resolveField and resolveMethod read the record back from names.
        names[entryIndex] = new String(dat);
        return entryIndex;
    }
    /**
     * Slot 1 is preset to the primitive int class with its record already in names, so decodeEntry
     * returns it at once; the other slots hold String values and go through decoding on first use.
     */
    private static void initTables() {
        cache[0] = "";
        cache[1] = Integer.TYPE;
        names[1] = "java/lang/Integer";
        cache[2] = "";
        cache[3] = "";
        cache[4] = "";
    }

    /**
     * Resolves the field record for key en and memoizes the Field in cache, so later calls take
     * the else branch.
     */
    private static Field resolveField(long en) {
        Field f;
        int idx = decodeEntry(en);
        Object val = cache[idx];
        if (val instanceof String) {
            // Record layout, split on the backspace character: declaring-class key in base 36,
            // field name, then field-type key in base 36. Example: "a\bcount\bb" gives class key
            // 10, name count, type key 11.
            String tmp = names[idx];
            int start = 0;
            int end = tmp.indexOf('\b', start);
            Class declClass = resolveClass(Long.parseLong(tmp.substring(start, end), 36));

            start = end + 1;
            end = tmp.indexOf('\b', start);
            String name = tmp.substring(start, end);

            // Skips the second separator; the type key runs to the end of the string, so no
            // trailing separator is expected.
            end++;
            Class fldClass = resolveClass(Long.parseLong(tmp.substring(end), 36));
            Class currClass = declClass;
            // Per class: its declared fields first, then its interfaces depth-first, then its
            // superclass; reaching java.lang.Object without a match throws.
            do {
                f = findDeclaredField(currClass, name, fldClass);
                if (f != null) {
                    cache[idx] = f;
                    break;
                }
                Class[] ifaces = currClass.getInterfaces();
                if (ifaces != null) {
                    for (int i = 0; i < ifaces.length; i++) {
                        f = findFieldInInterfaces(ifaces[i], name, fldClass);
                        if (f != null) {
                            break;
                        }
                    }
                    if (f != null) {
                        cache[idx] = f;
                        break;
                    }
                }
                if (currClass.getName().equals("java.lang.Object")) {
                    StringBuffer buffer = new StringBuffer();
                    buffer.append("NoSuchFieldException in ").append(declClass.getName()).append(' ').append(fldClass.getName()).append(' ').append(name);
                    throw new RuntimeException(buffer.toString());
                }
                currClass = currClass.getSuperclass();
                // When a class has no superclass, the search moves on to the class resolved from a
                // fixed key instead of ending.
                if (currClass == null) {
                    currClass = resolveClass(269409136402317L);
                }
            } while (true);
        } else {
            f = (Field) val;
        }
        return f;
    }

    /**
     * Resolves a method record for key en and memoizes the Method in cache, in the same way as
     * resolveField.
     */
    private static Method resolveMethod(long en) {
        Method m;
        int idx = decodeEntry(en);
        Object val = cache[idx];
        if (val instanceof String) {
            // Record layout: declaring-class key, method name, then one base-36 key per parameter
            // and finally the return-type key, each followed by a separator.
            String tmp = names[idx];
            int start = 0;
            int end = tmp.indexOf('\b', start);
            Class declClass = resolveClass(Long.parseLong(tmp.substring(start, end), 36));

            start = end + 1;
            end = tmp.indexOf('\b', start);
            String name = tmp.substring(start, end);

            // Counts the separators after the name, one per type key, so paramC is the number of
            // parameters plus one. Example: "1\bsize\b2\b" gives paramC 1, an empty params array
            // and key 2 as the return type.
            int paramC = -1;
            int pos = end;
            do {
                paramC++;
                pos++;
                pos = tmp.indexOf('\b', pos);
            }
            while (pos > -1);
            Class[] params = new Class[paramC - 1];
            Class retClass = null;
            int index = end + 1;
            for (int i = 0; i < paramC; i++) {
                end = tmp.indexOf('\b', index);
                // Every key passes through retClass; only the last, at index params.length, stays
                // there as the return type.
                retClass = resolveClass(Long.parseLong(tmp.substring(index, end), 36));
                if (i < params.length) {
                    params[i] = retClass;
                }
                index = end + 1;
            }
            Class currClass = declClass;
            // First pass: walks the class chain checking declared methods only; interfaces are
            // searched in a second pass.
            do {
                m = findDeclaredMethod(currClass, name, retClass, params.length, params);
                if (m != null) {
                    cache[idx] = m;
                    return m;
                }
                if (currClass.getName().equals("java.lang.Object")) {
                    break;
                }
                currClass = currClass.getSuperclass();
                if (currClass == null) {
                    // Here the fixed-key class is only resolved, and the first pass ends.
                    resolveClass(269409136402317L);
                    break;
                }
            }
            while (true);
            currClass = declClass;
            // Second pass: for each class in the chain, searches its interfaces depth-first, and
            // caches the first hit.
            do {
                Class[] ifaces = currClass.getInterfaces();
                if (ifaces != null) {
                    for (int i = 0; i < ifaces.length; i++) {
                        m = findMethodInInterfaces(ifaces[i], name, retClass, params.length, params);
                        if (m != null) {
                            break;
                        }
                    }
                    if (m != null) {
                        cache[idx] = m;
                        break;
                    }
                }
                if (currClass.getName().equals("java.lang.Object")) {
                    break;
                }
                currClass = currClass.getSuperclass();
                if (currClass == null) {
                    currClass = resolveClass(269409136402317L);
                }
            } while (true);
            // Neither pass matched; the message lists the declaring class, return type, name and
            // parameter types.
            if (m == null) {
                StringBuffer buffer = new StringBuffer();
                buffer.append("NoSuchMethodException in ").append(declClass.getName()).append(' ').append(retClass.getName()).append(' ').append(name).append('(');
                for (int i = 0; i < params.length; i++) {
                    buffer.append(params[i].getName());
                    if (i + 1 < params.length) {
                        buffer.append(", ");
                    }
                }
                buffer.append(')');
                throw new RuntimeException(buffer.toString());
            }
        } else {
            m = (Method) val;
        }
        return m;
    }

    /**
     * Depth-first: the interface itself, then each superinterface in declaration order; the first
     * match wins.
     */
    private static Field findFieldInInterfaces(Class clazz, String name, Class fieldClazz) {
        Field field = findDeclaredField(clazz, name, fieldClazz);
        if (field != null) {
            return field;
        }
        Class[] ifaces = clazz.getInterfaces();
        if (ifaces != null) {
            for (int i = 0; i < ifaces.length; i++) {
                field = findFieldInInterfaces(ifaces[i], name, fieldClazz);
                if (field != null) {
                    return field;
                }
            }
        }
        return null;
    }

    /**
     * Method counterpart of findFieldInInterfaces, with the exact-type matching of
     * findDeclaredMethod.
     */
    private static Method findMethodInInterfaces(Class clazz, String name, Class retValType, int paramsCount, Class[] paramVal) {
        Method method = findDeclaredMethod(clazz, name, retValType, paramsCount, paramVal);
        if (method != null) {
            return method;
        }
        Class[] ifaces = clazz.getInterfaces();
        if (ifaces != null) {
            for (int i = 0; i < ifaces.length; i++) {
                method = findMethodInInterfaces(ifaces[i], name, retValType, paramsCount, paramVal);
                if (method != null) {
                    return method;
                }
            }
        }
        return null;
    }

    /**
     * Static entry point delegating to toStringValue.
     */
    static String toStringFor(MethodLinker16 linker, Object target) {
        return linker.toStringValue(target);
    }

    /**
     * Loads the class named in names[idx] on first use and stores the Class in cache; afterwards,
     * and for preset slots such as 1, returns the cached Class. A loading failure becomes a
     * RuntimeException carrying only the exception's text.
     */
    private static Class resolveClass(long en) {
        Class clazz = null;
        int idx = decodeEntry(en);

        Object val = cache[idx];
        try {
            if (val instanceof String) {
                // Class.forName with one argument uses this class's defining loader and
                // initializes the loaded class.
                clazz = Class.forName(names[idx]);
                cache[idx] = clazz;
            }
        } catch (Exception ex) {
            throw new RuntimeException(ex.toString());
        }
        return (Class) cache[idx];
    }

    /**
     * The cast to T is erased, so any Throwable, checked or not, is thrown as is; the
     * RuntimeException return type exists only so callers can write throw rethrow(t).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    /**
     * Lazily links a call site of type (int,long)String through bootstrapHandle0 and memoizes it
     * in cell 0; each call passes id and key to the site's current target.
     */
    private static String callSiteString0(int id, long key) {
        Linkage linkage = Linkage.cells.get(0);
        // Racing threads may both link; keep stores only the first result, and every thread uses
        // that one.
        if (linkage == null) {
            try {
                linkage = Linkage.keep(0, Linkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError error) {
                // The failure is memoized too, so every later call rethrows the same error from
                // get.
                linkage = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact (int,long)String type, which the int and long arguments
            // and the String cast supply.
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(id, key);
        } catch (Throwable error) {
            throw Linkage.pass(error);
        }
    }

    /**
     * Memoizes in cell 1 a static handle of type bootstrapType0; a reflective lookup failure is
     * converted by Linkage.failure and cached.
     */
    private static MethodHandle bootstrapHandle0() {
        Linkage linkage = Linkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(MethodLinker16.class, "", bootstrapType0()), null);
            } catch (ReflectiveOperationException error) {
                linkage = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linkage = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType bootstrapType0() {
        return MethodType.methodType(CallSite.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    private static MethodType stringType() {
        return MethodType.methodType(String.class, new Class[]{Integer.TYPE, Long.TYPE});
    }

    /**
     * Same as callSiteString0 but with its own cell 2, so the two string call sites are linked
     * independently.
     */
    private static String callSiteString1(int id, long key) {
        Linkage linkage = Linkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(2, Linkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(id, key);
        } catch (Throwable error) {
            throw Linkage.pass(error);
        }
    }

    /**
     * Memoizes in cell 3 the handle that bootstrap uses as each site's first-call target, typed by
     * invokerType.
     */
    private static MethodHandle bootstrapHandle1() {
        Linkage linkage = Linkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(3, MethodHandles.lookup().findStatic(MethodLinker16.class, "", invokerType()), null);
            } catch (ReflectiveOperationException error) {
                linkage = Linkage.keep(3, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linkage = Linkage.keep(3, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    /**
     * Same parameter list as invokeBootstrap: lookup, call site, info string, site type and the
     * collected arguments.
     */
    private static MethodType invokerType() {
        return MethodType.methodType(Object.class, new Class[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class});
    }

    /**
     * One-time cell holding either a value or the LinkageError raised while computing it.
     */
    private static final class Linkage {
        /**
         * Slots 0 and 2 hold the string call sites, slots 1 and 3 the bootstrap handles.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(4);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int index, Object value, LinkageError error) {
            // compareAndSet succeeds only on an empty slot, so the first stored Linkage wins and
            // later ones are discarded.
            cells.compareAndSet(index, null, new Linkage(value, error));
            return cells.get(index);
        }

        /**
         * Rethrows the stored error on every call, so a failed linkage is never retried.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        /**
         * Invokes the bootstrap with args and accepts only a CallSite whose target type equals
         * args[2], the requested MethodType; Errors pass through and other throwables become
         * BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object call = bootstrap.invokeWithArguments(args);
                if (!(call instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite) call).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                } else {
                    return call;
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Requires a bootstrap with at least two parameters and a Lookup first; its result passes
         * through an identity handle for the class args[2], which casts it to that type.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                } else {
                    return MethodHandles.identity((Class) args[2]).invoke(bootstrap.invokeWithArguments(args));
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Maps a reflective exception to a LinkageError; a cause that is already a LinkageError is
         * returned as is.
         */
        static LinkageError failure(ReflectiveOperationException cause) {
            if (cause.getCause() instanceof LinkageError) {
                return (LinkageError) cause.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(cause.getMessage());
            // The checks run in order and each match overwrites the previous choice; an exception
            // that matches none stays IncompatibleClassChangeError.
            if (cause instanceof IllegalAccessException) {
                error = new IllegalAccessError(cause.getMessage());
            }

            if (cause instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(cause.getMessage());
            }

            if (cause instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(cause.getMessage());
            }

            // The new error's cause is the underlying cause when present, otherwise the reflective
            // exception itself.
            error.initCause(cause.getCause() == null ? cause : cause.getCause());
            return error;
        }

        /**
         * Same erased-cast rethrow as rethrow, used by the call-site helpers to pass errors
         * through unwrapped.
         */
        static <T extends Throwable> RuntimeException pass(Throwable error) throws T {
            throw (T) error;
        }
    }
}
