package app.linkage;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class World3 extends DraggableWindow {

    private final ListView health;
    private final List<BoardView> entities = new ArrayList<>();
    private final ShadowPanel weapon;
    private double scoreTarget;

    public World3() {
        super(Strings.get(196), false);
        this.weapon = new ShadowPanel(bindString(197, 345129245861811L), true);
        this.health = new ListView(false);
        health.setOpacity(250);
        getInnerPanel().add(health);

        weapon.setOpacity(5);
        weapon.getLabel2().setTextScale(0.5);
        weapon.setHandler(new ToggleHandler2(this));

        getInnerPanel().add(weapon);
        getInnerPanel().setLayout(new GridLayout2(0, 0, 5000, 1, new Bounds2(0, 0, 0, 0)));

        this.scoreTarget = 88;
        setScale(88);
        setOpacity(20);
    }

    public void addEntity(BoardView boardView) {
        entities.add(boardView);
    }

    @Override
    public void setVisible(boolean b) {
        super.setVisible(b);
        double max = getWidth();
        double maxWidth = 0;
        for (BoardView boardView : entities) {
            if (boardView instanceof EntityWindow) {
                EntityWindow entityWindow = (EntityWindow) boardView;
                double width = entityWindow.getWidth();
                if (width > maxWidth) {
                    maxWidth = width;
                }
            }
        }
        if (maxWidth > max) {
            max = maxWidth;
        }
        if (health.isShowing()) {
            setScale(scoreTarget);
        } else {
            setScale(scoreTarget - 5);
        }

        int disabledEntities = 0;
        for (BoardView boardView : entities) {
            if (!boardView.isEnabled()) {
                disabledEntities++;
            }
        }
        if (disabledEntities == 0) {
            weapon.setEnabled(false);
        } else {
            weapon.setEnabled(true);
            weapon.getLabel2().setText(disabledEntities + bindLabels(198, 345129245861811L));
        }
        weapon.setScale(getWidth() - 3);
    }

    @Override
    public boolean createSettings() {
        return false;
    }

    public void updateEntities() {
        double max = 0;
        for (BoardView boardView : entities) {
            if (boardView instanceof EntityWindow) {
                EntityWindow entityWindow = (EntityWindow) boardView;
                double width = entityWindow.getWidth();
                if (width > max) {
                    max = width;
                }
                health.addItem(boardView);
            }
        }

        if (max > scoreTarget) {
            scoreTarget = max;
        }

        final double finalWidth = scoreTarget;
        for (BoardView boardView : entities) {
            if (boardView instanceof EntityWindow) {
                EntityWindow entityWindow = (EntityWindow) boardView;
                entityWindow.setScale(finalWidth - 0.0 + 1);
            }
        }

        setScale(finalWidth);
    }

    private static final Object[] linkCache;
    private static final String[] linkNames;

    static {
        linkCache = new Object[5];
        linkNames = new String[5];
        initTables();
    }

    private static void initTables() {
        Object[] linkCache = World3.linkCache;
        linkCache[0] = "";
        linkCache[1] = int.class;
        linkNames[1] = "java/lang/Integer";
        linkCache[2] = "";
        linkCache[3] = "";
        linkCache[4] = "";
    }

    // Decodes the table entry selected by the key once and caches the result in linkNames.
    private static int decodeIndex25(long idx) {
        int slot = (int) (idx >>> 46);
        if (linkNames[slot] != null) {
            return slot;
        }
        Object stored = linkCache[slot];
        if (!(stored instanceof String)) {
            return slot;
        }
        int offset;
        switch ((int) ((idx >>> 42) & 63)) {
            case 0:
                offset = 25;
                break;
            case 1:
                offset = 58;
                break;
            case 2:
                offset = 23;
                break;
            case 3:
                offset = 26;
                break;
            case 4:
                offset = 4;
                break;
            case 5:
                offset = 12;
                break;
            case 6:
                offset = 42;
                break;
            case 7:
                offset = 24;
                break;
            case 8:
                offset = 28;
                break;
            case 9:
                offset = 3;
                break;
            case 10:
                offset = 1;
                break;
            case 11:
                offset = 0;
                break;
            case 12:
                offset = 52;
                break;
            case 13:
                offset = 40;
                break;
            case 14:
                offset = 18;
                break;
            case 15:
                offset = 2;
                break;
            case 16:
                offset = 59;
                break;
            case 17:
                offset = 16;
                break;
            case 18:
                offset = 19;
                break;
            case 19:
                offset = 17;
                break;
            case 20:
                offset = 9;
                break;
            case 21:
                offset = 61;
                break;
            case 22:
                offset = 11;
                break;
            case 23:
                offset = 34;
                break;
            case 24:
                offset = 47;
                break;
            case 25:
                offset = 50;
                break;
            case 26:
                offset = 46;
                break;
            case 27:
                offset = 37;
                break;
            case 28:
                offset = 32;
                break;
            case 29:
                offset = 21;
                break;
            case 30:
                offset = 60;
                break;
            case 31:
                offset = 44;
                break;
            case 32:
                offset = 31;
                break;
            case 33:
                offset = 33;
                break;
            case 34:
                offset = 14;
                break;
            case 35:
                offset = 7;
                break;
            case 36:
                offset = 36;
                break;
            case 37:
                offset = 45;
                break;
            case 38:
                offset = 8;
                break;
            case 39:
                offset = 48;
                break;
            case 40:
                offset = 51;
                break;
            case 41:
                offset = 56;
                break;
            case 42:
                offset = 30;
                break;
            case 43:
                offset = 55;
                break;
            case 44:
                offset = 27;
                break;
            case 45:
                offset = 43;
                break;
            case 46:
                offset = 38;
                break;
            case 47:
                offset = 39;
                break;
            case 48:
                offset = 29;
                break;
            case 49:
                offset = 6;
                break;
            case 50:
                offset = 20;
                break;
            case 51:
                offset = 13;
                break;
            case 52:
                offset = 5;
                break;
            case 53:
                offset = 57;
                break;
            case 54:
                offset = 41;
                break;
            case 55:
                offset = 53;
                break;
            case 56:
                offset = 62;
                break;
            case 57:
                offset = 49;
                break;
            case 58:
                offset = 22;
                break;
            case 59:
                offset = 35;
                break;
            case 60:
                offset = 63;
                break;
            case 61:
                offset = 10;
                break;
            case 62:
                offset = 54;
                break;
            case 63:
                offset = 15;
                break;
            default:
                offset = 0;
        }
        int base = offset;
        int[] offsets = new int[6];
        for (int i = 1; i < 7; i++) {
            int v = (int) ((idx >>> (7 * (6 - i))) & 0x7fL) - base;
            if (v < 0) {
                v += 128;
            }
            offsets[i - 1] = v;
        }
        char[] chars = ((String) stored).toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int o = offsets[i % offsets.length];
            if (o == 0) break;
            chars[i] = (char) (chars[i] ^ o);
        }
        linkNames[slot] = new String(chars);
        return slot;
    }

    private static Method findDeclaredMethod(Class clz, String name, Class retType, int parmsCount, Class[] parms) {
        Method[] methods = clz.getDeclaredMethods();
        Method rm = null;
        for (int i = 0; i < methods.length; i++) {
            if (methods[i].getName().equals(name) && methods[i].getReturnType() == retType) {
                Class[] methodParms = methods[i].getParameterTypes();
                if (methodParms.length == parmsCount) {
                    boolean match = true;
                    for (int k = 0; k < parmsCount; k++) {
                        if (methodParms[k] != parms[k]) {
                            match = false;
                            break;
                        }
                    }
                    if (match) {
                        rm = methods[i];
                        break;
                    }
                }
            }
        }
        return rm;
    }

    private static Field findDeclaredField(Class clz, String name, Class type) {
        Field[] fields = clz.getDeclaredFields();
        Field ret = null;
        for (int i = 0; i < fields.length; i++) {
            if (fields[i].getName().equals(name) && fields[i].getType() == type) {
                ret = fields[i];
                break;
            }
        }
        return ret;
    }

    private static Method findInheritedMethod(Class clz, String name, Class retType, int parmsCount, Class[] parms) {
        Method rm = findDeclaredMethod(clz, name, retType, parmsCount, parms);
        if (rm != null) {
            return rm;
        }
        Class[] faces = clz.getInterfaces();
        if (faces != null) {
            for (int i = 0; i < faces.length; i++) {
                rm = findInheritedMethod(faces[i], name, retType, parmsCount, parms);
                if (rm != null) {
                    return rm;
                }
            }
        }
        return null;
    }

    private static Field findInheritedField(Class clz, String name, Class type) {
        Field rm = findDeclaredField(clz, name, type);
        if (rm != null) {
            return rm;
        }
        Class[] faces = clz.getInterfaces();
        if (faces != null) {
            for (int i = 0; i < faces.length; i++) {
                rm = findInheritedField(faces[i], name, type);
                if (rm != null) {
                    return rm;
                }
            }
        }
        return null;
    }

    private static Method resolveMethod38(long idx) {
        int slot = decodeIndex25(idx);
        Object stored = linkCache[slot];
        if (stored instanceof String) {
            String spec = linkNames[slot];
            int p0 = spec.indexOf(8);
            Class clz = resolveClass49(Long.parseLong(spec.substring(0, p0), 36));
            int p1 = spec.indexOf(8, p0 + 1);
            String name = spec.substring(p0 + 1, p1);
            int parmCount;
            {
                int k = p1;
                int count = -1;
                do {
                    count++;
                    k++;
                } while ((k = spec.indexOf(8, k)) > -1);
                parmCount = count - 1;
            }
            Class[] parms = new Class[parmCount];
            Class retType = null;
            int pointer = p1 + 1;
            for (int i = 0; i < parmCount + 1; i++) {
                int z = spec.indexOf(8, pointer);
                retType = resolveClass49(Long.parseLong(spec.substring(pointer, z), 36));
                if (i < parmCount) {
                    parms[i] = retType;
                }
                pointer = z + 1;
            }
            Class wk = clz;
            Method m;
            for (; ; ) {
                m = findDeclaredMethod(wk, name, retType, parmCount, parms);
                if (m != null) {
                    linkCache[slot] = m;
                    return m;
                }
                if (wk.getName().equals("java.lang.Object")) {
                    break;
                }
                wk = wk.getSuperclass();
                if (wk == null) {
                    wk = resolveClass49(220292459466698L);
                    break;
                }
            }
            wk = clz;
            for (; ; ) {
                Class[] interfaces = wk.getInterfaces();
                if (interfaces != null) {
                    for (int q = 0; q < interfaces.length; q++) {
                        m = findInheritedMethod(interfaces[q], name, retType, parmCount, parms);
                        if (m != null) {
                            linkCache[slot] = m;
                            return m;
                        }
                    }
                }
                if (wk.getName().equals("java.lang.Object")) {
                    break;
                }
                wk = wk.getSuperclass();
                if (wk == null) {
                    wk = resolveClass49(220292459466698L);
                }
            }
            StringBuffer sb = new StringBuffer();
            sb.append("NoSuchMethodException in ");
            sb.append(clz.getName());
            sb.append(' ');
            sb.append(retType.getName());
            sb.append(' ');
            sb.append(name);
            sb.append('(');
            for (int i = 0; i < parmCount; ) {
                sb.append(parms[i].getName());
                if (++i < parmCount) {
                    sb.append(", ");
                }
            }
            sb.append(')');
            throw new RuntimeException(sb.toString());
        } else {
            return (Method) stored;
        }
    }

    private static Field resolveField45(long idx) {
        int slot = decodeIndex25(idx);
        Object stored = linkCache[slot];
        if (stored instanceof String) {
            String spec = linkNames[slot];
            int p0 = spec.indexOf(8);
            Class clz = resolveClass49(Long.parseLong(spec.substring(0, p0), 36));
            int p1 = spec.indexOf(8, p0 + 1);
            String name = spec.substring(p0 + 1, p1);
            Class type = resolveClass49(Long.parseLong(spec.substring(p1 + 1), 36));
            Field f;
            Class wk = clz;
            for (; ; ) {
                f = findDeclaredField(wk, name, type);
                if (f != null) {
                    linkCache[slot] = f;
                    return f;
                }
                Class[] interfaces = wk.getInterfaces();
                if (interfaces != null) {
                    for (int q = 0; q < interfaces.length; q++) {
                        f = findInheritedField(interfaces[q], name, type);
                        if (f != null) {
                            linkCache[slot] = f;
                            return f;
                        }
                    }
                }
                if (wk.getName().equals("java.lang.Object")) {
                    break;
                }
                wk = wk.getSuperclass();
                if (wk == null) {
                    wk = resolveClass49(220292459466698L);
                }
            }
            StringBuffer sb = new StringBuffer();
            sb.append("NoSuchFieldException in ");
            sb.append(clz.getName());
            sb.append(' ');
            sb.append(type.getName());
            sb.append(' ');
            sb.append(name);
            throw new RuntimeException(sb.toString());
        } else {
            return (Field) stored;
        }
    }

    private static Class resolveClass49(long idx) {
        int slot = decodeIndex25(idx);
        Object stored = linkCache[slot];
        try {
            if (stored instanceof String) {
                Class clz = Class.forName(linkNames[slot]);
                linkCache[slot] = clz;
                return clz;
            }
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
        return (Class) stored;
    }

    // Holds a linked call site or handle per cell, or the error that linking it raised.
    private static final class LinkCell {
        static final AtomicReferenceArray<LinkCell> cells = new AtomicReferenceArray<LinkCell>(4);
        final Object value;
        final LinkageError error;

        LinkCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static LinkCell keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new LinkCell(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments)
                throws BootstrapMethodError {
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

        static Object constant(MethodHandle bootstrap, Object... arguments)
                throws BootstrapMethodError {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2])
                        .invoke(bootstrap.invokeWithArguments(arguments));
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

        static <T extends Throwable> RuntimeException pass(Throwable thrown)
                throws T {
            throw (T) thrown;
        }
    }

    // Returns the string for the given id through a lazily linked call site.
    private static String bindString(int id, long seed) {
        LinkCell linked = LinkCell.cells.get(0);
        if (linked == null) {
            try {
                linked = LinkCell.keep(0, LinkCell.site(bindHandle(),
                        MethodHandles.lookup(),
                        "",
                        bindStringType()), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, seed);
        } catch (Throwable thrown) {
            throw LinkCell.<RuntimeException>pass(thrown);
        }
    }

    private static MethodHandle bindHandle() {
        LinkCell linked = LinkCell.cells.get(1);
        if (linked == null) {
            try {
                linked = LinkCell.keep(1, MethodHandles.lookup().findStatic(World3.class, "", bindLookupType()), null);
            } catch (ReflectiveOperationException error) {
                linked = LinkCell.keep(1, null, LinkCell.failure(error));
            } catch (LinkageError error) {
                linked = LinkCell.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bindLookupType() {
        Class[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType bindStringType() {
        Class[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }


    private static MethodHandle bindCallSiteHandle() {
        LinkCell linked = LinkCell.cells.get(2);
        if (linked == null) {
            try {
                linked = LinkCell.keep(2, MethodHandles.lookup().findStatic(World3.class, "", bindInvokeType()), null);
            } catch (ReflectiveOperationException error) {
                linked = LinkCell.keep(2, null, LinkCell.failure(error));
            } catch (LinkageError error) {
                linked = LinkCell.keep(2, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bindInvokeType() {
        Class[] parameters = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
        return MethodType.methodType(Object.class, parameters);
    }


    private static String bindLabels(int id, long seed) {
        LinkCell linked = LinkCell.cells.get(3);
        if (linked == null) {
            try {
                linked = LinkCell.keep(3, LinkCell.site(bindHandle(),
                        MethodHandles.lookup(),
                        "",
                        bindStringType()), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, seed);
        } catch (Throwable thrown) {
            throw LinkCell.<RuntimeException>pass(thrown);
        }
    }


    private static Object bootstrap(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, Object[] args) {
        try {
            MethodHandle handle = resolveHandle43(lookup, site, name, type, (long) args[args.length - 1]);
            site.setTarget(MethodHandles.explicitCastArguments(handle, type));
            return handle.asSpreader(Object[].class, args.length).invoke(args);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    private static CallSite createCallSite(MethodHandles.Lookup lookup, String name, MethodType type) {
        MutableCallSite site = new MutableCallSite(type);
        try {
            MethodHandle dispatch = bindCallSiteHandle().asCollector(Object[].class, type.parameterCount());
            dispatch = MethodHandles.explicitCastArguments(MethodHandles.insertArguments(dispatch, 0, lookup, site, name, type), type);
            site.setTarget(dispatch);
            return site;
        } catch (Exception e) {
            throw new RuntimeException("" + " : " + name + " : " + type.toString(), e);
        }
    }

    private static MethodHandle resolveHandle43(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, long idx) {
        char tag = name.charAt(0);
        Field f = null;
        Method m = null;
        try {
            MethodHandle mh;
            if (tag != '\u00c4' && tag != '\u00ee' && tag != '\u00c5' && tag != '\u00e3') {
                m = resolveMethod38(idx);
                Class rc = m.getDeclaringClass();
                String mn = m.getName();
                MethodType mt = MethodType.methodType(m.getReturnType(), m.getParameterTypes());
                if (tag == 'a') {
                    mh = lookup.findVirtual(rc, mn, mt);
                } else if (tag == '\u00cb') {
                    mh = lookup.findStatic(rc, mn, mt);
                } else {
                    mh = lookup.findSpecial(rc, mn, mt, rc);
                }
            } else {
                f = resolveField45(idx);
                Class rc = f.getDeclaringClass();
                String fn = f.getName();
                Class fc = f.getType();
                if (tag == '\u00c4') {
                    mh = lookup.findGetter(rc, fn, fc);
                } else if (tag == '\u00ee') {
                    mh = lookup.findSetter(rc, fn, fc);
                } else if (tag == '\u00c5') {
                    mh = lookup.findStaticGetter(rc, fn, fc);
                } else {
                    mh = lookup.findStaticSetter(rc, fn, fc);
                }
            }
            return MethodHandles.dropArguments(mh, type.parameterCount() - 1, long.class);
        } catch (Exception e) {
            throw new RuntimeException(e.getClass().getName() + " : " + (f != null ? f.toString() : m != null ? m.toString() : " null ") + " : " + e.toString());
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }
}
