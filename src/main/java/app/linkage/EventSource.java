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
 * This panel is tied to one Module host. It starts hidden. It sends expand and collapse state to
 * the host. The constructor wires a set of listeners and renderers, and the order of wiring
 * matters. The static half of the class turns packed long keys into classes, methods and fields.
 * It links lazily created call sites to method handles, caches each result in shared static
 * tables, and serves a gate that toggle() consults for restricted hosts.
 */
public class EventSource extends CollapsiblePanel {

    /**
     * Set once in the constructor to a RefreshCommand and returned by getEvents(). Its declared
     * type is TaskRunner2.
     */
    private final TaskRunner2 listeners;
    private final Module host;

    private boolean isStopped;
    private String title;

    /**
     * Several steps need the title component that super builds, so super must run first. The
     * host's main entry is added before any collaborator sees the panel.
     */
    public EventSource(Module host) {
        super(host.getName(), null);
        this.host = host;
        title = host.getName();
        addEntry(host.getMainEntry());

        // Receives the title component from getTitle(), not the title string field, so it must be
        // built after super has created that component.
        listeners = new RefreshCommand(this, host, getTitle());

        TextSubmitListener submitListener = getTitle().getSubmitListener();
        // The title's current submit listener is read before it is replaced, so DynamicLinker57 is
        // given the old listener rather than itself.
        getTitle().setSubmitListener(new DynamicLinker57(this, host, submitListener));

        // Read from the app-wide AppController2.instance module registry. The renderer below
        // receives it as it is returned.
        GameHud hud = AppController2.instance
                .getModules().getModule(GameHud.class);

        SlotRenderer renderer = new SlotRenderer(this, host, hud);
        addRenderer(renderer);

        // These come after the main entry added above, in the order host.getEntries() returns
        // them.
        for (BoardView entry : host.getEntries()) {
            addEntry(entry);
        }

        getLayout().addListener(new LayoutListener(this, host));

        ColorUpdater3 panelListener = new ColorUpdater3(this, host);
        // Both of these listeners go to the static ApplyHandler rather than to this panel, so
        // registration is not scoped to this instance.
        ApplyHandler.addListener(panelListener);

        ToggleListener listener = new ToggleListener(this, host);
        ApplyHandler.addListener(listener);

        // Runs last, so the panel is fully wired before it becomes hidden.
        setHidden(true);
    }

    /**
     * Each call starts a new WorkerThread. No thread is reused or tracked.
     */
    private void launchThread(String type, long itemId) {
        new WorkerThread(this, type, itemId).start();
    }

    @Override
    public boolean isExpanded() {
        return super.isExpanded();
    }

    /**
     * Keeps the string field and the visible label in step. Writing only the field would leave the
     * label stale.
     */
    public void setTitle(String title) {
        this.title = title;
        getTitle().getLabel().setText(title);
    }

    @Override
    public void toggle() {
        if (host.isRestricted()) {
            if (!siteCheck(244628905023721L)) return;
        }

        if (host.isDisabled()) return;

        refreshState();

        if (host.isDisabled()) return;

        boolean expanded = isExpanded();

        host.setExpanded(expanded);
    }

    @Override
    public void setToggled(boolean toggled) {
        host.setExpanded(toggled);
    }

    public void refreshState() {
        // Runs the superclass toggle directly and skips every check in the toggle() override
        // above.
        super.toggle();
    }

    public void setPaused(boolean paused) {
        // A static call, so it acts beyond this panel instance.
        ApplyHandler.setPaused(paused);
    }

    @Override
    public void setVisible(boolean visible) {
        super.setVisible(visible);
    }

    public Module getHostAccess() {
        return host;
    }

    public TaskRunner2 getEvents() {
        return listeners;
    }

    // ---- reflective member lookup behind the dynamic call sites ----
    private static final String[] decodedNames = new String[4];

    /**
     * For each of four slots, decodedNames holds the decoded text and resolved first holds packed
     * String data. After the first lookup, resolved holds the Class, Method or Field found, and
     * later calls return that cached object.
     */
    private static final Object[] resolved = new Object[4];

    static {
        // Fills the tables before any static lookup can run.
        initTables();
    }

    // Decodes the packed descriptor in the slot named by the key's top bits, once per slot.
    private static int decodeName(long encoded) {
        // The slot index comes from the key's bits above 46. Any value above 3 throws
        // ArrayIndexOutOfBoundsException.
        int i = (int) (encoded >>> 46);
        if (decodedNames[i] != null) {
            return i;
        }
        Object data = resolved[i];
        // A slot that already holds a resolved object is not decoded again.
        if (!(data instanceof String)) {
            return i;
        }
        int m = 0;
        // Bits 42 to 47 choose a shift from this table, and the value 63 falls to the default. The
        // table maps each selector to a different shift in 0 to 63.
        switch ((int) (encoded >>> 42 & 63L)) {
            case 0:  m = 57; break;
            case 1:  m = 4;  break;
            case 2:  m = 22; break;
            case 3:  m = 9;  break;
            case 4:  m = 53; break;
            case 5:  m = 62; break;
            case 6:  m = 43; break;
            case 7:  m = 8;  break;
            case 8:  m = 51; break;
            case 9:  m = 27; break;
            case 10: m = 14; break;
            case 11: m = 16; break;
            case 12: m = 21; break;
            case 13: m = 10; break;
            case 14: m = 6;  break;
            case 15: m = 17; break;
            case 16: m = 25; break;
            case 17: m = 63; break;
            case 18: m = 24; break;
            case 19: m = 39; break;
            case 20: m = 13; break;
            case 21: m = 19; break;
            case 22: m = 33; break;
            case 23: m = 50; break;
            case 24: m = 32; break;
            case 25: m = 1;  break;
            case 26: m = 30; break;
            case 27: m = 36; break;
            case 28: m = 52; break;
            case 29: m = 47; break;
            case 30: m = 58; break;
            case 31: m = 35; break;
            case 32: m = 15; break;
            case 33: m = 37; break;
            case 34: m = 5;  break;
            case 35: m = 59; break;
            case 36: m = 55; break;
            case 37: m = 11; break;
            case 38: m = 61; break;
            case 39: m = 44; break;
            case 40: m = 49; break;
            case 41: m = 38; break;
            case 42: m = 46; break;
            case 43: m = 42; break;
            case 44: m = 31; break;
            case 45: m = 23; break;
            case 46: m = 54; break;
            case 47: m = 20; break;
            case 48: m = 7;  break;
            case 49: m = 2;  break;
            case 50: m = 60; break;
            case 51: m = 26; break;
            case 52: m = 34; break;
            case 53: m = 12; break;
            case 54: m = 48; break;
            case 55: m = 45; break;
            case 56: m = 56; break;
            case 57: m = 18; break;
            case 58: m = 29; break;
            case 59: m = 41; break;
            case 60: m = 0;  break;
            case 61: m = 28; break;
            case 62: m = 40; break;
            default: m = 3;  break;
        }
        int shift = m;
        int[] keys = new int[6];
        for (int k = 0; k < 6; k++) {
            // Splits bits 0 to 41 into six 7-bit fields and subtracts the shift from each, modulo
            // 128. For example, a field of 5 with a shift of 9 gives -4, which becomes 124.
            int value = (int) (encoded >>> (7 * (5 - k)) & 127) - shift;
            if (value < 0) {
                value += 128;
            }
            keys[k] = value;
        }
        char[] charArray = ((String) data).toCharArray();
        for (int c = 0; c < charArray.length; c++) {
            // Each character is XORed with the keys in turn, cycling through all six. The first
            // zero key stops the loop and leaves the remaining characters as they are.
            int key = keys[c % keys.length];
            if (key != 0) {
                charArray[c] = (char) (((char) charArray[c]) ^ key);
            } else {
                break;
            }
        }
        decodedNames[i] = new String(charArray);
        return i;
    }

    /**
     * The first call loads the class by its decoded name and caches it in the slot. A slot preset
     * to a Class, such as slot 1, is returned without loading. A load failure becomes a
     * RuntimeException that carries only the message text.
     */
    private static Class resolveClass(long encoded) {
        Class cls = null;
        int index = decodeName(encoded);
        Object obj = resolved[index];
        try {
            if (obj instanceof String) {
                cls = Class.forName(decodedNames[index]);
                resolved[index] = cls;
                return cls;
            }
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
        cls = (Class) obj;
        return cls;
    }

    /**
     * The spec has fields separated by char 8: the owner key in base 36, the method name, and then
     * type keys, each ending with char 8. The last type key is the return type and the others are
     * parameters.
     */
    private static Method resolveMethod(long encoded) {
        int index = decodeName(encoded);
        Object obj = resolved[index];
        if (obj instanceof String) {
            String spec = decodedNames[index];
            int indexOf = spec.indexOf(8);
            Class<?> owner = resolveClass(Long.parseLong(spec.substring(0, indexOf), 36));
            int nameStart = indexOf + 1;
            int nameEnd = spec.indexOf(8, nameStart);
            String name = spec.substring(nameStart, nameEnd);
            // Counts the separators that follow the name. For a spec ending "name␈P␈R␈", typeCount
            // is 2 and paramCount is 1. The loop starts at -1 because the first separator counted
            // is the one that ends the name.
            int typeCount = -1;
            int pos = nameEnd;
            do {
                typeCount++;
                pos++;
            } while ((pos = spec.indexOf(8, pos)) > -1);
            int paramCount = typeCount - 1;
            Class[] paramTypes = new Class[paramCount];
            Class<?> returnType = null;
            int start = nameEnd + 1;
            for (int t = 0; t < typeCount; t++) {
                int end = spec.indexOf(8, start);
                returnType = resolveClass(Long.parseLong(spec.substring(start, end), 36));
                if (t < paramCount) {
                    paramTypes[t] = returnType;
                }
                start = end + 1;
            }
            // First walks the superclass chain, checking declared methods up to Object. A class
            // with no superclass falls back to the class named by the fixed key.
            Class<?> current = owner;
            while (true) {
                Method method = findMethod(current, name, returnType, paramCount, paramTypes);
                if (method != null) {
                    resolved[index] = method;
                    return method;
                } else if (current.getName().equals("java.lang.Object")) {
                    break;
                } else if ((current = current.getSuperclass()) == null) {
                    resolveClass(159929653778300L);
                    break;
                }
            }
            // Next, for the owner and then each superclass, searches all of that class's
            // superinterfaces depth first. Reaching Object without a match throws an exception
            // that names the full signature.
            Class<?> searched = owner;
            while (true) {
                Class[] interfaces = searched.getInterfaces();
                if (interfaces != null) {
                    int n = 0;
                    while (true) {
                        if (n >= interfaces.length) {
                            break;
                        }
                        Method method = findMethodInInterfaces(interfaces[n], name, returnType, paramCount, paramTypes);
                        if (method != null) {
                            resolved[index] = method;
                            return method;
                        }
                        n++;
                    }
                }
                if (!searched.getName().equals("java.lang.Object") && (searched = searched.getSuperclass()) == null) {
                    searched = resolveClass(159929653778300L);
                }
                if (searched.getName().equals("java.lang.Object")) {
                    StringBuffer stringBuffer = new StringBuffer();
                    stringBuffer.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(name).append('(');
                    for (int p = 0; p < paramCount; p++) {
                        stringBuffer.append(paramTypes[p].getName());
                        if (p + 1 < paramCount) {
                            stringBuffer.append(", ");
                        }
                    }
                    stringBuffer.append(')');
                    throw new RuntimeException(stringBuffer.toString());
                }
            }
        } else {
            return (Method) obj;
        }
    }

    /**
     * Checks declared methods of any access. A match needs the name and the identical return and
     * parameter classes, compared with ==. The first match in getDeclaredMethods order wins.
     */
    private static Method findMethod(Class<?> cls, String name, Class returnType, int paramCount, Class[] paramTypes) {
        Method[] declaredMethods = cls.getDeclaredMethods();
        for (Method method : declaredMethods) {
            if (method.getName().equals(name) && method.getReturnType() == returnType) {
                Class[] parameterTypes = method.getParameterTypes();
                if (parameterTypes.length == paramCount) {
                    boolean matches = true;
                    int p = 0;
                    while (true) {
                        if (p >= paramCount) break;
                        if (parameterTypes[p] != paramTypes[p]) {
                            matches = false;
                            break;
                        }
                        p++;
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
     * Checks the given interface, then recurses through its superinterfaces depth first and
     * returns the first hit.
     */
    private static Method findMethodInInterfaces(Class cls, String name, Class returnType, int paramCount, Class[] paramTypes) {
        Method method = findMethod(cls, name, returnType, paramCount, paramTypes);
        if (method != null) {
            return method;
        }
        Class[] interfaces = cls.getInterfaces();
        if (interfaces != null) {
            for (int n = 0; n < interfaces.length; n++) {
                Method found = findMethodInInterfaces(interfaces[n], name, returnType, paramCount, paramTypes);
                if (found != null) {
                    return found;
                }
            }
            return null;
        }
        return null;
    }

    /**
     * Here the type key runs to the end of the spec, with no trailing separator. Each class is
     * checked for its own fields, then its interfaces, then its superclass. The search fails only
     * after Object has been checked.
     */
    private static Field resolveField(long encoded) {
        int index = decodeName(encoded);
        Object obj = resolved[index];
        if (obj instanceof String) {
            String spec = decodedNames[index];
            int indexOf = spec.indexOf(8);
            Class<?> owner = resolveClass(Long.parseLong(spec.substring(0, indexOf), 36));
            int nameStart = indexOf + 1;
            int nameEnd = spec.indexOf(8, nameStart);
            String name = spec.substring(nameStart, nameEnd);
            int typeStart = nameEnd + 1;
            Class<?> fieldType = resolveClass(Long.parseLong(spec.substring(typeStart), 36));
            Class<?> cls = owner;
            while (true) {
                Field field = findField(cls, name, fieldType);
                if (field != null) {
                    resolved[index] = field;
                    return field;
                }
                Class[] interfaces = cls.getInterfaces();
                if (interfaces != null) {
                    for (int n = 0; n < interfaces.length; n++) {
                        Field found = findFieldInInterfaces(interfaces[n], name, fieldType);
                        if (found != null) {
                            resolved[index] = found;
                            return found;
                        }
                    }
                }
                if (cls.getName().equals("java.lang.Object")) {
                    StringBuffer stringBuffer = new StringBuffer();
                    stringBuffer.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(fieldType.getName()).append(' ').append(name);
                    throw new RuntimeException(stringBuffer.toString());
                }
                if ((cls = cls.getSuperclass()) == null) {
                    cls = resolveClass(159929653778300L);
                }
            }
        } else {
            return (Field) obj;
        }
    }

    /**
     * A field matches only on its name and its exact type.
     */
    private static Field findField(Class<?> cls, String name, Class type) {
        Field[] declaredFields = cls.getDeclaredFields();
        for (Field field : declaredFields) {
            if (field.getName().equals(name) && field.getType() == type) {
                return field;
            }
        }
        return null;
    }

    /**
     * Searches the interface, then its superinterfaces depth first.
     */
    private static Field findFieldInInterfaces(Class cls, String name, Class type) {
        Field field = findField(cls, name, type);
        if (field != null) {
            return field;
        }
        Class[] interfaces = cls.getInterfaces();
        if (interfaces != null) {
            for (int n = 0; n < interfaces.length; n++) {
                Field found = findFieldInInterfaces(interfaces[n], name, type);
                if (found != null) {
                    return found;
                }
            }
            return null;
        }
        return null;
    }

    // ---- invokedynamic bootstrap machinery ----

    private static CallSite bootstrap(MethodHandles.Lookup lookup, String str, MethodType methodType) {
        MutableCallSite mutableCallSite = new MutableCallSite(methodType);
        try {
            MethodHandle bootstrapHandle = bootstrapHandle();
            MethodHandle collectArguments = bootstrapHandle.asCollector(Object[].class, methodType.parameterCount());
            bootstrapHandle = MethodHandles.insertArguments(collectArguments, 0, lookup, mutableCallSite, str, methodType);
            MethodHandle explicitCastArguments = MethodHandles.explicitCastArguments(bootstrapHandle, methodType);
            mutableCallSite.setTarget(explicitCastArguments);
            return mutableCallSite;
        } catch (Exception e) {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("").append(" : ").append(str).append(" : ").append(methodType.toString());
            throw new RuntimeException(stringBuilder.toString(), e);
        }
    }

    private static Object bootstrapInvoke(MethodHandles.Lookup lookup, MutableCallSite mutableCallSite, String str, MethodType methodType, Object[] args) {
        try {
            // The trailing argument must be a boxed Long key. Any other value throws
            // ClassCastException.
            long longValue = ((Long) args[args.length - 1]).longValue();
            MethodHandle resolvedHandle = resolveHandle(lookup, mutableCallSite, str, methodType, longValue);
            MethodHandle castHandle = MethodHandles.explicitCastArguments(resolvedHandle, methodType);
            // Later calls through this site go straight to the resolved handle. The current call
            // is completed by spreading the collected arguments.
            mutableCallSite.setTarget(castHandle);
            MethodHandle spreadInvoker = resolvedHandle.asSpreader(Object[].class, args.length);
            return spreadInvoker.invoke(args);
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite mutableCallSite, String tag, MethodType methodType, long encodedRef) {
        // The tag's first char picks the handle kind. 'q' and 'Å' give an instance getter and
        // setter. 'l' and 'O' give a static getter and setter. 'ú' gives a virtual method and 'â'
        // a static one. Any other char gives findSpecial, with the declaring class as the caller.
        char c = tag.charAt(0);
        Method boundMethod = null;
        Field boundField = null;
        MethodHandle handle = null;
        try {
            if (c == 'q' || c == 'Å' || c == 'l' || c == 'O') {
                boundField = resolveField(encodedRef);
                Class<?> declaringClass = boundField.getDeclaringClass();
                String name = boundField.getName();
                Class<?> type = boundField.getType();
                if (c == 'q') {
                    handle = lookup.findGetter(declaringClass, name, type);
                } else if (c == 'Å') {
                    handle = lookup.findSetter(declaringClass, name, type);
                } else if (c == 'l') {
                    handle = lookup.findStaticGetter(declaringClass, name, type);
                } else {
                    handle = lookup.findStaticSetter(declaringClass, name, type);
                }
            } else {
                MethodType methodType2;
                boundMethod = resolveMethod(encodedRef);
                Class<?> declaringClass2 = boundMethod.getDeclaringClass();
                String name2 = boundMethod.getName();
                methodType2 = MethodType.methodType(boundMethod.getReturnType(), boundMethod.getParameterTypes());
                if (c == 'ú') {
                    handle = lookup.findVirtual(declaringClass2, name2, methodType2);
                } else if (c == 'â') {
                    handle = lookup.findStatic(declaringClass2, name2, methodType2);
                } else {
                    handle = lookup.findSpecial(declaringClass2, name2, methodType2, declaringClass2);
                }
            }
            // Appends an ignored long parameter for the key. For example, a getter (Foo)R becomes
            // (Foo,long)R.
            handle = MethodHandles.dropArguments(handle, methodType.parameterCount() - 1, long.class);
            return handle;
        } catch (Exception e) {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(e.getClass().getName()).append(" : ").append(boundField != null ? boundField.toString() : boundMethod != null ? boundMethod.toString() : " null ").append(" : ").append(e.toString());
            throw new RuntimeException(stringBuilder.toString());
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 0 caches the handle on first use. A lookup failure is cached as a LinkageError too,
        // so later calls rethrow it instead of retrying.
        CallLinkage cached = CallLinkage.cells.get(0);
        if (cached == null) {
            try {
                MethodHandle method = MethodHandles.lookup().findStatic(EventSource.class, "", bootstrapType());
                cached = CallLinkage.keep(0, method, null);
            } catch (ReflectiveOperationException e) {
                cached = CallLinkage.keep(0, null, CallLinkage.failure(e));
            } catch (LinkageError e) {
                cached = CallLinkage.keep(0, null, e);
            }
        }
        return (MethodHandle) cached.get();
    }

    private static boolean siteCheck(long key) {
        // Cell 1 caches a CallSite made with a fresh lookup. CallLinkage.site ensures its target
        // type is (long)boolean, as invokeExact here requires.
        CallLinkage cached = CallLinkage.cells.get(1);
        if (cached == null) {
            try {
                MethodHandle bootMh = siteBootstrapHandle();
                CallSite site = (CallSite) CallLinkage.site(bootMh, MethodHandles.lookup(), "", siteCheckType());
                cached = CallLinkage.keep(1, site, null);
            } catch (LinkageError e) {
                cached = CallLinkage.keep(1, null, e);
            }
        }
        CallSite site = (CallSite) cached.get();
        try {
            return (boolean) site.getTarget().invokeExact(key);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    private static MethodHandle siteBootstrapHandle() {
        // Cell 2 caches the handle whose type is siteBootstrapType(). A failure is cached in the
        // same way as in cell 0.
        CallLinkage cached = CallLinkage.cells.get(2);
        if (cached == null) {
            try {
                MethodHandle method = MethodHandles.lookup().findStatic(EventSource.class, "", siteBootstrapType());
                cached = CallLinkage.keep(2, method, null);
            } catch (ReflectiveOperationException e) {
                cached = CallLinkage.keep(2, null, CallLinkage.failure(e));
            } catch (LinkageError e) {
                cached = CallLinkage.keep(2, null, e);
            }
        }
        return (MethodHandle) cached.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, new Class<?>[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class});
    }

    private static MethodType siteBootstrapType() {
        return MethodType.methodType(CallSite.class, new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    private static MethodType siteCheckType() {
        return MethodType.methodType(boolean.class, new Class<?>[]{long.class});
    }

    /**
     * Each instance holds a value or an error. The three cells are shared by all threads and are
     * written once each.
     */
    private static final class CallLinkage {
        static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray<>(3);

        final Object value;
        final LinkageError error;

        CallLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Writes only if the cell is still null. The return value is whatever the cell holds, so
         * racing initializers all end up with the first entry stored.
         */
        static CallLinkage keep(int index, Object value, LinkageError error) {
            int cmpIndex = index;
            CallLinkage cmpVal = null;
            CallLinkage newVal = new CallLinkage(value, error);
            cells.compareAndSet(cmpIndex, cmpVal, newVal);
            return cells.get(index);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * The result must be a CallSite whose target type equals args[2]. An Error passes through
         * unchanged, and any other Throwable is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootMh, Object... args) {
            try {
                Object result = bootMh.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                CallSite site = (CallSite)result;
                if (!site.getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return site;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bootMh, Object... args) {
            try {
                // Needs a Lookup as the first of at least two parameters. The result is passed
                // through an identity handle of the type in args[2].
                if (bootMh.type().parameterCount() < 2 || bootMh.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                Class<?> constantType = (Class<?>)args[2];
                MethodHandle boot = MethodHandles.identity(constantType);
                return boot.invoke(bootMh.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException cause) {
            // A LinkageError cause is returned unchanged. Otherwise the error is
            // IllegalAccessError, NoSuchMethodError or NoSuchFieldError to match the exception,
            // and IncompatibleClassChangeError for anything else.
            if (cause.getCause() instanceof LinkageError) {
                return (LinkageError)cause.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException) {
                error = new IllegalAccessError(cause.getMessage());
            }
            if (cause instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(cause.getMessage());
            }
            if (cause instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(cause.getMessage());
            }
            error.initCause(cause.getCause() == null ? cause : cause.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T)t;
        }
    }

    private static void initTables() {
        // Slot 1 is preset to the primitive boolean class, and its name is already filled in.
        // Slots 0, 2 and 3 hold String data, which marks them as still to be decoded.
        resolved[0] = "";
        resolved[1] = Boolean.TYPE;
        decodedNames[1] = "java/lang/Boolean";
        resolved[2] = "";
        resolved[3] = "";
    }

}
