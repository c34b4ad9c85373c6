package app.linkage;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class ReflectionLinker4 {
    private static final Object[] resolvedCache = new Object[5];
    private static final String[] nameCache = new String[5];
    private static final char[] alphabet;
    private static int[] reverseAlphabet;
    private static boolean tableReady;

    static {
        initTables();
        alphabet = callSiteString(286, 333858542616448L).toCharArray();
    }

    private static Field resolveField(long k) {
        ReflectionLinker4.decodeSlot(k);
        final int slot = (int) (k >>> 46);
        final Object cached = ReflectionLinker4.resolvedCache[slot];
        if (cached instanceof String) {
            final String spec = ReflectionLinker4.nameCache[slot];
            final int delimA = spec.indexOf(8);
            final Class ownerClass = resolveClass(Long.parseLong(spec.substring(0, delimA), 36));
            final int delimB = spec.indexOf(8, delimA + 1);
            final String fieldName = spec.substring(delimA + 1, delimB);
            final Class fieldType = resolveClass(Long.parseLong(spec.substring(delimB + 1), 36));
            Class current = ownerClass;
            while (true) {
                final Field f = findDeclaredField(current, fieldName, fieldType);
                if (f != null) {
                    ReflectionLinker4.resolvedCache[slot] = f;
                    return f;
                }
                Class[] ifaces;
                if ((ifaces = current.getInterfaces()) != null) {
                    for (int i = 0; i < ifaces.length; ++i) {
                        final Field f2 = findFieldInHierarchy(ifaces[i], fieldName, fieldType);
                        if (f2 != null) {
                            ReflectionLinker4.resolvedCache[slot] = f2;
                            return f2;
                        }
                    }
                }
                if (current.getName().equals("java.lang.Object")) {
                    final StringBuffer sb = new StringBuffer();
                    sb.append("NoSuchFieldException in ").append(ownerClass.getName()).append(' ').append(fieldType.getName()).append(' ').append(fieldName);
                    throw new RuntimeException(sb.toString());
                }
                current = current.getSuperclass();
                if (current == null) {
                    current = resolveClass(235626172160277L);
                }
            }
        }
        else {
            return (Field)cached;
        }
    }

    private static Class resolveClass(long k) {
        Class result;
        final int slot = decodeSlot(k);
        final Object cached = ReflectionLinker4.resolvedCache[slot];
        try {
            if (cached instanceof String) {
                result = Class.forName(ReflectionLinker4.nameCache[slot]);
                ReflectionLinker4.resolvedCache[slot] = result;
                return result;
            }
        }
        catch (Exception ex) {
            throw new RuntimeException(ex.toString());
        }
        return (Class)cached;
    }

    private static Method findMethodInHierarchy(final Class clazz, final String name, final Class retType, final int paramCount, final Class[] paramTypes) {
        final Method found = findDeclaredMethod(clazz, name, retType, paramCount, paramTypes);
        if (found != null) {
            return found;
        }
        final Class[] interfaces = clazz.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; ++i) {
                final Method m = findMethodInHierarchy(interfaces[i], name, retType, paramCount, paramTypes);
                if (m != null) {
                    return m;
                }
            }
        }
        return null;
    }

    private static Field findFieldInHierarchy(final Class clazz, final String name, final Class type) {
        final Field found = findDeclaredField(clazz, name, type);
        if (found != null) {
            return found;
        }
        final Class[] interfaces = clazz.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; ++i) {
                final Field f = findFieldInHierarchy(interfaces[i], name, type);
                if (f != null) {
                    return f;
                }
            }
        }
        return null;
    }

    public static String base64Decode(final String encoded) {
        return new String(Base64.getDecoder().decode(encoded.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
    }

    public static String base64Encode(final String value) {
        return new String(Base64.getEncoder().encode(value.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
    }

    private static Method resolveMethod(long k) {
        final int slot = decodeSlot(k);
        final Object cached = ReflectionLinker4.resolvedCache[slot];
        if (cached instanceof String) {
            final String spec = ReflectionLinker4.nameCache[slot];
            final int delimA = spec.indexOf(8);
            final Class ownerClass = resolveClass(Long.parseLong(spec.substring(0, delimA), 36));
            final int delimB = spec.indexOf(8, delimA + 1);
            final String methodName = spec.substring(delimA + 1, delimB);
            int segCount = -1;
            int scanPos = delimB;
            do {
                ++segCount;
                ++scanPos;
            } while ((scanPos = spec.indexOf(8, scanPos)) > -1);
            final int paramCount = segCount - 1;
            final Class[] paramTypes = new Class[paramCount];
            int cursor = delimB + 1;
            Class retType = null;
            // The last type segment is the return type
            for (int i = 0; i < segCount; ++i) {
                final int delim = spec.indexOf(8, cursor);
                retType = resolveClass(Long.parseLong(spec.substring(cursor, delim), 36));
                if (i < paramCount) {
                    paramTypes[i] = retType;
                }
                cursor = delim + 1;
            }
            Class current = ownerClass;
            while (true) {
                final Method m = findDeclaredMethod(current, methodName, retType, paramCount, paramTypes);
                if (m != null) {
                    ReflectionLinker4.resolvedCache[slot] = m;
                    return m;
                }
                if (current.getName().equals("java.lang.Object")) {
                    break;
                }
                current = current.getSuperclass();
                if (current == null) {
                    resolveClass(235626172160277L);
                    break;
                }
            }
            Class hierarchyWalk = ownerClass;
            while (true) {
                Class[] ifaces;
                if ((ifaces = hierarchyWalk.getInterfaces()) != null) {
                    for (int i = 0; i < ifaces.length; ++i) {
                        final Method m2 = findMethodInHierarchy(ifaces[i], methodName, retType, paramCount, paramTypes);
                        if (m2 != null) {
                            ReflectionLinker4.resolvedCache[slot] = m2;
                            return m2;
                        }
                    }
                }
                if (hierarchyWalk.getName().equals("java.lang.Object")) {
                    break;
                }
                hierarchyWalk = hierarchyWalk.getSuperclass();
                if (hierarchyWalk == null) {
                    hierarchyWalk = resolveClass(235626172160277L);
                }
            }
            final StringBuffer sb = new StringBuffer();
            sb.append("NoSuchMethodException in ").append(ownerClass.getName()).append(' ').append(retType.getName()).append(' ').append(methodName).append('(');
            int p = 0;
            while (p < paramCount) {
                sb.append(paramTypes[p].getName());
                if (++p < paramCount) {
                    sb.append(", ");
                }
            }
            sb.append(')');
            throw new RuntimeException(sb.toString());
        }
        return (Method)cached;
    }

    public static byte[] decodeCustom(final String encoded) {
        final byte[] output = new byte[encoded.length() + 1];
        int index = 0;
        int accumulator = 0;
        int shift = -8;
        if (!ReflectionLinker4.tableReady) {
            ReflectionLinker4.reverseAlphabet = new int[256];
            for (int j = 0; j < 256; ++j) {
                ReflectionLinker4.reverseAlphabet[j] = -1;
            }
            for (int k = 0; k < 64; ++k) {
                ReflectionLinker4.reverseAlphabet[ReflectionLinker4.alphabet[k]] = k;
            }
            ReflectionLinker4.tableReady = true;
        }
        for (int cursor = 0; cursor < encoded.length(); ++cursor) {
            final char ch = encoded.charAt(cursor);
            if (ReflectionLinker4.reverseAlphabet[ch] == -1) {
                break;
            }
            accumulator = (accumulator << 6) + ReflectionLinker4.reverseAlphabet[ch];
            shift += 6;
            if (shift >= 0) {
                output[index++] = (byte)(accumulator >> shift & 0xFF);
                shift -= 8;
            }
        }
        output[index] = 0;
        return output;
    }

    private static Object invokeBootstrap(final MethodHandles.Lookup l, final MutableCallSite site, final String name, final MethodType type, final Object[] args) {
        try {
            final long tag = (long)args[args.length - 1];
            final MethodHandle handle = resolveHandle(l, site, name, type, tag);
            site.setTarget(MethodHandles.explicitCastArguments(handle, type));
            return handle.asSpreader(Object[].class, args.length).invoke(args);
        }
        catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    private static CallSite createCallSite(final MethodHandles.Lookup l, final String name, final MethodType type) {
        final MutableCallSite site = new MutableCallSite(type);
        try {
            final MethodHandle bootstrapHandle = invokeHandle().asCollector(Object[].class, type.parameterCount());
            final MethodHandle partial = MethodHandles.insertArguments(bootstrapHandle, 0, l, site, name, type);
            site.setTarget(MethodHandles.explicitCastArguments(partial, type));
            return site;
        }
        catch (Exception ex) {
            throw new RuntimeException("" + " : " + name + " : " + type.toString(), ex);
        }
    }

    private static MethodHandle resolveHandle(final MethodHandles.Lookup l, final MutableCallSite site, final String name, final MethodType type, final long tag) {
        final char op = name.charAt(0);
        Field resolvedField = null;
        Method resolvedMethod = null;
        try {
            MethodHandle resolved;
            if (op != 'l' && op != '\u00b5' && op != '\u00c4' && op != '\u00f8') {
                resolvedMethod = resolveMethod(tag);
                final Class<?> cls = resolvedMethod.getDeclaringClass();
                final String mName = resolvedMethod.getName();
                final MethodType mType = MethodType.methodType(resolvedMethod.getReturnType(), resolvedMethod.getParameterTypes());
                if (op == 'P') {
                    resolved = l.findVirtual(cls, mName, mType);
                }
                else if (op == '\u00c8') {
                    resolved = l.findStatic(cls, mName, mType);
                }
                else {
                    resolved = l.findSpecial(cls, mName, mType, cls);
                }
            }
            else {
                resolvedField = resolveField(tag);
                final Class<?> cls = resolvedField.getDeclaringClass();
                final String fName = resolvedField.getName();
                final Class<?> fType = resolvedField.getType();
                if (op == 'l') {
                    resolved = l.findGetter(cls, fName, fType);
                }
                else if (op == '\u00b5') {
                    resolved = l.findSetter(cls, fName, fType);
                }
                else if (op == '\u00c4') {
                    resolved = l.findStaticGetter(cls, fName, fType);
                }
                else {
                    resolved = l.findStaticSetter(cls, fName, fType);
                }
            }
            // The trailing long argument carries the lookup key and is not passed on
            return MethodHandles.dropArguments(resolved, type.parameterCount() - 1, new Class[] { Long.TYPE });
        }
        catch (Exception ex) {
            final StringBuilder sb = new StringBuilder();
            sb.append(ex.getClass().getName()).append(" : ").append((resolvedField != null) ? resolvedField.toString() : ((resolvedMethod != null) ? resolvedMethod.toString() : " null ")).append(" : ").append(ex.toString());
            throw new RuntimeException(sb.toString());
        }
    }

    public static String toBase64String(final byte[] data) {
        int cursor = 0;
        int accumulator = 0;
        int shift = -6;
        final int len = data.length;
        final byte[] tmp = new byte[data.length * 4];
        for (int i = 0; i < len; ++i) {
            accumulator = (accumulator << 8) + (data[i] & 0xFF);
            for (shift += 8; shift >= 0; shift -= 6) {
                tmp[cursor++] = (byte)ReflectionLinker4.alphabet[accumulator >> shift & 0x3F];
            }
        }
        if (shift > -6) {
            tmp[cursor++] = (byte)ReflectionLinker4.alphabet[(accumulator << 8) >> shift + 8 & 0x3F];
        }
        while (cursor % 4 != 0) {
            tmp[cursor++] = 61;
        }
        tmp[cursor] = 0;
        final byte[] result = new byte[cursor];
        System.arraycopy(tmp, 0, result, 0, cursor);
        return new String(result);
    }

    // Unmasks the cached name of the slot held in the top bits of the key, once
    private static int decodeSlot(long k) {
        final int slot = (int)(k >>> 46);
        if (ReflectionLinker4.nameCache[slot] != null) {
            return slot;
        }
        final Object cached = ReflectionLinker4.resolvedCache[slot];
        if (!(cached instanceof String)) {
            return slot;
        }
        int offset;
        switch ((int)(k >>> 42 & 0x3FL)) {
            case 0: {
                offset = 56;
                break;
            }
            case 1: {
                offset = 12;
                break;
            }
            case 2: {
                offset = 43;
                break;
            }
            case 3: {
                offset = 20;
                break;
            }
            case 4: {
                offset = 30;
                break;
            }
            case 5: {
                offset = 21;
                break;
            }
            case 6: {
                offset = 58;
                break;
            }
            case 7: {
                offset = 36;
                break;
            }
            case 8: {
                offset = 6;
                break;
            }
            case 9: {
                offset = 28;
                break;
            }
            case 10: {
                offset = 11;
                break;
            }
            case 11: {
                offset = 5;
                break;
            }
            case 12: {
                offset = 47;
                break;
            }
            case 13: {
                offset = 19;
                break;
            }
            case 14: {
                offset = 60;
                break;
            }
            case 15: {
                offset = 24;
                break;
            }
            case 16: {
                offset = 15;
                break;
            }
            case 17: {
                offset = 0;
                break;
            }
            case 18: {
                offset = 22;
                break;
            }
            case 19: {
                offset = 48;
                break;
            }
            case 20: {
                offset = 34;
                break;
            }
            case 21: {
                offset = 61;
                break;
            }
            case 22: {
                offset = 45;
                break;
            }
            case 23: {
                offset = 53;
                break;
            }
            case 24: {
                offset = 14;
                break;
            }
            case 25: {
                offset = 33;
                break;
            }
            case 26: {
                offset = 39;
                break;
            }
            case 27: {
                offset = 8;
                break;
            }
            case 28: {
                offset = 38;
                break;
            }
            case 29: {
                offset = 40;
                break;
            }
            case 30: {
                offset = 27;
                break;
            }
            case 31: {
                offset = 7;
                break;
            }
            case 32: {
                offset = 62;
                break;
            }
            case 33: {
                offset = 1;
                break;
            }
            case 34: {
                offset = 41;
                break;
            }
            case 35: {
                offset = 31;
                break;
            }
            case 36: {
                offset = 55;
                break;
            }
            case 37: {
                offset = 37;
                break;
            }
            case 38: {
                offset = 17;
                break;
            }
            case 39: {
                offset = 50;
                break;
            }
            case 40: {
                offset = 25;
                break;
            }
            case 41: {
                offset = 23;
                break;
            }
            case 42: {
                offset = 3;
                break;
            }
            case 43: {
                offset = 52;
                break;
            }
            case 44: {
                offset = 54;
                break;
            }
            case 45: {
                offset = 46;
                break;
            }
            case 46: {
                offset = 26;
                break;
            }
            case 47: {
                offset = 4;
                break;
            }
            case 48: {
                offset = 10;
                break;
            }
            case 49: {
                offset = 49;
                break;
            }
            case 50: {
                offset = 59;
                break;
            }
            case 51: {
                offset = 29;
                break;
            }
            case 52: {
                offset = 42;
                break;
            }
            case 53: {
                offset = 9;
                break;
            }
            case 54: {
                offset = 63;
                break;
            }
            case 55: {
                offset = 57;
                break;
            }
            case 56: {
                offset = 51;
                break;
            }
            case 57: {
                offset = 32;
                break;
            }
            case 58: {
                offset = 35;
                break;
            }
            case 59: {
                offset = 18;
                break;
            }
            case 60: {
                offset = 44;
                break;
            }
            case 61: {
                offset = 2;
                break;
            }
            case 62: {
                offset = 16;
                break;
            }
            default: {
                offset = 13;
                break;
            }
        }
        final int[] deltas = new int[6];
        for (int i = 0; i < 6; ++i) {
            int d = (int)(k >>> 7 * (5 - i) & 0x7FL) - offset;
            if (d < 0) {
                d += 128;
            }
            deltas[i] = d;
        }
        final char[] chars = ((String)cached).toCharArray();
        for (int i = 0; i < chars.length; ++i) {
            final int xor = deltas[i % deltas.length];
            if (xor != 0) {
                chars[i] ^= (char)xor;
            }
            else {
                break;
            }
        }
        ReflectionLinker4.nameCache[slot] = new String(chars);
        return slot;
    }

    private static void initTables() {
        ReflectionLinker4.resolvedCache[0] = "";
        ReflectionLinker4.resolvedCache[1] = Integer.TYPE;
        ReflectionLinker4.nameCache[1] = "java/lang/Integer";
        ReflectionLinker4.resolvedCache[2] = "";
        ReflectionLinker4.resolvedCache[3] = "";
        ReflectionLinker4.resolvedCache[4] = "";
    }

    private static Field findDeclaredField(final Class clazz, final String name, final Class type) {
        final Field[] declared;
        for (int length = (declared = clazz.getDeclaredFields()).length, i = 0; i < length; ++i) {
            final Field f = declared[i];
            if (f.getName().equals(name) && f.getType() == type) {
                return f;
            }
        }
        return null;
    }

    private static Method findDeclaredMethod(final Class clazz, final String name, final Class retType, final int paramCount, final Class[] paramTypes) {
        final Method[] methods;
        for (int length = (methods = clazz.getDeclaredMethods()).length, i = 0; i < length; ++i) {
            final Method m = methods[i];
            if (m.getName().equals(name) && m.getReturnType() == retType) {
                final Class[] pt = m.getParameterTypes();
                if (pt.length == paramCount) {
                    boolean match = true;
                    for (int p = 0; p < paramCount; ++p) {
                        if (pt[p] != paramTypes[p]) {
                            match = false;
                            break;
                        }
                    }
                    if (match) {
                        return m;
                    }
                }
            }
        }
        return null;
    }

    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable t) throws T {
        throw (T)t;
    }

    private static String callSiteString(final int index, final long key) {
        CallLinkage linkage = CallLinkage.linkageCells.get(0);
        if (linkage == null) {
            try {
                final MethodHandle handle = getInvoker();
                final MethodHandles.Lookup lk = MethodHandles.lookup();
                linkage = CallLinkage.keep(0, CallLinkage.site(handle, lk, "", getMethodType()), null);
            }
            catch (LinkageError linkError) {
                linkage = CallLinkage.keep(0, null, linkError);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    private static MethodHandle getInvoker() {
        CallLinkage linkage = CallLinkage.linkageCells.get(1);
        if (linkage == null) {
            try {
                final MethodHandle handle = MethodHandles.lookup().findStatic(ReflectionLinker4.class, "", getBootSite());
                linkage = CallLinkage.keep(1, handle, null);
            }
            catch (ReflectiveOperationException reflectiveOperationException) {
                linkage = CallLinkage.keep(1, null, CallLinkage.failure(reflectiveOperationException));
            }
            catch (LinkageError linkError) {
                linkage = CallLinkage.keep(1, null, linkError);
            }
        }
        return (MethodHandle)linkage.get();
    }

    private static MethodType getBootSite() {
        final Class<?>[] ptypes = { MethodHandles.Lookup.class, String.class, MethodType.class };
        return MethodType.methodType(CallSite.class, ptypes);
    }

    private static MethodType getMethodType() {
        final Class<?>[] ptypes = { Integer.TYPE, Long.TYPE };
        return MethodType.methodType(String.class, ptypes);
    }

    private static MethodHandle invokeHandle() {
        CallLinkage linkage = CallLinkage.linkageCells.get(2);
        if (linkage == null) {
            try {
                final MethodHandle handle = MethodHandles.lookup().findStatic(ReflectionLinker4.class, "", invokeType());
                linkage = CallLinkage.keep(2, handle, null);
            }
            catch (ReflectiveOperationException reflectiveOperationException) {
                linkage = CallLinkage.keep(2, null, CallLinkage.failure(reflectiveOperationException));
            }
            catch (LinkageError linkError) {
                linkage = CallLinkage.keep(2, null, linkError);
            }
        }
        return (MethodHandle)linkage.get();
    }

    private static MethodType invokeType() {
        final Class<?>[] ptypes = { MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class };
        return MethodType.methodType(Object.class, ptypes);
    }

    private static final class CallLinkage
    {
        static final AtomicReferenceArray<CallLinkage> linkageCells = new AtomicReferenceArray<>(3);
        final Object value;
        final LinkageError error;

        CallLinkage(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallLinkage keep(final int i, final Object v, final LinkageError e) {
            ReflectionLinker4.CallLinkage.linkageCells.compareAndSet(i, null, new CallLinkage(v, e));
            return ReflectionLinker4.CallLinkage.linkageCells.get(i);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object site(final MethodHandle t, final Object... what) {
            try {
                final Object ret = t.invokeWithArguments(what);
                if (!(ret instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)ret).getTarget().type().equals(what[2])) {
                    throw new WrongMethodTypeException();
                }
                return ret;
            }
            catch (Error linkage) {
                throw linkage;
            }
            catch (Throwable cause) {
                throw new BootstrapMethodError(cause);
            }
        }

        static Object constant(final MethodHandle t, final Object... what) {
            try {
                final MethodType type = t.type();
                if (type.parameterCount() < 2 || type.parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                final Class<?> constant = (Class<?>)what[2];
                return MethodHandles.identity(constant).invoke(t.invokeWithArguments(what));
            }
            catch (Error linkage) {
                throw linkage;
            }
            catch (Throwable cause) {
                throw new BootstrapMethodError(cause);
            }
        }

        static LinkageError failure(final ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError)e.getCause();
            }
            LinkageError le = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                le = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                le = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                le = new NoSuchFieldError(e.getMessage());
            }
            le.initCause((e.getCause() == null) ? e : e.getCause());
            return le;
        }

        static <T extends Throwable> RuntimeException pass(final Throwable despite) throws T {
            throw (T)despite;
        }
    }
}
