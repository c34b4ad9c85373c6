/*
 * Hosts a panel that holds one draggable entry per application module and finds or rebuilds those
 * entries through a static reference to the most recently constructed panel. Alongside this runs a
 * static linking layer. Keyed pool strings are XOR-transformed once and cached, then resolved by
 * reflection into Class, Method or Field objects. Those become method handles chosen by the first
 * character of a call-site name, installed into mutable call sites that re-target themselves on
 * first use. Lazily built call sites also supply the panel's two title strings, with each link
 * outcome, value or error, memoized per slot. A panel must be constructed before any of its static
 * view methods run.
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
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Panel created with Category.NONE whose children are DraggableHudEntry views, one per module,
 * rebuilt by refreshViews.
 */
public class RegistryEntry extends ProfileMenu {
    /**
     * Set by every constructor call, so it always points at the last panel built; findViewByKey,
     * getInstance and refreshViews dereference it and fail with NullPointerException if no panel
     * exists yet.
     */
    private static RegistryEntry instance;

    public RegistryEntry() {
        super(Category.NONE);
        instance = this;
    }

    /**
     * Scans children in order and returns the first DraggableHudEntry whose module is equal by
     * equals; children of other types are skipped, and null is returned when nothing matches or
     * there are no children.
     */
    public static DraggableHudEntry findViewByKey(Module module) {
        for (Component2 child : instance.getChildren()) {
            if (child instanceof DraggableHudEntry && ((DraggableHudEntry) child).getModule().equals(module)) {
                return (DraggableHudEntry) child;
            }
        }
        return null;
    }

    @Override
    public void buildRows() {
        // Both strings come from call sites linked on first use; each is produced from an int id
        // plus a long key passed through unchanged.
        pageView = new ActionBarWidget(
                this,
                decodeFirst(863, 292317602676003L),
                decodeSecond(864, 292317602676003L));
        addChild(pageView);
    }

    @Override
    public void updateContent() {
    }

    @Override
    public void renderContent() {
    }

    public static RegistryEntry getInstance() {
        return instance;
    }

    /**
     * Children are cleared first so repeated calls never stack duplicate views. The module
     * collection is copied into a CopyOnWriteArrayList, so the loop iterates over a snapshot. An
     * exception is logged and ends the loop, leaving only the views added before it.
     */
    public static void refreshViews() {
        instance.clearChildren();
        try {
            CopyOnWriteArrayList<Module> moduleList = new CopyOnWriteArrayList<>(AppController2.instance.getModules().getModules());
            for (Module module : moduleList) {
                DraggableHudEntry view = new DraggableHudEntry(instance, module);
                instance.addChildWithArgs(view, new Object[0]);
                // Items are loaded only after the view is attached to the panel.
                view.loadItems();
            }
        } catch (Exception e) {
            AppController2.logException(e);
        }
    }

    /**
     * Each slot starts as a String, or as an already resolved Class, and is overwritten in place
     * with the resolved Class, Method or Field; a slot that no longer holds a String counts as
     * resolved.
     */
    private static final Object[] constantPool = new Object[5];
    /**
     * Per-slot transformed text of the pooled string; a non-null entry tells decryptEntry the slot
     * is already done.
     */
    private static final String[] decodedStrings = new String[5];

    /**
     * Text layout is segments separated by char code 8: owner class key in base 36, method name,
     * then one key per parameter type and finally the return type key, each followed by a
     * separator. A missing trailing separator makes indexOf return -1 and substring throw. Lookup
     * order is declared methods up the superclass chain first, then interfaces along that chain,
     * caching the hit in the pool slot.
     */
    static private Method resolveMethod(long k) {
        int idx = decryptEntry(k);
        Object obj = constantPool[idx];
        if (!(obj instanceof String)) {
            return (Method) obj;
        }

        String s = decodedStrings[idx];

        int p2 = s.indexOf(8);
        Class ownerClass = resolveClass(Long.parseLong(s.substring(0, p2), 36));
        int startpos = p2 + 1;
        p2 = s.indexOf(8, startpos);
        String methodName = s.substring(startpos, p2);

        // Count the remaining separators: one per parameter type plus the return type
        int numParams = -1;
        int pos = p2;
        // Trace for owner, name, one parameter key and a return key, each followed by a separator:
        // the loop finds two more separators after p2, so numParams ends at 2 and params gets one
        // slot.
        do {
            numParams++;
            pos++;
        } while ((pos = s.indexOf(8, pos)) > -1);

        Class[] params = new Class[numParams - 1];
        Class returnClass = null;

        startpos = p2 + 1;
        // Every key is resolved; all but the last fill params in order, and the last one remains
        // in returnClass.
        for (int i = 0; i < numParams; i++) {
            int end = s.indexOf(8, startpos);
            returnClass = resolveClass(Long.parseLong(s.substring(startpos, end), 36));
            if (i < params.length) {
                params[i] = returnClass;
            }

            startpos = end + 1;
        }

        Class clz = ownerClass;
        Method mm;
        // First pass checks only declared methods, so any access level matches, walking
        // superclasses until java.lang.Object.
        do {
            mm = findDeclaredMethod(clz, methodName, returnClass, params.length, params);
            if (mm != null) {
                constantPool[idx] = mm;
                return mm;
            }

            if (clz.getName().equals("java.lang.Object")) {
                break;
            }

            if ((clz = clz.getSuperclass()) == null) {
                resolveClass(243346582308884L);
                break;
            }
        } while (true);

        clz = ownerClass;
        Class[] ifaces;
        // Second pass visits the interfaces of each class in the chain, recursing into
        // superinterfaces, so methods declared only on interfaces are found here.
        do {
            if ((ifaces = clz.getInterfaces()) != null) {
                for (int i = 0; i < ifaces.length; i++) {
                    mm = findInheritedMethod(ifaces[i], methodName, returnClass, params.length, params);
                    if (mm != null) {
                        constantPool[idx] = mm;
                        return mm;
                    }
                }
            }

            if (clz.getName().equals("java.lang.Object")) {
                break;
            }

            if ((clz = clz.getSuperclass()) == null) {
                clz = resolveClass(243346582308884L);
            }
        } while (true);

        // Reached only when both passes miss; the message lists owner, return type, name and
        // parameter types, for example "NoSuchMethodException in a.B int m(int, long)".
        StringBuffer sb = new StringBuffer();
        sb.append("NoSuchMethodException in ")
                .append(ownerClass.getName())
                .append(' ')
                .append(returnClass.getName())
                .append(' ')
                .append(methodName)
                .append('(');

        for (int i = 0; i < params.length; ) {
            sb.append(params[i].getName());
            if (++i < params.length) {
                sb.append(", ");
            }
        }

        sb.append(')');

        throw new RuntimeException(sb.toString());
    }

    /**
     * Matches name and exact type by identity among this class's own declared fields only; returns
     * null on no match.
     */
    private static Field findDeclaredField(Class ownerClass, String fieldName, Class type) {
        for (Field field : ownerClass.getDeclaredFields()) {
            if (field.getName().equals(fieldName) && field.getType() == type) {
                return field;
            }
        }
        return null;
    }

    /**
     * A method matches only if name, return type and every parameter type are identical by ==,
     * with equal count; the first match in getDeclaredMethods order wins, and with zero parameters
     * the inner loop returns at once.
     */
    private static Method findDeclaredMethod(Class ownerClass, String methodName, Class returnType, int param, Class[] params) {
        for (Method method : ownerClass.getDeclaredMethods()) {
            if (method.getName().equals(methodName) && method.getReturnType() == returnType) {
                Class[] paramTypes = method.getParameterTypes();
                if (paramTypes.length == param) {
                    int i = 0;

                    while (true) {
                        if (i < param) {
                            if (paramTypes[i] == params[i]) {
                                i++;
                                continue;
                            }
                            break;
                        }

                        return method;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Checks the class itself, then recurses depth-first through its interfaces; superclasses are
     * not visited here, which resolveField handles itself.
     */
    private static Field findInheritedField(Class ownerClass, String fieldName, Class type) {
        Field field = findDeclaredField(ownerClass, fieldName, type);
        if (field != null) {
            return field;
        }

        Class[] interfaces = ownerClass.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                field = findInheritedField(interfaces[i], fieldName, type);
                if (field != null) {
                    return field;
                }
            }
        }

        return null;
    }

    /**
     * Same depth-first order as findInheritedField: own declared methods first, then each
     * interface and its superinterfaces.
     */
    private static Method findInheritedMethod(Class ownerClass, String methodName, Class returnType, int param, Class[] params) {
        Method method = findDeclaredMethod(ownerClass, methodName, returnType, param, params);
        if (method != null) {
            return method;
        }

        Class[] interfaces = ownerClass.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                method = findInheritedMethod(interfaces[i], methodName, returnType, param, params);
                if (method != null) {
                    return method;
                }
            }
        }

        return null;
    }

    static {
        // Runs at class initialization, so the pool is filled before any resolve call can index
        // it.
        initConstants();
    }

    /**
     * Slot 1 is prefilled with int.class and a name, so resolveClass returns it directly and
     * decryptEntry skips it.
     */
    private static void initConstants() {
        Object[] pool = constantPool;
        pool[0] = "><,";
        pool[1] = int.class;
        decodedStrings[1] = "java/lang/Integer";
        pool[2] = "";
        pool[3] = "";
        pool[4] = "";
    }

    /**
     * The first character of name picks the handle kind: four characters select instance or static
     * field getters and setters, 'h' a virtual method, 'Û' a static method, anything else a
     * special call with the owner as caller class. Lookups go through the caller's Lookup, so
     * access is checked against the calling class.
     */
    private static MethodHandle resolveHandle(MethodHandles.Lookup caller, MutableCallSite site, String name, MethodType methodType, long k) {
        char callType = name.charAt(0);
        Field field = null;
        Method mm = null;

        try {
            MethodHandle result;
            if (callType != 'Ä' && callType != 'v' && callType != 'Ü' && callType != 'ö') {
                mm = resolveMethod(k);
                Class ownerClass2 = mm.getDeclaringClass();
                String methodName = mm.getName();
                MethodType mt = MethodType.methodType(mm.getReturnType(), mm.getParameterTypes());

                if (callType == 'h') {
                    result = caller.findVirtual(ownerClass2, methodName, mt);
                } else if (callType == 'Û') {
                    result = caller.findStatic(ownerClass2, methodName, mt);
                } else {
                    result = caller.findSpecial(ownerClass2, methodName, mt, ownerClass2);
                }
            } else {
                field = resolveField(k);
                Class ownerClass2 = field.getDeclaringClass();
                String fieldName = field.getName();
                Class fieldType = field.getType();

                if (callType == 'Ä') {
                    result = caller.findGetter(ownerClass2, fieldName, fieldType);
                } else if (callType == 'v') {
                    result = caller.findSetter(ownerClass2, fieldName, fieldType);
                } else if (callType == 'Ü') {
                    result = caller.findStaticGetter(ownerClass2, fieldName, fieldType);
                } else {
                    result = caller.findStaticSetter(ownerClass2, fieldName, fieldType);
                }
            }

            // Inserts an ignored long at the last position, so a site typed (int, long) with two
            // parameters gets the long added at index 1, matching the trailing key every call
            // passes.
            return MethodHandles.dropArguments(result, methodType.parameterCount() - 1, long.class);
        } catch (Exception e) {
            // The message names the exception class, the resolved member if any, and the original
            // exception text.
            StringBuilder sb = new StringBuilder();
            sb.append(e.getClass().getName())
                    .append(" : ")
                    .append(field != null ? field.toString() : (mm != null ? mm.toString() : " null "))
                    .append(" : ")
                    .append(e.toString());
            throw new RuntimeException(sb.toString());
        }
    }

    /**
     * Runs on a site's first call: the trailing Long argument is the pool key. The site is
     * re-targeted to the resolved handle so later calls skip this path, and the current call is
     * served by spreading all args, key included, which the handle then drops. Any throwable
     * propagates unwrapped via rethrow.
     */
    private static Object dispatch(MethodHandles.Lookup caller, MutableCallSite site, String name, MethodType methodType, Object[] args) {
        try {
            MethodHandle mh = resolveHandle(caller, site, name, methodType, ((Long) args[args.length - 1]).longValue());
            site.setTarget(MethodHandles.explicitCastArguments(mh, methodType));
            return mh.asSpreader(Object[].class, args.length).invoke(args);
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    private static CallSite bootstrap(MethodHandles.Lookup caller, String name, MethodType methodType) {
        MutableCallSite callSite = new MutableCallSite(methodType);

        try {
            // The initial target collects every call argument into an Object[] and prepends the
            // caller, site, name and type, matching the five-parameter shape from bootstrapType0.
            MethodHandle collector = bootstrapHandle0().asCollector(Object[].class, methodType.parameterCount());
            MethodHandle handle = MethodHandles.insertArguments(collector, 0, caller, callSite, name, methodType);
            callSite.setTarget(MethodHandles.explicitCastArguments(handle, methodType));
            return callSite;
        } catch (Exception e) {
            // Failure to build the initial target is wrapped with the site name and type for
            // context.
            throw new RuntimeException("" + " : " + name + " : " + methodType.toString(), e);
        }
    }

    /**
     * Single-assignment cells indexed 0 to 3, each holding either a linked value or the
     * LinkageError from linking; get rethrows a stored error on every call, so a failed link keeps
     * failing the same way.
     */
    private static final class CallLinkage {
        static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray<>(4);

        final Object value;
        final LinkageError error;

        CallLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet keeps the first stored cell if two threads race; returning cells.get means
         * the losing thread also uses the winner's result.
         */
        static CallLinkage keep(int id, Object value, LinkageError error) {
            CallLinkage next = new CallLinkage(value, error);
            cells.compareAndSet(id, null, next);
            return cells.get(id);
        }

        Object get() {
            if (this.error != null)
                throw this.error;
            return this.value;
        }

        /**
         * The bootstrap result must be a CallSite whose target type equals args[2], the requested
         * MethodType; Errors pass through unchanged and other throwables are wrapped in
         * BootstrapMethodError.
         */
        static Object site(MethodHandle invoker, Object... args) {
            try {
                Object made = invoker.invokeWithArguments(args);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error e) {
                throw e;
            } catch (Throwable th) {
                throw new BootstrapMethodError(th);
            }
        }

        static Object constant(MethodHandle invoker, Object... args) {
            try {
                // Requires a handle taking at least two parameters with Lookup first; the identity
                // handle on args[2] then casts the produced value to that class.
                if (invoker.type().parameterCount() < 2 || invoker.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(invoker.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable th) {
                throw new BootstrapMethodError(th);
            }
        }

        /**
         * Maps a reflective exception to a LinkageError: a LinkageError cause is returned as is;
         * otherwise the default IncompatibleClassChangeError is replaced by the access,
         * missing-method or missing-field variant, and its cause is set to the underlying cause
         * or, if none, the exception itself.
         */
        static LinkageError failure(ReflectiveOperationException details) {
            if (details.getCause() instanceof LinkageError) {
                return (LinkageError) details.getCause();
            }
            LinkageError err = new IncompatibleClassChangeError(details.getMessage());
            if (details instanceof IllegalAccessException) {
                err = new IllegalAccessError(details.getMessage());
            }
            if (details instanceof NoSuchMethodException) {
                err = new NoSuchMethodError(details.getMessage());
            }
            if (details instanceof NoSuchFieldException) {
                err = new NoSuchFieldError(details.getMessage());
            }
            err.initCause((details.getCause() == null) ? details : details.getCause());
            return err;
        }

        /**
         * The unchecked cast lets any throwable, checked ones included, propagate without a throws
         * clause; the RuntimeException return type only lets callers write throw pass(th), since
         * it never returns.
         */
        static <T extends Throwable> RuntimeException pass(Throwable th) throws T {
            throw (T) th;
        }
    }

    /**
     * Same unchecked rethrow as CallLinkage.pass, used by dispatch.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable th) throws T {
        throw (T) th;
    }

    private static MethodHandle bootstrapHandle0() {
        // Memoized in cell 0, so the lookup runs at most once successfully and a failure is stored
        // and rethrown on each later call.
        CallLinkage cl = CallLinkage.cells.get(0);
        if (cl == null) {
            try {
                MethodHandle result = MethodHandles.lookup().findStatic(
                        RegistryEntry.class,
                        "",
                        bootstrapType0());
                cl = CallLinkage.keep(0, result, null);
            } catch (ReflectiveOperationException e) {
                cl = CallLinkage.keep(0, null, CallLinkage.failure(e));
            } catch (LinkageError e) {
                cl = CallLinkage.keep(0, null, e);
            }
        }
        return (MethodHandle) cl.get();
    }

    private static MethodType bootstrapType0() {
        // Same parameter list as dispatch: lookup, site, name, type and the collected arguments.
        Class<?>[] classes = new Class<?>[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
        return MethodType.methodType(Object.class, classes);
    }

    private static String decodeFirst(int id, long k) {
        // Cell 1 holds this method's own linked call site; linkage errors are cached in the same
        // cell, but other throwables from linking are not caught here.
        CallLinkage cl = CallLinkage.cells.get(1);
        if (cl == null) {
            try {
                MethodHandle bootstrap = bootstrapHandle1();
                MethodHandles.Lookup caller = MethodHandles.lookup();
                MethodType type = stringSiteType();
                Object result = CallLinkage.site(bootstrap, caller, "", type);
                cl = CallLinkage.keep(1, result, null);
            } catch (LinkageError e) {
                cl = CallLinkage.keep(1, null, e);
            }
        }
        try {
            // invokeExact needs the symbolic type (int, long)String to match the target exactly,
            // which CallLinkage.site verified against stringSiteType.
            return (String) ((CallSite) cl.get()).getTarget().invokeExact(id, k);
        } catch (Throwable th) {
            throw CallLinkage.pass(th);
        }
    }

    private static MethodHandle bootstrapHandle1() {
        // Cell 2 is shared, so decodeFirst and decodeSecond use one bootstrap handle.
        CallLinkage cl = CallLinkage.cells.get(2);
        if (cl == null) {
            try {
                MethodHandle result = MethodHandles.lookup().findStatic(
                        RegistryEntry.class,
                        "",
                        bootstrapType1());
                cl = CallLinkage.keep(2, result, null);
            } catch (ReflectiveOperationException e) {
                cl = CallLinkage.keep(2, null, CallLinkage.failure(e));
            } catch (LinkageError e) {
                cl = CallLinkage.keep(2, null, e);
            }
        }
        return (MethodHandle) cl.get();
    }

    private static MethodType bootstrapType1() {
        Class<?>[] classes = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, classes);
    }

    private static String decodeSecond(int id, long k) {
        // Same flow as decodeFirst but memoized in cell 3, giving it a separate call site.
        CallLinkage cl = CallLinkage.cells.get(3);
        if (cl == null) {
            try {
                MethodHandle bootstrap = bootstrapHandle1();
                MethodHandles.Lookup caller = MethodHandles.lookup();
                MethodType type = stringSiteType();
                Object result = CallLinkage.site(bootstrap, caller, "", type);
                cl = CallLinkage.keep(3, result, null);
            } catch (LinkageError e) {
                cl = CallLinkage.keep(3, null, e);
            }
        }

        try {
            return (String) ((CallSite) cl.get()).getTarget().invokeExact(id, k);
        } catch (Throwable th) {
            throw CallLinkage.pass(th);
        }
    }

    private static MethodType stringSiteType() {
        Class<?>[] classes = new Class<?>[]{int.class, long.class};
        return MethodType.methodType(String.class, classes);
    }

    /**
     * Makes sure the slot's text is transformed, then loads the class by that name via
     * Class.forName once and caches the Class; an already resolved slot is returned by cast. Load
     * failures become a RuntimeException carrying only the message text.
     */
    private static Class resolveClass(long k) {
        int idx = decryptEntry(k);
        Object obj = constantPool[idx];

        Class result;
        try {
            if (obj instanceof String) {
                result = Class.forName(decodedStrings[idx]);
                constantPool[idx] = result;
                return result;
            }
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }

        return (Class) obj;
    }

    private static Field resolveField(long l) {
        int idx = decryptEntry(l);
        Object obj = RegistryEntry.constantPool[idx];
        if (!(obj instanceof String)) {
            return (Field) obj;
        }

        // Layout is owner key, separator, field name, separator, type key running to the end of
        // the string, so unlike method text there is no trailing separator.
        String s = decodedStrings[idx];
        int startpos = 0;

        int p2 = s.indexOf(8, startpos);
        Class ownerClass = resolveClass(Long.parseLong(s.substring(startpos, p2), 36));
        startpos = p2 + 1;
        p2 = s.indexOf(8, startpos);
        String fieldName = s.substring(startpos, p2);

        startpos = p2 + 1;
        p2 = s.length();
        Class fieldClass = resolveClass(Long.parseLong(s.substring(startpos, p2), 36));

        Class clz = ownerClass;
        Field ff;
        Class[] ifaces;

        // For each class up to java.lang.Object: its own declared fields, then its interfaces
        // recursively, then its superclass; a hit is cached in the pool slot.
        do {
            ff = findDeclaredField(clz, fieldName, fieldClass);
            if (ff != null) {
                constantPool[idx] = ff;
                return ff;
            }

            if ((ifaces = clz.getInterfaces()) != null) {
                for (int i = 0; i < ifaces.length; i++) {
                    ff = findInheritedField(ifaces[i], fieldName, fieldClass);
                    if (ff != null) {
                        constantPool[idx] = ff;
                        return ff;
                    }
                }
            }

            if (clz.getName().equals("java.lang.Object")) {
                break;
            }

            if ((clz = clz.getSuperclass()) == null) {
                clz = resolveClass(243346582308884L);
            }
        } while (true);

        // Reached only when no class or interface declares the field; the message gives owner,
        // field type and name.
        StringBuffer sb = new StringBuffer();
        sb.append("NoSuchFieldException in ")
                .append(ownerClass.getName())
                .append(' ')
                .append(fieldClass.getName())
                .append(' ')
                .append(fieldName);

        throw new RuntimeException(sb.toString());
    }

    // Decodes the pooled string selected by the key once and caches the result
    private static int decryptEntry(long k) {
        // The slot index is the top 18 bits of the key; the method returns early when the slot is
        // already transformed or no longer holds a String.
        int idx = (int) (k >>> 46);
        if (decodedStrings[idx] != null) {
            return idx;
        }

        Object obj = RegistryEntry.constantPool[idx];
        if (!(obj instanceof String)) {
            return idx;
        }

        int shift;
        // Bits 42 to 47 pick a shift from the table; default covers value 63.
        switch ((int) (k >>> 42 & 63L)) {
            case 0:
                shift = 33;
                break;
            case 1:
                shift = 19;
                break;
            case 2:
                shift = 37;
                break;
            case 3:
                shift = 34;
                break;
            case 4:
                shift = 32;
                break;
            case 5:
                shift = 5;
                break;
            case 6:
                shift = 14;
                break;
            case 7:
                shift = 49;
                break;
            case 8:
                shift = 29;
                break;
            case 9:
                shift = 13;
                break;
            case 10:
                shift = 53;
                break;
            case 11:
                shift = 51;
                break;
            case 12:
                shift = 56;
                break;
            case 13:
                shift = 12;
                break;
            case 14:
                shift = 59;
                break;
            case 15:
                shift = 16;
                break;
            case 16:
                shift = 36;
                break;
            case 17:
                shift = 24;
                break;
            case 18:
                shift = 41;
                break;
            case 19:
                shift = 50;
                break;
            case 20:
                shift = 31;
                break;
            case 21:
                shift = 15;
                break;
            case 22:
                shift = 46;
                break;
            case 23:
                shift = 61;
                break;
            case 24:
                shift = 30;
                break;
            case 25:
                shift = 9;
                break;
            case 26:
                shift = 23;
                break;
            case 27:
                shift = 54;
                break;
            case 28:
                shift = 39;
                break;
            case 29:
                shift = 55;
                break;
            case 30:
                shift = 48;
                break;
            case 31:
                shift = 62;
                break;
            case 32:
                shift = 2;
                break;
            case 33:
                shift = 1;
                break;
            case 34:
                shift = 35;
                break;
            case 35:
                shift = 10;
                break;
            case 36:
                shift = 28;
                break;
            case 37:
                shift = 52;
                break;
            case 38:
                shift = 57;
                break;
            case 39:
                shift = 26;
                break;
            case 40:
                shift = 60;
                break;
            case 41:
                shift = 38;
                break;
            case 42:
                shift = 6;
                break;
            case 43:
                shift = 4;
                break;
            case 44:
                shift = 40;
                break;
            case 45:
                shift = 20;
                break;
            case 46:
                shift = 18;
                break;
            case 47:
                shift = 11;
                break;
            case 48:
                shift = 43;
                break;
            case 49:
                shift = 63;
                break;
            case 50:
                shift = 3;
                break;
            case 51:
                shift = 44;
                break;
            case 52:
                shift = 45;
                break;
            case 53:
                shift = 17;
                break;
            case 54:
                shift = 25;
                break;
            case 55:
                shift = 21;
                break;
            case 56:
                shift = 58;
                break;
            case 57:
                shift = 27;
                break;
            case 58:
                shift = 22;
                break;
            case 59:
                shift = 8;
                break;
            case 60:
                shift = 7;
                break;
            case 61:
                shift = 42;
                break;
            case 62:
                shift = 0;
                break;
            default:
                shift = 47;
                break;
        }

        // Six 7-bit groups are read from bits 35 to 41 down to bits 0 to 6, and the shift is
        // subtracted mod 128, e.g. group 5 with shift 9 gives -4, then 124. Shifts never exceed
        // 63, so one +128 always brings the result into 0 to 127.
        int[] keys = new int[6];
        for (int i = 0; i < 6; i++) {
            int key = (int) (k >>> 7 * (5 - i) & 127L) - shift;
            if (key < 0) {
                key += 128;
            }
            keys[i] = key;
        }

        char[] arr = ((String) obj).toCharArray();
        // Characters are XORed with the six keys in rotation; a zero key stops the loop, so if
        // keys[2] is 0 only the first two characters change and the rest stay as stored.
        for (int i = 0; i < arr.length; i++) {
            int xxor = keys[i % keys.length];
            if (xxor == 0) {
                break;
            }

            arr[i] ^= xxor;
        }

        // Stored so that the first check returns at once on every later call for this slot.
        decodedStrings[idx] = new String(arr);

        return idx;
    }
}
