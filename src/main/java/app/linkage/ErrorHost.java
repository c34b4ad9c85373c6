package app.linkage;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Canvas;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodHandles.Lookup;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicReferenceArray;

public
class ErrorHost extends Applet {
    protected Renderer2 renderer;
    protected FullscreenDisplay game;
    protected Canvas canvas;
    protected Thread loopThread;
    protected boolean running = true;
    private static final Object[] resolvedCells = new Object[5];
    private static final String[] cellNames = new String[5];

    public void init() {
        this.removeAll();
        this.setLayout(new BorderLayout());
        this.setIgnoreRepaint(true);

        try {
            Renderer gameClass = (Renderer) Class.forName(this.getParameter(decodeText(4191, 308308737932411L))).newInstance();
            this.game = new FullscreenDisplay(this, gameClass);
            this.renderer = new Renderer2(this, this.game);
            this.canvas = new GameCanvas(this);
            this.canvas.setSize(this.getWidth(), this.getHeight());
            this.add(this.canvas);
            this.canvas.setFocusable(true);
            this.canvas.requestFocus();
            this.canvas.setIgnoreRepaint(true);
            this.setVisible(true);
        } catch (Exception e) {
            ErrorLog.logException(e);
            throw new RuntimeException(decodeText2(4192, 308308737932411L));
        }
    }

    public void start() {
    }

    public void destroy() {
        if (this.canvas != null) {
            this.remove(this.canvas);
        }

        super.destroy();
        ErrorLog.info(decodeText3(4190, 308308737932411L));
    }

    public void stop() {
    }

    private static Field resolveField(long key) {
        int index = decodeCell(key);
        Object cached = resolvedCells[index];
        if (cached instanceof String) {
            String spec = cellNames[index];
            int start = spec.indexOf(8);
            Class owner = resolveClass(Long.parseLong(spec.substring(0, start), 36));
            start++;
            int end = spec.indexOf(8, start);
            String name = spec.substring(start, end);
            end++;
            Class type = resolveClass(Long.parseLong(spec.substring(end), 36));

            Class current;
            for(current = owner; (cached = findDeclaredField(current, name, type)) == null; ) {
                Class[] interfaces;
                if ((interfaces = current.getInterfaces()) != null) {
                    for(int i = 0; i < interfaces.length; ++i) {
                        if ((cached = findField(interfaces[i], name, type)) != null) {
                            resolvedCells[index] = cached;
                            return (Field)cached;
                        }
                    }
                }

                if (current.getName().equals("java.lang.Object")) {
                    StringBuffer message;
                    (message = new StringBuffer()).append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(type.getName()).append(' ').append(name);
                    throw new RuntimeException(message.toString());
                }

                if ((current = current.getSuperclass()) == null) {
                    current = resolveClass(238765620546658L);
                }
            }

            resolvedCells[index] = cached;
        }

        return (Field)cached;
    }

    public GameContext getGame() {
        return this.game;
    }

    private static Class resolveClass(long key) {
        Object resolved = null;
        int index = decodeCell(key);
        Object cached = resolvedCells[index];

        try {
            if (cached instanceof String) {
                resolved = Class.forName(cellNames[index]);
                resolvedCells[index] = resolved;
                return (Class)resolved;
            }
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }

        return (Class)cached;
    }

    private static Field findField(Class<?> owner, String name, Class type) {
        Object found;
        if ((found = findDeclaredField(owner, name, type)) != null) {
            return (Field)found;
        } else {
            Class<?>[] interfaces;
            if ((interfaces = owner.getInterfaces()) != null) {
                for(int i = 0; i < interfaces.length; ++i) {
                    if ((found = findField(interfaces[i], name, type)) != null) {
                        return (Field)found;
                    }
                }
            }

            return null;
        }
    }

    private static Method findMethod(Class<?> owner, String name, Class returnType, int paramCount, Class[] paramTypes) {
        Object found;
        if ((found = findDeclaredMethod(owner, name, returnType, paramCount, paramTypes)) != null) {
            return (Method)found;
        } else {
            Class<?>[] interfaces;
            if ((interfaces = owner.getInterfaces()) != null) {
                for(int i = 0; i < interfaces.length; ++i) {
                    if ((found = findMethod(interfaces[i], name, returnType, paramCount, paramTypes)) != null) {
                        return (Method)found;
                    }
                }
            }

            return null;
        }
    }

    public void startThread() {
        if (this.loopThread == null) {
            this.loopThread = new LoopThread(this);
            this.loopThread.start();
        }

    }

    private static Method resolveMethod(long key) {
        int index = decodeCell(key);
        Object cached = resolvedCells[index];
        if (cached instanceof String) {
            String spec = cellNames[index];
            int start = spec.indexOf(8);
            Class owner = resolveClass(Long.parseLong(spec.substring(0, start), 36));
            start++;
            int nameEnd = spec.indexOf(8, start);
            String name = spec.substring(start, nameEnd);
            int typeCount = -1;
            int cursor = nameEnd;

            // count the separated type entries after the name; the last one is the return type
            do {
                ++typeCount;
                ++cursor;
            } while((cursor = spec.indexOf(8, cursor)) > -1);

            int paramCount;
            Class[] paramTypes = new Class[paramCount = typeCount - 1];
            Class returnType = null;
            int typeStart = nameEnd + 1;

            for(int i = 0; i < typeCount; ++i) {
                int typeEnd = spec.indexOf(8, typeStart);
                returnType = resolveClass(Long.parseLong(spec.substring(typeStart, typeEnd), 36));
                if (i < paramCount) {
                    paramTypes[i] = returnType;
                }

                typeStart = typeEnd + 1;
            }

            Class current = owner;

            while(true) {
                if ((cached = findDeclaredMethod(current, name, returnType, paramCount, paramTypes)) != null) {
                    resolvedCells[index] = cached;
                    return (Method)cached;
                }

                if (current.getName().equals("java.lang.Object")) {
                    break;
                }

                if ((current = current.getSuperclass()) == null) {
                    resolveClass(238765620546658L);
                    break;
                }
            }

            current = owner;

            while(true) {
                Class[] interfaces;
                if ((interfaces = current.getInterfaces()) != null) {
                    for(int i = 0; i < interfaces.length; ++i) {
                        if ((cached = findMethod(interfaces[i], name, returnType, paramCount, paramTypes)) != null) {
                            resolvedCells[index] = cached;
                            return (Method)cached;
                        }
                    }
                }

                if (current.getName().equals("java.lang.Object")) {
                    StringBuffer message;
                    (message = new StringBuffer()).append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(name).append('(');

                    for(int i = 0; i < paramCount; ) {
                        message.append(paramTypes[i].getName());
                        if (++i < paramCount) {
                            message.append(", ");
                        }
                    }

                    message.append(')');
                    throw new RuntimeException(message.toString());
                }

                if ((current = current.getSuperclass()) == null) {
                    current = resolveClass(238765620546658L);
                }
            }
        }

        return (Method)cached;
    }

    private static void initCellNames() {
        Object[] cells;
        (cells = resolvedCells)[0] = "";
        cells[1] = Integer.TYPE;
        cellNames[1] = "java/lang/Integer";
        cells[2] = "";
        cells[3] = "";
        cells[4] = "";
    }

    private void shutdown() {
        this.game.stop();

        try {
            this.loopThread.join();
        } catch (InterruptedException e) {
            ErrorLog.logException(e);
        }

    }

    private static MethodHandle linkMethodHandle(Lookup lookup, MutableCallSite site, String name, MethodType type, long key) {
        char kind = name.charAt(0);
        Field field = null;
        Method method = null;

        Class owner;
        String memberName;
        Class memberType;
        MethodType methodType;
        try {
            MethodHandle handle;
            if (kind != 206 && kind != 242 && kind != 79 && kind != 236) {
                method = resolveMethod(key);
                owner = method.getDeclaringClass();
                memberName = method.getName();
                memberType = method.getReturnType();
                methodType = MethodType.methodType(memberType, method.getParameterTypes());
                if (kind == 80) {
                    handle = lookup.findVirtual(owner, memberName, methodType);
                } else if (kind == 228) {
                    handle = lookup.findStatic(owner, memberName, methodType);
                } else {
                    handle = lookup.findSpecial(owner, memberName, methodType, owner);
                }
            } else {
                field = resolveField(key);
                owner = field.getDeclaringClass();
                memberName = field.getName();
                memberType = field.getType();
                if (kind == 206) {
                    handle = lookup.findGetter(owner, memberName, memberType);
                } else if (kind == 242) {
                    handle = lookup.findSetter(owner, memberName, memberType);
                } else if (kind == 79) {
                    handle = lookup.findStaticGetter(owner, memberName, memberType);
                } else {
                    handle = lookup.findStaticSetter(owner, memberName, memberType);
                }
            }

            handle = MethodHandles.dropArguments(handle, type.parameterCount() - 1, new Class[]{Long.TYPE});
            return handle;
        } catch (Exception e) {
            StringBuilder message;
            (message = new StringBuilder()).append(e.getClass().getName()).append(" : ").append(field != null ? field.toString() : (method != null ? method.toString() : " null ")).append(" : ").append(e.toString());
            throw new RuntimeException(message.toString());
        }
    }

    private static Object invokeLinked(Lookup lookup, MutableCallSite site, String name, MethodType type, Object[] args) {
        try {
            MethodHandle handle = linkMethodHandle(lookup, site, name, type, ((Long)args[args.length - 1]).longValue());
            site.setTarget(MethodHandles.explicitCastArguments(handle, type));
            return handle.asSpreader(Object[].class, args.length).invoke(args);
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    private static CallSite bootstrap(Lookup lookup, String name, MethodType type) {
        MutableCallSite site = new MutableCallSite(type);

        try {
            MethodHandle handle = invokeHandle();
            handle = handle.asCollector(Object[].class, type.parameterCount());
            handle = MethodHandles.insertArguments(handle, 0, new Object[]{lookup, site, name, type});
            handle = MethodHandles.explicitCastArguments(handle, type);
            site.setTarget(handle);
            return site;
        } catch (Exception e) {
            throw new RuntimeException("" + " : " + name + " : " + type.toString(), e);
        }
    }

    private static Field findDeclaredField(Class<?> owner, String name, Class type) {
        Field[] fields;
        int count = (fields = owner.getDeclaredFields()).length;

        for(int i = 0; i < count; ++i) {
            Field field;
            if ((field = fields[i]).getName().equals(name) && field.getType() == type) {
                return field;
            }
        }

        return null;
    }

    private static int decodeCell(long key) {
        int index = (int)(key >>> 46);
        if (cellNames[index] != null) {
            return index;
        } else {
            Object cached = resolvedCells[index];
            if (!(cached instanceof String)) {
                return index;
            } else {
                char shift = '\u0000';
                switch((int)(key >>> 42 & 63L)) {
                    case 0:
                        shift = '-';
                        break;
                    case 1:
                        shift = '\u000f';
                        break;
                    case 2:
                        shift = '\u0005';
                        break;
                    case 3:
                        shift = '2';
                        break;
                    case 4:
                        shift = '\u0007';
                        break;
                    case 5:
                        shift = ',';
                        break;
                    case 6:
                        shift = ';';
                        break;
                    case 7:
                        shift = '\u0016';
                        break;
                    case 8:
                        shift = '8';
                        break;
                    case 9:
                        shift = '#';
                        break;
                    case 10:
                        shift = '\u001d';
                        break;
                    case 11:
                        shift = '\u001a';
                        break;
                    case 12:
                        shift = '5';
                        break;
                    case 13:
                        shift = '\u001b';
                        break;
                    case 14:
                        shift = '\u0001';
                        break;
                    case 15:
                        shift = '\u0017';
                        break;
                    case 16:
                        shift = '>';
                        break;
                    case 17:
                        shift = '\u001e';
                        break;
                    case 18:
                        shift = '\u0000';
                        break;
                    case 19:
                        shift = '\u0012';
                        break;
                    case 20:
                        shift = '\u0003';
                        break;
                    case 21:
                        shift = '\n';
                        break;
                    case 22:
                        shift = '&';
                        break;
                    case 23:
                        shift = '*';
                        break;
                    case 24:
                        shift = '6';
                        break;
                    case 25:
                        shift = ':';
                        break;
                    case 26:
                        shift = '\u001f';
                        break;
                    case 27:
                        shift = '\u0006';
                        break;
                    case 28:
                        shift = '\t';
                        break;
                    case 29:
                        shift = '\u000b';
                        break;
                    case 30:
                        shift = '\u0015';
                        break;
                    case 31:
                        shift = '\u0011';
                        break;
                    case 32:
                        shift = '=';
                        break;
                    case 33:
                        shift = '+';
                        break;
                    case 34:
                        shift = '\f';
                        break;
                    case 35:
                        shift = '0';
                        break;
                    case 36:
                        shift = '\u0010';
                        break;
                    case 37:
                        shift = '4';
                        break;
                    case 38:
                        shift = '(';
                        break;
                    case 39:
                        shift = '3';
                        break;
                    case 40:
                        shift = '\'';
                        break;
                    case 41:
                        shift = '?';
                        break;
                    case 42:
                        shift = ')';
                        break;
                    case 43:
                        shift = '/';
                        break;
                    case 44:
                        shift = '\u001c';
                        break;
                    case 45:
                        shift = '.';
                        break;
                    case 46:
                        shift = '\u0018';
                        break;
                    case 47:
                        shift = '\b';
                        break;
                    case 48:
                        shift = '%';
                        break;
                    case 49:
                        shift = '7';
                        break;
                    case 50:
                        shift = '\u0002';
                        break;
                    case 51:
                        shift = '<';
                        break;
                    case 52:
                        shift = '\"';
                        break;
                    case 53:
                        shift = '\u000e';
                        break;
                    case 54:
                        shift = '\u0013';
                        break;
                    case 55:
                        shift = '1';
                        break;
                    case 56:
                        shift = '$';
                        break;
                    case 57:
                        shift = ' ';
                        break;
                    case 58:
                        shift = '\u0004';
                        break;
                    case 59:
                        shift = '\r';
                        break;
                    case 60:
                        shift = '!';
                        break;
                    case 61:
                        shift = '9';
                        break;
                    case 62:
                        shift = '\u0014';
                        break;
                    default:
                        shift = '\u0019';
                        break;
                }

                char offset = shift;
                int[] keyParts = new int[6];

                int value;
                int i;
                for(i = 0; i < 6; ++i) {
                    value = (int)(key >>> 7 * (5 - i) & 127L) - offset;
                    if (value < 0) {
                        value += 128;
                    }

                    keyParts[i] = value;
                }

                char[] chars = ((String)cached).toCharArray();

                for(value = 0; value < chars.length; ++value) {
                    if ((i = keyParts[value % keyParts.length]) == 0) {
                        break;
                    }

                    chars[value] = (char)(chars[value] ^ i);
                }

                cellNames[index] = new String(chars);
                return index;
            }
        }
    }

    private static Method findDeclaredMethod(Class<?> owner, String name, Class returnType, int paramCount, Class[] paramTypes) {
        Method[] methods;
        int count = (methods = owner.getDeclaredMethods()).length;

        for(int i = 0; i < count; ++i) {
            Method method;
            if ((method = methods[i]).getName().equals(name) && method.getReturnType() == returnType) {
                Class[] parameters;
                if ((parameters = method.getParameterTypes()).length == paramCount) {
                    for(int j = 0; j < paramCount; ++j) {
                        if (parameters[j] != paramTypes[j]) {
                            parameters = null;
                            break;
                        }
                    }

                    if (parameters != null) {
                        return method;
                    }
                }
            }
        }

        return null;
    }

    static void stopGame(ErrorHost host) {
        host.shutdown();
    }

    public ErrorHost() {
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    static {
        initCellNames();
    }

    private static String decodeText(int id, long key) {
        CallLinkage linked;
        if ((linked = (CallLinkage) CallLinkage.cells.get(0)) == null) {
            try {
                linked = CallLinkage.keep(0, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), (LinkageError)null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(0, (Object)null, error);
            }
        }

        try {
            return (String) ((CallSite)linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallLinkage linked;
        if ((linked = (CallLinkage) CallLinkage.cells.get(1)) == null) {
            try {
                linked = CallLinkage.keep(1, MethodHandles.lookup().findStatic(ErrorHost.class, "", bootstrapType()), (LinkageError)null);
            } catch (ReflectiveOperationException error) {
                linked = CallLinkage.keep(1, (Object)null, CallLinkage.failure(error));
            } catch (LinkageError error) {
                linked = CallLinkage.keep(1, (Object)null, error);
            }
        }

        return (MethodHandle)linked.get();
    }

    private static MethodType bootstrapType() {
        Class[] parameters;
        (parameters = new Class[]{Lookup.class, String.class, MethodType.class})[1] = String.class;
        parameters[0] = Lookup.class;
        parameters[2] = MethodType.class;
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType stringType() {
        Class[] parameters;
        (parameters = new Class[2])[1] = Long.TYPE;
        parameters[0] = Integer.TYPE;
        return MethodType.methodType(String.class, parameters);
    }

    private static String decodeText2(int id, long key) {
        CallLinkage linked;
        if ((linked = (CallLinkage) CallLinkage.cells.get(2)) == null) {
            try {
                linked = CallLinkage.keep(2, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), (LinkageError)null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(2, (Object)null, error);
            }
        }

        try {
            return (String) ((CallSite)linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String decodeText3(int id, long key) {
        CallLinkage linked;
        if ((linked = (CallLinkage) CallLinkage.cells.get(3)) == null) {
            try {
                linked = CallLinkage.keep(3, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), (LinkageError)null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(3, (Object)null, error);
            }
        }

        try {
            return (String) ((CallSite)linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static MethodHandle invokeHandle() {
        CallLinkage linked;
        if ((linked = (CallLinkage) CallLinkage.cells.get(4)) == null) {
            try {
                linked = CallLinkage.keep(4, MethodHandles.lookup().findStatic(ErrorHost.class, "", invokeType()), (LinkageError)null);
            } catch (ReflectiveOperationException error) {
                linked = CallLinkage.keep(4, (Object)null, CallLinkage.failure(error));
            } catch (LinkageError error) {
                linked = CallLinkage.keep(4, (Object)null, error);
            }
        }

        return (MethodHandle)linked.get();
    }

    private static MethodType invokeType() {
        Class[] parameters;
        (parameters = new Class[]{Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class})[1] = MutableCallSite.class;
        parameters[0] = Lookup.class;
        parameters[2] = String.class;
        parameters[4] = Object[].class;
        parameters[3] = MethodType.class;
        return MethodType.methodType(Object.class, parameters);
    }

    private static final class CallLinkage {
        static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray(5);
        final Object value;
        final LinkageError error;

        CallLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallLinkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallLinkage(value, error));
            return (CallLinkage)cells.get(cell);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made;
                if (!((made = bootstrap.invokeWithArguments(arguments)) instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                } else {
                    return made;
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == Lookup.class) {
                    Object made;
                    return MethodHandles.identity((Class)arguments[2]).invoke(made = bootstrap.invokeWithArguments(arguments));
                } else {
                    throw new BootstrapMethodError();
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            LinkageError error;
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError)thrown.getCause();
            } else {
                Object candidate = new IncompatibleClassChangeError(thrown.getMessage());
                if (thrown instanceof IllegalAccessException) {
                    candidate = new IllegalAccessError(thrown.getMessage());
                }

                if (thrown instanceof NoSuchMethodException) {
                    candidate = new NoSuchMethodError(thrown.getMessage());
                }

                if (thrown instanceof NoSuchFieldException) {
                    candidate = new NoSuchFieldError(thrown.getMessage());
                }

                (error = (LinkageError)candidate).initCause(thrown.getCause() == null ? thrown : thrown.getCause());
                return error;
            }
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
