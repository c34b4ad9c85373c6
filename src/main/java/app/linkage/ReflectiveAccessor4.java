/*
 * Resolves dynamically linked call sites at run time and exposes a boolean and an int accessor
 * over objects. Packed long keys index two parallel tables. decodeIndex turns a pending entry into
 * descriptor text. resolveClass161, resolveField160 and resolveMethod140 turn that text into
 * Class, Field and Method objects and cache them in linkedTargets. bootstrap70 builds a
 * MutableCallSite whose first call runs bootstrapInvoke; that call builds a handle via
 * resolveHandle151 and rebinds the site to it. The nested LinkCell keeps the first linked handle,
 * call site or linkage failure per slot, so later calls reuse it.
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
 * Each construction builds both accessor fields, so it calls stringSite0 and stringSite1. Their
 * call sites are linked only on the first of those calls, and later calls reuse the cached site.
 */
public class ReflectiveAccessor4 extends AbstractBridge {

    /**
     * Built from the string returned by the slot-0 call site for these arguments and typed int;
     * indexOf reads through it.
     */
    private Accessor2 intAccessor = newTypedBinding(stringSite0(6295, 347742100163105L), true, int.class);
    /**
     * Uses the same scheme through the slot-2 call site, typed boolean; matches and store both go
     * through this binding.
     */
    private Accessor2 boolAccessor = newTypedBinding(stringSite1(6296, 347742100163105L), true, boolean.class);

    /**
     * Per-index cache. A String entry means not yet resolved; once looked up, it is replaced by
     * the resolved Class, Field or Method, which later lookups return directly.
     */
    private static final Object[] linkedTargets;
    /**
     * Holds the descriptor text per index. decodeIndex fills it from the pending string in
     * linkedTargets, or initTables sets it directly; a non-null entry makes decodeIndex skip
     * decoding.
     */
    private static final String[] classNames;

    public ReflectiveAccessor4() {
        super(AccessorKind.REFLECTIVE_ACCESSOR_4);
    }

    /**
     * Reads the boolean through boolAccessor, the same binding that store writes.
     */
    public boolean matches(Object object) {
        return boolAccessor.getBoolean(object);
    }

    /**
     * Scans only the methods declared by c, not inherited ones. A match needs an equal name, the
     * identical return type, exactly count parameters and each parameter type identical in order.
     * Returns the first match in getDeclaredMethods order, or null.
     */
    private static Method findMethod89(Class c, String name, Class returnType, int count, Class[] paramTypes) {
        Method[] methods = c.getDeclaredMethods();
        for (int i = 0; i < methods.length; i++) {
            if (methods[i].getName().equals(name) && methods[i].getReturnType() == returnType) {
                Class[] _paramTypes = methods[i].getParameterTypes();
                if (_paramTypes.length == count) {
                    boolean matched = true;
                    for (int j = 0; j < count; j++) {
                        if (_paramTypes[j] != paramTypes[j]) {
                            matched = false;
                            break;
                        }
                    }
                    if (matched) return methods[i];
                }
            }

        }
        return null;
    }

    /**
     * Linear scan of the fields declared by c; the name must be equal and the type identical.
     * Returns the first match or null.
     */
    private static Field findField90(Class c, String name, Class type) {
        Field[] fields = c.getDeclaredFields();
        for (int i = 0; i < fields.length; i++) {
            if (fields[i].getName().equals(name) && fields[i].getType() == type)
                return fields[i];
        }
        return null;
    }

    /**
     * Reads the int through intAccessor.
     */
    public int indexOf(Object object) {
        return intAccessor.getInt(object);
    }

    /**
     * Writes through the same boolean binding that matches reads.
     */
    public void store(Object object, boolean value) {
        boolAccessor.setBoolean(object, value);
    }

    private static MethodHandle resolveHandle151(
            final MethodHandles.Lookup lookup,
            final MutableCallSite callSite,
            String name,
            final MethodType mt,
            long key
    ) {
        // The first character of the name selects field or method access and its kind
        char type = name.charAt(0);
        Method method = null;
        Field field = null;
        MethodHandle handle = null;
        try {
            // Four leading characters select field access: getter, setter, static getter, static
            // setter, in the order tested below.
            if (type == '\u00dd' || type == '\u00d5' || type == '\u00cc' || type == 'O') {
                field = resolveField160(key);
                Class _class = field.getDeclaringClass();
                String _name = field.getName();
                Class _type = field.getType();
                if (type == '\u00dd') {
                    handle = lookup.findGetter(_class, _name, _type);
                } else if (type == '\u00d5') {
                    handle = lookup.findSetter(_class, _name, _type);
                } else if (type == '\u00cc') {
                    handle = lookup.findStaticGetter(_class, _name, _type);
                } else {
                    handle = lookup.findStaticSetter(_class, _name, _type);
                }
            } else {
                method = resolveMethod140(key);
                Class _class = method.getDeclaringClass();
                String _name = method.getName();
                // The lookup type is rebuilt from the resolved Method's own signature, so it
                // always matches the declaration exactly.
                MethodType _mt = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (type == '\u00cf') {
                    handle = lookup.findVirtual(_class, _name, _mt);
                } else if (type == '\u00d3') {
                    handle = lookup.findStatic(_class, _name, _mt);
                } else {
                    handle = lookup.findSpecial(_class, _name, _mt, _class);
                }
            }
            // The call site passes the key as its last argument, so the handle gains a matching
            // ignored long parameter. Example: a getter (Foo)int on a site typed (Foo,long)int has
            // parameterCount 2; a long dropped at position 1 gives (Foo,long)int.
            handle = MethodHandles.dropArguments(handle, mt.parameterCount() - 1, long.class);
            return handle;
        } catch (Exception e) {
            StringBuilder sb = new StringBuilder();
            sb.append(e.getClass().getName()).append(" : ")
                    .append((field != null) ? field.toString() : (method != null) ? method.toString() : " null ")
                    .append(" : ")
                    .append(e.toString());
            throw new RuntimeException(sb.toString());
        }
    }

    /**
     * Decodes the index, then returns the cached Class. If the entry is still a String, it loads
     * the class by the decoded name and caches it. A load failure becomes a RuntimeException
     * carrying only the exception's text.
     */
    private static Class resolveClass161(long key) {
        int index = decodeIndex(key);
        Object o = linkedTargets[index];
        Class result = null;
        try {
            if (o instanceof String) {
                result = Class.forName(classNames[index]);
                linkedTargets[index] = result;
                return result;
            }
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
        result = (Class) o;
        return result;
    }

    /**
     * The site starts out pointing at the invoker, with lookup, the site itself, name and type
     * bound as its first four arguments. The call arguments are gathered into one Object[], so the
     * first call runs the resolving invoker.
     */
    private static CallSite bootstrap70(
            final MethodHandles.Lookup lookup,
            String name,
            final MethodType mt
    ) {
        MutableCallSite callSite = new MutableCallSite(mt);
        try {
            MethodHandle target = MethodHandles.insertArguments(
                    invokerHandle1().asCollector(Object[].class, mt.parameterCount()),
                    0, lookup, callSite, name, mt
            );
            // The collector returns Object and takes Object parameters; the explicit cast restores
            // the site's exact type, which setTarget requires.
            target = MethodHandles.explicitCastArguments(target, mt);
            callSite.setTarget(target);
            return callSite;
        } catch (Exception e) {
            StringBuilder sb = new StringBuilder();
            sb.append("").append(" : ")
                    .append(name)
                    .append(" : ")
                    .append(mt.toString());
            throw new RuntimeException(sb.toString(), e);
        }
    }

    /**
     * The first call through a site lands here with every call argument in args.
     */
    private static Object bootstrapInvoke(
            final MethodHandles.Lookup lookup,
            final MutableCallSite callSite,
            String name,
            final MethodType mt,
            Object[] args
    ) {
        try {
            // The last argument must be the boxed long key, which is how the site passes it.
            long key = (Long) args[args.length - 1];
            MethodHandle handle = resolveHandle151(lookup, callSite, name, mt, key);
            // Rebinding before invoking means later calls go straight to the resolved handle.
            // Concurrent first calls may each resolve, and the last setTarget stands.
            callSite.setTarget(MethodHandles.explicitCastArguments(handle, mt));
            // Runs this first call now; args still includes the key, which the dropped long
            // parameter absorbs.
            return handle.asSpreader(Object[].class, args.length).invoke(args);
        } catch (Throwable throwable) {
            // Propagates the original throwable unchanged, checked or not.
            throw rethrow(throwable);
        }
    }

    /**
     * Searches depth-first: the interface's own declared fields first, then each superinterface
     * recursively in declaration order.
     */
    private static Field findFieldIn(Class c, String name, Class type) {
        Field field = findField90(c, name, type);
        if (field != null) return field;
        Class[] ifs = c.getInterfaces();
        if (ifs != null) {
            for (int i = 0; i < ifs.length; i++) {
                field = findFieldIn(ifs[i], name, type);
                if (field != null) return field;
            }
        }
        return null;
    }

    private static Method resolveMethod140(long key) {
        int index = decodeIndex(key);
        Object o = linkedTargets[index];
        if (o instanceof String) {
            // The descriptor is separated by '\b': owner key, method name, then one segment for
            // each parameter type and the return type, each ending in '\b'. Keys are base-36
            // longs.
            String type = classNames[index];
            int pos1 = type.indexOf('\b');
            Class _class = resolveClass161(Long.parseLong(type.substring(0, pos1), 36));
            int pos2 = type.indexOf('\b', pos1 + 1);
            String name = type.substring(pos1 + 1, pos2);
            int count = 0;
            int pos3 = pos2 + 1;
            // Counts the type segments after the name. Example: owner\bname\bK2\bK3\b gives count
            // 2, so one parameter of type K2 and a return type of K3.
            while ((pos3 = type.indexOf('\b', pos3)) > -1) {
                count++;
                pos3++;
            }
            Class[] paramTypes = new Class[count - 1];
            Class returnType = null;
            pos3 = pos2 + 1;
            // Each segment resolves to a class; all but the last become parameter types, and the
            // value left in returnType after the loop is the last one.
            for (int i = 0; i < count; i++) {
                pos2 = type.indexOf('\b', pos3);
                returnType = resolveClass161(Long.parseLong(type.substring(pos3, pos2), 36));
                if (i < count - 1) paramTypes[i] = returnType;
                pos3 = pos2 + 1;
            }
            int count2 = count - 1;
            Method result = null;
            Class current = _class;
            // The first pass walks the superclass chain, checking declared methods, and stops
            // after java.lang.Object.
            do {
                result = findMethod89(current, name, returnType, count2, paramTypes);
                if (result != null) {
                    linkedTargets[index] = result;
                    return result;
                }
                if (current.getName().equals("java.lang.Object"))
                    break;
                current = current.getSuperclass();

                // A null superclass occurs when the chain does not reach java.lang.Object, for
                // example from an interface. The pass then ends, and this call only resolves and
                // caches the entry for a fixed key.
                if (current == null) {
                    resolveClass161(279088771454227L);
                    break;
                }
            } while (true);
            // The second pass searches the interfaces of each class in the chain, with
            // findMethodIn going depth-first.
            Class[] ifs = null;
            current = _class;
            do {
                ifs = current.getInterfaces();
                if (ifs != null) {
                    for (int i = 0; i < ifs.length; i++) {
                        result = findMethodIn(ifs[i], name, returnType, count2, paramTypes);
                        if (result != null) {
                            linkedTargets[index] = result;
                            return result;
                        }
                    }
                }
                if (current.getName().equals("java.lang.Object"))
                    break;
                current = current.getSuperclass();

                // Here the walk continues from the class resolved for a fixed key, and it ends
                // only at a class named java.lang.Object.
                if (current == null) {
                    current = resolveClass161(279088771454227L);
                }
            } while (true);
            // No match in either pass gives a RuntimeException that spells out the owner, return
            // type, name and parameter types.
            StringBuffer sb = new StringBuffer();
            sb.append("NoSuchMethodException in ").append(_class.getName()).append(' ').append(returnType.getName()).append(' ').append(name).append('(');
            for (int i = 0; i < count2; i++) {
                sb.append(paramTypes[i].getName());
                if (i + 1 < count2) sb.append(", ");
            }
            sb.append(')');
            throw new RuntimeException(sb.toString());
        } else return (Method) o;
    }

    private static Field resolveField160(long key) {
        int index = decodeIndex(key);
        Object o = linkedTargets[index];
        if (o instanceof String) {
            // Field descriptors have three '\b'-separated parts: owner key, field name and type
            // key. The type key runs to the end of the string, with no trailing separator.
            String type = classNames[index];
            int pos1 = type.indexOf('\b');
            Class _class = resolveClass161(Long.parseLong(type.substring(0, pos1), 36));
            int pos2 = type.indexOf('\b', pos1 + 1);
            String name = type.substring(pos1 + 1, pos2);
            int i = pos2 + 1;
            Class returnType = resolveClass161(Long.parseLong(type.substring(i), 36));
            Field result = null;
            Class current = _class;
            // At each class, the declared fields are checked before its interface hierarchy, then
            // the walk moves to the superclass. The first hit is cached and returned.
            do {
                result = findField90(current, name, returnType);
                if (result != null) {
                    linkedTargets[index] = result;
                    return result;
                }
                Class[] ifs = current.getInterfaces();
                if (ifs != null) {
                    for (int j = 0; j < ifs.length; j++) {
                        result = findFieldIn(ifs[j], name, returnType);
                        if (result != null) {
                            linkedTargets[index] = result;
                            return result;
                        }
                    }
                }
                if (current.getName().equals("java.lang.Object"))
                    break;
                current = current.getSuperclass();
                // A null superclass here switches the walk to the class resolved for a fixed key,
                // as resolveMethod140 does.
                if (current == null) {
                    current = resolveClass161(279088771454227L);
                }
            } while (true);
            StringBuffer sb = new StringBuffer();
            sb.append("NoSuchFieldException in ").append(_class.getName()).append(' ').append(returnType.getName()).append(' ').append(name);
            throw new RuntimeException(sb.toString());
        } else return (Field) o;
    }

    /**
     * Checks methods declared by c, then recurses into each superinterface in declaration order;
     * the first match wins.
     */
    private static Method findMethodIn(Class c, String name, Class returnType, int count, Class[] paramTypes) {
        Method m = findMethod89(c, name, returnType, count, paramTypes);
        if (m != null) return m;
        Class[] ifs = c.getInterfaces();
        if (ifs != null) {
            for (int i = 0; i < ifs.length; i++) {
                m = findMethodIn(ifs[i], name, returnType, count, paramTypes);
                if (m != null) return m;
            }
        }
        return null;
    }

    /**
     * Seeds the tables. String entries await decoding and loading, while index 1 already holds a
     * resolved Class, so resolveClass161 returns it without loading.
     */
    private static void initTables() {
        linkedTargets[0] = "";
        linkedTargets[1] = int.class;
        classNames[1] = "java/lang/Integer";
        linkedTargets[2] = "";
        linkedTargets[3] = "";
        linkedTargets[4] = "";

    }

    /**
     * The index comes from the top bits of the key. On the first use of a pending entry, the
     * entry's string is transformed with shifts taken from the key's lower bits, and the result is
     * stored in classNames.
     */
    private static int decodeIndex(long key) {
        // key >>> 46 keeps the top 18 bits. The result must be below the table length of 5, or the
        // array access throws.
        int salt = ((int) (key >>> 46));
        // Each entry is decoded at most once, because a stored name, or an entry no longer holding
        // a String, returns the index at once.
        if (classNames[salt] != null)
            return salt;
        if (!(linkedTargets[salt] instanceof String))
            return salt;
        int hash, base, value, seed = 0;
        // Bits 42 to 47 pick a fixed seed from a 64-entry table.
        switch ((int) ((key >>> 42) & 0x3f)) {
            case 0: {
                seed = 34;
                break;
            }
            case 1: {
                seed = 27;
                break;
            }
            case 2: {
                seed = 31;
                break;
            }
            case 3: {
                seed = 48;
                break;
            }
            case 4: {
                seed = 42;
                break;
            }
            case 5: {
                seed = 43;
                break;
            }
            case 6: {
                seed = 7;
                break;
            }
            case 7: {
                seed = 21;
                break;
            }
            case 8: {
                seed = 59;
                break;
            }
            case 9: {
                seed = 44;
                break;
            }
            case 10: {
                seed = 55;
                break;
            }
            case 11: {
                seed = 2;
                break;
            }
            case 12: {
                seed = 8;
                break;
            }
            case 13: {
                seed = 35;
                break;
            }
            case 14: {
                seed = 52;
                break;
            }
            case 15: {
                seed = 19;
                break;
            }
            case 16: {
                seed = 28;
                break;
            }
            case 17: {
                seed = 5;
                break;
            }
            case 18: {
                seed = 24;
                break;
            }
            case 19: {
                seed = 14;
                break;
            }
            case 20: {
                seed = 53;
                break;
            }
            case 21: {
                seed = 23;
                break;
            }
            case 22: {
                seed = 3;
                break;
            }
            case 23: {
                seed = 38;
                break;
            }
            case 24: {
                seed = 29;
                break;
            }
            case 25: {
                seed = 6;
                break;
            }
            case 26: {
                seed = 10;
                break;
            }
            case 27: {
                seed = 37;
                break;
            }
            case 28: {
                seed = 22;
                break;
            }
            case 29: {
                seed = 1;
                break;
            }
            case 30: {
                seed = 30;
                break;
            }
            case 31: {
                seed = 12;
                break;
            }
            case 32: {
                seed = 41;
                break;
            }
            case 33: {
                seed = 20;
                break;
            }
            case 34: {
                seed = 0;
                break;
            }
            case 35: {
                seed = 54;
                break;
            }
            case 36: {
                seed = 50;
                break;
            }
            case 37: {
                seed = 16;
                break;
            }
            case 38: {
                seed = 33;
                break;
            }
            case 39: {
                seed = 18;
                break;
            }
            case 40: {
                seed = 32;
                break;
            }
            case 41: {
                seed = 51;
                break;
            }
            case 42: {
                seed = 57;
                break;
            }
            case 43: {
                seed = 13;
                break;
            }
            case 44: {
                seed = 58;
                break;
            }
            case 45: {
                seed = 56;
                break;
            }
            case 46: {
                seed = 46;
                break;
            }
            case 47: {
                seed = 15;
                break;
            }
            case 48: {
                seed = 4;
                break;
            }
            case 49: {
                seed = 11;
                break;
            }
            case 50: {
                seed = 45;
                break;
            }
            case 51: {
                seed = 47;
                break;
            }
            case 52: {
                seed = 9;
                break;
            }
            case 53: {
                seed = 62;
                break;
            }
            case 54: {
                seed = 49;
                break;
            }
            case 55: {
                seed = 40;
                break;
            }
            case 56: {
                seed = 39;
                break;
            }
            case 57: {
                seed = 25;
                break;
            }
            case 58: {
                seed = 61;
                break;
            }
            case 59: {
                seed = 26;
                break;
            }
            case 60: {
                seed = 63;
                break;
            }
            case 61: {
                seed = 36;
                break;
            }
            case 62: {
                seed = 17;
                break;
            }
            default: {
                seed = 60;
                break;
            }
        }
        hash = seed;
        int[] shift = new int[6];
        base = hash;
        // Six 7-bit groups, taken from bit 35 downward, each give one shift: the group minus the
        // seed, modulo 128. Example: a group of 3 and a seed of 10 give -7, which becomes 121.
        for (int i = 0; i < 6; i++) {
            value = (int) ((key >>> (7 * (5 - i))) & (0x7f)) - base;
            if (value < 0)
                value += 0x80;

            shift[i] = value;
        }
        // XORs the characters with the six shifts in rotation: character 0 with shift 0, character
        // 6 with shift 0 again.
        char[] c = ((String) linkedTargets[salt]).toCharArray();
        for (int i = 0; i < c.length; i++) {
            int s = shift[i % shift.length];
            // A zero shift ends the transform early, so the remaining characters keep their
            // values.
            if (s == 0)
                break;

            c[i] = (char) (c[i] ^ s);
        }
        classNames[salt] = new String(c);
        return salt;
    }

    /**
     * The unchecked cast lets a checked throwable escape without a throws clause. The return type
     * exists only so callers can write throw.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable cause) throws T {
        throw (T) cause;
    }

    static {
        // Both tables share one length, because decodeIndex uses the same index into each.
        linkedTargets = new Object[5];
        classNames = new String[5];
        initTables();
    }

    /**
     * Caches one linked value per slot, or the LinkageError from linking it. Slots used: 0 and 2
     * for call sites, 1 for the bootstrap handle, 3 for the invoker handle.
     */
    private static final class LinkCell {
        static final AtomicReferenceArray<LinkCell> cells =
                new AtomicReferenceArray<LinkCell>(4);

        final Object value;
        final LinkageError error;

        LinkCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static LinkCell keep(int slot, Object value, LinkageError error) {
            // The compare-and-set installs a cell only into an empty slot. Returning the slot's
            // content makes concurrent first linkers agree, and it keeps a later failure from
            // replacing a stored result.
            cells.compareAndSet(slot, null, new LinkCell(value, error));
            return cells.get(slot);
        }

        /**
         * Any non-Error failure, including the type checks below, is wrapped in
         * BootstrapMethodError, while Errors pass through unchanged.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object value = bootstrap.invokeWithArguments(arguments);
                if (!(value instanceof CallSite))
                    throw new ClassCastException();

                CallSite site = (CallSite) value;
                // arguments[2] is the expected MethodType, so the site's target must have exactly
                // that type.
                if (!site.getTarget().type().equals(arguments[2]))
                    throw new WrongMethodTypeException();

                return value;
            } catch (Error error) {
                throw error;
            } catch (Throwable cause) {
                throw new BootstrapMethodError(cause);
            }
        }

        /**
         * The bootstrap must take at least two parameters, with a Lookup first. Its result is run
         * through an identity handle for the class in arguments[2], which converts it to that type
         * or fails.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                MethodType bootstrapType = bootstrap.type();
                if (bootstrapType.parameterCount() < 2 || bootstrapType.parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();

                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable cause) {
                throw new BootstrapMethodError(cause);
            }
        }

        /**
         * Once a cell records a failure, every later call to get throws that same error.
         */
        Object get() {
            if (error != null)
                throw error;

            return value;
        }

        /**
         * Maps reflective failures to the matching LinkageError. A wrapped LinkageError is
         * returned as is. Otherwise the tests below override each other, and
         * IncompatibleClassChangeError is the fallback.
         */
        static LinkageError failure(ReflectiveOperationException cause) {
            if (cause.getCause() instanceof LinkageError)
                return (LinkageError) cause.getCause();

            LinkageError error = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException)
                error = new IllegalAccessError(cause.getMessage());

            if (cause instanceof NoSuchMethodException)
                error = new NoSuchMethodError(cause.getMessage());

            if (cause instanceof NoSuchFieldException)
                error = new NoSuchFieldError(cause.getMessage());

            // The error's cause is the underlying cause when there is one, otherwise the
            // reflective exception itself.
            error.initCause(cause.getCause() == null ? cause : cause.getCause());
            return error;
        }

        /**
         * Throws the given throwable unchanged, as rethrow does.
         */
        static <T extends Throwable> RuntimeException pass(Throwable cause) throws T {
            throw (T) cause;
        }
    }

    /**
     * Links slot 0 on first use from the bootstrap handle, a fresh lookup and the (int,long)String
     * type, then calls the site's current target.
     */
    private static String stringSite0(int arg0, long arg1) {
        Object value;
        LinkCell cell = LinkCell.cells.get(0);
        try {
            if (cell == null) {
                cell = LinkCell.keep(0, LinkCell.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringType()), null);
            }

            value = cell.get();
        } catch (LinkageError error) {
            cell = LinkCell.keep(0, null, error);
            value = cell.get();
        }

        try {
            // invokeExact requires exactly (int,long)String, which is the type site() has already
            // checked.
            return (String) ((CallSite) value).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable throwable) {
            throw LinkCell.pass(throwable);
        }
    }

    /**
     * Resolves a static method of this class with the bootstrap type once, caching the handle or
     * the failure in slot 1.
     */
    private static MethodHandle bootstrapHandle0() {
        Object value;
        LinkCell cell = LinkCell.cells.get(1);
        try {
            if (cell == null) {
                cell = LinkCell.keep(1, MethodHandles.lookup().findStatic(ReflectiveAccessor4.class, "", bootstrapType0()), null);
            }

            value = cell.get();
        } catch (ReflectiveOperationException error) {
            cell = LinkCell.keep(1, null, LinkCell.failure(error));
            value = cell.get();
        } catch (LinkageError error) {
            cell = LinkCell.keep(1, null, error);
            value = cell.get();
        }

        return (MethodHandle) value;
    }

    /**
     * Parameters are lookup, name and site type, returning the CallSite, the shape bootstrap70
     * has.
     */
    private static MethodType bootstrapType0() {
        Class<?>[] parameters = {
                MethodHandles.Lookup.class,
                String.class,
                MethodType.class
        };
        return MethodType.methodType(CallSite.class, parameters);
    }

    /**
     * The site type (int,long)String shared by both string call sites.
     */
    private static MethodType stringType() {
        Class<?>[] parameters = {
                int.class,
                long.class
        };
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same as stringSite0, but linking and caching its own site in slot 2.
     */
    private static String stringSite1(int arg0, long arg1) {
        Object value;
        LinkCell cell = LinkCell.cells.get(2);
        try {
            if (cell == null) {
                cell = LinkCell.keep(2, LinkCell.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringType()), null);
            }

            value = cell.get();
        } catch (LinkageError error) {
            cell = LinkCell.keep(2, null, error);
            value = cell.get();
        }

        try {
            return (String) ((CallSite) value).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable throwable) {
            throw LinkCell.pass(throwable);
        }
    }

    /**
     * Resolves the invoker for bootstrap70 once, caching the handle or the failure in slot 3.
     */
    private static MethodHandle invokerHandle1() {
        Object value;
        LinkCell cell = LinkCell.cells.get(3);
        try {
            if (cell == null) {
                cell = LinkCell.keep(3, MethodHandles.lookup().findStatic(ReflectiveAccessor4.class, "", invokerType()), null);
            }

            value = cell.get();
        } catch (ReflectiveOperationException error) {
            cell = LinkCell.keep(3, null, LinkCell.failure(error));
            value = cell.get();
        } catch (LinkageError error) {
            cell = LinkCell.keep(3, null, error);
            value = cell.get();
        }

        return (MethodHandle) value;
    }

    /**
     * Matches bootstrapInvoke's shape: four bound linking arguments, then the collected call
     * arguments, returning Object.
     */
    private static MethodType invokerType() {
        Class<?>[] parameters = {
                MethodHandles.Lookup.class,
                MutableCallSite.class,
                String.class,
                MethodType.class,
                Object[].class
        };
        return MethodType.methodType(Object.class, parameters);
    }
}
