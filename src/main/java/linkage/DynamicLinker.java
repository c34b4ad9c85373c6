package linkage;

import app.linkage.*;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class DynamicLinker extends AbstractBridge {

    // Encoded descriptors, replaced by the resolved Class, Field or Method once looked up.
    private static final Object[] ENTRIES;
    // Decoded descriptor strings, indexed like ENTRIES.
    private static final String[] DECODED;

    private final Accessor2 getterSite;
    private final Accessor2 methodSite;
    private final Accessor2 instanceSite;
    private final Accessor2 setterSite;
    private final Accessor2 staticSite;
    private final Accessor2 specialSite;

    private static Method findMethod(Class owner, String name, Class<?> returnType,
                                     int argCount, Class<?>[] argTypes) {
        for (Method candidate : owner.getDeclaredMethods()) {
            if (!candidate.getName().equals(name)) {
                continue;
            }
            if (candidate.getReturnType() != returnType) {
                continue;
            }
            Class<?>[] params = candidate.getParameterTypes();
            if (params.length != argCount) {
                continue;
            }
            boolean matched = true;
            for (int i = 0; i < argCount; i++) {
                if (params[i] != argTypes[i]) {
                    matched = false;
                    break;
                }
            }
            if (matched) {
                return candidate;
            }
        }
        return null;
    }

    private static Field findField(Class owner, String name, Class<?> fieldType) {
        for (Field candidate : owner.getDeclaredFields()) {
            if (candidate.getName().equals(name) && candidate.getType() == fieldType) {
                return candidate;
            }
        }
        return null;
    }

    public DynamicLinker() {
        super(Constants.LINKER_KIND);
        getterSite = newTypedBinding(stringSite0(3328, 347139311881257L), true, Constants.BINDING_KIND);
        methodSite = newTypedBinding(stringSite1(3329, 347139311881257L), true, Constants.BINDING_KIND);
        instanceSite = newTypedBinding(stringSite2(3330, 347139311881257L), true, Constants.BINDING_KIND);
        setterSite = newTypedBinding(stringSite3(3331, 347139311881257L), true, Constants.BINDING_KIND);
        staticSite = newTypedBinding(stringSite4(3332, 347139311881257L), true, Constants.BINDING_KIND);
        specialSite = newTypedBinding(stringSite5(3333, 347139311881257L), true, Constants.BINDING_KIND);
    }

    static Object delegateGetter(DynamicLinker linker, Object arg) {
        return linker.invokeGetter(arg);
    }

    private Object invokeGetter(Object arg) {
        return getterSite.getObject(arg);
    }

    static Object delegateMethod(DynamicLinker linker, Object arg) {
        return linker.invokeMethod(arg);
    }

    private Object invokeMethod(Object arg) {
        return methodSite.getObject(arg);
    }

    static Object delegateStatic(DynamicLinker linker, Object arg) {
        return linker.invokeStatic(arg);
    }

    private Object invokeStatic(Object arg) {
        return staticSite.getObject(arg);
    }

    static Object delegateSpecial(DynamicLinker linker, Object arg) {
        return linker.invokeSpecial(arg);
    }

    private Object invokeSpecial(Object arg) {
        return specialSite.getObject(arg);
    }

    static Object delegateInstance(DynamicLinker linker, Object arg) {
        return linker.invokeInstance(arg);
    }

    private Object invokeInstance(Object arg) {
        return instanceSite.getObject(arg);
    }

    static Object delegateSetter(DynamicLinker linker, Object arg) {
        return linker.invokeSetter(arg);
    }

    private Object invokeSetter(Object arg) {
        return setterSite.getObject(arg);
    }

    static {
        ENTRIES = new Object[5];
        DECODED = new String[5];
        initTables();
    }

    // Decodes the descriptor selected by the upper bits of siteInfo (once) and returns its index.
    private static int decodeIndex(long siteInfo) {
        int index = (int) (siteInfo >>> 46);
        if (DECODED[index] != null) {
            return index;
        }
        Object seed = ENTRIES[index];
        if (!(seed instanceof String)) {
            return index;
        }

        int base;
        switch ((int) (siteInfo >>> 42 & 0x3fL)) {
            case 0: base = 22; break;
            case 1: base = 19; break;
            case 2: base = 26; break;
            case 3: base = 56; break;
            case 4: base = 42; break;
            case 5: base = 36; break;
            case 6: base = 48; break;
            case 7: base = 23; break;
            case 8: base = 17; break;
            case 9: base = 45; break;
            case 10: base = 13; break;
            case 11: base = 15; break;
            case 12: base = 60; break;
            case 13: base = 57; break;
            case 14: base = 11; break;
            case 15: base = 63; break;
            case 16: base = 30; break;
            case 17: base = 4; break;
            case 18: base = 61; break;
            case 19: base = 12; break;
            case 20: base = 0; break;
            case 21: base = 53; break;
            case 22: base = 52; break;
            case 23: base = 24; break;
            case 24: base = 54; break;
            case 25: base = 1; break;
            case 26: base = 8; break;
            case 27: base = 62; break;
            case 28: base = 58; break;
            case 29: base = 29; break;
            case 30: base = 46; break;
            case 31: base = 27; break;
            case 32: base = 28; break;
            case 33: base = 16; break;
            case 34: base = 40; break;
            case 35: base = 21; break;
            case 36: base = 10; break;
            case 37: base = 3; break;
            case 38: base = 9; break;
            case 39: base = 2; break;
            case 40: base = 38; break;
            case 41: base = 32; break;
            case 42: base = 35; break;
            case 43: base = 25; break;
            case 44: base = 59; break;
            case 45: base = 49; break;
            case 46: base = 34; break;
            case 47: base = 47; break;
            case 48: base = 50; break;
            case 49: base = 31; break;
            case 50: base = 20; break;
            case 51: base = 7; break;
            case 52: base = 37; break;
            case 53: base = 33; break;
            case 54: base = 51; break;
            case 55: base = 41; break;
            case 56: base = 39; break;
            case 57: base = 5; break;
            case 58: base = 6; break;
            case 59: base = 55; break;
            case 60: base = 44; break;
            case 61: base = 18; break;
            case 62: base = 14; break;
            default: base = 43; break;
        }

        int[] keys = new int[6];
        for (int i = 0; i < keys.length; i++) {
            int b = (int) (siteInfo >>> (7 * (5 - i)) & 0x7fL) - base;
            if (b < 0) {
                b += 128;
            }
            keys[i] = b;
        }

        char[] chars = ((String) seed).toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key = keys[i % keys.length];
            if (key == 0) {
                break;
            }
            chars[i] ^= key;
        }
        DECODED[index] = new String(chars);
        return index;
    }

    private static void initTables() {
        ENTRIES[0] = "_\\_";
        ENTRIES[1] = int.class;
        DECODED[1] = "java/lang/Integer";
        ENTRIES[2] = "";
        ENTRIES[3] = "";
        ENTRIES[4] = "";
    }

    private static Class resolveClass(long siteInfo) {
        int index = decodeIndex(siteInfo);
        Object seed = ENTRIES[index];
        try {
            if (seed instanceof String) {
                Class resolved = Class.forName(DECODED[index]);
                ENTRIES[index] = resolved;
                return resolved;
            }
        } catch (Exception ex) {
            throw new RuntimeException(ex.toString());
        }
        return (Class) seed;
    }

    private static MethodHandle bootstrapHandle() {
        LinkCell cell = LinkCell.cells.get(1);
        if (cell == null) {
            try {
                cell = LinkCell.keep(1, MethodHandles.lookup().findStatic(DynamicLinker.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException ex) {
                cell = LinkCell.keep(1, null, LinkCell.toLinkageError(ex));
            } catch (LinkageError err) {
                cell = LinkCell.keep(1, null, err);
            }
        }
        return (MethodHandle) cell.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] params = new Class<?>[3];
        params[0] = MethodHandles.Lookup.class;
        params[1] = String.class;
        params[2] = MethodType.class;
        return MethodType.methodType(CallSite.class, params);
    }

    private static String stringSite0(int slot, long siteInfo) {
        LinkCell cell = LinkCell.cells.get(0);
        if (cell == null) {
            try {
                cell = LinkCell.keep(0, LinkCell.makeSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError err) {
                cell = LinkCell.keep(0, null, err);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(slot, siteInfo);
        } catch (Throwable t) {
            throw LinkCell.rethrowThrowable(t);
        }
    }

    private static MethodType stringSiteType() {
        Class<?>[] params = new Class<?>[2];
        params[0] = int.class;
        params[1] = long.class;
        return MethodType.methodType(String.class, params);
    }

    private static Field resolveField(long siteInfo) {
        int index = decodeIndex(siteInfo);
        Object seed = ENTRIES[index];
        if (!(seed instanceof String)) {
            return (Field) seed;
        }

        // Descriptor layout: owner class id, field name, field type id, separated by '\b'.
        String descriptor = DECODED[index];
        int from = descriptor.indexOf((int) '\b');
        Class classA = resolveClass(Long.parseLong(descriptor.substring(0, from), 36));

        int next = from + 1;
        from = descriptor.indexOf((int) '\b', next);
        String fieldName = descriptor.substring(next, from);

        next = from + 1;
        Class fieldType = resolveClass(Long.parseLong(descriptor.substring(next), 36));

        Class cursor = classA;
        while (true) {
            Field field = findField(cursor, fieldName, fieldType);
            if (field != null) {
                seed = field;
                ENTRIES[index] = seed;
                return field;
            }

            Class[] ifaces = cursor.getInterfaces();
            if (ifaces != null) {
                for (int i = 0; i < ifaces.length; i++) {
                    field = findFieldRecursive(ifaces[i], fieldName, fieldType);
                    if (field != null) {
                        seed = field;
                        ENTRIES[index] = seed;
                        return field;
                    }
                }
            }

            if (cursor.getName().equals("java.lang.Object")) {
                break;
            }
            cursor = cursor.getSuperclass();
            if (cursor == null) {
                cursor = resolveClass(236474319701248L);
            }
        }

        StringBuffer err = new StringBuffer();
        err.append("NoSuchFieldException in ").append(classA.getName()).append(' ')
                .append(fieldType.getName()).append(' ').append(fieldName);
        throw new RuntimeException(err.toString());
    }

    private static String stringSite1(int slot, long siteInfo) {
        LinkCell cell = LinkCell.cells.get(2);
        if (cell == null) {
            try {
                cell = LinkCell.keep(2, LinkCell.makeSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError err) {
                cell = LinkCell.keep(2, null, err);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(slot, siteInfo);
        } catch (Throwable t) {
            throw LinkCell.rethrowThrowable(t);
        }
    }

    private static String stringSite2(int slot, long siteInfo) {
        LinkCell cell = LinkCell.cells.get(3);
        if (cell == null) {
            try {
                cell = LinkCell.keep(3, LinkCell.makeSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError err) {
                cell = LinkCell.keep(3, null, err);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(slot, siteInfo);
        } catch (Throwable t) {
            throw LinkCell.rethrowThrowable(t);
        }
    }

    private static String stringSite3(int slot, long siteInfo) {
        LinkCell cell = LinkCell.cells.get(4);
        if (cell == null) {
            try {
                cell = LinkCell.keep(4, LinkCell.makeSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError err) {
                cell = LinkCell.keep(4, null, err);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(slot, siteInfo);
        } catch (Throwable t) {
            throw LinkCell.rethrowThrowable(t);
        }
    }

    private static String stringSite4(int slot, long siteInfo) {
        LinkCell cell = LinkCell.cells.get(5);
        if (cell == null) {
            try {
                cell = LinkCell.keep(5, LinkCell.makeSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError err) {
                cell = LinkCell.keep(5, null, err);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(slot, siteInfo);
        } catch (Throwable t) {
            throw LinkCell.rethrowThrowable(t);
        }
    }

    private static String stringSite5(int slot, long siteInfo) {
        LinkCell cell = LinkCell.cells.get(6);
        if (cell == null) {
            try {
                cell = LinkCell.keep(6, LinkCell.makeSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError err) {
                cell = LinkCell.keep(6, null, err);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(slot, siteInfo);
        } catch (Throwable t) {
            throw LinkCell.rethrowThrowable(t);
        }
    }

    private static Field findFieldRecursive(Class owner, String name, Class<?> fieldType) {
        Field found = findField(owner, name, fieldType);
        if (found != null) {
            return found;
        }
        Class[] ifaces = owner.getInterfaces();
        if (ifaces != null) {
            for (int i = 0; i < ifaces.length; i++) {
                found = findFieldRecursive(ifaces[i], name, fieldType);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static Method resolveMethod(long siteInfo) {
        int index = decodeIndex(siteInfo);
        Object seed = ENTRIES[index];
        if (!(seed instanceof String)) {
            return (Method) seed;
        }

        // Descriptor layout: owner class id, method name, argument type ids, return type id, separated by '\b'.
        String descriptor = DECODED[index];
        int from = descriptor.indexOf((int) '\b');
        Class classA = resolveClass(Long.parseLong(descriptor.substring(0, from), 36));

        int next = from + 1;
        from = descriptor.indexOf((int) '\b', next);
        String methodName = descriptor.substring(next, from);

        int argCount = -1;
        int cursor = from;
        do {
            argCount++;
            cursor++;
        } while ((cursor = descriptor.indexOf((int) '\b', cursor)) > -1);

        Class<?>[] argTypes = new Class<?>[argCount - 1];
        Class returnType = null;
        next = from + 1;
        for (int i = 0; i < argCount; i++) {
            from = descriptor.indexOf((int) '\b', next);
            returnType = resolveClass(Long.parseLong(descriptor.substring(next, from), 36));
            if (i < argTypes.length) {
                argTypes[i] = returnType;
            }
            next = from + 1;
        }

        Class cursor2 = classA;
        while (true) {
            Method method = findMethod(cursor2, methodName, returnType, argTypes.length, argTypes);
            if (method != null) {
                seed = method;
                ENTRIES[index] = seed;
                return method;
            }
            if (cursor2.getName().equals("java.lang.Object")) {
                break;
            }
            cursor2 = cursor2.getSuperclass();
            if (cursor2 == null) {
                resolveClass(236474319701248L);
                break;
            }
        }

        cursor2 = classA;
        while (true) {
            Class[] ifaces = cursor2.getInterfaces();
            if (ifaces != null) {
                for (int i = 0; i < ifaces.length; i++) {
                    Method method = findMethodRecursive(ifaces[i], methodName, returnType, argTypes.length, argTypes);
                    if (method != null) {
                        seed = method;
                        ENTRIES[index] = seed;
                        return method;
                    }
                }
            }
            if (cursor2.getName().equals("java.lang.Object")) {
                break;
            }
            cursor2 = cursor2.getSuperclass();
            if (cursor2 == null) {
                cursor2 = resolveClass(236474319701248L);
            }
        }

        StringBuffer err = new StringBuffer();
        err.append("NoSuchMethodException in ").append(classA.getName()).append(' ')
                .append(returnType.getName()).append(' ').append(methodName).append('(');
        for (int i = 0; i < argTypes.length; i++) {
            err.append(argTypes[i].getName());
            if (i + 1 < argTypes.length) {
                err.append(", ");
            }
        }
        err.append(')');
        throw new RuntimeException(err.toString());
    }

    private static Method findMethodRecursive(Class owner, String name, Class<?> returnType,
                                              int argCount, Class<?>[] argTypes) {
        Method found = findMethod(owner, name, returnType, argCount, argTypes);
        if (found != null) {
            return found;
        }
        Class[] ifaces = owner.getInterfaces();
        if (ifaces != null) {
            for (int i = 0; i < ifaces.length; i++) {
                found = findMethodRecursive(ifaces[i], name, returnType, argCount, argTypes);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static CallSite bootstrap(MethodHandles.Lookup lookup, String siteName, MethodType siteType) {
        MutableCallSite cs = new MutableCallSite(siteType);
        try {
            MethodHandle handle = linkAndInvokeHandle()
                    .asCollector(Object[].class, siteType.parameterCount());
            handle = MethodHandles.insertArguments(handle, 0, lookup, cs, siteName, siteType);
            cs.setTarget(MethodHandles.explicitCastArguments(handle, siteType));
            return cs;
        } catch (Exception ex) {
            throw new RuntimeException("" + " : " + siteName + " : " + siteType.toString(), ex);
        }
    }

    private static MethodHandle linkAndInvokeHandle() {
        LinkCell cell = LinkCell.cells.get(7);
        if (cell == null) {
            try {
                cell = LinkCell.keep(7, MethodHandles.lookup().findStatic(DynamicLinker.class, "", linkAndInvokeType()), null);
            } catch (ReflectiveOperationException ex) {
                cell = LinkCell.keep(7, null, LinkCell.toLinkageError(ex));
            } catch (LinkageError err) {
                cell = LinkCell.keep(7, null, err);
            }
        }
        return (MethodHandle) cell.get();
    }

    private static MethodType linkAndInvokeType() {
        Class<?>[] params = new Class<?>[5];
        params[0] = MethodHandles.Lookup.class;
        params[1] = MutableCallSite.class;
        params[2] = String.class;
        params[3] = MethodType.class;
        params[4] = Object[].class;
        return MethodType.methodType(Object.class, params);
    }

    // The last argument of every call is the encoded site info; the resolved handle replaces the site's target.
    private static Object linkAndInvoke(MethodHandles.Lookup lookup, MutableCallSite callSite,
                                        String siteName, MethodType siteType, Object[] args) {
        try {
            long siteInfo = ((Long) args[args.length - 1]).longValue();
            MethodHandle handle = resolveHandle(lookup, callSite, siteName, siteType, siteInfo);
            callSite.setTarget(MethodHandles.explicitCastArguments(handle, siteType));
            return (Object) handle.asSpreader(Object[].class, args.length).invoke(args);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    // The first character of the site name selects the kind of access: field get/set
    // ('L', 236, 'W', 'i') or method invocation (230 virtual, 212 static, otherwise special).
    private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite callSite,
                                              String siteName, MethodType siteType, long siteInfo) {
        MethodHandle handle = null;
        Method method = null;
        Field field = null;
        char opCode = siteName.charAt(0);

        try {
            if (opCode == 'L' || opCode == 236 || opCode == 'W' || opCode == 'i') {
                field = resolveField(siteInfo);
                Class owner = field.getDeclaringClass();
                String fieldName = field.getName();
                Class<?> fieldType = field.getType();
                if (opCode == 'L') {
                    handle = lookup.findGetter(owner, fieldName, fieldType);
                } else if (opCode == 236) {
                    handle = lookup.findSetter(owner, fieldName, fieldType);
                } else if (opCode == 'W') {
                    handle = lookup.findStaticGetter(owner, fieldName, fieldType);
                } else {
                    handle = lookup.findStaticSetter(owner, fieldName, fieldType);
                }
            } else {
                method = resolveMethod(siteInfo);
                Class owner = method.getDeclaringClass();
                String methodName = method.getName();
                MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (opCode == 230) {
                    handle = lookup.findVirtual(owner, methodName, methodType);
                } else if (opCode == 212) {
                    handle = lookup.findStatic(owner, methodName, methodType);
                } else {
                    handle = lookup.findSpecial(owner, methodName, methodType, owner);
                }
            }
            return MethodHandles.dropArguments(handle, siteType.parameterCount() - 1, long.class);
        } catch (Exception ex) {
            StringBuilder message = new StringBuilder();
            message.append(ex.getClass().getName()).append(" : ")
                    .append(field != null ? field.toString() : (method != null ? method.toString() : " null "))
                    .append(" : ").append(ex.toString());
            throw new RuntimeException(message.toString());
        }
    }

    private static final class LinkCell {
        static final AtomicReferenceArray<LinkCell> cells = new AtomicReferenceArray<LinkCell>(8);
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

        static Object makeSite(MethodHandle bootstrap, Object... info) {
            try {
                Object site = bootstrap.invokeWithArguments(info);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) site).getTarget().type().equals(info[2])) {
                    throw new WrongMethodTypeException();
                }
                return site;
            } catch (Error err) {
                throw err;
            } catch (Throwable ex) {
                throw new BootstrapMethodError(ex);
            }
        }

        static Object makeConstant(MethodHandle bootstrap, Object... info) {
            try {
                if (bootstrap.type().parameterCount() < 2 ||
                        bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) info[2])
                        .invoke(bootstrap.invokeWithArguments(info));
            } catch (Error err) {
                throw err;
            } catch (Throwable ex) {
                throw new BootstrapMethodError(ex);
            }
        }

        static <T extends Throwable> RuntimeException rethrowThrowable(Throwable t) throws T {
            throw (T) t;
        }

        static LinkageError toLinkageError(ReflectiveOperationException ex) {
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError) ex.getCause();
            }
            LinkageError errCCE = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) {
                errCCE = new IllegalAccessError(ex.getMessage());
            }
            if (ex instanceof NoSuchMethodException) {
                errCCE = new NoSuchMethodError(ex.getMessage());
            }
            if (ex instanceof NoSuchFieldException) {
                errCCE = new NoSuchFieldError(ex.getMessage());
            }
            errCCE.initCause(ex.getCause() == null ? ex : ex.getCause());
            return errCCE;
        }
    }
}
