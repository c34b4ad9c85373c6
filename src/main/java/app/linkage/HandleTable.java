/*
 * Turns packed long ids into reflective members and then into method handles installed on mutable
 * call sites, with two public accessors built on top. A site made by bootstrap first sends its
 * arguments through invokeBootstrap. That method reads the trailing id and resolves a Field or
 * Method through decodeIndex and the resolve helpers. It then retargets the site to a direct
 * handle, so that later calls skip the lookup. The shared static arrays slots and names act as a
 * lazily filled cache. CallSiteLinkage keeps the first linked value, or the first error, for each
 * of its four cells.
 */
package app.linkage;

import com.google.common.collect.ImmutableMap;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class HandleTable extends AbstractBridge {

    /**
     * Instance initializers run after super(Constants.ownerType) returns, so each binding is
     * created per instance from a label produced by a linked string site; the two fields differ in
     * site, slot argument and declared result type.
     */
    private final CallSiteHolder invoker = newVarargsBinding(firstStringSite(255, 316813961487837L), true, Constants.valueType, new Class[0]);
    private final CallSiteHolder mapInvoker = newVarargsBinding(secondStringSite(256, 316813961487837L), true, ImmutableMap.class, new Class[0]);

    public HandleTable() {
        super(Constants.ownerType);
    }

    private static String label;

    /**
     * Each entry starts as a String, or as a Class already stored by initTables, and is replaced
     * by the resolved Class, Field or Method on first use; an id whose slot index is 5 or more
     * fails with an array index error.
     */
    private static final Object[] slots = new Object[5];

    /**
     * Holds the decoded text for each slot, written once by decodeIndex; a non-null entry makes
     * decodeIndex return at once.
     */
    private static final String[] names = new String[5];

    static {
        initTables();
        // Leaves label non-null after class initialization, until a caller passes null to
        // setLabel.
        if (getLabel() == null) {
            setLabel("");
        }
    }

    /**
     * Matches by name, return type, arity and each parameter type in turn, comparing Class objects
     * by identity, so a subtype or a boxed type is not a match. With arity 0 the inner loop
     * returns at once. Only members declared on holder itself are scanned; callers walk
     * supertypes.
     */
    private static Method findDeclaredMethod(Class holder, String name, Class result, int arity,
                                             Class[] params) {
        Method[] list = holder.getDeclaredMethods();
        for (int i = 0; i < list.length; i++) {
            Method method = list[i];
            if (!method.getName().equals(name)) continue;
            if (method.getReturnType() != result) continue;
            Class[] p2 = method.getParameterTypes();
            if (p2.length != arity) continue;
            // The loop returns once every parameter has matched and moves on to the next candidate
            // at the first mismatch.
            for (int a = 0; ; a++) {
                if (a >= arity) return method;
                if (p2[a] != params[a]) break;
            }
        }
        return null;
    }

    /**
     * Needs an exact name and an identical field type; inherited fields are left to the callers.
     */
    private static Field findDeclaredField(Class holder, String name, Class result) {
        Field[] list = holder.getDeclaredFields();
        for (int i = 0; i < list.length; i++) {
            Field field = list[i];
            if (field.getName().equals(name) && field.getType() == result) {
                return field;
            }
        }

        return null;
    }

    /**
     * Passes p and an empty argument array to the binding built for invoker; the result is
     * whatever that binding returns.
     */
    public Object invoke(Object p) {
        return this.invoker.invokeGeneric(p, new Object[0]);
    }

    /**
     * Same as invoke but through the map binding, with the result cast to ImmutableMap; a
     * different result type fails here with ClassCastException.
     */
    public ImmutableMap getMap(Object p) {
        return (ImmutableMap)this.mapInvoker.invokeGeneric(p, new Object[0]);
    }

    // The first character of mode selects the kind of member handle to build.
    private static MethodHandle makeHandle(MethodHandles.Lookup lookup, MutableCallSite site,
                                           String mode, MethodType type, long id) {
        Method method = null;
        Field field = null;

        try {
            MethodHandle entry;
            if (mode.charAt(0) == 'G'
                    || mode.charAt(0) == 'v'
                    || mode.charAt(0) == 'N'
                    || mode.charAt(0) == '\u00e6') {
                field = resolveField(id);
                Class holder = field.getDeclaringClass();
                String name = field.getName();
                Class result = field.getType();
                if (mode.charAt(0) == 'G') {
                    entry = lookup.findGetter(holder, name, result);
                } else if (mode.charAt(0) == 'v') {
                    entry = lookup.findSetter(holder, name, result);
                } else if (mode.charAt(0) == 'N') {
                    entry = lookup.findStaticGetter(holder, name, result);
                } else {
                    entry = lookup.findStaticSetter(holder, name, result);
                }
            } else {
                method = resolveMethod(id);
                Class holder = method.getDeclaringClass();
                String name = method.getName();
                MethodType entryType = MethodType.methodType(method.getReturnType(),
                        method.getParameterTypes());
                if (mode.charAt(0) == '\u00ce') {
                    entry = lookup.findVirtual(holder, name, entryType);
                } else if (mode.charAt(0) == '\u00c1') {
                    entry = lookup.findStatic(holder, name, entryType);
                } else {
                    entry = lookup.findSpecial(holder, name, entryType, holder);
                }
            }
            // Call sites pass the id as a trailing long that the member itself does not take, so a
            // dropped long parameter is added at the last position. Example: a getter of type
            // (Holder)T with site type (Object,long)Object becomes (Holder,long)T, which the
            // caller then casts to the site type.
            entry = MethodHandles.dropArguments(entry, type.parameterCount() - 1, long.class);
            return entry;
        } catch (Exception e) {
            StringBuilder message = new StringBuilder();
            message.append(e.getClass().getName()).append(" : ");
            message.append(field != null ? field.toString() : method != null ? method.toString()
                    : " null ");
            message.append(" : ").append(e.toString());
            throw new RuntimeException(message.toString());
        }
    }

    /**
     * The site starts on a generic path with the site type, for example (Object,long)Object.
     * asCollector packs all n call arguments into one Object[], insertArguments binds lookup,
     * site, mode and type in front, and explicitCastArguments adapts the result back to the exact
     * site type so that the site accepts the target.
     */
    private static CallSite bootstrap(MethodHandles.Lookup lookup, String mode, MethodType type) {
        MutableCallSite site = new MutableCallSite(type);

        try {
            site.setTarget(MethodHandles.explicitCastArguments(MethodHandles
                    .insertArguments(invokerHandle().asCollector(Object[].class,
                            type.parameterCount()), 0, new Object[]{lookup, site, mode, type}),
                    type));
            return site;
        } catch (Exception e) {
            StringBuilder message = new StringBuilder();
            message.append("");
            message.append(" : ");
            message.append(mode);
            message.append(" : ");
            message.append(type.toString());
            throw new RuntimeException(message.toString(), e);
        }
    }

    public static void setLabel(String l) {
        label = l;
    }

    /**
     * Runs only on a site's first call, or again if a race let two calls through before the
     * retarget. The id must be a Long in the last slot of args. The site is retargeted before this
     * call is finished, so later calls go straight to the member. The current call is then
     * completed by spreading args over the new handle.
     */
    private static Object invokeBootstrap(MethodHandles.Lookup lookup, MutableCallSite callSite,
                                          String mode, MethodType type, Object[] args) {
        try {
            long id = ((Long)args[args.length - 1]).longValue();
            MethodHandle handle = makeHandle(lookup, callSite, mode, type, id);
            callSite.setTarget(MethodHandles.explicitCastArguments(handle, type));
            return handle.asSpreader(Object[].class, args.length).invoke(args);
        } catch (Throwable e) {
            // Any failure reaches the caller unchanged, including checked exceptions, because
            // rethrow throws it without wrapping.
            throw rethrow(e);
        }
    }

    public static String getLabel() {
        return label;
    }

    // Decodes the slot named by the packed id into names[] once and returns the slot index.
    private static int decodeIndex(long id) {
        int i = (int)(id >>> 46);
        if (names[i] != null) return i;
        Object value = slots[i];
        // Slots already holding a Class, Field or Method need no text.
        if (!(value instanceof String)) return i;
        int offset;
        switch ((int)(id >>> 42 & 0x3fL)) {
            case 0:
                offset = 41;
                break;
            case 1:
                offset = 63;
                break;
            case 2:
                offset = 24;
                break;
            case 3:
                offset = 51;
                break;
            case 4:
                offset = 2;
                break;
            case 5:
                offset = 35;
                break;
            case 6:
                offset = 29;
                break;
            case 7:
                offset = 9;
                break;
            case 8:
                offset = 6;
                break;
            case 9:
                offset = 11;
                break;
            case 10:
                offset = 58;
                break;
            case 11:
                offset = 38;
                break;
            case 12:
                offset = 3;
                break;
            case 13:
                offset = 31;
                break;
            case 14:
                offset = 59;
                break;
            case 15:
                offset = 37;
                break;
            case 16:
                offset = 50;
                break;
            case 17:
                offset = 40;
                break;
            case 18:
                offset = 27;
                break;
            case 19:
                offset = 34;
                break;
            case 20:
                offset = 8;
                break;
            case 21:
                offset = 47;
                break;
            case 22:
                offset = 49;
                break;
            case 23:
                offset = 14;
                break;
            case 24:
                offset = 17;
                break;
            case 25:
                offset = 53;
                break;
            case 26:
                offset = 28;
                break;
            case 27:
                offset = 22;
                break;
            case 28:
                offset = 1;
                break;
            case 29:
                offset = 7;
                break;
            case 30:
                offset = 44;
                break;
            case 31:
                offset = 36;
                break;
            case 32:
                offset = 30;
                break;
            case 33:
                offset = 32;
                break;
            case 34:
                offset = 13;
                break;
            case 35:
                offset = 62;
                break;
            case 36:
                offset = 61;
                break;
            case 37:
                offset = 16;
                break;
            case 38:
                offset = 48;
                break;
            case 39:
                offset = 57;
                break;
            case 40:
                offset = 46;
                break;
            case 41:
                offset = 26;
                break;
            case 42:
                offset = 60;
                break;
            case 43:
                offset = 52;
                break;
            case 44:
                offset = 18;
                break;
            case 45:
                offset = 54;
                break;
            case 46:
                offset = 43;
                break;
            case 47:
                offset = 5;
                break;
            case 48:
                offset = 0;
                break;
            case 49:
                offset = 12;
                break;
            case 50:
                offset = 23;
                break;
            case 51:
                offset = 20;
                break;
            case 52:
                offset = 55;
                break;
            case 53:
                offset = 21;
                break;
            case 54:
                offset = 10;
                break;
            case 55:
                offset = 19;
                break;
            case 56:
                offset = 15;
                break;
            case 57:
                offset = 45;
                break;
            case 58:
                offset = 56;
                break;
            case 59:
                offset = 33;
                break;
            case 60:
                offset = 25;
                break;
            case 61:
                offset = 42;
                break;
            case 62:
                offset = 39;
                break;
            default:
                offset = 4;
                break;
        }
        // Each group has the offset subtracted and is wrapped into 0..127. Example: a group of 10
        // with offset 41 gives -31, then -31 + 128 = 97. A group of 50 with offset 9 stays at 41.
        int keyLen = 6;
        int mask = 127;
        int[] key = new int[keyLen];
        for (int k = 0; k < keyLen; k++) {
            int shift = 7 * (keyLen - k - 1);
            key[k] = (int)(id >>> shift & mask) - offset;
            if (key[k] < 0) key[k] += mask + 1;
        }
        char[] chars = ((String)value).toCharArray();
        // Characters are XORed in turn with the key entries, cycling every six characters. The
        // pass stops at the first zero key entry, so the characters from that point on are kept as
        // they are.
        for (int k = 0; k < chars.length; k++) {
            int mod = key[k % key.length];
            if (mod == 0) break;
            chars[k] ^= mod;
        }
        names[i] = new String(chars);
        return i;
    }

    /**
     * A slot's decoded text has the form holder id, a \b separator, field name, another separator,
     * type id. Both ids are base-36 longs that are themselves resolved as classes; for example
     * "1z" parses to 71.
     */
    private static Field resolveField(long key) {
        int index = decodeIndex(key);
        Object value = slots[index];
        if (value instanceof String) {
            String packed = names[index];
            int sep = packed.indexOf('\b');
            Class holder = resolveClass(Long.parseLong(packed.substring(0, sep), 36));
            sep++;
            int next = packed.indexOf('\b', sep);
            String name = packed.substring(sep, next);
            next++;
            Class result = resolveClass(Long.parseLong(packed.substring(next), 36));
            Class h = holder;
            // The search covers the class's own fields, then each interface tree through
            // findField, then the superclass, and repeats. Reaching java.lang.Object ends it with
            // a RuntimeException naming holder, type and field.
            while (true) {
                Field f = findDeclaredField(h, name, result);
                if (f != null) {
                    // The Field replaces the slot text, so later calls skip both the parse and the
                    // search.
                    slots[index] = f;
                    return f;
                }
                Class[] interfaces = h.getInterfaces();
                if (interfaces != null) {
                    for (int j = 0; j < interfaces.length; j++) {
                        f = findField(interfaces[j], name, result);
                        if (f != null) {
                            slots[index] = f;
                            return f;
                        }
                    }
                }
                if (h.getName().equals("java.lang.Object")) {
                    StringBuffer msg = new StringBuffer();
                    msg.append("NoSuchFieldException in ").append(holder.getName());
                    msg.append(' ').append(result.getName());
                    msg.append(' ').append(name);
                    throw new RuntimeException(msg.toString());
                }
                h = h.getSuperclass();
                // With no superclass left, as for an interface, the walk goes on from the class
                // resolved from a fixed id.
                if (h == null) {
                    h = resolveClass(215354523001636L);
                }
            }
        }
        return (Field)value;
    }

    /**
     * The method text is holder id, name, then one or more type ids, each closed by \b. Every type
     * id except the last is a parameter type, and the last is the return type.
     */
    private static Method resolveMethod(long key) {
        int index = decodeIndex(key);
        Object value = slots[index];
        if (value instanceof String) {
            String packed = names[index];
            int sep = packed.indexOf('\b');
            Class holder = resolveClass(Long.parseLong(packed.substring(0, sep), 36));
            sep++;
            int next = packed.indexOf('\b', sep);
            String name = packed.substring(sep, next);
            // Counts the type entries after the name; the last one is the return type.
            int types = -1;
            int pos = next;
            // Counts the \b separators after the name. Example: holder\bname\ba\bb\br\b gives
            // types = 3, so count = 2, argTypes = [a, b] and result = r. A type entry with no
            // closing \b would make substring fail with end = -1.
            do {
                types++;
                pos++;
            } while ((pos = packed.indexOf('\b', pos)) > -1);
            int count = types - 1;
            Class[] argTypes = new Class[count];
            Class result = null;
            int start = next + 1;
            for (int k = 0; k < types; k++) {
                int end = packed.indexOf('\b', start);
                result = resolveClass(Long.parseLong(packed.substring(start, end), 36));
                if (k < count) {
                    argTypes[k] = result;
                }
                start = end + 1;
            }

            Class h = holder;
            // The first pass checks declared methods along the superclass chain only. It stops at
            // java.lang.Object or when the chain runs out.
            while (true) {
                Method m = findDeclaredMethod(h, name, result, count, argTypes);
                if (m != null) {
                    slots[index] = m;
                    return m;
                }
                if (h.getName().equals("java.lang.Object")) break;
                if ((h = h.getSuperclass()) == null) {
                    resolveClass(215354523001636L);
                    break;
                }
            }

            // The second pass walks the same chain again and searches each class's interfaces
            // recursively through findMethod. The first match is cached in the slot.
            h = holder;
            while (true) {
                Class[] interfaces = h.getInterfaces();
                if (interfaces != null) {
                    for (int j = 0; j < interfaces.length; j++) {
                        Method m = findMethod(interfaces[j], name, result, count, argTypes);
                        if (m != null) {
                            slots[index] = m;
                            return m;
                        }
                    }
                }
                if (h.getName().equals("java.lang.Object")) break;
                if ((h = h.getSuperclass()) == null) {
                    h = resolveClass(215354523001636L);
                }
            }
            // Gets here only when the second pass reaches java.lang.Object with no match, so the
            // message lists the holder, return type, name and parameter types.
            StringBuffer msg = new StringBuffer();
            msg.append("NoSuchMethodException in ").append(holder.getName());
            msg.append(' ').append(result.getName());
            msg.append(' ').append(name).append('(');
            for (int j = 0; j < count; j++) {
                msg.append(argTypes[j].getName());
                if (j + 1 < count) {
                    msg.append(", ");
                }
            }
            msg.append(')');
            throw new RuntimeException(msg.toString());
        }
        return (Method)value;
    }

    /**
     * Depth-first over holder and then its superinterfaces, in declaration order; the first match
     * wins.
     */
    private static Field findField(Class holder, String name, Class result) {
        Field field = findDeclaredField(holder, name, result);
        if (field != null) return field;
        Class[] interfaces = holder.getInterfaces();
        if (interfaces == null) return null;
        for (int i = 0; i < interfaces.length; i++) {
            field = findField(interfaces[i], name, result);
            if (field != null) return field;
        }
        return null;
    }

    /**
     * Same depth-first interface search as findField, with the exact-signature rules of
     * findDeclaredMethod.
     */
    private static Method findMethod(Class holder, String name, Class result, int arity,
                                     Class[] params) {
        Method method = findDeclaredMethod(holder, name, result, arity, params);
        if (method != null) return method;
        Class[] interfaces = holder.getInterfaces();
        if (interfaces == null) return null;
        for (int i = 0; i < interfaces.length; i++) {
            method = findMethod(interfaces[i], name, result, arity, params);
            if (method != null) return method;
        }
        return null;
    }

    /**
     * Slot 1 starts as the primitive int class and names[1] is already set, so decodeIndex returns
     * at once for it and resolveClass gives back Integer.TYPE without calling Class.forName.
     */
    private static void initTables() {
        slots[0] = "";
        slots[1] = Integer.TYPE;
        names[1] = "java/lang/Integer";
        slots[2] = "";
        slots[3] = "";
        slots[4] = "";
    }

    /**
     * A slot that still holds text is loaded with Class.forName using the decoded name, and the
     * Class then replaces the text. Any load failure becomes a RuntimeException that carries only
     * the message text.
     */
    private static Class resolveClass(long id) {
        int index = decodeIndex(id);
        Object value = slots[index];
        try {
            if (value instanceof String) {
                Class ret = Class.forName(names[index]);
                slots[index] = ret;
                return ret;
            }
        } catch (Exception x) {
            throw new RuntimeException(x.toString());
        }
        return (Class)value;
    }

    /**
     * The generic throw lets a checked Throwable leave without being declared. The
     * RuntimeException return type lets callers write throw rethrow(e) so the compiler sees the
     * branch end.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable x) throws T {
        throw (T)x;
    }

    /**
     * Cell 0 holds the linked site, or the LinkageError from linking it, so that work is done at
     * most once. invokeExact needs the exact type (int,long)String, which the cast and the int and
     * long arguments supply.
     */
    private static String firstStringSite(int index, long args) {
        HandleTable.CallSiteLinkage phase = CallSiteLinkage.cells.get(0);
        if (phase == null) try {
            phase = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
        } catch (LinkageError error) {
            phase = CallSiteLinkage.keep(0, null, error);
        }

        try {
            // get rethrows a stored LinkageError on every call. Anything thrown by the target is
            // passed on unchanged by pass.
            return (String) ((CallSite) phase.get()).getTarget().invokeExact(index, args);
        } catch (Throwable x) {
            throw CallSiteLinkage.pass(x);
        }
    }

    /**
     * Cell 1 caches the handle, found with findStatic on this class and the bootstrap type. A
     * reflective lookup failure is turned into the matching LinkageError by failure and stored, so
     * every later call throws the same error.
     */
    private static MethodHandle bootstrapHandle() {
        HandleTable.CallSiteLinkage phase = CallSiteLinkage.cells.get(1);
        if (phase == null) try {
            phase = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(HandleTable.class, "", bootstrapType()), null);
        } catch (ReflectiveOperationException error) {
            phase = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
        } catch (LinkageError error) {
            phase = CallSiteLinkage.keep(1, null, error);
        }

        return (MethodHandle) phase.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class);
    }

    private static MethodType stringType() {
        return MethodType.methodType(String.class, int.class, long.class);
    }

    /**
     * Works like firstStringSite but uses cell 2, so the two string sites are linked and cached
     * apart.
     */
    private static String secondStringSite(int index, long args) {
        HandleTable.CallSiteLinkage phase = CallSiteLinkage.cells.get(2);
        if (phase == null) try {
            phase = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
        } catch (LinkageError error) {
            phase = CallSiteLinkage.keep(2, null, error);
        }

        try {
            return (String) ((CallSite) phase.get()).getTarget().invokeExact(index, args);
        } catch (Throwable x) {
            throw CallSiteLinkage.pass(x);
        }
    }

    /**
     * Cell 3 caches the handle that bootstrap places in front of each new site. Its type must
     * match invokerType so the collector and insertArguments steps line up.
     */
    private static MethodHandle invokerHandle() {
        HandleTable.CallSiteLinkage phase = CallSiteLinkage.cells.get(3);
        if (phase == null) try {
            phase = CallSiteLinkage.keep(3, MethodHandles.lookup().findStatic(HandleTable.class, "", invokerType()), null);
        } catch (ReflectiveOperationException error) {
            phase = CallSiteLinkage.keep(3, null, CallSiteLinkage.failure(error));
        } catch (LinkageError error) {
            phase = CallSiteLinkage.keep(3, null, error);
        }

        return (MethodHandle) phase.get();
    }

    private static MethodType invokerType() {
        return MethodType.methodType(Object.class, MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class);
    }

    /**
     * Cells 0 to 3 hold the first string site, the bootstrap handle, the second string site and
     * the invoker handle; each entry holds a value or an error, never both.
     */
    private static final class CallSiteLinkage {
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(4);

        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet only writes while the cell is null, so the first result wins. Racing
         * callers get the winner's entry back from cells.get, even if their own attempt gave a
         * different value or error.
         */
        static CallSiteLinkage keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new CallSiteLinkage(value, error));
            return cells.get(index);
        }

        Object get() {
            if (error != null) throw error;
            return value;
        }

        /**
         * parameters must be the lookup, the name and the expected MethodType in that order. A
         * result that is not a CallSite, or whose target type differs from parameters[2], is
         * rejected. Errors pass through as they are; any other throwable is wrapped in
         * BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... parameters) {
            try {
                Object site = bootstrap.invokeWithArguments(parameters);
                if (!(site instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite)site).getTarget().type().equals(parameters[2])) throw new WrongMethodTypeException();
                return site;
            } catch (Error error) {
                throw error;
            } catch (Throwable x) {
                throw new BootstrapMethodError(x);
            }
        }

        /**
         * A bootstrap with fewer than two parameters, or whose first one is not a Lookup, is
         * rejected before it runs. The identity handle casts the returned value to the class in
         * parameters[2].
         */
        static Object constant(MethodHandle bootstrap, Object... parameters) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
                Object value = bootstrap.invokeWithArguments(parameters);
                return MethodHandles.identity((Class<?>)parameters[2]).invoke(value);
            } catch (Error error) {
                throw error;
            } catch (Throwable x) {
                throw new BootstrapMethodError(x);
            }
        }

        /**
         * A LinkageError cause is returned as is. Otherwise the error starts as
         * IncompatibleClassChangeError and is replaced for access, missing-method and
         * missing-field failures. The cause chain keeps the underlying cause when one exists, or
         * else the exception itself.
         */
        static LinkageError failure(ReflectiveOperationException x) {
            if (x.getCause() instanceof LinkageError) return (LinkageError)x.getCause();
            LinkageError error = new IncompatibleClassChangeError(x.getMessage());
            if (x instanceof IllegalAccessException) error = new IllegalAccessError(x.getMessage());
            if (x instanceof NoSuchMethodException) error = new NoSuchMethodError(x.getMessage());
            if (x instanceof NoSuchFieldException) error = new NoSuchFieldError(x.getMessage());
            error.initCause(x.getCause() == null ? x : x.getCause());
            return error;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable x) throws T { throw (T)x; }
    }
}
