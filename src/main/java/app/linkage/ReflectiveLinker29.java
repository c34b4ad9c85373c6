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

public class ReflectiveLinker29 extends BaseCommand {
    protected IconButton frame;
    
    public ReflectiveLinker29(String name) {
        super(name);
        
        this.frame = new IconButton(stringSite(4329, 294598488613255L));
        
        EntryFilter.setEnabled(false);
        addChildren(new Component2[]{frame});
    }
    
    @Override
    public void onActivate() {
       
    }
    
    @Override
    public double getThrottle() {
        return 20;
    }
    
    @Override
    public double getSpeed() {
        return 110;
    }
    
    @Override
    public void start() {
        frame.setX(getGear() + getWidth() - 10 - 8);
        frame.setY(getRpm());
        frame.setHeight(getHeight());
        frame.setWidth(8);

        RenderUtil.drawRoundedRectSimple(getGear() + 5, getRpm() + 2.5, getWidth() - 10, getHeight() - 5, animator.getColor());
        RenderUtil.drawRoundedRectSimple(getGear() + 5 + 0.5, getRpm() + 2.5 + 0.5, getWidth() - 10 - 1, getHeight() - 5 - 1, Palette2.background);

        drawText();
    }
    
    @Override
    public double getInnerRight() {
        return getWidth() - 35;
    }
    private static final Object[] resolvedCache = new Object[5];
private static final String[] decodedStrings = new String[5];
static {
    initTables();
}
private static void initTables() {
    resolvedCache[0] = "";
    resolvedCache[1] = int.class;
    decodedStrings[1] = "java/lang/Integer";
    resolvedCache[2] = "";
    resolvedCache[3] = "";
    resolvedCache[4] = "";
}
private static int decodeStringSlot(long marker) {
    int i = (int)(marker >>> 46);
    if (decodedStrings[i] != null) return i;
    Object cached = resolvedCache[i];
    if (!(cached instanceof String)) return i;
    int seed = switch ((int)(marker >>> 42 & 0x3fL)) {
        case 0 -> 8; case 1 -> 62; case 2 -> 55; case 3 -> 51; case 4 -> 22;
        case 5 -> 31; case 6 -> 9; case 7 -> 45; case 8 -> 14; case 9 -> 34;
        case 10 -> 5; case 11 -> 40; case 12 -> 59; case 13 -> 48; case 14 -> 37;
        case 15 -> 10; case 16 -> 60; case 17 -> 15; case 18 -> 49; case 19 -> 53;
        case 20 -> 3; case 21 -> 56; case 22 -> 16; case 23 -> 28; case 24 -> 6;
        case 25 -> 58; case 26 -> 2; case 27 -> 44; case 28 -> 26; case 29 -> 42;
        case 30 -> 4; case 31 -> 32; case 32 -> 35; case 33 -> 11; case 34 -> 19;
        case 35 -> 63; case 36 -> 29; case 37 -> 18; case 38 -> 52; case 39 -> 54;
        case 40 -> 12; case 41 -> 20; case 42 -> 17; case 43 -> 39; case 44 -> 7;
        case 45 -> 27; case 46 -> 38; case 47 -> 43; case 48 -> 30; case 49 -> 0;
        case 50 -> 46; case 51 -> 41; case 52 -> 23; case 53 -> 1; case 54 -> 25;
        case 55 -> 57; case 56 -> 13; case 57 -> 36; case 58 -> 50; case 59 -> 61;
        case 60 -> 47; case 61 -> 24; case 62 -> 33; default -> 21;
    };
    int[] keys = new int[6];
    for (int j = 0; j < 6; j++) {
        int v = (int)(marker >>> (5 - j) * 7 & 0x7fL) - seed;
        if (v < 0) v += 128;
        keys[j] = v;
    }
    char[] chars = ((String)cached).toCharArray();
    for (int j = 0; j < chars.length; j++) {
        int k = keys[j % keys.length];
        if (k == 0) break;
        chars[j] ^= k;
    }
    decodedStrings[i] = new String(chars);
    return i;
}
private static Class resolveClass(long marker) {
    int i = decodeStringSlot(marker);
    Object cached = resolvedCache[i];
    Class result = null;
    try {
        if (cached instanceof String) {
            result = Class.forName(decodedStrings[i]);
            resolvedCache[i] = result;
            return result;
        }
    } catch (Exception e) {
        throw new RuntimeException(e.toString());
    }
    result = (Class) cached;
    return result;
}
private static Method resolveMethod(long marker) {
    int i = decodeStringSlot(marker);
    Object cached = resolvedCache[i];
    Method method = null;
    if (cached instanceof String) {
        String desc = decodedStrings[i];
        int start = 0;
        int idx = desc.indexOf('\u0008', start);
        Class owner = resolveClass(Long.parseLong(desc.substring(start, idx), 36));
        start = idx+1;
        int nextStart = desc.indexOf('\u0008', start);
        String name = desc.substring(start, nextStart);
        // extract params and return type
        int paramCount = -1;
        start = nextStart;
        do {
            paramCount++;
            start++;
        } while ((start = desc.indexOf('\u0008', start)) > -1);
        Class[] params = new Class[paramCount - 1];
        Class ret = null;
        start = nextStart + 1;
        for (int i2 = 0; i2 < paramCount; i2++) {
            idx = desc.indexOf('\u0008', start);
            ret = resolveClass(Long.parseLong(desc.substring(start, idx), 36));
            if (i2 < paramCount - 1) {
                params[i2] = ret;
            }
            start = idx + 1;
        }
        int searchCount = 2;
        while (searchCount-- > 0) {
            if (searchCount == 1) {
                Class searchClass = owner;
                do {
                    method = findDeclaredMethod(searchClass, name, ret, paramCount - 1, params);
                    if (method != null) {
                        resolvedCache[i] = method;
                        return method;
                    }

                    if (searchClass.getName().equals("java.lang.Object")) break;
                    searchClass = searchClass.getSuperclass();

                    if (searchClass == null) {
                        resolveClass(211966512868011L);
                        break;
                    }

                } while (true);
            } else {
                Class searchClass = owner;
                do {
                    Class[] interfaces = searchClass.getInterfaces();

                    if (interfaces != null) {
                        for (int i2 = 0; i2 < interfaces.length; i2++) {
                            method = findMethodInInterfaces(interfaces[i2], name, ret, paramCount - 1, params);

                            if (method != null) {
                                resolvedCache[i] = method;
                                return method;
                            }
                        }
                    }

                    if (searchClass.getName().equals("java.lang.Object")) break;
                    searchClass = searchClass.getSuperclass();

                    if (searchClass == null) {
                        searchClass = resolveClass(211966512868011L);
                    }

                } while (true);
            }
        }
        StringBuffer error = new StringBuffer();
        error.append("NoSuchMethodException in ");
        error.append(owner.getName());
        error.append(' ');
        error.append(ret.getName());
        error.append(' ');
        error.append(name);
        error.append('(');

        for (int i2 = 0; i2 < paramCount - 1; i2++) {
            error.append(params[i2].getName());

            if (i2 + 1 < paramCount - 1) {
                error.append(", ");
            }
        }

        error.append(')');
        throw new RuntimeException(error.toString());
    } else method = (Method) cached;
    return method;
}
private static Method findMethodInInterfaces(Class iface, String queryName, Class queryRet, int paramCount, Class[] params) {
    Method method = findDeclaredMethod(iface, queryName, queryRet, paramCount, params);

    if (method != null) {
        return method;
    }

    Class[] superInterfaces = iface.getInterfaces();
    
    if (superInterfaces != null) {
        for (int i = 0; i < superInterfaces.length; i++) {
            method = findMethodInInterfaces(superInterfaces[i], queryName, queryRet, paramCount, params);

            if (method != null) {
                return method;
            }
        }
    }

    return null;
}
private static Field findDeclaredField(Class ownerClass, String fieldName, Class fieldType) {
    for (Field field : ownerClass.getDeclaredFields()) {
        if (field.getName().equals(fieldName) && field.getType() == fieldType) {
            return field;
        }
    }
    return null;
}
private static Method findDeclaredMethod(Class ownerClass, String methodName, Class returnType, int paramCount, Class[] paramTypes) {
    for (Method method : ownerClass.getDeclaredMethods()) {
        if (method.getName().equals(methodName) && method.getReturnType() == returnType) {
            Class[] actualParams = method.getParameterTypes();
            if (actualParams.length == paramCount) {
                boolean match = true;
                for (int i = 0; i < paramCount; i++) {
                    if (actualParams[i] != paramTypes[i]) {
                        match = false;
                        break;
                    }
                }
                if (match) return method;
            }
        }
    }
    return null;
}
private static Field resolveField(long marker) {
    int i = decodeStringSlot(marker);
    Object cached = resolvedCache[i];
    Field field = null;
    if (cached instanceof String) {
        String desc = decodedStrings[i];
        int start = 0;
        int idx = desc.indexOf('\u0008', start);
        Class owner = resolveClass(Long.parseLong(desc.substring(start, idx), 36));
        start = idx+1;
        int nextStart = desc.indexOf('\u0008', start);
        String name = desc.substring(start, nextStart);
        // extract field type
        start = nextStart+1;
        // parse field class
        Class type = resolveClass(Long.parseLong(desc.substring(start), 36));
        Class searchClass = owner;
        do {
            field = findDeclaredField(searchClass, name, type);
            if (field != null) {
                resolvedCache[i] = field;
                return field;
            }
            Class[] interfaces = searchClass.getInterfaces();
            if (interfaces != null) {
                for (int i2 = 0; i2 < interfaces.length; i2++) {
                    field = findFieldInInterfaces(interfaces[i2], name, type);
                    if (field != null) {
                        resolvedCache[i] = field;
                        return field;
                    }
                }
            }
            if (searchClass.getName().equals("java.lang.Object")) {
                StringBuffer error = new StringBuffer();
                error.append("NoSuchFieldException in ");
                error.append(owner.getName());
                error.append(' ');
                error.append(type.getName());
                error.append(' ');
                error.append(name);
                throw new RuntimeException(error.toString());
            }
            searchClass = searchClass.getSuperclass();
            if (searchClass == null) {
                searchClass = resolveClass(211966512868011L);
            }
        } while (true);
    } else field = (Field) cached;
    return field;
}
private static Field findFieldInInterfaces(Class iface, String fieldName, Class fieldType) {
    Field field = findDeclaredField(iface, fieldName, fieldType);
    if (field != null) {
        return field;
    }

    Class[] superInterfaces = iface.getInterfaces();
    
    if (superInterfaces != null) {
        for (int i = 0; i < superInterfaces.length; i++) {
            field = findFieldInInterfaces(superInterfaces[i], fieldName, fieldType);

            if (field != null) {
                return field;
            }
        }
    }

    return null;
}
private static String stringSite(int id, long marker) {
    CallSiteLinkage link = CallSiteLinkage.cells.get(0);
    if (link == null) {
        try {
            link = CallSiteLinkage.keep(0, CallSiteLinkage.site(ReflectiveLinker29.bootstrapHandle(), MethodHandles.lookup(), "", ReflectiveLinker29.stringSiteType()), null);
        } catch (LinkageError e) {
            link = CallSiteLinkage.keep(0, null, e);
        }
    }
    try {
        return (String) ((CallSite)link.get()).getTarget().invokeExact(id, marker);
    } catch (Throwable t) {
        throw CallSiteLinkage.pass(t);
    }
}
private static MethodType stringSiteType() {
    Class[] p = new Class[]{int.class, long.class};
    return MethodType.methodType(String.class, p);
}
private static MethodType bootstrapType() {
    Class[] p = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
    return MethodType.methodType(CallSite.class, p);
}
private static MethodHandle bootstrapHandle() {
    CallSiteLinkage link = CallSiteLinkage.cells.get(1);
    if (link == null) {
        try {
            link = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(ReflectiveLinker29.class, "", ReflectiveLinker29.bootstrapType()), null);
        } catch (ReflectiveOperationException e) {
            link = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(e));
        } catch (LinkageError e) {
            link = CallSiteLinkage.keep(1, null, e);
        }
    }
    return (MethodHandle)link.get();
}
private static final class CallSiteLinkage {
    static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<CallSiteLinkage>(3);
    final Object value;
    final LinkageError error;

    CallSiteLinkage(Object v, LinkageError e) {
        this.value = v;
        this.error = e;
    }

    static CallSiteLinkage keep(int slot, Object value, LinkageError error) {
        cells.compareAndSet(slot, null, new CallSiteLinkage(value, error));
        return cells.get(slot);
    }

    Object get() {
        if (this.error != null) throw this.error;
        return this.value;
    }

    static Object site(MethodHandle bootstrap, Object ... args) {
        try {
            Object value = bootstrap.invokeWithArguments(args);
            if (!(value instanceof CallSite)) {
                throw new ClassCastException();
            }
            CallSite site = (CallSite)value;
            if (!site.getTarget().type().equals(args[2])) {
                throw new WrongMethodTypeException();
            }
            return value;
        } catch (Error e) {
            throw e;
        } catch (Throwable t) {
            throw new BootstrapMethodError(t);
        }
    }

    static Object constant(MethodHandle bootstrap, Object ... args) {
        try {
            if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                throw new BootstrapMethodError();
            }
            return MethodHandles.identity((Class)args[2]).invoke(bootstrap.invokeWithArguments(args));
        } catch (Error e) {
            throw e;
        } catch (Throwable t) {
            throw new BootstrapMethodError(t);
        }
    }

    static LinkageError failure(ReflectiveOperationException e) {
        if (e.getCause() instanceof LinkageError) {
            return (LinkageError)e.getCause();
        }
        LinkageError error = new IncompatibleClassChangeError(e.getMessage());
        if (e instanceof IllegalAccessException) {
            error = new IllegalAccessError(e.getMessage());
        }
        if (e instanceof NoSuchMethodException) {
            error = new NoSuchMethodError(e.getMessage());
        }
        if (e instanceof NoSuchFieldException) {
            error = new NoSuchFieldError(e.getMessage());
        }
        error.initCause(e.getCause() == null ? e : e.getCause());
        return error;
    }

    static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
        throw (T) t;
    }
}
private static MethodType invokeType() {
    Class[] p = new Class[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
    return MethodType.methodType(Object.class, p);
}
private static MethodHandle invokeHandle() {
    CallSiteLinkage link = CallSiteLinkage.cells.get(2);
    if (link == null) {
        try {
            link = CallSiteLinkage.keep(2, MethodHandles.lookup().findStatic(ReflectiveLinker29.class, "", ReflectiveLinker29.invokeType()), null);
        } catch (ReflectiveOperationException e) {
            link = CallSiteLinkage.keep(2, null, CallSiteLinkage.failure(e));
        } catch (LinkageError e) {
            link = CallSiteLinkage.keep(2, null, e);
        }
    }
    return (MethodHandle)link.get();
}
private static CallSite bootstrapCallSite(MethodHandles.Lookup l, String id, MethodType type) {
    MutableCallSite callSite = new MutableCallSite(type);
    try {
        MethodHandle h = MethodHandles.insertArguments(ReflectiveLinker29.invokeHandle().asCollector(Object[].class, type.parameterCount()), 0, l, callSite, id, type);
        callSite.setTarget(MethodHandles.explicitCastArguments(h, type));
    } catch (Exception e) {
        throw new RuntimeException("" + " : " + id + " : " + type.toString(), e);
    }
    return callSite;
}
private static Object bootstrapAndInvoke(MethodHandles.Lookup l, MutableCallSite callSite, String id, MethodType type, Object[] args) {
    try {
        MethodHandle h = ReflectiveLinker29.createHandle(l, callSite, id, type, (Long)args[args.length - 1]);
        callSite.setTarget(MethodHandles.explicitCastArguments(h, type));
        return h.asSpreader(Object[].class, args.length).invoke(args);
    } catch (Throwable throwable) {
        throw ReflectiveLinker29.rethrowUnchecked(throwable);
    }
}
private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable t) throws T {
    throw (T) t;
}
private static MethodHandle createHandle(MethodHandles.Lookup l, MutableCallSite callSite, String id, MethodType type, long extra) {
    MethodHandle res = null;
    Field _field = null;
    Method _method = null;
    char id0 = id.charAt(0);
    try {
        if ((id0 == 'O') || (id0 == 'R') || (id0 == '\u00C8') || (id0 == '\u00D0')) {
            _field = ReflectiveLinker29.resolveField(extra);
            Class clz = _field.getDeclaringClass();
            String name = _field.getName();
            Class ret = _field.getType();
            if (id0 == 'O') {
                res = l.findGetter(clz, name, ret);
            } else if (id0 == 'R') {
                res = l.findSetter(clz, name, ret);
            } else if (id0 == '\u00C8') {
                res = l.findStaticGetter(clz, name, ret);
            } else {
                res = l.findStaticSetter(clz, name, ret);
            }
        } else {
            _method = ReflectiveLinker29.resolveMethod(extra);
            Class clz = _method.getDeclaringClass();
            String name = _method.getName();
            MethodType mt = MethodType.methodType(_method.getReturnType(), _method.getParameterTypes());
            if (id0 == 'x') {
                res = l.findVirtual(clz, name, mt);
            } else if (id0 == '\u00ED') {
                res = l.findStatic(clz, name, mt);
            } else {
                res = l.findSpecial(clz, name, mt, clz);
            }
        }
        res = MethodHandles.dropArguments(res, type.parameterCount() - 1, Long.TYPE);
    } catch (Exception e) {
        StringBuilder sb = new StringBuilder();
        sb.append(e.getClass().getName());
        sb.append(" : ");
        sb.append(_field != null ? _field.toString() : _method != null ? _method.toString() : " null ");
        sb.append(" : ");
        sb.append(e.toString());
        throw new RuntimeException(sb.toString());
    }
    return res;
}
}
