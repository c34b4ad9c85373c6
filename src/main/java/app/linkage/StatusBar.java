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

public class StatusBar extends Widget {

    private LabelWidget head = new LabelWidget(resolveString(5554, 332906523879651L));
    private TextInputWidget body = new TextInputWidget(resolveString2(5555, 332906523879651L));
    private HotbarWidget footer = new HotbarWidget();

    public StatusBar(ArenaPanel arena){
        body.setInputHandler(new CharInputHandler(this,arena));
        addChildren(body, head, footer);
    }

    static TextInputWidget bodyOf(StatusBar bar) {
        return bar.body;
    }

    @Override
    public void start() {
        head.setLeft(getGear());
        head.setTop(getRpm());
        body.setLeft(getGear());
        body.setTop(getRpm()+head.getHeight());
        body.setWidth(getWidth()-20);
        footer.setLeft(getGear()+body.getWidth());
        footer.setTop(getRpm()+head.getHeight());
        footer.setWidth(50);
    }

    @Override
    public void stop() {

    }

    @Override
    public void reset() {

    }

    @Override
    public void pause() {

    }

    @Override
    public void addListener(UiEvent event) {

    }

    @Override
    public double getThrottle() {
        return 40;
    }

    @Override
    public double getSpeed() {
        return 220;
    }

    // Reflection targets, stored encoded and replaced by their resolved form on first use
    private static final Object[] cache = new Object[5];
    private static final String[] names = new String[5];
    static {
        initTables();
    }
    private static int decodeSlot(long p) {
        int i = (int)(p >>> 46);
        if (names[i] != null) return i;
        Object obj = cache[i];
        if (!(obj instanceof String)) return i;
        int q = 0;
        switch((int)(p >>> 42 & 0x3FL)) {
            case 0: q = 61;
                break;
            case 1: q = 38;
                break;
            case 2: q = 54;
                break;
            case 3: q = 32;
                break;
            case 4: q = 43;
                break;
            case 5: q = 19;
                break;
            case 6: q = 20;
                break;
            case 7: q = 57;
                break;
            case 8: q = 16;
                break;
            case 9: q = 58;
                break;
            case 10: q = 1;
                break;
            case 11: q = 2;
                break;
            case 12: q = 50;
                break;
            case 13: q = 26;
                break;
            case 14: q = 45;
                break;
            case 15: q = 23;
                break;
            case 16: q = 41;
                break;
            case 17: q = 18;
                break;
            case 18: q = 30;
                break;
            case 19: q = 36;
                break;
            case 20: q = 47;
                break;
            case 21: q = 3;
                break;
            case 22: q = 39;
                break;
            case 23: q = 6;
                break;
            case 24: q = 53;
                break;
            case 25: q = 37;
                break;
            case 26: q = 31;
                break;
            case 27: q = 13;
                break;
            case 28: q = 62;
                break;
            case 29: q = 9;
                break;
            case 30: q = 63;
                break;
            case 31: q = 60;
                break;
            case 32: q = 7;
                break;
            case 33: q = 34;
                break;
            case 34: q = 24;
                break;
            case 35: q = 21;
                break;
            case 36: q = 11;
                break;
            case 37: q = 44;
                break;
            case 38: q = 55;
                break;
            case 39: q = 51;
                break;
            case 40: q = 49;
                break;
            case 41: q = 17;
                break;
            case 42: q = 40;
                break;
            case 43: q = 25;
                break;
            case 44: q = 28;
                break;
            case 45: q = 14;
                break;
            case 46: q = 15;
                break;
            case 47: q = 27;
                break;
            case 48: q = 42;
                break;
            case 49: q = 12;
                break;
            case 50: q = 22;
                break;
            case 51: q = 10;
                break;
            case 52: q = 35;
                break;
            case 53: q = 46;
                break;
            case 54: q = 59;
                break;
            case 55: q = 29;
                break;
            case 56: q = 56;
                break;
            case 57: q = 5;
                break;
            case 58: q = 48;
                break;
            case 59: q = 52;
                break;
            case 60: q = 33;
                break;
            case 61: q = 4;
                break;
            case 62: q = 8;
                break;
        }
        final int s0 = q;
        int[] shifts = new int[6];
        for (int i0 = 0; i0 < 6; i0++) {
            int val = (int)(p >>> 7 * (5-i0) & 0x7FL) - s0;
            if (val < 0) val += 128;
            shifts[i0] = val;
        }
        char[] stuff = ((String) obj).toCharArray();
        for (int i1 = 0; i1 < stuff.length; i1++) {
            int delta = shifts[i1 % shifts.length];
            if (delta == 0) break;
            stuff[i1] ^= delta;
        }
        names[i] = new String(stuff);
        return i;
    }
    private static Class findClass(long p) {
        final int i = decodeSlot(p);
        Object val = cache[i];
        try {
            if (val instanceof String) {
                Class c = Class.forName(names[i]);
                cache[i] = c;
                return c;
            }
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
        return (Class) val;
    }
    private static Field matchField(Class c, String name, Class type) {
        Field[] fields = c.getDeclaredFields();
        for (int i = 0; i < fields.length; i++) {
            Field f = fields[i];
            if (f.getName().equals(name) && f.getType() == type) {
                return f;
            }
        }
        return null;
    }
    private static Field findFieldIn(Class c, String name, Class type) {
        Field f = matchField(c, name, type);
        if (f != null) return f;
        Class[] ifaces = c.getInterfaces();
        if (ifaces != null) {
            for (int i = 0; i < ifaces.length; i++) {
                f = findFieldIn(ifaces[i], name, type);
                if (f != null) return f;
            }
        }
        return null;
    }
    private static Field findField(long p) {
        final int i = decodeSlot(p);
        Object val = cache[i];
        if (val instanceof String) {
            String str = names[i];
            int j1 = str.indexOf(8);
            Class c = findClass(Long.parseLong(str.substring(0, j1), 36));
            int j2 = j1 + 1;
            j1 = str.indexOf(8, j2);
            String name = str.substring(j2, j1);
            j2 = j1 + 1;
            long p1 = Long.parseLong(str.substring(j2), 36);
            Class type = findClass(p1);
            for (Class c0 = c;;) {
                Field f;
                Class[] ifaces;
                if ((f = matchField(c0, name, type)) != null) {
                    cache[i] = f;
                    return f;
                }
                if ((ifaces = c0.getInterfaces()) != null) {
                    for (int i0 = 0; i0 < ifaces.length; i0++) {
                        if ((f = findFieldIn(ifaces[i0], name, type)) != null) {
                            cache[i] = f;
                            return f;
                        }
                    }
                }
                if (c0.getName().equals("java.lang.Object")) break;
                if ((c0 = c0.getSuperclass()) == null) {
                    c0 = findClass(228465369566116L);
                }
            }
            StringBuffer sb = new StringBuffer();
            sb.append("NoSuchFieldException in ").append(c.getName()).append(' ').append(type.getName()).append(' ').append(name);
            throw new RuntimeException(sb.toString());
        }
        return (Field) val;
    }
    private static Method matchMethod(Class c, String name, Class ret, int count, Class[] params) {
        Method[] methods = c.getDeclaredMethods();
        for (int i = 0; i < methods.length; i++) {
            Method m = methods[i];
            if (!m.getName().equals(name)) continue;
            if (m.getReturnType() != ret) continue;
            Class[] mp = m.getParameterTypes();
            if (mp.length != count) continue;
            int j = 0;
            for (;; j++) {
                if (j >= count) {
                    return m;
                } else if (mp[j] != params[j]) {
                    break;
                }
            }
        }
        return null;
    }
    private static Method findMethodIn(Class c, String name, Class ret, int count, Class[] params) {
        Method m = matchMethod(c, name, ret, count, params);
        if (m != null) return m;
        Class[] ifaces = c.getInterfaces();
        if (ifaces != null) {
            for (int i = 0; i < ifaces.length; i++) {
                m = findMethodIn(ifaces[i], name, ret, count, params);
                if (m != null) return m;
            }
        }
        return null;
    }
    private static Method findMethod(long p) {
        final int i = decodeSlot(p);
        Object val = cache[i];
        if (val instanceof String) {
            String str = names[i];
            int j1 = str.indexOf(8);
            Class c = findClass(Long.parseLong(str.substring(0, j1), 36));
            int j2 = j1 + 1;
            j1 = str.indexOf(8, j2);
            String name = str.substring(j2, j1);
            int count = -1;
            int js = j1;
            do {
                count++;
            } while ((js = str.indexOf(8, js + 1)) > -1);
            count--;
            Class[] params = new Class[count];
            Class ret = null;
            js = j1 + 1;
            // The last encoded type is the return type, the ones before it are the parameters
            for (int k = 0; k < count + 1; k++) {
                j1 = str.indexOf(8, js);
                ret = findClass(Long.parseLong(str.substring(js, j1), 36));
                if (k < params.length) params[k] = ret;
                js = j1 + 1;
            }
            Method m;
            Class c0 = c;
            for (;;) {
                if ((m = matchMethod(c0, name, ret, count, params)) != null) {
                    cache[i] = m;
                    return m;
                }
                if (c0.getName().equals("java.lang.Object")) break;
                if ((c0 = c0.getSuperclass()) == null) {
                    findClass(228465369566116L);
                    break;
                }
            }
            Class[] ifaces; Class c1 = c;
            for (;;) {
                if ((ifaces = c1.getInterfaces()) != null) {
                    for (int i0 = 0; i0 < ifaces.length; i0++) {
                        if ((m = findMethodIn(ifaces[i0], name, ret, count, params)) != null) {
                            cache[i] = m;
                            return m;
                        }
                    }
                }
                if (c1.getName().equals("java.lang.Object")) break;
                if ((c1 = c1.getSuperclass()) == null) {
                    c1 = findClass(228465369566116L);
                }
            }
            StringBuffer sb = new StringBuffer();
            sb.append("NoSuchMethodException").append(" in ").append(c.getName()).append(' ').append(ret.getName()).append(' ').append(name);
            sb.append('(');
            for (int i1 = 0; i1 < count; i1++) {
                sb.append(params[i1].getName());
                if (i1 + 1 < count) sb.append(", ");
            }
            sb.append(')');
            throw new RuntimeException(sb.toString());
        }
        return (Method) val;
    }
    private static MethodHandle resolveHandle(MethodHandles.Lookup l, MutableCallSite m, String p1, MethodType mt, long p) {
        final char k = p1.charAt(0);
        Field fi = null;
        Method me = null;
        try {
            Class c;
            String name;
            MethodHandle mh0, mh;
            if (k != '\u00e2' && k != '\u00ba' && k != 'W' && k != 'V') {
                // Method
                me = findMethod(p);
                c = me.getDeclaringClass();
                name = me.getName();
                MethodType type = MethodType.methodType(me.getReturnType(), me.getParameterTypes());
                if (k == '\u00d2') { // Virtual
                    mh0 = l.findVirtual(c, name, type);
                } else if (k == '\u00cb') { // Static
                    mh0 = l.findStatic(c, name, type);
                } else {
                    mh0 = l.findSpecial(c, name, type, c);
                }
            } else {
                fi = findField(p);
                c = fi.getDeclaringClass();
                name = fi.getName();
                Class returnType = fi.getType();
                if (k == '\u00e2') { // Getter
                    mh0 = l.findGetter(c, name, returnType);
                } else if (k == '\u00ba') { // Setter
                    mh0 = l.findSetter(c, name, returnType);
                } else if (k == 'W') { // StaticGetter
                    mh0 = l.findStaticGetter(c, name, returnType);
                } else { // StaticSetter
                    mh0 = l.findStaticSetter(c, name, returnType);
                }
            }
            int i = mt.parameterCount() - 1;
            mh = MethodHandles.dropArguments(mh0, i, long.class);
            return mh;
        } catch (Exception e) {
            StringBuilder sb = new StringBuilder();
            sb.append(e.getClass().getName()).append(" : ");
            sb.append(fi != null ? fi.toString() : me != null ? me.toString() : " null ").append(" : ").append(e.toString());
            throw new RuntimeException(sb.toString());
        }

    }

    private static Object invokeHandle(MethodHandles.Lookup l, MutableCallSite m, String p1, MethodType mt, Object[] aobj) {
        try {
            long p = ((Long) aobj[aobj.length - 1]).longValue();
            MethodHandle mh = resolveHandle(l, m, p1, mt, p);
            m.setTarget(MethodHandles.explicitCastArguments(mh, mt));
            return mh.asSpreader(Object[].class, aobj.length).invoke(aobj);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    private static String resolveString2(int index, long param) {
        LinkCell cell = LinkCell.cells.get(2);
        if (cell == null) {
            try {
                cell = LinkCell.keep(2, LinkCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError err) {
                cell = LinkCell.keep(2, null, err);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, param);
        } catch (Throwable t) {
            throw LinkCell.<RuntimeException>pass(t);
        }
    }

    private static String resolveString(int index, long param) {
        LinkCell cell = LinkCell.cells.get(0);
        if (cell == null) {
            try {
                cell = LinkCell.keep(0, LinkCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError err) {
                cell = LinkCell.keep(0, null, err);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, param);
        } catch (Throwable t) {
            throw LinkCell.<RuntimeException>pass(t);
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    private static CallSite bootstrap(MethodHandles.Lookup l, String p1, MethodType mt) {
        MutableCallSite site = new MutableCallSite(mt);
        try {
            MethodHandle mh = bootstrapHandle2()
                    .asCollector(Object[].class, mt.parameterCount());
            mh = MethodHandles.insertArguments(mh, 0, l, site, p1, mt);
            mh = MethodHandles.explicitCastArguments(mh, mt);
            site.setTarget(mh);
            return site;
        } catch (Exception e) {
            throw new RuntimeException(new StringBuilder().append("").append(" : ").append(p1).append(" : ").append(mt.toString()).toString(), e);
        }
    }

    private static final class LinkCell {

        static final AtomicReferenceArray<LinkCell> cells = new AtomicReferenceArray<LinkCell>(4);

        final Object value;

        final LinkageError error;

        LinkCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static LinkCell keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new LinkCell(value, error));
            return cells.get(index);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... args)
        {
            try
            {
                Object value = bootstrap.invokeWithArguments(args);

                if (!(value instanceof CallSite))
                {
                    throw new ClassCastException();
                }

                CallSite cs = (CallSite) value;

                if (!cs.getTarget().type().equals(args[2]))
                {
                    throw new WrongMethodTypeException();
                }

                return value;
            }
            catch(Error e)
            {
                throw e;
            }
            catch(Throwable t)
            {
                throw new BootstrapMethodError(t);
            }

        }

        static Object constant(MethodHandle bootstrap, Object... args)
        {
            try
            {
                if (bootstrap.type().parameterCount() < 2 ||
                        bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                {
                    throw new BootstrapMethodError();
                }

                return MethodHandles.identity((Class<?>) args[2])
                        .invoke(bootstrap.invokeWithArguments(args));
            }
            catch(Error e)
            {
                throw e;
            }
            catch(Throwable t)
            {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError err = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                err = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                err = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                err = new NoSuchFieldError(e.getMessage());
            }
            err.initCause(e.getCause() == null ? e : e.getCause());
            return err;
        }

        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }

    }

    private static void initTables(){
        cache[0] = "";
        cache[1] = int.class;
        names[1] = "java/lang/Integer";
        cache[2] = "";
        cache[3] = "";
        cache[4] = "";
    }

    private static MethodHandle bootstrapHandle() {
        LinkCell cell = LinkCell.cells.get(1);
        if (cell == null) {
            try {
                cell = LinkCell.keep(1, MethodHandles.lookup().findStatic(StatusBar.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                cell = LinkCell.keep(1, null, LinkCell.failure(e));
            } catch (LinkageError err) {
                cell = LinkCell.keep(1, null, err);
            }
        }
        return (MethodHandle) cell.get();
    }

    private static MethodHandle bootstrapHandle2() {
        LinkCell cell = LinkCell.cells.get(3);
        if (cell == null) {
            try {
                cell = LinkCell.keep(3, MethodHandles.lookup().findStatic(StatusBar.class, "", invokeType()), null);
            } catch (ReflectiveOperationException e) {
                cell = LinkCell.keep(3, null, LinkCell.failure(e));
            } catch (LinkageError err) {
                cell = LinkCell.keep(3, null, err);
            }
        }
        return (MethodHandle) cell.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class);
    }

    private static MethodType stringType() {
        return MethodType.methodType(String.class, int.class, long.class);
    }

    private static MethodType invokeType() {
        return MethodType.methodType(Object.class, MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class);
    }
}
