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

public class DynamicLinker33 extends AbstractBridge {

    final CallSiteHolder intSite = newVarargsBinding(
        decodeSite(108, 334574017898178L),
        false, void.class, int.class);

    public DynamicLinker33() {
        super(Constants.LINKER_ID);
    }

    public Object callWithInt(int v) {
        return intSite.invokeOnOwner(new Object[]{Integer.valueOf(v)});
    }

    private static final Object[] resolvedCache48 = new Object[5];
    private static final String[] classNames = new String[5];

    static {
        initNames();
    }

    private static void initNames() {
        resolvedCache48[0] = "";
        resolvedCache48[1] = java.lang.Integer.TYPE;
        classNames[1] = "java/lang/Integer";
        resolvedCache48[2] = "";
        resolvedCache48[3] = "";
        resolvedCache48[4] = "";
    }

    private static Class resolveClass199(long keyId) {
        int idx = decodeIndex(keyId);
        Object cnd = resolvedCache48[idx];
        try {
            if (cnd instanceof String) {
                Class<?> cls = java.lang.Class.forName(classNames[idx]);
                resolvedCache48[idx] = cls;
                return cls;
            }
        } catch (Exception th) {
            throw new RuntimeException(th.toString());
        }
        return (Class) cnd;
    }

    private static Method findDeclaredMethod(Class owner, String name, Class returnType, int paramCount, Class[] paramTypes) {
        Method[] methods = owner.getDeclaredMethods();
        for (int i = 0; i < methods.length; i++) {
            Method m = methods[i];
            if (!m.getName().equals(name)) continue;
            if (m.getReturnType() != returnType) continue;
            Class[] m_paramTypes = m.getParameterTypes();
            if (m_paramTypes.length != paramCount) continue;
            boolean match = true;
            for (int j = 0; j < paramCount; j++) {
                if (m_paramTypes[j] != paramTypes[j]) {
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

    private static Field findDeclaredField(Class owner, String name, Class fieldType) {
        Field[] fields = owner.getDeclaredFields();
        for (int i = 0; i < fields.length; i++) {
            Field f = fields[i];
            if (!f.getName().equals(name)) continue;
            if (f.getType() != fieldType) continue;
            return f;
        }
        return null;
    }

    private static Object bootstrapAndInvoke(MethodHandles.Lookup lookup, MutableCallSite site, String siteName, MethodType type, Object[] args) {
        try {
            long keyId = (Long) args[args.length - 1];
            MethodHandle mh = resolveHandle188(lookup, site, siteName, type, keyId);
            site.setTarget(MethodHandles.explicitCastArguments(mh, type));
            return mh.asSpreader(Object[].class, args.length).invoke(args);
        } catch (java.lang.Throwable thrown) {
            throw sneakyRethrow(thrown);
        }
    }

    private static CallSite bootstrap(MethodHandles.Lookup lookup, String siteName, MethodType type) {
        MutableCallSite site = new MutableCallSite(type);
        try {
            site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(invokeHandle()
                    .asCollector(Object[].class, type.parameterCount()), 0, lookup, site, siteName, type), type));
        } catch (Exception ex) {
            throw new RuntimeException(new StringBuilder().append("").append(" : ")
                    .append(siteName).append(" : ").append(type.toString()).toString(), ex);
        }
        return site;
    }

    // Decodes the packed string of the slot selected by the key in place and returns the slot
    private static int decodeIndex(long val) {
        int idx = (int) (val >>> 46);
        if (classNames[idx] != null) return idx;
        Object raw = resolvedCache48[idx];
        if (!(raw instanceof String)) return idx;

        int offset;
        switch ((int) ((val >>> 42) & 0x3FL)) {
            case 0: offset = 32; break;
            case 1: offset = 11; break;
            case 2: offset = 58; break;
            case 3: offset = 45; break;
            case 4: offset = 10; break;
            case 5: offset = 44; break;
            case 6: offset = 3; break;
            case 7: offset = 63; break;
            case 8: offset = 19; break;
            case 9: offset = 30; break;
            case 10: offset = 56; break;
            case 11: offset = 20; break;
            case 12: offset = 25; break;
            case 13: offset = 4; break;
            case 14: offset = 21; break;
            case 15: offset = 33; break;
            case 16: offset = 47; break;
            case 17: offset = 55; break;
            case 18: offset = 18; break;
            case 19: offset = 59; break;
            case 20: offset = 38; break;
            case 21: offset = 48; break;
            case 22: offset = 37; break;
            case 23: offset = 15; break;
            case 24: offset = 62; break;
            case 25: offset = 51; break;
            case 26: offset = 23; break;
            case 27: offset = 26; break;
            case 28: offset = 31; break;
            case 29: offset = 6; break;
            case 30: offset = 42; break;
            case 31: offset = 52; break;
            case 32: offset = 17; break;
            case 33: offset = 50; break;
            case 34: offset = 2; break;
            case 35: offset = 39; break;
            case 36: offset = 22; break;
            case 37: offset = 24; break;
            case 38: offset = 40; break;
            case 39: offset = 54; break;
            case 40: offset = 46; break;
            case 41: offset = 12; break;
            case 42: offset = 14; break;
            case 43: offset = 41; break;
            case 44: offset = 27; break;
            case 45: offset = 13; break;
            case 46: offset = 53; break;
            case 47: offset = 57; break;
            case 48: offset = 9; break;
            case 49: offset = 5; break;
            case 50: offset = 16; break;
            case 51: offset = 29; break;
            case 52: offset = 28; break;
            case 53: offset = 7; break;
            case 54: offset = 1; break;
            case 55: offset = 36; break;
            case 56: offset = 34; break;
            case 57: offset = 35; break;
            case 58: offset = 0; break;
            case 59: offset = 43; break;
            case 60: offset = 60; break;
            case 61: offset = 8; break;
            case 62: offset = 49; break;
            default: offset = 61;
        }

        // six 7-bit key parts, each shifted down by the offset modulo 128
        int[] ka = new int[6];
        for (int i = 0; i < 6; i++) {
            int k = (int) ((val >>> (7 * (5 - i))) & 0x7FL) - offset;
            if (k < 0) {
                k += 128;
            }
            ka[i] = k;
        }

        char[] cs = ((String) raw).toCharArray();

        for (int i = 0; i < cs.length; i++) {
            int k = ka[i % ka.length];
            if (k == 0)
                break;
            cs[i] = (char)(cs[i] ^ k);
        }
        classNames[idx] = new String(cs);

        return idx;
    }

    private static <T extends java.lang.Throwable> RuntimeException sneakyRethrow(java.lang.Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static MethodHandle resolveHandle188(MethodHandles.Lookup lookup, MutableCallSite site, String siteName, MethodType type, long keyId) {
        MethodHandle mh;
        MethodType methodType;
        Class owner;
        String name;
        Field field = null;
        Method method = null;
        try {
            switch (siteName.charAt(0)) {
                case '\u00c1': {
                    method = resolveMethod181(keyId);
                    owner = method.getDeclaringClass();
                    name = method.getName();
                    methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                    mh = lookup.findVirtual(owner, name, methodType);
                    break;
                }
                case '\u00f4': {
                    method = resolveMethod181(keyId);
                    owner = method.getDeclaringClass();
                    name = method.getName();
                    methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                    mh = lookup.findStatic(owner, name, methodType);
                    break;
                }
                case '\u00f6': {
                    field = resolveField201(keyId);
                    owner = field.getDeclaringClass();
                    name = field.getName();
                    mh = lookup.findGetter(owner, name, field.getType());
                    break;
                }
                case '\u00a5': {
                    field = resolveField201(keyId);
                    owner = field.getDeclaringClass();
                    name = field.getName();
                    mh = lookup.findSetter(owner, name, field.getType());
                    break;
                }
                case 'o': {
                    field = resolveField201(keyId);
                    owner = field.getDeclaringClass();
                    name = field.getName();
                    mh = lookup.findStaticGetter(owner, name, field.getType());
                    break;
                }
                case 'T': {
                    field = resolveField201(keyId);
                    owner = field.getDeclaringClass();
                    name = field.getName();
                    mh = lookup.findStaticSetter(owner, name, field.getType());
                    break;
                }
                default: {
                    method = resolveMethod181(keyId);
                    owner = method.getDeclaringClass();
                    name = method.getName();
                    methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                    mh = lookup.findSpecial(owner, name, methodType, owner);
                    break;
                }
            }
            mh = MethodHandles.dropArguments(mh, (type.parameterCount()) - 1, long.class);
            return mh;
        } catch (Exception ex) {
            StringBuilder sb = new StringBuilder();
            sb.append(ex.getClass().getName())
                 .append(" : ").append(field != null ? field.toString() : (method != null ? method.toString() : " null "))
                 .append(" : ").append(ex.toString());
            throw new RuntimeException(sb.toString());
        }
    }

    private static Field resolveField201(long keyId) {
        int idx = decodeIndex(keyId);
        Class<?> owner = null;
        Object x = resolvedCache48[idx];
        if (x instanceof String) {
            String cn = classNames[idx];
            int ep = 0, sp = cn.indexOf('\b');
            owner = resolveClass199(Long.parseLong(cn.substring(ep, sp), 36));
            ep  = sp + 1;
            String name = cn.substring(ep, sp = cn.indexOf('\b', ep));
            Class fieldType = resolveClass199(Long.parseLong(cn.substring(sp + 1), 36));
            Class clazz = owner;
            Field field = null;
            while (true) {
                field = findDeclaredField(clazz, name, fieldType);
                if (field != null) {
                    resolvedCache48[idx] = field;
                    return field;
                }
                Class[] interfaces = clazz.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; i++) {
                        field = findFieldInInterfaces(interfaces[i], name, fieldType);
                        if (field != null) {
                            resolvedCache48[idx] = field;
                            return field;
                        }
                    }
                }
                String cname = clazz.getName();
                if (cname.equals("java." + "lang.Object")) {
                    break;
                }
                clazz = clazz.getSuperclass();
                if (clazz == null) {
                    clazz = resolveClass199(217088398398797L);
                }
            }
            StringBuffer sb = new StringBuffer();
            sb.append("NoSuchFieldException in ")
                .append(owner.getName())
                .append(' ')
                .append(fieldType.getName())
                .append(' ')
                .append(name);
            throw new RuntimeException(sb.toString());
        }
        return (Field) x;
    }

    private static Method resolveMethod181(long keyId) {
        int idx = decodeIndex(keyId);
        Object x = resolvedCache48[idx];
        if (x instanceof String) {
            String cn = classNames[idx];
            int ep = 0, sp = cn.indexOf('\b');
            Class<?> owner = resolveClass199(Long.parseLong(cn.substring(ep, sp), 36));
            ep = sp + 1;
            int nameEnd = cn.indexOf('\b', ep);
            String name = cn.substring(ep, nameEnd);
            Class ret = null;
            Class[] params = null;
            int paramCount = -1;
            sp = nameEnd;
            do {
                paramCount++;
            } while ((sp = cn.indexOf('\b', sp + 1)) > -1);
            params = new Class[paramCount - 1];
            ep = nameEnd + 1;
            // the last listed type is the return type, the ones before it the parameters
            for (int i = 0; i < paramCount; i++) {
                sp = cn.indexOf('\b', ep);
                ret = resolveClass199(Long.parseLong(cn.substring(ep, sp), 36));
                if (i < paramCount - 1) {
                    params[i] = ret;
                }
                ep = sp + 1;
            }

            Class clazz = owner;
            while (true) {
                Method method = findDeclaredMethod(clazz, name, ret, paramCount - 1, params);
                if (method != null) {
                    resolvedCache48[idx] = method;
                    return method;
                }
                String cname = clazz.getName();
                if (cname.equals("java." + "lang.Object"))
                    break;
                clazz = clazz.getSuperclass();
                if (clazz == null) {
                    clazz = resolveClass199(217088398398797L);
                    break;
                }
            }
            clazz = owner;
            while (true) {
                Class[] interfaces = clazz.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; i++) {
                        Method method = findMethodInInterfaces(interfaces[i], name, ret, paramCount - 1, params);
                        if (method != null) {
                            resolvedCache48[idx] = method;
                            return method;
                        }
                    }
                }
                String cname = clazz.getName();
                if (cname.equals("java." + "lang.Object")) {
                    break;
                }
                clazz = clazz.getSuperclass();
                if (clazz == null) {
                    clazz = resolveClass199(217088398398797L);
                }
            }
            StringBuffer sb = new StringBuffer();
            sb.append("NoSuchMethodException in ")
                .append(owner.getName())
                .append(' ')
                .append(ret.getName())
                .append(' ')
                .append(name)
                .append('(');
            for (int i = 0; i < paramCount - 1; i++) {
                sb.append(params[i].getName());
                if (i + 1 < paramCount - 1) {
                    sb.append(", ");
                }
            }
            sb.append(')');
            throw new RuntimeException(sb.toString());
        }
        return (Method) x;
    }

    private static Field findFieldInInterfaces(Class owner, String name, Class fieldType) {
        Field field = findDeclaredField(owner, name, fieldType);
        if (field != null) {
            return field;
        }
        Class[] interfaces = owner.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                field = findFieldInInterfaces(interfaces[i], name, fieldType);
                if (field != null) {
                    return field;
                }
            }
        }
        return null;
    }

    private static Method findMethodInInterfaces(Class owner, String name, Class ret, int paramCount, Class[] params) {
        Method method = findDeclaredMethod(owner, name, ret, paramCount, params);
        if (method != null) {
            return method;
        }
        Class[] interfaces = owner.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                method = findMethodInInterfaces(interfaces[i], name, ret, paramCount, params);
                if (method != null) {
                    return method;
                }
            }
        }
        return null;
    }


    private static final class CallLinkage {
        static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray<CallLinkage>(3);
        
        final Object value;
        final LinkageError error;

        CallLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallLinkage keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new CallLinkage(value, error));

            return cells.get(index);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object createSite(MethodHandle bootstrap, Object ... arguments) {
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
            } catch (java.lang.Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object createConstant(MethodHandle bootstrap, Object ... arguments) {
            try {
                if ((bootstrap.type().parameterCount() >= 2)
                        && (bootstrap.type().parameterType(0) == java.lang.invoke.MethodHandles.Lookup.class)) {

                    return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
                }
                throw new BootstrapMethodError();
            } catch (Error error) {
                throw error;
            } catch (java.lang.Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError toLinkageError(ReflectiveOperationException thrown) {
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

        static <T extends java.lang.Throwable> RuntimeException sneakyRethrow(java.lang.Throwable thrown)
                throws T {
            throw (T) thrown;
        }
    }

    private static String decodeSite(int id, long key) {
        CallLinkage site = CallLinkage.cells.get(0);
        if (site == null) {
            try {
                site = CallLinkage.keep(0, CallLinkage.createSite(
                        bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                site = CallLinkage.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) site.get()).getTarget().invokeExact(id, key);
        } catch (java.lang.Throwable thrown) {
            throw CallLinkage.sneakyRethrow(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallLinkage site = CallLinkage.cells.get(1);
        if (site == null) {
            try {
                site = CallLinkage.keep(1, MethodHandles.lookup().findStatic(
                        DynamicLinker33.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                site = CallLinkage.keep(1, null, CallLinkage.toLinkageError(error));
            } catch (LinkageError error) {
                site = CallLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) site.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType siteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static MethodHandle invokeHandle() {
        CallLinkage inv = CallLinkage.cells.get(2);
        if (inv == null) {
            try {
                inv = CallLinkage.keep(2, MethodHandles.lookup().findStatic(DynamicLinker33.class,
                        "", invokeType()), null);
            } catch (ReflectiveOperationException error) {
                inv = CallLinkage.keep(2, null, CallLinkage.toLinkageError(error));
            } catch (LinkageError error) {
                inv = CallLinkage.keep(2, null, error);
            }
        }
        return (MethodHandle) inv.get();
    }

    private static MethodType invokeType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
        return MethodType.methodType(Object.class, parameters);
    }
}
