/*
 * A Panel2 laid out as a grid that owns a TextLabel3 and a settable Widget2 screen, wiring its
 * label and two listeners in the constructor. The rest of the class is a static linking runtime:
 * decodeString gets its text through a call site made by a bootstrap handle, and bootstrapCallSite
 * makes MutableCallSites that, on their first call, go through invokeBootstrap and resolveHandle
 * to find a field or method from an encoded long key and relink to it. Keys select slots in the
 * parallel cache and classNames arrays, which decodeIndex turns into text and resolveClass,
 * resolveField and resolveMethod turn into reflective objects. CallLinkage cells keep each lookup
 * result or failure so later calls reuse it.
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

public class Workspace extends Panel2 {

    private final TextLabel3 scrollBar;
    private Widget2 screen;

    public Workspace(String name) {
        super(name, true);
        setLayout(new GridLayout2(0.0, 0.0, 3, 1, new Bounds2(0, 0, 0, 0)));
        // The label text is produced by decodeString at construction time, so any linkage failure
        // there makes the constructor throw.
        this.scrollBar = new TextLabel3(decodeString(855, 307290758757647L), 0.2f, true);
        attachChild(this.scrollBar);
        getLabel2().setSlotIndex(SlotIndex.NONE);
        // The offset adjuster and both listeners receive this panel, so they act on the same
        // instance whose scroll bar was just attached.
        getLabel2().setOffsetAdjuster(new OffsetAdjuster(this));
        addListener(new StateChangeHandler(this));
        addListener(new ForwardingListener4(this));
    }

    public Widget2 getScreen() {
        return screen;
    }

    static Widget2 screenOf(Workspace workspace) {
        return workspace.screen;
    }

    public TextLabel3 getScrollBar() {
        return scrollBar;
    }

    static TextLabel3 scrollBarOf(Workspace workspace) {
        return workspace.scrollBar;
    }

    public void setScreen(Widget2 screen) {
        this.screen = screen;
    }

    /**
     * The unchecked cast lets any Throwable, checked or not, leave a method that declares none;
     * the return type only lets callers write throw rethrow(t).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    /**
     * Decoded text per slot; null until decodeIndex fills it, and the filled value marks the slot
     * as decoded.
     */
    private static final String[] classNames = new String[5];

    /**
     * Per-slot value indexed by the top bits of a key: encoded text at first, later replaced by
     * the resolved Class, Field or Method.
     */
    private static final Object[] cache = new Object[5];

    static {
        // Runs after both arrays exist, since the field initialisers above come first in textual
        // order.
        initTables();
    }

    /**
     * One stored outcome of a one-time lookup: either a value or the LinkageError it failed with.
     */
    private static final class CallLinkage {
        /**
         * Cell 0 holds the decodeString call site, cell 1 the bootstrap handle and cell 2 the
         * invoke handle.
         */
        static final AtomicReferenceArray<CallLinkage> cells =
                new AtomicReferenceArray<>(3);
        final Object value;
        final LinkageError error;

        CallLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallLinkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet means the first outcome stored wins; a thread that lost a race gets
            // the winner's entry from the get, so every caller sees one result.
            cells.compareAndSet(cell, null, new CallLinkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A stored failure is thrown again on every call, so a lookup that failed once fails
            // the same way later instead of being retried.
            if (error != null) {
                throw error;
            }

            return value;
        }

        /**
         * Runs a bootstrap handle and checks its result, with values laid out as lookup, name,
         * type.
         */
        static Object site(MethodHandle bootstrap, Object... values) {
            try {
                Object result = bootstrap.invokeWithArguments(values);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }

                // The target must match the requested MethodType exactly, which invokeExact in
                // decodeString relies on.
                if (!((CallSite) result).getTarget().type().equals(values[2])) {
                    throw new WrongMethodTypeException();
                }

                return result;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... values) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }

                return MethodHandles.identity((Class<?>) values[2]).invoke(bootstrap.invokeWithArguments(values));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Maps a reflective lookup failure onto the matching LinkageError, returning a
         * LinkageError cause as it is.
         */
        static LinkageError failure(ReflectiveOperationException error) {
            if (error.getCause() instanceof LinkageError) {
                return (LinkageError) error.getCause();
            }

            // Starts from IncompatibleClassChangeError and narrows it when the exception is an
            // access, method or field failure; an unmatched subtype keeps the general error.
            LinkageError linked = new IncompatibleClassChangeError(error.getMessage());
            if (error instanceof IllegalAccessException) {
                linked = new IllegalAccessError(error.getMessage());
            }
            if (error instanceof NoSuchMethodException) {
                linked = new NoSuchMethodError(error.getMessage());
            }
            if (error instanceof NoSuchFieldException) {
                linked = new NoSuchFieldError(error.getMessage());
            }
            // The original cause is kept when there is one, otherwise the reflective exception
            // itself becomes the cause.
            linked.initCause(error.getCause() == null ? error : error.getCause());
            return linked;
        }

        static <T extends Throwable> RuntimeException pass(Throwable error) throws T {
            throw (T) error;
        }
    }

    /**
     * Finds a static method of Workspace with the signature (Lookup, String, MethodType) returning
     * CallSite, the shape of bootstrapCallSite, and keeps it in cell 1.
     */
    private static MethodHandle bootstrapHandle() {
        CallLinkage linked = CallLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(1,
                        MethodHandles.lookup().findStatic(Workspace.class, "",
                                bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                // A failed lookup is stored as a LinkageError so every later call throws the same
                // error from get.
                linked = CallLinkage.keep(1, null, CallLinkage.failure(error));
            } catch (LinkageError error) {
                linked = CallLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Same pattern as bootstrapHandle for cell 2, using the five-parameter signature of
     * invokeBootstrap.
     */
    private static MethodHandle invokeHandle() {
        CallLinkage linked = CallLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(2,
                        MethodHandles.lookup().findStatic(Workspace.class, "",
                                invokeType()),
                        null);
            } catch (ReflectiveOperationException error) {
                linked = CallLinkage.keep(2, null, CallLinkage.failure(error));
            } catch (LinkageError error) {
                linked = CallLinkage.keep(2, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    /**
     * The exact type of decodeString's call site, (int, long) returning String.
     */
    private static MethodType decodeType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static MethodType invokeType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Bits 46 and up of the key choose the slot, so a slot of 0 to 4 needs a key below 5 shifted
     * left by 46; a larger value overruns the arrays.
     */
    private static int decodeIndex(long key) {
        int index = (int) (key >>> 46);
        // Already decoded slots and slots holding a non-String value, such as the int class in
        // slot 1, are returned without work.
        if (classNames[index] != null) {
            return index;
        } else if (!(cache[index] instanceof String)) {
            return index;
        }
        int k0 = 0;

        // Bits 42 to 47 pick an offset from a fixed table of 64 distinct values from 0 to 63.
        switch ((int) (key >>> 42 & 0x3fL)) {
            case 0:
                k0 = 39;
                break;
            case 1:
                k0 = 55;
                break;
            case 2:
                k0 = 61;
                break;
            case 3:
                k0 = 5;
                break;
            case 4:
                k0 = 47;
                break;
            case 5:
                k0 = 4;
                break;
            case 6:
                k0 = 53;
                break;
            case 7:
                k0 = 15;
                break;
            case 8:
                k0 = 44;
                break;
            case 9:
                k0 = 25;
                break;
            case 10:
                k0 = 29;
                break;
            case 11:
                k0 = 14;
                break;
            case 12:
                k0 = 19;
                break;
            case 13:
                k0 = 37;
                break;
            case 14:
                k0 = 6;
                break;
            case 15:
                k0 = 50;
                break;
            case 16:
                k0 = 3;
                break;
            case 17:
                k0 = 20;
                break;
            case 18:
                k0 = 60;
                break;
            case 19:
                k0 = 24;
                break;
            case 20:
                k0 = 22;
                break;
            case 21:
                k0 = 11;
                break;
            case 22:
                k0 = 28;
                break;
            case 23:
                k0 = 1;
                break;
            case 24:
                k0 = 23;
                break;
            case 25:
                k0 = 38;
                break;
            case 26:
                k0 = 42;
                break;
            case 27:
                k0 = 52;
                break;
            case 28:
                k0 = 17;
                break;
            case 29:
                k0 = 35;
                break;
            case 30:
                k0 = 49;
                break;
            case 31:
                k0 = 63;
                break;
            case 32:
                k0 = 33;
                break;
            case 33:
                k0 = 57;
                break;
            case 34:
                k0 = 13;
                break;
            case 35:
                k0 = 8;
                break;
            case 36:
                k0 = 16;
                break;
            case 37:
                k0 = 40;
                break;
            case 38:
                k0 = 41;
                break;
            case 39:
                k0 = 30;
                break;
            case 40:
                k0 = 58;
                break;
            case 41:
                k0 = 48;
                break;
            case 42:
                k0 = 18;
                break;
            case 43:
                k0 = 62;
                break;
            case 44:
                k0 = 46;
                break;
            case 45:
                k0 = 2;
                break;
            case 46:
                k0 = 45;
                break;
            case 47:
                k0 = 43;
                break;
            case 48:
                k0 = 27;
                break;
            case 49:
                k0 = 10;
                break;
            case 50:
                k0 = 9;
                break;
            case 51:
                k0 = 31;
                break;
            case 52:
                k0 = 12;
                break;
            case 53:
                k0 = 51;
                break;
            case 54:
                k0 = 34;
                break;
            case 55:
                k0 = 59;
                break;
            case 56:
                k0 = 21;
                break;
            case 57:
                k0 = 26;
                break;
            case 58:
                k0 = 36;
                break;
            case 59:
                k0 = 7;
                break;
            case 60:
                k0 = 0;
                break;
            case 61:
                k0 = 56;
                break;
            case 62:
                k0 = 54;
                break;
            default:
                k0 = 32;
                break;
        }

        int[] keys = new int[6];
        for (int i = 0; i < keys.length; i++) {
            // The low 42 bits hold six 7-bit fields, the first from bits 35 to 41 and the last
            // from bits 0 to 6; each minus the offset, wrapped into 0 to 127, is one key, so a
            // field of 10 with an offset of 20 gives -10 + 128 = 118.
            keys[i] = (int) (key >>> 7 * (5 - i) & 0x7FL) - k0;
            if (keys[i] < 0) {
                keys[i] = keys[i] + 128;
            }
        }

        final char[] chars;
        int j = (chars = ((String) cache[index]).toCharArray()).length;

        for (int i = 0; i < j; i++) {
            int k1x = keys[i % keys.length];
            // A zero key ends the pass, leaving that character and all after it as they are.
            if (k1x == 0) {
                break;
            }

            // Keys repeat cyclically over the characters, the seventh character using the first
            // key again.
            chars[i] ^= k1x;
        }
        // Storing the result in classNames marks the slot as decoded for later calls.
        classNames[index] = new String(chars);
        return index;
    }

    private static void initTables() {
        cache[0] = "";
        // Slot 1 starts resolved, with its class stored directly and its name filled in, so
        // decodeIndex and resolveClass return it as is.
        cache[1] = int.class;
        classNames[1] = "java/lang/Integer";
        cache[2] = "";
        cache[3] = "";
        cache[4] = "";
    }

    /**
     * Decodes the slot, loads the named class on first use and replaces the slot's text with the
     * Class, so later calls skip both steps.
     */
    private static Class resolveClass(long key) {
        int index = decodeIndex(key);
        try {
            if (cache[index] instanceof String) {
                cache[index] = Class.forName(classNames[index]);
            }
        } catch (Exception e) {
            // Any failure from Class.forName becomes an unchecked exception carrying only its
            // text.
            throw new RuntimeException(e.toString());
        }
        return (Class) cache[index];
    }

    /**
     * Resolves a slot whose text is owner key, name and type key split by backspace characters,
     * both keys in base 36.
     */
    private static Field resolveField(long key) {
        Field field = null;

        int index = decodeIndex(key);
        if (cache[index] instanceof String) {
            final String str = classNames[index];
            int j = str.indexOf('\b');
            // Each key is itself resolved through resolveClass, so owner and type are cached in
            // their own slots.
            final Class clazz = resolveClass(Long.parseLong(str.substring(0, j), Character.MAX_RADIX));
            int i = j + 1;
            j = str.indexOf('\b', i);

            final String name = str.substring(i, j);
            j++;
            // The type key runs to the end of the text, so no separator follows it.
            final Class type = resolveClass(Long.parseLong(str.substring(j), Character.MAX_RADIX));

            Class local = clazz;
            // Per class, declared fields are tried first, then each interface tree depth first,
            // then the search moves to the superclass until java.lang.Object has been tried.
            while (true) {
                field = findField(local, name, type);
                if (field != null) {
                    cache[index] = field;
                    return field;
                }
                Class[] ifaces = local.getInterfaces();
                if (ifaces != null) {
                    for (int k = 0; k < ifaces.length; k++) {
                        field = findFieldInInterfaces(ifaces[k], name, type);
                        if (field != null) {
                            cache[index] = field;
                            return field;
                        }
                    }
                }
                if (!local.getName().equals("java.lang.Object")) {
                    if ((local = local.getSuperclass()) == null) {
                        // When the superclass is null the search goes on from the class resolved
                        // from a fixed key.
                        local = resolveClass(228615797761501L);
                    }
                } else {
                    break;
                }
            }
            // Reaching here means no class on the path declared a field with that exact name and
            // type.
            StringBuffer buf = new StringBuffer();
            buf.append("NoSuchFieldException in ").append(clazz.getName()).append(' ').append(type.getName()).append(' ').append(name);
            throw new RuntimeException(buf.toString());
        }
        return (Field) cache[index];
    }

    /**
     * Resolves a slot whose text is owner key, name, then one base-36 key per parameter and one
     * for the return type, each followed by a backspace.
     */
    private static Method resolveMethod(long key) {
        Method method = null;

        int index = decodeIndex(key);
        if (cache[index] instanceof String) {
            String str = classNames[index];
            int j, i = 0;
            j = str.indexOf('\b');
            Class clazz = resolveClass(Long.parseLong(str.substring(i, j), Character.MAX_RADIX));
            i = j + 1;
            j = str.indexOf('\b', i);
            final String name = str.substring(i, j);
            // count the type tokens after the name: the parameters followed by the return type
            i = -1;
            // With one parameter, the name's separator is followed by two more, the loop ends with
            // i at 2, and the decrement below leaves 1 parameter type.
            int end = j;
            do {
                i++;
                end++;
            } while ((end = str.indexOf('\b', end)) > -1);

            final Class[] parameterTypes;
            i--;
            parameterTypes = new Class[i];
            Class returnType = null;
            int k = 0;
            j++;
            // Every token is resolved in turn; the first i fill the parameter array and the last
            // is left in returnType.
            while (k < i + 1) {
                int l = str.indexOf('\b', j);
                returnType = resolveClass(Long.parseLong(str.substring(j, l), Character.MAX_RADIX));
                if (k < i) {
                    parameterTypes[k] = returnType;
                }
                k++;
                j = l + 1;
            }

            // The class chain is searched first by declared methods only, stopping after
            // java.lang.Object or when a superclass is null.
            Class local = clazz;
            while (true) {
                method = findMethod(local, name, returnType, i, parameterTypes);
                if (method != null) {
                    cache[index] = method;
                    return method;
                }
                if (local.getName().equals("java.lang.Object")) {
                    break;
                } else if ((local = local.getSuperclass()) == null) {
                    local = resolveClass(228615797761501L);
                    break;
                }
            }

            // Only then are interface trees tried, class by class up the same chain, so a class
            // method wins over an interface method with the same signature.
            local = clazz;
            Class[] ifaces;
            while (true) {
                if ((ifaces = local.getInterfaces()) != null) {
                    for (k = 0; k < ifaces.length; k++) {
                        method = findMethodInInterfaces(ifaces[k], name, returnType, i, parameterTypes);
                        if (method != null) {
                            cache[index] = method;
                            return method;
                        }
                    }
                }
                if (local.getName().equals("java.lang.Object")) {
                    break;
                } else if ((local = local.getSuperclass()) == null) {
                    local = resolveClass(228615797761501L);
                }
            }

            // The message lists owner, return type, name and parameter types of the method that
            // was not found.
            StringBuffer buf = new StringBuffer();
            buf.append("NoSuchMethodException in ").append(clazz.getName()).append(' ').append(returnType.getName()).append(' ').append(name).append('(');
            k = 0;
            while (k < i) {
                buf.append(parameterTypes[k].getName());
                k++;
                if (k < i) {
                    buf.append(", ");
                }
            }
            buf.append(')');
            throw new RuntimeException(buf.toString());
        }
        return (Method) cache[index];
    }

    /**
     * Cell 0 holds the call site built by running the bootstrap handle with this class's lookup
     * and the (int, long) String type; each call then invokes its current target.
     */
    private static String decodeString(int index, long key) {
        CallLinkage linked = CallLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(0,
                        CallLinkage.site(bootstrapHandle(),
                                MethodHandles.lookup(), "", decodeType()),
                        null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the int and long arguments and the String cast to match the site
            // type exactly, which the check in CallLinkage.site guarantees.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable error) {
            // Exceptions thrown by the target reach the caller unchanged, checked ones included.
            throw CallLinkage.pass(error);
        }
    }

    /**
     * Builds a site whose first call goes to the invoke handle with caller, site, name and type
     * already bound.
     */
    private static CallSite bootstrapCallSite(MethodHandles.Lookup caller, String key, MethodType type) {
        MutableCallSite site =
                new MutableCallSite(type);
        try {
            // asCollector packs the site's arguments into one Object array, matching the trailing
            // Object[] of the invoke signature.
            MethodHandle handle = MethodHandles.insertArguments(
                    invokeHandle().asCollector(Object[].class,
                            type.parameterCount()),
                    0, caller, site, key, type);
            // explicitCastArguments adapts the Object-typed handle to the exact type of the site.
            handle = MethodHandles.explicitCastArguments(handle, type);
            site.setTarget(handle);
        } catch (Exception e) {
            // The message carries the name and type so a failing site can be identified.
            throw new RuntimeException("" + " : " + key + " : " + type.toString(), e);
        }

        return site;
    }

    /**
     * Runs on a site's first call: resolves the real target, relinks the site to it so later calls
     * skip this step, then finishes the current call through the resolved handle.
     */
    private static Object invokeBootstrap(MethodHandles.Lookup caller, MutableCallSite site, String name, MethodType type, Object[] args) {
        try {
            // The last argument must be the long key; anything else fails the cast and is rethrown
            // unchanged.
            long key = (Long) args[args.length - 1];
            MethodHandle handle = resolveHandle(caller, site, name, type, key);
            site.setTarget(MethodHandles.explicitCastArguments(handle, type));
            return handle.asSpreader(Object[].class, args.length).invoke(args);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * The first character of name picks the kind of handle, and key picks the field or method.
     */
    private static MethodHandle resolveHandle(MethodHandles.Lookup caller, MutableCallSite site, String name, MethodType type, long key) {
        MethodHandle handle = null;

        char kind = name.charAt(0);
        Method m = null;
        Field f = null;
        try {
            // Four characters select field access: instance getter, instance setter, static getter
            // and static setter, in that order below.
            if (kind == 'Z' || kind == '\u00e2' || kind == 'S' || kind == 'r') {
                f = resolveField(key);
                final Class clazz = f.getDeclaringClass();
                final String fieldName = f.getName();
                final Class fieldClazz = f.getType();
                if (kind == 'Z') {
                    handle = caller.findGetter(clazz, fieldName, fieldClazz);
                } else if (kind == '\u00e2') {
                    handle = caller.findSetter(clazz, fieldName, fieldClazz);
                } else if (kind == 'S') {
                    handle = caller.findStaticGetter(clazz, fieldName, fieldClazz);
                } else {
                    handle = caller.findStaticSetter(clazz, fieldName, fieldClazz);
                }
            } else {
                m = resolveMethod(key);
                final Class clazz = m.getDeclaringClass();
                final String methodName = m.getName();
                // The handle type is built from the resolved method itself, so it matches whatever
                // resolveMethod found.
                final MethodType mType = MethodType.methodType(m.getReturnType(), m.getParameterTypes());

                // The unicode character asks for a virtual call and G for a static one; any other
                // character gives a special call with the declaring class as the caller.
                if (kind == '\u00d9') {
                    handle = caller.findVirtual(clazz, methodName, mType);
                } else if (kind == 'G') {
                    handle = caller.findStatic(clazz, methodName, mType);
                } else {
                    handle = caller.findSpecial(clazz, methodName, mType, clazz);
                }
            }

            // A long parameter is inserted last and ignored, so the handle accepts the site's
            // trailing key argument.
            return MethodHandles.dropArguments(handle, type.parameterCount() - 1, Long.TYPE);
        } catch (Exception e) {
            StringBuilder buf = new StringBuilder();
            // The message names the field or method if resolution got that far, otherwise null.
            buf.append(e.getClass().getName()).append(" : ").append(f != null ? f.toString() : m != null ? m.toString() : " null ").append(" : ").append(e.toString());
            throw new RuntimeException(buf.toString());
        }
    }

    /**
     * Returns the first declared method whose name matches, whose return type is the same class
     * and whose parameter classes match one by one; subtypes do not count.
     */
    private static Method findMethod(Class clazz, String name, Class returnType, int parameterTypeCount, Class[] parameterTypes) {
        for (Method m : clazz.getDeclaredMethods()) {
            if (m.getName().equals(name)) {
                if (m.getReturnType() == returnType) {
                    Class[] _parameterTypes = m.getParameterTypes();
                    if (_parameterTypes.length == parameterTypeCount) {
                        int j = 0;
                        while (j < parameterTypeCount) {
                            if (_parameterTypes[j] != parameterTypes[j]) {
                                break;
                            }
                            j++;
                        }
                        if (j == parameterTypeCount) {
                            return m;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Checks the given interface, then its superinterfaces depth first, returning the first match.
     */
    private static Method findMethodInInterfaces(Class clazz, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
        Method m = null;
        if ((m = findMethod(clazz, name, returnType, parameterCount, parameterTypes)) != null) {
            return m;
        }
        Class[] ifaces = clazz.getInterfaces();
        if (ifaces != null) {
            for (int i = 0; i < ifaces.length; i++) {
                if ((m = findMethodInInterfaces(ifaces[i], name, returnType, parameterCount, parameterTypes)) != null) {
                    return m;
                }
            }
        }
        return null;
    }

    /**
     * Returns a declared field with that name only if its type is exactly the given class.
     */
    private static Field findField(Class clazz, String name, Class fieldClass) {
        for (Field f : clazz.getDeclaredFields()) {
            if (f.getName().equals(name)) {
                if (f.getType() == fieldClass) {
                    return f;
                }
            }
        }
        return null;
    }

    /**
     * Same depth-first walk as findMethodInInterfaces, for fields.
     */
    private static Field findFieldInInterfaces(Class clazz, String name, Class fieldClass) {
        Field f = null;
        if ((f = findField(clazz, name, fieldClass)) != null) {
            return f;
        }
        Class[] ifaces = clazz.getInterfaces();
        if (ifaces != null) {
            for (int i = 0; i < ifaces.length; i++) {
                if ((f = findFieldInInterfaces(ifaces[i], name, fieldClass)) != null) {
                    return f;
                }
            }
        }
        return null;
    }
}
