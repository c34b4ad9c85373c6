/*
 * Updates a panel's status line with the time left before a stamp held by an ActionHost, and
 * carries static machinery that links member accesses at run time. A key's top bits pick one of
 * five table slots, and decodeIndex turns that slot's stored string into a spec. loadClassById,
 * resolveField and resolveMethod parse the spec, search the class hierarchy, and cache the Class,
 * Field or Method they find back into the same slot. bootstrap gives each call site a first target
 * that, on its first call, resolves a handle from the trailing long argument, relinks the site to
 * it and runs it. CallSiteCell caches lazily linked handles, call sites and link failures in seven
 * shared cells.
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

class MemberLinker3 implements Receiver {

    /**
     * Source of the deadline stamp that reportExpiry reads through ActionHost.getStamp.
     */
    final ActionHost trialClock;

    /**
     * Panel whose status line reportExpiry rewrites on every call.
     */
    final Panel2 output;

    MemberLinker3(ActionHost host,
            Panel2 panel) {
        this.trialClock = host;
        this.output = panel;
    }

    /**
     * Per-slot cache shared by all resolvers. A slot holds a String until it is resolved, then the
     * Class, Field or Method found for it; each resolver branches on which kind is present.
     */
    private static final Object[] resolved = new Object[5];

    /**
     * Decoded spec text per slot, filled once by decodeIndex. A non-null entry tells decodeIndex
     * the slot is already decoded.
     */
    private static final String[] names = new String[5];

    /**
     * A field spec has three parts split by '\b': the owner class key in base 36, the field name,
     * and the field type key in base 36. Each class's declared fields are checked first, then its
     * interfaces depth-first, then the walk moves to the superclass, stopping after
     * java.lang.Object. The first exact name-and-type match is cached in the slot.
     */
    private static Field resolveField(long key) {
        int slot = decodeIndex(key);
        Object cached = resolved[slot];
        if (cached instanceof String) {
            String spec = names[slot];
            int sep = spec.indexOf('\b');
            // Class keys are stored as base-36 text and fed back through loadClassById, so classes
            // share the same slot cache.
            Class owner = loadClassById(Long.parseLong(spec.substring(0, sep), 36));
            sep += 1;
            int sep2 = spec.indexOf('\b', sep);
            String name = spec.substring(sep, sep2);
            sep2 += 1;
            Class fieldType = loadClassById(Long.parseLong(spec.substring(sep2),
                    36));
            Class cls = owner;
            while (true) {
                Field field = findDeclaredField(cls, name, fieldType);
                if (field != null) {
                    resolved[slot] = field;
                    return field;
                }
                Class[] interfaces = cls.getInterfaces();
                if (interfaces != null) {
                    for (int k = 0; k < interfaces.length; k++) {
                        Field field1 = findFieldIn(interfaces[k], name, fieldType);
                        if (field1 != null) {
                            resolved[slot] = field1;
                            return field1;
                        }
                    }
                }
                // The check comes before moving up so the walk ends at java.lang.Object. If the
                // chain reaches null instead, as it does for an interface owner, the walk
                // continues from a class loaded by a fixed key.
                if (cls.getName().equals("java.lang.Object")) {
                    break;
                }
                cls = cls.getSuperclass();
                if (cls == null) {
                    cls = loadClassById(272313628295543L);
                }
            }
            StringBuffer buffer = new StringBuffer();
            buffer.append("NoSuchFieldException in ").append(owner.getName())
                    .append(' ').append(fieldType.getName()).append(' ')
                    .append(name);
            // If nothing matches anywhere, the failure is reported unchecked, naming the owner,
            // field type and field name.
            throw new RuntimeException(buffer.toString());
        }
        return (Field) cached;
    }

    /**
     * Depth-first search of a type and then its superinterfaces, in getInterfaces order, for a
     * declared method with an exact signature. Returns the first hit, or null.
     */
    private static Method findMethodIn(Class owner,
            String name,
            Class returnType,
            int paramCount,
            Class[] paramTypes) {
        Method method = findDeclaredMethod(owner, name, returnType, paramCount, paramTypes);
        if (method != null) {
            return method;
        }
        Class[] interfaces = owner.getInterfaces();
        if (interfaces != null) {
            for (int k = 0; k < interfaces.length; k++) {
                Method method1 = findMethodIn(interfaces[k], name, returnType, paramCount, paramTypes);
                if (method1 != null) {
                    return method1;
                }
            }
        }
        return null;
    }

    /**
     * Same depth-first walk as findMethodIn, but for a field with an exact name and type.
     */
    private static Field findFieldIn(Class owner, String name, Class type) {
        Field field = findDeclaredField(owner, name, type);
        if (field != null) {
            return field;
        }
        Class[] interfaces = owner.getInterfaces();
        if (interfaces != null) {
            for (int k = 0; k < interfaces.length; k++) {
                Field field1 = findFieldIn(interfaces[k], name, type);
                if (field1 != null) {
                    return field1;
                }
            }
        }
        return null;
    }

    /**
     * Resolves a slot to a Class. On first use the decoded slot name goes to Class.forName, and
     * the Class replaces the string in the slot so later calls return the cached value. Any
     * loading failure becomes a RuntimeException carrying only the original exception's text.
     */
    private static Class loadClassById(long key) {
        Object unused = null;
        int slot = decodeIndex(key);
        Object cached = resolved[slot];
        Class cls;
        try {
            if (cached instanceof String) {
                cls = Class.forName(names[slot]);
                resolved[slot] = cls;
                return cls;
            }
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
        cls = (Class) cached;
        return cls;
    }

    /**
     * A method spec holds the owner key, the method name, one base-36 key per parameter, and
     * finally the return type key, with each type key followed by '\b'. A match needs the exact
     * name, return type and parameter list. The superclass chain is searched first, then a second
     * walk tries the interfaces at each level; the first match is cached in the slot.
     */
    private static Method resolveMethod(long key) {
        int slot = decodeIndex(key);
        Object cached = resolved[slot];
        if (cached instanceof String) {
            String spec = names[slot];
            int sep = spec.indexOf('\b');
            Class owner = loadClassById(Long.parseLong(spec.substring(0, sep), 36));
            sep += 1;
            int sep2 = spec.indexOf('\b', sep);
            String name = spec.substring(sep, sep2);
            // Counts the separators after the name. For example, with "A\bm\bP\bR\b" the do-while
            // finds two, so argCount is 2, giving one parameter P and return type R.
            int argCount = -1;
            int scan = sep2;
            do {
                argCount++;
                scan += 1;
            } while ((scan = spec.indexOf('\b', scan)) > -1);
            int paramCount;
            Class[] paramTypes = new Class[paramCount = argCount - 1];
            Class returnType = null;
            int pos = sep2 + 1;
            for (int k = 0; k < argCount; k++) {
                int next = spec.indexOf('\b', pos);
                // Every key is loaded into returnType in turn, so after the loop it holds the last
                // one, the return type. Only the first paramCount keys go into paramTypes.
                returnType = loadClassById(Long.parseLong(spec.substring(pos,
                        next), 36));
                if (k < paramCount) {
                    paramTypes[k] = returnType;
                }
                pos = next + 1;
            }
            Class cls = owner;
            scan1: while (true) {
                Method found = findDeclaredMethod(cls, name, returnType, paramCount, paramTypes);
                if (found != null) {
                    resolved[slot] = found;
                    return found;
                }
                // The first pass stops at java.lang.Object. If the chain ends in null first, the
                // pass ends after a class is loaded by a fixed key.
                if (cls.getName().equals("java.lang.Object")) {
                    break scan1;
                }
                cls = cls.getSuperclass();
                if (cls == null) {
                    loadClassById(272313628295543L);
                    break scan1;
                }
            }
            // The second pass searches the interfaces of owner and each superclass recursively,
            // because findDeclaredMethod alone never looks at superinterfaces.
            Class ifaceCls = owner;
            while (true) {
                Class[] interfaces;
                if ((interfaces = ifaceCls.getInterfaces()) != null) {
                    for (int k = 0; k < interfaces.length; k++) {
                        Method method = findMethodIn(interfaces[k], name, returnType, paramCount, paramTypes);
                        if (method != null) {
                            resolved[slot] = method;
                            return method;
                        }
                    }
                }
                if (ifaceCls.getName().equals("java.lang.Object")) {
                    break;
                }
                ifaceCls = ifaceCls.getSuperclass();
                if (ifaceCls == null) {
                    ifaceCls = loadClassById(272313628295543L);
                }
            }
            // The failure message lists the owner, return type, name and comma-separated parameter
            // types.
            StringBuffer buffer = new StringBuffer();
            buffer.append("NoSuchMethodException in ")
                    .append(owner.getName()).append(' ')
                    .append(returnType.getName()).append(' ').append(name)
                    .append('(');
            int k = 0;
            while (k < paramCount) {
                buffer.append(paramTypes[k].getName());
                if (++k < paramCount) {
                    buffer.append(", ");
                }
            }
            buffer.append(')');
            throw new RuntimeException(buffer.toString());
        }
        return (Method) cached;
    }

    /**
     * Milliseconds left are the host's stamp minus the current time. At 57000 or more one fixed
     * text is shown. Between 1 and 56999 the text embeds whole seconds and adds a trailing piece
     * unless that count is exactly 1. At zero or below a third text is shown. For example, 5400 ms
     * shows 5 with the trailing piece, and 1500 ms shows 1 without it.
     */
    @Override
    public void reportExpiry(Event event) {
        long remaining = ActionHost.getStamp(trialClock)
                - System.currentTimeMillis();
        if (remaining > 0) {
            if (remaining >= 57000) {
                output.getStatusLine().setText(decodeText0(3225, 338904087849579L));
            } else {
                output.getStatusLine().setText(decodeText1(3226, 338904087849579L)
                        + remaining / 1000
                        + decodeText2(3227, 338904087849579L)
                        + ((remaining < 1000 || remaining >= 2000) ? decodeText3(3228, 338904087849579L) : ""));
            }
        } else {
            output.getStatusLine().setText(decodeText4(3229, 338904087849579L));
        }
    }

    /**
     * The descriptor's first character picks the handle kind. Codes 192, 206, 193 and 241 give an
     * instance getter, instance setter, static getter and static setter for the field in slot
     * index. Code 198 gives a virtual handle and 222 a static method handle; any other code uses
     * findSpecial with the declaring class as caller. The caller's Lookup performs every lookup,
     * so its access rights decide what can be reached.
     */
    private static MethodHandle resolveHandle(MethodHandles.Lookup lookup,
            MutableCallSite site,
            String descriptor,
            MethodType type,
            long index) {
        char kind = descriptor.charAt(0);
        Object handle = null;
        Field field = null;
        Method method = null;
        try {
            MethodHandle handle1;
            if (kind == 192 || kind == 206 || kind == 193 || kind == 241) {
                field = MemberLinker3.resolveField(index);
                Class declaringClass = field.getDeclaringClass();
                String name = field.getName();
                Class fieldType = field.getType();
                if (kind == 192) {
                    handle1 = lookup.findGetter(declaringClass, name, fieldType);
                } else if (kind == 206) {
                    handle1 = lookup.findSetter(declaringClass, name, fieldType);
                } else if (kind == 193) {
                    handle1 = lookup.findStaticGetter(declaringClass, name, fieldType);
                } else {
                    handle1 = lookup.findStaticSetter(declaringClass, name, fieldType);
                }
            } else {
                method = MemberLinker3.resolveMethod(index);
                Class declaringClass = method.getDeclaringClass();
                String name = method.getName();
                // The type is rebuilt from the reflected Method so the lookup matches it exactly.
                MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (kind == 198) {
                    handle1 = lookup.findVirtual(declaringClass, name, methodType);
                } else if (kind == 222) {
                    handle1 = lookup.findStatic(declaringClass, name, methodType);
                } else {
                    handle1 = lookup.findSpecial(declaringClass, name, methodType, declaringClass);
                }
            }
            // Inserts a dummy long parameter at the call site's last position, so the handle takes
            // the same arguments as the site, including the trailing key, and ignores the key.
            return MethodHandles.dropArguments(handle1, type.parameterCount() - 1, long.class);
        } catch (Exception e) {
            StringBuilder builder = new StringBuilder();
            builder.append(e.getClass().getName())
                    .append(" : ")
                    .append(field != null ? field.toString() : (method != null ? method.toString()
                            : " null "))
                    .append(" : ").append(e.toString());
            throw new RuntimeException(builder.toString());
        }
    }

    /**
     * Runs on a site's first call. The last argument is the long key used to resolve the real
     * handle. The site is relinked through explicitCastArguments so its type matches exactly and
     * later calls bypass this method. The current call finishes by spreading the collected
     * arguments into the handle.
     */
    private static Object bootstrapInvoke(MethodHandles.Lookup lookup,
            MutableCallSite site,
            String name,
            MethodType type,
            Object[] args) {
        try {
            MethodHandle handle = MemberLinker3.resolveHandle(lookup, site, name, type, ((Long) args[args.length - 1]).longValue());
            site.setTarget(MethodHandles.explicitCastArguments(handle, type));
            return handle.asSpreader(Object[].class, args.length).invoke(args);
        } catch (Throwable t) {
            // Throwables pass through unwrapped, so a checked exception from the target reaches
            // the caller unchanged.
            throw rethrow(t);
        }
    }

    /**
     * Creates a call site whose first target is the invoker handle, with lookup, site, name and
     * type bound in front and all of the site's parameters gathered into one Object[]. invokerType
     * has the same signature as bootstrapInvoke. The site is passed into its own target so it can
     * be relinked later.
     */
    private static CallSite bootstrap(MethodHandles.Lookup lookup,
            String name,
            MethodType type) {
        MutableCallSite site = new MutableCallSite(type);
        try {
            site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(invokerHandle().asCollector(Object[].class, type.parameterCount()), 0, lookup, site, name, type),
                    type));
            return site;
        } catch (Exception e) {
            throw new RuntimeException(" : " + name + " : "
                    + type.toString(), e);
        }
    }

    /**
     * Checks only fields declared directly on owner. The type must be the identical Class, so a
     * subtype or boxed type never matches.
     */
    private static Field findDeclaredField(Class owner, String name, Class type) {
        for (Field field : owner.getDeclaredFields()) {
            if (field.getName().equals(name) && field.getType() == type) {
                return field;
            }
        }
        return null;
    }

    /**
     * Fills the slot tables during class initialisation. Slot 1 is preset with int.class and its
     * names entry, so decodeIndex and loadClassById return it directly. The other slots hold
     * strings, which marks them as not yet resolved.
     */
    private static void initTables() {
        resolved[0] = "";
        resolved[1] = int.class;
        names[1] = "java/lang/Integer";
        resolved[2] = "";
        resolved[3] = "";
        resolved[4] = "";
    }

    // Decodes the slot's stored string once, XOR-ing it with offsets derived from the key.
    private static int decodeIndex(long key) {
        // Bits 46 and up of the key give the slot; for example, a key that is 3 after shifting
        // right by 46 selects slot 3. A slot that is already decoded, or already holds a resolved
        // object, is returned unchanged.
        int index = (int) (key >>> 46);
        if (names[index] != null) {
            return index;
        }
        Object resolvedValue = resolved[index];
        if (!(resolvedValue instanceof String)) {
            return index;
        }
        int shift = 0;
        int shiftBase;
        // The six bits starting at bit 42 pick a base value in 0..63 from the table below.
        switch ((int) ((key >>> 42) & 0x3f)) {
            case 0:
                shiftBase = 25;
                break;
            case 1:
                shiftBase = 18;
                break;
            case 2:
                shiftBase = 41;
                break;
            case 3:
                shiftBase = 15;
                break;
            case 4:
                shiftBase = 60;
                break;
            case 5:
                shiftBase = 59;
                break;
            case 6:
                shiftBase = 34;
                break;
            case 7:
                shiftBase = 39;
                break;
            case 8:
                shiftBase = 10;
                break;
            case 9:
                shiftBase = 30;
                break;
            case 10:
                shiftBase = 44;
                break;
            case 11:
                shiftBase = 38;
                break;
            case 12:
                shiftBase = 23;
                break;
            case 13:
                shiftBase = 40;
                break;
            case 14:
                shiftBase = 61;
                break;
            case 15:
                shiftBase = 55;
                break;
            case 16:
                shiftBase = 5;
                break;
            case 17:
                shiftBase = 45;
                break;
            case 18:
                shiftBase = 26;
                break;
            case 19:
                shiftBase = 35;
                break;
            case 20:
                shiftBase = 63;
                break;
            case 21:
                shiftBase = 2;
                break;
            case 22:
                shiftBase = 33;
                break;
            case 23:
                shiftBase = 0;
                break;
            case 24:
                shiftBase = 13;
                break;
            case 25:
                shiftBase = 1;
                break;
            case 26:
                shiftBase = 46;
                break;
            case 27:
                shiftBase = 56;
                break;
            case 28:
                shiftBase = 50;
                break;
            case 29:
                shiftBase = 51;
                break;
            case 30:
                shiftBase = 58;
                break;
            case 31:
                shiftBase = 4;
                break;
            case 32:
                shiftBase = 36;
                break;
            case 33:
                shiftBase = 6;
                break;
            case 34:
                shiftBase = 37;
                break;
            case 35:
                shiftBase = 54;
                break;
            case 36:
                shiftBase = 28;
                break;
            case 37:
                shiftBase = 47;
                break;
            case 38:
                shiftBase = 9;
                break;
            case 39:
                shiftBase = 21;
                break;
            case 40:
                shiftBase = 14;
                break;
            case 41:
                shiftBase = 53;
                break;
            case 42:
                shiftBase = 3;
                break;
            case 43:
                shiftBase = 29;
                break;
            case 44:
                shiftBase = 17;
                break;
            case 45:
                shiftBase = 11;
                break;
            case 46:
                shiftBase = 43;
                break;
            case 47:
                shiftBase = 48;
                break;
            case 48:
                shiftBase = 16;
                break;
            case 49:
                shiftBase = 24;
                break;
            case 50:
                shiftBase = 57;
                break;
            case 51:
                shiftBase = 52;
                break;
            case 52:
                shiftBase = 62;
                break;
            case 53:
                shiftBase = 22;
                break;
            case 54:
                shiftBase = 8;
                break;
            case 55:
                shiftBase = 12;
                break;
            case 56:
                shiftBase = 19;
                break;
            case 57:
                shiftBase = 32;
                break;
            case 58:
                shiftBase = 27;
                break;
            case 59:
                shiftBase = 49;
                break;
            case 60:
                shiftBase = 42;
                break;
            case 61:
                shiftBase = 20;
                break;
            case 62:
                shiftBase = 7;
                break;
            default:
                shiftBase = 31;
                break;
        }
        int base = shiftBase;
        int[] offsets = new int[6];
        for (int j = 0; j < 6; j++) {
            // Takes six 7-bit groups of the key's low 42 bits, highest first, subtracts the base
            // from each, and wraps the result into 0..127. For example, a group of 10 with base 25
            // gives 10 - 25 + 128 = 113.
            int offset = (int) ((key >>> (7 * (5 - j))) & 127) - base;
            if (offset < 0) {
                offset += 128;
            }
            offsets[j] = offset;
        }
        char[] chars = ((String) resolvedValue).toCharArray();
        // Characters are XOR-ed with the six offsets in rotation. A zero offset stops the loop
        // there and leaves the rest of the string as it was.
        for (int j = 0; j < chars.length; j++) {
            int offset = offsets[j % offsets.length];
            if (offset == 0) {
                break;
            }
            chars[j] ^= offset;
        }
        // The result is stored even if the loop stopped early, and from then on the slot counts as
        // decoded.
        names[index] = new String(chars);
        return index;
    }

    /**
     * Matches a declared method by exact name, identical return type, and identical parameter
     * classes in order. Inherited and interface methods are left to the callers' walks.
     */
    private static Method findDeclaredMethod(Class owner,
            String name,
            Class returnType,
            int paramCount,
            Class[] paramTypes) {
        for (Method method : owner.getDeclaredMethods()) {
            if (method.getName().equals(name)
                    && method.getReturnType() == returnType) {
                Class[] parameterTypes = method.getParameterTypes();
                if (parameterTypes.length == paramCount) {
                    boolean differs = false;
                    for (int k = 0; k < paramCount; k++) {
                        if (parameterTypes[k] != paramTypes[k]) {
                            differs = true;
                            break;
                        }
                    }
                    if (!differs) {
                        return method;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Throws any Throwable without declaring it: the cast to T is unchecked and erased, so checked
     * exceptions escape. The RuntimeException return type only lets callers write throw
     * rethrow(t).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    /**
     * Links its call site once in cell 0 through the bootstrap handle, requesting type (int, long)
     * String, then invokes the site's target exactly with id and key. A LinkageError during
     * linking is stored in the cell, so every later call rethrows that same error instead of
     * retrying.
     */
    private static String decodeText0(int id, long key) {
        CallSiteCell linked = CallSiteCell.cells.get(0);
        if (linked == null) {
            try {
                CallSite site = (CallSite) CallSiteCell.site(bootstrapMethod(), MethodHandles.lookup(), "", decodeTextType());
                linked = CallSiteCell.keep(0, site, null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    /**
     * Looks up the static bootstrap handle of type (Lookup, String, MethodType) CallSite once and
     * caches it in cell 1. A reflective failure is converted by failure into the matching
     * LinkageError, which is cached as well.
     */
    private static MethodHandle bootstrapMethod() {
        CallSiteCell linked = CallSiteCell.cells.get(1);
        if (linked == null) {
            try {
                MethodHandle handle = MethodHandles.lookup().findStatic(MemberLinker3.class, "", bootstrapType());
                linked = CallSiteCell.keep(1, handle, null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteCell.keep(1, null, CallSiteCell.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Shape of the bootstrap handle, matching bootstrap's own parameter list.
     */
    private static MethodType bootstrapType() {
        return MethodType.methodType(CallSite.class, new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    /**
     * Shape shared by all five text helpers' call sites.
     */
    private static MethodType decodeTextType() {
        return MethodType.methodType(String.class, new Class<?>[]{int.class, long.class});
    }

    /**
     * Same linking and invocation as decodeText0, but with its own call site in cell 2.
     */
    private static String decodeText1(int id, long key) {
        CallSiteCell linked = CallSiteCell.cells.get(2);
        if (linked == null) {
            try {
                CallSite site = (CallSite) CallSiteCell.site(bootstrapMethod(), MethodHandles.lookup(), "", decodeTextType());
                linked = CallSiteCell.keep(2, site, null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    /**
     * Same as decodeText0, using cell 3.
     */
    private static String decodeText2(int id, long key) {
        CallSiteCell linked = CallSiteCell.cells.get(3);
        if (linked == null) {
            try {
                CallSite site = (CallSite) CallSiteCell.site(bootstrapMethod(), MethodHandles.lookup(), "", decodeTextType());
                linked = CallSiteCell.keep(3, site, null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    /**
     * Same as decodeText0, using cell 4.
     */
    private static String decodeText3(int id, long key) {
        CallSiteCell linked = CallSiteCell.cells.get(4);
        if (linked == null) {
            try {
                CallSite site = (CallSite) CallSiteCell.site(bootstrapMethod(), MethodHandles.lookup(), "", decodeTextType());
                linked = CallSiteCell.keep(4, site, null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    /**
     * Same as decodeText0, using cell 5.
     */
    private static String decodeText4(int id, long key) {
        CallSiteCell linked = CallSiteCell.cells.get(5);
        if (linked == null) {
            try {
                CallSite site = (CallSite) CallSiteCell.site(bootstrapMethod(), MethodHandles.lookup(), "", decodeTextType());
                linked = CallSiteCell.keep(5, site, null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    /**
     * Cached in cell 6 in the same way as bootstrapMethod. bootstrap binds this handle as every
     * new call site's first target.
     */
    private static MethodHandle invokerHandle() {
        CallSiteCell linked = CallSiteCell.cells.get(6);
        if (linked == null) {
            try {
                MethodHandle handle = MethodHandles.lookup().findStatic(MemberLinker3.class, "", invokerType());
                linked = CallSiteCell.keep(6, handle, null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteCell.keep(6, null, CallSiteCell.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(6, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Same signature as bootstrapInvoke.
     */
    private static MethodType invokerType() {
        return MethodType.methodType(Object.class, new Class<?>[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class});
    }

    /**
     * Holds either a linked object or the LinkageError that linking raised. The static cells array
     * has seven entries, indexed 0..6 by the helpers above, and all threads share it.
     */
    private static final class CallSiteCell {

        static final AtomicReferenceArray<CallSiteCell> cells = new AtomicReferenceArray<CallSiteCell>(7);

        final Object value;

        final LinkageError error;

        CallSiteCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteCell keep(int cell, Object value, LinkageError error) {
            // compareAndSet lets the first stored cell win a race. Losers return the winner's
            // cell, so all threads see the same handle or error.
            cells.compareAndSet(cell, null, new CallSiteCell(value, error));
            return cells.get(cell);
        }

        /**
         * Replays the stored error on every call.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Invokes a bootstrap handle and checks that it returned a CallSite whose target type
         * equals arguments[2], the requested MethodType. Errors pass through unchanged; any other
         * throwable is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                CallSite site = (CallSite) made;
                if (!site.getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return site;
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        /**
         * Requires a bootstrap with at least two parameters, the first being Lookup. It then
         * converts the bootstrap's result to the Class given in arguments[2] through an identity
         * handle.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2])
                        .invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        /**
         * Maps a reflective exception to a LinkageError. A LinkageError cause is returned as it
         * is. Otherwise IllegalAccessException, NoSuchMethodException and NoSuchFieldException
         * become the matching Error, anything else becomes IncompatibleClassChangeError, and the
         * cause is chained.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                error = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(e.getMessage());
            }
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }

        /**
         * Same unchecked rethrow as the outer rethrow.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }

    static {
        // The tables are filled here so they are ready before any resolver or call site runs.
        initTables();
    }
}
