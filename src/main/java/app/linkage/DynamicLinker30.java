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

public class DynamicLinker30 extends AbstractBridge {
    private CallSiteHolder stringDecoder;
    private CallSiteHolder intDecoder;
    private static final Object[] resolved = new Object[5];
    private static final String[] strings = new String[5];

    public DynamicLinker30() {
        super(Constants.DYNAMIC_LINKER);

        stringDecoder = newVarargsBinding(stringSite0(159, 306141144384136l), true, String.class, new Class[0]);
        intDecoder = newVarargsBinding(stringSite1(160, 306141144384136l), true, Integer.TYPE, new Class[0]);
    }

    private static Method findDeclaredMethod(Class cls, String name,
            Class returnType, int arity, Class[] paramTypes) {
        Method[] methods = cls.getDeclaredMethods();

        for (int i=0; i<methods.length; i++) {
            Method m = methods[i];

            if (!m.getName().equals(name) ||
                m.getReturnType() != returnType) {

                continue;
            }

            Class[] types = m.getParameterTypes();

            if (types.length != arity) {
                continue;
            }

            boolean match = true;
            for (int j=0; j<arity; j++) {
                if (types[j] != paramTypes[j]) {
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

    private static Field findDeclaredField(Class cls, String name, Class type) {
        Field[] fields = cls.getDeclaredFields();

        for (int i=0; i<fields.length; i++) {
            Field f = fields[i];

            if (!f.getName().equals(name) ||
                f.getType() != type) {

                continue;
            }

            return f;
        }

        return null;
    }

    private int decodeInt(Object obj) {
        return intDecoder.invokeInt(obj);
    }

    private static Object invokeLinked15(MethodHandles.Lookup lookup,
            MutableCallSite callsite, String descriptor,
            MethodType methodType, Object[] args) {

        try {
            long linkerToken = (Long) args[args.length - 1];
            MethodHandle mh = resolveHandle174(lookup, callsite, descriptor, methodType, linkerToken);
            MethodHandle result = MethodHandles.explicitCastArguments(mh, methodType);
            callsite.setTarget(result);
            Class arrayType = Object[].class;
            int arrayLength = args.length;
            MethodHandle spreader = mh.asSpreader(arrayType, arrayLength);
            return (Object)spreader.invoke(args);
        } catch (Throwable cause) {
            throw rethrowUnchecked(cause);
        }
    }

    private static CallSite createCallSite(MethodHandles.Lookup lookup,
            String descriptor, MethodType methodType) {
        MutableCallSite callsite = new MutableCallSite(methodType);
        try {
            MethodHandle target = invokeLinkedHandle();
            int arity = methodType.parameterCount();
            target = target.asCollector(Object[].class, arity);
            target = MethodHandles.insertArguments(target, 0, lookup, callsite, descriptor, methodType);
            target = MethodHandles.explicitCastArguments(target, methodType);
            callsite.setTarget(target);
        } catch (Exception e) {
            String errorMessage = "" + " : " + descriptor + " : " + methodType.toString();
            throw new RuntimeException(errorMessage, e);
        }
        return callsite;
    }

    private String decodeString(Object obj) {
        return (String) stringDecoder.invokeGeneric(obj, new Object[0]);
    }

    private static MethodHandle resolveHandle174(MethodHandles.Lookup lookup,
            MutableCallSite callsite, String descriptor,
            MethodType methodType, long linkerToken) {

        MethodHandle result = null;
        Field field = null;
        Method method = null;

        try {
            int kind = descriptor.charAt(0);
            if (kind == 245 || kind == 78 ||
                kind == 229 || kind == 200) {

                field = resolveField185(linkerToken);

                MethodHandle mh;

                Class definingClass = field.getDeclaringClass();
                String name = field.getName();
                Class returnType = field.getType();

                if (kind == 245) {
                    mh = lookup.findGetter(definingClass, name, returnType);
                } else if (kind == 78) {
                    mh = lookup.findSetter(definingClass, name, returnType);
                } else if (kind == 229) {
                    mh = lookup.findStaticGetter(definingClass, name, returnType);
                } else {
                    mh = lookup.findStaticSetter(definingClass, name, returnType);
                }

                result = mh;
            } else {
                method = resolveMethod165(linkerToken);

                MethodHandle mh;

                Class definingClass = method.getDeclaringClass();
                String name = method.getName();
                Class returnType = method.getReturnType();
                Class[] paramTypes = method.getParameterTypes();
                MethodType signature = MethodType.methodType(returnType, paramTypes);

                if (kind == 89) {
                    mh = lookup.findVirtual(definingClass, name, signature);
                } else if (kind == 197) {
                    mh = lookup.findStatic(definingClass, name, signature);
                } else {
                    mh = lookup.findSpecial(definingClass, name, signature, definingClass);
                }

                result = mh;
            }

            int mode = methodType.parameterCount() - 1;
            result = MethodHandles.dropArguments(result, mode, Long.TYPE);
        } catch (Exception e) {
            StringBuilder sb = new StringBuilder();
            sb.append(e.getClass().getName())
              .append(" : ")
              .append((field != null ? field.toString() :
                      (method != null ? method.toString() : " null ")))
              .append(" : ")
              .append(e.toString());
            throw new RuntimeException(sb.toString());
        }
        return result;
    }

    static int decodeIntFor(DynamicLinker30 bridge, Object obj) {
        return bridge.decodeInt(obj);
    }

    private static void initStrings() {
        Object[] objs = resolved;
        objs[0] = "";
        objs[1] = Integer.TYPE;
        ((String[])strings)[1] = "java/lang/Integer";
        objs[2] = ""; objs[3] = ""; objs[4] = "";
    }

    static {
        initStrings();
    }

    static String decodeStringFor(DynamicLinker30 bridge, Object obj) {
        return bridge.decodeString(obj);
    }

    // Decodes the entry picked by the token's top bits once, keyed by its lower bits.
    private static int decryptEntry(long token) {
        int index = (int)(token >>> 46);
        if (strings[index] != null) {
            return index;
        }
        Object obj = resolved[index];
        if (obj instanceof String) {
            int key = 0;
            key = (int)((token >>> 42) & 63l);
            switch (key) {
                case 27: {
                    key = 45;
                    break;
                }
                case 28: {
                    key = 21;
                    break;
                }
                case 29: {
                    key = 41;
                    break;
                }
                case 25: {
                    key = 60;
                    break;
                }
                case 26: {
                    key = 59;
                    break;
                }
                case 23: {
                    key = 16;
                    break;
                }
                case 24: {
                    key = 53;
                    break;
                }
                case 30: {
                    key = 1;
                    break;
                }
                case 21: {
                    key = 52;
                    break;
                }
                case 22: {
                    key = 23;
                    break;
                }
                case 19: {
                    key = 9;
                    break;
                }
                case 20: {
                    key = 6;
                    break;
                }
                case 17: {
                    key = 63;
                    break;
                }
                case 18: {
                    key = 29;
                    break;
                }
                case 15: {
                    key = 4;
                    break;
                }
                case 16: {
                    key = 20;
                    break;
                }
                case 13: {
                    key = 38;
                    break;
                }
                case 14: {
                    key = 25;
                    break;
                }
                case 11: {
                    key = 50;
                    break;
                }
                case 12: {
                    key = 11;
                    break;
                }
                case 9: {
                    key = 26;
                    break;
                }
                case 10: {
                    key = 2;
                    break;
                }
                case 7: {
                    key = 42;
                    break;
                }
                case 8: {
                    key = 43;
                    break;
                }
                case 5: {
                    key = 44;
                    break;
                }
                case 6: {
                    key = 22;
                    break;
                }
                case 3: {
                    key = 55;
                    break;
                }
                case 4: {
                    key = 13;
                    break;
                }
                case 1: {
                    key = 37;
                    break;
                }
                case 41: {
                    key = 33;
                    break;
                }
                case 42: {
                    key = 28;
                    break;
                }
                case 43: {
                    key = 32;
                    break;
                }
                case 44: {
                    key = 35;
                    break;
                }
                case 45: {
                    key = 46;
                    break;
                }
                case 46: {
                    key = 5;
                    break;
                }
                case 47: {
                    key = 17;
                    break;
                }
                case 48: {
                    key = 27;
                    break;
                }
                case 49: {
                    key = 57;
                    break;
                }
                case 50: {
                    key = 58;
                    break;
                }
                case 51: {
                    key = 47;
                    break;
                }
                case 52: {
                    key = 24;
                    break;
                }
                case 53: {
                    key = 56;
                    break;
                }
                case 54: {
                    key = 54;
                    break;
                }
                case 55: {
                    key = 19;
                    break;
                }
                case 56: {
                    key = 14;
                    break;
                }
                case 57: {
                    key = 10;
                    break;
                }
                case 58: {
                    key = 0;
                    break;
                }
                case 59: {
                    key = 34;
                    break;
                }
                case 60: {
                    key = 3;
                    break;
                }
                case 61: {
                    key = 61;
                    break;
                }
                case 62: {
                    key = 40;
                    break;
                }
                case 31: {
                    key = 18;
                    break;
                }
                case 0: {
                    key = 15;
                    break;
                }
                case 32: {
                    key = 12;
                    break;
                }
                case 34: {
                    key = 31;
                    break;
                }
                case 35: {
                    key = 30;
                    break;
                }
                case 36: {
                    key = 51;
                    break;
                }
                case 37: {
                    key = 39;
                    break;
                }
                case 38: {
                    key = 8;
                    break;
                }
                case 2: {
                    key = 48;
                    break;
                }
                case 39: {
                    key = 62;
                    break;
                }
                case 40: {
                    key = 7;
                    break;
                }
                case 33: {
                    key = 49;
                    break;
                }
                default: {
                    key = 36;
                }
            }
            int[] keys = new int[6];
            for (int i=0; i<6; i++) {
                int v = (int)((token >>> (7 * (5 - i))) & 127l) - key;
                if (v < 0) {
                    v += 128;
                }
                keys[i] = v;
            }
            String s = (String)obj;
            char[] chars = s.toCharArray();
            for (int i=0; i<chars.length; i++) {
                key = keys[i % keys.length];
                if (key == 0) {
                    break;
                }
                chars[i] ^= key;
            }
            strings[index] = new String(chars);
        }

        return index;
    }

    private static Field resolveField185(long linkerToken) {
        int index = decryptEntry(linkerToken);
        Object obj = resolved[index];
        if (obj instanceof String) {
            String str = strings[index];
            int startsAt = 0;
            int endsAt = str.indexOf('\b', startsAt);
            long token = Long.parseLong(str.substring(startsAt, endsAt), 36);
            Class definingClass = resolveClass184(token);
            startsAt = endsAt + 1;
            endsAt = str.indexOf('\b', startsAt);
            String name = str.substring(startsAt, endsAt);
            startsAt = endsAt + 1;
            token = Long.parseLong(str.substring(startsAt), 36);
            Class returnType = resolveClass184(token);

            Class cls = definingClass;
            while (true) {
                Field f = findDeclaredField(cls, name, returnType);
                if (f != null) {
                    resolved[index] = f;
                    return f;
                }

                Class[] refs = cls.getInterfaces();

                if (refs != null) {
                    for (int i=0; i<refs.length; i++) {
                        Class c = refs[i];

                        f = findInheritedField(c, name, returnType);
                        if (f != null) {
                            resolved[index] = f;
                            return f;
                        }
                    }
                }

                if (cls.getName().equals("java.lang.Object")) {
                    break;
                }

                cls = cls.getSuperclass();
                if (cls == null) {
                    // Interfaces and primitives have no superclass
                    cls = resolveClass184(223808267517094l);
                }
            }

            StringBuffer sb = new StringBuffer();
            sb.append("NoSuchFieldException")
                .append(" in ")
                .append(definingClass.getName())
                .append(' ')
                .append(returnType.getName())
                .append(' ')
                .append(name);
            throw new RuntimeException(sb.toString());
        } else {
            return (Field)obj;
        }
    }

    private static Method resolveMethod165(long linkerToken) {
        int index = decryptEntry(linkerToken);
        Object obj = resolved[index];
        if (obj instanceof String) {
            String str = strings[index];
            int startsAt = 0;
            int endsAt = str.indexOf('\b', startsAt);
            long token = Long.parseLong(str.substring(startsAt, endsAt), 36);
            Class definingClass = resolveClass184(token);
            startsAt = endsAt + 1;
            endsAt = str.indexOf('\b', startsAt);
            String name = str.substring(startsAt, endsAt);

            int count = -1;
            int index2 = endsAt;
            do {
                count++;
                index2++;
            } while ((index2 = str.indexOf('\b', index2)) > -1);

            int paramCount = (count - 1);
            Class[] paramTypes = new Class[paramCount];
            Class returnType = null;

            startsAt = endsAt + 1;
            for (int i=0; i<count; i++) {
                endsAt = str.indexOf('\b', startsAt);
                token = Long.parseLong(str.substring(startsAt, endsAt), 36);
                returnType = resolveClass184(token);

                if (i < paramCount) {
                    paramTypes[i] = returnType;
                }

                startsAt = endsAt + 1;
            }

            Class cls;

            // Search class hierarchy
            cls = definingClass;
            while (true) {
                Method m = findDeclaredMethod(cls, name, returnType, paramCount, paramTypes);
                if (m != null) {
                    resolved[index] = m;
                    return m;
                }

                if (cls.getName().equals("java.lang.Object")) {
                    break;
                }

                cls = cls.getSuperclass();
                if (cls == null) {
                    // Interfaces and primitives have no superclass
                    cls = resolveClass184(223808267517094l);
                    break;
                }
            }

            // Search interface hierarchy
            cls = definingClass;
            while (true) {
                Class[] refs = cls.getInterfaces();

                if (refs != null) {
                    for (int i=0; i<refs.length; i++) {
                        Class c = refs[i];

                        Method m = findInheritedMethod(c, name, returnType, paramCount, paramTypes);
                        if (m != null) {
                            resolved[index] = m;
                            return m;
                        }
                    }
                }

                if (cls.getName().equals("java.lang.Object")) {
                    break;
                }

                cls = cls.getSuperclass();
                if (cls == null) {
                    // Interfaces and primitives have no superclass
                    cls = resolveClass184(223808267517094l);
                }
            }

            StringBuffer sb = new StringBuffer();
            sb.append("NoSuchMethodException")
              .append(" in ")
              .append(definingClass.getName())
              .append(' ')
              .append(returnType.getName())
              .append(' ')
              .append(name)
              .append('(');

            for (int i=0; i<paramCount; i++) {
                sb.append(paramTypes[i].getName());
                if ((i+1) < paramCount) {
                    sb.append(", ");
                }
            }

            sb.append(')');

            throw new RuntimeException(sb.toString());
        } else {
            return (Method)obj;
        }
    }

    private static Field findInheritedField(Class cls, String name, Class type) {
        Field result = findDeclaredField(cls, name, type);
        if (result != null) {
            return result;
        }

        Class[] refs = cls.getInterfaces();

        if (refs != null) {
            for (int i=0; i<refs.length; i++) {
                Class c = refs[i];

                Field f = findInheritedField(c, name, type);
                if (f != null) {
                    return f;
                }
            }
        }

        return null;
    }

    private static Method findInheritedMethod(Class cls, String name,
            Class returnType, int count, Class[] paramTypes) {

        Method m;

        m = findDeclaredMethod(cls, name, returnType, count, paramTypes);

        if (m != null) {
            return m;
        }

        Class[] refs = cls.getInterfaces();

        if (refs != null) {
            for (int i=0; i<refs.length; i++) {
                Class c = refs[i];

                m = findInheritedMethod(c, name, returnType, count, paramTypes);

                if (m != null) {
                    return m;
                }
            }
        }

        return null;
    }

    private static Class resolveClass184(long linkerToken) {
        Class result = null;
        int index = decryptEntry(linkerToken);
        Object obj = resolved[index];
        try {
            if (obj instanceof String) {
                Class cls = Class.forName(strings[index]);
                result = cls;
                resolved[index] = result;
                return result;
            }
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
        result = (Class)obj;
        return result;
    }

    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable throwable) throws T {
        throw (T)throwable;
    }

    // Lazily linked call sites and method handles, cached per slot.

    private static final class CallSiteCell {
        static final AtomicReferenceArray<CallSiteCell> cells = new AtomicReferenceArray<>(4);

        final Object value;
        final LinkageError error;

        CallSiteCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteCell keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new CallSiteCell(value, error));
            return cells.get(index);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);

                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }

                if (!(((CallSite) result).getTarget().type().equals(args[2]))) {
                    throw new WrongMethodTypeException();
                }

                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }

                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException failure) {
            if (failure.getCause() instanceof LinkageError) {
                return (LinkageError) failure.getCause();
            }

            LinkageError error = new IncompatibleClassChangeError(failure.getMessage());

            if (failure instanceof IllegalAccessException) {
                error = new IllegalAccessError(failure.getMessage());
            }

            if (failure instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(failure.getMessage());
            }

            if (failure instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(failure.getMessage());
            }

            error.initCause(failure.getCause() == null ? failure : failure.getCause());

            return error;
        }

        static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable cause) throws T {
            throw (T) cause;
        }
    }

    private static String stringSite0(int index, long seed) {
        CallSiteCell cell = CallSiteCell.cells.get(0);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(0, CallSiteCell.site(createCallSiteHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(0, null, e);
            }
        }

        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable cause) {
            throw CallSiteCell.rethrowUnchecked(cause);
        }
    }

    private static MethodHandle createCallSiteHandle() {
        CallSiteCell cell = CallSiteCell.cells.get(1);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(1, MethodHandles.lookup().findStatic(DynamicLinker30.class, "", createCallSiteType()), null);
            } catch (ReflectiveOperationException e) {
                cell = CallSiteCell.keep(1, null, CallSiteCell.failure(e));
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(1, null, e);
            }
        }

        return (MethodHandle) cell.get();
    }

    private static MethodType createCallSiteType() {
        return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class);
    }

    private static MethodType stringSiteType() {
        return MethodType.methodType(String.class, int.class, long.class);
    }

    private static String stringSite1(int index, long seed) {
        CallSiteCell cell = CallSiteCell.cells.get(2);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(2, CallSiteCell.site(createCallSiteHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(2, null, e);
            }
        }

        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable cause) {
            throw CallSiteCell.rethrowUnchecked(cause);
        }
    }

    private static MethodHandle invokeLinkedHandle() {
        CallSiteCell cell = CallSiteCell.cells.get(3);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(3, MethodHandles.lookup().findStatic(DynamicLinker30.class, "", invokeLinkedType()), null);
            } catch (ReflectiveOperationException e) {
                cell = CallSiteCell.keep(3, null, CallSiteCell.failure(e));
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(3, null, e);
            }
        }

        return (MethodHandle) cell.get();
    }

    private static MethodType invokeLinkedType() {
        return MethodType.methodType(Object.class, MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class);
    }
}
