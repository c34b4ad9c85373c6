package app.linkage;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodHandles.Lookup;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class Launcher extends EventNode {

    private Class[][] tagTypes = new Class[][]{
            new Class[]{null, DefaultEffect.class},
            new Class[]{FadeTransition.class, FadeEffect.class},
            new Class[]{null, ScaleFadeEffect.class},
            new Class[]{null, SecondaryEffect.class},
            new Class[]{null, TertiaryEffect.class},
            new Class[]{null, SlideFadeAnimation.class}
                                        };
    private int tagCursor = 0;

    public Launcher() {
        super(Strings.get(2641));

    }

    // Instantiates the next pair of tabs in the rotation, wrapping around at the end.
    public Tab[] nextTabs() {
        Tab[] tabs = new Tab[2];
        try {
            if(tagTypes[tagCursor][0] != null)
                tabs[0] = (Tab)tagTypes[tagCursor][0].newInstance();
            if(tagTypes[tagCursor][1] != null)
                tabs[1] = (Tab)tagTypes[tagCursor][1].newInstance();
        } catch(Throwable t){ErrorLog.logException(t);}
        tagCursor++;
        if(tagCursor >= tagTypes.length)
            tagCursor = 0;
        return tabs;
    }
    
    public static void main(String[] args) {
        try {
            GameWindow2 w = new GameWindow2(new Launcher());
            w.setDisplayMode(800, 600, false);
            w.start();
        } catch (GameException e) {
           e.printStackTrace();
        }
    }

    private static Method findDeclaredMethod(Class clazz, String name, Class ret, int argc, Class[] params) {
        Method[] ms = clazz.getDeclaredMethods();
        for (Method m : ms)
            if (m.getName().equals(name))
                if (m.getReturnType() == ret) {
                    Class<?>[] mt = m.getParameterTypes();
                    if (mt.length == argc) {
                        boolean fail = false;
                        for (int i = 0; i < argc; i++) {
                            if (mt[i] != params[i]) {
                                fail = true;
                                break;
                            }
                        }
                        if (!fail)
                            return m;
                    }
                }
        return null;
    }

    private static Field findDeclaredField(Class clazz, String name, Class ret) {
        Field[] fs = clazz.getDeclaredFields();
        for (Field f : fs)
            if (f.getName().equals(name))
                if (f.getType() == ret)
                    return f;
        return null;
    }

    private final static Object[] cache = new Object[5];
    private final static String[] names = new String[5];

    private final static void initStrings() {
    cache[0] = "";
cache[1] = int.class;
names[1] = "java/lang/Integer";
cache[2] = "";
cache[3] = "";
cache[4] = "";
    }

    static {
        initStrings();
    }

    private static CallSite bootstrap(Lookup lookup, String desc, MethodType type) {
        MutableCallSite ret = new MutableCallSite(type);
        try {
            MethodHandle cacher = linkHandle0().asCollector(Object[].class, type.parameterCount());
            cacher = MethodHandles.insertArguments(cacher, 0, lookup, ret, desc, type);
            cacher = MethodHandles.explicitCastArguments(cacher, type);

            ret.setTarget(cacher);
            return ret;
        } catch (Exception e) {
            throw new RuntimeException("" + " : " + desc + " : " + type.toString(), e);
        }
    }

    // The first character of desc selects the kind of handle: field getter/setter (static or not) or method call.
    private static MethodHandle resolveHandle(Lookup lookup, MutableCallSite callSite, String desc, MethodType type, long id) {
        MethodHandle ret = null;
        Class rc = null;
        String ln = null;
        MethodType mt = null;
        Field f = null;
        Method m = null;

        char ch = desc.charAt(0);
        try {
            if (ch == 'O' || ch == 'y' || ch == 0xd3 || ch == 'w') {
                f = resolveField(id);
                rc = f.getDeclaringClass();
                ln = f.getName();
                Class fc = f.getType();

                if (ch == 'O') {
                    ret = lookup.findGetter(rc, ln, fc);
                } else if (ch == 'y') {
                    ret = lookup.findSetter(rc, ln, fc);
                } else if (ch == 0xd3) {
                    ret = lookup.findStaticGetter(rc, ln, fc);
                } else if (ch == 'w') {
                    ret = lookup.findStaticSetter(rc, ln, fc);
                }
            } else {
                m = resolveMethod(id);

                rc = m.getDeclaringClass();
                ln = m.getName();
                mt = MethodType.methodType(m.getReturnType(), m.getParameterTypes());

                if (ch == 'W') {
                    ret = lookup.findVirtual(rc, ln, mt);
                } else if (ch == 'b') {
                    ret = lookup.findStatic(rc, ln, mt);
                } else {
                    ret = lookup.findSpecial(rc, ln, mt, rc);
                }
            }
            ret = MethodHandles.dropArguments(ret, type.parameterCount() - 1, long.class);
        } catch (Exception e) {
            StringBuilder builder = new StringBuilder();
            builder.append(e.getClass().getName());
            builder.append(" : ");
            builder.append(f != null ? f.toString() : (m != null ? m.toString() : " null "));
            builder.append(" : ").append(e.toString());
            throw new RuntimeException(builder.toString());
        }
        return ret;
    }

    private static Object invokeHandle(Lookup lookup, MutableCallSite callSite, String desc, MethodType type, Object[] args) {
        try {
            MethodHandle handle = resolveHandle(lookup, callSite, desc, type, (Long) args[args.length - 1]);
            callSite.setTarget(MethodHandles.explicitCastArguments(handle, type));
            return handle.asSpreader(Object[].class, args.length).invoke(args);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    @Override
    public void onLoad(GameContext game) throws GameException {
        this.addChild(new MenuScreen(this, 0, linkSite0(2642, 293549664675761L), 1));
        this.addChild(new MenuScreen(this, 1, linkSite1(2643, 293549664675761L), 2));
        this.addChild(new MenuScreen(this, 2, linkSite2(2644, 293549664675761L), 0));



    }

    // XOR-decodes the cached string at the index encoded in id, using a key derived from the remaining bits.
    private static int decodeString(long id) {
        int idx = (int) (id >>> 46);
        if (names[idx] != null)
            return idx;
        Object val = cache[idx];
        if (!(val instanceof String))
            return idx;
        int padding = (int) ((id >>> 42) & 0x3fL);
        int pad = -1;
        switch (padding) {
            case 0: pad = 0x3e; break;
            case 1: pad = 0x2d; break;
            case 2: pad = 0x39; break;
            case 3: pad = 0x5; break;
            case 4: pad = 0x32; break;
            case 5: pad = 0x3f; break;
            case 6: pad = 0x18; break;
            case 7: pad = 0x25; break;
            case 8: pad = 0x9; break;
            case 9: pad = 0x10; break;
            case 10: pad = 0x20; break;
            case 11: pad = 0x1f; break;
            case 12: pad = 0xb; break;
            case 13: pad = 0x1c; break;
            case 14: pad = 0x12; break;
            case 15: pad = 0x15; break;
            case 16: pad = 0x38; break;
            case 17: pad = 0x37; break;
            case 18: pad = 0x13; break;
            case 19: pad = 0x2e; break;
            case 20: pad = 0x26; break;
            case 21: pad = 0xa; break;
            case 22: pad = 0x30; break;
            case 23: pad = 0x17; break;
            case 24: pad = 0x2; break;
            case 25: pad = 0x28; break;
            case 26: pad = 0x36; break;
            case 27: pad = 0x14; break;
            case 28: pad = 0x23; break;
            case 29: pad = 0x24; break;
            case 30: pad = 0x31; break;
            case 31: pad = 0x3b; break;
            case 32: pad = 0x1d; break;
            case 33: pad = 0x19; break;
            case 34: pad = 0x2f; break;
            case 35: pad = 0x11; break;
            case 36: pad = 0x2a; break;
            case 37: pad = 0x3; break;
            case 38: pad = 0x3d; break;
            case 39: pad = 0x21; break;
            case 40: pad = 0xd; break;
            case 41: pad = 0x1; break;
            case 42: pad = 0x2b; break;
            case 43: pad = 0x2c; break;
            case 44: pad = 0x1b; break;
            case 45: pad = 0x1e; break;
            case 46: pad = 0x6; break;
            case 47: pad = 0x1a; break;
            case 48: pad = 0x0; break;
            case 49: pad = 0x35; break;
            case 50: pad = 0x7; break;
            case 51: pad = 0xc; break;
            case 52: pad = 0x3c; break;
            case 53: pad = 0x27; break;
            case 54: pad = 0x33; break;
            case 55: pad = 0x4; break;
            case 56: pad = 0x3a; break;
            case 57: pad = 0x8; break;
            case 58: pad = 0x29; break;
            case 59: pad = 0xe; break;
            case 60: pad = 0x22; break;
            case 61: pad = 0x16; break;
            case 62: pad = 0xf; break;
            default:
                pad = 0x34;
        }
        int[] keys = new int[6];
        for (int i = 0; i < 6; i++) {
                int ch = (int) ((id >>> (7 * (5 - i))) & 0x7fL);
                ch -= pad;
                if (ch < 0)
                    ch += 0x80;
                keys[i] = ch;
        }
        char[] arr = ((String) val).toCharArray();
        for (int i = 0; i < arr.length; i++) {
            int key = keys[i % keys.length];
            if (key == 0) break;
            int c = arr[i];
            c = (int) (c ^ key);
            arr[i] = (char) c;
        }
        names[idx] = new String(arr);
        return idx;

    }

    private static Field resolveField(long id) {
        int idx = decodeString(id);
        Object val = cache[idx];
        if (val instanceof String) {
            String params = names[idx];

            int o = params.indexOf(8);
            String declaredClass = params.substring(0, o);
            long classId = Long.parseLong(declaredClass, 36);
            Class<?> owner = resolveClass(classId);
            o++;
            int no = params.indexOf(8, o);
            String name = params.substring(o, no);
            no++;
            String typeDesc = params.substring(no);
            Class<?> c = resolveClass(Long.parseLong(typeDesc, 36));
            Class<?> cur = owner;
            while (true) {
                Field f = findDeclaredField(cur, name, c);
                if (f != null) {
                    cache[idx] = f;
                    return f;
                }
                Class<?>[] infcs = cur.getInterfaces();
                if (infcs != null) {
                    for (int i = 0; i < infcs.length; i++) {
                        f = findFieldInSupertypes(infcs[i], name, c);
                        if (f != null) {
                            cache[idx] = f;
                            return f;
                        }
                    }
                }

                String cls = cur.getName();
                if (cls.equals("java.lang.Object")) {
                    StringBuffer bufferedSB = new StringBuffer();
                    bufferedSB.append("NoSuchFieldException in ");
                    bufferedSB.append(owner.getName()).append(' ');
                    bufferedSB.append(c.getName());
                    bufferedSB.append(' ').append(name);
                    throw new RuntimeException(bufferedSB.toString());
                }
                cur = cur.getSuperclass();
                if (cur == null)
                    cur = resolveClass(278471659075452L);
            }
        } else
            return (Field) val;
    }

    private static Method resolveMethod(long id) {
        int idx = decodeString(id);
        Object val = cache[idx];
        if (val instanceof String) {
            String params = names[idx];

            int o = params.indexOf(8);
            String declaredClass = params.substring(0, o);
            long classId = Long.parseLong(declaredClass, 36);
            Class<?> owner = resolveClass(classId);
            o++;
            int no = params.indexOf(8, o);
            String name = params.substring(o, no);
            int comma = -1;
            int lastComma = no;
            do {
                comma++;
                lastComma++;
            } while ((lastComma = params.indexOf(8, lastComma)) > -1);
            int pc = comma - 1;
            Class<?> params2[] = new Class<?>[pc];
            Class<?> ret = null;
            o = no + 1;
            // The last class in the descriptor is the return type, the ones before it the parameters.
            for (int i = 0; i <= pc; i++) {
                no = params.indexOf(8, o);
                ret = resolveClass(Long.parseLong(params.substring(o, no), 36));

                if (i < pc) {
                    params2[i] = ret;
                }
                o = no + 1;
            }
            Class<?> cur = owner;
            while (true) {
                Method m = findDeclaredMethod(cur, name, ret, pc, params2);
                if (m != null) {
                    cache[idx] = m;
                    return m;
                }
                String cls = cur.getName();
                if (cls.equals("java.lang.Object"))
                    break;
                cur = cur.getSuperclass();
                if (cur == null) {
                    resolveClass(278471659075452L);
                    break;
                }
            }
            cur = owner;
            while (true) {
                Class<?>[] infc = cur.getInterfaces();
                if (infc != null) {
                    for (int i = 0; i < infc.length; i++) {
                        Method m = findMethodInSupertypes(infc[i], name, ret, pc, params2);
                        if (m != null) {
                            cache[idx] = m;
                            return m;
                        }
                    }
                }
                String cls = cur.getName();
                if (cls.equals("java.lang.Object"))
                    break;
                cur = cur.getSuperclass();
                if (cur == null)
                    cur = resolveClass(278471659075452L);
            }
            StringBuffer bufferedSB = new StringBuffer();
            bufferedSB.append("NoSuchMethodException in ");
            bufferedSB.append(owner.getName()).append(' ');
            bufferedSB.append(ret.getName());
            bufferedSB.append(' ').append(name).append('(');
            for (int i = 0; i < pc; i++) {
                bufferedSB.append(params2[i].getName());
                if (i + 1 < pc)
                    bufferedSB.append(", ");
            }
            bufferedSB.append(')');
            throw new RuntimeException(bufferedSB.toString());
        } else
            return (Method) val;
    }

    private static Field findFieldInSupertypes(Class clazz, String name, Class c) {
        Field f = findDeclaredField(clazz, name, c);
        if (f != null)
            return f;
        Class<?>[] infcs = clazz.getInterfaces();
        if (infcs != null) {
            for (int i = 0; i < infcs.length; i++) {
                f = findFieldInSupertypes(infcs[i], name, c);
                if (f != null)
                    return f;
            }
        }
        return null;
    }

    private static Method findMethodInSupertypes(Class clazz, String name, Class ret, int argc, Class[] params2) {
        Method m = findDeclaredMethod(clazz, name, ret, argc, params2);
        if (m != null)
            return m;
        Class<?>[] infcs = clazz.getInterfaces();
        if (infcs != null) {
            for (int i = 0; i < infcs.length; i++) {
                m = findMethodInSupertypes(infcs[i], name, ret, argc, params2);
                if (m != null)
                    return m;
            }
        }
        return null;
    }

    private static Class resolveClass(long id) {
        int idx = decodeString(id);
        Object val = cache[idx];
        Class clazz = null;
        try {
            if (val instanceof String) {
                clazz = Class.forName(names[idx]);
                cache[idx] = clazz;
                return clazz;
            }
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
        return (Class) val;
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    private static MethodHandle linkHandle0() {
        CallLinkage link = CallLinkage.cells.get(0);
        if (link == null) {
            try {
                link = CallLinkage.keep(0, MethodHandles.lookup().findStatic(Launcher.class, "", linkType0()), null);
            } catch (ReflectiveOperationException e) {
                link = CallLinkage.keep(0, null, CallLinkage.failure(e));
            } catch (LinkageError e) {
                link = CallLinkage.keep(0, null, e);
            }
        }
        return (MethodHandle) link.get();
    }

    private static MethodType linkType0() {
        return MethodType.methodType(Object.class, new Class<?>[] { MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class });
    }

    private static String linkSite0(int arg0, long arg1) {
        CallLinkage link = CallLinkage.cells.get(1);
        if (link == null) {
            try {
                link = CallLinkage.keep(1, CallLinkage.site(linkHandle1(), MethodHandles.lookup(), "", linkType2()), null);
            } catch (LinkageError e) {
                link = CallLinkage.keep(1, null, e);
            }
        }
        try {
            MethodHandle handle = ((CallSite) link.get()).getTarget();
            return (String) handle.invokeExact(arg0, arg1);
        } catch (Throwable e) {
            throw CallLinkage.pass(e);
        }
    }

    private static MethodHandle linkHandle1() {
        CallLinkage link = CallLinkage.cells.get(2);
        if (link == null) {
            try {
                link = CallLinkage.keep(2, MethodHandles.lookup().findStatic(Launcher.class, "", linkType1()), null);
            } catch (ReflectiveOperationException e) {
                link = CallLinkage.keep(2, null, CallLinkage.failure(e));
            } catch (LinkageError e) {
                link = CallLinkage.keep(2, null, e);
            }
        }
        return (MethodHandle) link.get();
    }

    private static MethodType linkType1() {
        return MethodType.methodType(CallSite.class, new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class });
    }

    private static MethodType linkType2() {
        return MethodType.methodType(String.class, new Class<?>[] { int.class, long.class });
    }

    private static String linkSite1(int arg0, long arg1) {
        CallLinkage link = CallLinkage.cells.get(3);
        if (link == null) {
            try {
                link = CallLinkage.keep(3, CallLinkage.site(linkHandle1(), MethodHandles.lookup(), "", linkType2()), null);
            } catch (LinkageError e) {
                link = CallLinkage.keep(3, null, e);
            }
        }
        try {
            MethodHandle handle = ((CallSite) link.get()).getTarget();
            return (String) handle.invokeExact(arg0, arg1);
        } catch (Throwable e) {
            throw CallLinkage.pass(e);
        }
    }

    private static String linkSite2(int arg0, long arg1) {
        CallLinkage link = CallLinkage.cells.get(4);
        if (link == null) {
            try {
                link = CallLinkage.keep(4, CallLinkage.site(linkHandle1(), MethodHandles.lookup(), "", linkType2()), null);
            } catch (LinkageError e) {
                link = CallLinkage.keep(4, null, e);
            }
        }
        try {
            MethodHandle handle = ((CallSite) link.get()).getTarget();
            return (String) handle.invokeExact(arg0, arg1);
        } catch (Throwable e) {
            throw CallLinkage.pass(e);
        }
    }

    // Lazily linked handles and call sites, one cell per link point; the first stored result wins.
    private static final class CallLinkage {

        static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray<CallLinkage>(5);

        final Object value;
        final LinkageError error;

        CallLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallLinkage keep(int id, Object value, LinkageError error) {
            CallLinkage cell = new CallLinkage(value, error);
            cells.compareAndSet(id, null, cell);
            return cells.get(id);
        }

        Object get() {
            if (error != null)
                throw error;
            return value;
        }

        static Object site(MethodHandle boot, Object... args) {
            try {
                Object res = boot.invokeWithArguments(args);
                if (!(res instanceof CallSite))
                    throw new ClassCastException();
                if (!((CallSite) res).getTarget().type().equals(args[2]))
                    throw new WrongMethodTypeException();
                return res;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle boot, Object... args) {
            try {
                if (boot.type().parameterCount() < 2
                    || boot.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                MethodHandle cast = MethodHandles.identity((Class<?>) args[2]);
                return cast.invoke(boot.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError)
                return (LinkageError) e.getCause();
            LinkageError t = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException)
                t = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException)
                t = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException)
                t = new NoSuchFieldError(e.getMessage());
            t.initCause(e.getCause() == null ? e : e.getCause());
            return t;
        }

        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}
