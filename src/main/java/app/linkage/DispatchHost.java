/*
 * Combines a small UI component with static machinery for reflection. The component owns one
 * ReflectiveLinker29 child and pushes layout values into it. The static part turns encoded long
 * keys into classes, fields, methods and method handles. A key picks one of five slots shared by
 * cacheValues and cacheNames. decodeCacheIndex XOR-decodes a slot's string into cacheNames on
 * first use, and resolveClass, resolveField and resolveMethod then parse that name, search the
 * type hierarchy and store the found object back in the slot. bootstrapInvoke and resolveHandle
 * link a MutableCallSite to a resolved member, while LinkageCell caches lazily built handles and
 * call sites, or the LinkageError raised while building them.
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

public class DispatchHost extends Component2 {

    /**
     * Created from text that decodeText returns for the two constants. The constructor then sets
     * its callback and registers it as the only child.
     */
    private ReflectiveLinker29 binder = new ReflectiveLinker29(decodeText(642, 312654796785062L));

    public DispatchHost(Container2 parent) {
        // The callback is given both this host and the parent container it was built with.
        binder.setCallback(new ComponentLambda(this, parent));
        addChildren(new Component2[]{binder});
    }

    @Override
    public double getPreferredHeight() {
        return 132.0;
    }

    @Override
    public double getPreferredWidth() {
        return 20.0;
    }

    /**
     * Events and the attach, detach and release hooks do nothing here; the binder receives its
     * values in layout.
     */
    @Override
    public void handleEvent(Event2 event0) {
    }

    @Override
    public void layout() {
        // Each layout pass sets four binder values. Throttle is gear plus parent width minus
        // preferred height minus 2.5, brake is rpm, speed is the preferred height and steering is
        // the current height. For example, gear 3 and a parent width of 400 give 3 + 400 - 132 -
        // 2.5 = 268.5.
        this.binder.setThrottle(this.getGear() + this.getParent().getWidth() - this.getPreferredHeight() - 2.5);
        this.binder.setBrake(this.getRpm());
        this.binder.setSpeed(this.getPreferredHeight());
        this.binder.setSteering(this.getHeight());
    }

    @Override
    public void onAttach() {
    }

    @Override
    public void onDetach() {
    }

    @Override
    public void onRelease() {
    }

    /**
     * Static accessor that lets code in the same package reach a given host's private binder.
     */
    static ReflectiveLinker29 getBinder(DispatchHost host) {
        return host.binder;
    }

    /**
     * Written only through setInitialized. The static initializer calls setInitialized only when
     * isNotInitialized returns false.
     */
    private static boolean initialized;
    /**
     * Slot i of cacheValues holds the still-encoded string, or, once resolved, the Class, Field or
     * Method itself. cacheNames[i] holds the decoded name after decodeCacheIndex has run for that
     * slot. The bits of a key above bit 45 pick the slot, so they must be below 5.
     */
    private static final Object[] cacheValues = new Object[5];
    private static final String[] cacheNames = new String[5];
    static {
        // Fills the slots before any key is resolved. Static initialization runs before instance
        // initializers such as the binder field's.
        initStrings();
        if (!isNotInitialized()) {
            setInitialized(true);
        }
    }

    // Resolves a field from an encoded "owner\bname\btype" entry and caches it.
    private static Field resolveField(long cacheKey) {
        // Decoding first makes cacheNames[index] readable below. A value that is no longer a
        // String means an earlier call already found and cached the Field.
        int index = decodeCacheIndex(cacheKey);
        Object value = cacheValues[index];
        if (value instanceof String) {
            // The name holds three parts split by backspace characters: the owner key in base 36,
            // the field name, and the type key in base 36. For example, the text 10 parses to key
            // 36, which is then resolved to a Class through its own slot.
            String name = cacheNames[index];
            int sep0 = name.indexOf("\b");
            long encOwner = Long.parseLong(name.substring(0, sep0), 36);
            Class owner = (Class) resolveClass(encOwner);
            int sep1 = name.indexOf("\b", sep0 + 1);
            String fieldName = name.substring(sep0 + 1, sep1);
            long encType = Long.parseLong(name.substring(sep1 + 1), 36);
            Class fieldType = (Class) resolveClass(encType);
            Field found = null;
            // Walks from the owner up through its superclasses. Each class's own fields are
            // checked first, then its interfaces recursively. The first field matching both the
            // name and the exact type is cached and returned.
            for (Class current = owner; current != null; ) {
                found = findDeclaredField(current, fieldName, fieldType);
                if (found == null) {
                    Class[] ifaces = current.getInterfaces();
                    if (ifaces != null) {
                        for (int i = 0; i < ifaces.length; ++i) {
                            found = findFieldInInterfaces(ifaces[i], fieldName, fieldType);
                            if (found != null) {
                                break;
                            }
                        }
                    }
                }
                if (found != null) {
                    cacheValues[index] = found;
                    return found;
                }
                // The walk ends once java.lang.Object has been searched, so the search cannot loop
                // past the top of the hierarchy.
                if (current.getName().equals("java.lang.Object")) {
                    break;
                }
                current = current.getSuperclass();
                // When a class has no superclass, as for an interface, the walk continues from the
                // class resolved from a fixed key instead of stopping.
                if (current == null) {
                    current = resolveClass(274274615235366L);
                }
            }
            // Reached only when no class in the walk declares a matching field. The failure is
            // unchecked and names the owner, the type and the field.
            StringBuffer buffer = new StringBuffer();
            buffer.append("NoSuchFieldException in ");
            buffer.append(owner.getName());
            buffer.append(' ');
            buffer.append(fieldType.getName());
            buffer.append(' ');
            buffer.append(fieldName);
            throw new RuntimeException(buffer.toString());
        }
        return (Field) value;
    }

    // Resolves a method from an encoded "owner\bname\bparams...\breturn" entry and caches it.
    private static Method resolveMethod(long cacheKey) {
        int index = decodeCacheIndex(cacheKey);
        Object value = cacheValues[index];
        if (value instanceof String) {
            String name = cacheNames[index];
            int sep0 = name.indexOf("\b");
            long encOwner = Long.parseLong(name.substring(0, sep0), 36);
            Class owner = (Class) resolveClass(encOwner);
            int sep1 = name.indexOf("\b", sep0 + 1);
            String methodName = name.substring(sep0 + 1, sep1);
            // The do-while counts the backspace separators from sep1 onward, so each type key must
            // be followed by a separator. All keys but the last are parameters and the last is the
            // return type. For example, two parameter keys and a return key each followed by a
            // separator give total 3 and paramCount 2.
            int total = -1;
            int scan = sep1;
            do {
                ++total;
                ++scan;
            } while ((scan = name.indexOf("\b", scan)) > -1);
            int paramCount = total - 1;
            Class[] paramTypes = new Class[paramCount];
            Class returnType = null;
            int cursor = sep1 + 1;
            for (int i = 0; i < total; ++i) {
                // Reuses the same separators the count relied on. A key missing its trailing
                // separator gives end -1 and makes substring fail.
                int end = name.indexOf("\b", cursor);
                long enc = Long.parseLong(name.substring(cursor, end), 36);
                // Every key is resolved in order, and each value is written into returnType. After
                // the loop returnType holds the last key's class; the earlier keys also fill
                // paramTypes.
                returnType = (Class) resolveClass(enc);
                if (i < paramCount) {
                    paramTypes[i] = returnType;
                }
                cursor = end + 1;
            }
            Method found = null;
            // First pass: declared methods of the owner and its superclasses up to
            // java.lang.Object. A match needs the same name, an identical return type and
            // identical parameter types in order.
            for (Class current = owner; current != null; ) {
                found = findDeclaredMethod(current, methodName, returnType, paramCount, paramTypes);
                if (found != null) {
                    cacheValues[index] = found;
                    return found;
                }
                if (current.getName().equals("java.lang.Object")) {
                    break;
                }
                current = current.getSuperclass();
                // In this pass a missing superclass ends the walk after resolving the fixed-key
                // class. The interface pass below then runs.
                if (current == null) {
                    resolveClass(274274615235366L);
                    break;
                }
            }
            // Second pass, reached only when the first found nothing. For each class in the same
            // chain, its interfaces and their superinterfaces are searched depth-first.
            for (Class current2 = owner; current2 != null; ) {
                Class[] interfaces = current2.getInterfaces();
                int j = 0;
                if (interfaces != null) {
                    while (j < interfaces.length) {
                        found = findMethodInInterfaces(interfaces[j], methodName, returnType, paramCount, paramTypes);
                        if (found != null) {
                            cacheValues[index] = found;
                            return found;
                        }
                        ++j;
                    }
                }
                if (current2.getName().equals("java.lang.Object")) {
                    break;
                }
                current2 = current2.getSuperclass();
                if (current2 == null) {
                    current2 = resolveClass(274274615235366L);
                }
            }
            // The failure message lists the owner, the return type, the name and comma-separated
            // parameter types, for example m(int, long).
            StringBuffer buffer = new StringBuffer();
            buffer.append("NoSuchMethodException in ");
            buffer.append(owner.getName());
            buffer.append(' ');
            buffer.append(returnType.getName());
            buffer.append(' ');
            buffer.append(methodName);
            buffer.append('(');
            for (int i = 0; i < paramCount; ) {
                buffer.append(paramTypes[i].getName());
                if (++i < paramCount) {
                    buffer.append(", ");
                }
            }
            buffer.append(')');
            throw new RuntimeException(buffer.toString());
        }
        return (Method) value;
    }

    private static Class resolveClass(long cacheKey) {
        Object ctx = null;
        // A String value means the class is not yet loaded. The decoded name is loaded with
        // Class.forName and the Class replaces the string, so later calls return it directly. A
        // load failure becomes a RuntimeException carrying only the original exception's text.
        int index = decodeCacheIndex(cacheKey);
        Object value = cacheValues[index];
        try {
            if (value instanceof String) {
                String name = cacheNames[index];
                Class cls = Class.forName(name);
                cacheValues[index] = cls;
                return cls;
            }
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
        return (Class) value;
    }

    private static Field findFieldInInterfaces(Class owner, String name, Class type) {
        // Depth-first search: the given type's own fields first, then each superinterface in
        // declaration order. Returns null when nothing matches.
        Field found = findDeclaredField(owner, name, type);
        if (found != null) {
            return found;
        }
        Class[] interfaces = owner.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; ++i) {
                found = findFieldInInterfaces(interfaces[i], name, type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static Method findMethodInInterfaces(Class owner, String name, Class returnType, int paramCount, Class[] paramTypes) {
        // Same depth-first order as findFieldInInterfaces, applied to methods with the full
        // signature match.
        Method found = findDeclaredMethod(owner, name, returnType, paramCount, paramTypes);
        if (found != null) {
            return found;
        }
        Class[] interfaces = owner.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; ++i) {
                found = findMethodInInterfaces(interfaces[i], name, returnType, paramCount, paramTypes);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static Field findDeclaredField(Class owner, String name, Class type) {
        // Only fields declared directly in owner are checked. The type must be the identical
        // Class, so a subtype or a boxed counterpart does not match.
        Field[] fields = owner.getDeclaredFields();
        for (int i = 0; i < fields.length; ++i) {
            Field f = fields[i];
            if (f.getName().equals(name) && f.getType() == type) {
                return f;
            }
        }
        return null;
    }

    private static Method findDeclaredMethod(Class owner, String name, Class returnType, int paramCount, Class[] paramTypes) {
        // The return type must be identical, so a covariant override does not match. The inner
        // loop stops at the first differing parameter, and only j reaching paramCount counts as a
        // match.
        Method[] methods = owner.getDeclaredMethods();
        for (int i = 0; i < methods.length; ++i) {
            Method m = methods[i];
            if (m.getName().equals(name) && m.getReturnType() == returnType) {
                Class[] params = m.getParameterTypes();
                if (params.length == paramCount) {
                    int j = 0;
                    while (j < paramCount) {
                        if (params[j] != paramTypes[j]) {
                            break;
                        }
                        ++j;
                    }
                    if (j == paramCount) {
                        return m;
                    }
                }
            }
        }
        return null;
    }

    private static void initStrings() {
        // Slot 1 starts already resolved: its value is the primitive int Class and its name is
        // set. decodeCacheIndex therefore returns index 1 without decoding, and resolveClass hands
        // back the Class directly. The other slots start as strings.
        cacheValues[0] = "*\n,";
        cacheValues[1] = Integer.TYPE;
        cacheNames[1] = "java/lang/Integer";
        cacheValues[2] = "";
        cacheValues[3] = "";
        cacheValues[4] = "";
    }

    // Maps a key to its cache slot, decoding the slot's name by XOR with key-derived values on first use.
    private static int decodeCacheIndex(long cacheKey) {
        // A slot whose name is already set, or whose value is no longer a String, is returned
        // unchanged. Each slot is therefore decoded at most once.
        int idx = (int) (cacheKey >>> 46);
        if (cacheNames[idx] != null) {
            return idx;
        }
        Object value = cacheValues[idx];
        if (!(value instanceof String)) {
            return idx;
        }
        // The six bits starting at bit 42 choose an offset from the table below. Value 63 has no
        // case and takes the default of 35.
        int poly = (int) (cacheKey >>> 42 & 63L);
        int shiftBase = 35;
        switch (poly) {
            case 0:
                shiftBase = 33;
                break;
            case 1:
                shiftBase = 5;
                break;
            case 2:
                shiftBase = 45;
                break;
            case 3:
                shiftBase = 55;
                break;
            case 4:
                shiftBase = 24;
                break;
            case 5:
                shiftBase = 18;
                break;
            case 6:
                shiftBase = 20;
                break;
            case 7:
                shiftBase = 62;
                break;
            case 8:
                shiftBase = 12;
                break;
            case 9:
                shiftBase = 2;
                break;
            case 10:
                shiftBase = 1;
                break;
            case 11:
                shiftBase = 9;
                break;
            case 12:
                shiftBase = 56;
                break;
            case 13:
                shiftBase = 3;
                break;
            case 14:
                shiftBase = 28;
                break;
            case 15:
                shiftBase = 26;
                break;
            case 16:
                shiftBase = 44;
                break;
            case 17:
                shiftBase = 23;
                break;
            case 18:
                shiftBase = 49;
                break;
            case 19:
                shiftBase = 17;
                break;
            case 20:
                shiftBase = 10;
                break;
            case 21:
                shiftBase = 60;
                break;
            case 22:
                shiftBase = 46;
                break;
            case 23:
                shiftBase = 57;
                break;
            case 24:
                shiftBase = 43;
                break;
            case 25:
                shiftBase = 36;
                break;
            case 26:
                shiftBase = 52;
                break;
            case 27:
                shiftBase = 47;
                break;
            case 28:
                shiftBase = 42;
                break;
            case 29:
                shiftBase = 11;
                break;
            case 30:
                shiftBase = 59;
                break;
            case 31:
                shiftBase = 15;
                break;
            case 32:
                shiftBase = 34;
                break;
            case 33:
                shiftBase = 7;
                break;
            case 34:
                shiftBase = 21;
                break;
            case 35:
                shiftBase = 6;
                break;
            case 36:
                shiftBase = 0;
                break;
            case 37:
                shiftBase = 41;
                break;
            case 38:
                shiftBase = 53;
                break;
            case 39:
                shiftBase = 22;
                break;
            case 40:
                shiftBase = 25;
                break;
            case 41:
                shiftBase = 13;
                break;
            case 42:
                shiftBase = 8;
                break;
            case 43:
                shiftBase = 19;
                break;
            case 44:
                shiftBase = 32;
                break;
            case 45:
                shiftBase = 58;
                break;
            case 46:
                shiftBase = 39;
                break;
            case 47:
                shiftBase = 31;
                break;
            case 48:
                shiftBase = 37;
                break;
            case 49:
                shiftBase = 29;
                break;
            case 50:
                shiftBase = 27;
                break;
            case 51:
                shiftBase = 54;
                break;
            case 52:
                shiftBase = 4;
                break;
            case 53:
                shiftBase = 63;
                break;
            case 54:
                shiftBase = 51;
                break;
            case 55:
                shiftBase = 40;
                break;
            case 56:
                shiftBase = 14;
                break;
            case 57:
                shiftBase = 30;
                break;
            case 58:
                shiftBase = 16;
                break;
            case 59:
                shiftBase = 50;
                break;
            case 60:
                shiftBase = 48;
                break;
            case 61:
                shiftBase = 38;
                break;
            case 62:
                shiftBase = 61;
                break;
            default:
                shiftBase = 35;
                break;
        }
        // Six mask values come from the six 7-bit groups in the low 42 bits, most significant
        // group first. Each is reduced by the offset modulo 128. For example, a group of 10 with
        // offset 35 gives 10 - 35 + 128 = 103.
        int[] mask = new int[6];
        byte size = 6;
        for (int i = 0; i < size; ++i) {
            int part = (int) (cacheKey >>> 7 * (5 - i) & 127L);
            int k = part - shiftBase;
            if (k < 0) {
                k += 128;
            }
            mask[i] = k;
        }
        String str = (String) value;
        char[] chars = str.toCharArray();
        // Character i is XORed with mask[i % 6]. A zero mask value stops decoding and leaves the
        // remaining characters as they were.
        for (int i = 0; i < chars.length; ++i) {
            int mIdx = i % mask.length;
            int k = mask[mIdx];
            if (k == 0) {
                break;
            }
            chars[i] = (char) (chars[i] ^ k);
        }
        // Only cacheNames gets the decoded text. cacheValues keeps the string, which the resolvers
        // read as the sign that the slot is not yet resolved.
        cacheNames[idx] = new String(chars);
        return idx;
    }

    /**
     * Throws any Throwable, checked or not, without declaring it, because the cast to T is erased
     * at runtime. The RuntimeException return type lets callers write throw sneakyThrow(...).
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable error) throws T {
        throw (T) error;
    }

    private static InvocationException unwrapError(InvocationException ex) {
        return ex;
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static void setInitialized(boolean flag) {
        initialized = flag;
    }

    public static boolean isNotInitialized() {
        // Returns true exactly when the flag is false.
        boolean flag = isInitialized();
        try {
            if (!flag) {
                return true;
            }
        } catch (InvocationException ex) {
            throw unwrapError(ex);
        }
        return false;
    }

    // Links the call site to the resolved member on first call, then invokes it.
    private static Object bootstrapInvoke(MethodHandles.Lookup lookup, MutableCallSite callSite, String baseSpec, MethodType mt, Object[] args) {
        try {
            // The last argument of every call through the site is the long cache key that picks
            // the member.
            long cacheKey = (Long) args[args.length - 1];
            MethodHandle handle = resolveHandle(lookup, callSite, baseSpec, mt, cacheKey);
            // Retargeting first sends later calls through this site straight to the resolved
            // handle, cast to the site's type. This first call is still completed here by
            // spreading the collected arguments back out.
            callSite.setTarget(MethodHandles.explicitCastArguments(handle, mt));
            return handle.asSpreader(Object[].class, args.length).invoke(args);
        } catch (Throwable ex) {
            // Any failure, including an exception thrown by the invoked member itself, propagates
            // unchanged and unwrapped.
            throw sneakyThrow(ex);
        }
    }

    // The first character of baseSpec selects the access kind: field getter/setter (static or not) or method call.
    private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite callSite, String baseSpec, MethodType mt, long cacheKey) {
        char kind = baseSpec.charAt(0);
        Field field = null;
        Method method = null;
        try {
            Class owner;
            String name;
            MethodType type;
            MethodHandle handle;
            // Kinds 'd' and 'p' give an instance getter and setter, and 210 and 255 a static
            // getter and setter. Any other kind resolves a method: 'O' is virtual, 'L' is static,
            // and the rest use findSpecial with the owner as the calling class.
            if (kind == 'd' || kind == 'p' || kind == 210 || kind == 255) {
                field = resolveField(cacheKey);
                owner = field.getDeclaringClass();
                name = field.getName();
                Class fieldType = field.getType();
                if (kind == 'd') {
                    handle = lookup.findGetter(owner, name, fieldType);
                } else if (kind == 'p') {
                    handle = lookup.findSetter(owner, name, fieldType);
                } else if (kind == 210) {
                    handle = lookup.findStaticGetter(owner, name, fieldType);
                } else {
                    handle = lookup.findStaticSetter(owner, name, fieldType);
                }
                // The site's trailing long key is not a parameter of the member. Dropping a long
                // at the last position makes the handle accept the same argument list as the call
                // site.
                return MethodHandles.dropArguments(handle, mt.parameterCount() - 1, Long.TYPE);
            }
            method = resolveMethod(cacheKey);
            owner = method.getDeclaringClass();
            name = method.getName();
            type = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
            if (kind == 'O') {
                handle = lookup.findVirtual(owner, name, type);
            } else if (kind == 'L') {
                handle = lookup.findStatic(owner, name, type);
            } else {
                handle = lookup.findSpecial(owner, name, type, owner);
            }
            return MethodHandles.dropArguments(handle, mt.parameterCount() - 1, Long.TYPE);
        } catch (Exception e) {
            // The error text names the exception class, whichever member was found before the
            // failure, and the original message.
            StringBuilder sb = new StringBuilder();
            sb.append(e.getClass().getName());
            sb.append(" : ");
            sb.append(field != null ? field.toString() : (method != null ? method.toString() : " null "));
            sb.append(" : ");
            sb.append(e.toString());
            throw new RuntimeException(sb.toString());
        }
    }

    private static CallSite bootstrapCallSite(MethodHandles.Lookup lookup, String baseSpec, MethodType mt) {
        // The site's first target takes every call argument as one Object[]. It calls the
        // bootstrapCallHandle handle with lookup, site, spec and type bound in front, and that
        // handle's type has the shape (Lookup, MutableCallSite, String, MethodType, Object[]).
        MutableCallSite callSite = new MutableCallSite(mt);
        try {
            MethodHandle handle = bootstrapCallHandle();
            // asCollector packs all mt.parameterCount() arguments into the array. insertArguments
            // binds the four leading values. explicitCastArguments then adapts the result to mt,
            // so setTarget accepts it.
            handle = handle.asCollector(Object[].class, mt.parameterCount());
            handle = MethodHandles.insertArguments(handle, 0, lookup, callSite, baseSpec, mt);
            handle = MethodHandles.explicitCastArguments(handle, mt);
            callSite.setTarget(handle);
            return callSite;
        } catch (Exception e) {
            StringBuilder sb = new StringBuilder();
            sb.append("");
            sb.append(" : ");
            sb.append(baseSpec);
            sb.append(" : ");
            sb.append(mt.toString());
            throw new RuntimeException(sb.toString(), e);
        }
    }

    private static String decodeText(int key, long seed) {
        // Cell 0 caches the call site. It is built once through the handle in cell 1, with an
        // empty name and the (int, long) to String type. A LinkageError raised while building it
        // is cached too and rethrown on every later call.
        LinkageCell cell = LinkageCell.cells.get(0);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(0, LinkageCell.site(bootstrapSiteHandle(), MethodHandles.lookup(), "", decodeTextType()), null);
            } catch (LinkageError error) {
                cell = LinkageCell.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact (int, long)String call shape, so the result is cast to
            // String and the arguments stay int and long.
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    private static MethodHandle bootstrapSiteHandle() {
        // Cell 1 holds a static handle on this class with the (Lookup, String, MethodType) to
        // CallSite shape. A reflective failure is turned into the matching LinkageError and cached
        // instead.
        LinkageCell cell = LinkageCell.cells.get(1);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(1, MethodHandles.lookup().findStatic(DispatchHost.class, "", bootstrapSiteType()), null);
            } catch (ReflectiveOperationException error) {
                cell = LinkageCell.keep(1, null, LinkageCell.failure(error));
            } catch (LinkageError error) {
                cell = LinkageCell.keep(1, null, error);
            }
        }
        return (MethodHandle) cell.get();
    }

    private static MethodType bootstrapSiteType() {
        Class<?>[] params = new Class<?>[3];
        params[0] = MethodHandles.Lookup.class;
        params[1] = String.class;
        params[2] = MethodType.class;
        return MethodType.methodType(CallSite.class, params);
    }

    private static MethodType decodeTextType() {
        Class<?>[] params = new Class<?>[2];
        params[0] = Integer.TYPE;
        params[1] = Long.TYPE;
        return MethodType.methodType(String.class, params);
    }

    private static MethodHandle bootstrapCallHandle() {
        // Same caching pattern as bootstrapSiteHandle, using cell 2 and the five-parameter type
        // from bootstrapCallType.
        LinkageCell cell = LinkageCell.cells.get(2);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(2, MethodHandles.lookup().findStatic(DispatchHost.class, "", bootstrapCallType()), null);
            } catch (ReflectiveOperationException error) {
                cell = LinkageCell.keep(2, null, LinkageCell.failure(error));
            } catch (LinkageError error) {
                cell = LinkageCell.keep(2, null, error);
            }
        }
        return (MethodHandle) cell.get();
    }

    private static MethodType bootstrapCallType() {
        Class<?>[] params = new Class<?>[5];
        params[0] = MethodHandles.Lookup.class;
        params[1] = MutableCallSite.class;
        params[2] = String.class;
        params[3] = MethodType.class;
        params[4] = Object[].class;
        return MethodType.methodType(Object.class, params);
    }

    // Holds a lazily linked value, or the linkage error to rethrow on every access.
    private static final class LinkageCell {
        LinkageCell(Object val, LinkageError err) {
            this.value = val;
            this.error = err;
        }

        final Object value;

        /**
         * A non-null error makes get throw it on every access, so a link that failed stays failed.
         */
        final LinkageError error;

        /**
         * Three slots: 0 for the call site used by decodeText, 1 and 2 for the two bootstrap
         * handles.
         */
        static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<>(3);

        static LinkageCell keep(int cellIdx, Object val, LinkageError err) {
            // compareAndSet keeps whichever cell was stored first when threads race. The re-read
            // returns that stored cell, so every caller sees the same value or error.
            cells.compareAndSet(cellIdx, null, new LinkageCell(val, err));
            return cells.get(cellIdx);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle init, Object... spec) {
            Object result;
            try {
                // spec is (lookup, name, type). The result must be a CallSite whose target type
                // equals spec[2]; otherwise a ClassCastException or WrongMethodTypeException is
                // raised.
                result = init.invokeWithArguments(spec);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) result).getTarget().type().equals(spec[2])) {
                    throw new WrongMethodTypeException();
                }
            } catch (Error err) {
                throw err;
            } catch (Throwable ex) {
                throw new BootstrapMethodError(ex);
            }
            return result;
        }

        static Object constant(MethodHandle init, Object... spec) {
            Object raw;
            try {
                // Requires a handle with at least two parameters and a Lookup first. Its result
                // goes through an identity handle of the Class in spec[2], and invoke converts it
                // to that type.
                if (init.type().parameterCount() >= 2 && init.type().parameterType(0) == MethodHandles.Lookup.class) {
                    Object factory = init.invokeWithArguments(spec);
                    Class type = (Class) spec[2];
                    MethodHandle fetcher = MethodHandles.identity(type);
                    raw = fetcher.invoke(factory);
                } else {
                    throw new BootstrapMethodError();
                }
            } catch (Error err) {
                throw err;
            } catch (Throwable ex) {
                throw new BootstrapMethodError(ex);
            }
            return raw;
        }

        /**
         * Same unchecked rethrow as sneakyThrow; decodeText uses it to pass failures on unchanged.
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable failure) throws T {
            throw (T) failure;
        }

        static LinkageError failure(ReflectiveOperationException ex) {
            // A cause that is already a LinkageError is returned as is. Otherwise the default
            // IncompatibleClassChangeError is replaced by IllegalAccessError, NoSuchMethodError or
            // NoSuchFieldError according to the exception type. Its cause is the original's cause
            // or, failing that, the original itself.
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError) ex.getCause();
            }
            LinkageError err = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) {
                err = new IllegalAccessError(ex.getMessage());
            }
            if (ex instanceof NoSuchMethodException) {
                err = new NoSuchMethodError(ex.getMessage());
            }
            if (ex instanceof NoSuchFieldException) {
                err = new NoSuchFieldError(ex.getMessage());
            }
            err.initCause(ex.getCause() != null ? ex.getCause() : ex);
            return err;
        }
    }
}
