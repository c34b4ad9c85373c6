/*
 * Resolves fields and methods named by packed long keys and links them into mutable call sites, so
 * each site first runs a reflective lookup and then calls the found member directly. A key picks a
 * slot in two parallel tables. decodeIndex turns the slot's encoded text into readable form in
 * names, and the resolve methods parse that text and replace the slot in values with the loaded
 * Class, Field or Method, so each slot is worked out once. bootstrap installs linkAndInvoke as a
 * site's first target, and linkAndInvoke asks resolveHandle for a direct handle and swaps it in.
 * CallSiteCache lazily holds the bootstrap and invoker handles and the two name sites that the
 * constructor uses.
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

public class DynamicLinker35 extends AbstractBridge {

    /**
     * Slot table shared by all resolve methods. A slot starts as encoded text and is overwritten
     * with the resolved Class, Field or Method, so an instanceof String test tells whether it
     * still needs work.
     */
    private static final Object[] values = new Object[5];
    /**
     * Decoded text for each slot of values, at the same index. A non-null entry means decodeIndex
     * has nothing left to do for that slot.
     */
    private static final String[] names = new String[5];

    static {
        // The tables must be filled before any call site can resolve a key, so they are set up
        // when the class initialises.
        initTables();
    }

    private static void initTables() {
        // Slot 1 already holds a Class and its name, so decodeIndex returns it as is and
        // resolveClass hands back the Class without loading. The other slots hold text to be
        // decoded on first use.
        values[0] = "";
        values[1] = int.class;
        names[1] = "java/lang/Integer";
        values[2] = "";
        values[3] = "";
        values[4] = "";
    }

    // Decodes the string slot selected by the upper bits of the key once and returns the slot index.
    private static int decodeIndex(long key) {
        // The top 18 bits pick the slot. A key whose slot is 5 or more fails with
        // ArrayIndexOutOfBoundsException.
        int index = (int) (key >>> 46);
        if (names[index] != null) {
            return index;
        } else {
            Object raw = values[index];
            if (!(raw instanceof String)) {
                return index;
            } else {
                int shift;
                // Bits 42 to 47 choose, through this fixed table, an offset that is subtracted
                // from each of the six key parts below.
                switch ((int) (key >>> 42 & 63L)) {
                case 0:
                    shift = 12;
                    break;
                case 1:
                    shift = 63;
                    break;
                case 2:
                    shift = 7;
                    break;
                case 3:
                    shift = 4;
                    break;
                case 4:
                    shift = 8;
                    break;
                case 5:
                    shift = 37;
                    break;
                case 6:
                    shift = 56;
                    break;
                case 7:
                    shift = 26;
                    break;
                case 8:
                    shift = 43;
                    break;
                case 9:
                    shift = 1;
                    break;
                case 10:
                    shift = 39;
                    break;
                case 11:
                    shift = 53;
                    break;
                case 12:
                    shift = 11;
                    break;
                case 13:
                    shift = 16;
                    break;
                case 14:
                    shift = 42;
                    break;
                case 15:
                    shift = 41;
                    break;
                case 16:
                    shift = 3;
                    break;
                case 17:
                    shift = 54;
                    break;
                case 18:
                    shift = 19;
                    break;
                case 19:
                    shift = 55;
                    break;
                case 20:
                    shift = 44;
                    break;
                case 21:
                    shift = 47;
                    break;
                case 22:
                    shift = 35;
                    break;
                case 23:
                    shift = 59;
                    break;
                case 24:
                    shift = 30;
                    break;
                case 25:
                    shift = 58;
                    break;
                case 26:
                    shift = 57;
                    break;
                case 27:
                    shift = 13;
                    break;
                case 28:
                    shift = 34;
                    break;
                case 29:
                    shift = 17;
                    break;
                case 30:
                    shift = 23;
                    break;
                case 31:
                    shift = 18;
                    break;
                case 32:
                    shift = 60;
                    break;
                case 33:
                    shift = 62;
                    break;
                case 34:
                    shift = 52;
                    break;
                case 35:
                    shift = 29;
                    break;
                case 36:
                    shift = 15;
                    break;
                case 37:
                    shift = 31;
                    break;
                case 38:
                    shift = 28;
                    break;
                case 39:
                    shift = 5;
                    break;
                case 40:
                    shift = 61;
                    break;
                case 41:
                    shift = 36;
                    break;
                case 42:
                    shift = 24;
                    break;
                case 43:
                    shift = 27;
                    break;
                case 44:
                    shift = 40;
                    break;
                case 45:
                    shift = 51;
                    break;
                case 46:
                    shift = 21;
                    break;
                case 47:
                    shift = 20;
                    break;
                case 48:
                    shift = 38;
                    break;
                case 49:
                    shift = 48;
                    break;
                case 50:
                    shift = 10;
                    break;
                case 51:
                    shift = 9;
                    break;
                case 52:
                    shift = 49;
                    break;
                case 53:
                    shift = 50;
                    break;
                case 54:
                    shift = 0;
                    break;
                case 55:
                    shift = 2;
                    break;
                case 56:
                    shift = 14;
                    break;
                case 57:
                    shift = 33;
                    break;
                case 58:
                    shift = 25;
                    break;
                case 59:
                    shift = 45;
                    break;
                case 60:
                    shift = 6;
                    break;
                case 61:
                    shift = 32;
                    break;
                case 62:
                    shift = 22;
                    break;
                case 63:
                    shift = 46;
                    break;
                default:
                    throw new AssertionError();
                }

                int offset = shift;
                int[] keyParts = new int[6];
                for (int k = 0; k < 6; k++) {
                    // Takes six 7-bit groups from the low 42 bits, highest first, and subtracts
                    // the offset modulo 128. For example, a group of 5 with offset 12 gives 5 - 12
                    // = -7, lifted to 121.
                    int part = (int) (key >>> (7 * (5 - k)) & 127L) - offset;
                    if (part < 0) {
                        part += 128;
                    }
                    keyParts[k] = part;
                }

                char[] chars = ((String) raw).toCharArray();
                for (int pos = 0; pos < chars.length; pos++) {
                    // The six parts repeat over the text, so character 7 uses part 1. A part of 0
                    // ends decoding there and leaves the remaining characters as they were.
                    int mask = keyParts[pos % keyParts.length];
                    if (mask == 0) {
                        break;
                    }
                    chars[pos] ^= mask;
                }
                // Caches the decoded text. values keeps the raw text until a resolve method
                // replaces it.
                names[index] = new String(chars);
                return index;
            }
        }
    }

    /**
     * Returns the first declared method of owner whose name, return type, parameter count and each
     * parameter type match by identity, or null. Inherited members are not seen, so callers walk
     * the hierarchy themselves.
     */
    private static java.lang.reflect.Method findDeclaredMethod(Class<?> owner, String name, Class<?> returnType, int paramCount, Class<?>[] paramTypes) {
        java.lang.reflect.Method[] methods = owner.getDeclaredMethods();
        for (int m = 0; m < methods.length; m++) {
            if (methods[m].getName().equals(name) && methods[m].getReturnType() == returnType) {
                Class<?>[] params = methods[m].getParameterTypes();
                if (params.length == paramCount) {
                    int matched = 0;
                    // Stops at the first differing parameter, so matched equals paramCount only
                    // when every parameter matches. Zero parameters match at once.
                    while (matched < paramCount && params[matched] == paramTypes[matched]) {
                        matched++;
                    }
                    if (matched == paramCount) {
                        return methods[m];
                    }
                }
            }
        }
        return null;
    }

    /**
     * Same idea for fields: returns the first declared field with this exact name and type, or
     * null.
     */
    private static Field findDeclaredField(Class<?> owner, String name, Class<?> type) {
        Field[] fields = owner.getDeclaredFields();
        for (int f = 0; f < fields.length; f++) {
            if (fields[f].getName().equals(name) && fields[f].getType() == type) {
                return fields[f];
            }
        }

        return null;
    }

    /**
     * First-call target of a site built by bootstrap. The site's arguments arrive packed in args,
     * and the last one must be the Long key naming the member.
     */
    private static Object linkAndInvoke(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, Object[] args) {
        try {
            MethodHandle handle = resolveHandle(lookup, site, name, type, ((Long) args[args.length - 1]).longValue());
            // Swaps in the direct handle, cast to the site's own type, so later calls through this
            // site skip the lookup entirely.
            site.setTarget(MethodHandles.explicitCastArguments(handle, type));
            // This first call still has to be served, so the same handle runs here with the packed
            // arguments spread back out, key included, since the handle accepts and drops it.
            return handle.asSpreader(Object[].class, args.length).invoke(args);
        } catch (Throwable thrown) {
            // Any failure, checked or not, leaves unchanged through rethrow.
            throw rethrow(thrown);
        }
    }

    /**
     * Builds a site whose first target collects all of its arguments into an Object[] and passes
     * them to the invoker handle, after the bound lookup, site, name and type. linkAndInvoke then
     * replaces that target.
     */
    private static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        MutableCallSite site = new MutableCallSite(type);

        try {
            site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(invokerHandle().asCollector(Object[].class, type.parameterCount()), 0, lookup, site, name, type), type));
            return site;
        } catch (Exception e) {
            // Wraps the failure with the site name and type so the failing site can be told apart.
            throw new RuntimeException("" + " : " + name + " : " + type.toString(), e);
        }
    }

    /**
     * Returns the Field for a key, resolving and caching it on first use.
     */
    private static Field resolveField(long key) {
        int index = decodeIndex(key);
        Object cached = values[index];
        if (cached instanceof String) {
            // owner class key, field name and field type key, separated by '\b'
            String spec = names[index];
            // Keys are parsed in base 36. For instance, a field text of "abc", separator, name,
            // separator, "z" gives owner key 10*1296 + 11*36 + 12 = 13368 and type key 35.
            int sep = spec.indexOf(8);
            cached = resolveClass(Long.parseLong(spec.substring(0, sep), 36));
            int start = sep + 1;
            sep = spec.indexOf(8, start);
            String fieldName = spec.substring(start, sep);
            start = sep + 1;
            Class fieldType = resolveClass(Long.parseLong(spec.substring(start), 36));
            Class current = (Class) cached;

            // Walks up from the owner. At each class, its own declared fields are checked before
            // the fields reachable through its interfaces.
            while (true) {
                Field field = findDeclaredField(current, fieldName, fieldType);
                if (field != null) {
                    values[index] = field;
                    return field;
                }

                Class[] interfaces;
                if ((interfaces = current.getInterfaces()) != null) {
                    for (int i = 0; i < interfaces.length; i++) {
                        field = findFieldInInterfaces(interfaces[i], fieldName, fieldType);
                        if (field != null) {
                            values[index] = field;
                            return field;
                        }
                    }
                }

                // Object is the top of the walk; reaching it without a match ends in the error
                // below.
                if (current.getName().equals("java.lang.Object")) {
                    break;
                }

                current = current.getSuperclass();
                // A null superclass occurs for an interface or primitive owner, and the walk then
                // continues from the class resolved from a fixed key.
                if (current == null) {
                    current = resolveClass(219683799269562L);
                }
            }

            StringBuffer message = new StringBuffer();
            message.append("NoSuchFieldException in ").append(((Class) cached).getName()).append(' ').append(fieldType.getName()).append(' ').append(fieldName);
            throw new RuntimeException(message.toString());
        } else {
            return (Field) cached;
        }
    }

    /**
     * Returns the Method for a key, resolving and caching it on first use.
     */
    private static java.lang.reflect.Method resolveMethod(long key) {
        int index = decodeIndex(key);
        Object cached = values[index];
        if (cached instanceof String) {
            // owner class key and method name, then the parameter type keys and the return type key, each ended by '\b'
            String spec = names[index];
            int sep = spec.indexOf(8);
            Class owner = resolveClass(Long.parseLong(spec.substring(0, sep), 36));
            sep++;
            int nameEnd = spec.indexOf(8, sep);
            String methodName = spec.substring(sep, nameEnd);

            int typeCount = -1;
            int pos = nameEnd;
            // Counts the separators after the name. Each type key ends with one, so a text with
            // two parameter keys and a return key gives typeCount 3 and paramCount 2.
            do {
                typeCount++;
                pos++;
            } while ((pos = spec.indexOf(8, pos)) > -1);

            int paramCount = typeCount - 1;
            Class[] paramTypes = new Class[paramCount];
            Class returnType = null;
            int start = nameEnd + 1;

            for (int k = 0; k < typeCount; k++) {
                int end = spec.indexOf(8, start);
                // Every key is resolved into returnType, so when the loop ends it holds the last
                // key, the return type. The first paramCount keys are also stored as parameters.
                returnType = resolveClass(Long.parseLong(spec.substring(start, end), 36));
                if (k < paramCount) {
                    paramTypes[k] = returnType;
                }
                start = end + 1;
            }

            Class current = owner;

            // The first pass looks only at methods declared by the owner and its superclasses, so
            // a class method wins over an interface method.
            while (true) {
                java.lang.reflect.Method method = findDeclaredMethod(current, methodName, returnType, paramCount, paramTypes);
                if (method != null) {
                    values[index] = method;
                    return method;
                }

                if (current.getName().equals("java.lang.Object")) {
                    break;
                }

                current = current.getSuperclass();
                if (current == null) {
                    resolveClass(219683799269562L);
                    break;
                }
            }

            current = owner;

            // The second pass searches the interfaces of each class in the chain, depth first, for
            // the same signature.
            while (true) {
                Class[] interfaces = current.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; i++) {
                        java.lang.reflect.Method method = findMethodInInterfaces(interfaces[i], methodName, returnType, paramCount, paramTypes);
                        if (method != null) {
                            values[index] = method;
                            return method;
                        }
                    }
                }

                if (current.getName().equals("java.lang.Object")) {
                    break;
                }

                current = current.getSuperclass();
                if (current == null) {
                    current = resolveClass(219683799269562L);
                }
            }

            StringBuffer message = new StringBuffer();
            // The message lists owner, return type, name and parameter types, e.g.
            // "NoSuchMethodException in A int m(B, C)" for classes A, B and C.
            message.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(methodName).append('(');

            for (int k = 0; k < paramCount; k++) {
                message.append(paramTypes[k].getName());
                if (k + 1 < paramCount) {
                    message.append(", ");
                }
            }

            message.append(')');
            throw new RuntimeException(message.toString());
        } else {
            return (java.lang.reflect.Method) cached;
        }
    }

    /**
     * Builds a direct handle for the member the key names, with an extra long parameter added at
     * the end so it matches a site whose last argument is the key.
     */
    private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, long key) {
        // the first character of the call name selects the kind of member access
        char kind = name.charAt(0);
        Field field = null;
        java.lang.reflect.Method method = null;
        try {
            // Codes 235, 102, 237 and 248 mean field getter, setter, static getter and static
            // setter. Every other code resolves a method: 110 as virtual, 199 as static, and any
            // other as special with the owner as caller.
            if (kind != 235 && kind != 102 && kind != 237 && kind != 248) {
                method = resolveMethod(key);
                Class owner = method.getDeclaringClass();
                String memberName = method.getName();
                MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                Object handle;
                if (kind == 110) {
                    handle = lookup.findVirtual(owner, memberName, methodType);
                } else if (kind == 199) {
                    handle = lookup.findStatic(owner, memberName, methodType);
                } else {
                    handle = lookup.findSpecial(owner, memberName, methodType, owner);
                }

                // Inserts the trailing long at the last position of the site's type; the member
                // itself never sees the key.
                return MethodHandles.dropArguments((MethodHandle) handle, type.parameterCount() - 1, new Class[] { Long.TYPE });
            } else {
                field = resolveField(key);
                Class owner = field.getDeclaringClass();
                String memberName = field.getName();
                Class fieldType = field.getType();
                Object handle;
                if (kind == 235) {
                    handle = lookup.findGetter(owner, memberName, fieldType);
                } else if (kind == 102) {
                    handle = lookup.findSetter(owner, memberName, fieldType);
                } else if (kind == 237) {
                    handle = lookup.findStaticGetter(owner, memberName, fieldType);
                } else {
                    handle = lookup.findStaticSetter(owner, memberName, fieldType);
                }

                return MethodHandles.dropArguments((MethodHandle) handle, type.parameterCount() - 1, new Class[] { Long.TYPE });
            }
        } catch (Exception e) {
            // The message names the exception type, the member resolved so far (or " null " if
            // none), and the exception text.
            StringBuilder builder = new StringBuilder();
            builder.append(e.getClass().getName()).append(" : ")
                    .append(field != null ? field.toString() : method != null ? method.toString() : " null ")
                    .append(" : ").append(e.toString());
            throw new RuntimeException(builder.toString());
        }
    }

    /**
     * Binding chosen once per instance in the constructor and used by dispatch.
     */
    private final Accessor2 target;

    public DynamicLinker35() {
        super(Constants.DEFAULT_FLAGS);

        // Runtime major version 13 takes a different name source and passes false instead of true;
        // the rest of the call is the same.
        if (JavaVersion.getMajorVersion() == 13) {
            target = newTypedBinding(nameForVersion13(2434, 285991121431134L), false, Constants.FIELD_FLAGS);
        } else {
            target = newTypedBinding(defaultName(2435, 285991121431134L), true, Constants.FIELD_FLAGS);
        }
    }

    /**
     * Hands the value to the binding chosen in the constructor and returns its result.
     */
    public Object dispatch(Object value) {
        return target.getObject(value);
    }

    /**
     * Depth-first search through an interface and everything it extends; returns the first match
     * or null.
     */
    private static Field findFieldInInterfaces(Class<?> owner, String name, Class<?> type) {
        Field field = findDeclaredField(owner, name, type);
        if (field != null) {
            return field;
        } else {
            Class[] interfaces = owner.getInterfaces();
            if (interfaces != null) {
                for (int i = 0; i < interfaces.length; i++) {
                    field = findFieldInInterfaces(interfaces[i], name, type);
                    if (field != null) {
                        return field;
                    }
                }
            }

            return null;
        }
    }

    /**
     * Same depth-first interface search for methods, using the exact signature match of
     * findDeclaredMethod.
     */
    private static java.lang.reflect.Method findMethodInInterfaces(Class<?> owner, String name, Class<?> returnType, int paramCount, Class<?>[] paramTypes) {
        java.lang.reflect.Method method = findDeclaredMethod(owner, name, returnType, paramCount, paramTypes);
        if (method != null) {
            return method;
        } else {
            Class[] interfaces = owner.getInterfaces();
            if (interfaces != null) {
                for (int i = 0; i < interfaces.length; i++) {
                    method = findMethodInInterfaces(interfaces[i], name, returnType, paramCount, paramTypes);
                    if (method != null) {
                        return method;
                    }
                }
            }

            return null;
        }
    }

    /**
     * Returns the Class for a key, loading it by the decoded name on first use and caching it in
     * values.
     */
    private static Class<?> resolveClass(long key) {
        Object loaded = null;
        int index = decodeIndex(key);
        Object cached = values[index];

        try {
            if (cached instanceof String) {
                loaded = Class.forName(names[index]);
                values[index] = loaded;
                return (Class) loaded;
            }
        } catch (Exception e) {
            // Loading failures become unchecked, keeping only the message text of the original
            // exception.
            throw new RuntimeException(e.toString());
        }

        return (Class) cached;
    }

    /**
     * Throws the given throwable unchanged, checked or not. The return type lets callers write
     * throw rethrow(t) so the compiler sees the branch end.
     */
    private static <X extends Throwable> RuntimeException rethrow(Throwable thrown) throws X {
        throw (X) thrown;
    }

    /**
     * Lazily builds the name site in cell 0 and calls it with the id and key. A LinkageError from
     * building is cached, so each later call throws it again.
     */
    private static String nameForVersion13(int id, long key) {
        CallSiteCache cached = CallSiteCache.cells.get(0);
        if (cached == null) {
            try {
                cached = CallSiteCache.keep(0, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", nameSiteType()), null);
            } catch (LinkageError error) {
                cached = CallSiteCache.keep(0, null, error);
            }
        }

        try {
            // invokeExact needs the exact (int, long) to String shape of nameSiteType, which the
            // cast and primitive arguments supply.
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Lazily finds the bootstrap method in this class and keeps it in cell 1. A reflective failure
     * is turned into a LinkageError by failure and cached.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteCache cached = CallSiteCache.cells.get(1);
        if (cached == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                cached = CallSiteCache.keep(1, lookup.findStatic(DynamicLinker35.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                cached = CallSiteCache.keep(1, null, CallSiteCache.failure(error));
            } catch (LinkageError error) {
                cached = CallSiteCache.keep(1, null, error);
            }
        }

        return (MethodHandle) cached.get();
    }

    /**
     * Lookup, String, MethodType to CallSite: the shape of bootstrap.
     */
    private static MethodType bootstrapType() {
        Class[] parameters = new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class };
        return MethodType.methodType(CallSite.class, parameters);
    }

    /**
     * int and long to String: the shape of both name sites.
     */
    private static MethodType nameSiteType() {
        Class[] parameters = new Class[] { Integer.TYPE, Long.TYPE };
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same as nameForVersion13 but cached in cell 2, so the two name sources get separate sites.
     */
    private static String defaultName(int id, long key) {
        CallSiteCache cached = CallSiteCache.cells.get(2);
        if (cached == null) {
            try {
                cached = CallSiteCache.keep(2, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", nameSiteType()), null);
            } catch (LinkageError error) {
                cached = CallSiteCache.keep(2, null, error);
            }
        }

        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Lazily finds the invoker in this class and caches it in cell 3, with failures cached as for
     * bootstrapHandle.
     */
    private static MethodHandle invokerHandle() {
        CallSiteCache cached = CallSiteCache.cells.get(3);
        if (cached == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                cached = CallSiteCache.keep(3, lookup.findStatic(DynamicLinker35.class, "", invokerType()), null);
            } catch (ReflectiveOperationException error) {
                cached = CallSiteCache.keep(3, null, CallSiteCache.failure(error));
            } catch (LinkageError error) {
                cached = CallSiteCache.keep(3, null, error);
            }
        }

        return (MethodHandle) cached.get();
    }

    /**
     * Lookup, MutableCallSite, String, MethodType and Object[] to Object: the shape of
     * linkAndInvoke, which bootstrap binds to.
     */
    private static MethodType invokerType() {
        Class[] parameters = new Class[] { MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class };
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * One cached result per cell: either a value or the LinkageError that building it raised.
     */
    private static final class CallSiteCache {
        /**
         * Cells 0 to 3 hold the version-13 name site, the bootstrap handle, the default name site
         * and the invoker handle.
         */
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(4);
        final Object value;
        final LinkageError error;

        CallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteCache keep(int cell, Object value, LinkageError error) {
            // compareAndSet keeps only the first result. A thread that loses the race gets the
            // winner's entry back, so all threads share one site or one error.
            cells.compareAndSet(cell, null, new CallSiteCache(value, error));
            return cells.get(cell);
        }

        Object get() {
            // Rethrows the stored error so a failed build fails the same way on every later call.
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                // Runs bootstrap with lookup, name and type, then checks that the result is a
                // CallSite whose target type equals the requested type, arguments[2].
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

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // Requires a bootstrap taking a Lookup first and at least two parameters. It then
                // runs the bootstrap and passes the result through an identity handle of the class
                // in arguments[2], which casts it to that class.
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
         * Maps a reflective exception to a LinkageError; a LinkageError cause is returned as it
         * is.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            // The checks run in order, so the most specific matching type wins. An exception
            // matching none stays IncompatibleClassChangeError.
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
            // The cause is the exception's own cause when it has one, otherwise the exception
            // itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Same unchecked rethrow as rethrow, for use inside the nested class.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
