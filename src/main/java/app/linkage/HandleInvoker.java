/*
 * HandleInvoker links call sites at run time. bootstrapSite gives each new MutableCallSite a first
 * target that gathers the call's arguments and enters bootstrapTarget. bootstrapTarget reads a
 * long token from the last argument and has resolveHandle turn it into a field or method handle,
 * which it installs on the site, so later calls go straight to the member. A token becomes a
 * member through decodeIndex, which XOR-decodes a table string into stringCache; resolveClass,
 * resolveField and resolveMethod then parse that text and replace the String in resolvedCache with
 * the Class, Field or Method they find. The nested CallSiteCache builds handles and call sites
 * lazily in five atomic slots and keeps any LinkageError so that each later use of that slot
 * rethrows it.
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

public class HandleInvoker extends AbstractBridge {

    /**
     * Bound through AbstractBridge with a name returned by stringSite0; decodeString reads through
     * it and casts the result to String.
     */
    private final Accessor2 decoder = newTypedBinding(stringSite0(2724, 335155591081620L), true, String.class);

    /**
     * Assigned in the constructor after super(...), binding targetClass with argumentClass as its
     * parameter type; invokeDispatcher calls it with a null first argument.
     */
    private final CallSiteHolder dispatcher;

    /**
     * Varargs binding with resultClass and no parameter types; invokeWithInvoker passes the value
     * and an empty argument array.
     */
    private final CallSiteHolder invoker = newVarargsBinding(stringSite1(2725, 335155591081620L), true,
                    LinkedStrings.resultClass, new Class[0]);

    /**
     * Each slot holds either a String that still has to be resolved or the resolved value itself
     * (a Class, Field or Method); a String entry is how the resolve methods tell that a slot is
     * not yet done.
     */
    private static final Object[] resolvedCache;

    /**
     * Decoded text per slot; a non-null entry tells decodeIndex that the slot is already decoded,
     * so its text is decoded at most once.
     */
    private static final String[] stringCache;

    static {
        // The length 5 must cover every index that the top bits of a token can select in
        // decodeIndex.
        resolvedCache = new Object[5];
        stringCache = new String[5];
        // initTables runs only after both arrays exist, because it writes into them.
        initTables();
    }

    public HandleInvoker() {
        // AbstractBridge receives targetClass, the same class that the dispatcher binding uses.
        super(LinkedStrings.targetClass);
        dispatcher = newVarargsBinding(stringSite2(2726, 335155591081620L), true, LinkedStrings.targetClass,
                        LinkedStrings.argumentClass);
    }

    /**
     * Static forwarder that lets code outside the instance reach the private invokeWithInvoker.
     */
    static Object callInvoker(HandleInvoker bridge, Object value) {
        return bridge.invokeWithInvoker(value);
    }

    /**
     * Searches only the methods declared by clazz itself, not inherited ones. A method matches
     * when its name is equal and its return type and each parameter type are the identical Class
     * objects, in order, so int and Integer do not match. It returns the first match or null.
     */
    private static Method findDeclaredMethod(Class clazz, String name,
                    Class returnType, int paramCount, Class[] paramTypes) {
        Method[] methods = clazz.getDeclaredMethods();
        for (int i = 0; i < methods.length; ++i) {
            Method method = methods[i];
            if (method.getName().equals(name)
                            && method.getReturnType() == returnType) {
                Class[] parameters = method.getParameterTypes();
                if (parameters.length == paramCount) {
                    boolean matches = true;
                    for (int j = 0; j < paramCount; ++j) {
                        if (parameters[j] != paramTypes[j]) {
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
     * Same as findDeclaredMethod for fields: only the fields declared by clazz, matched on name
     * and the identical type; returns null when none matches.
     */
    private static Field findDeclaredField(Class clazz, String name, Class type) {
        Field[] fields = clazz.getDeclaredFields();
        for (int i = 0; i < fields.length; ++i) {
            Field field = fields[i];
            if (field.getName().equals(name) && field.getType() == type) {
                return field;
            }
        }
        return null;
    }

    private Object invokeWithInvoker(Object value) {
        // The empty array stands for "no extra arguments", which matches the binding created
        // without parameter types.
        return invoker.invokeGeneric(value, new Object[0]);
    }

    /**
     * Bootstrap for one call site. The site's first target does no linking itself: it packs the
     * call's arguments into an Object[] and hands them to targetHandle together with the linkage
     * context. For example, a site of type (Object,long)Object gets a collector of two arguments.
     */
    private static CallSite bootstrapSite(MethodHandles.Lookup lookup,
                    String linkageSite, MethodType type) {
        MutableCallSite callSite = new MutableCallSite(type);
        try {
            // Collect the call arguments into an array and bind the linkage context in front of them
            MethodHandle target = targetHandle().asCollector(Object[].class,
                            type.parameterCount());
            // The four inserted values fill the first four parameters of targetSiteType, leaving
            // only the Object[] to come from the caller.
            MethodHandle bound = MethodHandles.insertArguments(target, 0,
                            lookup, callSite, linkageSite, type);
            // The target returns Object and takes an Object[], so explicit casts adapt it to the
            // site's exact type; setTarget would reject a handle of a different type.
            MethodHandle adapted = MethodHandles.explicitCastArguments(bound,
                            type);
            callSite.setTarget(adapted);
        } catch (Exception error) {
            // The failure message carries the site name and type so that the broken site can be
            // identified.
            throw new RuntimeException("" + " : " + linkageSite + " : "
                            + type.toString(), error);
        }
        return callSite;
    }

    /**
     * Runs on the first call through a site. After setTarget, later calls go to the resolved
     * member directly and skip this method; this call is completed by invoking the handle with the
     * collected arguments.
     */
    private static Object bootstrapTarget(MethodHandles.Lookup lookup,
                    MutableCallSite callSite, String linkageSite,
                    MethodType type, Object[] args) {
        try {
            // The token must be the last argument and arrives boxed as a Long, because the
            // collector put it into the Object[].
            long token = ((Long) args[args.length - 1]).longValue();
            MethodHandle target = resolveHandle(lookup, callSite,
                            linkageSite, type, token);
            callSite.setTarget(MethodHandles.explicitCastArguments(target,
                            type));
            // The resolved handle already ignores the trailing long, so spreading all args.length
            // values into it fits exactly.
            return target.asSpreader(Object[].class, args.length).invoke(args);
        } catch (Throwable error) {
            // The error is rethrown unchanged, even a checked one, rather than wrapped.
            throw sneakyThrow(error);
        }
    }

    // The first character of the site name selects the kind of handle (field access or method call)
    private static MethodHandle resolveHandle(MethodHandles.Lookup lookup,
                    MutableCallSite callSite, String linkageSite,
                    MethodType type, long linkageIndex) {
        char opcode = linkageSite.charAt(0);
        Field field = null;
        Method method = null;
        try {
            MethodHandle resolved;
            // These four chars select a field. The branches below map them in order to getter,
            // setter, static getter and static setter handles.
            if (opcode == 234 || opcode == 111 || opcode == 117
                            || opcode == 243) {
                field = resolveField(linkageIndex);
                Class owner = field.getDeclaringClass();
                String name = field.getName();
                Class fieldType = field.getType();
                if (opcode == 234) {
                    resolved = lookup.findGetter(owner, name, fieldType);
                } else if (opcode == 111) {
                    resolved = lookup.findSetter(owner, name, fieldType);
                } else if (opcode == 117) {
                    resolved = lookup.findStaticGetter(owner, name, fieldType);
                } else {
                    resolved = lookup.findStaticSetter(owner, name, fieldType);
                }
            } else {
                method = resolveMethod(linkageIndex);
                Class owner = method.getDeclaringClass();
                String name = method.getName();
                MethodType methodType = MethodType
                                .methodType(method.getReturnType(),
                                                method.getParameterTypes());
                // Of the method chars, 245 gives a virtual handle and 253 a static handle; any
                // other char gives a special handle with the owner as caller class.
                if (opcode == 245) {
                    resolved = lookup.findVirtual(owner, name, methodType);
                } else if (opcode == 253) {
                    resolved = lookup.findStatic(owner, name, methodType);
                } else {
                    resolved = lookup.findSpecial(owner, name, methodType,
                                    owner);
                }
            }
            // Adds an ignored long parameter at the last position, where every site passes its
            // token. For example, a site of type (Object,long)void has parameterCount 2, so the
            // long is dropped at index 1.
            return MethodHandles.dropArguments(resolved,
                            type.parameterCount() - 1, long.class);
        } catch (Exception error) {
            // The message names whichever member was resolved before the failure, or " null " if
            // resolution itself failed.
            StringBuilder message = new StringBuilder();
            message.append(error.getClass().getName()).append(" : ");
            if (field != null) {
                message.append(field.toString());
            } else if (method != null) {
                message.append(method.toString());
            } else {
                message.append(" null ");
            }
            message.append(" : ").append(error.toString());
            throw new RuntimeException(message.toString());
        }
    }

    /**
     * Static forwarder to the private decodeString.
     */
    static String decodeBridge(HandleInvoker bridge, Object value) {
        return bridge.decodeString(value);
    }

    private String decodeString(Object value) {
        return (String) decoder.getObject(value);
    }

    /**
     * Slot 1 is filled in advance with int.class and a non-null text, so decodeIndex returns at
     * once for it and resolveClass hands back int.class without Class.forName. Slots 0, 2, 3 and 4
     * start as Strings and are decoded and resolved on first use.
     */
    private static void initTables() {
        resolvedCache[0] = "";
        resolvedCache[1] = int.class;
        stringCache[1] = "java/lang/Integer";
        resolvedCache[2] = "";
        resolvedCache[3] = "";
        resolvedCache[4] = "";
    }

    // Decodes the table entry selected by the top bits of the token, using a key derived from the token
    private static int decodeIndex(long linkageIndex) {
        // Bits 46 to 63 form the table index, which must fall inside the five slots.
        int index = (int) (linkageIndex >>> 46);
        // A slot decoded before returns at once, so the XOR pass below runs only once per slot.
        if (stringCache[index] != null) {
            return index;
        }
        Object spec = resolvedCache[index];
        // A slot that already holds a resolved value, such as the Class in slot 1, has nothing to
        // decode.
        if (!(spec instanceof String)) {
            return index;
        }

        int base;
        // Bits 42 to 47 give a value from 0 to 63, and the switch maps it to a base offset; the
        // default branch covers 63.
        switch ((int) (linkageIndex >>> 42 & 0x3f)) {
            case 0:
                base = 55;
                break;
            case 1:
                base = 4;
                break;
            case 2:
                base = 14;
                break;
            case 3:
                base = 19;
                break;
            case 4:
                base = 50;
                break;
            case 5:
                base = 23;
                break;
            case 6:
                base = 26;
                break;
            case 7:
                base = 10;
                break;
            case 8:
                base = 11;
                break;
            case 9:
                base = 8;
                break;
            case 10:
                base = 36;
                break;
            case 11:
                base = 7;
                break;
            case 12:
                base = 25;
                break;
            case 13:
                base = 56;
                break;
            case 14:
                base = 21;
                break;
            case 15:
                base = 33;
                break;
            case 16:
                base = 16;
                break;
            case 17:
                base = 0;
                break;
            case 18:
                base = 52;
                break;
            case 19:
                base = 1;
                break;
            case 20:
                base = 59;
                break;
            case 21:
                base = 46;
                break;
            case 22:
                base = 44;
                break;
            case 23:
                base = 61;
                break;
            case 24:
                base = 29;
                break;
            case 25:
                base = 51;
                break;
            case 26:
                base = 60;
                break;
            case 27:
                base = 57;
                break;
            case 28:
                base = 45;
                break;
            case 29:
                base = 22;
                break;
            case 30:
                base = 12;
                break;
            case 31:
                base = 18;
                break;
            case 32:
                base = 62;
                break;
            case 33:
                base = 42;
                break;
            case 34:
                base = 47;
                break;
            case 35:
                base = 17;
                break;
            case 36:
                base = 40;
                break;
            case 37:
                base = 24;
                break;
            case 38:
                base = 15;
                break;
            case 39:
                base = 37;
                break;
            case 40:
                base = 63;
                break;
            case 41:
                base = 2;
                break;
            case 42:
                base = 20;
                break;
            case 43:
                base = 5;
                break;
            case 44:
                base = 3;
                break;
            case 45:
                base = 6;
                break;
            case 46:
                base = 32;
                break;
            case 47:
                base = 58;
                break;
            case 48:
                base = 35;
                break;
            case 49:
                base = 54;
                break;
            case 50:
                base = 31;
                break;
            case 51:
                base = 41;
                break;
            case 52:
                base = 48;
                break;
            case 53:
                base = 43;
                break;
            case 54:
                base = 28;
                break;
            case 55:
                base = 38;
                break;
            case 56:
                base = 34;
                break;
            case 57:
                base = 39;
                break;
            case 58:
                base = 27;
                break;
            case 59:
                base = 13;
                break;
            case 60:
                base = 9;
                break;
            case 61:
                base = 49;
                break;
            case 62:
                base = 30;
                break;
            default:
                base = 53;
                break;
        }

        // Splits bits 0 to 41 into six 7-bit groups, from bits 35 to 41 down to bits 0 to 6, and
        // subtracts base from each, wrapping into 0 to 127. For example, a group of 10 with base
        // 55 gives -45, which becomes 83.
        int[] keys = new int[6];
        for (int i = 0; i < 6; ++i) {
            int key = (int) (linkageIndex >>> 7 * (5 - i) & 0x7f) - base;
            if (key < 0) {
                key += 128;
            }
            keys[i] = key;
        }

        char[] chars = ((String) spec).toCharArray();
        for (int i = 0; i < chars.length; ++i) {
            // The six keys repeat every six chars; a key of 0 ends the loop and leaves the rest of
            // the text unchanged.
            int key = keys[i % keys.length];
            if (key == 0) {
                break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // Only stringCache receives the decoded text; resolvedCache keeps the String until a
        // resolve method replaces it.
        stringCache[index] = new String(chars);
        return index;
    }

    private static Field resolveField(long linkageIndex) {
        int index = decodeIndex(linkageIndex);
        Object cached = resolvedCache[index];
        // A slot that already holds a Field returns it without parsing.
        if (!(cached instanceof String)) {
            return (Field) cached;
        }

        // The text holds three parts separated by char 8: the owner's token in base 36, the field
        // name, and the field type's token in base 36.
        String spec = stringCache[index];
        int parts = spec.indexOf(8);
        // Each base-36 part parses to another token, which resolveClass decodes and loads in turn.
        Class owner = resolveClass(
                        Long.parseLong(spec.substring(0, parts), 36));
        ++parts;
        int next = spec.indexOf(8, parts);
        String name = spec.substring(parts, next);
        ++next;
        Class fieldType = resolveClass(
                        Long.parseLong(spec.substring(next), 36));

        // Walks from the owner up through its superclasses, checking each class's own fields and
        // then its interfaces, up to and including java.lang.Object. The first match is stored in
        // place of the String.
        Class current = owner;
        String stopAt = "java.lang.Object";
        while (true) {
            Field field = findDeclaredField(current, name, fieldType);
            if (field != null) {
                resolvedCache[index] = field;
                return field;
            }
            Class[] interfaces = current.getInterfaces();
            if (interfaces != null) {
                for (int i = 0; i < interfaces.length; ++i) {
                    field = findFieldInInterfaces(interfaces[i], name,
                                    fieldType);
                    if (field != null) {
                        resolvedCache[index] = field;
                        return field;
                    }
                }
            }
            if (current.getName().equals(stopAt)) {
                break;
            }
            Class nextOwner = current.getSuperclass();
            // When getSuperclass returns null, as it does for an interface, the walk goes on with
            // the class that a fixed token resolves to.
            current = nextOwner != null ? nextOwner
                            : resolveClass(275333407367617L);
        }

        // Reached only after java.lang.Object has been checked without a match.
        StringBuffer message = new StringBuffer();
        message.append("NoSuchFieldException in ").append(owner.getName())
                        .append(' ').append(fieldType.getName()).append(' ')
                        .append(name);
        throw new RuntimeException(message.toString());
    }

    private static Method resolveMethod(long linkageIndex) {
        int index = decodeIndex(linkageIndex);
        Object cached = resolvedCache[index];
        // A slot that already holds a Method returns it without parsing.
        if (!(cached instanceof String)) {
            return (Method) cached;
        }

        String spec = stringCache[index];
        // The text is the owner's token, char 8, the name, char 8, and then type tokens, each
        // ending with char 8. The last type is the return type. For example, owner, name, P, R
        // gives one parameter of type P and return type R.
        int parts = spec.indexOf(8);
        Class owner = resolveClass(
                        Long.parseLong(spec.substring(0, parts), 36));
        ++parts;
        int next = spec.indexOf(8, parts);
        String name = spec.substring(parts, next);
        // Counts the separators after the name, which is the number of type tokens: for the
        // example above the loop ends with total 2, so paramCount is 1.
        int total = -1;
        int scan = next;
        do {
            ++total;
            ++scan;
        } while ((scan = spec.indexOf(8, scan)) > -1);
        int paramCount = total - 1;
        Class[] paramTypes = new Class[paramCount];
        Class returnType = null;
        ++next;
        // The last type in the list is the return type, the ones before it are the parameters
        for (int i = 0; i < total; ++i) {
            // Each type token needs its own closing char 8; without it indexOf returns -1 and
            // substring fails.
            int parameterEnd = spec.indexOf(8, next);
            returnType = resolveClass(Long
                            .parseLong(spec.substring(next, parameterEnd), 36));
            if (i < paramCount) {
                paramTypes[i] = returnType;
            }
            next = parameterEnd + 1;
        }

        // First pass: the methods declared on the owner and its superclasses up to
        // java.lang.Object, so class methods win over interface methods.
        Class current = owner;
        String stopAt = "java.lang.Object";
        while (true) {
            Method method = findDeclaredMethod(current, name, returnType,
                            paramCount, paramTypes);
            if (method != null) {
                resolvedCache[index] = method;
                return method;
            }
            if (current.getName().equals(stopAt)) {
                break;
            }
            Class nextOwner = current.getSuperclass();
            // A class without a superclass ends the first pass.
            if (nextOwner == null) {
                resolveClass(275333407367617L);
                break;
            }
            current = nextOwner;
        }

        // Second pass: for each class on the same chain, its interfaces are searched depth-first.
        Class searchFrom = owner;
        do {
            Class[] interfaces = searchFrom.getInterfaces();
            if (interfaces != null) {
                for (int i = 0; i < interfaces.length; ++i) {
                    Method method = findMethodInInterfaces(interfaces[i], name,
                                    returnType, paramCount, paramTypes);
                    if (method != null) {
                        resolvedCache[index] = method;
                        return method;
                    }
                }
            }
            if (searchFrom.getName().equals(stopAt)) {
                break;
            }
            Class nextOwner = searchFrom.getSuperclass();
            // Same fallback as in resolveField when the superclass is null.
            searchFrom = nextOwner != null ? nextOwner
                            : resolveClass(275333407367617L);
        } while (true);

        // The message lists the owner, return type, name and parameter types that were searched
        // for.
        StringBuffer message = new StringBuffer();
        message.append("NoSuchMethodException in ").append(owner.getName())
                        .append(' ').append(returnType.getName()).append(' ')
                        .append(name).append('(');
        for (int i = 0; i < paramCount; ++i) {
            message.append(paramTypes[i].getName());
            if (i + 1 < paramCount) {
                message.append(", ");
            }
        }
        message.append(')');
        throw new RuntimeException(message.toString());
    }

    /**
     * Depth-first: the interface itself, then each super-interface in declaration order; returns
     * the first field found or null.
     */
    private static Field findFieldInInterfaces(Class clazz, String name,
                    Class type) {
        Field field = findDeclaredField(clazz, name, type);
        if (field != null) {
            return field;
        }
        Class[] interfaces = clazz.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; ++i) {
                field = findFieldInInterfaces(interfaces[i], name, type);
                if (field != null) {
                    return field;
                }
            }
        }
        return null;
    }

    private Object invokeDispatcher(Object value) {
        // The first argument is null and the value goes in as the only element of the argument
        // array.
        return dispatcher.invokeGeneric(null, new Object[] { value });
    }

    /**
     * Depth-first like findFieldInInterfaces: the interface's own methods first, then each
     * super-interface in turn.
     */
    private static Method findMethodInInterfaces(Class clazz, String name,
                    Class returnType, int paramCount, Class[] paramTypes) {
        Method method = findDeclaredMethod(clazz, name, returnType, paramCount,
                        paramTypes);
        if (method != null) {
            return method;
        }
        Class[] interfaces = clazz.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; ++i) {
                method = findMethodInInterfaces(interfaces[i], name, returnType,
                                paramCount, paramTypes);
                if (method != null) {
                    return method;
                }
            }
        }
        return null;
    }

    /**
     * Static forwarder to the private invokeDispatcher.
     */
    static Object dispatchBridge(HandleInvoker bridge, Object value) {
        return bridge.invokeDispatcher(value);
    }

    /**
     * Decodes the slot, then loads a still-String entry with Class.forName using the decoded text
     * and caches the Class. A non-String entry is returned as it stands, so slot 1 yields
     * int.class.
     */
    private static Class resolveClass(long linkageIndex) {
        Object cached = null;
        int index = decodeIndex(linkageIndex);
        cached = resolvedCache[index];
        try {
            if (cached instanceof String) {
                cached = Class.forName(stringCache[index]);
                resolvedCache[index] = cached;
            }
        } catch (Exception error) {
            // Only Exception is caught here; a LinkageError thrown while loading passes through
            // unwrapped.
            throw new RuntimeException(error.toString());
        }
        return (Class) cached;
    }

    /**
     * The type variable is inferred as an unchecked type where it is called, so any Throwable can
     * be thrown without a throws clause. The method never returns normally; its return type only
     * lets callers write throw.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(
                    Throwable error) throws T {
        throw (T) error;
    }

    /**
     * Uses slot 0. On first use it builds a call site from bootstrapHandle with type
     * (int,long)String. A LinkageError is stored instead, and every later call rethrows it through
     * get.
     */
    private static String stringSite0(int index, long linkageIndex) {
        CallSiteCache cache = CallSiteCache.cells.get(0);
        if (cache == null) {
            try {
                Object site = CallSiteCache.site(bootstrapHandle(),
                                MethodHandles.lookup(), "", stringSiteType());
                cache = CallSiteCache.keep(0, site, null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact types of stringSiteType, which is why the arguments are
            // int and long and the result is cast to String.
            return (String) ((CallSite) cache.get()).getTarget()
                            .invokeExact(index, linkageIndex);
        } catch (Throwable error) {
            // Rethrows whatever the target threw, unchanged.
            throw CallSiteCache.pass(error);
        }
    }

    /**
     * Slot 1 holds a static handle on HandleInvoker of bootstrapType. A reflective failure becomes
     * the matching LinkageError through failure and is stored, so each later call rethrows it.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteCache cache = CallSiteCache.cells.get(1);
        if (cache == null) {
            try {
                Object site = MethodHandles.lookup().findStatic(
                                HandleInvoker.class, "", bootstrapType());
                cache = CallSiteCache.keep(1, site, null);
            } catch (ReflectiveOperationException error) {
                cache = CallSiteCache.keep(1, null,
                                CallSiteCache.failure(error));
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(1, null, error);
            }
        }
        return (MethodHandle) cache.get();
    }

    private static MethodType bootstrapType() {
        // Same parameter shape as bootstrapSite: Lookup, String, MethodType, returning CallSite.
        return MethodType.methodType(CallSite.class,
                        new Class<?>[] { MethodHandles.Lookup.class,
                                        String.class, MethodType.class });
    }

    private static MethodType stringSiteType() {
        // The (int,long)String type that each of the string sites is built with and invoked
        // against.
        return MethodType.methodType(String.class,
                        new Class<?>[] { int.class, long.class });
    }

    /**
     * Same steps as stringSite0, but on slot 2, so it has its own call site.
     */
    private static String stringSite1(int index, long linkageIndex) {
        CallSiteCache cache = CallSiteCache.cells.get(2);
        if (cache == null) {
            try {
                Object site = CallSiteCache.site(bootstrapHandle(),
                                MethodHandles.lookup(), "", stringSiteType());
                cache = CallSiteCache.keep(2, site, null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget()
                            .invokeExact(index, linkageIndex);
        } catch (Throwable error) {
            throw CallSiteCache.pass(error);
        }
    }

    /**
     * Same steps as stringSite0, but on slot 3.
     */
    private static String stringSite2(int index, long linkageIndex) {
        CallSiteCache cache = CallSiteCache.cells.get(3);
        if (cache == null) {
            try {
                Object site = CallSiteCache.site(bootstrapHandle(),
                                MethodHandles.lookup(), "", stringSiteType());
                cache = CallSiteCache.keep(3, site, null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget()
                            .invokeExact(index, linkageIndex);
        } catch (Throwable error) {
            throw CallSiteCache.pass(error);
        }
    }

    /**
     * Slot 4 holds a static handle of targetSiteType, with failures stored as in bootstrapHandle.
     */
    private static MethodHandle targetHandle() {
        CallSiteCache cache = CallSiteCache.cells.get(4);
        if (cache == null) {
            try {
                Object site = MethodHandles.lookup().findStatic(
                                HandleInvoker.class, "", targetSiteType());
                cache = CallSiteCache.keep(4, site, null);
            } catch (ReflectiveOperationException error) {
                cache = CallSiteCache.keep(4, null,
                                CallSiteCache.failure(error));
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(4, null, error);
            }
        }
        return (MethodHandle) cache.get();
    }

    private static MethodType targetSiteType() {
        // Same parameter shape as bootstrapTarget: the four linkage values followed by the
        // Object[] of call arguments.
        return MethodType.methodType(Object.class,
                        new Class<?>[] { MethodHandles.Lookup.class,
                                        MutableCallSite.class, String.class,
                                        MethodType.class, Object[].class });
    }

    /**
     * One result of a lazy lookup: either the value or the LinkageError that building it raised.
     */
    private static final class CallSiteCache {

        /**
         * Slots 0, 2 and 3 hold the string call sites, slot 1 the bootstrap handle and slot 4 the
         * target handle.
         */
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray(
                        5);

        final Object value;

        final LinkageError error;

        CallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet stores only into an empty slot and the slot's content is returned, so
         * threads that race on the first use all get the entry stored first.
         */
        static CallSiteCache keep(int index, Object site, LinkageError error) {
            cells.compareAndSet(index, null,
                            new CallSiteCache(site, error));
            return cells.get(index);
        }

        /**
         * A stored error is thrown on every call, so a failed slot stays failed.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Runs the bootstrap with (lookup, name, type) and requires a CallSite whose target type
         * equals args[2]. An Error passes through; any other Throwable is wrapped in
         * BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object value = bootstrap.invokeWithArguments(args);
                if (!(value instanceof CallSite)) {
                    throw new ClassCastException();
                }
                Object expectedType = args[2];
                if (!((CallSite) value).getTarget().type()
                                .equals(expectedType)) {
                    throw new WrongMethodTypeException();
                }
                return value;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Requires a bootstrap with at least two parameters and a Lookup first. The identity
         * handle of the Class in args[2] checks the bootstrap's result against that type.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2
                                || bootstrap.type().parameterType(
                                                0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                Class<?> type = (Class<?>) args[2];
                return MethodHandles.identity(type)
                                .invoke(bootstrap.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * A LinkageError cause is returned as it is. Otherwise the exception type picks the error
         * class, with IncompatibleClassChangeError as the default. The cause of the new error is
         * the original cause, or the exception itself when there is none.
         */
        static LinkageError failure(ReflectiveOperationException error) {
            if (error.getCause() instanceof LinkageError) {
                return (LinkageError) error.getCause();
            }
            LinkageError copy = new IncompatibleClassChangeError(
                            error.getMessage());
            if (error instanceof IllegalAccessException) {
                copy = new IllegalAccessError(error.getMessage());
            }
            if (error instanceof NoSuchMethodException) {
                copy = new NoSuchMethodError(error.getMessage());
            }
            if (error instanceof NoSuchFieldException) {
                copy = new NoSuchFieldError(error.getMessage());
            }
            copy.initCause(error.getCause() == null ? error : error.getCause());
            return copy;
        }

        /**
         * Same unchecked rethrow as sneakyThrow, used by the string sites.
         */
        static <T extends Throwable> RuntimeException pass(
                        Throwable error) throws T {
            throw (T) error;
        }
    }
}
