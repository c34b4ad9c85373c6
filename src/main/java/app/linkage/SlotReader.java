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

/**
 * Reads int slot values through bindings whose call sites are resolved
 * lazily from encoded class, field and method descriptions.
 */
public class SlotReader extends AbstractBridge
{
    private final Accessor2 firstSlot = newTypedBinding(siteName0(3343, 319136960419577L),
            true,
            int.class);
    private final Accessor2 secondSlot = newTypedBinding(siteName1(3344, 319136960419577L),
            true,
            int.class);
    private final Accessor2 thirdSlot = newTypedBinding(siteName2(3345, 319136960419577L),
            true,
            int.class);

    private static Method findMethod(Class ___instance,
                                     String ___n,
                                     Class ___retval,
                                     int ___pcount,
                                     Class[] ___ptypes)
    {
        Method[] methods = ___instance.getDeclaredMethods();
        for (Method m : methods) {
            if (m.getName().equals(___n) && (m.getReturnType() == ___retval)) {
                Class[] params = m.getParameterTypes();
                if (params.length != ___pcount) {
                    continue;
                }
                boolean match = true;
                for (int i = 0; i < ___pcount; i++) {
                    if (params[i] != ___ptypes[i]) {
                        match = false;
                        break;
                    }
                }
                if (match) {
                    return m;
                }
            }
        }
        return null;
    }

    private static Field findField(Class ___instance,
                                   String ___n,
                                   Class ___retval)
    {
        Field[] fields = ___instance.getDeclaredFields();
        for (Field f : fields) {
            if (f.getName().equals(___n) && (f.getType() == ___retval)) {
                return f;
            }
        }
        return null;
    }

    private static CallSite bootstrap(MethodHandles.Lookup ___lookup,
                                      String ___name,
                                      MethodType ___type)
    {
        MutableCallSite ___callsite = new MutableCallSite(___type);
        try {
            MethodHandle ___handle = handleFactory1();
            MethodHandle ___target = MethodHandles.insertArguments(___handle.asCollector(Object[].class, ___type.parameterCount()), 0, ___lookup, ___callsite, ___name, ___type);
            ___target = MethodHandles.explicitCastArguments(___target, ___type);
            ___callsite.setTarget(___target);
        } catch (Exception e) {
            StringBuffer buf = new StringBuffer();
            buf.append("").append(" : ").append(
                    ___name).append(" : ").append(___type.toString());
            throw new RuntimeException(buf.toString(), e);
        }
        return ___callsite;
    }


    private static MethodHandle resolveHandle(MethodHandles.Lookup ___caller,
                                              MutableCallSite ___site,
                                              String ___name,
                                              MethodType ___type,
                                              long ___encodedInfo)
    {
        char ___opcode = ___name.charAt(0);
        Class ___owner = null;
        Class ___stype = null;
        String ___n = null;
        Field ___f = null;
        Method ___m = null;
        MethodHandle ___mh = null;
        try {

            if ((___opcode == 212) || (___opcode == 208) || (___opcode == 75) || (___opcode == 83)) {
                ___f = resolveField(___encodedInfo);
                ___owner = ___f.getDeclaringClass();
                ___n = ___f.getName();
                ___stype = ___f.getType();
                if (___opcode == 212) {
                    ___mh = ___caller.findGetter(___owner, ___n, ___stype);
                } else if (___opcode == 208) {
                    ___mh = ___caller.findSetter(___owner, ___n, ___stype);
                } else if (___opcode == 75) {
                    ___mh = ___caller.findStaticGetter(___owner, ___n, ___stype);
                } else {
                    ___mh = ___caller.findStaticSetter(___owner, ___n, ___stype);
                }

            } else {
                ___m = resolveMethod(___encodedInfo);
                ___owner = ___m.getDeclaringClass();
                ___n = ___m.getName();
                ___stype = ___m.getReturnType();
                Class[] ___params = ___m.getParameterTypes();
                MethodType ___methodType = MethodType.methodType(___stype, ___params);
                if (___opcode == 234) {
                    ___mh = ___caller.findVirtual(___owner, ___n, ___methodType);
                } else if (___opcode == 244) {
                    ___mh = ___caller.findStatic(___owner, ___n, ___methodType);
                } else {
                    ___mh = ___caller.findSpecial(___owner, ___n, ___methodType, ___owner);
                }

            }
            // The trailing long argument carries the encoded entry and is not passed on
            ___mh = MethodHandles.dropArguments(___mh, ___type.parameterCount() - 1, long.class);
        } catch (Exception e) {
            StringBuilder b = new StringBuilder();
            b.append(e.getClass().getName()).append(" : ").append((___f != null) ? ___f.toString() : ((___m != null) ? ___m.toString() : " null ")).append(" : ").append(e.toString());
            throw new RuntimeException(b.toString());
        }
        return ___mh;
    }


    private static Object linkCallSite(MethodHandles.Lookup ___caller,
                                       MutableCallSite ___site,
                                       String ___name,
                                       MethodType ___type,
                                       Object[] ___args)
    {
        int ___nargs = ___args.length;
        long ___encodedInfo = (Long) ___args[___nargs - 1];
        try {
            MethodHandle ___mh = resolveHandle(___caller, ___site, ___name, ___type, ___encodedInfo);
            ___site.setTarget(MethodHandles.explicitCastArguments(___mh, ___type));
            return ___mh.asSpreader(Object[].class, ___nargs).invoke(___args);
        } catch (Throwable junk) {
            throw sneakyThrow(junk);
        }
    }

    public SlotReader()
    {
        super(Constants.SLOT_READER);
    }

    public int readFirstSlot(Object ___target)
    {
        return firstSlot.getInt(___target);
    }

    public int readThirdSlot(Object ___target)
    {
        return thirdSlot.getInt(___target);
    }

    public int readSecondSlot(Object ___target)
    {
        return secondSlot.getInt(___target);
    }

    private static String siteName0(int n, long key)
    {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(handleFactory0(), MethodHandles.lookup(), "", typeFactory1()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle handleFactory1() // Type: (Lookup,MutableCallSite,String,MethodType,Object[])Object
    {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, MethodHandles.lookup().findStatic(SlotReader.class, "", typeFactory2()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(4, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType typeFactory2() // Type: (Lookup,MutableCallSite,String,MethodType,Object[])Object
    {
        Class<?>[] parameters = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class,
                Object[].class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static String siteName1(int n, long key)
    {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(handleFactory0(), MethodHandles.lookup(), "", typeFactory1()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String siteName2(int n, long key)
    {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(handleFactory0(), MethodHandles.lookup(), "", typeFactory1()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle handleFactory0() // Type: (Lookup,String,MethodType)CallSite
    {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(SlotReader.class, "", typeFactory0()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType typeFactory0() // Type: (Lookup,String,MethodType)CallSite
    {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType typeFactory1() // Type: (int,long)String
    {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    // Rethrows any throwable without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T
    {
        throw (T) t;
    }

    private static final Object[] cachedValues = new Object[5]; // Encoded entries, replaced by resolved classes, fields and methods
    private static final String[] cachedNames = new String[5]; // Decoded entry strings

    static {
        initTables();
    }

    private static void initTables()
    {
        cachedValues[0] = "";
        cachedValues[1] = int.class;
        cachedNames[1] = "java/lang/Integer";
        cachedValues[2] = "";
        cachedValues[3] = "";
        cachedValues[4] = "";
    }

    // Decodes the entry selected by the top bits of the key and returns its slot
    private static int decodeSlot(long encodedInfo)
    {
        int slot = (int) (encodedInfo >>> (64 - 18));
        if (cachedNames[slot] != null) {
            return slot;
        }
        Object ___value = cachedValues[slot];
        if (!(___value instanceof String)) {
            return slot;
        }
        int b = 0;
        switch ((int) (encodedInfo >>> (64 - 22)) & 63) {
            case 0:
                b = 32;
                break;
            case 1:
                b = 12;
                break;
            case 2:
                b = 34;
                break;
            case 3:
                b = 56;
                break;
            case 4:
                b = 27;
                break;
            case 5:
                b = 40;
                break;
            case 6:
                b = 15;
                break;
            case 7:
                b = 18;
                break;
            case 8:
                b = 49;
                break;
            case 9:
                b = 33;
                break;
            case 10:
                b = 63;
                break;
            case 11:
                b = 62;
                break;
            case 12:
                b = 50;
                break;
            case 13:
                b = 9;
                break;
            case 14:
                b = 51;
                break;
            case 15:
                b = 24;
                break;
            case 16:
                b = 2;
                break;
            case 17:
                b = 21;
                break;
            case 18:
                b = 61;
                break;
            case 19:
                b = 4;
                break;
            case 20:
                b = 7;
                break;
            case 21:
                b = 14;
                break;
            case 22:
                b = 11;
                break;
            case 23:
                b = 30;
                break;
            case 24:
                b = 52;
                break;
            case 25:
                b = 41;
                break;
            case 26:
                b = 35;
                break;
            case 27:
                b = 19;
                break;
            case 28:
                b = 44;
                break;
            case 29:
                b = 37;
                break;
            case 30:
                b = 8;
                break;
            case 31:
                b = 0;
                break;
            case 32:
                b = 28;
                break;
            case 33:
                b = 31;
                break;
            case 34:
                b = 10;
                break;
            case 35:
                b = 1;
                break;
            case 36:
                b = 36;
                break;
            case 37:
                b = 29;
                break;
            case 38:
                b = 59;
                break;
            case 39:
                b = 17;
                break;
            case 40:
                b = 53;
                break;
            case 41:
                b = 6;
                break;
            case 42:
                b = 3;
                break;
            case 43:
                b = 13;
                break;
            case 44:
                b = 42;
                break;
            case 45:
                b = 54;
                break;
            case 46:
                b = 58;
                break;
            case 47:
                b = 48;
                break;
            case 48:
                b = 16;
                break;
            case 49:
                b = 57;
                break;
            case 50:
                b = 20;
                break;
            case 51:
                b = 47;
                break;
            case 52:
                b = 43;
                break;
            case 53:
                b = 22;
                break;
            case 54:
                b = 60;
                break;
            case 55:
                b = 5;
                break;
            case 56:
                b = 26;
                break;
            case 57:
                b = 55;
                break;
            case 58:
                b = 38;
                break;
            case 59:
                b = 39;
                break;
            case 60:
                b = 46;
                break;
            case 61:
                b = 45;
                break;
            case 62:
                b = 25;
                break;
            default:
                b = 23;
        }
        int d;
        int[] ___b = new int[6];
        for (int ___i = 0; ___i < 6; ___i++) {
            d = (int) (encodedInfo >>> (7 * (6 - 1 - ___i))) & 127;
            d = d - b;
            if (d < 0) d = d + 128;
            ___b[___i] = d;
        }
        char[] ___array = ((String) ___value).toCharArray();
        int ___s = ___array.length;
        int ___d = ___b.length;
        int ___nv;
        for (int ___i = 0; ___i < ___s; ___i++) {
            ___nv = ___b[___i % ___d];
            if (___nv == 0) {
                break;
            }
            ___array[___i] = (char) (___array[___i] ^ ___nv);
        }
        cachedNames[slot] = new String(___array);
        return slot;
    }

    private static Field resolveField(long encodedInfo)
    {
        int slot = decodeSlot(encodedInfo);
        Field ___hotField;
        Object objField = cachedValues[slot];
        if ((objField instanceof String)) {
            String ___s = cachedNames[slot];
            int i = ___s.indexOf(8);
            String ___owner = ___s.substring(0, i);
            Class ___instance = resolveClass(Long.parseLong(___owner, 36));
            int j = ___s.indexOf(8, ++i);
            String ___n = ___s.substring(i, j);
            String ___retval = ___s.substring(j + 1);
            Class ___rettype = resolveClass(Long.parseLong(___retval, 36));
            Class ___handle = ___instance;
            Class[] ifaces;
            while (true) {
                ___hotField = findField(___handle, ___n, ___rettype);
                if (___hotField != null) {
                    cachedValues[slot] = ___hotField;
                    return ___hotField;
                }
                if ((ifaces = ___handle.getInterfaces()) != null) {
                    int ___i_ = ifaces.length;
                    for (int ___idx = 0; ___idx < ___i_; ___idx++) {
                        ___hotField = findFieldInInterfaces(ifaces[___idx], ___n, ___rettype);
                        if (___hotField != null) {
                            cachedValues[slot] = ___hotField;
                            return ___hotField;
                        }
                    }
                }
                if (___handle.getName().equals("java.lang.Object")) {
                    StringBuffer buf = new StringBuffer();
                    buf.append("NoSuchFieldException in ").append(___instance.getName()).append(' ').append(___rettype.getName()).append(
                            ' ').append(___n);
                    throw new RuntimeException(buf.toString());
                }
                ___handle = ___handle.getSuperclass();
                if (___handle == null) {
                    ___handle = resolveClass(250950366684541L);
                }
            }

        } else {
            return (Field) objField;
        }
    }

    private static Method resolveMethod(long encodedInfo)
    {
        int slot = decodeSlot(encodedInfo);
        Method ___hotMethod;
        Object objMethod = cachedValues[slot];
        if ((objMethod instanceof String)) {
            String ___s = cachedNames[slot];
            int i = ___s.indexOf(8);
            String ___owner = ___s.substring(0, i);
            Class ___instance = resolveClass(Long.parseLong(___owner, 36));
            int j = ___s.indexOf(8, ++i);
            String ___n = ___s.substring(i, j);
            String ___ptype = null;
            Class ___rettype = null;
            Class ___tmpType = null;
            int ___pcount = -1;
            // Count the type entries after the name; the last one is the return type
            for (int ___off = j; (___off = ___s.indexOf(8, ++___off)) > -1; ___pcount++) {
            }
            Class[] ___ptypes = new Class[___pcount];
            j = j + 1; // start of parms
            for (int ___idx = 0; ___idx <= ___pcount; ___idx++) {
                int x = ___s.indexOf(8, j);
                ___ptype = ___s.substring(j, x);
                ___tmpType = resolveClass(Long.parseLong(___ptype, 36));
                if (___idx < ___pcount) {
                    ___ptypes[___idx] = ___tmpType;
                } else {
                    ___rettype = ___tmpType;
                }
                j = x + 1;
            }
            Class ___handle = ___instance;
            while (true) {
                ___hotMethod = findMethod(___handle, ___n, ___rettype, ___pcount, ___ptypes);
                if (___hotMethod != null) {
                    cachedValues[slot] = ___hotMethod;
                    return ___hotMethod;
                }
                if (___handle.getName().equals("java.lang.Object")) {
                    break;
                }
                ___handle = ___handle.getSuperclass();
                if (___handle == null) {
                    resolveClass(250950366684541L);
                    break;
                }
            }
            ___handle = ___instance;
            Class[] ifaces;
            while (true) {
                if ((ifaces = ___handle.getInterfaces()) != null) {
                    int ___ndx_ = ifaces.length;
                    for (int ___idx = 0; ___idx < ___ndx_; ___idx++) {
                        ___hotMethod = findMethodInInterfaces(ifaces[___idx], ___n, ___rettype, ___pcount, ___ptypes);
                        if (___hotMethod != null) {
                            cachedValues[slot] = ___hotMethod;
                            return ___hotMethod;
                        }
                    }
                }
                if (___handle.getName().equals("java.lang.Object")) {
                    break;
                }
                ___handle = ___handle.getSuperclass();
                if (___handle == null) {
                    ___handle = resolveClass(250950366684541L);
                }
            }

            StringBuffer buf = new StringBuffer();
            buf.append("NoSuchMethodException in ").append(___instance.getName()).append(' ').append(___rettype.getName()).append(
                    ' ').append(___n).append('(');
            for (int ___idx = 0; ___idx < ___pcount; ___idx++) {
                buf.append(___ptypes[___idx].getName());
                if (___idx + 1 < ___pcount) {
                    buf.append(", ");
                }
            }
            buf.append(')');
            throw new RuntimeException(buf.toString());

        } else {
            return (Method) objMethod;
        }
    }

    private static Field findFieldInInterfaces(Class ___instance,
                                               String ___n,
                                               Class ___retval)
    {
        Field ___f = findField(___instance, ___n, ___retval);
        if (___f != null) {
            return ___f;
        }
        Class[] ifaces = ___instance.getInterfaces();
        if (ifaces != null) {
            int ___i_ = ifaces.length;
            for (int ___idx = 0; ___idx < ___i_; ___idx++) {
                ___f = findFieldInInterfaces(ifaces[___idx], ___n, ___retval);
                if (___f != null) {
                    break;
                }
            }
        }
        return ___f;
    }

    private static Method findMethodInInterfaces(Class ___instance,
                                                 String ___n,
                                                 Class ___retval,
                                                 int ___pcount,
                                                 Class[] ___ptypes)
    {
        Method ___m = findMethod(___instance, ___n, ___retval, ___pcount, ___ptypes);
        if (___m != null) {
            return ___m;
        }
        Class[] ifaces = ___instance.getInterfaces();
        if (ifaces != null) {
            int ___ndx_ = ifaces.length;
            for (int ___idx = 0; ___idx < ___ndx_; ___idx++) {
                ___m = findMethodInInterfaces(ifaces[___idx], ___n, ___retval, ___pcount, ___ptypes);
                if (___m != null) {
                    break;
                }
            }
        }
        return ___m;
    }

    private static Class<?> resolveClass(long encodedInfo)
    {
        Class cls = null;
        int slot = decodeSlot(encodedInfo);
        Object ___value = cachedValues[slot];
        try {
            if (___value instanceof String) {
                cls = Class.forName(cachedNames[slot]);
                cachedValues[slot] = cls;
                return cls;
            }
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
        cls = (Class) ___value;
        return cls;
    }

    private static final class Linkage
    {

        private static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(5);

        private final Object value;

        private final LinkageError error;

        Linkage(Object value, LinkageError error)
        {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int key, Object value, LinkageError error)
        {
            cells.compareAndSet(key, null, new Linkage(value, error));
            return cells.get(key);
        }

        private Object get()
        {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bm, Object... args)
        {
            try {
                Object callSite = bm.invokeWithArguments(args);
                if (!(callSite instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite) callSite).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                } else {
                    return callSite;
                }
            } catch (Error e) {
                throw e;
            } catch (Throwable cause) {
                throw new BootstrapMethodError(cause);
            }
        }

        static Object constant(MethodHandle bm, Object... args)
        {
            try {
                if (bm.type().parameterCount() < 2
                        || bm.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2])
                        .invoke(bm.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable cause) {
                throw new BootstrapMethodError(cause);
            }
        }

        static LinkageError failure(ReflectiveOperationException e)
        {
            LinkageError cause;
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            } else {
                cause = new IncompatibleClassChangeError(e.getMessage());
                if (e instanceof IllegalAccessException) {
                    cause = new IllegalAccessError(e.getMessage());
                }
                if (e instanceof NoSuchMethodException) {
                    cause = new NoSuchMethodError(e.getMessage());
                }
                if (e instanceof NoSuchFieldException) {
                    cause = new NoSuchFieldError(e.getMessage());
                }
                cause.initCause(e.getCause() == null ? e : e.getCause());
            }
            return cause;
        }

        static <T extends Throwable> RuntimeException pass(Throwable t) throws T
        {
            throw (T) t;
        }
    }

}
