package app.linkage;

import app.Request;

import java.awt.Color;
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
 * Accent-colored label with a leading IconButton and a trailing ProgressBar.
 */
public class TextLabel7 extends BaseWidget {
    private static final Object[] resolvedCache;
    private static final String[] symbolTable;
    static {
        resolvedCache = new Object[5];
        symbolTable = new String[5];
        initTable();
    }
    private IconButton leftIcon = new IconButton(decodeText(3123, 338167331079828L));
    private ProgressBar rightBadge = new ProgressBar(decodeSymbol(3124, 338167331079828L), 1.5);
    private Action clickHandler;
    private Action hoverHandler;
    private String text;
    private float size;

    public TextLabel7(Request ctx, String text) {
        this(ctx, text, 1.0f);
    }

    public TextLabel7(Request ctx, String text, float size) {
        super(ctx);
        this.text = text;
        this.size = size;
        leftIcon.setHoverAction(new HoverAction(this));
        addChildren(leftIcon);
        rightBadge.setDisposeTask(new DisposeTask(this, ctx));
        addChildren(rightBadge);
    }

    public TextLabel7 setClickHandler(Action h) {
        this.clickHandler = h;
        return this;
    }

    public TextLabel7 setHoverHandler(Action h) {
        this.hoverHandler = h;
        return this;
    }

    @Override
    public void start() {
        FontRenderer2 font = createScaledRenderer(0.9);
        Color col = Palette2.accent;
        double textW = font.measure(text);
        double baseline = getRpm() + getHeight() / 2 - textW / 2;

        font.draw(text, getGear() + 10 + 8d, baseline, col);

        leftIcon.setThrottle(getGear() + 5 - 2);
        leftIcon.setBrake(getRpm());
        leftIcon.setSteering(getHeight());

        rightBadge.setThrottle(getGear() + getWidth() - 7.5 - 8);
        rightBadge.setBrake(getRpm());
        rightBadge.setSteering(getHeight());
    }

    @Override
    public void pause() {
    }

    @Override
    public void reset() {
    }

    @Override
    public void stop() {
    }

    @Override
    public void addListener(Event2 event) {
    }

    static Action getClickHandler(TextLabel7 c) {
        return c.clickHandler;
    }

    static Action getHoverHandler(TextLabel7 c) {
        return c.hoverHandler;
    }
    // === Lookup helpers (interface fallback) ===

    private static Field findField(Class c, String name, Class type) {
        Field f = findDeclaredField(c, name, type);
        if (f != null) {
            return f;
        }
        Class[] ifaces = c.getInterfaces();
        if (ifaces != null) {
            for (int i = 0; i < ifaces.length; i++) {
                f = findField(ifaces[i], name, type);
                if (f != null) {
                    return f;
                }
            }
        }
        return null;
    }

    private static Method findMethod(Class c, String name, Class ret, int argc, Class[] argTypes) {
        Method m = findDeclaredMethod(c, name, ret, argc, argTypes);
        if (m != null) {
            return m;
        }
        Class[] ifaces = c.getInterfaces();
        if (ifaces != null) {
            for (int i = 0; i < ifaces.length; i++) {
                m = findMethod(ifaces[i], name, ret, argc, argTypes);
                if (m != null) {
                    return m;
                }
            }
        }
        return null;
    }

    // === Resolvers ===

    private static Class resolveClass(long meta) {
        int slot = decodeSlot(meta);
        Object e = resolvedCache[slot];
        try {
            if (e instanceof String) {
                Class result = Class.forName(symbolTable[slot]);
                resolvedCache[slot] = result;
                return result;
            }
        } catch (Exception ex) {
            throw new RuntimeException(ex.toString());
        }
        return (Class) e;
    }

    private static Field resolveField(long meta) {
        int slot = decodeSlot(meta);
        Object e = resolvedCache[slot];
        if (e instanceof String) {
            String spec = symbolTable[slot];
            int sep0 = spec.indexOf('\u0008');
            Class cls = resolveClass(Long.parseLong(spec.substring(0, sep0), 36));
            int sep1 = spec.indexOf('\u0008', sep0 + 1);
            String name = spec.substring(sep0 + 1, sep1);
            Class type = resolveClass(Long.parseLong(spec.substring(sep1 + 1), 36));
            Class c = cls;
            for (;;) {
                Field f = findDeclaredField(c, name, type);
                if (f != null) {
                    resolvedCache[slot] = f;
                    return f;
                }
                Class[] ifaces = c.getInterfaces();
                if (ifaces != null) {
                    for (int i = 0; i < ifaces.length; i++) {
                        Field fi = findField(ifaces[i], name, type);
                        if (fi != null) {
                            resolvedCache[slot] = fi;
                            return fi;
                        }
                    }
                }
                if (c.getName().equals("java.lang.Object")) {
                    break;
                }
                Class sp = c.getSuperclass();
                c = sp != null ? sp : resolveClass(241226473999429L);
            }
            StringBuffer sb = new StringBuffer();
            sb.append("NoSuchFieldException").append(" in ").append(cls.getName()).append(' ').append(type.getName())
                    .append(' ').append(name);
            throw new RuntimeException(sb.toString());
        } else {
            return (Field) e;
        }
    }

    private static Method resolveMethod(long meta) {
        int slot = decodeSlot(meta);
        Object e = resolvedCache[slot];
        if (e instanceof String) {
            String spec = symbolTable[slot];
            int sep0 = spec.indexOf('\u0008');
            Class cls = resolveClass(Long.parseLong(spec.substring(0, sep0), 36));
            int sep1 = spec.indexOf('\u0008', sep0 + 1);
            String name = spec.substring(sep0 + 1, sep1);
            int segs = -1;
            for (int i = sep1;;) {
                segs++;
                i = spec.indexOf('\u0008', i + 1);
                if (i <= -1) {
                    break;
                }
            }
            int argc = segs - 1;
            Class[] argTypes = new Class[argc];
            Class ret = null;
            int offset = sep1 + 1;
            for (int s = 0; s < segs; s++) {
                int sep = spec.indexOf('\u0008', offset);
                ret = resolveClass(Long.parseLong(spec.substring(offset, sep), 36));
                if (s < argc) {
                    argTypes[s] = ret;
                }
                offset = sep + 1;
            }
            Class c = cls;
            for (;;) {
                Method m = findDeclaredMethod(c, name, ret, argc, argTypes);
                if (m != null) {
                    resolvedCache[slot] = m;
                    return m;
                }
                if (c.getName().equals("java.lang.Object")) {
                    break;
                }
                Class sp = c.getSuperclass();
                if (sp == null) {
                    resolveClass(241226473999429L);
                    break;
                }
                c = sp;
            }
            Class cur = cls;
            Class[] ifaces;
            for (;;) {
                ifaces = cur.getInterfaces();
                if (ifaces != null) {
                    for (int ii = 0; ii < ifaces.length; ii++) {
                        Method mi = findMethod(ifaces[ii], name, ret, argc, argTypes);
                        if (mi != null) {
                            resolvedCache[slot] = mi;
                            return mi;
                        }
                    }
                }
                if (cur.getName().equals("java.lang.Object")) {
                    break;
                }
                Class sp = cur.getSuperclass();
                cur = sp != null ? sp : resolveClass(241226473999429L);
            }
            StringBuffer sb = new StringBuffer();
            sb.append("NoSuchMethodException").append(" in ").append(cls.getName()).append(' ').append(ret.getName())
                    .append(' ').append(name).append('(');
            for (int s = 0; s < argc; s++) {
                sb.append(argTypes[s].getName());
                if (s + 1 < argc) {
                    sb.append(", ");
                }
            }
            sb.append(')');
            throw new RuntimeException(sb.toString());
        } else {
            return (Method) e;
        }
    }

    // === Reflection lookups ===

    private static Field findDeclaredField(Class c, String name, Class type) {
        Field[] fields = c.getDeclaredFields();
        for (Field f : fields) {
            if (f.getName().equals(name) && f.getType() == type) {
                return f;
            }
        }
        return null;
    }

    private static Method findDeclaredMethod(Class c, String name, Class ret, int argc, Class[] argTypes) {
        Method[] methods = c.getDeclaredMethods();
        for (Method m : methods) {
            if (!m.getName().equals(name) || m.getReturnType() != ret) {
                continue;
            }
            Class[] mType = m.getParameterTypes();
            if (mType.length != argc) {
                continue;
            }
            boolean match = true;
            for (int i = 0; i < argc; i++) {
                if (mType[i] != argTypes[i]) {
                    match = false;
                    break;
                }
            }
            if (match) {
                return m;
            }
        }
        return null;
    }

    // === Packed symbol decoding ===

    private static int decodeSlot(long meta) {
        int slot = (int) (meta >>> 46);
        if (symbolTable[slot] != null) {
            return slot;
        }
        Object e = resolvedCache[slot];
        if (!(e instanceof String)) {
            return slot;
        }
        int klen;
        switch ((int) (meta >>> 42 & 0x3Fl)) {
            default:
                klen = 24;
                break;
            case 0:
                klen = 28;
                break;
            case 1:
                klen = 20;
                break;
            case 2:
                klen = 56;
                break;
            case 3:
                klen = 33;
                break;
            case 4:
                klen = 54;
                break;
            case 5:
                klen = 55;
                break;
            case 6:
                klen = 42;
                break;
            case 7:
                klen = 38;
                break;
            case 8:
                klen = 26;
                break;
            case 9:
                klen = 60;
                break;
            case 10:
                klen = 50;
                break;
            case 11:
                klen = 34;
                break;
            case 12:
                klen = 35;
                break;
            case 13:
                klen = 22;
                break;
            case 14:
                klen = 44;
                break;
            case 15:
                klen = 7;
                break;
            case 16:
                klen = 39;
                break;
            case 17:
                klen = 30;
                break;
            case 18:
                klen = 40;
                break;
            case 19:
                klen = 51;
                break;
            case 20:
                klen = 15;
                break;
            case 21:
                klen = 12;
                break;
            case 22:
                klen = 10;
                break;
            case 23:
                klen = 8;
                break;
            case 24:
                klen = 46;
                break;
            case 25:
                klen = 17;
                break;
            case 26:
                klen = 5;
                break;
            case 27:
                klen = 43;
                break;
            case 28:
                klen = 45;
                break;
            case 29:
                klen = 41;
                break;
            case 30:
                klen = 61;
                break;
            case 31:
                klen = 2;
                break;
            case 32:
                klen = 62;
                break;
            case 33:
                klen = 59;
                break;
            case 34:
                klen = 47;
                break;
            case 35:
                klen = 18;
                break;
            case 36:
                klen = 0;
                break;
            case 37:
                klen = 16;
                break;
            case 38:
                klen = 52;
                break;
            case 39:
                klen = 36;
                break;
            case 40:
                klen = 14;
                break;
            case 41:
                klen = 19;
                break;
            case 42:
                klen = 6;
                break;
            case 43:
                klen = 32;
                break;
            case 44:
                klen = 3;
                break;
            case 45:
                klen = 57;
                break;
            case 46:
                klen = 1;
                break;
            case 47:
                klen = 11;
                break;
            case 48:
                klen = 37;
                break;
            case 49:
                klen = 4;
                break;
            case 50:
                klen = 21;
                break;
            case 51:
                klen = 23;
                break;
            case 52:
                klen = 25;
                break;
            case 53:
                klen = 29;
                break;
            case 54:
                klen = 48;
                break;
            case 55:
                klen = 31;
                break;
            case 56:
                klen = 27;
                break;
            case 57:
                klen = 58;
                break;
            case 58:
                klen = 13;
                break;
            case 59:
                klen = 9;
                break;
            case 60:
                klen = 63;
                break;
            case 61:
                klen = 49;
                break;
            case 62:
                klen = 53;
                break;
        }
        int[] key = new int[6];
        for (int i = 0; i < 6; i++) {
            int d = (int) (meta >>> 7 * (5 - i) & 0x7Fl) - klen;
            if (d < 0) {
                d += 128;
            }
            key[i] = d;
        }
        char[] chars = ((String) e).toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int k = key[i % key.length];
            if (k == 0) {
                break;
            }
            chars[i] ^= k;
        }
        symbolTable[slot] = new String(chars);
        return slot;
    }

    private static void initTable() {
        resolvedCache[0] = "\n=^";
        resolvedCache[1] = int.class;
        symbolTable[1] = "java/lang/Integer";
        resolvedCache[2] = "";
        resolvedCache[3] = "";
        resolvedCache[4] = "";
    }
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(4);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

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

        @SuppressWarnings({ "unused", "unchecked" })
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
    private static MethodHandle bootstrapHandle() {
        Linkage linkage = Linkage.cells.get(1);
        if (linkage == null) {
            try {
                MethodHandle method = MethodHandles.lookup().findStatic(TextLabel7.class, "",
                        bootstrapType());
                linkage = Linkage.keep(1, method, null);
            } catch (ReflectiveOperationException failure) {
                linkage = Linkage.keep(1, null, Linkage.failure(failure));
            } catch (LinkageError failure) {
                linkage = Linkage.keep(1, null, failure);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = { MethodHandles.Lookup.class, String.class, MethodType.class };
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType invokeType() {
        Class<?>[] parameters = { MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class,
                Object[].class };
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodHandle invokeHandle() {
        Linkage linkage = Linkage.cells.get(3);
        if (linkage == null) {
            try {
                MethodHandle method = MethodHandles.lookup().findStatic(TextLabel7.class, "",
                        invokeType());
                linkage = Linkage.keep(3, method, null);
            } catch (ReflectiveOperationException failure) {
                linkage = Linkage.keep(3, null, Linkage.failure(failure));
            } catch (LinkageError failure) {
                linkage = Linkage.keep(3, null, failure);
            }
        }
        return (MethodHandle) linkage.get();
    }
    private static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        MutableCallSite callSite = new MutableCallSite(type);
        try {
            MethodHandle handle = invokeHandle().asCollector(Object[].class, type.parameterCount());
            handle = MethodHandles.insertArguments(handle, 0, lookup, callSite, name, type);
            callSite.setTarget(MethodHandles.explicitCastArguments(handle, type));
            return callSite;
        } catch (Exception e) {
            throw new RuntimeException("" + " : " + name + " : " + type.toString(), e);
        }
    }

    private static Object invokeBootstrap(MethodHandles.Lookup lookup, MutableCallSite callSite, String tag,
            MethodType type, Object[] args) {
        MethodHandle handle;
        try {
            handle = bindHandle(lookup, callSite, tag, type, ((Long) args[args.length - 1]).longValue());
            callSite.setTarget(MethodHandles.explicitCastArguments(handle, type));
            return handle.asSpreader(Object[].class, args.length).invoke(args);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    private static MethodHandle bindHandle(MethodHandles.Lookup lookup, MutableCallSite callSite, String tag,
            MethodType type, long meta) {
        char k = tag.charAt(0);
        Field field = null;
        Method method = null;
        try {
            MethodHandle handle;
            if ((k != 'y') && (k != '\u00d9') && (k != 'g') && (k != '\u00e5')) {
                method = resolveMethod(meta);
                Class cls = method.getDeclaringClass();
                String name = method.getName();
                MethodType mt = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (k == '\u00f2') {
                    handle = lookup.findVirtual(cls, name, mt);
                } else {
                    if (k == 's') {
                        handle = lookup.findStatic(cls, name, mt);
                    } else {
                        handle = lookup.findSpecial(cls, name, mt, cls);
                    }
                }
            } else {
                field = resolveField(meta);
                Class cls = field.getDeclaringClass();
                String name = field.getName();
                Class ft = field.getType();
                if (k == 'y') {
                    handle = lookup.findGetter(cls, name, ft);
                } else {
                    if (k == '\u00d9') {
                        handle = lookup.findSetter(cls, name, ft);
                    } else {
                        if (k == 'g') {
                            handle = lookup.findStaticGetter(cls, name, ft);
                        } else {
                            handle = lookup.findStaticSetter(cls, name, ft);
                        }
                    }
                }
            }
            return MethodHandles.dropArguments(handle, type.parameterCount() - 1, long.class);
        } catch (Exception e) {
            StringBuilder sb = new StringBuilder();
            sb.append(e.getClass().getName()).append(" : ")
                    .append((field != null ? field.toString()
                            : (method != null) ? method.toString()
                            : " null "))
                    .append(" : ").append(e.toString());
            throw new RuntimeException(sb.toString());
        }
    }

    private static String decodeSymbol(int index, long seed) {
        Linkage linkage = Linkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()),
                        null);
            } catch (LinkageError failure) {
                linkage = Linkage.keep(2, null, failure);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decodeText(int index, long seed) {
        Linkage linkage = Linkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()),
                        null);
            } catch (LinkageError failure) {
                linkage = Linkage.keep(0, null, failure);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType decodeType() {
        Class<?>[] parameters = { int.class, long.class };
        return MethodType.methodType(String.class, parameters);
    }

    @SuppressWarnings({ "unused", "unchecked" })
    private static <T extends Throwable> RuntimeException rethrow(Throwable e) throws T {
        throw (T) e;
    }
}
