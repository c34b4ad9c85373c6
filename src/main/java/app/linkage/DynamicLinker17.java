/*
 * Handles a panel event by asking the controller's registry about the game's init strings and then
 * setting the owner panel's biped and third label from one of two pairs of decoded texts. Each
 * text comes from its own lazily bootstrapped call site kept in a CallLinkage cell: the first call
 * links it, and later calls reuse the stored site or rethrow the stored linkage error. The class
 * also holds a keyed resolver. A long key selects a slot in the shared constants and names tables,
 * decodeIndex turns that slot's encoded string into a descriptor, and resolveClass, resolveField
 * and resolveMethod replace the slot with the resolved member. createHandle and invokeBootstrap
 * turn such a member into a method handle and make it a mutable call site's target on the site's
 * first call.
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

class DynamicLinker17 implements PanelEventHandler {

    // Each slot holds an encoded descriptor until it is replaced by the resolved Class, Field or Method
    private static final Object[] constants = new Object[5];
    // Decoded descriptors, filled lazily by decodeIndex
    private static final String[] names = new String[5];

    static {
        // Must run before any resolver call, because decodeIndex and the resolvers read both
        // tables and treat a String slot as not yet resolved.
        initTables();
    }

    /**
     * Panel that receives the chosen biped and the text for its third label.
     */
    final TextPanel owner;
    /**
     * Supplies the game whose init strings are looked up in the registry.
     */
    final InfoPanel context;

    DynamicLinker17(InfoPanel context, TextPanel owner) {
        this.context = context;
        this.owner = owner;
    }

    /**
     * Returns the cached Field when the slot is already resolved. Otherwise it parses the decoded
     * descriptor: an owner key and a field-type key in base 36, with the field name between them,
     * all separated by char 8. For example, the parts a, count and b give owner key 10, name count
     * and type key 11.
     */
    private static Field resolveField(long key) {
        int index = DynamicLinker17.decodeIndex(key);
        Object cached = constants[index];
        if (cached instanceof String) {
            String descriptor = names[index];
            int separator = descriptor.indexOf(8);
            Class ownerClass = DynamicLinker17.resolveClass(Long.parseLong(descriptor.substring(0, separator), 36));
            separator++;
            int nameEnd = descriptor.indexOf(8, separator);
            String fieldName = descriptor.substring(separator, nameEnd);
            nameEnd++;
            Class fieldType = DynamicLinker17.resolveClass(Long.parseLong(descriptor.substring(nameEnd), 36));
            Class current = ownerClass;
            // Checks the class's own fields first, then its interfaces recursively, then moves to
            // the superclass; a match needs the exact name and the identical type. The first match
            // replaces the descriptor in constants, so later calls skip parsing.
            while (true) {
                Field field = DynamicLinker17.findDeclaredField(current, fieldName, fieldType);
                if (field != null) {
                    DynamicLinker17.constants[index] = field;
                    return field;
                }
                Class[] interfaces = current.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; ++i) {
                        Field inherited = DynamicLinker17.findFieldInHierarchy(interfaces[i], fieldName, fieldType);
                        if (inherited != null) {
                            DynamicLinker17.constants[index] = inherited;
                            return inherited;
                        }
                    }
                }
                // Reaching java.lang.Object without a match ends the search with an unchecked
                // exception that names the owner, type and field.
                if (current.getName().equals("java.lang.Object")) {
                    StringBuffer message = new StringBuffer();
                    message.append("NoSuchFieldException in ").append(ownerClass.getName()).append(' ').append(fieldType.getName()).append(' ').append(fieldName);
                    throw new RuntimeException(message.toString());
                }
                current = current.getSuperclass();
                // A null superclass, as for an interface or primitive start, continues the walk
                // from the class under the fixed key instead of stopping.
                if (current == null) {
                    current = DynamicLinker17.resolveClass(227750826280633L);
                }
            }
        }
        return (Field) cached;
    }

    /**
     * Depth-first search of the type's own declared methods, then each superinterface in
     * declaration order, recursively; superclasses are not visited here.
     */
    private static Method findMethodInHierarchy(Class type, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
        Method method = DynamicLinker17.findDeclaredMethod(type, name, returnType, parameterCount, parameterTypes);
        if (method != null) {
            return method;
        }
        Class[] interfaces = type.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; ++i) {
                Method inherited = DynamicLinker17.findMethodInHierarchy(interfaces[i], name, returnType, parameterCount, parameterTypes);
                if (inherited != null) {
                    return inherited;
                }
            }
        }
        return null;
    }

    /**
     * Same depth-first order as findMethodInHierarchy, but for fields matched by name and
     * identical type.
     */
    private static Field findFieldInHierarchy(Class type, String name, Class fieldType) {
        Field field = DynamicLinker17.findDeclaredField(type, name, fieldType);
        if (field != null) {
            return field;
        }
        Class[] interfaces = type.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; ++i) {
                Field inherited = DynamicLinker17.findFieldInHierarchy(interfaces[i], name, fieldType);
                if (inherited != null) {
                    return inherited;
                }
            }
        }
        return null;
    }

    /**
     * decodeIndex runs first so that names holds the class name before Class.forName is called;
     * the loaded class then overwrites the String slot, so forName runs once per slot. Any failure
     * surfaces as a RuntimeException carrying only the original's toString, not the original as
     * its cause.
     */
    private static Class resolveClass(long key) {
        int index = DynamicLinker17.decodeIndex(key);
        Object cached = constants[index];
        Class resolved;
        try {
            if (cached instanceof String) {
                resolved = Class.forName(names[index]);
                DynamicLinker17.constants[index] = resolved;
                return resolved;
            }
        }
        catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
        // Precondition: a non-String slot reached here holds a Class, as stored by this method or
        // by initTables.
        resolved = (Class) cached;
        return resolved;
    }

    /**
     * The descriptor holds an owner key, the method name and then the type keys, with every key,
     * the last one included, followed by char 8. The final key is the return type, and the keys
     * before it are the parameter types in order.
     */
    private static Method resolveMethod(long key) {
        int index = DynamicLinker17.decodeIndex(key);
        Object cached = constants[index];
        if (cached instanceof String) {
            String descriptor = names[index];
            int separator = descriptor.indexOf(8);
            Class ownerClass = DynamicLinker17.resolveClass(Long.parseLong(descriptor.substring(0, separator), 36));
            separator++;
            int nameEnd = descriptor.indexOf(8, separator);
            String methodName = descriptor.substring(separator, nameEnd);
            // Count the type keys after the name; the last one is the return type
            int typeCount = -1;
            // Counting starts at the separator after the name. With keys p1, p2 and r, each
            // followed by char 8, the loop ends with typeCount 3, which gives parameterCount 2.
            int position = nameEnd;
            do {
                typeCount++;
                position++;
            } while ((position = descriptor.indexOf(8, position)) > -1);
            int parameterCount = typeCount - 1;
            Class[] parameterTypes = new Class[parameterCount];
            Class returnType = null;
            int start = nameEnd + 1;
            // Parses each key in base 36 up to its closing char 8. returnType is overwritten on
            // every pass, so it ends as the last key, while the first parameterCount keys fill
            // parameterTypes.
            for (int i = 0; i < typeCount; ++i) {
                int end = descriptor.indexOf(8, start);
                returnType = DynamicLinker17.resolveClass(Long.parseLong(descriptor.substring(start, end), 36));
                if (i < parameterCount) {
                    parameterTypes[i] = returnType;
                }
                start = end + 1;
            }
            Class current = ownerClass;
            // The first pass walks only declared methods up the superclass chain to
            // java.lang.Object, matching the name, the return type and every parameter type by
            // identity.
            while (true) {
                Method method = DynamicLinker17.findDeclaredMethod(current, methodName, returnType, parameterCount, parameterTypes);
                if (method != null) {
                    DynamicLinker17.constants[index] = method;
                    return method;
                }
                if (current.getName().equals("java.lang.Object")) {
                    break;
                }
                // On a null superclass, the fixed-key class is resolved (which caches it in its
                // slot) and this pass ends.
                if ((current = current.getSuperclass()) == null) {
                    DynamicLinker17.resolveClass(227750826280633L);
                    break;
                }
            }
            Class searched = ownerClass;
            // The second pass checks the interfaces of each class in the same chain through
            // findMethodInHierarchy, so a method declared on a class is found before any interface
            // method.
            while (true) {
                Class[] interfaces = searched.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; ++i) {
                        Method method = DynamicLinker17.findMethodInHierarchy(interfaces[i], methodName, returnType, parameterCount, parameterTypes);
                        if (method != null) {
                            DynamicLinker17.constants[index] = method;
                            return method;
                        }
                    }
                }
                if (searched.getName().equals("java.lang.Object")) {
                    break;
                }
                if ((searched = searched.getSuperclass()) == null) {
                    // A null superclass resumes from the fixed-key class; the loop exits only at
                    // java.lang.Object or on a match.
                    searched = DynamicLinker17.resolveClass(227750826280633L);
                }
            }
            // With no match in either pass, the message lists the owner, return type, name and
            // comma-separated parameter types, for example Foo int run(int, long).
            StringBuffer message = new StringBuffer();
            message.append("NoSuchMethodException in ").append(ownerClass.getName()).append(' ').append(returnType.getName()).append(' ').append(methodName).append('(');
            int i = 0;
            while (i < parameterCount) {
                message.append(parameterTypes[i].getName());
                if (++i < parameterCount) {
                    message.append(", ");
                }
            }
            message.append(')');
            throw new RuntimeException(message.toString());
        }
        return (Method) cached;
    }

    /**
     * The registry result chooses the branch. Each branch sets the biped from one decoded text and
     * the third label from another; all four calls share one key, differ only in id, and each goes
     * through its own call-site cell.
     */
    @Override
    public void accept(PanelEvent event) {
        if (AppController2.instance.registry().find(InfoPanel.getGame(this.context).initStrings()) != null) {
            this.owner.pickBiped(DynamicLinker17.decodeText0(4743, 293317235913816L));
            this.owner.getLabel3().setText(DynamicLinker17.decodeText1(4744, 293317235913816L));
        } else {
            this.owner.pickBiped(DynamicLinker17.decodeText2(4745, 293317235913816L));
            this.owner.getLabel3().setText(DynamicLinker17.decodeText3(4746, 293317235913816L));
        }
    }

    /**
     * Maps the first char of kind to a lookup operation. The resolved member supplies the
     * declaring class, name and type, so the lookup's access rules are checked against that
     * declaring class.
     */
    private static MethodHandle createHandle(MethodHandles.Lookup lookup, MutableCallSite site, String kind, MethodType type, long key) {
        char tag = kind.charAt(0);
        Field field = null;
        Method method = null;
        try {
            MethodHandle handle;
            // Tags 236, 106, 102 and 225 select field access; every other tag selects a method
            if (tag != 236 && tag != 106 && tag != 102 && tag != 225) {
                method = DynamicLinker17.resolveMethod(key);
                Class declaringClass = method.getDeclaringClass();
                String name = method.getName();
                MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                // Tag 217 binds a virtual call and 220 a static one; any other method tag uses
                // findSpecial with the declaring class as the special caller.
                if (tag == 217) {
                    handle = lookup.findVirtual(declaringClass, name, methodType);
                } else if (tag == 220) {
                    handle = lookup.findStatic(declaringClass, name, methodType);
                } else {
                    handle = lookup.findSpecial(declaringClass, name, methodType, declaringClass);
                }
            } else {
                field = DynamicLinker17.resolveField(key);
                Class declaringClass = field.getDeclaringClass();
                String name = field.getName();
                Class fieldType = field.getType();
                // 236 gives an instance getter, 106 an instance setter and 102 a static getter;
                // any other field tag, which means 225, gives a static setter.
                if (tag == 236) {
                    handle = lookup.findGetter(declaringClass, name, fieldType);
                } else if (tag == 106) {
                    handle = lookup.findSetter(declaringClass, name, fieldType);
                } else if (tag == 102) {
                    handle = lookup.findStaticGetter(declaringClass, name, fieldType);
                } else {
                    handle = lookup.findStaticSetter(declaringClass, name, fieldType);
                }
            }
            // The site's last parameter is the long member key, so a dropped long is inserted at
            // that position and the member's handle ignores it. For example, a getter under a site
            // type (Object,long)Object gains a second, ignored long parameter.
            return MethodHandles.dropArguments(handle, type.parameterCount() - 1, new Class[]{Long.TYPE});
        }
        catch (Exception e) {
            // Reports the exception class, the member resolved so far (or null), and the original
            // text; the original is not chained as the cause.
            StringBuilder message = new StringBuilder();
            message.append(e.getClass().getName()).append(" : ").append(field != null ? field.toString() : (method != null ? method.toString() : " null ")).append(" : ").append(e.toString());
            throw new RuntimeException(message.toString());
        }
    }

    /**
     * Runs on the first call through a site, where the key is the last collected argument, boxed
     * as a Long. The new handle, cast to the site type, becomes the target so later calls skip
     * this path; this first call is completed by spreading the collected arguments into that
     * handle.
     */
    private static Object invokeBootstrap(MethodHandles.Lookup lookup, MutableCallSite site, String kind, MethodType type, Object[] arguments) {
        try {
            MethodHandle handle = DynamicLinker17.createHandle(lookup, site, kind, type, ((Long) arguments[arguments.length - 1]).longValue());
            site.setTarget(MethodHandles.explicitCastArguments(handle, type));
            Object result = handle.asSpreader(Object[].class, arguments.length).invoke(arguments);
            return result;
        }
        catch (Throwable thrown) {
            // Rethrows any Throwable, checked ones included, without wrapping it.
            throw DynamicLinker17.sneakyThrow(thrown);
        }
    }

    /**
     * Links a site lazily. Its first target collects every call argument into an Object[] and
     * prepends lookup, site, kind and type, which matches the five parameters of invokeType. The
     * first call therefore reaches the handle from invokeHandle with everything it needs to relink
     * the site.
     */
    private static CallSite bootstrap(MethodHandles.Lookup lookup, String kind, MethodType type) {
        MutableCallSite site = new MutableCallSite(type);
        try {
            MethodHandle target = DynamicLinker17.invokeHandle().asCollector(Object[].class, type.parameterCount());
            target = MethodHandles.insertArguments(target, 0, new Object[]{lookup, site, kind, type});
            // explicitCastArguments adapts the Object return and the boxed arguments back to the
            // site's exact type, which MutableCallSite.setTarget requires.
            target = MethodHandles.explicitCastArguments(target, type);
            site.setTarget(target);
            return site;
        }
        catch (Exception e) {
            // Any linking failure is rethrown unchecked, with kind and type in the message and the
            // original as the cause.
            throw new RuntimeException("" + " : " + kind + " : " + type.toString(), (Throwable) e);
        }
    }

    /**
     * Sees only fields declared directly on type, private ones included; the field type must be
     * the identical Class object, so a subtype does not match.
     */
    private static Field findDeclaredField(Class type, String name, Class fieldType) {
        for (Field field : type.getDeclaredFields()) {
            if (field.getName().equals(name) && field.getType() == fieldType) {
                return field;
            }
        }
        return null;
    }

    /**
     * Slot 1 is preset to a Class, so decodeIndex never decodes it and resolveClass returns it
     * straight from the cast; the other slots hold Strings and so count as unresolved.
     */
    private static void initTables() {
        Object[] table = DynamicLinker17.constants;
        table[0] = "";
        table[1] = Integer.TYPE;
        DynamicLinker17.names[1] = "java/lang/Integer";
        table[2] = "";
        table[3] = "";
        table[4] = "";
    }

    /**
     * Bits 46 to 63 of the key give the slot, and bits 42 to 47 pick a shift from the switch
     * below, so bits 46 and 47 feed both.
     */
    private static int decodeIndex(long key) {
        int index = (int) (key >>> 46);
        // A slot already decoded, or one whose constants entry is no longer a String, is returned
        // without work, so decoding happens at most once per slot.
        if (names[index] != null) {
            return index;
        }
        Object encoded = constants[index];
        if (!(encoded instanceof String)) {
            return index;
        }
        int shift;
        // Selector values 0 to 62 each map to a fixed shift, and 63 falls through to the default.
        switch ((int) (key >>> 42 & 63L)) {
            case 0: {
                shift = 6;
                break;
            }
            case 1: {
                shift = 50;
                break;
            }
            case 2: {
                shift = 48;
                break;
            }
            case 3: {
                shift = 41;
                break;
            }
            case 4: {
                shift = 53;
                break;
            }
            case 5: {
                shift = 42;
                break;
            }
            case 6: {
                shift = 35;
                break;
            }
            case 7: {
                shift = 63;
                break;
            }
            case 8: {
                shift = 19;
                break;
            }
            case 9: {
                shift = 4;
                break;
            }
            case 10: {
                shift = 47;
                break;
            }
            case 11: {
                shift = 27;
                break;
            }
            case 12: {
                shift = 11;
                break;
            }
            case 13: {
                shift = 57;
                break;
            }
            case 14: {
                shift = 14;
                break;
            }
            case 15: {
                shift = 26;
                break;
            }
            case 16: {
                shift = 46;
                break;
            }
            case 17: {
                shift = 13;
                break;
            }
            case 18: {
                shift = 16;
                break;
            }
            case 19: {
                shift = 52;
                break;
            }
            case 20: {
                shift = 43;
                break;
            }
            case 21: {
                shift = 12;
                break;
            }
            case 22: {
                shift = 33;
                break;
            }
            case 23: {
                shift = 5;
                break;
            }
            case 24: {
                shift = 40;
                break;
            }
            case 25: {
                shift = 0;
                break;
            }
            case 26: {
                shift = 45;
                break;
            }
            case 27: {
                shift = 21;
                break;
            }
            case 28: {
                shift = 54;
                break;
            }
            case 29: {
                shift = 8;
                break;
            }
            case 30: {
                shift = 20;
                break;
            }
            case 31: {
                shift = 30;
                break;
            }
            case 32: {
                shift = 23;
                break;
            }
            case 33: {
                shift = 24;
                break;
            }
            case 34: {
                shift = 17;
                break;
            }
            case 35: {
                shift = 49;
                break;
            }
            case 36: {
                shift = 59;
                break;
            }
            case 37: {
                shift = 15;
                break;
            }
            case 38: {
                shift = 10;
                break;
            }
            case 39: {
                shift = 38;
                break;
            }
            case 40: {
                shift = 2;
                break;
            }
            case 41: {
                shift = 32;
                break;
            }
            case 42: {
                shift = 39;
                break;
            }
            case 43: {
                shift = 25;
                break;
            }
            case 44: {
                shift = 51;
                break;
            }
            case 45: {
                shift = 31;
                break;
            }
            case 46: {
                shift = 7;
                break;
            }
            case 47: {
                shift = 36;
                break;
            }
            case 48: {
                shift = 22;
                break;
            }
            case 49: {
                shift = 61;
                break;
            }
            case 50: {
                shift = 37;
                break;
            }
            case 51: {
                shift = 3;
                break;
            }
            case 52: {
                shift = 55;
                break;
            }
            case 53: {
                shift = 1;
                break;
            }
            case 54: {
                shift = 29;
                break;
            }
            case 55: {
                shift = 28;
                break;
            }
            case 56: {
                shift = 58;
                break;
            }
            case 57: {
                shift = 34;
                break;
            }
            case 58: {
                shift = 56;
                break;
            }
            case 59: {
                shift = 9;
                break;
            }
            case 60: {
                shift = 18;
                break;
            }
            case 61: {
                shift = 44;
                break;
            }
            case 62: {
                shift = 62;
                break;
            }
            default: {
                shift = 60;
            }
        }
        // Six 7-bit values taken from the key form the xor mask
        int[] mask = new int[6];
        // mask[0] comes from bits 35 to 41 and mask[5] from bits 0 to 6, with the shift subtracted
        // modulo 128. For example, a field of 10 with shift 42 gives -32, which wraps to 96.
        for (int i = 0; i < 6; ++i) {
            int value = (int) (key >>> 7 * (5 - i) & 127L) - shift;
            if (value < 0) {
                value += 128;
            }
            mask[i] = value;
        }
        char[] chars = ((String) encoded).toCharArray();
        // Character i is xored with mask[i mod 6]. The first zero mask value met stops decoding
        // and leaves that character and all later ones as stored.
        for (int i = 0; i < chars.length; ++i) {
            int value = mask[i % mask.length];
            if (value == 0) {
                break;
            }
            chars[i] ^= value;
        }
        // The decoded text goes into names, while constants keeps the encoded String until a
        // resolver replaces it.
        names[index] = new String(chars);
        return index;
    }

    /**
     * Matches declared methods only, by name, identical return type and identical parameter types
     * in order; with parameterCount 0, a same-named method with no parameters matches at once. The
     * first match in getDeclaredMethods order wins, and that order is unspecified.
     */
    private static Method findDeclaredMethod(Class type, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
        for (Method method : type.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getReturnType() == returnType) {
                Class[] declaredTypes = method.getParameterTypes();
                if (declaredTypes.length == parameterCount) {
                    int i = 0;
                    while (true) {
                        if (i >= parameterCount) {
                            return method;
                        }
                        if (declaredTypes[i] != parameterTypes[i]) {
                            break;
                        }
                        i++;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Casts to an inferred unchecked T so a checked Throwable escapes without a throws clause. The
     * RuntimeException return type only lets callers write throw; the method never returns.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Cell 0 holds either the linked site or its linkage error. On first use it bootstraps a site
     * typed (int,long)String, which invokeExact then requires exactly; other throwables from the
     * target pass through unwrapped.
     */
    private static String decodeText0(int id, long key) {
        CallLinkage linked = CallLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(0, CallLinkage.site(DynamicLinker17.bootstrapHandle(), MethodHandles.lookup(), "", DynamicLinker17.decodeType()), null);
            }
            catch (LinkageError error) {
                // A failed link is stored as well, so every later call rethrows the same error
                // instead of retrying.
                linked = CallLinkage.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        }
        catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    /**
     * Cell 1 caches a handle to a static method of this class with bootstrapType. A reflective
     * failure is turned into the matching LinkageError and kept, so later calls rethrow it.
     */
    private static MethodHandle bootstrapHandle() {
        CallLinkage linked = CallLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(1, MethodHandles.lookup().findStatic(DynamicLinker17.class, "", DynamicLinker17.bootstrapType()), null);
            }
            catch (ReflectiveOperationException error) {
                linked = CallLinkage.keep(1, null, CallLinkage.failure(error));
            }
            catch (LinkageError error) {
                linked = CallLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Standard bootstrap shape: lookup, name and type in, CallSite out.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    /**
     * Type of every text site: an int id and a long key, returning String.
     */
    private static MethodType decodeType() {
        Class<?>[] parameters = new Class[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same as decodeText0 but on cell 2; each text getter owns its own site, so the getters link
     * and fail independently.
     */
    private static String decodeText1(int id, long key) {
        CallLinkage linked = CallLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(2, CallLinkage.site(DynamicLinker17.bootstrapHandle(), MethodHandles.lookup(), "", DynamicLinker17.decodeType()), null);
            }
            catch (LinkageError error) {
                linked = CallLinkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        }
        catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    /**
     * Same pattern on cell 3.
     */
    private static String decodeText2(int id, long key) {
        CallLinkage linked = CallLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(3, CallLinkage.site(DynamicLinker17.bootstrapHandle(), MethodHandles.lookup(), "", DynamicLinker17.decodeType()), null);
            }
            catch (LinkageError error) {
                linked = CallLinkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        }
        catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    /**
     * Same pattern on cell 4.
     */
    private static String decodeText3(int id, long key) {
        CallLinkage linked = CallLinkage.cells.get(4);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(4, CallLinkage.site(DynamicLinker17.bootstrapHandle(), MethodHandles.lookup(), "", DynamicLinker17.decodeType()), null);
            }
            catch (LinkageError error) {
                linked = CallLinkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        }
        catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    /**
     * Cell 5 caches the handle that bootstrap installs behind each site's first target; its
     * invokeType signature matches invokeBootstrap's parameters.
     */
    private static MethodHandle invokeHandle() {
        CallLinkage linked = CallLinkage.cells.get(5);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(5, MethodHandles.lookup().findStatic(DynamicLinker17.class, "", DynamicLinker17.invokeType()), null);
            }
            catch (ReflectiveOperationException error) {
                linked = CallLinkage.keep(5, null, CallLinkage.failure(error));
            }
            catch (LinkageError error) {
                linked = CallLinkage.keep(5, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Five parameters: the four values bootstrap prepends and the collected call arguments.
     */
    private static MethodType invokeType() {
        Class<?>[] parameters = new Class[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Write-once cell holding either a linked value or the LinkageError raised while linking it.
     */
    private static final class CallLinkage {
        /**
         * Six cells: 0 and 2 to 4 for the text sites, 1 for the bootstrap handle, 5 for the
         * first-call handle.
         */
        static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray<>(6);
        final Object value;
        final LinkageError error;

        CallLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet installs only into an empty cell; when threads race, the loser's result is
         * discarded and every caller gets the winner's.
         */
        static CallLinkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallLinkage(value, error));
            return cells.get(cell);
        }

        /**
         * Rethrows the stored error on every call, so a failed link stays failed.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * The arguments are lookup, name and type; the result must be a CallSite whose target type
         * equals that type. Failed checks and checked throwables are reported as
         * BootstrapMethodError, while Errors pass unchanged.
         */
        static Object site(MethodHandle bootstrap, Object ... arguments) {
            try {
                Object result = bootstrap.invokeWithArguments(arguments);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) result).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Requires a bootstrap taking at least two parameters with a Lookup first. Its result goes
         * through an identity handle of the class in arguments[2], so a value of another type
         * fails the cast and becomes a BootstrapMethodError.
         */
        static Object constant(MethodHandle bootstrap, Object ... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * A cause that is already a LinkageError is returned as is. Otherwise
         * IllegalAccessException, NoSuchMethodException and NoSuchFieldException map to their
         * Error counterparts, anything else maps to IncompatibleClassChangeError, and the cause is
         * set to the original's cause or to the original itself.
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
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Same unchecked rethrow as sneakyThrow, used by the text getters.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

}
