package app.linkage;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;

public class IndyLinker2 extends AbstractBridge {

    private final Accessor2 formatter = newTypedBinding(site0(3045, 312224732404168L), false, String.class);

    private final Accessor2 writer = newTypedBinding(site1(3046, 312224732404168L), false, String.class);

    private static String[] args;

    // Each slot holds an encrypted name until it is resolved to a Class, Field or Method
    private static final Object[] resolved = new Object[5];
    private static final String[] names = new String[5];

    static {
        initCells();
        if (getArgs() != null) setArgs(new String[2]);
    }

    public IndyLinker2() {
        super(Constants.KIND);
    }

    private static java.lang.reflect.Method findDeclaredMethod(Class<?> c, String name, Class<?> ret, int count, Class<?>[] params) {
        for (java.lang.reflect.Method m : c.getDeclaredMethods()) {
            if (m.getName().equals(name)) {
                if (m.getReturnType() == ret) {
                    Class<?>[] ps = m.getParameterTypes();
                    if (ps.length == count) {
                        int i2 = 0;
                        for (; i2 < count; i2++) {
                            if (ps[i2] != params[i2]) break;
                        }
                        if (i2 >= count) return m;
                    }
                }
            }
        }
        return null;
    }

    private static java.lang.reflect.Field findDeclaredField(Class<?> c, String fieldName, Class<?> type) {
        for (java.lang.reflect.Field f : c.getDeclaredFields()) {
            if (f.getName().equals(fieldName)) {
                if (f.getType() == type) {
                    return f;
                }
            }
        }
        return null;
    }

    public String format(Object o) {
        return formatter.getObject(o).toString();
    }

    private static CallSite bootstrap(MethodHandles.Lookup caller, String name, MethodType type) {
        MutableCallSite site = new MutableCallSite(type);
        try {
            site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(handle1().asCollector(Object[].class, type.parameterCount()), 0, caller, site, name, type), type));
        } catch (Exception ex) {
            throw new RuntimeException(" : " + name + " : " + type.toString(), ex);
        }
        return site;
    }

    // The first character of the name selects the kind of member handle to create
    private static MethodHandle resolveHandle(MethodHandles.Lookup caller, MutableCallSite site, String name, MethodType type, long l) {
        java.lang.reflect.Field lookupAndInitField = null;
        java.lang.reflect.Method lookupAndInitMethod = null;
        try {
            MethodHandle h;
            char k = name.charAt(0);
            if (k == 'X' || k == 'ì' || k == 'Â' || k == 'k') {
                lookupAndInitField = resolveField(l);
                Class<?> c = lookupAndInitField.getDeclaringClass();
                String fieldName = lookupAndInitField.getName();
                Class<?> type1 = lookupAndInitField.getType();
                if (k == 'X') {
                    h = caller.findGetter(c, fieldName, type1);
                } else {
                    if (k == 'ì') {
                        h = caller.findSetter(c, fieldName, type1);
                    } else {
                        if (k == 'Â') {
                            h = caller.findStaticGetter(c, fieldName, type1);
                        } else {
                            h = caller.findStaticSetter(c, fieldName, type1);
                        }
                    }
                }
            } else {
                lookupAndInitMethod = resolveMethod(l);
                Class<?> c = lookupAndInitMethod.getDeclaringClass();
                String methodName = lookupAndInitMethod.getName();
                MethodType mt = MethodType.methodType(lookupAndInitMethod.getReturnType(), lookupAndInitMethod.getParameterTypes());
                if (k == 'C') {
                    h = caller.findVirtual(c, methodName, mt);
                } else {
                    if (k == 'z') {
                        h = caller.findStatic(c, methodName, mt);
                    } else {
                        h = caller.findSpecial(c, methodName, mt, c);
                    }
                }
            }
            return MethodHandles.dropArguments(h, type.parameterCount() - 1, long.class);
        } catch (Exception ex) {
            StringBuilder b = new StringBuilder();
            b.append(ex.getClass().getName())
            .append(" : ")
            .append(lookupAndInitField != null ? lookupAndInitField.toString() : ((lookupAndInitMethod != null ? lookupAndInitMethod.toString() : " null ")))
            .append(" : ")
            .append(ex.toString());
            throw new RuntimeException(b.toString());
        }
    }

    private static Object linkAndInvoke(MethodHandles.Lookup caller, MutableCallSite site, String name, MethodType type, Object[] args) {
        try {
            MethodHandle h = resolveHandle(caller, site, name, type, ((Long) args[args.length - 1]).longValue());
            site.setTarget(MethodHandles.explicitCastArguments(h, type));
            return h.asSpreader(Object[].class, args.length).invoke(args);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    public String describe(Object o) {
        return formatter.getObject(o).toString();
    }

    public static void setArgs(String[] a) {
        args = a;
    }

    // Decrypts the name in the slot given by the top bits of the code, once
    private static int decodeIndex(long code) {
        int index = (int) (code >>> 46);
        if (names[index] != null) return index;
        Object value = resolved[index];
        if (!(value instanceof String)) return index;

        int first;
        switch ((int) (((code >>> 42) & 0x3f))) {
            case  0: first = '\u000f';
                     break;
            case  1: first = '\u0007';
                     break;
            case  2: first = '+';
                     break;
            case  3: first = '\u001e';
                     break;
            case  4: first = '0';
                     break;
            case  5: first = '?';
                     break;
            case  6: first = '&';
                     break;
            case  7: first = '\"';
                     break;
            case  8: first = '\u001c';
                     break;
            case  9: first = '\u001d';
                     break;
            case 10: first = '>';
                     break;
            case 11: first = '9';
                     break;
            case 12: first = '(';
                     break;
            case 13: first = '7';
                     break;
            case 14: first = '\u0003';
                     break;
            case 15: first = '2';
                     break;
            case 16: first = '.';
                     break;
            case 17: first = '\u0010';
                     break;
            case 18: first = '\u0006';
                     break;
            case 19: first = '\u000e';
                     break;
            case 20: first = '\u0000';
                     break;
            case 21: first = '\u0002';
                     break;
            case 22: first = '\u0018';
                     break;
            case 23: first = '\u001f';
                     break;
            case 24: first = '\n';
                     break;
            case 25: first = '\u001b';
                     break;
            case 26: first = '#';
                     break;
            case 27: first = '\'';
                     break;
            case 28: first = '1';
                     break;
            case 29: first = '\u0017';
                     break;
            case 30: first = ';';
                     break;
            case 31: first = ')';
                     break;
            case 32: first = '!';
                     break;
            case 33: first = '\u0005';
                     break;
            case 34: first = '\u0011';
                     break;
            case 35: first = '/';
                     break;
            case 36: first = '<';
                     break;
            case 37: first = '\b';
                     break;
            case 38: first = ',';
                     break;
            case 39: first = '\u0014';
                     break;
            case 40: first = ':';
                     break;
            case 41: first = '\u0004';
                     break;
            case 42: first = '\u0016';
                     break;
            case 43: first = ' ';
                     break;
            case 44: first = '\t';
                     break;
            case 45: first = '\u001a';
                     break;
            case 46: first = '\u0019';
                     break;
            case 47: first = '\u0013';
                     break;
            case 48: first = '-';
                     break;
            case 49: first = '*';
                     break;
            case 50: first = '6';
                     break;
            case 51: first = '\u0015';
                     break;
            case 52: first = '5';
                     break;
            case 53: first = '%';
                     break;
            case 54: first = '\f';
                     break;
            case 55: first = '3';
                     break;
            case 56: first = '\u000b';
                     break;
            case 57: first = '8';
                     break;
            case 58: first = '\u0001';
                     break;
            case 59: first = '\u0012';
                     break;
            case 60: first = '\r';
                     break;
            case 61: first = '$';
                     break;
            case 62: first = '4';
                     break;
            default: first = '=';
                     break;
        }

        int[] keyValues = new int[6];
        for (int i1 = 0; i1 < 6; i1++) {
            int k = ((int) (code >>> (7 * (5 - i1)))) & 0x7f;
            k -= first;
            if (k < 0) k += 128;
            keyValues[i1] = k;
        }

        final char[] cs = ((String) value).toCharArray();
        for (int i1 = 0; i1 < cs.length; i1++) {
            int k = keyValues[i1 % keyValues.length];
            if (k == 0) break;
            cs[i1] ^= k;
        }

        names[index] = new String(cs);
        return index;
    }

    public static String[] getArgs() {
        return args;
    }

    private static java.lang.reflect.Field resolveField(long code) {
        int index = decodeIndex(code);
        Object value = resolved[index];
        if (value instanceof String) {
            String name = names[index];
            int p = name.indexOf('\b');
            Class<?> owner = resolveClass(Long.parseLong(name.substring(0, p), 36));
            p++;
            int p1 = name.indexOf('\b', p);
            String fieldName = name.substring(p, p1);
            Class<?> fieldType = resolveClass(Long.parseLong(name.substring(p1 + 1), 36));
            Class<?> c2 = owner;
            for (;;) {
                java.lang.reflect.Field fld1 = findDeclaredField(c2, fieldName, fieldType);
                if (fld1 != null) {
                    resolved[index] = fld1;
                    return fld1;
                }
                Class<?>[] intfs = c2.getInterfaces();
                if (intfs != null) {
                    for (int i1 = 0; i1 < intfs.length; i1++) {
                        java.lang.reflect.Field fld2 = findFieldDeep(intfs[i1], fieldName, fieldType);
                        if (fld2 != null) {
                            resolved[index] = fld2;
                            return fld2;
                        }
                    }
                }
                if (c2.getName().equals("java.lang.Object")) break;
                c2 = c2.getSuperclass();
                if (c2 == null) c2 = resolveClass(256866238477881L);
            }
            StringBuffer sb = new StringBuffer();
            sb.append("NoSuchFieldException in ")
            .append(owner.getName())
            .append(' ')
            .append(fieldType.getName())
            .append(' ')
            .append(fieldName);
            throw new RuntimeException(sb.toString());
        }

        return (java.lang.reflect.Field) value;
    }

    private static java.lang.reflect.Method resolveMethod(long code) {
        int index = decodeIndex(code);
        Object value = resolved[index];
        if (value instanceof String) {
            String name = names[index];
            int p = name.indexOf('\b');
            Class<?> owner = resolveClass(Long.parseLong(name.substring(0, p), 36));
            p++;
            int p1 = name.indexOf('\b', p);
            String methodName = name.substring(p, p1);
            int len = -1;
            do {
                len++;
                p1++;
            } while ((p1 = name.indexOf('\b', p1)) > -1);

            // The last type code is the return type, the ones before it are the parameters
            int paramLen;
            Class<?>[] params = new Class<?>[paramLen = len - 1];
            Class<?> ret = null;
            p1 = name.indexOf('\b', p) + 1;
            for (int i1 = 0; i1 < len; i1++) {
                int p2 = name.indexOf('\b', p1);
                ret = resolveClass(Long.parseLong(name.substring(p1, p2), 36));
                if (i1 < paramLen) params[i1] = ret;
                p1 = p2 + 1;
            }
            Class<?> c2 = owner;
            for (;;) {
                java.lang.reflect.Method m1 = findDeclaredMethod(c2, methodName, ret, paramLen, params);
                if (m1 != null) {
                    resolved[index] = m1;
                    return m1;
                }
                if (c2.getName().equals("java.lang.Object")) break;
                c2 = c2.getSuperclass();
                if (c2 == null) {
                    resolveClass(256866238477881L);
                    break;
                }
            }
            c2 = owner;
            for (;;) {
                Class<?>[] intfs = c2.getInterfaces();
                if (intfs != null) {
                    for (int i1 = 0; i1 < intfs.length; i1++) {
                        java.lang.reflect.Method m2 = findMethodDeep(intfs[i1], methodName, ret, paramLen, params);
                        if (m2 != null) {
                            resolved[index] = m2;
                            return m2;
                        }
                    }
                }
                if (c2.getName().equals("java.lang.Object")) break;
                c2 = c2.getSuperclass();
                if (c2 == null) c2 = resolveClass(256866238477881L);
            }
            StringBuffer sb = new StringBuffer();
            sb.append("NoSuchMethodException in ")
            .append(owner.getName())
            .append(' ')
            .append(ret.getName())
            .append(' ')
            .append(methodName)
            .append('(');
            for (int i1 = 0; i1 < paramLen; i1++) {
                sb.append(params[i1].getName());
                if (i1 + 1 < paramLen) sb.append(", ");
            }
            sb.append(')');
            throw new RuntimeException(sb.toString());
        }

        return (java.lang.reflect.Method) value;
    }

    private static java.lang.reflect.Method findMethodDeep(Class<?> c, String name, Class<?> ret, int count, Class<?>[] params) {
        {
            java.lang.reflect.Method m1 = findDeclaredMethod(c, name, ret, count, params);
            if (m1 != null) return m1;
        }
        Class<?>[] intfs = c.getInterfaces();
        if (intfs != null) {
            for (int i1 = 0; i1 < intfs.length; i1++) {
                java.lang.reflect.Method m2 = findMethodDeep(intfs[i1], name, ret, count, params);
                if (m2 != null) return m2;
            }
        }
        return null;
    }

    private static java.lang.reflect.Field findFieldDeep(Class<?> c, String fieldName, Class<?> type) {
        {
            java.lang.reflect.Field fld1 = findDeclaredField(c, fieldName, type);
            if (fld1 != null) return fld1;
        }
        Class<?>[] intfs = c.getInterfaces();
        if (intfs != null) {
            for (int i1 = 0; i1 < intfs.length; i1++) {
                java.lang.reflect.Field fld2 = findFieldDeep(intfs[i1], fieldName, type);
                if (fld2 != null) return fld2;
            }
        }
        return null;
    }

    public void writeObject(Object o, String s) {
        writer.setObject(o, s);
    }

    private static Class<?> resolveClass(long code) {
        Class<?> c = null;
        int index = decodeIndex(code);
        Object value = resolved[index];
        try {
            if (value instanceof String) {
                c = Class.forName(names[index]);
                resolved[index] = c;
                return c;
            }
        } catch (Exception ex) {
            throw new RuntimeException(ex.toString());
        }
        return (Class<?>) value;
    }

    private static void initCells() {
        Object[] f = resolved;
        f[0] = "";
        f[1] = int.class;
        names[1] = "java/lang/Integer";
        f[2] = "";
        f[3] = "";
        f[4] = "";
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    private static String site0(int intValue, long longValue) {
        CallLinkage link = CallLinkage.cells.get(0);
        if (link == null) {
            try {
                link = CallLinkage.keep(0, CallLinkage.site(handle0(), MethodHandles.lookup(), "", type1()), null);
            } catch (LinkageError ex) {
                link = CallLinkage.keep(0, null, ex);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(intValue, longValue);
        } catch (Throwable th) {
            throw CallLinkage.pass(th);
        }
    }

    private static MethodHandle handle0() {
        CallLinkage link = CallLinkage.cells.get(1);
        if (link == null) {
            try {
                link = CallLinkage.keep(1, MethodHandles.lookup().findStatic(IndyLinker2.class, "", type0()), null);
            } catch (ReflectiveOperationException ex) {
                link = CallLinkage.keep(1, null, CallLinkage.failure(ex));
            } catch (LinkageError ex) {
                link = CallLinkage.keep(1, null, ex);
            }
        }
        return (MethodHandle) link.get();
    }

    private static MethodType type0() {
        Class<?>[] vararg = { MethodHandles.Lookup.class, String.class, MethodType.class };
        return MethodType.methodType(CallSite.class, vararg);
    }

    private static MethodType type1() {
        Class<?>[] vararg = { int.class, long.class };
        return MethodType.methodType(String.class, vararg);
    }

    private static String site1(int intValue, long longValue) {
        CallLinkage link = CallLinkage.cells.get(2);
        if (link == null) {
            try {
                link = CallLinkage.keep(2, CallLinkage.site(handle0(), MethodHandles.lookup(), "", type1()), null);
            } catch (LinkageError ex) {
                link = CallLinkage.keep(2, null, ex);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(intValue, longValue);
        } catch (Throwable th) {
            throw CallLinkage.pass(th);
        }
    }

    private static MethodHandle handle1() {
        CallLinkage link = CallLinkage.cells.get(3);
        if (link == null) {
            try {
                link = CallLinkage.keep(3, MethodHandles.lookup().findStatic(IndyLinker2.class, "", type2()), null);
            } catch (ReflectiveOperationException ex) {
                link = CallLinkage.keep(3, null, CallLinkage.failure(ex));
            } catch (LinkageError ex) {
                link = CallLinkage.keep(3, null, ex);
            }
        }
        return (MethodHandle) link.get();
    }

    private static MethodType type2() {
        Class<?>[] vararg = { MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class };
        return MethodType.methodType(Object.class, vararg);
    }

    private static final class CallLinkage {
        static final java.util.concurrent.atomic.AtomicReferenceArray<CallLinkage> cells =
                new java.util.concurrent.atomic.AtomicReferenceArray<>(4);
        final Object value;
        final LinkageError error;

        CallLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallLinkage keep(int idx, Object value, LinkageError error) {
            cells.compareAndSet(idx, null, new CallLinkage(value, error));
            return cells.get(idx);
        }

        Object get() {
            if (error != null) throw error;
            return value;
        }

        static Object site(MethodHandle link, Object... args) {
            try {
                Object c = link.invokeWithArguments(args);
                if (!(c instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite)c).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
                return c;
            }
            catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle link, Object... args) {
            try {
                if (link.type().parameterCount() < 2 || link.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>)args[2]).invoke(link.invokeWithArguments(args));
            }
            catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) return (LinkageError)e.getCause();
            LinkageError t = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) t = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException) t = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException) t = new NoSuchFieldError(e.getMessage());
            t.initCause(e.getCause() == null ? e : e.getCause());
            return t;
        }

        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}
