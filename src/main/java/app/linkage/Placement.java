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

class Placement {


    public int lookupValue(int code) {

        if (breakpoints == null) {
            return 0;
        }

        int low = 0;
        int high = breakpoints.length - 1;
        while (low <= high) {
            int mid = (low + high) >>> 1;
            short entry = breakpoints[mid];
            int entryCode = entry & 0xFF;
            if (entryCode < code) {
                low = mid + 1;
            } else if (entryCode > code) {
                high = mid - 1;
            } else {
                return entry >> 8;
            }
        }
        return 0;
    }

    public void moveBy(float xDiff, float yDiff) {
        renderer.place(xDiff + offsetX , yDiff + offsetY , bottom , padding);
    }

    public void rebuild() {
        renderer = BitmapFont.getTexture(context).subImage(top , right, bottom , padding);
    }

    private Placement(BitmapFont context) {
        this.context = context;
    }

    Placement(BitmapFont context, AccessMarker marker) {
        this(context);
    }

    public short left;
    public short top;
    public short right;
    public short bottom;
    public short padding;
    public short offsetX;
    public short offsetY;
    public Sprite renderer;
    public short depth;
    public short gap;
    final BitmapFont context;
    public short[] breakpoints;

    @Override
    public String toString() {
        return decodeText(2165, 330218650278241L) + left
                + decodeText1(2166, 330218650278241L) + top
                + decodeText2(2167, 330218650278241L) + right
                + decodeText3(2168, 330218650278241L);
    }

    private static final Object[] linkCache = new Object[5];
    private static final String[] linkNames = new String[5];
    static {
        initCache();
    }

    private static Object bootstrapInvoke(MethodHandles.Lookup caller, MutableCallSite target, String name,
            MethodType desiredType, Object[] args
    ) {
        try {
            long key = (Long) args[args.length - 1];

            MethodHandle mh = bootstrapAccess(caller, target, name, desiredType, key);

            target.setTarget(MethodHandles.explicitCastArguments(mh, desiredType));

            return mh.asSpreader(Object[].class, args.length).invoke(args);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    private static MethodHandle bootstrapAccess(MethodHandles.Lookup caller, MutableCallSite target, String name,
            MethodType desiredType, long key
    ) {
        char access = name.charAt(0);

        Method ref0 = null;
        Field ref1 = null;
        Class<?> owner0 = null;
        String member0 = null;
        Class<?> type0 = null;
        try {
            MethodHandle mh;
            if (access == 'b' || access == 181 || access == 255 || access == 76) {
                ref1 = resolveField(key);
                owner0 = ref1.getDeclaringClass();
                member0 = ref1.getName();
                type0 = ref1.getType();
                if (access == 'b') {
                    mh = caller.findGetter(owner0, member0, type0);
                } else if (access == 181) {
                    mh = caller.findSetter(owner0, member0, type0);
                } else if (access == 255) {
                    mh = caller.findStaticGetter(owner0, member0, type0);
                } else {
                    mh = caller.findStaticSetter(owner0, member0, type0);
                }
            } else {
                ref0 = resolveMethod(key);
                Class<?> owner = ref0.getDeclaringClass();
                String member = ref0.getName();
                Class<?> type1 = ref0.getReturnType();
                MethodType mt = MethodType.methodType(type1, ref0.getParameterTypes());
                if (access == 242) {
                    mh = caller.findVirtual(owner, member, mt);
                } else if (access == 100) {
                    mh = caller.findStatic(owner, member, mt);
                } else {
                    mh = caller.findSpecial(owner, member, mt, owner);
                }
            }
            return MethodHandles.dropArguments(mh, desiredType.parameterCount() - 1, Long.TYPE);
        } catch (Exception e) {
            StringBuilder msg = new StringBuilder();
            msg.append(e.getClass().getName()).append(" : ")
               .append(ref1 != null ? ref1.toString() : ref0 != null
                       ? ref0.toString() : " null ")
               .append(" : ").append(e.toString());
            throw new RuntimeException(msg.toString());
        }
    }

    static private Field resolveField(long key) {
        int hashCode = decodeSlot(key);
        Field f = null;
        Class<?> owner = null;
        String member = null;
        Class<?> type0 = null;
        Object entry = linkCache[hashCode];
        if (entry instanceof String) {
            // owner, field name and field type, separated by '\b'
            String spec = linkNames[ hashCode ];
            int idx1 = spec.indexOf('\b');
            owner = resolveClass(Long.parseLong(spec.substring(0, idx1), 36));
            ++idx1;
            int idx2 = spec.indexOf('\b', idx1);

            member = spec.substring(idx1, idx2);
            ++idx2;
            type0 = resolveClass(
                    Long.parseLong(spec.substring(idx2), 36));
            Class<?> start = owner;
            while (true) {
                f = findDeclaredField(owner, member, type0);
                if (f != null) {
                    break;
                }
                Class<?>[] arr = owner.getInterfaces();
                if (arr != null) {
                    for (int i = 0; i < arr.length; ++i) {
                        f = findFieldInHierarchy(arr[i], member, type0);
                        if (f != null) {
                            break;
                        }
                    }
                }
                if (f != null) {
                    break;
                }
                String objName = "java.lang.Object";
                if ( owner.getName().equals(objName) ) {
                    StringBuffer b = new StringBuffer();
                    b.append("NoSuchFieldException").append(" in ").append(start.getName())
                            .append(' ').append(type0.getName())
                            .append(' ').append(member);
                    throw new RuntimeException(b.toString());
                }
                owner = owner.getSuperclass();
                if ( owner == null ) {
                    Long key0 = 219911918965484L;
                    owner = resolveClass(key0);
                }
            }
            linkCache[hashCode] = f;
            return f;
        }
        return (Field) entry;
    }

    static private Method resolveMethod(long key) {
        int hashCode = decodeSlot(key);
        Method m = null;
        Class<?> owner = null;
        String member = null;
        Class<?>[] args = null;
        Class<?> type0 = null;
        Object entry = linkCache[hashCode];
        if (entry instanceof String) {
            // owner, method name, parameter types and return type, separated by '\b'
            String spec = linkNames[ hashCode ];
            int idx1 = spec.indexOf('\b');
            owner = resolveClass(
                    Long.parseLong(spec.substring(0, idx1), 36));
            ++idx1;
            int idx2 = spec.indexOf('\b', idx1);
            member = spec.substring(idx1, idx2);
            int count = -1;
            int scan = idx2;
            do {
                ++count;
                ++scan;
            } while ((scan = spec.indexOf('\b', scan)) > -1);
            args = new Class[count - 1];
            int pos = idx2 + 1;
            for (int i = 0; i < count; ++i) {
                int idx = spec.indexOf('\b', pos);
                type0 = resolveClass(Long.parseLong(
                        spec.substring(pos, idx), 36));
                if (i < args.length) {
                    args[i] = type0;
                }
                pos = idx + 1;
            }
            Class<?> start = owner;
            while (true) {
                m = findDeclaredMethod(owner, member, type0, args.length, args);
                if (m != null) {
                    break;
                }
                String objName = "java.lang.Object";
                if ( owner.getName().equals(objName) ) {
                    break;
                }
                owner = owner.getSuperclass();
                if ( owner == null ) {
                    Long key0 = 219911918965484L;
                    owner = resolveClass(key0);
                    break;
                }
            }
            if (m == null) {
                owner = start;
                while (true) {
                    Class<?>[] arr = owner.getInterfaces();
                    if (arr != null) {
                        for (int i = 0; i < arr.length; ++i) {
                            m = findMethodInHierarchy(arr[i], member, type0, args.length, args);
                            if (m != null) {
                                break;
                            }
                        }
                        if (m != null) {
                            break;
                        }
                    }
                    String objName = "java.lang.Object";
                    if ( owner.getName().equals(objName) ) {
                        break;
                    }
                    owner = owner.getSuperclass();
                    if ( owner == null ) {
                        owner = resolveClass(219911918965484L);
                    }
                }
            }
            if (m == null) {
                StringBuffer b = new StringBuffer();
                b.append("NoSuchMethodException").append(" in ").append(start.getName())
                        .append(' ').append(type0.getName())
                        .append(' ').append(member).append('(');
                for (int i = 0; i < args.length; ++i) {
                    b.append(args[i].getName());
                    if (i + 1 < args.length) {
                        b.append(", ");
                    }
                }
                b.append(')');
                throw new RuntimeException(b.toString());
            } else {
                linkCache[hashCode] = m;
            }
            return m;
        }
        return (Method) entry;
    }

    static private Class resolveClass(long key) {
        int hashCode = decodeSlot(key);
        Class c = null;
        Object entry = linkCache[hashCode];
        try {
            if (entry instanceof String) {
                c = Class.forName(linkNames[ hashCode ]);
                linkCache[hashCode] = c;
                return c;
            }
        } catch ( Exception e ) {
            throw new RuntimeException(e.toString());
        }
        return (Class) entry;
    }

    static private Field findDeclaredField(Class<?> declaringClass, String fieldName, Class<?> fieldType) {
        for (Field f : declaringClass.getDeclaredFields()) {
            if (f.getName().equals(fieldName) && f.getType() == fieldType) {
                return f;
            }
        }
        return null;
    }

    static private Method findDeclaredMethod(Class<?> declaringClass, String methodName, Class<?> returnType,
            int argc, Class<?>[] argTypes
    ) {
        for (Method m : declaringClass.getDeclaredMethods()) {
            if (m.getName().equals(methodName) && m.getReturnType() == returnType) {
                Class<?>[] mArgTypes = m.getParameterTypes();
                if (mArgTypes.length == argc) {
                    int i = 0;
                    while (i < argc && mArgTypes[i] == argTypes[i]) {
                        ++i;
                    }
                    if (i == argc)
                        return m;
                }
            }
        }
        return null;
    }

    static private Field findFieldInHierarchy(Class<?> declaringClass, String name, Class<?> type) {
        Field f = findDeclaredField(declaringClass, name, type);
        if (f != null) {
            return f;
        }

        Class<?>[] arr = declaringClass.getInterfaces();
        if (arr != null) {
            for (int i = 0; i < arr.length; ++i) {
                f = findFieldInHierarchy(arr[i], name, type);
                if (f != null) {
                    return f;
                }
            }
        }
        return null;
    }

    static private Method findMethodInHierarchy(Class<?> declaringClass, String name, Class<?> returnType, 
            int argc, Class<?>[] args
    ) {
        Method f = findDeclaredMethod(declaringClass, name, returnType, argc, args);
        if (f != null) {
            return f;
        }

        Class<?>[] arr = declaringClass.getInterfaces();
        if (arr != null) {
            for (int i = 0; i < arr.length; ++i) {
                f = findMethodInHierarchy(arr[i], name, returnType, argc, args);
                if (f != null) {
                    return f;
                }
            }
        }
        return null;
    }

    static private void initCache() {
        int i = -1;
        linkCache[++i] = "";

        linkCache[++i] = int.class;
        linkNames[ i ] = "java/lang/Integer";

        linkCache[++i] = "";
        linkCache[++i] = "";
        linkCache[++i] = "";
    }

    // Decodes the slot's name from the key on first use and returns the slot index.
    static private int decodeSlot(long key) {
        int hashCode = (int) (key >>> 46);
        if (linkNames[ hashCode ] != null) {
            return hashCode;
        }
        Object entry = linkCache[hashCode];
        if (!(entry instanceof String)) {
            return hashCode;
        }
        int lenFactor = (int) ((key >>> 42) & 63);
        int len;
        switch (lenFactor) {
            case 0:
                len = 36;
                break;
            case 1:
                len = 58;
                break;
            case 2:
                len = 39;
                break;
            case 3:
                len = 8;
                break;
            case 4:
                len = 19;
                break;
            case 5:
                len = 33;
                break;
            case 6:
                len = 55;
                break;
            case 7:
                len = 47;
                break;
            case 8:
                len = 12;
                break;
            case 9:
                len = 22;
                break;
            case 10:
                len = 14;
                break;
            case 11:
                len = 1;
                break;
            case 12:
                len = 2;
                break;
            case 13:
                len = 23;
                break;
            case 14:
                len = 16;
                break;
            case 15:
                len = 44;
                break;
            case 16:
                len = 15;
                break;
            case 17:
                len = 25;
                break;
            case 18:
                len = 63;
                break;
            case 19:
                len = 30;
                break;
            case 20:
                len = 52;
                break;
            case 21:
                len = 41;
                break;
            case 22:
                len = 21;
                break;
            case 23:
                len = 46;
                break;
            case 24:
                len = 43;
                break;
            case 25:
                len = 3;
                break;
            case 26:
                len = 6;
                break;
            case 27:
                len = 10;
                break;
            case 28:
                len = 51;
                break;
            case 29:
                len = 26;
                break;
            case 30:
                len = 62;
                break;
            case 31:
                len = 57;
                break;
            case 32:
                len = 50;
                break;
            case 33:
                len = 48;
                break;
            case 34:
                len = 42;
                break;
            case 35:
                len = 24;
                break;
            case 36:
                len = 5;
                break;
            case 37:
                len = 13;
                break;
            case 38:
                len = 54;
                break;
            case 39:
                len = 35;
                break;
            case 40:
                len = 7;
                break;
            case 41:
                len = 31;
                break;
            case 42:
                len = 34;
                break;
            case 43:
                len = 37;
                break;
            case 44:
                len = 11;
                break;
            case 45:
                len = 0;
                break;
            case 46:
                len = 9;
                break;
            case 47:
                len = 17;
                break;
            case 48:
                len = 45;
                break;
            case 49:
                len = 38;
                break;
            case 50:
                len = 28;
                break;
            case 51:
                len = 4;
                break;
            case 52:
                len = 18;
                break;
            case 53:
                len = 29;
                break;
            case 54:
                len = 49;
                break;
            case 55:
                len = 53;
                break;
            case 56:
                len = 40;
                break;
            case 57:
                len = 32;
                break;
            case 58:
                len = 59;
                break;
            case 59:
                len = 60;
                break;
            case 60:
                len = 56;
                break;
            case 61:
                len = 20;
                break;
            case 62:
                len = 61;
                break;
            default:
                len = 27;
                break;
        }
        int len0 = len;
        int[] offsets = new int[6];
        for ( int i = 0; i < 6; ++i ) {
            int a0 = (int) ((key >>> (7 * (offsets.length - i - 1))) & 127);
            a0 -= len0;
            if ( a0 < 0 ) {
                a0 += 128;
            }
            offsets[ i ] = a0;
        }
        char[] value = ((String) entry).toCharArray();
        for ( int i = 0; i < value.length; ++i ) {
            int len1 = offsets[i % offsets.length];
            if ( len1 == 0 ) {
                break;
            }
            value[i] ^= len1;
        }
        linkNames[ hashCode ] = new String(value);
        return hashCode;
    }

    static final private class CallLinkage {
        static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray<>(6);

        final Object value;
        final LinkageError error;

        static CallLinkage keep(int idx, Object result, LinkageError fault) {
            cells.compareAndSet(idx, null, new CallLinkage(result, fault));
            return cells.get(idx);
        }

        static Object site(MethodHandle mh, Object... args) {
            try {
                Object out = mh.invokeWithArguments(args);
                if (!(out instanceof java.lang.invoke.CallSite)) {
                    throw new ClassCastException();
                }
                if (!((java.lang.invoke.CallSite) out).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return out;
            } catch (Error t) {
                throw t;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle mh, Object... args) {
            try {
                if (mh.type().parameterCount() < 2 || mh.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class) args[2]).invoke(mh.invokeWithArguments(args));
            } catch (Error t) {
                throw t;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError failure = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                failure = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                failure = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                failure = new NoSuchFieldError(e.getMessage());
            }
            failure.initCause(e.getCause() == null ? e : e.getCause());
            return failure;
        }

        CallLinkage(Object result, LinkageError fault) {
            value = result;
            error = fault;
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }

    static private MethodType bootstrapInvokeType() {
        Class[] params = { MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class };
        return MethodType.methodType(Object.class, params);
    }

    static private MethodType bootstrapSiteType() {
        Class[] params = { MethodHandles.Lookup.class, String.class, MethodType.class };
        return MethodType.methodType(CallSite.class, params);
    }

    static private MethodType decodeTextType() {
        Class[] params = { int.class, long.class };
        return MethodType.methodType(String.class, params);
    }

    static private MethodHandle bootstrapSiteHandle() {
        CallLinkage site = CallLinkage.cells.get(1);
        if (site == null) {
            try {
                site = CallLinkage.keep(1, MethodHandles.lookup().findStatic(Placement.class, "", bootstrapSiteType()), null);
            } catch (ReflectiveOperationException e) {
                site = CallLinkage.keep(1, null, CallLinkage.failure(e));
            } catch (LinkageError e) {
                site = CallLinkage.keep(1, null, e);
            }
        }
        return (MethodHandle) site.get();
    }

    static private MethodHandle bootstrapInvokeHandle() {
        CallLinkage site = CallLinkage.cells.get(5);
        if (site == null) {
            try {
                site = CallLinkage.keep(5, MethodHandles.lookup().findStatic(Placement.class, "", bootstrapInvokeType()), null);
            } catch (ReflectiveOperationException e) {
                site = CallLinkage.keep(5, null, CallLinkage.failure(e));
            } catch (LinkageError e) {
                site = CallLinkage.keep(5, null, e);
            }
        }
        return (MethodHandle) site.get();
    }

    static private CallSite bootstrapSite(MethodHandles.Lookup caller, String name, MethodType type) {
        MutableCallSite site = new MutableCallSite(type);
        try {
            MethodHandle fallback = MethodHandles.insertArguments(bootstrapInvokeHandle().asCollector(Object[].class, type.parameterCount()), 0, caller, site, name, type);
            fallback = MethodHandles.explicitCastArguments(fallback, type);
            site.setTarget(fallback);
            return site;
        } catch (Exception e) {
            throw new RuntimeException("" + " : " + name + " : " + type.toString(), e);
        }
    }

    static private String decodeText(int idx, long key) {
        CallLinkage result = CallLinkage.cells.get(0);
        if (result == null) {
            try {
                result = CallLinkage.keep(0, CallLinkage.site(bootstrapSiteHandle(), MethodHandles.lookup(), "", decodeTextType()), null);
            } catch (LinkageError e) {
                result = CallLinkage.keep(0, null, e);
            }
        }
        try {
            return (String) ((CallSite) result.get()).getTarget().invokeExact(idx, key);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    static private String decodeText1(int idx, long key) {
        CallLinkage result = CallLinkage.cells.get(2);
        if (result == null) {
            try {
                result = CallLinkage.keep(2, CallLinkage.site(bootstrapSiteHandle(), MethodHandles.lookup(), "", decodeTextType()), null);
            } catch (LinkageError e) {
                result = CallLinkage.keep(2, null, e);
            }
        }
        try {
            return (String) ((CallSite) result.get()).getTarget().invokeExact(idx, key);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    static private String decodeText2(int idx, long key) {
        CallLinkage result = CallLinkage.cells.get(3);
        if (result == null) {
            try {
                result = CallLinkage.keep(3, CallLinkage.site(bootstrapSiteHandle(), MethodHandles.lookup(), "", decodeTextType()), null);
            } catch (LinkageError e) {
                result = CallLinkage.keep(3, null, e);
            }
        }
        try {
            return (String) ((CallSite) result.get()).getTarget().invokeExact(idx, key);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    static private String decodeText3(int idx, long key) {
        CallLinkage result = CallLinkage.cells.get(4);
        if (result == null) {
            try {
                result = CallLinkage.keep(4, CallLinkage.site(bootstrapSiteHandle(), MethodHandles.lookup(), "", decodeTextType()), null);
            } catch (LinkageError e) {
                result = CallLinkage.keep(4, null, e);
            }
        }
        try {
            return (String) ((CallSite) result.get()).getTarget().invokeExact(idx, key);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

}
