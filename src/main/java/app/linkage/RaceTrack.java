package app.linkage;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class RaceTrack extends ScoredItem {

    private static final double startY = 20;
    private static final double MARGIN = 18;
    public final ListView board;
    private final BlendRenderer lanes;
    private final BlendRenderer hazards;
    private final TextInput pointer;
    private final ShadowPanel gauge;

    private static final Object[] resolvedCache = new Object[5];

    private static final String[] stringTable = new String[5];

    static {
        initTables();
    }

    public RaceTrack() {
        super(Strings.get(493), false);
        innerPanel().setLayout(new GridLayout2(0.0, 0.0, 5000, 1, new Bounds2(0, 0, 0, 0)));

        BlendRenderer w = new BlendRenderer(false);
        w.setLayout(new GridLayout2(0.0, 3.0, 5000, 1, new Bounds2(0, 2, 2, 2)));
        w.setScale(125.0);
        this.addChild2(w);

        lanes = new BlendRenderer(false);
        lanes.setLayout(new GridLayout2(0.0, 1.0, 5000, 1, new Bounds2(2, 0, 1, 0)));
        lanes.add(AppContext.instance.getGameState().firstColumn.createHeader());
        lanes.add(AppContext.instance.getGameState().secondColumn.createHeader());
        lanes.add(AppContext.instance.getGameState().thirdColumn.createHeader());
        lanes.add(AppContext.instance.getGameState().fourthColumn.createHeader());
        lanes.add(AppContext.instance.getGameState().fifthColumn.createHeader());
        w.add(lanes);

        this.hazards = new OffsetWidget(this, false);

        this.gauge =
                new ShadowPanel(decodeText(494, 338372526929840L), false);
        this.gauge.setOpacity(12.0);
        this.gauge.setScale(20.0);

        this.gauge.setHandler(new TextSubmitHandler(this));
        this.pointer = new ConfirmKeyHandler(this, 33);
        this.pointer.setOpacity(12.0);
        this.pointer.setText(decodeText2(495, 338372526929840L));

        hazards.setLayout(new GridLayout2(1.0, 1.0, 1, 2, new Bounds2(0, 0, 1, 0)));
        hazards.add(pointer);
        hazards.add(gauge);

        w.add(this.hazards);

        board = new ListView(false);
        board.setOpacity(130.0);

        w.add(board);

        setScale(120.0);
        setOpacity(MARGIN + 2.0);
    }

    private static java.lang.Object bootstrapInvoke(java.lang.invoke.MethodHandles.Lookup lookup, java.lang.invoke.MutableCallSite site, java.lang.String kind, java.lang.invoke.MethodType callType, java.lang.Object[] args) {
        try {
            long id = ((java.lang.Long) args[(args.length-1)]).longValue();
            java.lang.invoke.MethodHandle handle = resolveHandle(lookup, site, kind, callType, id);
            site.setTarget(java.lang.invoke.MethodHandles.explicitCastArguments(handle, callType));
            return handle.asSpreader(java.lang.Object[].class, args.length).invoke(args);
        } catch (java.lang.Throwable thrown) {
            throw rethrow(thrown);
        }
        
    }

    private static java.lang.invoke.CallSite makeCallSite(java.lang.invoke.MethodHandles.Lookup lookup, java.lang.String kind, java.lang.invoke.MethodType callType) {
        java.lang.invoke.MutableCallSite callsite = new java.lang.invoke.MutableCallSite(callType);
        try {
            java.lang.invoke.MethodHandle target = java.lang.invoke.MethodHandles.insertArguments(invokeHandle().asCollector(java.lang.Object[].class, callType.parameterCount()), 0, lookup, callsite, kind, callType);
            target = java.lang.invoke.MethodHandles.explicitCastArguments(target, callType);
            callsite.setTarget(target);
            return callsite;
        } catch (java.lang.Exception e) {
            throw new java.lang.RuntimeException(new StringBuilder("")
                    .append(" : ").append(kind).append(" : ").append(callType.toString()).toString(), e);
        }
    }

    private static java.lang.invoke.MethodHandle resolveHandle(java.lang.invoke.MethodHandles.Lookup lookup, java.lang.invoke.MutableCallSite site, java.lang.String kind, java.lang.invoke.MethodType callType, long id) {
        java.lang.invoke.MethodHandle handle = null;
        char kindChar = kind.charAt(0);
        java.lang.reflect.Field field = null;
        java.lang.reflect.Method method = null;
        try {
            if (kindChar == 'L' || kindChar == 'ã' || kindChar == 'u' || kindChar == 'æ') {
                field = resolveField(id);
                java.lang.Class owner = field.getDeclaringClass();
                java.lang.String name = field.getName();
                java.lang.Class type = field.getType();
                if (kindChar == 'L') {
                    handle = lookup.findGetter(owner, name, type);
                } else if (kindChar == 'ã') {
                    handle = lookup.findSetter(owner, name, type);
                } else if (kindChar == 'u') {
                    handle = lookup.findStaticGetter(owner, name, type);
                } else {
                    handle = lookup.findStaticSetter(owner, name, type);
                }
            } else {
                method = resolveMethod(id);
                java.lang.Class owner = method.getDeclaringClass();
                java.lang.String name = method.getName();
                java.lang.invoke.MethodType type = java.lang.invoke.MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (kindChar == 'ú') {
                    handle = lookup.findVirtual(owner, name, type);
                } else if (kindChar == 'P') {
                    handle = lookup.findStatic(owner, name, type);
                } else {
                    handle = lookup.findSpecial(owner, name, type, owner);
                }
            }
            handle = java.lang.invoke.MethodHandles.dropArguments(handle, callType.parameterCount() - 1, long.class);
            return handle;
        } catch (java.lang.Exception e) {
            java.lang.StringBuilder sb = new java.lang.StringBuilder();
            sb.append(e.getClass().getName()).append(" : ").append(field != null ? field.toString() : method != null ? method.toString() : " null ").append(" : ").append(e.toString());
            throw new java.lang.RuntimeException(sb.toString());
        }
    }

    @Override
    public void setScale(double scale) {
        double innerScale = scale - 0.0;
        apply(innerPanel(), new DoubleSetter(this, innerScale));

        pointer.setScale(innerScale - startY);
        gauge.setScale(MARGIN + 2.0);

        for (BoardView child : board.getContent().getChildren()) {
            BlendRenderer row = (BlendRenderer) child;
            BoardView first = (BoardView) row.getChildren().get(0);
            BoardView second = (BoardView) row.getChildren().get(1);
            first.setScale(innerScale - MARGIN - 5.0);
            second.setScale(MARGIN);
        }
        super.setScale(scale + 6.0);
    }

    public void removeItem(OptionEntry item) {
        BlendRenderer marked = null;
        BlendRenderer content = board.getContent();
        for (BoardView child : content.getChildren()) {
            BlendRenderer row = (BlendRenderer) child;
            PanelWidget panel = (PanelWidget) row.getChildren().get(0);
            if (panel.getTitle().equals(item.getKey())) {
                marked = row;
                break;
            }
        }

        if (marked != null) {
            AppContext.instance.getGameState().getOptions().remove(item);
            content.remove((BoardView) marked);
        }
    }

    static TextInput getPointer(RaceTrack track) {
        return track.pointer;
    }

    private static java.lang.reflect.Field findField(java.lang.Class clazz, java.lang.String name, java.lang.Class type) {
        for (java.lang.reflect.Field f : clazz.getDeclaredFields()) {
            if (f.getName().equals(name) && f.getType() == type) {
                return f;
            }
        }
        return null;
    }

    private static java.lang.reflect.Method findMethod(java.lang.Class clazz, java.lang.String name, java.lang.Class returnType, int paramCount, java.lang.Class[] paramTypes) {
        methods:
        for (java.lang.reflect.Method m : clazz.getDeclaredMethods()) {
            if (!m.getName().equals(name)) { continue; }
            if (m.getReturnType() != returnType) { continue; }
            Class[] mp = m.getParameterTypes();
            if (mp.length != paramCount) { continue; }
            for (int i = 0; i < paramCount; i++) { if (mp[i] != paramTypes[i]) { continue methods; } }
            return m;
        }
        return null;
    }

    private static void initTables() {
        Object[] cache = RaceTrack.resolvedCache;
        cache[0] = "";
        cache[1] = java.lang.Integer.TYPE;
        stringTable[1] = "java/lang/Integer";
        cache[2] = "";
        cache[3] = "";
        cache[4] = "";
    }

    public void addItem(OptionEntry item) {
        BlendRenderer row = new BlendRenderer(false);
        row.setScale(103.0);
        row.setLayout(new GridLayout2(1.0, 1.0, 2, 2, new Bounds2(0, 0, 0, 0)));
        new PanelWidget(row, item);
        board.addChild2(row);
    }

    static ShadowPanel getGauge(RaceTrack track) {
        return track.gauge;
    }

    private static int decodeIndex(long id) {
        final Object[] cache = RaceTrack.resolvedCache;
        final int index = (int) (id >>> 46);
        if (stringTable[index] != null) {
            return index;
        }
        final Object cached = cache[index];
        if (!(cached instanceof String)) {
            return index;
        }

        int offset;
        switch ((int) (id >>> 42 & 0x3f)) {
            case 0: offset = 31; break;
            case 1: offset = 26; break;
            case 2: offset = 17; break;
            case 3: offset = 28; break;
            case 4: offset = 7; break;
            case 5: offset = 34; break;
            case 6: offset = 12; break;
            case 7: offset = 0; break;
            case 8: offset = 4; break;
            case 9: offset = 6; break;
            case 10: offset = 22; break;
            case 11: offset = 37; break;
            case 12: offset = 2; break;
            case 13: offset = 57; break;
            case 14: offset = 15; break;
            case 15: offset = 33; break;
            case 16: offset = 61; break;
            case 17: offset = 20; break;
            case 18: offset = 23; break;
            case 19: offset = 35; break;
            case 20: offset = 38; break;
            case 21: offset = 36; break;
            case 22: offset = 60; break;
            case 23: offset = 43; break;
            case 24: offset = 21; break;
            case 25: offset = 46; break;
            case 26: offset = 32; break;
            case 27: offset = 27; break;
            case 28: offset = 16; break;
            case 29: offset = 47; break;
            case 30: offset = 59; break;
            case 31: offset = 63; break;
            case 32: offset = 14; break;
            case 33: offset = 50; break;
            case 34: offset = 56; break;
            case 35: offset = 24; break;
            case 36: offset = 1; break;
            case 37: offset = 54; break;
            case 38: offset = 40; break;
            case 39: offset = 58; break;
            case 40: offset = 13; break;
            case 41: offset = 42; break;
            case 42: offset = 53; break;
            case 43: offset = 45; break;
            case 44: offset = 49; break;
            case 45: offset = 19; break;
            case 46: offset = 55; break;
            case 47: offset = 5; break;
            case 48: offset = 11; break;
            case 49: offset = 10; break;
            case 50: offset = 8; break;
            case 51: offset = 62; break;
            case 52: offset = 39; break;
            case 53: offset = 25; break;
            case 54: offset = 29; break;
            case 55: offset = 44; break;
            case 56: offset = 3; break;
            case 57: offset = 41; break;
            case 58: offset = 9; break;
            case 59: offset = 30; break;
            case 60: offset = 52; break;
            case 61: offset = 51; break;
            case 62: offset = 48; break;
            default: offset = 18; break;
        }
        final int base = offset;
        final int[] keys = new int[6];
        for (int i = 0; i < 6; i++) {
            int shift = (5 - i) * 7;
            int c = (int) (id >>> shift & 0x7f) - base;
            if (c < 0) c += 128;
            keys[i] = c;
        }
        final char[] chars = ((String) cached).toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key = keys[i % keys.length];
            if (key == 0) break;
            chars[i] ^= key;
        }
        stringTable[index] = new String(chars);
        return index;
    }

    private static java.lang.reflect.Method resolveMethod(long id) {
        final int index = decodeIndex(id);
        final Object cached = resolvedCache[index];
        if (!(cached instanceof String)) {
            return (java.lang.reflect.Method) cached;
        }
        final String spec = stringTable[index];

        int p = spec.indexOf(8);
        java.lang.Class clazz = resolveClass(java.lang.Long.parseLong(spec.substring(0, p), 36));
        p++;
        int p0 = spec.indexOf(8, p);
        java.lang.String methodName = spec.substring(p, p0);

        // Collect return + parameter types.
        int end = p0;
        int paramCount = -1;

        do {
            paramCount++;
            end++;
        } while ((end = spec.indexOf(8, end)) > -1);

        java.lang.Class[] paramTypes = new java.lang.Class[paramCount - 1];
        java.lang.Class returnType = null;

        int x = 0;
        int w = p0 + 1;

        while (x < paramCount) {
            int q = spec.indexOf(8, w);
            returnType = resolveClass(java.lang.Long.parseLong(spec.substring(w, q), 36));
            if (x < paramCount - 1) {
                paramTypes[x] = returnType;
            }
            x++;
            w = q + 1;
        }

        // Step 1: search the class and its superclasses.
        java.lang.Class current = clazz;
        for (;;) {
            java.lang.reflect.Method m = findMethod(current, methodName, returnType, paramCount - 1, paramTypes);
            if (m != null) {
                resolvedCache[index] = m;
                return m;
            }
            if (current.getName().equals("java.lang.Object")) break;
            if ((current = current.getSuperclass()) == null) {
                current = resolveClass(216954940933833L);
                break;
            }
        }

        // Step 2: search the interfaces of the class and its superclasses.
        current = clazz;
        for (;;) {
            java.lang.Class[] interfaces = current.getInterfaces();
            if (interfaces != null) {
                for (int i = 0; i < interfaces.length; i++) {
                    java.lang.reflect.Method m2 = findInheritedMethod(interfaces[i], methodName, returnType, paramCount - 1, paramTypes);
                    if (m2 != null) {
                        resolvedCache[index] = m2;
                        return m2;
                    }
                }
            }
            if (current.getName().equals("java.lang.Object")) break;
            if ((current = current.getSuperclass()) == null) {
                current = resolveClass(216954940933833L);
            }
        }

        // Step 3: throw on failure
        final StringBuffer sb = new StringBuffer();
        sb.append("NoSuchMethodException in ").append(clazz.getName()).append(' ')
                .append(returnType.getName()).append(' ').append(methodName).append('(');
        int px = 0;
        while (px < paramCount - 1) {
            sb.append(paramTypes[px].getName());
            if (++px < paramCount - 1) {
                sb.append(", ");
            }
        }
        sb.append(')');
        throw new java.lang.RuntimeException(sb.toString());
    }

    private static java.lang.Class resolveClass(long id) {
        Object r = null;
        final int index = decodeIndex(id);
        final Object cached = resolvedCache[index];
        try {
            if (cached instanceof String) {
                resolvedCache[index] = Class.forName(stringTable[index]);
                return (java.lang.Class) resolvedCache[index];
            }
        } catch (final java.lang.Exception e) {
            throw new java.lang.RuntimeException(e.toString());
        }

        return (java.lang.Class) cached;
    }

    private static java.lang.reflect.Field findInheritedField(java.lang.Class clazz, java.lang.String name, java.lang.Class type) {
        java.lang.reflect.Field f = findField(clazz, name, type);
        if (f != null) {
            return f;
        }
        Class[] interfaces = clazz.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                java.lang.reflect.Field f2 = findInheritedField(interfaces[i], name, type);
                if (f2 != null) {
                    return f2;
                }
            }
        }
        return null;
    }

    private static java.lang.reflect.Method findInheritedMethod(java.lang.Class clazz, java.lang.String name, java.lang.Class returnType, int paramCount, java.lang.Class[] paramTypes) {
        java.lang.reflect.Method m = findMethod(clazz, name, returnType, paramCount, paramTypes);
        if (m != null) {
            return m;
        }
        Class[] interfaces = clazz.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                java.lang.reflect.Method m2 = findInheritedMethod(interfaces[i], name, returnType, paramCount, paramTypes);
                if (m2 != null) {
                    return m2;
                }
            }
        }
        return null;
    }

    private static java.lang.reflect.Field resolveField(long id) {
        final int index = decodeIndex(id);
        final Object cached = resolvedCache[index];
        if (!(cached instanceof String)) {
            return (java.lang.reflect.Field) cached;
        }
        final String spec = stringTable[index];
        int p = spec.indexOf(8);
        java.lang.Class clazz = resolveClass(java.lang.Long.parseLong(spec.substring(0, p), 36));
        p++;
        int p0 = spec.indexOf(8, p);
        java.lang.String fieldName = spec.substring(p, p0);
        p0++;
        java.lang.Class fieldType = resolveClass(java.lang.Long.parseLong(spec.substring(p0), 36));
        java.lang.Class current = clazz;
        java.lang.reflect.Field f;

        for (;;) {
            f = findField(current, fieldName, fieldType);
            if (f != null) {
                break;
            }

            Class[] interfaces = current.getInterfaces();
            if (interfaces != null) {
                for (int i = 0; i < interfaces.length; i++) {
                    java.lang.reflect.Field f2 = findInheritedField(interfaces[i], fieldName, fieldType);
                    if (f2 != null) {
                        f = f2;
                        break;
                    }
                }
                if (f != null) break;
            }

            if (current.getName().equals("java.lang.Object")) {
                StringBuffer sb = new StringBuffer();
                sb.append("NoSuchFieldException in ").append(clazz.getName()).append(' ')
                   .append(fieldType.getName()).append(' ').append(fieldName);
                throw new RuntimeException(sb.toString());
            }
            current = current.getSuperclass();

            if (current == null) {
                current = resolveClass(216954940933833L);
            }
        }

        resolvedCache[index] = f;
        return f;
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    private static String decodeText(int marker, long id) {
        final CallLinkage cell = CallLinkage.cells.get(0);
        CallLinkage resolved = cell;
        if (resolved == null) {
            try {
                resolved = CallLinkage.keep(0, CallLinkage.site(bootstrapHandle(),
                        MethodHandles.lookup(), "", stringType()), null);
            } catch (final java.lang.LinkageError e) {
                resolved = CallLinkage.keep(0, null, e);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) resolved.get()).getTarget().invokeExact(marker, id);
        } catch (final Throwable failure) {
            throw CallLinkage.pass(failure);
        }
    }
    private static java.lang.invoke.MethodHandle bootstrapHandle() {
        final CallLinkage cell = CallLinkage.cells.get(1);
        CallLinkage resolved = cell;
        if (resolved == null) {
            try {
                resolved = CallLinkage.keep(1, java.lang.invoke.MethodHandles.lookup().findStatic(app.linkage.RaceTrack.class,
                        "", bootstrapType()), null);
            } catch (final java.lang.ReflectiveOperationException e) {
                resolved = CallLinkage.keep(1, null, CallLinkage.failure(e));
            } catch (final java.lang.LinkageError e) {
                resolved = CallLinkage.keep(1, null, e);
            }
        }
        return (java.lang.invoke.MethodHandle) resolved.get();
    }
    private static java.lang.invoke.MethodType bootstrapType() {
        return java.lang.invoke.MethodType.methodType(CallSite.class,
                new Class<?>[] { MethodHandles.Lookup.class, String.class, java.lang.invoke.MethodType.class });
    }
    private static java.lang.invoke.MethodType stringType() {
        return java.lang.invoke.MethodType.methodType(String.class,
                new Class<?>[] { int.class, long.class });
    }
    private static String decodeText2(int marker, long id) {
        final CallLinkage cell = CallLinkage.cells.get(2);
        CallLinkage resolved = cell;
        if (resolved == null) {
            try {
                resolved = CallLinkage.keep(2, CallLinkage.site(bootstrapHandle(),
                        MethodHandles.lookup(), "", stringType()), null);
            } catch (final java.lang.LinkageError e) {
                resolved = CallLinkage.keep(2, null, e);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) resolved.get()).getTarget().invokeExact(marker, id);
        } catch (final Throwable failure) {
            throw CallLinkage.pass(failure);
        }
    }
    private static java.lang.invoke.MethodHandle invokeHandle() {
        final CallLinkage cell = CallLinkage.cells.get(3);
        CallLinkage resolved = cell;
        if (resolved == null) {
            try {
                resolved = CallLinkage.keep(3, java.lang.invoke.MethodHandles.lookup().findStatic(app.linkage.RaceTrack.class,
                        "", invokeType()), null);
            } catch (final java.lang.ReflectiveOperationException e) {
                resolved = CallLinkage.keep(3, null, CallLinkage.failure(e));
            } catch (final java.lang.LinkageError e) {
                resolved = CallLinkage.keep(3, null, e);
            }
        }
        return (java.lang.invoke.MethodHandle) resolved.get();
    }
    private static java.lang.invoke.MethodType invokeType() {
        return java.lang.invoke.MethodType.methodType(Object.class,
                new Class<?>[] { MethodHandles.Lookup.class, MutableCallSite.class, String.class,
                        java.lang.invoke.MethodType.class, Object[].class });
    }
    private static final class CallLinkage {
        static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray<CallLinkage>(4);
        final Object value; final LinkageError error;
        CallLinkage(final Object value, final LinkageError error) { this.value = value; this.error = error; }
        static CallLinkage keep(final int id, final Object value, final LinkageError error) {
            cells.compareAndSet(id, null, new CallLinkage(value, error));
            return cells.get(id);
        }
        Object get() { if (error != null) throw error; return value; }
        static Object site(final MethodHandle bootstrap, final Object... args) {
            try {
                final Object site = bootstrap.invokeWithArguments(args);
                if (!(site instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) site).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
                return site;
            } catch (final Error e) { throw e; }
             catch (final Throwable t) { throw new BootstrapMethodError(t); }
        }
        static Object constant(final MethodHandle bootstrap, final Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
                final Object value = bootstrap.invokeWithArguments(args);
                return MethodHandles.identity((Class<?>) args[2]).invoke(value);
            } catch (final Error e) { throw e; }
             catch (final Throwable t) { throw new BootstrapMethodError(t); }
        }
        static LinkageError failure(final ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) return (LinkageError) e.getCause();
            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) error = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException) error = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException) error = new NoSuchFieldError(e.getMessage());
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }
        static <T extends Throwable> RuntimeException pass(final Throwable throwable) throws T { throw (T) throwable; }
    }
}
