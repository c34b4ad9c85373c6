package app.linkage;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class Arena extends ScoredItem {

    private BlendRenderer rightGroup;

    private BlendRenderer leftGroup;
    private ListView rightPanel;
    private ListView leftPanel;

    // encoded member descriptors, replaced by the resolved Class, Method or Field once looked up
    private static final Object[] resolvedTargets = new Object[5];

    // decoded descriptor text for each slot of resolvedTargets
    private static final String[] resolvedNames = new String[5];

    static {
        initStrings();
    }

    public Arena() {
        super(Strings.get(4193), false);
        getInnerPanel().setAnimation(new Animation2(0.0, 0.0, 5_000, 1,
                new Bounds2(0, 0, 0, 0)));

        buildLeftSide();
        buildRightSide();

        setScale(90.0);
        setOpacity(20.0);

        addListener(new ForwardingListener5(this));
    }

    private void buildRightSide() {
        rightGroup = new BlendRenderer(false);
        rightGroup.setAnimation(new Animation2(0.0, 0.0, 5_000, 1,
                new Bounds2(0, 0, 0, 0)));
        addChild2(rightGroup);

        TextLabel2 label = new TextLabel2(decodeText0(4195, 306_915_493_157_148L), SlotIndex.ONE, 0.7);
        label.setHint("");
        label.addListener(new ReflectLinker5(this, label));
        label.setWidth(85.0);
        label.setHeight(12.0);

        rightGroup.addItem(label);

        rightPanel = new ListView(false);
        rightPanel.setWidth(100.0);
        rightPanel.setHeight(70.0);
        addChild2(rightPanel);

        for (int i = 0; i < 25; i++) {
            SavedProfile profile = new SavedProfile(decodeText1(4196, 306_915_493_157_148L) + i, decodeText2(4197, 306_915_493_157_148L));

            MenuPanel3 panel = new MenuPanel3(profile, 85.0);
            rightPanel.addItem(panel);
            rightPanel.refresh();
        }
    }

    // Bootstrap step: resolves the encoded member and builds a handle for the requested access kind.
    private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite site, String kind, MethodType type, long key) {
        char op = kind.charAt(0);
        Field field = null;
        Method method = null;
        try {
            MethodHandle handle;
            if (op != 'S' && op != '\u00ff' && op != 'g' && op != '\u00e5') {
                method = resolveMethod(key);
                Class owner = method.getDeclaringClass();
                String name = method.getName();
                MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (op == 'i') {
                    handle = lookup.findVirtual(owner, name, methodType);
                } else if (op == '\u00a2') {
                    handle = lookup.findStatic(owner, name, methodType);
                } else {
                    handle = lookup.findSpecial(owner, name, methodType, owner);
                }
            } else {
                field = resolveField(key);
                Class owner = field.getDeclaringClass();
                String name = field.getName();
                Class fieldType = field.getType();
                if (op == 'S') {
                    handle = lookup.findGetter(owner, name, fieldType);
                } else if (op == '\u00ff') {
                    handle = lookup.findSetter(owner, name, fieldType);
                } else if (op == 'g') {
                    handle = lookup.findStaticGetter(owner, name, fieldType);
                } else {
                    handle = lookup.findStaticSetter(owner, name, fieldType);
                }
            }
            // the trailing long key is ignored by the resolved target
            return MethodHandles.dropArguments(handle, type.parameterCount() - 1, long.class);
        } catch (Exception e) {
            StringBuilder sb = new StringBuilder();
            sb.append(e.getClass().getName()).append(" : ")
                    .append(field != null ? field.toString() : method != null ? method.toString() : " null ")
                    .append(" : ").append(e.toString());
            throw new RuntimeException(sb.toString());
        }
    }

    // First call through a site: links the real target and invokes it with the collected arguments.
    private static Object linkAndInvoke(MethodHandles.Lookup lookup, MutableCallSite site, String kind, MethodType type, Object[] args) {
        try {
            MethodHandle handle = resolveHandle(lookup, site, kind, type, ((Long) args[args.length - 1]).longValue());
            site.setTarget(MethodHandles.explicitCastArguments(handle, type));
            return (Object) handle.asSpreader(Object[].class, args.length).invoke(args);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    private static CallSite bootstrapSite(MethodHandles.Lookup lookup, String kind, MethodType type) {
        MutableCallSite site = new MutableCallSite(type);
        try {
            site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(invokerHandle()
                    .asCollector(Object[].class, type.parameterCount()), 0, lookup, site, kind, type), type));
            return site;
        } catch (Exception e) {
            throw new RuntimeException(new StringBuilder().append("").append(" : ").append(kind).append(" : ")
                    .append(type.toString()).toString(), e);
        }
    }

    @Override
    public void setScale(double scale) {
        super.setScale(scale);

        for (BoardView k : getInnerPanel().getChildren()) {
            k.setWidth(scale);
            if (k instanceof ListView list) {
                for (BoardView k2 : list.getContent().getChildren()) {
                    k2.setWidth(scale - 4);
                }
            }
        }
    }

    @Override
    public void setOpacity(double opacity) {
        super.setOpacity(opacity);

        double d2 = opacity - 24;

        rightPanel.setHeight(d2 * 0.5);
        leftPanel.setHeight(d2 * 0.5);

        rightGroup.setHeight(12.0);
        leftGroup.setHeight(12.0);
    }

    public void removeUnit(SavedProfile profile) {
        BoardView match = null;

        for (BoardView k : leftPanel.getContent().getChildren()) {
            if (k instanceof BlendRenderer group) {
                if (!group.getItems().isEmpty()) {
                    if (group.getItems().get(0) instanceof MenuPanel3 panel) {
                        if (panel.getHost().getKey().toString().equalsIgnoreCase(
                                profile.getKey().toString()))
                            match = k;
                    }
                }
            }
        }

        if (match == null) {
            for (BoardView k : rightPanel.getContent().getChildren()) {
                if (k instanceof BlendRenderer group) {
                    if (!group.getItems().isEmpty()) {
                        if (group.getItems().get(0) instanceof MenuPanel3 panel) {
                            if (panel.getHost().getKey().toString().equalsIgnoreCase(
                                    profile.getKey().toString()))
                                match = k;
                        }
                    }
                }
            }
        }

        if (match != null) {
            leftPanel.getContent().remove(match);
            leftPanel.refresh();
            rightPanel.getContent().remove(match);
            rightPanel.refresh();
        }
    }

    static ListView leftPanelOf(Arena arena) {
        return arena.leftPanel;
    }

    private static Field findDeclaredField(Class owner, String name, Class type) {
        for (Field f : owner.getDeclaredFields()) {
            if (f.getName().equals(name) && f.getType() == type) {
                return f;
            }
        }
        return null;
    }

    private static Method findDeclaredMethod(Class owner, String name, Class returnType, int paramCount, Class[] params) {
        for (Method m : owner.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getReturnType() == returnType) {
                Class[] p = m.getParameterTypes();
                if (p.length == paramCount) {
                    boolean match = true;
                    for (int x = 0; x < paramCount; x++) {
                        if (p[x] != params[x]) {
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

    @Override
    public void reset() {
        setFlagged(false);
        setOpen(false);

        getRootPanel().setEnabled(false);
        setOffset(Style.current.getHeaderSize() + Style.current.getBorderSize() + 3.0);
        setInset(Style.current.getSpacing());

        setOpacity(Style.current.getBaseSize());

        super.reset();
    }

    private static void initStrings() {

        resolvedTargets[0] = "";

        resolvedTargets[1] = int.class;
        resolvedNames[1] = "java/lang/Integer";

        resolvedTargets[2] = "";
        resolvedTargets[3] = "";
        resolvedTargets[4] = "";
    }

    public void addUnit(SavedProfile profile) {
        if (profile.getLocation().equalsIgnoreCase(decodeText3(4198, 306_915_493_157_148L))) {
            return;
        }

        BlendRenderer panel2 = new BlendRenderer(false);
        panel2.setAnimation(new Animation2(0.0, 0.0, 1, 1,
                new Bounds2(1, 2, 1, 2)));
        panel2.addItem(new MenuPanel3(profile, 85.0));

        if (profile.isActive()) {
            rightPanel.addItem(panel2);
            rightPanel.refresh();
        } else {
            leftPanel.addItem(panel2);
            leftPanel.refresh();
        }
    }

    static void clearUnitsFrom(Arena arena, ListView panel) {
        arena.removeUnitsFrom(panel);
    }

    @Override
    public void setVisible(boolean isVisible) {
        super.setVisible(false);
    }

    private void removeUnitsFrom(ListView panel) {
        Iterator<BoardView> iter = panel.getContent().getChildren().iterator();
        while (iter.hasNext()) {
            BoardView k = iter.next();
            if (k instanceof MenuPanel3)
                iter.remove();
        }
    }

    static ListView rightPanelOf(Arena arena) {
        return arena.rightPanel;
    }

    // Decodes the descriptor text of the slot selected by the key, once; returns the slot index.
    private static int decodeName(long k) {
        int idx = (int) (k >>> 46);

        if (resolvedNames[idx] != null)
            return idx;

        Object s = resolvedTargets[idx];
        if (s instanceof String) {
            int base = (int) ((k >>> 42) & 0b111111);
            int shift = switch (base) {
                case 0 -> 62;
                case 1 -> 46;
                case 2 -> 12;
                case 3 -> 59;
                case 4 -> 37;
                case 5 -> 15;
                case 6 -> 29;
                case 7 -> 60;
                case 8 -> 6;
                case 9 -> 26;
                case 10 -> 39;
                case 11 -> 54;
                case 12 -> 48;
                case 13 -> 18;
                case 14 -> 7;
                case 15 -> 43;
                case 16 -> 14;
                case 17 -> 49;
                case 18 -> 63;
                case 19 -> 30;
                case 20 -> 61;
                case 21 -> 8;
                case 22 -> 33;
                case 23 -> 47;
                case 24 -> 31;
                case 25 -> 27;
                case 26 -> 53;
                case 27 -> 4;
                case 28 -> 24;
                case 29 -> 21;
                case 30 -> 32;
                case 31 -> 2;
                case 32 -> 36;
                case 33 -> 44;
                case 34 -> 11;
                case 35 -> 52;
                case 36 -> 13;
                case 37 -> 5;
                case 38 -> 20;
                case 39 -> 1;
                case 40 -> 9;
                case 41 -> 38;
                case 42 -> 34;
                case 43 -> 50;
                case 44 -> 42;
                case 45 -> 58;
                case 46 -> 16;
                case 47 -> 45;
                case 48 -> 3;
                case 49 -> 23;
                case 50 -> 51;
                case 51 -> 28;
                case 52 -> 0;
                case 53 -> 10;
                case 54 -> 56;
                case 55 -> 17;
                case 56 -> 35;
                case 57 -> 25;
                case 58 -> 19;
                case 59 -> 40;
                case 60 -> 22;
                case 61 -> 55;
                case 62 -> 57;
                default -> 41;
            };
            int[] subkeys = new int[6];
            for (int x = 0; x < 6; x++) {
                int k2 = (int) ((k >>> (7 * (5 - x))) & 0x7f);
                int k3 = k2 - shift;
                if (k3 < 0)
                    k3 += 0x80;
                subkeys[x] = k3;
            }
            char[] chars = ((String) s).toCharArray();
            for (int x = 0; x < chars.length; x++) {
                int k2 = subkeys[x % subkeys.length];
                if (k2 == 0)
                    break;
                chars[x] ^= k2;
            }
            resolvedNames[idx] = new String(chars);
        }
        return idx;
    }

    // Descriptor: owner key, name, then parameter type keys followed by the return type key, each ended by char 8.
    private static Method resolveMethod(long key) {
        int idx = decodeName(key);

        Object target = resolvedTargets[idx];
        if (target instanceof String) {
            String raw = resolvedNames[idx];

            int pos = raw.indexOf((byte) 8);
            Class fc = resolveClass(Long.parseLong(raw.substring(0, pos), 36));
            pos++;

            int nextPos = raw.indexOf((byte) 8, pos);
            String mn = raw.substring(pos, nextPos);

            int typeCount = -1;
            int scan = nextPos;
            do {
                typeCount++;
                scan++;
            } while ((scan = raw.indexOf((byte) 8, scan)) > -1);
            Class[] params = new Class[typeCount - 1];

            Class rt = null;
            pos = nextPos + 1;
            for (int i = 0; i < typeCount; i++) {
                int end = raw.indexOf((byte) 8, pos);
                rt = resolveClass(Long.parseLong(raw.substring(pos, end), 36));
                if (i < params.length) {
                    params[i] = rt;
                }
                pos = end + 1;
            }

            Class clazz = fc;
            while (true) {
                Method md = findDeclaredMethod(clazz, mn, rt, params.length, params);
                if (md != null) {
                    resolvedTargets[idx] = md;
                    return md;
                }
                if (clazz.getName().equals("java.lang.Object")) {
                    break;
                }
                clazz = clazz.getSuperclass();
                if (clazz == null) {
                    clazz = resolveClass(259_308_815_981_057L);
                    break;
                }
            }

            clazz = fc;
            while (true) {
                Class[] fi = clazz.getInterfaces();
                if (fi != null) {
                    for (int i = 0; i < fi.length; i++) {
                        Method md = findMethod(fi[i], mn, rt, params.length, params);
                        if (md != null) {
                            resolvedTargets[idx] = md;
                            return md;
                        }
                    }
                }
                if (clazz.getName().equals("java.lang.Object")) {
                    break;
                }
                clazz = clazz.getSuperclass();
                if (clazz == null) {
                    clazz = resolveClass(259_308_815_981_057L);
                }
            }

            StringBuffer sb = new StringBuffer();
            sb.append("NoSuchMethodException in ").append(fc.getName()).append(' ').append(rt.getName()).append(' ').append(mn).append('(');
            for (int i = 0; i < params.length; i++) {
                sb.append(params[i].getName());
                if (i + 1 < params.length)
                    sb.append(", ");
            }
            sb.append(')');
            throw new RuntimeException(sb.toString());
        }
        return (Method) target;
    }

    private static Class resolveClass(long k) {
        int idx = decodeName(k);
        Object o = resolvedTargets[idx];
        try {
            if (o instanceof String) {
                Class c = Class.forName(resolvedNames[idx]);
                resolvedTargets[idx] = c;
                return c;
            }
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
        return (Class) o;
    }

    private void buildLeftSide() {
        leftGroup = new BlendRenderer(false);
        leftGroup.setAnimation(new Animation2(0.0, 0.0, 5_000, 1,
                new Bounds2(0, 2, 0, 0)));
        addChild2(leftGroup);

        TextLabel2 label = new TextLabel2(decodeText4(4194, 306_915_493_157_148L), SlotIndex.ONE, 0.7);
        label.setWidth(85.0);
        label.setHeight(12.0);

        leftGroup.addItem(label);

        leftPanel = new ListView(false);
        leftPanel.setWidth(100.0);
        leftPanel.setHeight(70.0);
        addChild2(leftPanel);
    }

    private static Field findField(Class owner, String name, Class type) {
        Field f = findDeclaredField(owner, name, type);
        if (f != null) {
            return f;
        }

        Class[] fi = owner.getInterfaces();
        if (fi != null) {
            for (int i = 0; i < fi.length; i++) {
                Field field = findField(fi[i], name, type);
                if (field != null) {
                    return field;
                }
            }
        }

        return null;
    }

    private static Method findMethod(Class owner, String name, Class returnType, int paramCount, Class[] params) {
        Method m = findDeclaredMethod(owner, name, returnType, paramCount, params);
        if (m != null) {
            return m;
        }

        Class[] fi = owner.getInterfaces();
        if (fi != null) {
            for (int i = 0; i < fi.length; i++) {
                Method method = findMethod(fi[i], name, returnType, paramCount, params);
                if (method != null) {
                    return method;
                }
            }
        }

        return null;
    }

    public ListView getRightPanel() {
        return rightPanel;
    }

    public ListView getLeftPanel() {
        return leftPanel;
    }

    // Descriptor: owner key, field name and field type key, separated by char 8.
    private static Field resolveField(long key) {
        int idx = decodeName(key);

        Object target = resolvedTargets[idx];
        if (target instanceof String) {
            String raw = resolvedNames[idx];

            int pos = raw.indexOf((byte) 8);
            Class fc = resolveClass(Long.parseLong(raw.substring(0, pos), 36));
            pos++;

            int nextPos = raw.indexOf((byte) 8, pos);
            String fieldName = raw.substring(pos, nextPos);
            pos = nextPos;
            pos++;

            Class ft = resolveClass(Long.parseLong(raw.substring(pos), 36));

            Class clazz = fc;

            while (true) {
                Field f = findDeclaredField(clazz, fieldName, ft);
                if (f != null) {
                    resolvedTargets[idx] = f;
                    return f;
                }

                Class[] fi = clazz.getInterfaces();
                if (fi != null) {
                    for (int i = 0; i < fi.length; i++) {
                        Field field = findField(fi[i], fieldName, ft);
                        if (field != null) {
                            resolvedTargets[idx] = field;
                            return field;
                        }
                    }
                }

                if (clazz.getName().equals("java.lang.Object")) {
                    StringBuffer sb = new StringBuffer();
                    sb.append("NoSuchFieldException in ").append(fc.getName()).append(' ').append(ft.getName()).append(' ').append(fieldName);
                    throw new RuntimeException(sb.toString());
                }

                clazz = clazz.getSuperclass();
                if (clazz == null) {
                    clazz = resolveClass(259_308_815_981_057L);
                }
            }
        }

        return (Field) target;
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    private static String decodeText0(int index, long seed) {
        final var key = 0;
        var siteRef = LinkageCell.cells.get(key);
        if (siteRef == null) {
            try {
                siteRef = LinkageCell.keep(key, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", textSiteType()), null);
            } catch (LinkageError error) {
                siteRef = LinkageCell.keep(key, null, error);
            }
        }
        try {
            return (String) ((CallSite) siteRef.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable t) {
            throw LinkageCell.pass(t);
        }
    }

    private static MethodHandle bootstrapHandle() {
        var handleRef = LinkageCell.cells.get(1);
        if (handleRef == null) {
            try {
                handleRef = LinkageCell.keep(1, MethodHandles.lookup().findStatic(Arena.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                handleRef = LinkageCell.keep(1, null, LinkageCell.failure(error));
            } catch (LinkageError error) {
                handleRef = LinkageCell.keep(1, null, error);
            }
        }
        return (MethodHandle) handleRef.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(CallSite.class, new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    private static MethodType textSiteType() {
        return MethodType.methodType(String.class, new Class<?>[]{int.class, long.class});
    }

    private static String decodeText1(int index, long seed) {
        final var key = 2;
        var siteRef = LinkageCell.cells.get(key);
        if (siteRef == null) {
            try {
                siteRef = LinkageCell.keep(key, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", textSiteType()), null);
            } catch (LinkageError error) {
                siteRef = LinkageCell.keep(key, null, error);
            }
        }
        try {
            return (String) ((CallSite) siteRef.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable t) {
            throw LinkageCell.pass(t);
        }
    }

    private static String decodeText2(int index, long seed) {
        final var key = 3;
        var siteRef = LinkageCell.cells.get(key);
        if (siteRef == null) {
            try {
                siteRef = LinkageCell.keep(key, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", textSiteType()), null);
            } catch (LinkageError error) {
                siteRef = LinkageCell.keep(key, null, error);
            }
        }
        try {
            return (String) ((CallSite) siteRef.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable t) {
            throw LinkageCell.pass(t);
        }
    }

    private static MethodHandle invokerHandle() {
        var handleRef = LinkageCell.cells.get(4);
        if (handleRef == null) {
            try {
                handleRef = LinkageCell.keep(4, MethodHandles.lookup().findStatic(Arena.class, "", invokerType()), null);
            } catch (ReflectiveOperationException error) {
                handleRef = LinkageCell.keep(4, null, LinkageCell.failure(error));
            } catch (LinkageError error) {
                handleRef = LinkageCell.keep(4, null, error);
            }
        }
        return (MethodHandle) handleRef.get();
    }

    private static MethodType invokerType() {
        return MethodType.methodType(Object.class, new Class<?>[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class});
    }

    private static String decodeText3(int index, long seed) {
        final var key = 5;
        var siteRef = LinkageCell.cells.get(key);
        if (siteRef == null) {
            try {
                siteRef = LinkageCell.keep(key, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", textSiteType()), null);
            } catch (LinkageError error) {
                siteRef = LinkageCell.keep(key, null, error);
            }
        }
        try {
            return (String) ((CallSite) siteRef.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable t) {
            throw LinkageCell.pass(t);
        }
    }

    private static String decodeText4(int index, long seed) {
        final var key = 6;
        var siteRef = LinkageCell.cells.get(key);
        if (siteRef == null) {
            try {
                siteRef = LinkageCell.keep(key, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", textSiteType()), null);
            } catch (LinkageError error) {
                siteRef = LinkageCell.keep(key, null, error);
            }
        }
        try {
            return (String) ((CallSite) siteRef.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable t) {
            throw LinkageCell.pass(t);
        }
    }

    private final static class LinkageCell {
        final static AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<>(7);

        final Object value;
        final LinkageError error;

        LinkageCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static LinkageCell keep(int key, Object value, LinkageError error) {
            cells.compareAndSet(key, null, new LinkageCell(value, error));
            return cells.get(key);
        }

        Object get() {
            if (error != null) throw error;
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                final var result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) result).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException error) {
            if (error.getCause() instanceof LinkageError) return (LinkageError) error.getCause();

            LinkageError result = new IncompatibleClassChangeError(error.getMessage());
            if (error instanceof IllegalAccessException) result = new IllegalAccessError(error.getMessage());
            if (error instanceof NoSuchMethodException) result = new NoSuchMethodError(error.getMessage());
            if (error instanceof NoSuchFieldException) result = new NoSuchFieldError(error.getMessage());
            result.initCause(error.getCause() == null ? error : error.getCause());
            return result;
        }

        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}
