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

public class MethodHandleBridge7 extends AbstractBridge {
private final Accessor2 valueSite;

    private static int selector;


    private static final class CallSiteLink {
        static final AtomicReferenceArray<CallSiteLink> cells = new AtomicReferenceArray<>(3);
        final Object value;
        final LinkageError error;
        CallSiteLink(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }
        static CallSiteLink keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallSiteLink(value, error));
            return cells.get(cell);
        }
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object object = bootstrap.invokeWithArguments(args);
                if (!(object instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) object).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return object;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }
        static LinkageError failure(ReflectiveOperationException exception) {
            if (exception.getCause() instanceof LinkageError) {
                return (LinkageError) exception.getCause();
            }
            LinkageError e = new IncompatibleClassChangeError(exception.getMessage());
            if (exception instanceof IllegalAccessException) {
                e = new IllegalAccessError(exception.getMessage());
            }
            if (exception instanceof NoSuchMethodException) {
                e = new NoSuchMethodError(exception.getMessage());
            }
            if (exception instanceof NoSuchFieldException) {
                e = new NoSuchFieldError(exception.getMessage());
            }
            e.initCause(exception.getCause() == null ? exception : exception.getCause());
            return e;
        }
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }

    private static final Object[] cache = new Object[5];
    private static final String[] names = new String[5];
    static {
        initTables();
        if (checkSelector() != 0)
            setSelector(82);
    }

    public MethodHandleBridge7() {
        super(Constants.BRIDGE_TYPE);
        valueSite = newTypedBinding(decodeString(2292, 316796188767276L), false, float.class);
    }

    static float readValue(MethodHandleBridge7 bridge) {
        return bridge.readFloat();
    }

    private float readFloat() {
        return valueSite.getFloat(null);
    }

    private static CallSite bootstrapCallSite(MethodHandles.Lookup lookup, String name, MethodType type) {
        MutableCallSite callSite = new MutableCallSite(type);
        try {
            MethodHandle target = invokeHandle();
            target = target.asCollector(Object[].class, type.parameterCount());
            target = MethodHandles.insertArguments(target, 0, lookup, callSite, name, type);
            target = MethodHandles.explicitCastArguments(target, type);
            callSite.setTarget(target);
            return callSite;
        } catch (Exception e) {
            throw new RuntimeException("" + " : " + name + " : " + type.toString(), e);
        }
    }

    private static Object invokeLinked(MethodHandles.Lookup lookup, MutableCallSite callSite, String name, MethodType type, Object[] args) {
        try {
            long cacheKey = ((Long) args[args.length - 1]).longValue();
            MethodHandle target = MethodHandleBridge7.resolveHandle(lookup, callSite, name, type, cacheKey);
            MethodHandle castTarget = MethodHandles.explicitCastArguments(target, type);
            callSite.setTarget(castTarget);
            MethodHandle spreader = target.asSpreader(Object[].class, args.length);
            return spreader.invoke(args);
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    public static void setSelector(int selector) {
        MethodHandleBridge7.selector = selector;
    }

    public static int getSelector() {
        return selector;
    }

    private static MethodType invokeType() {
        return MethodType.methodType(Object.class, MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class);
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteLink link = CallSiteLink.cells.get(1);
        if (link == null) {
            try {
                link = CallSiteLink.keep(1, MethodHandles.lookup().findStatic(MethodHandleBridge7.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                link = CallSiteLink.keep(1, null, CallSiteLink.failure(e));
            } catch (LinkageError e) {
                link = CallSiteLink.keep(1, null, e);
            }
        }
        return (MethodHandle) link.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(java.lang.invoke.CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class);
    }

    private static String decodeString(int id, long key) {
        CallSiteLink linkage = CallSiteLink.cells.get(0);
        if (linkage == null) {
            try {
                linkage = CallSiteLink.keep(0, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError e) {
                linkage = CallSiteLink.keep(0, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(id, key);
        } catch (Throwable throwable) {
            throw CallSiteLink.pass(throwable);
        }
    }

    private static MethodType decodeType() {
        return MethodType.methodType(String.class, int.class, long.class);
    }

    // Unmasks the encoded entry selected by the key into names and returns its slot.
    private static int decodeCacheIndex(long key) {
        char c;
        int index = (int) (key >>> 46);
        if (names[index] != null) {
            return index;
        }
        Object entry = cache[index];
        if (!(entry instanceof String)) {
            return index;
        }
        int variant = (int) (key >>> 42 & 0x3FL);
        switch (variant) {
            case 0: {
                c = '4';
                break;
            }
            case 1: {
                c = '\f';
                break;
            }
            case 2: {
                c = '9';
                break;
            }
            case 3: {
                c = '\u001d';
                break;
            }
            case 4: {
                c = '\u001c';
                break;
            }
            case 5: {
                c = '\u0014';
                break;
            }
            case 6: {
                c = '=';
                break;
            }
            case 7: {
                c = '\u0019';
                break;
            }
            case 8: {
                c = '\r';
                break;
            }
            case 9: {
                c = '\u0000';
                break;
            }
            case 10: {
                c = ',';
                break;
            }
            case 11: {
                c = '\u0003';
                break;
            }
            case 12: {
                c = '\u0002';
                break;
            }
            case 13: {
                c = '0';
                break;
            }
            case 14: {
                c = ':';
                break;
            }
            case 15: {
                c = '\u0013';
                break;
            }
            case 16: {
                c = ' ';
                break;
            }
            case 17: {
                c = '\u000b';
                break;
            }
            case 18: {
                c = '5';
                break;
            }
            case 19: {
                c = '\u001b';
                break;
            }
            case 20: {
                c = '-';
                break;
            }
            case 21: {
                c = '?';
                break;
            }
            case 22: {
                c = '\u000e';
                break;
            }
            case 23: {
                c = '.';
                break;
            }
            case 24: {
                c = '\u000f';
                break;
            }
            case 25: {
                c = '$';
                break;
            }
            case 26: {
                c = '\t';
                break;
            }
            case 27: {
                c = '3';
                break;
            }
            case 28: {
                c = '8';
                break;
            }
            case 29: {
                c = '/';
                break;
            }
            case 30: {
                c = '\u0018';
                break;
            }
            case 31: {
                c = '\u001f';
                break;
            }
            case 32: {
                c = '<';
                break;
            }
            case 33: {
                c = '\u0005';
                break;
            }
            case 34: {
                c = '!';
                break;
            }
            case 35: {
                c = '6';
                break;
            }
            case 36: {
                c = '\u0007';
                break;
            }
            case 37: {
                c = '*';
                break;
            }
            case 38: {
                c = '\u0010';
                break;
            }
            case 39: {
                c = '>';
                break;
            }
            case 40: {
                c = '\u0001';
                break;
            }
            case 41: {
                c = '\b';
                break;
            }
            case 42: {
                c = '\"';
                break;
            }
            case 43: {
                c = '\u0017';
                break;
            }
            case 44: {
                c = '2';
                break;
            }
            case 45: {
                c = '\u001e';
                break;
            }
            case 46: {
                c = '\u001a';
                break;
            }
            case 47: {
                c = '\u0004';
                break;
            }
            case 48: {
                c = '7';
                break;
            }
            case 49: {
                c = '\u0006';
                break;
            }
            case 50: {
                c = '(';
                break;
            }
            case 51: {
                c = '%';
                break;
            }
            case 52: {
                c = '+';
                break;
            }
            case 53: {
                c = '\n';
                break;
            }
            case 54: {
                c = '\u0011';
                break;
            }
            case 55: {
                c = '\u0016';
                break;
            }
            case 56: {
                c = '1';
                break;
            }
            case 57: {
                c = '#';
                break;
            }
            case 58: {
                c = '\'';
                break;
            }
            case 59: {
                c = '&';
                break;
            }
            case 60: {
                c = '\u0012';
                break;
            }
            case 61: {
                c = ')';
                break;
            }
            case 62: {
                c = ';';
                break;
            }
            default: {
                c = '\u0015';
            }
        }
        int[] mask = new int[6];
        for (int part = 0; part < 6; part++) {
            int value = (int) (key >>> (5 - part) * 7 & 0x7FL) - c;
            if (value < 0) {
                value += 128;
            }
            mask[part] = value;
        }
        char[] chars = ((String) entry).toCharArray();
        for (int pos = 0; pos < chars.length; pos++) {
            int value = mask[pos % mask.length];
            if (value == 0) {
                break;
            }
            chars[pos] = (char) (chars[pos] ^ value);
        }
        names[index] = new String(chars);
        return index;
    }

    private static Field resolveField(long key) {
        int index = MethodHandleBridge7.decodeCacheIndex(key);
        Object entry = cache[index];
        if (!(entry instanceof String)) {
            return (Field) entry;
        }
        String spec = names[index];
        int end = spec.indexOf(8);
        Class<?> owner = MethodHandleBridge7.resolveClass(Long.parseLong(spec.substring(0, end), 36));
        int start = end + 1;
        end = spec.indexOf(8, start);
        String fieldName = spec.substring(start, end);
        start = end + 1;
        Class<?> fieldType = MethodHandleBridge7.resolveClass(Long.parseLong(spec.substring(start), 36));
        Class<?> current = owner;
        while (true) {
            Field field = MethodHandleBridge7.findDeclaredField(current, fieldName, fieldType);
            if (field != null) {
                cache[index] = field;
                return field;
            }
            Class<?>[] interfaces = current.getInterfaces();
            if (interfaces != null) {
                int i = 0;
                while (i < interfaces.length) {
                    Field inherited = MethodHandleBridge7.findField(interfaces[i], fieldName, fieldType);
                    if (inherited != null) {
                        cache[index] = inherited;
                        return inherited;
                    }
                    ++i;
                }
            }
            if (current.getName().equals("java.lang.Object")) {
                String message = "NoSuchFieldException in " + owner.getName() + ' ' + fieldType.getName() + ' ' + fieldName;
                throw new RuntimeException(message);
            }
            current = current.getSuperclass();
            if (current == null) {
                current = MethodHandleBridge7.resolveClass(236838173906754L);
            }
        }
    }

    private static void initTables() {
        MethodHandleBridge7.cache[0] = "";
        MethodHandleBridge7.cache[1] = Integer.TYPE;
        names[1] = "java/lang/Integer";
        MethodHandleBridge7.cache[2] = "";
        MethodHandleBridge7.cache[3] = "";
        MethodHandleBridge7.cache[4] = "";
    }

    private static Class resolveClass(long key) {
        int index = MethodHandleBridge7.decodeCacheIndex(key);
        Object entry = cache[index];
        try {
            if (entry instanceof String) {
                Class<?> resolved = Class.forName(names[index]);
                cache[index] = resolved;
                return resolved;
            }
        } catch (Exception exception) {
            throw new RuntimeException(exception.toString());
        }
        return (Class) entry;
    }

    private static Field findField(Class cls, String name, Class type) {
        Field field = MethodHandleBridge7.findDeclaredField(cls, name, type);
        if (field != null) {
            return field;
        }
        Class<?>[] interfaces = cls.getInterfaces();
        if (interfaces != null) {
            int i = 0;
            while (i < interfaces.length) {
                field = MethodHandleBridge7.findField(interfaces[i], name, type);
                if (field != null) {
                    return field;
                }
                ++i;
            }
        }
        return null;
    }

    private static Method resolveMethod(long key) {
        int index = MethodHandleBridge7.decodeCacheIndex(key);
        Object entry = cache[index];
        if (!(entry instanceof String)) {
            return (Method) entry;
        }
        String spec = names[index];
        int end = spec.indexOf('\b');
        Class<?> owner = MethodHandleBridge7.resolveClass(Long.parseLong(spec.substring(0, end), 36));
        int start = end + 1;
        int nameEnd = spec.indexOf('\b', start);
        String methodName = spec.substring(start, nameEnd);
        // Every type after the name, the return type last, is terminated by a separator.
        int typeCount = -1;
        int pos = nameEnd;
        do {
            ++typeCount;
            ++pos;
        } while ((pos = spec.indexOf(8, pos)) > -1);
        int parameterCount = typeCount - 1;
        Class<?>[] parameterTypes = new Class[parameterCount];
        Class<?> returnType = null;
        int typeStart = nameEnd + 1;
        for (int i = 0; i < typeCount; i++) {
            int typeEnd = spec.indexOf(8, typeStart);
            returnType = MethodHandleBridge7.resolveClass(Long.parseLong(spec.substring(typeStart, typeEnd), 36));
            if (i < parameterCount) {
                parameterTypes[i] = returnType;
            }
            typeStart = typeEnd + 1;
        }
        Class<?> current = owner;
        while (true) {
            Method method = MethodHandleBridge7.findDeclaredMethod(current, methodName, returnType, parameterCount, parameterTypes);
            if (method != null) {
                cache[index] = method;
                return method;
            }
            if (current.getName().equals("java.lang.Object")) {
                break;
            }
            if ((current = current.getSuperclass()) == null) {
                MethodHandleBridge7.resolveClass(236838173906754L);
                break;
            }
        }
        current = owner;
        while (true) {
            Class<?>[] interfaces = current.getInterfaces();
            if (interfaces != null) {
                int i = 0;
                while (i < interfaces.length) {
                    Method method = MethodHandleBridge7.findMethod(interfaces[i], methodName, returnType, parameterCount, parameterTypes);
                    if (method != null) {
                        cache[index] = method;
                        return method;
                    }
                    ++i;
                }
            }
            if (current.getName().equals("java.lang.Object")) {
                break;
            }
            if ((current = current.getSuperclass()) == null) {
                current = MethodHandleBridge7.resolveClass(236838173906754L);
            }
        }
        StringBuffer buffer = new StringBuffer();
        buffer.append("NoSuchMethodException in ");
        buffer.append(owner.getName());
        buffer.append(' ');
        buffer.append(returnType.getName());
        buffer.append(' ');
        buffer.append(methodName);
        buffer.append('(');
        int i = 0;
        while (i < parameterCount) {
            buffer.append(parameterTypes[i].getName());
            if (++i >= parameterCount) continue;
            buffer.append(", ");
        }
        buffer.append(')');
        throw new RuntimeException(buffer.toString());
    }

    private static Field findDeclaredField(Class cls, String name, Class type) {
        Field[] fields = cls.getDeclaredFields();
        int i = 0;
        while (i < fields.length) {
            if (fields[i].getName().equals(name) && fields[i].getType() == type) {
                return fields[i];
            }
            ++i;
        }
        return null;
    }

    private static Method findMethod(Class cls, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
        Method method = MethodHandleBridge7.findDeclaredMethod(cls, name, returnType, parameterCount, parameterTypes);
        if (method != null) {
            return method;
        }
        Class<?>[] interfaces = cls.getInterfaces();
        if (interfaces != null) {
            int i = 0;
            while (i < interfaces.length) {
                method = MethodHandleBridge7.findMethod(interfaces[i], name, returnType, parameterCount, parameterTypes);
                if (method != null) {
                    return method;
                }
                ++i;
            }
        }
        return null;
    }

    private static Method findDeclaredMethod(Class cls, String name, Class returnType, int parameterCount, Class<?>[] parameterTypes) {
        Method[] methods = cls.getDeclaredMethods();
        int i = 0;
        while (i < methods.length) {
            if (methods[i].getName().equals(name) && methods[i].getReturnType() == returnType) {
                Class<?>[] declaredTypes = methods[i].getParameterTypes();
                if (declaredTypes.length == parameterCount) {
                    int j = 0;
                    while (true) {
                        if (j >= parameterCount) {
                            return methods[i];
                        }
                        if (declaredTypes[j] != parameterTypes[j]) break;
                        ++j;
                    }
                }
            }
            ++i;
        }
        return null;
    }

    private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite dynSite, String descriptor, MethodType type, long cacheKey) {
        Field field = null;
        Method method = null;
        char c = descriptor.charAt(0);
        try {
            MethodHandle methodHandle;
            if (c == 'P' || c == 'Ü' || c == 'F' || c == 'µ') {
                field = MethodHandleBridge7.resolveField(cacheKey);
                Class<?> owner = field.getDeclaringClass();
                String name = field.getName();
                Class<?> fieldType = field.getType();
                methodHandle = c == 'P' ? lookup.findGetter(owner, name, fieldType) : (c == 'Ü' ? lookup.findSetter(owner, name, fieldType) : (c == 'F' ? lookup.findStaticGetter(owner, name, fieldType) : lookup.findStaticSetter(owner, name, fieldType)));
            } else {
                method = MethodHandleBridge7.resolveMethod(cacheKey);
                Class<?> owner = method.getDeclaringClass();
                String name = method.getName();
                MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                methodHandle = c == '\u00fd' ? lookup.findVirtual(owner, name, methodType) : (c == '\u00ff' ? lookup.findStatic(owner, name, methodType) : lookup.findSpecial(owner, name, methodType, owner));
            }
            MethodHandle target = MethodHandles.dropArguments(methodHandle, type.parameterCount() - 1, long.class);
            return target;
        } catch (Exception e2) {
            StringBuilder builder = new StringBuilder();
            builder.append(e2.getClass().getName()).append(" : ").append(field != null ? field.toString() : (method != null ? method.toString() : " null ")).append(" : ").append(e2.toString());
            throw new RuntimeException(builder.toString());
        }
    }

    private static MethodHandle invokeHandle() {
        CallSiteLink linkage = CallSiteLink.cells.get(2);
        if (linkage == null) {
            try {
                linkage = CallSiteLink.keep(2, MethodHandles.lookup().findStatic(MethodHandleBridge7.class, "", invokeType()), null);
            } catch (ReflectiveOperationException e) {
                linkage = CallSiteLink.keep(2, null, CallSiteLink.failure(e));
            } catch (LinkageError e) {
                linkage = CallSiteLink.keep(2, null, e);
            }
        }
        return (MethodHandle) linkage.get();
    }

    public static int checkSelector() {
        int selector = getSelector();
        try {
            if (selector == 0) {
                return 73;
            }
            return 0;
        } catch (InvocationException e) {
            throw passException(e);
        }
    }

    private static InvocationException passException(InvocationException e) {
        return e;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
