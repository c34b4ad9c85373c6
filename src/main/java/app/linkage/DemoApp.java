/*
 * A scene that prints its context's title and details once on init and draws and updates nothing,
 * plus the runtime behind two string helpers. main wraps the scene in a CanvasPanel inside an AWT
 * Frame and starts it. titleSite and lineSite each link a call site once, through a bootstrap
 * handle kept in a CallLinkage cell, and then invoke it with an int and a long. The first call on
 * such a site gathers its arguments into bootstrapInvoke, which unpacks a table entry named by the
 * trailing long into a class, field or method. It then builds a method handle for that member and
 * installs it as the site's target. The cache and names tables are shared static state, filled
 * lazily and replaced in place as entries resolve.
 */
package app.linkage;

public class DemoApp extends BaseScene {

    public DemoApp() {
        // The title text comes from Strings.get, which is not shown here.
        super(Strings.get(513));
    }


    public static void main(String[] args) {
        try {
            // The canvas wraps this scene and is the frame's only component, so the one-row,
            // two-column grid holds a single cell.
            CanvasPanel canvas = new CanvasPanel(new DemoApp());
            canvas.setSize(640, 480);
            java.awt.Frame window = new java.awt.Frame(titleSite(515, 289108888991424L));
            window.setLayout(new java.awt.GridLayout(1, 2));
            window.add(canvas);
            // pack sizes the frame from the canvas's preferred size, so setSize must run first for
            // the 640 by 480 size to take effect.
            window.pack();
            window.addWindowListener(new WindowCloser());
            window.setVisible(true);
            // The canvas starts only after the frame has been packed and shown.
            canvas.start();
        } catch (Exception exception) {
            // Any exception during setup, including one from titleSite, is logged and main then
            // returns.
            ErrorLog.logException(exception);
        }
    }

    @Override
    public void init(GameContext context) throws FlaggedException {
        // Prints the title, the separator text from lineSite, and the details on one line.
        System.out.println(context.getTitle() + lineSite(514, 289108888991424L) + context.getDetails());
    }

    @Override
    public void draw(GameContext context, Graphics g) throws FlaggedException {

    }

    @Override
    public void update(GameContext context, int deltaMilliseconds) throws FlaggedException {

    }

    /**
     * Each slot first holds packed String text. Once resolved, the String is replaced by the
     * resulting Class, Field or Method, so a non-String entry means the slot is finished.
     */
    private static final Object[] cache = new Object[5];

    /**
     * Unpacked text for each slot, null until decodeIndex fills it.
     */
    private static final String[] names = new String[5];

    static {
        initTables();
    }

    /**
     * Slot 1 starts out resolved, holding int's Class with a preset name, so decodeIndex and
     * resolveClass return at their first checks for it and Class.forName never sees that name.
     */
    private static void initTables() {
        cache[0] = "";
        cache[1] = java.lang.Integer.TYPE;
        names[1] = "java/lang/Integer";
        cache[2] = "";
        cache[3] = "";
        cache[4] = "";
    }

    // decodes the table entry whose slot and key are packed into the blob, keeping the result in names
    private static int decodeIndex(long blob) {
        // The bits above bit 45 pick the slot. A value of 5 or more throws
        // ArrayIndexOutOfBoundsException.
        int slot = (int) (blob >>> 46);
        // Work on a slot is done once; later calls return at this check.
        if (names[slot] != null) {
            return slot;
        }
        Object raw = cache[slot];
        // Entries that already hold a resolved object have nothing to unpack.
        if (!(raw instanceof String)) {
            return slot;
        }
        int base = 0;
        // Six bits from bit 42 upward pick a base from this fixed table. Values 0 to 62 are listed
        // and 63 falls to the default.
        switch ((int) ((blob >>> 42) & 63L)) {
        case 0:
            base = 60;
            break;
        case 1:
            base = 59;
            break;
        case 2:
            base = 39;
            break;
        case 3:
            base = 40;
            break;
        case 4:
            base = 10;
            break;
        case 5:
            base = 8;
            break;
        case 6:
            base = 1;
            break;
        case 7:
            base = 52;
            break;
        case 8:
            base = 19;
            break;
        case 9:
            base = 12;
            break;
        case 10:
            base = 31;
            break;
        case 11:
            base = 0;
            break;
        case 12:
            base = 41;
            break;
        case 13:
            base = 57;
            break;
        case 14:
            base = 46;
            break;
        case 15:
            base = 5;
            break;
        case 16:
            base = 22;
            break;
        case 17:
            base = 27;
            break;
        case 18:
            base = 54;
            break;
        case 19:
            base = 9;
            break;
        case 20:
            base = 16;
            break;
        case 21:
            base = 44;
            break;
        case 22:
            base = 3;
            break;
        case 23:
            base = 2;
            break;
        case 24:
            base = 25;
            break;
        case 25:
            base = 61;
            break;
        case 26:
            base = 13;
            break;
        case 27:
            base = 53;
            break;
        case 28:
            base = 14;
            break;
        case 29:
            base = 51;
            break;
        case 30:
            base = 26;
            break;
        case 31:
            base = 55;
            break;
        case 32:
            base = 28;
            break;
        case 33:
            base = 42;
            break;
        case 34:
            base = 20;
            break;
        case 35:
            base = 11;
            break;
        case 36:
            base = 35;
            break;
        case 37:
            base = 30;
            break;
        case 38:
            base = 4;
            break;
        case 39:
            base = 32;
            break;
        case 40:
            base = 56;
            break;
        case 41:
            base = 63;
            break;
        case 42:
            base = 24;
            break;
        case 43:
            base = 37;
            break;
        case 44:
            base = 29;
            break;
        case 45:
            base = 6;
            break;
        case 46:
            base = 17;
            break;
        case 47:
            base = 49;
            break;
        case 48:
            base = 43;
            break;
        case 49:
            base = 7;
            break;
        case 50:
            base = 23;
            break;
        case 51:
            base = 50;
            break;
        case 52:
            base = 18;
            break;
        case 53:
            base = 21;
            break;
        case 54:
            base = 45;
            break;
        case 55:
            base = 58;
            break;
        case 56:
            base = 62;
            break;
        case 57:
            base = 48;
            break;
        case 58:
            base = 15;
            break;
        case 59:
            base = 33;
            break;
        case 60:
            base = 38;
            break;
        case 61:
            base = 34;
            break;
        case 62:
            base = 36;
            break;
        default:
            base = 47;
            break;
        }
        // The low 42 bits give six 7-bit key bytes, most significant first. Each byte is shifted
        // down by base modulo 128. For example, a group of 3 with a base of 10 gives (3 - 10 +
        // 128) & 127 = 121.
        int[] key = new int[6];
        for (int k = 0; k < key.length; k++) {
            int raw7 = (int) ((blob >>> (7 * (5 - k))) & 127L);
            key[k] = (raw7 - base + 128) & 127;
        }
        char[] word = ((String) raw).toCharArray();
        // The key repeats every six characters, so character 7 uses key[0] again.
        for (int k = 0; k < word.length; k++) {
            int byteValue = key[k % key.length];
            // A zero key byte ends the XOR there and leaves the rest of the text unchanged.
            if (byteValue == 0) {
                break;
            }
            word[k] ^= byteValue;
        }
        names[slot] = new String(word);
        return slot;
    }

    /**
     * The unpacked text has three parts split by char code 8: a base-36 blob for the owner class,
     * the field name, and a base-36 blob for the field type. Both blobs resolve through
     * resolveClass. The match found is stored over the packed text in cache.
     */
    private static java.lang.reflect.Field resolveField(long blob) {
        int slot = decodeIndex(blob);
        Object raw = cache[slot];
        if (!(raw instanceof String)) {
            return (java.lang.reflect.Field) raw;
        }
        String packed = names[slot];
        // The int 8 is taken as a character code, so this finds the first separator.
        int p1 = packed.indexOf(8);
        Class ownerRef = resolveClass(Long.parseLong(packed.substring(0, p1), 36));
        int p2 = packed.indexOf(8, p1 + 1);
        String fieldName = packed.substring(p1 + 1, p2);
        Class typeRef = resolveClass(Long.parseLong(packed.substring(p2 + 1), 36));
        // 1. try the class itself
        Class current = ownerRef;
        // The search checks the class's own fields, then its interfaces and their superinterfaces,
        // then moves up one superclass, stopping with an exception after java.lang.Object.
        while (true) {
            java.lang.reflect.Field field = findDeclaredField(current, fieldName, typeRef);
            if (field != null) {
                cache[slot] = field;
                return field;
            }
            // 2. try every implemented interface
            Class[] interfaces = current.getInterfaces();
            if (interfaces != null) {
                for (int i = 0; i < interfaces.length; i++) {
                    java.lang.reflect.Field iField = findFieldInInterfaces(interfaces[i], fieldName, typeRef);
                    if (iField != null) {
                        cache[slot] = iField;
                        return iField;
                    }
                }
            }
            // 3. stop at Object, else move to the superclass
            if (current.getName().equals("java.lang.Object")) {
                StringBuffer sb = new StringBuffer();
                sb.append("NoSuchFieldException in ").append(ownerRef.getName())
                        .append(' ').append(typeRef.getName()).append(' ').append(fieldName);
                throw new RuntimeException(sb.toString());
            }
            current = current.getSuperclass();
            // A null superclass, as for an interface, sends the search on to the class resolved
            // from the fixed blob.
            if (current == null) {
                current = resolveClass(242413242562617L);
            }
        }
    }

    /**
     * After the owner and the name, each type blob is followed by a separator, and the last one is
     * the return type. For example, the tail "a\bb\bc\b" gives three types: parameters a and b,
     * and return type c. At least one type must follow the name.
     */
    private static java.lang.reflect.Method resolveMethod(long blob) {
        int slot = decodeIndex(blob);
        Object raw = cache[slot];
        if (!(raw instanceof String)) {
            return (java.lang.reflect.Method) raw;
        }
        String packed = names[slot];
        int p1 = packed.indexOf(8);
        Class ownerRef = resolveClass(Long.parseLong(packed.substring(0, p1), 36));
        int p2 = packed.indexOf(8, p1 + 1);
        String methodName = packed.substring(p1 + 1, p2);
        int parsePos = p2;
        int countDelims = -1;
        // This counts the separators after the name, which equals the number of type blobs.
        do {
            countDelims++;
            parsePos++;
        } while ((parsePos = packed.indexOf(8, parsePos)) > -1);
        Class[] paramTypes = new Class[countDelims - 1];
        Class retType = null;
        int readPos = p2 + 1;
        int readEnd = 0;
        // Each pass overwrites retType, so once the loop ends it holds the last type, which the
        // array has no room for.
        for (int k = 0; k < countDelims; ++k, readPos = readEnd + 1) {
            readEnd = packed.indexOf(8, readPos);
            Class cls = resolveClass(Long.parseLong(packed.substring(readPos, readEnd), 36));
            retType = cls;
            if (k < paramTypes.length) {
                paramTypes[k] = cls;
            }
        }
        // The first pass looks for a declared method with exactly these types on the class and
        // each superclass up to Object.
        Class current = ownerRef;
        while (true) {
            java.lang.reflect.Method m = findDeclaredMethod(current, methodName, retType, paramTypes.length, paramTypes);
            if (m != null) {
                cache[slot] = m;
                return m;
            }
            if (current.getName().equals("java.lang.Object")) {
                break;
            }
            current = current.getSuperclass();
            if (current == null) {
                current = resolveClass(242413242562617L);
                break;
            }
        }
        // interfaces
        Class search = ownerRef;
        while (true) {
            Class[] ifaces = search.getInterfaces();
            if (ifaces != null) {
                for (int i = 0; i < ifaces.length; i++) {
                    java.lang.reflect.Method mFromIface = findMethodInInterfaces(ifaces[i], methodName, retType, paramTypes.length, paramTypes);
                    if (mFromIface != null) {
                        cache[slot] = mFromIface;
                        return mFromIface;
                    }
                }
            }
            if (search.getName().equals("java.lang.Object")) {
                break;
            }
            search = search.getSuperclass();
            if (search == null) {
                search = resolveClass(242413242562617L);
            }
        }
        // fail with message
        StringBuffer sb = new StringBuffer();
        sb.append("NoSuchMethodException in ").append(ownerRef.getName())
                .append(' ').append(retType.getName()).append(' ')
                .append(methodName).append('(');
        for (int k = 0; k < paramTypes.length; ++k) {
            sb.append(paramTypes[k].getName());
            if (k + 1 < paramTypes.length) {
                sb.append(", ");
            }
        }
        sb.append(')');
        throw new RuntimeException(sb.toString());
    }

    /**
     * Types are compared by identity, so a subtype, supertype or boxed type never matches. The
     * first method that passes every check is returned.
     */
    private static java.lang.reflect.Method findDeclaredMethod(Class c, String name, Class retType, int paramCount, Class[] paramTypes) {
        java.lang.reflect.Method[] list = c.getDeclaredMethods();
        for (int i = 0; i < list.length; ++i) {
            java.lang.reflect.Method m = list[i];
            if (!m.getName().equals(name)) continue;
            if (m.getReturnType() != retType) continue;
            Class[] pt = m.getParameterTypes();
            if (pt.length != paramCount) continue;
            boolean ok = true;
            for (int k = 0; k < paramCount; ++k) {
                if (pt[k] != paramTypes[k]) { ok = false; break; }
            }
            if (ok) return m;
        }
        return null;
    }

    /**
     * Searches depth-first: the interface itself, then each superinterface in turn.
     */
    private static java.lang.reflect.Method findMethodInInterfaces(Class i, String name, Class retType, int paramCount, Class[] paramTypes) {
        java.lang.reflect.Method m = findDeclaredMethod(i, name, retType, paramCount, paramTypes);
        if (m != null) return m;
        Class[] sub = i.getInterfaces();
        if (sub != null) {
            for (int x = 0; x < sub.length; ++x) {
                java.lang.reflect.Method n = findMethodInInterfaces(sub[x], name, retType, paramCount, paramTypes);
                if (n != null) return n;
            }
        }
        return null;
    }

    /**
     * The Class.forName result replaces the packed text in cache, so each slot is loaded at most
     * once. On failure only the exception's text is kept, in a RuntimeException.
     */
    private static Class resolveClass(long blob) {
        int slot = decodeIndex(blob);
        Object raw = cache[slot];
        if (!(raw instanceof String)) {
            return (Class) raw;
        }
        try {
            Class c = Class.forName(names[slot]);
            cache[slot] = c;
            return c;
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
    }

    /**
     * Both the name and the exact type must match.
     */
    private static java.lang.reflect.Field findDeclaredField(Class c, String name, Class fieldType) {
        java.lang.reflect.Field[] fields = c.getDeclaredFields();
        for (int i = 0; i < fields.length; ++i) {
            java.lang.reflect.Field f = fields[i];
            if (f.getName().equals(name) && f.getType() == fieldType) {
                return f;
            }
        }
        return null;
    }

    /**
     * Searches depth-first, like findMethodInInterfaces.
     */
    private static java.lang.reflect.Field findFieldInInterfaces(Class intf, String name, Class fieldType) {
        java.lang.reflect.Field f = findDeclaredField(intf, name, fieldType);
        if (f != null) return f;
        Class[] sub = intf.getInterfaces();
        if (sub != null) {
            for (int x = 0; x < sub.length; ++x) {
                java.lang.reflect.Field g = findFieldInInterfaces(sub[x], name, fieldType);
                if (g != null) return g;
            }
        }
        return null;
    }

    /**
     * The first character of invocation chooses the handle: I, V, Z and Ä give instance getter,
     * instance setter, static getter and static setter. z and æ give virtual and static method
     * handles, and any other character gives findSpecial with the owner as the special caller.
     * Access checks use the caller's lookup.
     */
    private static java.lang.invoke.MethodHandle createHandle(
            java.lang.invoke.MethodHandles.Lookup caller,
            java.lang.invoke.MutableCallSite site,
            String invocation,
            java.lang.invoke.MethodType methodType,
            long blobId) {

        char op = invocation.charAt(0);
        // f and m are declared outside the try so the error message can name whichever member was
        // resolved before the failure.
        java.lang.reflect.Field f = null;
        java.lang.reflect.Method m = null;
        try {
            java.lang.invoke.MethodHandle handle;
            if (op == 'I' || op == 'V' || op == 'Z' || op == 'Ä') {
                f = resolveField(blobId);
                Class owner = f.getDeclaringClass();
                String name = f.getName();
                Class type = f.getType();
                if (op == 'I') {
                    handle = caller.findGetter(owner, name, type);
                } else if (op == 'V') {
                    handle = caller.findSetter(owner, name, type);
                } else if (op == 'Z') {
                    handle = caller.findStaticGetter(owner, name, type);
                } else {
                    handle = caller.findStaticSetter(owner, name, type);
                }
            } else {
                m = resolveMethod(blobId);
                Class owner = m.getDeclaringClass();
                String name = m.getName();
                java.lang.invoke.MethodType mt = java.lang.invoke.MethodType.methodType(m.getReturnType(), m.getParameterTypes());
                if (op == 'z') {
                    handle = caller.findVirtual(owner, name, mt);
                } else if (op == 'æ') {
                    handle = caller.findStatic(owner, name, mt);
                } else {
                    handle = caller.findSpecial(owner, name, mt, owner);
                }
            }
            // the trailing long argument carries the blob id and is not passed on to the target
            return java.lang.invoke.MethodHandles.dropArguments(handle, methodType.parameterCount() - 1, long.class);
        } catch (Exception e) {
            StringBuilder sb = new StringBuilder();
            sb.append(e.getClass().getName()).append(" : ");
            if (f != null) sb.append(f.toString()); else if (m != null) sb.append(m.toString()); else sb.append(" null ");
            sb.append(" : ").append(e.toString());
            throw new RuntimeException(sb.toString());
        }
    }

    /**
     * This runs on a site's first call, with every argument collected into list, the last being
     * the boxed blob. It installs the real handle as the site's target, so later calls go straight
     * to the member, and then runs the real handle once on these arguments.
     */
    private static Object bootstrapInvoke(
            java.lang.invoke.MethodHandles.Lookup caller,
            java.lang.invoke.MutableCallSite site,
            String invocation,
            java.lang.invoke.MethodType methodType,
            Object[] list) {
        try {
            long blobId = (Long) list[list.length - 1];
            java.lang.invoke.MethodHandle real = createHandle(caller, site, invocation, methodType, blobId);
            // explicitCastArguments fits the handle to the site's exact type, as setTarget
            // requires.
            site.setTarget(java.lang.invoke.MethodHandles.explicitCastArguments(real, methodType));
            // The spread arity equals list.length, which matches the site's parameter count.
            return real.asSpreader(Object[].class, list.length).invoke(list);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Returns a mutable call site whose first target is the handle from invokeHandle, with the
     * lookup, the site, the invocation text and the type bound in front. Every call before
     * relinking therefore lands in a method typed (Lookup, MutableCallSite, String, MethodType,
     * Object[]) Object.
     */
    private static java.lang.invoke.CallSite bootstrap(
            java.lang.invoke.MethodHandles.Lookup caller,
            String invocation,
            java.lang.invoke.MethodType methodType) {
        java.lang.invoke.MutableCallSite site = new java.lang.invoke.MutableCallSite(methodType);
        try {
            // asCollector gathers all of the site's arguments into the trailing Object[].
            java.lang.invoke.MethodHandle base = invokeHandle().asCollector(Object[].class, methodType.parameterCount());
            java.lang.invoke.MethodHandle delegate = java.lang.invoke.MethodHandles.insertArguments(base, 0, caller, site, invocation, methodType);
            site.setTarget(java.lang.invoke.MethodHandles.explicitCastArguments(delegate, methodType));
            return site;
        } catch (Exception e) {
            throw new RuntimeException("" + " : " + invocation + " : " + methodType.toString(), e);
        }
    }

    /**
     * The unchecked cast lets any Throwable, checked or not, leave without a throws clause. The
     * method never returns normally, so callers write throw rethrow(t) to satisfy the compiler.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    /**
     * Four shared cells, indexed 0 to 3, each hold one link result, either a value or a
     * LinkageError. An error is kept and thrown again on every get, so a failed link is never
     * retried.
     */
    private static final class CallLinkage {
        private static final java.util.concurrent.atomic.AtomicReferenceArray<CallLinkage> cells = new java.util.concurrent.atomic.AtomicReferenceArray<>(4);
        final Object value;
        final LinkageError error;
        CallLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }
        /**
         * Only the first writer's cell is stored. Losing threads get that winner back, so racing
         * callers all see one outcome.
         */
        static CallLinkage keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new CallLinkage(value, error));
            return cells.get(index);
        }
        Object get() {
            if (error != null) throw error;
            return value;
        }
        /**
         * The result must be a CallSite whose target type equals arguments[2], the requested type.
         * Errors pass through unchanged and anything else is wrapped in BootstrapMethodError.
         */
        static Object site(java.lang.invoke.MethodHandle bootstrap, Object... arguments) {
            try {
                Object result = bootstrap.invokeWithArguments(arguments);
                if (!(result instanceof java.lang.invoke.CallSite)) throw new ClassCastException();
                if (!((java.lang.invoke.CallSite) result).getTarget().type().equals(arguments[2])) {
                    throw new java.lang.invoke.WrongMethodTypeException();
                }
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new java.lang.BootstrapMethodError(t);
            }
        }
        /**
         * The bootstrap must take at least two parameters, the first a Lookup. Its result is cast
         * to the class in arguments[2] through an identity handle.
         */
        static Object constant(java.lang.invoke.MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) throw new java.lang.BootstrapMethodError();
                return java.lang.invoke.MethodHandles.identity((Class) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new java.lang.BootstrapMethodError(t);
            }
        }
        /**
         * A LinkageError cause is returned as is. Otherwise the exception type picks the error:
         * IllegalAccessException gives IllegalAccessError, NoSuchMethodException gives
         * NoSuchMethodError, NoSuchFieldException gives NoSuchFieldError, and any other gives
         * IncompatibleClassChangeError, with the message and cause kept.
         */
        static LinkageError failure(ReflectiveOperationException reflection) {
            if (reflection.getCause() instanceof LinkageError) return (LinkageError) reflection.getCause();
            LinkageError converted = new IncompatibleClassChangeError(reflection.getMessage());
            if (reflection instanceof IllegalAccessException) converted = new IllegalAccessError(reflection.getMessage());
            if (reflection instanceof NoSuchMethodException) converted = new NoSuchMethodError(reflection.getMessage());
            if (reflection instanceof NoSuchFieldException) converted = new NoSuchFieldError(reflection.getMessage());
            converted.initCause(reflection.getCause() == null ? reflection : reflection.getCause());
            return converted;
        }
        /**
         * Works the same way as rethrow, for throwing from static helpers in this class.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }

    /**
     * The bootstrap signature: Lookup, name and requested type in, CallSite out.
     */
    private static java.lang.invoke.MethodType bootstrapType() {
        java.lang.Class<?>[] params = {java.lang.invoke.MethodHandles.Lookup.class, String.class, java.lang.invoke.MethodType.class};
        return java.lang.invoke.MethodType.methodType((Class) java.lang.invoke.CallSite.class, params);
    }

    /**
     * The exact type both string sites use. It must match invokeExact's argument and return types
     * there, or a WrongMethodTypeException follows.
     */
    private static java.lang.invoke.MethodType stringSiteType() {
        java.lang.Class<?>[] params = {Integer.TYPE, Long.TYPE};
        return java.lang.invoke.MethodType.methodType(String.class, params);
    }

    /**
     * Looked up once and kept in cell 1. A lookup failure is converted by failure and thrown on
     * this call and every later one.
     */
    private static java.lang.invoke.MethodHandle bootstrapHandle() {
        CallLinkage link = CallLinkage.cells.get(1);
        if (link == null) {
            try {
                link = CallLinkage.keep(1, java.lang.invoke.MethodHandles.lookup().findStatic(DemoApp.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException reflection) {
                link = CallLinkage.keep(1, null, CallLinkage.failure(reflection));
            } catch (LinkageError error) {
                link = CallLinkage.keep(1, null, error);
            }
        }
        return (java.lang.invoke.MethodHandle) link.get();
    }

    /**
     * The site is linked once and kept in cell 0. Each call then runs its current target with the
     * int and the token. The token is the trailing long that bootstrapInvoke reads as the blob and
     * dropArguments removes before the member is called.
     */
    private static String titleSite(int arg1, long token) {
        CallLinkage link = CallLinkage.cells.get(0);
        if (link == null) {
            try {
                link = CallLinkage.keep(0, CallLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                link = CallLinkage.keep(0, null, error);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) link.get()).getTarget().invokeExact(arg1, token);
        } catch (Throwable t) {
            // pass lets checked throwables from invokeExact leave unwrapped.
            throw CallLinkage.pass(t);
        }
    }

    /**
     * Matches the collecting method that bootstrap binds its leading four arguments into.
     */
    private static java.lang.invoke.MethodType invokeType() {
        java.lang.Class<?>[] params = {java.lang.invoke.MethodHandles.Lookup.class, java.lang.invoke.MutableCallSite.class, String.class, java.lang.invoke.MethodType.class, Object[].class};
        return java.lang.invoke.MethodType.methodType((Class) Object.class, params);
    }

    /**
     * Kept in cell 2, with a lookup failure cached and rethrown on every call, as in
     * bootstrapHandle.
     */
    private static java.lang.invoke.MethodHandle invokeHandle() {
        CallLinkage link = CallLinkage.cells.get(2);
        if (link == null) {
            try {
                link = CallLinkage.keep(2, java.lang.invoke.MethodHandles.lookup().findStatic(DemoApp.class, "", invokeType()), null);
            } catch (ReflectiveOperationException reflection) {
                link = CallLinkage.keep(2, null, CallLinkage.failure(reflection));
            } catch (LinkageError error) {
                link = CallLinkage.keep(2, null, error);
            }
        }
        return (java.lang.invoke.MethodHandle) link.get();
    }

    /**
     * Works the same way as titleSite but uses cell 3, so it has its own call site and target.
     */
    private static String lineSite(int arg1, long token) {
        CallLinkage link = CallLinkage.cells.get(3);
        if (link == null) {
            try {
                link = CallLinkage.keep(3, CallLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                link = CallLinkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) link.get()).getTarget().invokeExact(arg1, token);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }
}
