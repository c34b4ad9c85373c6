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

public class ProtectedEntityHandler extends HudElement {
    private static final Object[] resolvedMembers = new Object[5];
    private static final String[] decodedStrings = new String[5];

    public ProtectedEntityHandler() {
        super(Strings.get(3626), Category2.FOURTH, Strings.get(3627));
        setup((callSiteString(3628, 332849888414142l)));
    }
    @Override
    public void handleEvent(ParticleRenderEvent particleRenderEvent) {
        if (particleRenderEvent.getEntity().isValid()) {
            particleRenderEvent.getForgeEvent().setCancelled(true);
        }
    }
    static {
        resolvedMembers[0] = "";
        resolvedMembers[1] = (int.class);
        decodedStrings[1] = "java/lang/Integer";
        resolvedMembers[2] = "";
        resolvedMembers[3] = "";
        resolvedMembers[4] = "";
    }
    private static int decodeIndex(long key) {
        // get table index and check
        int index = (int) (key >>> 46);
        if (decodedStrings[index] != null) {
            return index;
        }
        if (!(resolvedMembers[index] instanceof String)) {
            return index;
        }
        // generate key
        int offset;
        switch ((int) ((key >>> 42) & 0x3fL)) {
            case 0: {
                offset = 53;
                break;
            }
            case 1: {
                offset = 49;
                break;
            }
            case 2: {
                offset = 40;
                break;
            }
            case 3: {
                offset = 5;
                break;
            }
            case 4: {
                offset = 41;
                break;
            }
            case 5: {
                offset = 29;
                break;
            }
            case 6: {
                offset = 16;
                break;
            }
            case 7: {
                offset = 19;
                break;
            }
            case 8: {
                offset = 22;
                break;
            }
            case 9: {
                offset = 39;
                break;
            }
            case 10: {
                offset = 56;
                break;
            }
            case 11: {
                offset = 8;
                break;
            }
            case 12: {
                offset = 1;
                break;
            }
            case 13: {
                offset = 25;
                break;
            }
            case 14: {
                offset = 0;
                break;
            }
            case 15: {
                offset = 31;
                break;
            }
            case 16: {
                offset = 57;
                break;
            }
            case 17: {
                offset = 12;
                break;
            }
            case 18: {
                offset = 11;
                break;
            }
            case 19: {
                offset = 50;
                break;
            }
            case 20: {
                offset = 9;
                break;
            }
            case 21: {
                offset = 26;
                break;
            }
            case 22: {
                offset = 51;
                break;
            }
            case 23: {
                offset = 27;
                break;
            }
            case 24: {
                offset = 13;
                break;
            }
            case 25: {
                offset = 52;
                break;
            }
            case 26: {
                offset = 14;
                break;
            }
            case 27: {
                offset = 35;
                break;
            }
            case 28: {
                offset = 61;
                break;
            }
            case 29: {
                offset = 47;
                break;
            }
            case 30: {
                offset = 38;
                break;
            }
            case 31: {
                offset = 55;
                break;
            }
            case 32: {
                offset = 24;
                break;
            }
            case 33: {
                offset = 63;
                break;
            }
            case 34: {
                offset = 20;
                break;
            }
            case 35: {
                offset = 23;
                break;
            }
            case 36: {
                offset = 48;
                break;
            }
            case 37: {
                offset = 43;
                break;
            }
            case 38: {
                offset = 34;
                break;
            }
            case 39: {
                offset = 32;
                break;
            }
            case 40: {
                offset = 10;
                break;
            }
            case 41: {
                offset = 54;
                break;
            }
            case 42: {
                offset = 6;
                break;
            }
            case 43: {
                offset = 42;
                break;
            }
            case 44: {
                offset = 37;
                break;
            }
            case 45: {
                offset = 33;
                break;
            }
            case 46: {
                offset = 4;
                break;
            }
            case 47: {
                offset = 15;
                break;
            }
            case 48: {
                offset = 59;
                break;
            }
            case 49: {
                offset = 17;
                break;
            }
            case 50: {
                offset = 36;
                break;
            }
            case 51: {
                offset = 28;
                break;
            }
            case 52: {
                offset = 58;
                break;
            }
            case 53: {
                offset = 3;
                break;
            }
            case 54: {
                offset = 46;
                break;
            }
            case 55: {
                offset = 62;
                break;
            }
            case 56: {
                offset = 21;
                break;
            }
            case 57: {
                offset = 18;
                break;
            }
            case 58: {
                offset = 2;
                break;
            }
            case 59: {
                offset = 7;
                break;
            }
            case 60: {
                offset = 60;
                break;
            }
            case 61: {
                offset = 30;
                break;
            }
            case 62: {
                offset = 44;
                break;
            }
            default: {
                offset = 45;
            }
        }
        int shift = offset;
        int[] keyParts = new int[6];
        for (int i = 0; i < 6; ++i) {
            int part = (int) ((key >>> 7 * (5 - i)) & 0x7FL) - shift;
                    if (part < 0) {
                        part += 128;
                    }
                    keyParts[i] = part;
        }
        // get chars
        char[] chars = ((String)resolvedMembers[index]).toCharArray();
        // decode
        for (int i = 0; i < chars.length; ++i) {
            int part = keyParts[i % keyParts.length];
            if (part == 0) {
                break;
            }
            chars[i] ^= part;
        }
        // save and return
        decodedStrings[index] = new String(chars);
        return index;
    }
    private static Class resolveClass(long key) {
        int index = decodeIndex(key);
        Object entry = resolvedMembers[index];
        try {
            if (entry instanceof String) {
                Class clazz = Class.forName(decodedStrings[index]);
                resolvedMembers[index] = ((Class)clazz);
                return clazz;
            }
        }
        catch (Exception exception) {
            throw new RuntimeException(exception.toString());
        }
        return (Class)entry;
    }
    private static Method findDeclaredMethod(Class owner, String name, Class returnType, int paramCount, Class[] paramTypes) {
        Method[] methods = owner.getDeclaredMethods();
        int pos = 0;
        Method method = null;
        boolean mismatch = false;
        while (pos < methods.length) {
            if (methods[pos].getName().equals(name)) {
                if (methods[pos].getReturnType() == returnType) {
                    mismatch = false;
                    method = methods[pos];
                    Class[] params = method.getParameterTypes();
                    if (params.length == paramCount) {
                        for (int i = 0; i < paramCount; ++i) {
                            if (params[i] == paramTypes[i]) continue;
                            mismatch = true;
                            break;
                        }
                        if (!mismatch) {
                            return method;
                        }
                    }
                }
            }
            ++pos;
        }
        return null;
    }
    private static Field findDeclaredField(Class owner, String name, Class type) {
        Field field;
        Field[] fields = owner.getDeclaredFields();
        int pos = 0;
        while (pos < fields.length) {
            if (fields[pos].getName().equals(name) && fields[pos].getType() == type) {
                field = fields[pos];
                return field;
            }
            ++pos;
        }
        return null;
    }
    private static Method findInheritedMethod(Class owner, String name, Class returnType, int paramCount, Class[] paramTypes) {
        Method method = findDeclaredMethod(owner, name, returnType, paramCount, paramTypes);
        if (method != null) {
            return method;
        }
        Class[] interfaces = owner.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; ++i) {
                method = findInheritedMethod(interfaces[i], name, returnType, paramCount, paramTypes);
                if (method == null) continue;
                return method;
            }
        }
        return null;
    }
    private static Field findInheritedField(Class owner, String name, Class type) {
        Field field = findDeclaredField(owner, name, type);
        if (field != null) {
            return field;
        }
        Class[] interfaces = owner.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; ++i) {
                field = findInheritedField(interfaces[i], name, type);
                if (field == null) continue;
                return field;
            }
        }
        return null;
    }
    private static Method resolveMethod(long key) {
        Class[] interfaces;
        Class returnType;
        int paramCount;
        Class owner;
        String name;
        int pos;
        String rootName;
        String descriptor;
        int index = decodeIndex(key);
        if (resolvedMembers[index] instanceof String) {
            rootName = "java.lang.Object";
            // owner, name, parameter types and return type, each ending in '\b'; types are base-36 keys
            descriptor = decodedStrings[index];
            pos = descriptor.indexOf(8);
            owner = resolveClass(Long.parseLong(descriptor.substring(0, pos), 36));
            ++pos;
            int nameEnd = descriptor.indexOf(8, pos);
            name = descriptor.substring(pos, nameEnd);
            int typeCount = -1;
            int scan = nameEnd;
            do {
                ++typeCount;
                ++scan;
            } while ((scan = descriptor.indexOf(8, scan)) > -1);
            Class[] paramTypes = new Class[paramCount = typeCount - 1];
            returnType = null;
            int start = nameEnd + 1;
            for (int i = 0; i < typeCount; ++i) {
                int end = descriptor.indexOf(8, start);
                returnType = resolveClass(Long.parseLong(descriptor.substring(start, end), 36));
                if (i < paramCount) {
                    paramTypes[i] = returnType;
                }
                start = end + 1;
            }
            Class current = owner;
            while (true) {
                Method method = findDeclaredMethod(current, name, returnType, paramCount, paramTypes);
                if (method != null) {
                    resolvedMembers[index] = ((Method)method);
                    return method;
                }
                if (current.getName().equals(rootName)) break;
                current = current.getSuperclass();
                if (current != null) continue;
                resolveClass(263030951924677L);
                break;
            }
            current = owner;
            while (true) {
                if ((interfaces = current.getInterfaces()) != null) {
                    for (int i = 0; i < interfaces.length; ++i) {
                        Method method = findInheritedMethod(interfaces[i], name, returnType, paramCount, paramTypes);
                        if (method == null) continue;
                        resolvedMembers[index] = ((Method)method);
                        return method;
                    }
                }
                if (current.getName().equals(rootName)) break;
                current = current.getSuperclass();
                if (current != null) continue;
                current = resolveClass(263030951924677L);
            }
            StringBuffer stringBuffer = new StringBuffer();
            stringBuffer.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(name).append('(');
            for (int i = 0; i < paramCount; ++i) {
                stringBuffer.append(paramTypes[i].getName());
                if (i + 1 >= paramCount) continue;
                stringBuffer.append(", ");
            }
            stringBuffer.append(')');
            throw new RuntimeException(stringBuffer.toString());
        }
        return (Method)resolvedMembers[index];
    }
    private static Field resolveField(long key) {
        Class[] interfaces;
        Field field;
        int pos;
        Class owner;
        String descriptor;
        String rootName;
        int index = decodeIndex(key);
        if (resolvedMembers[index] instanceof String) {
            rootName = "java.lang.Object";
            // owner '\b' name '\b' type; types are base-36 keys
            descriptor = decodedStrings[index];
            pos = descriptor.indexOf(8);
            owner = resolveClass(Long.parseLong(descriptor.substring(0, pos), 36));
            ++pos;
            int nameEnd = descriptor.indexOf(8, pos);
            String name = descriptor.substring(pos, nameEnd);
            ++nameEnd;
            Class type = resolveClass(Long.parseLong(descriptor.substring(nameEnd), 36));
            Class current = owner;
            while (true) {
                field = findDeclaredField(current, name, type);
                if (field != null) {
                    resolvedMembers[index] = ((Field)field);
                    return field;
                }
                if ((interfaces = current.getInterfaces()) != null) {
                    for (int i = 0; i < interfaces.length; ++i) {
                        field = findInheritedField(interfaces[i], name, type);
                        if (field == null) continue;
                        resolvedMembers[index] = (field);
                        return field;
                    }
                }
                if (current.getName().equals(rootName)) {
                    StringBuffer stringBuffer = new StringBuffer();
                    stringBuffer.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(type.getName()).append(' ').append(name);
                    throw new RuntimeException(stringBuffer.toString());
                }
                current = current.getSuperclass();
                if (current == null) {
                    current = resolveClass(263030951924677L);
                }
            }
        }
        return (Field)resolvedMembers[index];
    }

    private static final class CallLinkage {
        static final AtomicReferenceArray<CallLinkage> cells =
                new AtomicReferenceArray<CallLinkage>(3);
        final Object value;
        final LinkageError error;

        CallLinkage(Object value, LinkageError linkageError) {
            this.value = value;
            this.error = linkageError;
        }

        static CallLinkage keep(int cell, Object value, LinkageError linkageError) {
            cells.compareAndSet(cell, null, new CallLinkage(value, linkageError));
            return cells.get(cell);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object site(MethodHandle methodHandle, Object ... arguments) {
            try {
                Object result = methodHandle.invokeWithArguments(arguments);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) result).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle methodHandle, Object ... arguments) {
            try {
                if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class)arguments[2]).invoke(methodHandle.invokeWithArguments(arguments));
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
                return (LinkageError)reflectiveOperationException.getCause();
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

        static <E extends Throwable> RuntimeException pass(Throwable throwable) throws E {
            throw (E) throwable;
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    private static CallSite bootstrap(MethodHandles.Lookup lookup, String siteName, MethodType methodType) {
        MutableCallSite mutableCallSite = new MutableCallSite(methodType);
        try {
            mutableCallSite.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(invokeHandle().asCollector(Object[].class, methodType.parameterCount()), 0, new Object[]{lookup, mutableCallSite, siteName, methodType}), methodType));
            return mutableCallSite;
        }
        catch (Exception exception) {
            throw new RuntimeException("" + " : " + siteName + " : " + methodType.toString(), exception);
        }
    }

    private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite mutableCallSite, String siteName, MethodType methodType, long key) {
        // The first character of the site name selects the kind of member access
        char kind = siteName.charAt(0);
        Field field = null;
        Method method = null;
        try {
            MethodHandle handle;
            if (kind == 'ë' || kind == 'Ú' || kind == 'Õ' || kind == 'û') {
                field = resolveField(key);
                Class owner = field.getDeclaringClass();
                String name = field.getName();
                Class type = field.getType();
                if (kind == 'ë') {
                    handle = lookup.findGetter(owner, name, type);
                } else if (kind == 'Ú') {
                    handle = lookup.findSetter(owner, name, type);
                } else if (kind == 'Õ') {
                    handle = lookup.findStaticGetter(owner, name, type);
                } else {
                    handle = lookup.findStaticSetter(owner, name, type);
                }
                return MethodHandles.dropArguments(handle, methodType.parameterCount() - 1, Long.TYPE);
            }
            method = resolveMethod(key);
            Class owner = method.getDeclaringClass();
            String name = method.getName();
            MethodType handleType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
            if (kind == 'p') {
                handle = lookup.findVirtual(owner, name, handleType);
            } else if (kind == 'À') {
                handle = lookup.findStatic(owner, name, handleType);
            } else {
                handle = lookup.findSpecial(owner, name, handleType, owner);
            }
            return MethodHandles.dropArguments(handle, methodType.parameterCount() - 1, Long.TYPE);
        }
        catch (Exception exception) {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(exception.getClass().getName()).append(" : ").append(field != null ? field.toString() : (method != null ? method.toString() : " null ")).append(" : ").append(exception.toString());
            throw new RuntimeException(stringBuilder.toString());
        }
    }

    private static Object invokeLinked(MethodHandles.Lookup lookup, MutableCallSite mutableCallSite, String siteName, MethodType methodType, Object[] arguments) {
        try {
            MethodHandle methodHandle = resolveHandle(lookup, mutableCallSite, siteName, methodType, (Long) arguments[arguments.length - 1]);
            mutableCallSite.setTarget(MethodHandles.explicitCastArguments(methodHandle, methodType));
            return methodHandle.asSpreader(Object[].class, arguments.length).invoke(arguments);
        }
        catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }
    private static final String callSiteString(int index, long key) {
        CallLinkage callLinkage = CallLinkage.cells.get(0);
        if (callLinkage == null) {
            try {
                callLinkage = CallLinkage.keep(0, CallLinkage.site(ProtectedEntityHandler.bootstrapHandle(), new Object[]{MethodHandles.lookup(), "", ProtectedEntityHandler.stringType()}), null);
            }
            catch (LinkageError linkageError) {
                callLinkage = CallLinkage.keep(0, null, linkageError);
            }
        }
        try {
            return (String)((CallSite) callLinkage.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable throwable) {
            throw CallLinkage.pass(throwable);
        }
    }
    private static final MethodHandle bootstrapHandle() {
        CallLinkage callLinkage = CallLinkage.cells.get(1);
        if (callLinkage == null) {
            try {
                callLinkage = CallLinkage.keep(1, MethodHandles.lookup().findStatic(ProtectedEntityHandler.class, "", ProtectedEntityHandler.bootstrapType()), null);
            }
            catch (ReflectiveOperationException reflectiveOperationException) {
                callLinkage = CallLinkage.keep(1, null, CallLinkage.failure(reflectiveOperationException));
            }
            catch (LinkageError linkageError) {
                callLinkage = CallLinkage.keep(1, null, linkageError);
            }
        }
        return (MethodHandle) callLinkage.get();
    }

    private static final MethodType bootstrapType() {
        Class<?>[] parameterTypes = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameterTypes);
    }

    private static final MethodType stringType() {
        Class<?>[] parameterTypes = new Class[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, parameterTypes);
    }

    private static final MethodHandle invokeHandle() {
        CallLinkage callLinkage = CallLinkage.cells.get(2);
        if (callLinkage == null) {
            try {
                callLinkage = CallLinkage.keep(2, MethodHandles.lookup().findStatic(ProtectedEntityHandler.class, "", ProtectedEntityHandler.invokeType()), null);
            }
            catch (ReflectiveOperationException reflectiveOperationException) {
                callLinkage = CallLinkage.keep(2, null, CallLinkage.failure(reflectiveOperationException));
            }
            catch (LinkageError linkageError) {
                callLinkage = CallLinkage.keep(2, null, linkageError);
            }
        }
        return (MethodHandle) callLinkage.get();
    }

    private static final MethodType invokeType() {
        Class<?>[] parameterTypes = new Class[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
        return MethodType.methodType(Object.class, parameterTypes);
    }

}
