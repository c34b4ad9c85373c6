/*
 * Routes method calls and field accesses through call sites that are linked lazily from packed
 * long descriptors, and offers one public method besides its constructor that turns an object into
 * a string through such a binding. A call site built by bootstrap starts with a target that
 * funnels every argument into invokeLinked. That first call reads the trailing long, has
 * resolveHandle pick a getter, setter, virtual, static or special handle by the first character of
 * the site name, installs the handle as the site's new target and runs it. resolveField,
 * resolveMethod and resolveClass share the static resolved and classNames tables: decodeSlot turns
 * a slot's stored text into a descriptor string once, and the resolved Class, Field or Method then
 * replaces the text. The nested Linkage class caches lazily built handles and call sites in three
 * atomic cells, keeping either the value or the linkage error.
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

public class StringBridge extends AbstractBridge {

    /**
     * Built once per instance during construction, after the static tables are filled; the string
     * given to newTypedBinding comes from invokeSite, which goes through the cached call site in
     * Linkage cell 0.
     */
    private final Accessor2 stringer = newTypedBinding(invokeSite(3607, 332787492743390L), true, String.class);

    /**
     * Per-slot cache indexed by decodeSlot: a slot starts as text (or, for slot 1, a Class) and is
     * replaced by the Class, Field or Method it resolves to, so later lookups skip decoding and
     * reflection.
     */
    private static final Object[] resolved = new Object[5];
    /**
     * Decoded text for each slot; a non-null entry marks the slot as already decoded, so slot 1,
     * which initTables presets here, is never decoded.
     */
    private static final String[] classNames = new String[5];

    static {
        // The tables must be filled before any descriptor is resolved; the static initializer runs
        // before the instance initializer of stringer, so this order holds.
        initTables();
    }

    public StringBridge() {
        super(Constants.decodedNames);
    }

    /**
     * Scans only the methods declared directly on cls, so callers walk superclasses and interfaces
     * themselves; return and parameter types are compared by identity, the first match in
     * reflection order wins, and null means no match.
     */
    private static Method findDeclaredMethod(Class cls, String name, Class retType, int args, Class[] argTypes) {
        Method[] declared = cls.getDeclaredMethods();
        for (int i = 0; i < declared.length; i++) {
            Method m = declared[i];
            if (!m.getName().equals(name)) continue;
            if (m.getReturnType() != retType) continue;
            Class[] params = m.getParameterTypes();
            if (params.length != args) continue;
            boolean matched = true;
            for (int j = 0; j < args; j++) {
                if (params[j] != argTypes[j]) {
                    matched = false;
                    break;
                }
            }
            if (matched) {
                return m;
            }
        }
        return null;
    }

    /**
     * Matches name and exact field type among the fields declared directly on cls only, returning
     * null when there is none.
     */
    private static Field findDeclaredField(Class cls, String name, Class type) {
        Field[] declared = cls.getDeclaredFields();
        for (int i = 0; i < declared.length; i++) {
            Field f = declared[i];
            if (f.getName().equals(name)) {
                if (f.getType() == type) {
                    return f;
                }
            }
        }
        return null;
    }

    /**
     * Runs on the first call through a site built by bootstrap: args holds every call argument,
     * and the last one is the boxed long descriptor. The resolved handle, cast to the site type,
     * becomes the site's target so later calls bypass this method. This first call still needs an
     * answer, so the handle is also invoked here with the same arguments spread back out. Any
     * failure, checked or not, is rethrown unchanged through rethrow.
     */
    private static Object invokeLinked(MethodHandles.Lookup lookup, MutableCallSite site, String flags, MethodType mt, Object[] args) {
        try {
            long descData = ((Long) args[args.length - 1]).longValue();
            MethodHandle mh = resolveHandle(lookup, site, flags, mt, descData);
            site.setTarget(MethodHandles.explicitCastArguments(mh, mt));
            return mh.asSpreader(Object[].class, args.length).invoke(args);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Creates the call site for one flag string and type. Its initial target is the invoker handle
     * from cell 2 with lookup, site, flags and type bound in front and the call arguments
     * collected into one Object array, then cast to mt so the site accepts it.
     */
    private static CallSite bootstrap(MethodHandles.Lookup lookup, String flags, MethodType mt) {
        MutableCallSite site = new MutableCallSite(mt);
        try {
            MethodHandle mh = invokerHandle().asCollector(Object[].class, mt.parameterCount());
            mh = MethodHandles.insertArguments(mh, 0, lookup, site, flags, mt);
            mh = MethodHandles.explicitCastArguments(mh, mt);
            site.setTarget(mh);
            return site;
        } catch (Exception e) {
            throw new RuntimeException(
                "" + 
                " : " + flags + " : " +  mt.toString(), e);
        }
    }

    // The first character of the call-site name selects the kind of handle to look up.
    private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite site, String flags, MethodType mt, long descData) {
        char jvmType = flags.charAt(0);
        Method m = null;
        Field f = null;
        MethodHandle mh = null;
        try {
            // Four characters select field access: 'Á' gives an instance getter, 'Ë' an instance
            // setter, 'Ý' a static getter and 'Ì' a static setter, each taken from the Field that
            // the descriptor resolves to.
            if (jvmType == 'Á' || jvmType == 'Ë' || jvmType == 'Ý' || jvmType == 'Ì') {
                f = resolveField(descData);
                Class owner = f.getDeclaringClass();
                String fieldName = f.getName();
                Class fieldType = f.getType();
                if (jvmType == 'Á') {
                    mh = lookup.findGetter(owner, fieldName, fieldType);
                } else if (jvmType == 'Ë') {
                    mh = lookup.findSetter(owner, fieldName, fieldType);
                } else if (jvmType == 'Ý') {
                    mh = lookup.findStaticGetter(owner, fieldName, fieldType);
                } else {
                    mh = lookup.findStaticSetter(owner, fieldName, fieldType);
                }
            } else {
                m = resolveMethod(descData);
                Class owner = m.getDeclaringClass();
                String methodName = m.getName();
                MethodType methodType = MethodType.methodType(m.getReturnType(), m.getParameterTypes());
                // For methods, 'Ä' gives findVirtual and 'A' gives findStatic; any other character
                // falls through to findSpecial with the owner as the calling class.
                if (jvmType == 'Ä') {
                    mh = lookup.findVirtual(owner, methodName, methodType);
                } else if (jvmType == 'A') {
                    mh = lookup.findStatic(owner, methodName, methodType);
                } else {
                    mh = lookup.findSpecial(owner, methodName, methodType, owner);
                }
            }
            // The site type ends with the long descriptor, which the member itself does not take,
            // so an ignored long parameter is inserted at that last position; the handle then
            // takes as many parameters as the site, which invokeLinked relies on when it spreads
            // args and casts to mt.
            return MethodHandles.dropArguments(mh, mt.parameterCount() - 1, long.class);
        } catch (Exception e) {
            // The message names whichever member was resolved, with the field taking precedence,
            // or a null marker when resolution failed before any member existed.
            StringBuilder sb = new StringBuilder();
            sb.append(e.getClass().getName()).append(" : ");
            sb.append(f != null ? f.toString() : m != null ? m.toString() : " null ").append(" : ").append(e.toString());
            throw new RuntimeException(sb.toString());
        }
    }
    /**
     * Delegates to the stringer binding and casts its result, so a result that is not a String
     * surfaces here as a ClassCastException.
     */
    public String stringify(Object obj) {
        return (String)stringer.getObject(obj);
    }

    // Decodes the slot's descriptor string once, using a key derived from the packed descriptor.
    private static int decodeSlot(long desc) {
        // Bits 46 and up give the slot, which must be below 5 to index the tables; a slot that
        // already has a decoded name returns at once, so decoding is skipped after the first time.
        int slot = (int) (desc >>> 46);
        if (classNames[slot] != null) {
            return slot;
        }
        Object val = resolved[slot];
        // Only slots that hold text are decoded; any other entry returns the slot unchanged.
        if (val instanceof String) {
            int start, radix;
            // Six bits starting at bit 42 select, through the fixed table below, the offset
            // subtracted from every key; the values 0 to 62 are listed and 63 takes the default.
            int firstKey = (int) (desc >>> 42) & 63;
            switch (firstKey) {
                case 0: start = 23; break;
                case 1: start = 22; break;
                case 2: start = 21; break;
                case 3: start = 47; break;
                case 4: start = 54; break;
                case 5: start = 17; break;
                case 6: start = 44; break;
                case 7: start = 25; break;
                case 8: start = 37; break;
                case 9: start = 41; break;
                case 10: start = 18; break;
                case 11: start = 24; break;
                case 12: start = 63; break;
                case 13: start = 9; break;
                case 14: start = 15; break;
                case 15: start = 13; break;
                case 16: start = 10; break;
                case 17: start = 34; break;
                case 18: start = 26; break;
                case 19: start = 11; break;
                case 20: start = 19; break;
                case 21: start = 51; break;
                case 22: start = 5; break;
                case 23: start = 36; break;
                case 24: start = 60; break;
                case 25: start = 32; break;
                case 26: start = 27; break;
                case 27: start = 53; break;
                case 28: start = 57; break;
                case 29: start = 56; break;
                case 30: start = 1; break;
                case 31: start = 7; break;
                case 32: start = 30; break;
                case 33: start = 58; break;
                case 34: start = 35; break;
                case 35: start = 3; break;
                case 36: start = 50; break;
                case 37: start = 52; break;
                case 38: start = 31; break;
                case 39: start = 55; break;
                case 40: start = 46; break;
                case 41: start = 49; break;
                case 42: start = 38; break;
                case 43: start = 61; break;
                case 44: start = 8; break;
                case 45: start = 2; break;
                case 46: start = 0; break;
                case 47: start = 29; break;
                case 48: start = 39; break;
                case 49: start = 59; break;
                case 50: start = 42; break;
                case 51: start = 14; break;
                case 52: start = 28; break;
                case 53: start = 33; break;
                case 54: start = 12; break;
                case 55: start = 4; break;
                case 56: start = 43; break;
                case 57: start = 40; break;
                case 58: start = 62; break;
                case 59: start = 48; break;
                case 60: start = 20; break;
                case 61: start = 45; break;
                case 62: start = 16; break;
                default: start = 6; break;
            }
            radix = start;
            // Bits 0 to 41 hold six 7-bit fields, read from shift 35 down to shift 0, and the
            // offset is subtracted from each modulo 128. Example: a field of 10 with offset 23
            // gives 10 - 23 = -13, then -13 + 128 = 115.
            int[] keys = new int[6];
            for (int i = 0; i < 6; i++) {
                int key = (int) (desc >>> (7 * (5 - i))) & 127;
                key -= radix;
                if (key < 0) {
                    key += 128;
                }
                keys[i] = key;
            }
            // Characters are XORed with the keys in turn, cycling every six characters; a zero key
            // ends decoding there and leaves that character and every later one unchanged. The
            // result goes into classNames, while resolved keeps the text until a resolver replaces
            // it.
            char[] chars = ((String) val).toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int key = keys[i % keys.length];
                if (key == 0) break;
                chars[i] ^= key;
            }
            classNames[slot] = new String(chars);
        }
        return slot;
    }

    /**
     * Every slot starts as text to be decoded except slot 1, which is preset with both its Class
     * and its name, so decodeSlot and resolveClass return it directly.
     */
    private static void initTables() {
        resolved[0] = "";
        resolved[1] = int.class;
        classNames[1] = "java/lang/Integer";
        resolved[2] = "";
        resolved[3] = "";
        resolved[4] = "";
    }

    /**
     * The decoded text holds the owner class descriptor in base 36, the field name and the field
     * type descriptor in base 36, separated by the character with code 8; each class descriptor is
     * resolved recursively through resolveClass.
     */
    private static Field resolveField(long desc) {
        int slot = decodeSlot(desc);
        Object key = resolved[slot];

        if (key instanceof String) {
            String name = classNames[slot];
            int len = (name).indexOf(8);
            key = resolveClass(Long.parseLong(name.substring(0, len), 36));
            Class owner = (Class)key;
            int begin = len + 1;
            len = name.indexOf(8, begin);
            key = name.substring(begin, len);
            String fieldName = (String)key;
            begin = len + 1;
            key = resolveClass(Long.parseLong(name.substring(begin), 36));
            Class type = (Class)key;
            key = null;
            Class cls = owner;
            // Searches the current class, then each of its interfaces with their superinterfaces,
            // then moves to the superclass, and throws once the class named java.lang.Object has
            // been searched without a match; a found field replaces the text in the slot, so the
            // next call returns it from the cache.
            while (true) {
                Field f = findDeclaredField(cls, fieldName, type);
                if (f != null) {
                    resolved[slot] = f;
                    return f;
                }
                Class[] interfaces = cls.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; ++i) {
                        Field fi = findFieldInHierarchy(interfaces[i], fieldName, type);
                        if (fi != null) {
                            resolved[slot] = fi;
                            return fi;
                        }
                    }
                }
                if (cls.getName().equals("java.lang.Object")) {
                    StringBuffer sb = new StringBuffer();
                    sb.append("NoSuchFieldException in ");
                    sb.append(owner.getName());
                    sb.append(' ');
                    sb.append(type.getName());
                    sb.append(' ');
                    sb.append(fieldName);
                    throw new RuntimeException(sb.toString());
                } else {
                    cls = cls.getSuperclass();
                    // getSuperclass yields null for interfaces and primitive types, and the walk
                    // then continues from the class resolved from a fixed descriptor.
                    if (cls == null) {
                        cls = resolveClass(216042457200992L);
                    }
                }
            }
        }
        // Reached only when the slot already held a resolved value, which is cast here.
        return (Field)key;
    }

    /**
     * The text layout matches resolveField up to the name; after the name come type entries, each
     * one ended by the code-8 character.
     */
    private static Method resolveMethod(long desc) {
        int slot = decodeSlot(desc);
        Object key = resolved[slot];

        if (key instanceof String) {
            String name = classNames[slot];
            int len = (name).indexOf(8);
            key = resolveClass(Long.parseLong(name.substring(0, len), 36));
            Class owner = (Class)key;
            int begin = len + 1;
            len = name.indexOf(8, begin);
            key = name.substring(begin, len);
            String methodName = (String)key;
            // Number of type entries after the name: parameter types followed by the return type.
            int count = -1;
            // Counts the separators after the name. Example: owner, name, then entries P1, P2 and
            // R, each followed by a separator, give count 3, which means two parameter types and
            // the return type R.
            int pos = len;
            do {
                ++count;
                ++pos;
            } while ((pos = name.indexOf(8, pos)) > -1);
            Class retType = null;
            Class[] argTypes = new Class[count - 1];
            begin = len + 1;
            // Each entry is resolved in order; the last one overwrites retType and is kept out of
            // argTypes, so retType ends as the return type.
            for (int i = 0; i < count; ++i) {
                len = name.indexOf(8, begin);
                retType = resolveClass(Long.parseLong(name.substring(begin, len), 36));
                if (i < count - 1) {
                    argTypes[i] = retType;
                }
                begin = len + 1;
            }
            key = null;
            Class cls = owner;
            // The first pass walks the superclass chain and looks only at declared methods; when
            // getSuperclass yields null, the class from the fixed descriptor is resolved and the
            // pass ends.
            while (true) {
                Method m = findDeclaredMethod(cls, methodName, retType, count - 1, argTypes);
                if (m != null) {
                    resolved[slot] = m;
                    return m;
                }
                if (cls.getName().equals("java.lang.Object")) {
                    break;
                }
                cls = cls.getSuperclass();
                if (cls == null) {
                    cls = resolveClass(216042457200992L);
                    break;
                }
            }
            // The second pass restarts at the owner and, at each level of the superclass chain,
            // searches every interface and its superinterfaces, so a method declared on a class in
            // the chain wins over one declared on an interface.
            cls = owner;
            while (true) {
                Class[] interfaces = cls.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; ++i) {
                        Method mi = findMethodInHierarchy(interfaces[i], methodName, retType, count - 1, argTypes);
                        if (mi != null) {
                            resolved[slot] = mi;
                            return mi;
                        }
                    }
                }
                if (cls.getName().equals("java.lang.Object")) {
                    break;
                }
                cls = cls.getSuperclass();
                if (cls == null) {
                    cls = resolveClass(216042457200992L);
                }
            }
            // When neither pass finds a match, the message lists owner, return type, name and the
            // comma-separated parameter types, as in "NoSuchMethodException in A R m(P1, P2)".
            StringBuffer sb = new StringBuffer();
            sb.append("NoSuchMethodException in ");
            sb.append(owner.getName());
            sb.append(' ');
            sb.append(retType.getName());
            sb.append(' ');
            sb.append(methodName);
            sb.append('(');
            for (int i = 0; i < count - 1; ++i) {
                sb.append(argTypes[i].getName());
                if (i + 1 >= count - 1) continue;
                sb.append(", ");
            }
            sb.append(')');
            throw new RuntimeException(sb.toString());
        }
        return (Method)key;
    }

    /**
     * Searches depth-first: the class's own fields first, then each directly implemented interface
     * and its superinterfaces in declaration order; returns null if nothing matches.
     */
    private static Field findFieldInHierarchy(Class cls, String name, Class type) {
        Field f = findDeclaredField(cls, name, type);
        if (f != null) return f;
        Class[] interfaces = cls.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                f = findFieldInHierarchy(interfaces[i], name, type);
                if (f != null) return f;
            }
        }
        return null;
    }

    /**
     * Applies the same depth-first order as findFieldInHierarchy to methods, with exact signature
     * matching.
     */
    private static Method findMethodInHierarchy(Class cls, String name, Class retType, int args, Class[] argTypes) {
        Method m = findDeclaredMethod(cls, name, retType, args, argTypes);
        if (m != null) return m;
        Class[] interfaces = cls.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                m = findMethodInHierarchy(interfaces[i], name, retType, args, argTypes);
                if (m != null) return m;
            }
        }
        return null;
    }

    /**
     * A text slot is loaded with Class.forName on its decoded name, and the Class replaces the
     * text; any other entry is returned as a Class by cast. A load failure becomes a
     * RuntimeException that carries only the message text.
     */
    private static Class resolveClass(long desc) {
        int slot = decodeSlot(desc);
        Object key = resolved[slot];
        Class cls;
        try {
            if (key instanceof String) {
                cls = Class.forName(classNames[slot]);
                resolved[slot] = cls;
                return cls;
            }
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
        cls = (Class)key;
        return cls;
    }

    /**
     * T lets a checked Throwable leave without a throws clause; the RuntimeException return type
     * is never produced, but it lets callers write "throw rethrow(t)" so the compiler sees that
     * path end.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T { throw (T)t; }
    
    /**
     * Lazily links the call site held in Linkage cell 0 and invokes it with exact (int, long)
     * arguments, returning its String; a LinkageError raised while linking is stored in the cell,
     * so later calls rethrow that same error instead of retrying.
     */
    private static String invokeSite(int word, long dword) {
        Linkage b0 = Linkage.cells.get(0);
        if (b0 == null) try {
            b0 = Linkage.keep(0, Linkage.site(siteBootstrap(), MethodHandles.lookup(), "", siteType()) ,
                null);
        } catch (LinkageError error) {
            b0 = Linkage.keep(0, null , error);
        }
        try {
        return (String) ((CallSite) b0.get()).getTarget().invokeExact(word, dword); } catch (Throwable e) { throw Linkage.pass(e); }
    }
    /**
     * Supplies the handle stored in cell 1, a static method of this class with the bootstrap type;
     * lookup failures become the matching LinkageError and are cached just like successes.
     */
    private static MethodHandle siteBootstrap() {
        Linkage cell = Linkage.cells.get(1);
        if (cell == null) try {
            cell = Linkage.keep(1, MethodHandles.lookup().findStatic(StringBridge.class, "", bootstrapType()), null);
        } catch (ReflectiveOperationException error) {
            cell = Linkage.keep(1, null , Linkage.failure(error));
        } catch (LinkageError error) {
            cell = Linkage.keep(1, null , error);
        }
        return (MethodHandle) cell.get();
    }
    /**
     * Must match the target method's signature, because findStatic matches the type exactly.
     */
    private static MethodType bootstrapType() {
        Class<?>[] params = new Class<?>[] { MethodHandles.Lookup.class , String.class , MethodType.class };
        return MethodType.methodType(CallSite.class, params);
    }
    /**
     * This is the call site's type: invokeExact in invokeSite requires exactly this type, and
     * Linkage.site checks the returned site against it.
     */
    private static MethodType siteType() {
        Class<?>[] params = new Class<?>[] { int.class , long.class };
        return MethodType.methodType(String.class, params);
    }
    
    /**
     * Follows the same caching pattern as siteBootstrap, using cell 2 for a static method with the
     * invoker type; bootstrap places this handle at the front of every new call site.
     */
    private static MethodHandle invokerHandle() {
        Linkage cell = Linkage.cells.get(2);
        if (cell == null) try {
            cell = Linkage.keep(2, MethodHandles.lookup().findStatic(StringBridge.class, "", invokerType()), null);
        } catch (ReflectiveOperationException error) {
            cell = Linkage.keep(2, null , Linkage.failure(error));
        } catch (LinkageError error) {
            cell = Linkage.keep(2, null , error);
        }
        return (MethodHandle) cell.get();
    }
    /**
     * bootstrap binds the lookup, site, flags and type, and the trailing Object array receives the
     * collected call arguments.
     */
    private static MethodType invokerType() {
        Class<?>[] params = new Class<?>[] { MethodHandles.Lookup.class , MutableCallSite.class , String.class , MethodType.class , Object[].class };
        return MethodType.methodType(Object.class, params);
    }

    /**
     * Each entry of cells holds one lazily computed value or the LinkageError raised while
     * computing it.
     */
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(3);
        final Object value;
        final LinkageError error;
        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }
        /**
         * The first value stored in a cell wins: compareAndSet only replaces null, and the cell is
         * read again so that a thread that lost a race returns the winner's entry instead of its
         * own.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }
        /**
         * A cached error is thrown again on every call and is never retried.
         */
        Object get() {
            if (error != null) throw error;
            return value;
        }
        /**
         * Invokes the bootstrap with lookup, name and type, then requires a CallSite whose target
         * type equals args[2]; Errors pass through unchanged and any other failure is wrapped in
         * BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object site = bootstrap.invokeWithArguments(args);
                if (!(site instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) site).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
                return site;
            } catch (Error error) {
                throw error;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }
        /**
         * Requires a bootstrap that takes at least two parameters with a Lookup first, invokes it,
         * and passes the result through an identity handle of type args[2], which converts the
         * value to that type.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>)args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }
        /**
         * Reuses a LinkageError cause when there is one; otherwise it picks the error by exception
         * kind, with later checks overriding earlier ones and IncompatibleClassChangeError as the
         * default, and attaches the original cause or the exception itself.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) return (LinkageError) e.getCause();
            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) error = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException) error = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException) error = new NoSuchFieldError(e.getMessage());
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }
        /**
         * Uses the same unchecked rethrow as rethrow in the outer class.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T { throw (T)t; }
    }
}
