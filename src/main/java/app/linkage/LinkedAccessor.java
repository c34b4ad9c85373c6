/*
 * Reads float, object and double values from a target object through typed bindings built at
 * construction, and holds the runtime that resolves and links the members those bindings rely on.
 * Member names sit in two parallel five-slot tables: resolvedMembers starts with an encoded String
 * per slot, decodeSlot3 turns it into text in decodedNames, and resolveClass, resolveField and
 * resolveMethod then replace the slot with the Class, Field or Method they find. bootstrapCallSite
 * builds a MutableCallSite whose first call runs invokeResolved; that method asks resolveHandle
 * for a member handle chosen by the trailing long descriptor and relinks the site to it. The
 * decode helpers and the two handle getters each store their first linked result, or its linkage
 * failure, in a CallSiteLinkage cell that later calls reuse.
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

public class LinkedAccessor extends AbstractBridge {
    /**
     * Each binding is built once per instance, at construction, from a name string returned by one
     * of the decode helpers and the value type it reads; the five helpers share the same key but
     * use separate linkage cells.
     */
    private final Accessor2 floatAccessor = newTypedBinding(decodeString(2965, 293355528470212L), false, java.lang.Float.TYPE);
    private final Accessor2 objectAccessor = newTypedBinding(decodeObjectString(2966, 293355528470212L), false, TypeRefs.objectType);
    private final Accessor2 doubleAccessorE = newTypedBinding(decodeDoubleEString(2967, 293355528470212L), false, java.lang.Double.TYPE);
    private final Accessor2 doubleAccessorD = newTypedBinding(decodeDoubleDString(2968, 293355528470212L), false, java.lang.Double.TYPE);
    private final Accessor2 doubleAccessorA = newTypedBinding(decodeDoubleAString(2969, 293355528470212L), false, java.lang.Double.TYPE);

    /**
     * The superclass receives the string that Strings.get returns for this id.
     */
    public LinkedAccessor() { super(Strings.get(2964)); }

    /**
     * Throws any Throwable, checked or not, unchanged by casting it to the unchecked type T. The
     * RuntimeException return type lets callers write "throw rethrow(e)" so flow analysis sees the
     * statement end there.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable cause) throws T {
        throw (T) cause;
    }

    /**
     * Each public reader hands the target straight to its own binding and returns the double that
     * binding produces.
     */
    public double readDoubleA(Object target) { return doubleAccessorA.getDouble(target); }

    public double readDoubleD(Object target) { return doubleAccessorD.getDouble(target); }

    public double readDoubleE(Object target) { return doubleAccessorE.getDouble(target); }

    private float readFloat(Object target) { return floatAccessor.getFloat(target); }

    private Object readObject(Object target) { return objectAccessor.getObject(target); }

    /**
     * Static entry point that lets other code in the package reach the private float reader, with
     * the accessor instance passed explicitly.
     */
    static float readFloatVia(LinkedAccessor accessor, Object target) {
        return accessor.readFloat(target);
    }

    static Object readObjectVia(LinkedAccessor accessor, Object target) { return accessor.readObject(target); }

    /**
     * Scans only the fields declared by this exact class, private ones included but not inherited
     * ones, and returns the first whose name is equal and whose type is the identical Class
     * object. It returns null when nothing matches.
     */
    private static Field findDeclaredField(Class type, String name, Class expected) {
        Field[] fields = type.getDeclaredFields();
        int i = 0;
        while (i < fields.length) {
            Field field = fields[i];
            if (field.getName().equals(name) && field.getType() == expected) return field;
            i++;
        }
        return null;
    }

    /**
     * Depth-first search: the class's own declared fields first, then each superinterface in
     * declaration order, recursing into their superinterfaces; the first hit wins.
     */
    private static Field findFieldInInterfaces(Class type, String name, Class expected) {
        Field field = findDeclaredField(type, name, expected);
        if (field != null) return field;
        Class[] interfaces = type.getInterfaces();
        if (interfaces == null) return null;
        int i = 0;
        while (i < interfaces.length) {
            field = findFieldInInterfaces(interfaces[i], name, expected);
            if (field != null) return field;
            i++;
        }
        return null;
    }

    /**
     * Returns the first declared method with the given name, the identical return type and exactly
     * count parameters equal one by one to args. args must hold at least count entries.
     */
    private static Method findDeclaredMethod(Class type, String name, Class ret, int count, Class[] args) {
        Method[] methods = type.getDeclaredMethods();
        int i = 0;
        while (i < methods.length) {
            Method method = methods[i];
            if (method.getName().equals(name) && method.getReturnType() == ret) {
                Class[] params = method.getParameterTypes();
                if (params.length == count) {
                    boolean same = true;
                    int j = 0;
                    while (j < count) {
                        // Types are compared by identity, so a subtype or boxed type does not
                        // count as a match.
                        if (params[j] != args[j]) { same = false; break; }
                        j++;
                    }
                    if (same) return method;
                }
            }
            i++;
        }
        return null;
    }

    /**
     * Same depth-first order as the field search: declared methods first, then each superinterface
     * tree in turn.
     */
    private static Method findMethodInInterfaces(Class type, String name, Class ret, int count, Class[] args) {
        Method method = findDeclaredMethod(type, name, ret, count, args);
        if (method != null) return method;
        Class[] interfaces = type.getInterfaces();
        if (interfaces == null) return null;
        int i = 0;
        while (i < interfaces.length) {
            method = findMethodInInterfaces(interfaces[i], name, ret, count, args);
            if (method != null) return method;
            i++;
        }
        return null;
    }

    /**
     * Resolves the method for the slot packed in desc and caches it in that slot. The decoded
     * entry has the form owner, name, then one type id per parameter and a final return-type id,
     * with each id after the name followed by a '\b' separator.
     */
    private static Method resolveMethod(long desc) {
        int idx = decodeSlot3(desc);
        Object handle = resolvedMembers[idx];
        // Once a slot has been resolved it holds a Method rather than a String, so later calls
        // return the cached member without parsing again.
        if (!(handle instanceof String)) return (Method) handle;
        String encoded = decodedNames[idx];
        int at = encoded.indexOf('\b');
        // Class ids are base-36 longs that go through resolveClass, so each one uses its own slot
        // and cache.
        Class owner = resolveClass(Long.parseLong(encoded.substring(0, at), 36));
        at++;
        int end = encoded.indexOf('\b', at);
        String name = encoded.substring(at, end);
        int count = -1;
        int scan = end;
        // Counts the separators after the name. With two parameters, three '\b' follow the name:
        // count ends at 3, args gets length 2, and the third id read below becomes the return
        // type.
        do { count++; scan++; } while ((scan = encoded.indexOf('\b', scan)) > -1);
        Class[] args = new Class[count - 1];
        Class ret = null;
        at = end + 1;
        int i = 0;
        while (i < count) {
            end = encoded.indexOf('\b', at);
            ret = resolveClass(Long.parseLong(encoded.substring(at, end), 36));
            // Every id is parsed into ret, but only the first count - 1 are kept as parameters, so
            // after the loop ret holds the last id, the return type.
            if (i < args.length) args[i] = ret;
            at = end + 1;
            i++;
        }
        Class type = owner;
        // First pass walks the superclass chain from the owner and checks declared methods only,
        // stopping at java.lang.Object.
        while (true) {
            Method method = findDeclaredMethod(type, name, ret, args.length, args);
            if (method != null) { resolvedMembers[idx] = method; return method; }
            if (type.getName().equals("java.lang.Object")) break;
            type = type.getSuperclass();
            // A null superclass ends the chain before java.lang.Object is reached (for example
            // when the owner is an interface); the fixed descriptor is resolved and the pass ends.
            if (type == null) {
                resolveClass(255005172817723L);
                break;
            }
        }
        type = owner;
        // Second pass revisits the same chain and searches each class's interface trees, so a
        // match declared on a class wins over one found through an interface.
        while (true) {
            Class[] interfaces = type.getInterfaces();
            if (interfaces != null) {
                int j = 0;
                while (j < interfaces.length) {
                    Method method = findMethodInInterfaces(interfaces[j], name, ret, args.length, args);
                    if (method != null) { resolvedMembers[idx] = method; return method; }
                    j++;
                }
            }
            if (type.getName().equals("java.lang.Object")) break;
            type = type.getSuperclass();
            if (type == null) type = resolveClass(255005172817723L);
        }
        // Reached only when both passes fail; the message lists owner, return type, name and
        // parameter types so the failed lookup can be identified.
        StringBuffer message = new StringBuffer();
        message.append("NoSuchMethodException in ");
        message.append(owner.getName());
        message.append(' ');
        message.append(ret.getName());
        message.append(' ');
        message.append(name);
        message.append('(');
        i = 0;
        while (i < args.length) {
            message.append(args[i].getName());
            i++;
            if (i < args.length) message.append(", ");
        }
        message.append(')');
        throw new RuntimeException(message.toString());
    }

    /**
     * Field entries have the form owner, name, type, with '\b' between them and no separator after
     * the type id.
     */
    private static Field resolveField(long desc) {
        int idx = decodeSlot3(desc);
        Object handle = resolvedMembers[idx];
        if (!(handle instanceof String)) return (Field) handle;
        String encoded = decodedNames[idx];
        int at = encoded.indexOf('\b');
        Class owner = resolveClass(Long.parseLong(encoded.substring(0, at), 36));
        at++;
        int end = encoded.indexOf('\b', at);
        String name = encoded.substring(at, end);
        end++;
        // The type id runs from just past the second separator to the end of the string.
        Class expected = resolveClass(Long.parseLong(encoded.substring(end), 36));
        Class type = owner;
        // For each class from the owner up to java.lang.Object, declared fields are checked before
        // that class's interfaces; a null superclass is replaced by the class from the fixed
        // descriptor and the walk goes on.
        while (true) {
            Field field = findDeclaredField(type, name, expected);
            if (field != null) { resolvedMembers[idx] = field; return field; }
            Class[] interfaces = type.getInterfaces();
            if (interfaces != null) {
                int i = 0;
                while (i < interfaces.length) {
                    field = findFieldInInterfaces(interfaces[i], name, expected);
                    if (field != null) { resolvedMembers[idx] = field; return field; }
                    i++;
                }
            }
            if (type.getName().equals("java.lang.Object")) break;
            type = type.getSuperclass();
            if (type == null) type = resolveClass(255005172817723L);
        }
        StringBuffer message = new StringBuffer();
        message.append("NoSuchFieldException in ");
        message.append(owner.getName());
        message.append(' ');
        message.append(expected.getName());
        message.append(' ');
        message.append(name);
        throw new RuntimeException(message.toString());
    }

    /**
     * Returns the cached Class for the slot, or loads it by its decoded name on first use and
     * stores it so later lookups skip Class.forName.
     */
    private static Class resolveClass(long desc) {
        int idx = decodeSlot3(desc);
        Object resolved = resolvedMembers[idx];
        Class type;
        try {
            if (resolved instanceof String) {
                type = Class.forName(decodedNames[idx]);
                resolvedMembers[idx] = type;
                return type;
            }
        } catch (Exception error) {
            // Any loading failure, such as a name that does not resolve, becomes a
            // RuntimeException that carries only the error's text.
            throw new RuntimeException(error.toString());
        }
        type = (Class) resolved;
        return type;
    }

    /**
     * Runs on the first call through a site linked by bootstrapCallSite. The last argument is the
     * long member descriptor; the site is relinked to the resolved handle, and the current call is
     * completed through that same handle.
     */
    private static Object invokeResolved(MethodHandles.Lookup lookup, MutableCallSite site,
            String name, MethodType methodType, Object[] args) {
        try {
            MethodHandle handle = resolveHandle(lookup, site, name, methodType, ((Long) args[args.length - 1])
                    .longValue());
            // explicitCastArguments adapts the handle to the site's exact type, so later calls
            // skip this method and go straight to the member.
            site.setTarget(MethodHandles.explicitCastArguments(handle, methodType));
            // The spreader unpacks the collected arguments, the descriptor included, which the
            // handle accepts because resolveHandle appended a matching ignored long parameter.
            return handle.asSpreader(Object[].class, args.length).invoke(args);
        } catch (Throwable error) { throw rethrow(error); }
    }

    /**
     * The initial target collects all call arguments into an Object[] and binds lookup, site, name
     * and type in front of them, matching the parameter order of invokeResolved.
     */
    private static CallSite bootstrapCallSite(MethodHandles.Lookup lookup, String name, MethodType methodType) {
        MutableCallSite site = new MutableCallSite(methodType);
        try {
            MethodHandle target = invokerHandle().asCollector(Object[].class, methodType.parameterCount());
            target = MethodHandles.insertArguments(target, 0, lookup, site, name, methodType);
            target = MethodHandles.explicitCastArguments(target, methodType);
            site.setTarget(target);
        } catch (Exception error) {
            // The message names the site and its type so a failed link shows which call site it
            // came from.
            throw new RuntimeException("" + " : " + name + " : " + methodType.toString(), error);
        }
        return site;
    }

    /**
     * Looks up the invoker handle once and keeps it, or the failure, in cell 6; later calls return
     * the stored handle or rethrow the stored error.
     */
    private static MethodHandle invokerHandle() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(6);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(6, MethodHandles.lookup().findStatic(LinkedAccessor.class, "",
                        invokerType()), null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteLinkage.keep(6, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(6, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Lookup, MutableCallSite, String, MethodType and Object[] returning Object, the same shape
     * invokeResolved declares.
     */
    private static MethodType invokerType() {
        Class<?>[] types = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class,
                Object[].class};
        return MethodType.methodType(Object.class, types);
    }

    /**
     * Same pattern as invokerHandle, using cell 1 and the bootstrap signature.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(LinkedAccessor.class, "",
                        bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Lookup, String, MethodType returning CallSite, the standard shape for a call-site bootstrap
     * method.
     */
    private static MethodType bootstrapType() {
        Class<?>[] arguments = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, arguments);
    }

    // The first character of the name selects which kind of member handle is looked up.
    private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite site, String name,
            MethodType methodType, long desc) {
        char access = name.charAt(0);
        Field field = null;
        Method method = null;
        try {
            MethodHandle handle;
            // Four access characters select field handles; every other character resolves a
            // method.
            if (access != '\u00c2' && access != 'i' && access != 'T' && access != '\u00f3') {
                method = resolveMethod(desc);
                Class owner = method.getDeclaringClass();
                String memberName = method.getName();
                MethodType type = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (access == 'z') handle = lookup.findVirtual(owner, memberName, type);
                else if (access == '\u00b5') handle = lookup.findStatic(owner, memberName, type);
                else handle = lookup.findSpecial(owner, memberName, type, owner);
            } else {
                field = resolveField(desc);
                Class owner = field.getDeclaringClass();
                String memberName = field.getName();
                Class type = field.getType();
                if (access == '\u00c2') handle = lookup.findGetter(owner, memberName, type);
                else if (access == 'i') handle = lookup.findSetter(owner, memberName, type);
                else if (access == 'T') handle = lookup.findStaticGetter(owner, memberName, type);
                else handle = lookup.findStaticSetter(owner, memberName, type);
            }
            // Appends an ignored long parameter after the existing ones, since call sites pass the
            // descriptor as their final argument.
            return MethodHandles.dropArguments(handle, methodType.parameterCount() - 1, long.class);
        } catch (Exception error) {
            // The message records the exception class, whichever member had been resolved before
            // the failure, and the exception text.
            StringBuilder message = new StringBuilder();
            message.append(error.getClass().getName());
            message.append(" : ");
            message.append(field != null ? field.toString() : method != null ? method.toString() : " null ");
            message.append(" : ");
            message.append(error.toString());
            throw new RuntimeException(message.toString());
        }
    }

    /**
     * Parallel tables indexed by slot: resolvedMembers holds an encoded String until resolution
     * replaces it with a Class, Field or Method, and decodedNames holds the decoded text.
     */
    private static final Object[] resolvedMembers = new Object[5];
    private static final String[] decodedNames = new String[5];

    static {
        initTables();
    }

    private static void initTables() {
        resolvedMembers[0] = "";
        // Slot 1 is filled in advance with the int primitive class and a name, so decodeSlot3 and
        // resolveClass both return it directly without decoding or loading.
        resolvedMembers[1] = Integer.TYPE;
        decodedNames[1] = "java/lang/Integer";
        resolvedMembers[2] = "";
        resolvedMembers[3] = "";
        resolvedMembers[4] = "";
    }

    /**
     * Links the call site in cell 0 on first use through bootstrapHandle with an (int, long) to
     * String type, then returns what its target yields for the id and key; a linkage failure is
     * stored and thrown again on every call.
     */
    private static String decodeString(int id, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(),
                        "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(0, null, error);
            }
        }
        // invokeExact needs the exact static types, so the int and long arguments and the String
        // cast must match stringSiteType.
        try { return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key); }
        catch (Throwable error) { throw CallSiteLinkage.pass(error); }
    }

    /**
     * Same as decodeString but with its own cell (2), so each helper links and caches its own call
     * site.
     */
    private static String decodeObjectString(int id, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(),
                        "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(2, null, error);
            }
        }
        try { return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key); }
        catch (Throwable error) { throw CallSiteLinkage.pass(error); }
    }

    /**
     * Same linking pattern, using cell 3.
     */
    private static String decodeDoubleEString(int id, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(),
                        "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(3, null, error);
            }
        }
        try { return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key); }
        catch (Throwable error) { throw CallSiteLinkage.pass(error); }
    }

    /**
     * Same linking pattern, using cell 4.
     */
    private static String decodeDoubleDString(int id, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(),
                        "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(4, null, error);
            }
        }
        try { return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key); }
        catch (Throwable error) { throw CallSiteLinkage.pass(error); }
    }

    /**
     * Same linking pattern, using cell 5.
     */
    private static String decodeDoubleAString(int id, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(),
                        "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(5, null, error);
            }
        }
        try { return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key); }
        catch (Throwable error) { throw CallSiteLinkage.pass(error); }
    }

    /**
     * The shared site type of the five decode helpers; it must stay equal to the casts in their
     * invokeExact calls.
     */
    private static MethodType stringSiteType() {
        Class<?>[] types = {int.class, long.class};
        return MethodType.methodType(String.class, types);
    }

    // Decodes the name table entry for the slot packed into the key and returns that slot.
    private static int decodeSlot3(long key) {
        // The slot index comes from the bits above bit 45 of the key.
        int slot = (int) (key >>> 46);
        // Decoding is done once per slot, and slots already holding a resolved member are left as
        // they are.
        if (decodedNames[slot] != null) return slot;
        Object resolved = resolvedMembers[slot];
        if (!(resolved instanceof String)) return slot;
        int shift;
        // Bits 42 to 47 pick the shift from this table; the default case covers selector 63.
        switch ((int) (key >>> 42 & 63L)) {
            case 0: shift = 63; break;
            case 1: shift = 3; break;
            case 2: shift = 33; break;
            case 3: shift = 12; break;
            case 4: shift = 17; break;
            case 5: shift = 61; break;
            case 6: shift = 4; break;
            case 7: shift = 9; break;
            case 8: shift = 5; break;
            case 9: shift = 37; break;
            case 10: shift = 49; break;
            case 11: shift = 15; break;
            case 12: shift = 31; break;
            case 13: shift = 19; break;
            case 14: shift = 22; break;
            case 15: shift = 24; break;
            case 16: shift = 52; break;
            case 17: shift = 58; break;
            case 18: shift = 25; break;
            case 19: shift = 38; break;
            case 20: shift = 7; break;
            case 21: shift = 43; break;
            case 22: shift = 11; break;
            case 23: shift = 23; break;
            case 24: shift = 18; break;
            case 25: shift = 41; break;
            case 26: shift = 51; break;
            case 27: shift = 56; break;
            case 28: shift = 62; break;
            case 29: shift = 48; break;
            case 30: shift = 53; break;
            case 31: shift = 60; break;
            case 32: shift = 8; break;
            case 33: shift = 29; break;
            case 34: shift = 55; break;
            case 35: shift = 2; break;
            case 36: shift = 46; break;
            case 37: shift = 0; break;
            case 38: shift = 50; break;
            case 39: shift = 6; break;
            case 40: shift = 35; break;
            case 41: shift = 14; break;
            case 42: shift = 42; break;
            case 43: shift = 26; break;
            case 44: shift = 57; break;
            case 45: shift = 21; break;
            case 46: shift = 59; break;
            case 47: shift = 10; break;
            case 48: shift = 32; break;
            case 49: shift = 20; break;
            case 50: shift = 34; break;
            case 51: shift = 45; break;
            case 52: shift = 27; break;
            case 53: shift = 39; break;
            case 54: shift = 28; break;
            case 55: shift = 36; break;
            case 56: shift = 16; break;
            case 57: shift = 40; break;
            case 58: shift = 44; break;
            case 59: shift = 13; break;
            case 60: shift = 1; break;
            case 61: shift = 30; break;
            case 62: shift = 47; break;
            default: shift = 54; break;
        }
        // Six 7-bit fields of the key, highest first, become XOR deltas: each field minus the
        // shift, wrapped into 0..127. A field of 5 with shift 9 gives 5 - 9 + 128 = 124.
        int[] deltas = new int[6];
        int i = 0;
        while (i < deltas.length) {
            int delta = (int) (key >>> 7 * (5 - i) & 127L) - shift;
            if (delta < 0) delta += 128;
            deltas[i] = delta;
            i++;
        }
        char[] chars = ((String) resolved).toCharArray();
        i = 0;
        while (i < chars.length) {
            int delta = deltas[i % deltas.length];
            // A zero delta stops decoding at that character, leaving the rest of the string
            // unchanged.
            if (delta == 0) break;
            chars[i] = (char) (chars[i] ^ delta);
            i++;
        }
        // The decoded text is stored for the slot; the encoded String stays in resolvedMembers
        // until a resolver replaces it.
        decodedNames[slot] = new String(chars);
        return slot;
    }

    /**
     * Holds one linked value or one LinkageError for a numbered cell, so a failed link is reported
     * the same way on every later use.
     */
    private static final class CallSiteLinkage {
        /**
         * Cells 0 and 2 to 5 serve the decode helpers, cell 1 the bootstrap handle and cell 6 the
         * invoker handle.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(7);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int index, Object value, LinkageError error) {
            // compareAndSet keeps only the first stored cell, so concurrent linkers all read back
            // the same value or error.
            cells.compareAndSet(index, null, new CallSiteLinkage(value, error));
            return cells.get(index);
        }

        Object get() {
            // A stored failure is thrown again instead of retrying the link.
            if (error != null) throw error;
            return value;
        }

        /**
         * Invokes the bootstrap with lookup, name and type, and checks that the result is a
         * CallSite whose target type equals the requested type at args[2].
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object site = bootstrap.invokeWithArguments(args);
                if (!(site instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) site).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
                return site;
            } catch (Error error) { throw error; }
            catch (Throwable cause) { throw new BootstrapMethodError(cause); }
        }

        /**
         * Requires a bootstrap whose first of at least two parameters is a Lookup, and passes its
         * result through an identity handle of the class at args[2], which casts it to that type.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                Class type = (Class) args[2];
                return MethodHandles.identity(type).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error error) { throw error; }
            catch (Throwable cause) { throw new BootstrapMethodError(cause); }
        }

        /**
         * Maps a reflective exception to the matching LinkageError: illegal access, missing method
         * or missing field each get their own error, anything else becomes
         * IncompatibleClassChangeError, and a cause that is already a LinkageError is returned as
         * is.
         */
        static LinkageError failure(ReflectiveOperationException error) {
            if (error.getCause() instanceof LinkageError) return (LinkageError) error.getCause();
            LinkageError result = new IncompatibleClassChangeError(error.getMessage());
            if (error instanceof IllegalAccessException) result = new IllegalAccessError(error.getMessage());
            if (error instanceof NoSuchMethodException) result = new NoSuchMethodError(error.getMessage());
            if (error instanceof NoSuchFieldException) result = new NoSuchFieldError(error.getMessage());
            // The new error's cause is the original cause when one exists, otherwise the
            // reflective exception itself.
            result.initCause(error.getCause() == null ? error : error.getCause());
            return result;
        }

        /**
         * Throws the given Throwable unwrapped by the same unchecked cast trick as rethrow, so
         * failures from a linked target reach the caller unchanged.
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable error) throws T { throw (T) error; }
    }
}
