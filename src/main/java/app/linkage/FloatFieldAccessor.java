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

public class FloatFieldAccessor extends AbstractBridge {

    private final Accessor2 primaryAccessor = newTypedBinding(decodeSite0(1473, 287533451302721L), false, Float.TYPE);

    private final Accessor2 secondaryAccessor = newTypedBinding(decodeSite1(1474, 287533451302721L), false, Float.TYPE);

    private final Accessor2 tertiaryAccessor = newTypedBinding(decodeSite2(1475, 287533451302721L), false, Float.TYPE);

    private static final Object[] constants = new Object['\u0005'];

    private static final String[] names = new String['\u0005'];

    private static void initConstants() {
        constants[0] = "";
        constants[1] = Integer.TYPE;
        names[1] = "java/lang/Integer";
        constants[2] = "";
        constants[3] = "";
        constants[4] = "";
    }

    static float readPrimary(FloatFieldAccessor obj, Object target) {
        return obj.getPrimary(target);
    }

    static void writePrimary(FloatFieldAccessor obj, Object target, float value) {
        obj.setPrimary(target, value);
    }

    static float readSecondary(FloatFieldAccessor obj, Object target) {
        return obj.getSecondary(target);
    }

    static void writeSecondary(FloatFieldAccessor obj, Object target, float value) {
        obj.setSecondary(target, value);
    }

    static float readTertiary(FloatFieldAccessor obj, Object target) {
        return obj.getTertiary(target);
    }

    static void writeTertiary(FloatFieldAccessor obj, Object target, float value) {
        obj.setTertiary(target, value);
    }

    public FloatFieldAccessor() {
        super(Constants.FLOAT_ACCESSOR);
    }

    private static Class resolveClass(long token) {
        Class owner = null;
        int index = decodeName(token);
        Object raw = constants[index];
        if (raw instanceof String) {
            try {
                owner = Class.forName(names[index]);
                constants[index] = owner;
            } catch (Exception e) {
                throw new RuntimeException(e.toString());
            }
        } else {
            owner = (Class) raw;
        }
        return owner;
    }

    // Unmasks the name entry selected by the token with a key derived from its bits and caches the result.
    private static int decodeName(long token) {
        int index = (int) (token >>> 46);
        if (names[index] != null) {
            return index;
        }
        Object raw = constants[index];
        if (!(raw instanceof String)) {
            return index;
        }
        int shift = 0;
        switch ((int) (token >>> 42 & 63L)) {
            case 0: {
                shift = 41;
                break;
            }
            case 1: {
                shift = 58;
                break;
            }
            case 2: {
                shift = 57;
                break;
            }
            case 3: {
                shift = 4;
                break;
            }
            case 4: {
                shift = 1;
                break;
            }
            case 5: {
                shift = 48;
                break;
            }
            case 6: {
                shift = 62;
                break;
            }
            case 7: {
                shift = 24;
                break;
            }
            case 8: {
                shift = 23;
                break;
            }
            case 9: {
                shift = 19;
                break;
            }
            case 10: {
                shift = 26;
                break;
            }
            case 11: {
                shift = 3;
                break;
            }
            case 12: {
                shift = 35;
                break;
            }
            case 13: {
                shift = 12;
                break;
            }
            case 14: {
                shift = 47;
                break;
            }
            case 15: {
                shift = 22;
                break;
            }
            case 16: {
                shift = 63;
                break;
            }
            case 17: {
                shift = 2;
                break;
            }
            case 18: {
                shift = 43;
                break;
            }
            case 19: {
                shift = 51;
                break;
            }
            case 20: {
                shift = 32;
                break;
            }
            case 21: {
                shift = 56;
                break;
            }
            case 22: {
                shift = 11;
                break;
            }
            case 23: {
                shift = 28;
                break;
            }
            case 24: {
                shift = 39;
                break;
            }
            case 25: {
                shift = 9;
                break;
            }
            case 26: {
                shift = 16;
                break;
            }
            case 27: {
                shift = 14;
                break;
            }
            case 28: {
                shift = 37;
                break;
            }
            case 29: {
                shift = 44;
                break;
            }
            case 30: {
                shift = 49;
                break;
            }
            case 31: {
                shift = 25;
                break;
            }
            case 32: {
                shift = 55;
                break;
            }
            case 33: {
                shift = 5;
                break;
            }
            case 34: {
                shift = 18;
                break;
            }
            case 35: {
                shift = 42;
                break;
            }
            case 36: {
                shift = 17;
                break;
            }
            case 37: {
                shift = 8;
                break;
            }
            case 38: {
                shift = 50;
                break;
            }
            case 39: {
                shift = 6;
                break;
            }
            case 40: {
                shift = 33;
                break;
            }
            case 41: {
                shift = 21;
                break;
            }
            case 42: {
                shift = 30;
                break;
            }
            case 43: {
                shift = 34;
                break;
            }
            case 44: {
                shift = 29;
                break;
            }
            case 45: {
                shift = 59;
                break;
            }
            case 46: {
                shift = 45;
                break;
            }
            case 47: {
                shift = 40;
                break;
            }
            case 48: {
                shift = 46;
                break;
            }
            case 49: {
                shift = 10;
                break;
            }
            case 50: {
                shift = 0;
                break;
            }
            case 51: {
                shift = 20;
                break;
            }
            case 52: {
                shift = 7;
                break;
            }
            case 53: {
                shift = 54;
                break;
            }
            case 54: {
                shift = 61;
                break;
            }
            case 55: {
                shift = 13;
                break;
            }
            case 56: {
                shift = 15;
                break;
            }
            case 57: {
                shift = 27;
                break;
            }
            case 58: {
                shift = 53;
                break;
            }
            case 59: {
                shift = 31;
                break;
            }
            case 60: {
                shift = 36;
                break;
            }
            case 61: {
                shift = 60;
                break;
            }
            case 62: {
                shift = 52;
                break;
            }
            default: {
                shift = 38;
            }
        }
        int key = shift;
        int bits = 7;
        int nbytes = 6;
        int[] keys = new int[nbytes];
        for (int i = 0; i < nbytes; i++) {
            int k = (int) (token >>> bits * (nbytes - 1 - i) & 127L) - key;
            if (k < 0) {
                k += 128;
            }
            keys[i] = k;
        }
        char[] arr = ((String) raw).toCharArray();
        for (int i = 0; i < arr.length; i++) {
            int k = keys[i % keys.length];
            if (k == 0) {
                break;
            }
            arr[i] ^= k;
        }
        names[index] = new String(arr);
        return index;
    }

    private static Field findField(Class owner, String name, Class type) {
        Field f = null;
        Field[] fields = owner.getDeclaredFields();
        for (int i = 0; i < fields.length; i++) {
            if ((fields[i].getName().equals(name)) && (fields[i].getType() == type)) {
                f = fields[i];
                break;
            }
        }
        return f;
    }

    private static Field resolveField(long token) {
        Field raw = null;
        int index = decodeName(token);
        Object resolved = constants[index];
        if (resolved instanceof String) {
            String name = names[index];
            int pos = name.indexOf('\b');
            Class owner = resolveClass(Long.parseLong(name.substring(0, pos), 36));
            int oldPos = pos + 1;
            pos = name.indexOf('\b', oldPos);
            String fName = name.substring(oldPos, pos);
            oldPos = pos + 1;
            Class fType = resolveClass(Long.parseLong(name.substring(oldPos), 36));
            Class c = owner;
            while (true) {
                raw = findField(c, fName, fType);
                if (raw != null) {
                    break;
                }
                Class[] cc = c.getInterfaces();
                if (cc != null) {
                    for (int i = 0; i < cc.length; i++) {
                        raw = findFieldInInterfaces(cc[i], fName, fType);
                        if (raw != null) {
                            constants[index] = raw;
                            return raw;
                        }
                    }
                }
                if (c.getName().equals("java.lang.Object")) {
                    break;
                }
                c = c.getSuperclass();
                if (c == null) {
                    c = resolveClass(263965777002384L);
                }
            }
            if (raw == null) {
                StringBuffer sb = new StringBuffer();
                sb.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(fType.getName()).append(' ').append(fName);
                throw new RuntimeException(sb.toString());
            }
            constants[index] = raw;
            return raw;
        } else {
            return (Field) resolved;
        }
    }

    private float getPrimary(Object obj) {
        return primaryAccessor.getFloat(obj);
    }

    private void setPrimary(Object obj, float value) {
        primaryAccessor.setFloat(obj, value);
    }

    private float getSecondary(Object obj) {
        return secondaryAccessor.getFloat(obj);
    }

    private void setSecondary(Object obj, float value) {
        secondaryAccessor.setFloat(obj, value);
    }

    private float getTertiary(Object obj) {
        return tertiaryAccessor.getFloat(obj);
    }

    private void setTertiary(Object obj, float value) {
        tertiaryAccessor.setFloat(obj, value);
    }

    private static Method findMethod(Class owner, String name, Class rType, int nParams, Class[] pTypes) {
        Method raw = null;
        Method[] methods = owner.getDeclaredMethods();
        for (int i = 0; i < methods.length; i++) {
            if ((methods[i].getName().equals(name)) && (methods[i].getReturnType() == rType)) {
                Class mTypes[] = methods[i].getParameterTypes();
                if (mTypes.length == nParams) {
                    int j = 0;
                    while (j < nParams) {
                        if (mTypes[j] != pTypes[j]) break;
                        j++;
                    }
                    if (j == nParams) {
                        raw = methods[i];
                        break;
                    }
                }
            }
        }
        return raw;
    }

    private static Method findMethodInInterfaces(Class owner, String name, Class rType, int nParams, Class[] pTypes) {
        Method raw = findMethod(owner, name, rType, nParams, pTypes);
        if (raw != null) return raw;
        Class[] cc = owner.getInterfaces();
        if (cc != null) {
            for (int i = 0; i < cc.length; i++) {
                raw = findMethodInInterfaces(cc[i], name, rType, nParams, pTypes);
                if (raw != null) break;
            }
        }
        return raw;
    }

    private static Field findFieldInInterfaces(Class owner, String name, Class type) {
        Field raw = findField(owner, name, type);
        if (raw != null) return raw;
        Class[] cc = owner.getInterfaces();
        if (cc != null) {
            for (int i = 0; i < cc.length; i++) {
                raw = findFieldInInterfaces(cc[i], name, type);
                if (raw != null) break;
            }
        }
        return raw;
    }

    private static Method resolveMethod(long token) {
        Method raw = null;
        int index = decodeName(token);
        Object resolved = constants[index];
        if (resolved instanceof String) {
            String name = names[index];
            int pos = name.indexOf('\b');
            Class owner = resolveClass(Long.parseLong(name.substring(0, pos), 36));
            int oldPos = pos + 1;
            pos = name.indexOf('\b', oldPos);
            String mName = name.substring(oldPos, pos);
            // Count the type entries (parameters plus return type) after the method name.
            int nParams = -1;
            int scan = pos;
            do {
                nParams++;
                scan++;
            } while ((scan = name.indexOf('\b', scan)) > -1);
            Class[] pTypes = new Class[nParams - 1];
            Class rType = null;
            oldPos = pos + 1;
            for (int i = 0; i < nParams; i++) {
                pos = name.indexOf('\b', oldPos);
                rType = resolveClass(Long.parseLong(name.substring(oldPos, pos), 36));
                if (i < pTypes.length) {
                    pTypes[i] = rType;
                }
                oldPos = pos + 1;
            }
            Class c = owner;
            boolean repeat = true;
            while (repeat) {
                raw = findMethod(c, mName, rType, pTypes.length, pTypes);
                if (raw != null) break;
                if (c.getName().equals("java.lang.Object")) {
                    repeat = false;
                    break;
                }
                c = c.getSuperclass();
                if (c == null) {
                    c = resolveClass(263965777002384L);
                    repeat = false;
                }
            }
            if (!repeat) {
                c = owner;
                repeat = true;
                while (repeat) {
                    Class[] cc = c.getInterfaces();
                    if (cc != null) {
                        for (int i = 0; i < cc.length; i++) {
                            raw = findMethodInInterfaces(cc[i], mName, rType, pTypes.length, pTypes);
                            if (raw != null) {
                                constants[index] = raw;
                                return raw;
                            }
                        }
                    }
                    if (c.getName().equals("java.lang.Object")) {
                        repeat = false;
                        break;
                    }
                    c = c.getSuperclass();
                    if (c == null) {
                        c = resolveClass(263965777002384L);
                    }
                }
            }
            if (raw == null) {
                StringBuffer sb = new StringBuffer();
                sb.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(rType.getName()).append(' ').append(mName).append('(');
                for (int i = 0; i < pTypes.length; i++) {
                    sb.append(pTypes[i].getName());
                    if (i + 1 < pTypes.length)
                        sb.append(", ");
                }
                sb.append(')');
                throw new RuntimeException(sb.toString());
            }
            constants[index] = raw;
            return raw;
        } else {
            return (Method) resolved;
        }
    }

    private static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        MutableCallSite callSite = new MutableCallSite(type);
        try {
            callSite.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(invokerHandle()
                    .asCollector(Object[].class, type.parameterCount()), 0, lookup, callSite, name, type), type));
            return callSite;
        } catch (Exception e) {
            throw new RuntimeException(new StringBuilder().append("").append(" : ").append(name).append(" : ")
                    .append(type.toString()).toString(), e);
        }
    }

    // The first character of the descriptor selects field getter/setter (static or not) or virtual/static/special method.
    private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite callSite, String descriptor, MethodType type, long token) {
        char mode = descriptor.charAt(0);
        MethodHandle target = null;
        Field field = null;
        Method method = null;
        try {
            if (mode == 'l' || mode == 'H' || mode == 'Ì' || mode == 'è') {
                field = resolveField(token);
                Class owner = field.getDeclaringClass();
                String name = field.getName();
                Class fType = field.getType();
                if (mode == 'Ì') {
                    target = lookup.findGetter(owner, name, fType);
                } else if (mode == 'è') {
                    target = lookup.findSetter(owner, name, fType);
                } else if (mode == 'l') {
                    target = lookup.findStaticGetter(owner, name, fType);
                } else {
                    target = lookup.findStaticSetter(owner, name, fType);
                }
            } else {
                method = resolveMethod(token);
                Class owner = method.getDeclaringClass();
                String mName = method.getName();
                MethodType mType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (mode == 'ä') {
                    target = lookup.findVirtual(owner, mName, mType);
                } else if (mode == '¢') {
                    target = lookup.findStatic(owner, mName, mType);
                } else {
                    target = lookup.findSpecial(owner, mName, mType, owner);
                }
            }
            return MethodHandles.dropArguments(target, type.parameterCount() - 1, Long.TYPE);
        } catch (Exception e) {
            StringBuilder sb = new StringBuilder();
            sb.append(e.getClass().getName()).append(" : ").append(field != null ? field.toString() : method != null ? method.toString() : " null ").append(" : ").append(e.toString());
            throw new RuntimeException(sb.toString());
        }
    }

    private static Object bootstrapCall(MethodHandles.Lookup callerClass, MutableCallSite callSite, String name, MethodType type, Object[] args) {
        try {
            MethodHandle target = resolveHandle(callerClass, callSite, name, type, (Long) args[args.length - 1]);
            callSite.setTarget(MethodHandles.explicitCastArguments(target, type));
            return target.asSpreader(Object[].class, args.length).invoke(args);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    private static String decodeSite0(int i, long j) {
        LinkCell saved = LinkCell.cells.get(0);
        if (saved == null) {
            try {
                saved = LinkCell.keep(0, LinkCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeSiteType()), null);
            } catch (LinkageError e) {
                saved = LinkCell.keep(0, null, e);
            }
        }
        try {
            return (String) ((CallSite) saved.get()).getTarget().invokeExact(i, j);
        } catch (Throwable e) {
            throw LinkCell.pass(e);
        }
    }

    private static MethodHandle bootstrapHandle() {
        LinkCell saved = LinkCell.cells.get(1);
        if (saved == null) {
            try {
                saved = LinkCell.keep(1, MethodHandles.lookup().findStatic(FloatFieldAccessor.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                saved = LinkCell.keep(1, null, LinkCell.failure(e));
            } catch (LinkageError e) {
                saved = LinkCell.keep(1, null, e);
            }
        }
        return (MethodHandle) saved.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(CallSite.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    private static MethodType decodeSiteType() {
        return MethodType.methodType(String.class, new Class[]{Integer.TYPE, Long.TYPE});
    }

    private static final class LinkCell {
        static final AtomicReferenceArray<LinkCell> cells = new AtomicReferenceArray<LinkCell>(5);
        final Object value;
        final LinkageError error;

        LinkCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static LinkCell keep(int i, Object value, LinkageError error) {
            cells.compareAndSet(i, null, new LinkCell(value, error));
            return cells.get(i);
        }

        Object get() {
            if (error != null) throw error;
            return value;
        }

        static LinkageError failure(ReflectiveOperationException f) {
            if (f.getCause() instanceof LinkageError) return (LinkageError) f.getCause();
            LinkageError produced = new IncompatibleClassChangeError(f.getMessage());
            if (f instanceof IllegalAccessException) produced = new IllegalAccessError(f.getMessage());
            if (f instanceof NoSuchMethodException) produced = new NoSuchMethodError(f.getMessage());
            if (f instanceof NoSuchFieldException) produced = new NoSuchFieldError(f.getMessage());
            produced.initCause(f.getCause() == null ? f : f.getCause());
            return produced;
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object site = bootstrap.invokeWithArguments(args);
                if (!(site instanceof CallSite)) throw new ClassCastException();
                CallSite result = (CallSite) site;
                if (!result.getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
                return MethodHandles.identity((Class) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }

    private static MethodHandle invokerHandle() {
        LinkCell saved = LinkCell.cells.get(4);
        if (saved == null) {
            try {
                saved = LinkCell.keep(4, MethodHandles.lookup().findStatic(FloatFieldAccessor.class, "", invokerType()), null);
            } catch (ReflectiveOperationException e) {
                saved = LinkCell.keep(4, null, LinkCell.failure(e));
            } catch (LinkageError e) {
                saved = LinkCell.keep(4, null, e);
            }
        }
        return (MethodHandle) saved.get();
    }

    private static MethodType invokerType() {
        return MethodType.methodType(Object.class, new Class[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class});
    }

    private static String decodeSite1(int i, long j) {
        LinkCell saved = LinkCell.cells.get(2);
        if (saved == null) {
            try {
                saved = LinkCell.keep(2, LinkCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeSiteType()), null);
            } catch (LinkageError e) {
                saved = LinkCell.keep(2, null, e);
            }
        }
        try {
            return (String) ((CallSite) saved.get()).getTarget().invokeExact(i, j);
        } catch (Throwable e) {
            throw LinkCell.pass(e);
        }
    }

    private static String decodeSite2(int i, long j) {
        LinkCell saved = LinkCell.cells.get(3);
        if (saved == null) {
            try {
                saved = LinkCell.keep(3, LinkCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeSiteType()), null);
            } catch (LinkageError e) {
                saved = LinkCell.keep(3, null, e);
            }
        }
        try {
            return (String) ((CallSite) saved.get()).getTarget().invokeExact(i, j);
        } catch (Throwable e) {
            throw LinkCell.pass(e);
        }
    }

    static {
        initConstants();
    }
}
