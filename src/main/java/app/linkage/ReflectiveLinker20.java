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

public class ReflectiveLinker20 extends AbstractBridge {

    private final CallSiteHolder dispatcher = newVarargsBinding(linkSite(92, 337811036471573L), true, Integer.TYPE, new Class[0]);
    
    // Encoded entries, later replaced by the resolved Class, Field or Method
    private static final Object[] resolved = new Object[5];

    // Decoded form of each entry in resolved
    private static final String[] names = new String[5];

    public ReflectiveLinker20() {
        super(BridgeKind.INT_DISPATCH);
    }

    private static Field findDeclaredField(Class<?> owner, String name, Class<?> type) {
        for (Field field : owner.getDeclaredFields()) {
            if (!field.getName().equals(name) || field.getType() != type) continue;
            return field;
        }
        return null;
    }

    private static Method findDeclaredMethod(Class<?> owner, String name, Class<?> returnType, int count, Class<?>[] paramTypes) {
        for (Method method : owner.getDeclaredMethods()) {
            if (!method.getName().equals(name) || method.getReturnType() != returnType) continue;
            Class<?>[] params = method.getParameterTypes();
            if (params.length != count) continue;
            boolean matching = true;
            for (int i = 0; i < count; ++i) {
                if (params[i] == paramTypes[i]) continue;
                matching = false;
                break;
            }
            if (!matching) continue;
            return method;
        }
        return null;
    }

    // The first character of the site name selects the kind of handle: field getter/setter
    // (181, 235, static 112, 202), virtual (244), static (241) or special method call.
    private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite ms, String n, MethodType t, long v) {
        MethodHandle result;
        Field field;
        char k = n.charAt(0);
        Method method = null;
        field = null;
        try {
            if (k == 181 || k == 235 || k == 112 || k == 202) {
                field = ReflectiveLinker20.resolveField(v);
                Class<?> c = field.getDeclaringClass();
                String nm = field.getName();
                Class<?> ft = field.getType();
                result = k == 181 ? lookup.findGetter(c, nm, ft) : (k == 235 ? lookup.findSetter(c, nm, ft) : (k == 112 ? lookup.findStaticGetter(c, nm, ft) : lookup.findStaticSetter(c, nm, ft)));
            } else {
                method = ReflectiveLinker20.resolveMethod(v);
                Class<?> oc = method.getDeclaringClass();
                String mn = method.getName();
                MethodType mt = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                result = k == 244 ? lookup.findVirtual(oc, mn, mt) : (k == 241 ? lookup.findStatic(oc, mn, mt) : lookup.findSpecial(oc, mn, mt, oc));
            }
            return MethodHandles.dropArguments(result, t.parameterCount() - 1, Long.TYPE);
        }
        catch (Exception ex) {
            StringBuilder message = new StringBuilder();
            message.append(ex.getClass().getName()).append(" : ").append(field != null ? field.toString() : method != null ? method.toString() : " null ").append(" : ").append(ex.toString());
            throw new RuntimeException(message.toString());
        }
    }

    private static CallSite bootstrap(MethodHandles.Lookup lookup, String n, MethodType t) {
        MutableCallSite ms = new MutableCallSite(t);
        try {
            MethodHandle r = MethodHandles.insertArguments(ReflectiveLinker20.linkHandle().asCollector(Object[].class, t.parameterCount()), 0, lookup, ms, n, t);
            ms.setTarget(MethodHandles.explicitCastArguments(r, t));
        }
        catch (Exception e) {
            throw new RuntimeException("" + " : " + n + " : " + t.toString(), e);
        }
        return ms;
    }

    private static Object linkAndInvoke(MethodHandles.Lookup lookup, MutableCallSite ms, String n, MethodType t, Object[] args) {
        try {
            MethodHandle mh = ReflectiveLinker20.resolveHandle(lookup, ms, n, t, (Long)args[args.length - 1]);
            ms.setTarget(MethodHandles.explicitCastArguments(mh, t));
            return mh.asSpreader(Object[].class, args.length).invoke(args);
        }
        catch (Throwable t2) {
            throw ReflectiveLinker20.rethrow(t2);
        }
    }

    private int dispatch(Object value) {
        return this.dispatcher.invokeInt(value);
    }

    private static void initStrings() {
        resolved[0] = "";
        resolved[1] = Integer.TYPE;
        names[1] = "java/lang/Integer";
        resolved[2] = "";
        resolved[3] = "";
        resolved[4] = "";
    }

    // Returns the table index held in the key and decodes that entry on first use.
    private static int decodeIndex(long v) {
        int i = (int) (v >>> 46);
        if (names[i] != null) {
            return i;
        }
        Object sr = resolved[i];
        if (!(sr instanceof String)) {
            return i;
        }
        String s = (String)sr;
        int x = 0;
        int offs = switch ((int) (v >>> 42) & 0x3F) {
            case 0 -> 22;
            case 1 -> 48;
            case 2 -> 28;
            case 3 -> 9;
            case 4 -> 56;
            case 5 -> 35;
            case 6 -> 15;
            case 7 -> 31;
            case 8 -> 27;
            case 9 -> 41;
            case 10 -> 61;
            case 11 -> 42;
            case 12 -> 20;
            case 13 -> 46;
            case 14 -> 62;
            case 15 -> 17;
            case 16 -> 40;
            case 17 -> 53;
            case 18 -> 10;
            case 19 -> 19;
            case 20 -> 29;
            case 21 -> 37;
            case 22 -> 49;
            case 23 -> 24;
            case 24 -> 16;
            case 25 -> 57;
            case 26 -> 2;
            case 27 -> 63;
            case 28 -> 23;
            case 29 -> 38;
            case 30 -> 33;
            case 31 -> 5;
            case 32 -> 45;
            case 33 -> 6;
            case 34 -> 51;
            case 35 -> 59;
            case 36 -> 54;
            case 37 -> 26;
            case 38 -> 13;
            case 39 -> 52;
            case 40 -> 55;
            case 41 -> 21;
            case 42 -> 12;
            case 43 -> 34;
            case 44 -> 30;
            case 45 -> 58;
            case 46 -> 3;
            case 47 -> 43;
            case 48 -> 11;
            case 49 -> 0;
            case 50 -> 7;
            case 51 -> 36;
            case 52 -> 50;
            case 53 -> 25;
            case 54 -> 14;
            case 55 -> 32;
            case 56 -> 18;
            case 57 -> 8;
            case 58 -> 44;
            case 59 -> 1;
            case 60 -> 4;
            case 61 -> 60;
            case 62 -> 39;
            default -> 47;
        };
        int[] rr = new int[6];
        for (int j = 0; j < rr.length; ++j) {
            int m = (int)(v >>> 7 * (5 - j)) & 0x7F;
            if ((m -= offs) < 0) {
                m += 128;
            }
            int slot = j;
            rr[slot] = m;
        }
        char[] cr = s.toCharArray();
        for (int j2 = 0; j2 < cr.length; ++j2) {
            int k = rr[j2 % rr.length] & 0xFF;
            if (k == 0) break;
            cr[j2] = (char)(cr[j2] ^ k);
        }
        names[i] = new String(cr);
        return i;
    }

    private static Field resolveField(long v) {
        int i = ReflectiveLinker20.decodeIndex(v);
        Object cached = resolved[i];
        if (cached instanceof String) {
            Class<?> owner;
            String descriptor = names[i];
            int p1 = descriptor.indexOf(8);
            owner = ReflectiveLinker20.resolveClass(Long.parseLong(descriptor.substring(0, p1), 36));
            int p2 = descriptor.indexOf(8, (p1 += 1));
            String fieldName = descriptor.substring(p1, p2);
            Class<?> fieldType = ReflectiveLinker20.resolveClass(Long.parseLong(descriptor.substring(p2 + 1), 36));
            Class<?> cur = owner;
            while ((cached = ReflectiveLinker20.findDeclaredField(cur, fieldName, fieldType)) == null) {
                Class<?>[] ifaces = cur.getInterfaces();
                if (ifaces != null) {
                    for (int p = 0; p < ifaces.length; ++p) {
                        cached = ReflectiveLinker20.findFieldInInterfaces(ifaces[p], fieldName, fieldType);
                        if (cached != null) {
                            resolved[i] = cached;
                            return (Field)cached;
                        }
                    }
                }
                if (cur.getName().equals("java.lang.Object")) {
                    break;
                }
                if ((cur = cur.getSuperclass()) != null) continue;
                cur = ReflectiveLinker20.resolveClass(255827372830264L);
            }
            if (cached == null) {
                StringBuffer b = new StringBuffer();
                b.append("NoSuchFieldException in ").append(owner.getName()).append(' ');
                b.append(fieldType.getName()).append(' ').append(fieldName);
                throw new RuntimeException(b.toString());
            }
            resolved[i] = cached;
        }
        return (Field)cached;
    }

    private static Method resolveMethod(long v) {
        int i = ReflectiveLinker20.decodeIndex(v);
        Object cached = resolved[i];
        if (cached instanceof String) {
            String token;
            Method found;
            Class<?>[] ifaces;
            String descriptor = names[i];
            int p1 = descriptor.indexOf(8);
            Class<?> owner = ReflectiveLinker20.resolveClass(Long.parseLong(descriptor.substring(0, p1), 36));
            int p2 = descriptor.indexOf(8, ++p1);
            String methodName = descriptor.substring(p1, p2);
            // Counts the type entries after the name; the last one is the return type
            int n = -1;
            p1 = p2;
            do {
                ++n;
                ++p1;
            } while ((p1 = descriptor.indexOf(8, p1)) > -1);
            Class<?>[] paramTypes = new Class[n - 1];
            Class<?> returnType = null;

            for (int j = 0; j < n; ++j) {
                p1 = descriptor.indexOf(8, ++p2);
                token = descriptor.substring(p2, p1);
                returnType = ReflectiveLinker20.resolveClass(Long.parseLong(token, 36));
                if (j < paramTypes.length) {
                    paramTypes[j] = returnType;
                }
                p2 = p1;
            }

            Class<?> cur = owner;
            while ((found = ReflectiveLinker20.findDeclaredMethod(cur, methodName, returnType, paramTypes.length, paramTypes)) == null) {
                if (cur.getName().equals("java.lang.Object")) {
                    break;
                }
                if ((cur = cur.getSuperclass()) != null) continue;
                ReflectiveLinker20.resolveClass(255827372830264L);
                break;
            }
            if (found == null) {
                cur = owner;
                while (true) {
                    if ((ifaces = cur.getInterfaces()) != null) {
                        for (int j2 = 0; j2 < ifaces.length; ++j2) {
                            found = ReflectiveLinker20.findMethodInInterfaces(ifaces[j2], methodName, returnType, paramTypes.length, paramTypes);
                            if (found == null) continue;
                            resolved[i] = found;
                            return found;
                        }
                    }
                    if (cur.getName().equals("java.lang.Object")) {
                        break;
                    }
                    cur = cur.getSuperclass();
                    if (cur != null) continue;
                    cur = ReflectiveLinker20.resolveClass(255827372830264L);
                }
            } else {
                resolved[i] = found;
                return found;
            }
            StringBuffer b = new StringBuffer();
            b.append("NoSuchMethodException in ").append(owner.getName()).append(' ');
            b.append(returnType.getName()).append(' ').append(methodName).append('(');
            for (int j3 = 0; j3 < paramTypes.length; ++j3) {
                b.append(paramTypes[j3].getName());
                if (j3 + 1 >= paramTypes.length) continue;
                b.append(", ");
            }
            b.append(')');
            token = b.toString();
            throw new RuntimeException(token);
        }
        return (Method)cached;
    }

    private static Method findMethodInInterfaces(Class<?> owner, String name, Class<?> returnType, int count, Class<?>[] paramTypes) {
        Method found = ReflectiveLinker20.findDeclaredMethod(owner, name, returnType, count, paramTypes);
        if (found != null) {
            return found;
        }
        Class[] ifaces = owner.getInterfaces();
        if (ifaces != null) {
            for (int i = 0; i < ifaces.length; ++i) {
                found = ReflectiveLinker20.findMethodInInterfaces(ifaces[i], name, returnType, count, paramTypes);
                if (found == null) continue;
                return found;
            }
        }
        return null;
    }

    private static Field findFieldInInterfaces(Class<?> owner, String name, Class<?> type) {
        Field found = ReflectiveLinker20.findDeclaredField(owner, name, type);
        if (found != null) {
            return found;
        }
        Object[] ifaces = owner.getInterfaces();
        if (ifaces != null) {
            for (int i = 0; i < ifaces.length; ++i) {
                found = ReflectiveLinker20.findFieldInInterfaces((Class<?>)ifaces[i], name, type);
                if (found == null) continue;
                return found;
            }
        }
        return null;
    }

    static int invokeDispatch(ReflectiveLinker20 q, Object value) {
        return q.dispatch(value);
    }

    private static Class resolveClass(long v) {
        int i = ReflectiveLinker20.decodeIndex(v);
        Object cached = resolved[i];
        try {
            if (cached instanceof String) {
                Class<?> loaded = Class.forName(names[i]);
                resolved[i] = loaded;
                return loaded;
            }
        }
        catch (Exception ex) {
            throw new RuntimeException(ex.toString());
        }
        return (Class)cached;
    }

    private static String linkSite(int index, long key) {
        String string;
        Linkage linkage = Linkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(0, Linkage.site(ReflectiveLinker20.bootstrapHandle(), MethodHandles.lookup(), "", ReflectiveLinker20.siteType()), null);
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(0, null, linkageError);
            }
        }
        try {
            string = (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
        return string;
    }

    private static MethodHandle bootstrapHandle() {
        Linkage linkage = Linkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(ReflectiveLinker20.class, "", ReflectiveLinker20.bootstrapType()), null);
            }
            catch (ReflectiveOperationException reflectiveOperationException) {
                linkage = Linkage.keep(1, null, Linkage.failure(reflectiveOperationException));
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(1, null, linkageError);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType bootstrapType() {
        Class[] classArray = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, classArray);
    }

    private static MethodType siteType() {
        Class[] classArray = new Class[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, classArray);
    }

    private static MethodHandle linkHandle() {
        Linkage linkage = Linkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(2, MethodHandles.lookup().findStatic(ReflectiveLinker20.class, "", ReflectiveLinker20.linkType()), null);
            }
            catch (ReflectiveOperationException reflectiveOperationException) {
                linkage = Linkage.keep(2, null, Linkage.failure(reflectiveOperationException));
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(2, null, linkageError);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType linkType() {
        Class[] classArray = new Class[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
        return MethodType.methodType(Object.class, classArray);
    }

    private static final class Linkage {

        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray(3);

        final Object value;

        final LinkageError error;

        Linkage(Object object, LinkageError linkageError) {
            this.value = object;
            this.error = linkageError;
        }

        static Linkage keep(int n, Object object, LinkageError linkageError) {
            cells.compareAndSet(n, null, new Linkage(object, linkageError));
            return (Linkage) cells.get(n);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object site(MethodHandle methodHandle, Object ... objectArray) {
            try {
                Object object = methodHandle.invokeWithArguments(objectArray);
                if (!(object instanceof CallSite)) {
                    throw new ClassCastException();
                }
                CallSite callSite = (CallSite) object;
                if (!callSite.getTarget().type().equals(objectArray[2])) {
                    throw new WrongMethodTypeException();
                }
                return callSite;
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle methodHandle, Object ... objectArray) {
            try {
                if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class) objectArray[2]).invoke(methodHandle.invokeWithArguments(objectArray));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static LinkageError failure(ReflectiveOperationException reflectiveOperationException) {
            if (reflectiveOperationException.getCause() instanceof LinkageError) {
                return (LinkageError) reflectiveOperationException.getCause();
            }
            LinkageError linkageError = new IncompatibleClassChangeError(reflectiveOperationException.getMessage());
            if (reflectiveOperationException instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(reflectiveOperationException.getMessage());
            }
            linkageError.initCause(reflectiveOperationException.getCause() == null ? reflectiveOperationException : reflectiveOperationException.getCause());
            return linkageError;
        }

        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    static {
        ReflectiveLinker20.initStrings();
    }
}
