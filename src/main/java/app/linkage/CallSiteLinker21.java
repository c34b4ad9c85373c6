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

class CallSiteLinker21 implements TextSubmitListener {
    final SceneView owner;

    private static Field resolveField(long key) {
        int slot = decodeIndex(key);
        Object pack = cache[slot];
        if (pack instanceof String) {
            String spec = names[slot];
            int cur = spec.indexOf('\b');
            Class<?> declClass = resolveClass(
                    Long.parseLong(spec.substring(0, cur), 36));
            int prev = cur + 1;
            cur = spec.indexOf('\b', prev);
            String fieldName = spec.substring(prev, cur);
            prev = cur + 1;
            Class<?> fieldType = resolveClass(
                    Long.parseLong(spec.substring(prev), 36));
            Class<?> searchClass = declClass;
            Field field = null;

            for (;;) {
                field = findField(searchClass, fieldName, fieldType);
                if (field != null) {
                    cache[slot] = field;
                    return field;
                }

                Class<?>[] ifaces = searchClass.getInterfaces();
                if (ifaces != null) {
                    prev = 0;
                    cur = ifaces.length;

                    while (prev < cur) {
                        field = findFieldInInterfaces(ifaces[prev],
                                fieldName, fieldType);
                        if (field != null) {
                            cache[slot] = field;
                            return field;
                        }

                        prev++;
                    }
                }

                if (searchClass.getName().equals("java.lang.Object")) {
                    break;
                }

                searchClass = searchClass.getSuperclass();
                if (searchClass == null) {
                    searchClass = resolveClass(216251804334387L);
                }
            }

            StringBuffer sb = new StringBuffer();
            sb.append("NoSuchFieldException in ").append(declClass.getName())
                    .append(' ').append(fieldType.getName()).append(' ')
                    .append(fieldName);
            throw new RuntimeException(sb.toString());
        }

        return (Field) pack;
    }

    private static Method findMethodInInterfaces(Class<?> type, String name,
            Class<?> rtype, int pcount, Class<?>[] ptypes) {
        Method m = findMethod(type, name, rtype, pcount, ptypes);
        if (m != null) {
            return m;
        }

        Class<?>[] ifaces = type.getInterfaces();
        if (ifaces != null) {
            int i = 0;

            for (int l = ifaces.length; i < l; i++) {
                m = findMethodInInterfaces(ifaces[i], name, rtype,
                        pcount, ptypes);
                if (m != null) {
                    return m;
                }
            }
        }

        return null;
    }

    private static Field findFieldInInterfaces(Class<?> type, String name,
            Class<?> ftype) {
        Field f = findField(type, name, ftype);
        if (f != null) {
            return f;
        }

        Class<?>[] ifaces = type.getInterfaces();
        if (ifaces != null) {
            int i = 0;

            for (int l = ifaces.length; i < l; i++) {
                f = findFieldInInterfaces(ifaces[i], name, ftype);
                if (f != null) {
                    return f;
                }
            }
        }

        return null;
    }

    private static Class resolveClass(long key) {
        Class<?> res = null;
        int slot = decodeIndex(key);
        Object pack = cache[slot];

        try {
            if (pack instanceof String) {
                res = Class.forName(names[slot]);
                cache[slot] = res;
                return res;
            }
        } catch (Exception ex) {
            throw new RuntimeException(ex.toString());
        }

        return (Class) pack;
    }

    private static Method resolveMethod(long key) {
        int slot = decodeIndex(key);
        Object pack = cache[slot];
        if (pack instanceof String) {
            String spec = names[slot];
            int cur = spec.indexOf('\b');
            Class<?> declClass = resolveClass(
                    Long.parseLong(spec.substring(0, cur), 36));
            int prev = cur + 1;
            cur = spec.indexOf('\b', prev);
            String methodName = spec.substring(prev, cur);
            // count the type entries that follow the method name
            int count = -1;
            int scan = cur;

            do {
                count++;
                scan++;
            } while ((scan = spec.indexOf('\b', scan)) > -1);

            Class<?>[] ptypes = new Class[count - 1];
            Class<?> rtype = null;
            int pcount = count - 1;
            prev = cur + 1;

            for (int i = 0; i < count; i++) {
                int left = spec.indexOf('\b', prev);
                rtype = resolveClass(Long.parseLong(
                        spec.substring(prev, left), 36));
                if (i < pcount) {
                    ptypes[i] = rtype;
                }

                prev = left + 1;
            }

            Class<?> searchClass = declClass;
            Method method = null;

            for (;;) {
                method = findMethod(searchClass, methodName, rtype, pcount,
                        ptypes);
                if (method != null) {
                    cache[slot] = method;
                    return method;
                }

                if (searchClass.getName().equals("java.lang.Object")) {
                    break;
                }

                searchClass = searchClass.getSuperclass();
                if (searchClass == null) {
                    resolveClass(216251804334387L);
                    break;
                }
            }

            searchClass = declClass;
            int typeCount = 0;

            for (;;) {
                Class<?>[] ifaces = searchClass.getInterfaces();
                if (ifaces != null) {
                    typeCount = 0;

                    for (cur = ifaces.length; typeCount < cur; typeCount++) {
                        method = findMethodInInterfaces(ifaces[typeCount],
                                methodName, rtype, pcount, ptypes);
                        if (method != null) {
                            cache[slot] = method;
                            return method;
                        }
                    }
                }

                if (searchClass.getName().equals("java.lang.Object")) {
                    break;
                }

                searchClass = searchClass.getSuperclass();
                if (searchClass == null) {
                    searchClass = resolveClass(216251804334387L);
                }
            }

            StringBuffer sb = new StringBuffer();
            sb.append("NoSuchMethodException in ")
                    .append(declClass.getName()).append(' ')
                    .append(rtype.getName()).append(' ').append(methodName)
                    .append('(');
            int i = 0;

            while (i < pcount) {
                sb.append(ptypes[i].getName());
                if (++i < pcount) {
                    sb.append(", ");
                }
            }

            sb.append(')');
            throw new RuntimeException(sb.toString());
        }

        return (Method) pack;
    }

    @Override
    public void onTextSubmit(int first, int second, int third) {
        String input = SceneView.getCaption(this.owner).getTextField().getText();
        if (input.isEmpty()) {
            return;
        }

        String[] segments = input.split(decodeText0(977, 337229287894977L));
        if (input.contains(decodeText1(978, 337229287894977L))) {
            segments = input.split(decodeText2(979, 337229287894977L));
        }

        String key = segments[0];
        String val = segments.length > 1 ? segments[1] : segments[0];
        SceneView.getCaption(this.owner).getTextField().setText("");
        SettingsEntry oldEntry = AppController2.instance.getSettingsRegistry().findByKey(key);
        if (oldEntry != null) {
            AppController2.instance.getSettingsRegistry().remove(oldEntry);
        }

        SettingsEntry newEntry = new SettingsEntry(key, val);
        AppController2.instance.getSettingsRegistry().add(newEntry);
    }

    private static MethodHandle createHandle(MethodHandles.Lookup caller,
            MutableCallSite site, String name, MethodType type, long key) {
        char kind = name.charAt(0);
        MethodType mt = null;
        Field field = null;
        Method method = null;

        try {
            Object mh;
            Class<?> declClass;
            String memberName;
            if (kind != 'V' && kind != 170 && kind != 236 && kind != 84) {
                method = resolveMethod(key);
                declClass = method.getDeclaringClass();
                memberName = method.getName();
                mt = MethodType.methodType(method.getReturnType(),
                        method.getParameterTypes());
                if (kind == 219) {
                    mh = caller.findVirtual(declClass, memberName, mt);
                } else if (kind == 66) {
                    mh = caller.findStatic(declClass, memberName, mt);
                } else {
                    mh = caller.findSpecial(declClass, memberName, mt, declClass);
                }
            } else {
                field = resolveField(key);
                declClass = field.getDeclaringClass();
                memberName = field.getName();
                Class ft = field.getType();
                if (kind == 86) {
                    mh = caller.findGetter(declClass, memberName, ft);
                } else if (kind == 170) {
                    mh = caller.findSetter(declClass, memberName, ft);
                } else if (kind == 236) {
                    mh = caller.findStaticGetter(declClass, memberName, ft);
                } else {
                    mh = caller.findStaticSetter(declClass, memberName, ft);
                }
            }

            MethodHandle dropped = MethodHandles.dropArguments((MethodHandle) mh,
                    type.parameterCount() - 1, long.class);
            return dropped;
        } catch (Exception ex) {
            StringBuilder sb = new StringBuilder();
            sb.append(ex.getClass().getName()).append(" : ")
                    .append(field != null ? field.toString()
                            : (method != null ? method.toString() : " null "))
                    .append(" : ").append(ex.toString());
            throw new RuntimeException(sb.toString());
        }
    }

    private static Object invokeLinked(MethodHandles.Lookup caller,
            MutableCallSite site, String name, MethodType type, Object[] args) {
        try {
            MethodHandle mh = createHandle(caller, site, name, type,
                    ((Long) args[args.length - 1]).longValue());
            site.setTarget(MethodHandles.explicitCastArguments(mh, type));
            return mh.asSpreader(Object[].class, args.length).invoke(args);
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    private static CallSite bootstrap(MethodHandles.Lookup caller, String name, MethodType type) {
        MutableCallSite site = new MutableCallSite(type);
        try {
            MethodHandle bsm = MethodHandles.insertArguments(
                    invokeHandle().asCollector(Object[].class,
                            type.parameterCount()),
                            0, caller, site, name, type);
            bsm = MethodHandles.explicitCastArguments(bsm, type);
            site.setTarget(bsm);
            return site;
        } catch (Exception ex) {
            throw new RuntimeException("" + " : " + name + " : " + type.toString(), ex);
        }
    }

    private static Field findField(Class type, String name, Class ftype) {
        for (Field field : type.getDeclaredFields()) {
            if (field.getName().equals(name) && field.getType() == ftype) {
                return field;
            }
        }

        return null;
    }

    private static final Object[] cache = new Object[5];
    private static final String[] names = new String[5];

    private static void initTable() {
        cache[0] = "";
        cache[1] = Integer.TYPE;
        names[1] = "java/lang/Integer";
        cache[2] = "";
        cache[3] = "";
        cache[4] = "";
    }

    // Decodes the packed member descriptor of the slot given in the key's top bits.
    private static int decodeIndex(long key) {
        int slot = (int) (key >>> 46);
        if (names[slot] != null) {
            return slot;
        }

        Object pack = cache[slot];
        if (!(pack instanceof String)) {
            return slot;
        }

        int shift;
        switch ((int) (key >>> 42 & 63L)) {
            case 0: shift = 59; break;
            case 1: shift = 55; break;
            case 2: shift = 24; break;
            case 3: shift = 38; break;
            case 4: shift = 45; break;
            case 5: shift = 25; break;
            case 6: shift = 61; break;
            case 7: shift = 7; break;
            case 8: shift = 31; break;
            case 9: shift = 56; break;
            case 10: shift = 58; break;
            case 11: shift = 54; break;
            case 12: shift = 60; break;
            case 13: shift = 30; break;
            case 14: shift = 43; break;
            case 15: shift = 32; break;
            case 16: shift = 9; break;
            case 17: shift = 8; break;
            case 18: shift = 51; break;
            case 19: shift = 34; break;
            case 20: shift = 28; break;
            case 21: shift = 41; break;
            case 22: shift = 36; break;
            case 23: shift = 40; break;
            case 24: shift = 23; break;
            case 25: shift = 62; break;
            case 26: shift = 2; break;
            case 27: shift = 47; break;
            case 28: shift = 37; break;
            case 29: shift = 35; break;
            case 30: shift = 0; break;
            case 31: shift = 52; break;
            case 32: shift = 29; break;
            case 33: shift = 27; break;
            case 34: shift = 17; break;
            case 35: shift = 22; break;
            case 36: shift = 6; break;
            case 37: shift = 63; break;
            case 38: shift = 33; break;
            case 39: shift = 26; break;
            case 40: shift = 13; break;
            case 41: shift = 46; break;
            case 42: shift = 20; break;
            case 43: shift = 12; break;
            case 44: shift = 42; break;
            case 45: shift = 15; break;
            case 46: shift = 19; break;
            case 47: shift = 11; break;
            case 48: shift = 39; break;
            case 49: shift = 3; break;
            case 50: shift = 49; break;
            case 51: shift = 10; break;
            case 52: shift = 53; break;
            case 53: shift = 44; break;
            case 54: shift = 21; break;
            case 55: shift = 57; break;
            case 56: shift = 50; break;
            case 57: shift = 18; break;
            case 58: shift = 16; break;
            case 59: shift = 14; break;
            case 60: shift = 5; break;
            case 61: shift = 1; break;
            case 62: shift = 48; break;
            default: shift = 4; break;
        }

        int[] seed = new int[6];
        for (int i = 0; i < 6; i++) {
            int v = (int) (key >>> 7 * (5 - i) & 127L) - shift;
            if (v < 0) {
                v += 128;
            }

            seed[i] = v;
        }

        char[] chars = ((String) pack).toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int v = seed[i % seed.length];
            if (v == 0) {
                break;
            }

            chars[i] ^= v;
        }

        names[slot] = new String(chars);
        return slot;
    }

    private static Method findMethod(Class type, String name, Class rtype, int pcount, Class[] ptypes) {
        Method[] methods = type.getDeclaredMethods();

        for (Method method : methods) {
            if (method.getName().equals(name) && method.getReturnType() == rtype) {
                Class[] args = method.getParameterTypes();
                if (args.length == pcount) {
                    boolean match = true;

                    for (int i = 0; i < pcount; i++) {
                        if (args[i] != ptypes[i]) {
                            match = false;
                            break;
                        }
                    }

                    if (match) {
                        return method;
                    }
                }
            }
        }

        return null;
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    private static String decodeText0(int id, long key) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(CallSiteLinker21.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }

        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType decodeType() {
        Class<?>[] parameters = new Class[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, parameters);
    }

    private static String decodeText1(int id, long key) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decodeText2(int id, long key) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle invokeHandle() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, MethodHandles.lookup().findStatic(CallSiteLinker21.class, "", invokeType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(4, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }

        return (MethodHandle) linked.get();
    }

    private static MethodType invokeType() {
        Class<?>[] parameters = new Class[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(5);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            Linkage made = new Linkage(value, error);
            cells.compareAndSet(cell, null, made);
            return cells.get(cell);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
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
            } else {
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
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    static {
        initTable();
    }

     CallSiteLinker21(SceneView owner) {
        this.owner = owner;
    }
}
