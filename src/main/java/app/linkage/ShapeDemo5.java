/*
 * A demo scene draws a fixed set of shapes, text and an image, turns part of the picture by an
 * angle that grows with elapsed time, and toggles a filled, clipped band on a key press. main
 * wraps the scene in an 800x600 window. init loads the sprites and builds a star-shaped polyline,
 * update advances rotation, and render reads showExtra and rotation each frame. Resource names and
 * on-screen text come from linkedStringN helpers, each binding a call site once and caching it in
 * Linkage.cells. Reflective members are found by resolveClass, resolveField and resolveMethod,
 * which decode resolvedCache entries into encodedNames and then replace each entry with the
 * resolved object.
 */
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
 * 形状绘制演示
 */
public class ShapeDemo5 extends BaseScene {

    /**
     * Flipped by key 57 in onKeyHook. When true, render fills a rectangle and clips to it, then
     * clears that clip at the end of the frame.
     */
    private boolean showExtra;
    /**
     * Grows by delta * 0.1 on each update and is never wrapped, so a delta of 16 adds 1.6. render
     * passes it to g.rotate around (400, 300).
     */
    private float rotation;
    /**
     * Loaded in init and drawn at (300, 270) inside the rotated part of render, so it turns with
     * the square behind it.
     */
    private Sprite image;
    /**
     * The twelve-point star built in init around the origin; render positions it with translate.
     */
    private Polyline path;

    /** 游戏容器 */
    private GameContext frame;

    /**
     * Hands the text from Strings.get(1181) to BaseScene.
     */
    public ShapeDemo5() {
        super(Strings.get(1181));
    }

    /** 应用入口 */
    public static void main(String[] args) {
        // The third argument of setDisplayMode is false. A GameException from creating, sizing or
        // starting the window is only printed, and main then returns.
        try {
            GameWindow2 container = new GameWindow2(new ShapeDemo5());
            container.setDisplayMode(800, 600, false);
            container.start();
        } catch (GameException e) {
            e.printStackTrace();
        }
    }

    /** 初始化 */
    @Override
    public void init(GameContext frame) throws GameException {
        this.frame = frame;

        // The second Sprite argument is true here, while the cursor sprite below uses the
        // one-argument constructor.
        image = new Sprite(linkedString0(1182, 294110229439090L), true);

        // The hotspot offset (0, 0) puts the pointer position at the sprite's top-left corner.
        frame.setCursor(new Sprite(linkedString1(1183, 294110229439090L)), 0, 0);

        frame.setIcons(new String[] { linkedString2(1184, 294110229439090L) });
        // Asks the container for 100 frames per second, which sets how often update and render
        // run.
        frame.setTargetFrameRate(100);

        path = new Polyline();
        // rad starts at 100 but is flipped before its first use, so the first point uses 50.
        float rad = 100;
        // Angles run 0, 30, …, 330, which gives twelve points. Radii alternate 50, 100, 50, …, so
        // the outline alternates between inner and outer points and forms a six-pointed star. At i
        // = 0 the point is (50, 0); at i = 30 it is (86.6, 50).
        for (int i = 0; i < 360; i += 30) {
            if (rad == 100) {
                rad = 50;
            } else {
                rad = 100;
            }
            path.addPoint(
                    (float) Trig.cos(Math.toRadians(i)) * rad,
                    (float) Trig.sin(Math.toRadians(i)) * rad);
        }
    }

    /** 按键事件 */
    @Override
    public void onKeyHook(int key, char c) {

        // The two key codes are checked independently. Key 1 ends the process at once, and key 57
        // toggles showExtra.
        if (key == 1) {
            System.exit(0);
        }
        if (key == 57) {
            showExtra = !showExtra;
        }
    }

    /** 逻辑更新 */
    @Override
    public void update(GameContext container, int delta) {

        // 累加旋转角度
        rotation += delta * 0.1f;
    }

    /** 图形渲染 */
    @Override
    public void render(GameContext container, Graphics g) throws GameException {

        g.setColor(Color2.PRIMARY);

        // 绘制放射线
        g.setAntiAlias(true);
        // Draws 36 spokes, one every 10 degrees, from (700, 100) out to radius 100. The end points
        // are truncated to int, so i = 0 ends at (800, 100) and i = 90 at (700, 200).
        for (int i = 0; i < 360; i += 10) {
            g.drawLine(700f, 100f, (int) (700 + Math.cos(Math.toRadians(i)) * 100), (int) (100
                    + Math.sin(Math.toRadians(i)) * 100));
        }
        // Antialiasing is turned off again so that the text and path below are drawn without it.
        g.setAntiAlias(false);

        // 绘制文字信息
        g.setColor(Color2.SECONDARY);
        g.drawString(linkedString3(1185, 294110229439090L), 300f, 50f);
        g.setColor(Color2.PRIMARY);
        g.drawString(linkedString4(1186, 294110229439090L), 400f, 80f);
        g.drawString(linkedString5(1187, 294110229439090L), 400f, 120f);
        // The clip set here stays in force for the rest of render. Everything drawn afterwards,
        // including the rotated shapes, shows only inside x 100–500 and y 260–360 until clearClip
        // runs at the end.
        if (showExtra) {
            g.setColor(Color2.HIGHLIGHT);
            g.fillRect(100f, 260f, 400f, 100f);
            g.setClip(100, 260, 400, 100);
        }

        // 绘制路径
        g.setColor(Color2.SECONDARY);
        // Centres the star at (100, 120) for a fill plus a 3-pixel outline. The second translate
        // adds (0, 230), so a 1-pixel outline is drawn centred at (100, 350).
        g.translate(100f, 120f);
        g.fill(path);
        g.setColor(Color2.ACCENT);
        g.setLineWidth(3f);
        g.draw(path);
        g.setLineWidth(1f);
        g.translate(0f, 230f);
        g.draw(path);
        // Drops both translations so the rounded rectangles use absolute coordinates.
        g.resetTransform();

        // 绘制圆角矩形
        g.setColor(Color2.DETAIL);

        // Both rounded rectangles use a corner radius of 10. One is outlined at the top and one is
        // filled 200 pixels lower.
        g.drawRoundRect(10f, 10f, 100f, 100f, 10);
        g.fillRoundRect(10f, 210f, 100f, 100f, 10);

        // 旋转画布
        g.rotate(400f, 300f, rotation);

        // 绘制基本图形
        g.setColor(Color2.BACKDROP);
        g.fillRect(200f, 200f, 200f, 200f);

        g.setColor(Color2.ACCENT);
        g.drawRect(250f, 250f, 100f, 100f);

        g.drawImage(image, 300f, 270f);

        g.setColor(Color2.BASE);
        g.drawOval(100f, 100f, 200f, 200f);

        // Fills the oval in a darker shade of BASE. The 5-pixel PRIMARY outline drawn next uses
        // the same bounds, so it rims the filled oval.
        g.setColor(Color2.BASE.darker());
        g.fillOval(300f, 300f, 150f, 100f);

        g.setAntiAlias(true);

        g.setColor(Color2.PRIMARY);
        g.setLineWidth(5f);
        g.drawOval(300f, 300f, 150f, 100f);
        g.setAntiAlias(true);
        g.resetTransform();

        // The clip is cleared only when render set it, so the two showExtra tests must read the
        // same value within a frame.
        if (showExtra) {
            g.clearClip();
        }
    }

    /**
     * Holds one link outcome, either a value or a LinkageError. The eight cells are shared: 0 and
     * 2 cache the handles from linkHandle0 and linkHandle1, and 1 and 3–7 cache the call sites of
     * linkedString0 to linkedString5.
     */
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(8);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet installs the new outcome only into an empty cell. Reading the cell back
         * means threads that race to link the same slot all get the first stored outcome, and
         * later ones discard their own.
         */
        static Linkage keep(int n, Object value, LinkageError error) {
            Linkage keep = new Linkage(value, error);
            cells.compareAndSet(n, null, keep);
            return cells.get(n);
        }

        /**
         * A stored error is thrown again on every call, so a slot whose linking failed keeps
         * failing without another attempt.
         */
        Object get() {
            if (error != null)
                throw error;
            else
                return value;
        }

        /**
         * Calls the bootstrap handle with (lookup, name, type). The result must be a CallSite
         * whose target type equals args[2], the requested MethodType. Errors pass through
         * unchanged, and any other throwable is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                final Object graph = bootstrap.invokeWithArguments(args);
                if (!(graph instanceof CallSite))
                    throw new ClassCastException();
                if (!((CallSite) graph).getTarget().type().equals(args[2]))
                    throw new WrongMethodTypeException();
                return graph;
            } catch (Error ex) {
                throw ex;
            } catch (Throwable ex) {
                throw new BootstrapMethodError(ex);
            }
        }

        /**
         * Requires a handle taking at least two parameters with a Lookup first. It invokes the
         * handle and passes the result through an identity handle for the class in args[2], so a
         * result of the wrong type fails there. Non-Error failures become BootstrapMethodError.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error ex) {
                throw ex;
            } catch (Throwable ex) {
                throw new BootstrapMethodError(ex);
            }
        }

        /**
         * Turns a reflective exception into a LinkageError. A LinkageError cause is returned as
         * is. Otherwise the base is IncompatibleClassChangeError, narrowed to IllegalAccessError,
         * NoSuchMethodError or NoSuchFieldError by exception type, and its cause is set to the
         * original cause or, failing that, the exception itself.
         */
        static LinkageError failure(ReflectiveOperationException ex) {
            if (ex.getCause() instanceof LinkageError)
                return (LinkageError) ex.getCause();
            LinkageError base = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException)
                base = new IllegalAccessError(ex.getMessage());
            if (ex instanceof NoSuchMethodException)
                base = new NoSuchMethodError(ex.getMessage());
            if (ex instanceof NoSuchFieldException)
                base = new NoSuchFieldError(ex.getMessage());
            base.initCause(ex.getCause() == null ? ex : ex.getCause());
            return base;
        }

        /**
         * The cast to X is erased, so any throwable, checked or not, leaves the method unchanged.
         * The RuntimeException return type lets callers write throw pass(t) so the compiler sees
         * the branch end.
         */
        static <X extends Throwable> RuntimeException pass(Throwable ex) throws X {
            throw (X) ex;
        }
    }

    /**
     * Each slot starts as a String or a preset Class. On first resolution it is replaced by the
     * resolved Class, Field or Method, so later lookups return at once.
     */
    private static final Object[] resolvedCache = new Object[5];

    /**
     * The decoded text for each resolvedCache slot, filled at most once by unscrambleString.
     */
    private static final String[] encodedNames = new String[5];

    static {
        // Must run before any resolve call, because unscrambleString and resolveClass expect the
        // slots to hold their starting entries.
        initConstants();
    }

    // 根据描述符计算密钥并解码缓存中的字符串
    private static int unscrambleString(long descriptor) {
        final int offset = (int) (descriptor >>> 43 >>> 3);
        if (encodedNames[offset] != null) {
            return offset;
        }
        Object cacheEntry = resolvedCache[offset];
        if (!(cacheEntry instanceof String)) {
            return offset;
        }
        final int op = (int) (descriptor >>> 42 & 0x3fL);
        final int key;
        switch (op) {
            case 0:
                key = 22;
                break;
            case 1:
                key = 47;
                break;
            case 2:
                key = 59;
                break;
            case 3:
                key = 24;
                break;
            case 4:
                key = 8;
                break;
            case 5:
                key = 1;
                break;
            case 6:
                key = 48;
                break;
            case 7:
                key = 27;
                break;
            case 8:
                key = 53;
                break;
            case 9:
                key = 38;
                break;
            case 10:
                key = 5;
                break;
            case 11:
                key = 45;
                break;
            case 12:
                key = 13;
                break;
            case 13:
                key = 43;
                break;
            case 14:
                key = 41;
                break;
            case 15:
                key = 60;
                break;
            case 16:
                key = 0;
                break;
            case 17:
                key = 46;
                break;
            case 18:
                key = 36;
                break;
            case 19:
                key = 16;
                break;
            case 20:
                key = 39;
                break;
            case 21:
                key = 25;
                break;
            case 22:
                key = 28;
                break;
            case 23:
                key = 61;
                break;
            case 24:
                key = 6;
                break;
            case 25:
                key = 35;
                break;
            case 26:
                key = 51;
                break;
            case 27:
                key = 15;
                break;
            case 28:
                key = 54;
                break;
            case 29:
                key = 4;
                break;
            case 30:
                key = 20;
                break;
            case 31:
                key = 34;
                break;
            case 32:
                key = 29;
                break;
            case 33:
                key = 21;
                break;
            case 34:
                key = 58;
                break;
            case 35:
                key = 32;
                break;
            case 36:
                key = 30;
                break;
            case 37:
                key = 49;
                break;
            case 38:
                key = 14;
                break;
            case 39:
                key = 9;
                break;
            case 40:
                key = 18;
                break;
            case 41:
                key = 12;
                break;
            case 42:
                key = 63;
                break;
            case 43:
                key = 31;
                break;
            case 44:
                key = 62;
                break;
            case 45:
                key = 2;
                break;
            case 46:
                key = 3;
                break;
            case 47:
                key = 44;
                break;
            case 48:
                key = 23;
                break;
            case 49:
                key = 55;
                break;
            case 50:
                key = 19;
                break;
            case 51:
                key = 33;
                break;
            case 52:
                key = 10;
                break;
            case 53:
                key = 37;
                break;
            case 54:
                key = 52;
                break;
            case 55:
                key = 40;
                break;
            case 56:
                key = 11;
                break;
            case 57:
                key = 56;
                break;
            case 58:
                key = 57;
                break;
            case 59:
                key = 42;
                break;
            case 60:
                key = 17;
                break;
            case 61:
                key = 26;
                break;
            case 62:
                key = 50;
                break;
            default:
                key = 7;
                break;
        }
        String literal = (String) cacheEntry;
        char[] resolvedString = literal.toCharArray();
        int[] keys = new int[6];
        for (int i = 0; i < 6; i++) {
            int k = (int) (descriptor >>> (7 * (5 - i))) & 0x7f;
            k -= key;
            if (k < 0) {
                k += 0x80;
            }
            keys[i] = k;
        }
        for (int i = 0; i < resolvedString.length; i++) {
            int u = keys[i % keys.length];
            if (u == 0) {
                break;
            }
            resolvedString[i] ^= u;
        }
        literal = new String(resolvedString);
        encodedNames[offset] = literal;
        return offset;
    }

    /**
     * The decoded slot text is loaded with Class.forName and stored over the String, so the next
     * call takes the cast path. A preset Class, such as slot 1's int type, is returned directly.
     * Any load failure becomes a RuntimeException carrying only the message text.
     */
    private static Class resolveClass(long descriptor) {
        final int off = unscrambleString(descriptor);
        Object e = resolvedCache[off];
        Class c = null;
        try {
            if (e instanceof String) {
                c = Class.forName(encodedNames[off]);
                resolvedCache[off] = c;
                return c;
            }
        } catch (Exception ex) {
            throw new RuntimeException(ex.toString());
        }
        c = (Class) e;
        return c;
    }

    /**
     * The decoded text holds three parts separated by char 0x08: an owner-class descriptor written
     * in base 36, the field name, and a type descriptor in base 36. Both descriptors are resolved
     * through resolveClass. The search checks declared fields, then interfaces depth-first, then
     * the superclass, and stops after java.lang.Object. A type with no superclass continues from
     * the class given by a fixed descriptor.
     */
    private static Field resolveField(long descriptor) {
        final int off = unscrambleString(descriptor);
        Object e = resolvedCache[off];
        if (e instanceof String) {
            String nm = encodedNames[off];
            int p = nm.indexOf((char) 0x08);
            Class cls = resolveClass(Long.parseLong(nm.substring(0, p), 10 + 26));
            p += 1;
            int r = nm.indexOf((char) 0x08, p);
            String mmbNm = nm.substring(p, r);
            r += 1;
            Class typ = resolveClass(Long.parseLong(nm.substring(r), 10 + 26));
            Class c = cls;
            do {
                Field f = findDeclaredField(c, mmbNm, typ);
                if (f != null) {
                    resolvedCache[off] = f;
                    return f;
                }
                if (((c.getInterfaces()) != null)) {
                    for (int i = 0; i < c.getInterfaces().length; i++) {
                        Field fs2 = findFieldInHierarchy(
                                c.getInterfaces()[i], mmbNm, typ);
                        if (fs2 != null) {
                            resolvedCache[off] = fs2;
                            return fs2;
                        }
                    }
                }
                if (!c.getName().equals("java.lang.Object")) {
                    if (((c.getSuperclass()) != null)) {
                        c = c.getSuperclass();
                    } else {
                        c = resolveClass(231567844220337L);
                    }
                } else {
                    break;
                }
            } while (true);
            // Reached only when the whole chain up to Object has no field with this name and exact
            // type.
            StringBuffer sb = new StringBuffer();
            sb.append("NoSuchFieldException in ").append(cls.getName()).append(
                    ' ').append(typ.getName()).append(' ').append(mmbNm);
            throw new RuntimeException(sb.toString());
        } else {
            return (Field) e;
        }
    }

    /**
     * Matches by name and exact type identity, so a field whose declared type is only a subtype or
     * supertype of t is skipped.
     */
    private static Field findDeclaredField(Class c, String n, Class t) {
        Field[] cf = c.getDeclaredFields();
        for (Field f : cf) {
            String fn = f.getName();
            Class ft = f.getType();
            if (fn.equals(n)) {
                if (ft == t) {
                    return f;
                }
            }
        }
        return null;
    }

    /**
     * Depth-first search: the interface's own fields first, then each super-interface in the order
     * getInterfaces returns them.
     */
    private static Field findFieldInHierarchy(Class c, String n, Class t) {
        Field f = findDeclaredField(c, n, t);
        if (f != null) {
            return f;
        }
        if (((c.getInterfaces()) != null)) {
            for (int i = 0; i < c.getInterfaces().length; i++) {
                Field xf = findFieldInHierarchy(c.getInterfaces()[i], n, t);
                if (xf != null) {
                    return xf;
                }
            }
        }
        return null;
    }

    /**
     * After the name, each type descriptor ends with char 0x08. The last descriptor is the return
     * type and the earlier ones are parameters. With three descriptors, parameterTypeCount becomes
     * 3, mt gets 2 parameters and rt the last. A first pass checks declared methods up the
     * superclass chain. A second pass checks each class's interfaces. The first match is cached.
     */
    private static Method resolveMethod(long descriptor) {
        final int off = unscrambleString(descriptor);
        Object e = resolvedCache[off];
        if (e instanceof String) {
            String nm = encodedNames[off];
            int p = nm.indexOf((char) 0x08);
            Class cls = resolveClass(Long.parseLong(nm.substring(0, p), 10 + 26));
            p += 1;
            int r = nm.indexOf((char) 0x08, p);
            String mmbNm = nm.substring(p, r);
            int parameterTypeCount = -1;
            int search = r;
            // Counts the separators after the one that ends the name, so the count equals the
            // number of type descriptors.
            do {
                parameterTypeCount++;
                search += 1;
            } while ((search = nm.indexOf((char) 0x08, search)) > -1);
            Class[] mt = new Class[parameterTypeCount - 1];
            Class rt = null;
            r += 1;
            for (int i = 0; i < parameterTypeCount; i++) {
                int e2 = nm.indexOf((char) 0x08, r);
                rt = resolveClass(Long.parseLong(nm.substring(r, e2), 10 + 26));
                if (i < mt.length) {
                    mt[i] = rt;
                }
                r = e2 + 1;
            }
            Class c = cls;
            do {
                Method m = findDeclaredMethod(c, mmbNm, rt, mt.length, mt);
                if (m != null) {
                    resolvedCache[off] = m;
                    return m;
                }
                if (!c.getName().equals("java.lang.Object")) {
                    if (((c.getSuperclass()) != null)) {
                        c = c.getSuperclass();
                    } else {
                        // When the chain ends without reaching Object, the fixed descriptor is
                        // still resolved, but the first pass simply ends and the interface pass
                        // follows.
                        resolveClass(231567844220337L);
                        break;
                    }
                } else {
                    break;
                }
            } while (true);
            c = cls;
            do {
                if (((c.getInterfaces()) != null)) {
                    for (int i = 0; i < c.getInterfaces().length; i++) {
                        Method xm = findMethodInHierarchy(
                                c.getInterfaces()[i], mmbNm, rt, mt.length, mt);
                        if (xm != null) {
                            resolvedCache[off] = xm;
                            return xm;
                        }
                    }
                }
                if (!c.getName().equals("java.lang.Object")) {
                    if (((c.getSuperclass()) != null)) {
                        c = c.getSuperclass();
                    } else {
                        c = resolveClass(231567844220337L);
                    }
                } else {
                    break;
                }
            } while (true);
            // Reached only when neither pass finds a match. The message lists owner, return type,
            // name and parameter types.
            StringBuffer sb = new StringBuffer();
            sb.append("NoSuchMethodException in ").append(cls.getName()).append(
                    ' ').append(rt.getName()).append(' ').append(mmbNm).append(
                    '(');
            for (int i = 0; i < mt.length; i++) {
                sb.append(mt[i].getName());
                if (i + 1 < mt.length) {
                    sb.append(", ");
                }
            }
            sb.append(')');
            throw new RuntimeException(sb.toString());
        } else {
            return (Method) e;
        }
    }

    /**
     * A match needs the same name, the identical return type, and the same number and identity of
     * parameter types, in order. The inner loop returns once every index up to l has matched, so
     * zero parameters match at once.
     */
    private static Method findDeclaredMethod(Class c, String n, Class t, int l,
                                             Class[] p
    ) {
        Method[] mt = c.getDeclaredMethods();
        for (Method m : mt) {
            String mn = m.getName();
            Class mt2 = m.getReturnType();
            if (mn.equals(n)) {
                if (mt2 == t) {
                    Class[] p2 = m.getParameterTypes();
                    if (p2.length == l) {
                        for (int i = 0; ; i++) {
                            if (i >= l) {
                                return m;
                            }
                            if (p2[i] != p[i]) {
                                break;
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Same depth-first order as findFieldInHierarchy, applied to methods.
     */
    private static Method findMethodInHierarchy(Class c, String n, Class t,
                                                int l, Class[] p
    ) {
        Method m = findDeclaredMethod(c, n, t, l, p);
        if (m != null) {
            return m;
        }
        if (((c.getInterfaces()) != null)) {
            for (int i = 0; i < c.getInterfaces().length; i++) {
                Method xm = findMethodInHierarchy(c.getInterfaces()[i], n, t, l,
                        p);
                if (xm != null) {
                    return xm;
                }
            }
        }
        return null;
    }

    /**
     * Makes a mutable call site of the requested type. Its first target is the linkHandle0 handle,
     * whose type matches linkCallSite's parameters. The handle's first four arguments are bound to
     * lookup, the site, name and type, and the caller's arguments are gathered into an Object[].
     * explicitCastArguments then adapts that Object-based handle to the exact site type.
     */
    private static java.lang.invoke.CallSite bootstrap(
            MethodHandles.Lookup lookup, String name, MethodType type) {
        MutableCallSite cs = new MutableCallSite(type);
        try {
            final MethodHandle mh = linkHandle0().asCollector(Object[].class,
                    type.parameterCount());
            final MethodHandle target = MethodHandles.insertArguments(mh, 0, lookup,
                    cs, name, type);
            cs.setTarget(MethodHandles.explicitCastArguments(target, type));
            return cs;
        } catch (Exception e) {
            throw new RuntimeException("" + " : " + name + " : " + type.toString(),
                    e);
        }
    }

    // 名称首字符决定是字段访问还是方法调用及其类型
    private static MethodHandle linkMethodHandle(MethodHandles.Lookup lookup,
                                                 java.lang.invoke.MutableCallSite callSite, String name, MethodType type,
                                                 long descriptor) {
        // The first character of name picks the access. 'Æ', 'þ', 'ð' and 'n' give an instance
        // getter, instance setter, static getter and static setter. 'A' gives a virtual call, 'l'
        // a static call, and any other character a special call in the declaring class.
        int op = name.charAt(0);
        Method methodRef = null;
        Field fieldRef = null;
        try {
            MethodHandle handle;
            if (op == 'Æ' || op == 'þ' || op == 'ð' || op == 'n') {
                fieldRef = resolveField(descriptor);
                Class ownerClass = fieldRef.getDeclaringClass();
                String fieldName = fieldRef.getName();
                Class fieldType = fieldRef.getType();
                if (op == 'Æ') {
                    handle = lookup.findGetter(ownerClass, fieldName, fieldType);
                } else if (op == 'þ') {
                    handle = lookup.findSetter(ownerClass, fieldName, fieldType);
                } else if (op == 'ð') {
                    handle = lookup.findStaticGetter(ownerClass, fieldName, fieldType);
                } else {
                    handle = lookup.findStaticSetter(ownerClass, fieldName, fieldType);
                }
            } else {
                methodRef = resolveMethod(descriptor);
                Class ownerClass = methodRef.getDeclaringClass();
                String methodName = methodRef.getName();
                MethodType methodType = MethodType.methodType(methodRef.getReturnType(),
                        methodRef.getParameterTypes());
                if (op == 'A') {
                    handle = lookup.findVirtual(ownerClass, methodName, methodType);
                } else if (op == 'l') {
                    handle = lookup.findStatic(ownerClass, methodName, methodType);
                } else {
                    handle = lookup.findSpecial(ownerClass, methodName, methodType, ownerClass);
                }
            }
            // The call site's last parameter carries the descriptor, which the member itself does
            // not take. dropArguments inserts a long at that position so the handle's type lines
            // up with the site type.
            return MethodHandles.dropArguments(handle, type.parameterCount() - 1,
                    long.class);
        } catch (Exception e) {
            StringBuilder sb = new StringBuilder();
            sb.append(e.getClass().getName()).append(" : ").append(fieldRef != null ? fieldRef.toString()
                            : methodRef != null ? methodRef.toString() : " null ")
                    .append(" : ").append(e.toString());
            throw new RuntimeException(sb.toString());
        }
    }

    /**
     * Runs on the first call through a site. It reads the descriptor from the last argument, links
     * the member, and retargets the site so later calls go straight to it. It then completes the
     * current call by spreading params into the new handle. Failures are rethrown unchanged.
     */
    private static Object linkCallSite(MethodHandles.Lookup lookup, MutableCallSite callSite, String name, MethodType type, Object[] params) {
        try {
            final long descriptor = ((Long) params[params.length - 1]).longValue();
            MethodHandle mh = linkMethodHandle(lookup, callSite, name, type, descriptor);
            callSite.setTarget(MethodHandles.explicitCastArguments(mh, type));
            return mh.asSpreader(Object[].class, params.length).invoke(params);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Slots 0 and 2–4 start as String entries waiting to be decoded. Slot 1 is preset to int's
     * Class with its name already filled in, so unscrambleString returns early and resolveClass
     * returns the Class directly.
     */
    private static void initConstants() {
        resolvedCache[0] = "";
        resolvedCache[1] = Integer.TYPE;
        encodedNames[1] = "java/lang/Integer";
        resolvedCache[2] = "";
        resolvedCache[3] = "";
        resolvedCache[4] = "";
    }

    /**
     * Looks up, once, a static method of this class whose type is linkType0. A failed lookup is
     * stored in cell 0 as a LinkageError, so every later caller gets the same error.
     */
    private static MethodHandle linkHandle0() {
        Linkage cs = Linkage.cells.get(0);
        if (cs == null) {
            try {
                cs = Linkage.keep(0, MethodHandles.lookup().findStatic(ShapeDemo5.class, "", linkType0()), null);
            } catch (java.lang.ReflectiveOperationException e) {
                cs = Linkage.keep(0, null, Linkage.failure(e));
            } catch (java.lang.LinkageError e2) {
                cs = Linkage.keep(0, null, e2);
            }
        }
        return (MethodHandle) cs.get();
    }

    /**
     * (Lookup, MutableCallSite, String, MethodType, Object[]) returning Object is the shape
     * bootstrap expects, since it binds the first four arguments and collects the rest.
     */
    private static MethodType linkType0() {
        Class<?>[] paramTypes = {java.lang.invoke.MethodHandles.Lookup.class,
                java.lang.invoke.MutableCallSite.class, String.class,
                java.lang.invoke.MethodType.class, Object[].class};
        return MethodType.methodType(Object.class, paramTypes);
    }

    /**
     * The first call links cell 1 through Linkage.site with the linkHandle1 bootstrap and the
     * (int, long) to String type. Every call then invokes the site's current target with z and k.
     * Stored link errors and the target's own throwables reach the caller through Linkage.pass.
     */
    private static String linkedString0(int z, long k) {
        Linkage cs = Linkage.cells.get(1);
        if (cs == null) {
            try {
                cs = Linkage.keep(1, Linkage.site(linkHandle1(), java.lang.invoke.MethodHandles.lookup(), "", stringType()), null);
            } catch (java.lang.LinkageError e) {
                cs = Linkage.keep(1, null, e);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) cs.get()).getTarget().invokeExact(z, k);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Looks up, once, a static bootstrap of type linkType1 and caches the handle or its failure in
     * cell 2. All six linkedString helpers share this handle.
     */
    private static MethodHandle linkHandle1() {
        Linkage cs = Linkage.cells.get(2);
        if (cs == null) {
            try {
                cs = Linkage.keep(2, MethodHandles.lookup().findStatic(ShapeDemo5.class, "", linkType1()), null);
            } catch (java.lang.ReflectiveOperationException e) {
                cs = Linkage.keep(2, null, Linkage.failure(e));
            } catch (java.lang.LinkageError e2) {
                cs = Linkage.keep(2, null, e2);
            }
        }
        return (MethodHandle) cs.get();
    }

    /**
     * (Lookup, String, MethodType) returning CallSite matches the arguments Linkage.site passes
     * and the result type it checks.
     */
    private static MethodType linkType1() {
        Class<?>[] paramTypes = {java.lang.invoke.MethodHandles.Lookup.class,
                String.class, java.lang.invoke.MethodType.class};
        return MethodType.methodType(java.lang.invoke.CallSite.class, paramTypes);
    }

    /**
     * Same unchecked-throw approach as Linkage.pass. It lets linkCallSite rethrow any throwable
     * without declaring it.
     */
    private static <X extends Throwable> RuntimeException rethrow(Throwable ex) throws X {
        throw (X) ex;
    }

    /**
     * The type every linkedString site must have. Linkage.site rejects a bootstrap result whose
     * target type differs, and invokeExact relies on the match.
     */
    private static MethodType stringType() {
        Class<?>[] paramTypes = {Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, paramTypes);
    }

    /**
     * Same steps as linkedString0 but with its own cell 3, so this site is bound and cached on its
     * own.
     */
    private static String linkedString1(int z, long k) {
        Linkage cs = Linkage.cells.get(3);
        if (cs == null) {
            try {
                cs = Linkage.keep(3, Linkage.site(linkHandle1(), java.lang.invoke.MethodHandles.lookup(), "", stringType()), null);
            } catch (java.lang.LinkageError e) {
                cs = Linkage.keep(3, null, e);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) cs.get()).getTarget().invokeExact(z, k);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same steps as linkedString0 but with its own cell 4.
     */
    private static String linkedString2(int z, long k) {
        Linkage cs = Linkage.cells.get(4);
        if (cs == null) {
            try {
                cs = Linkage.keep(4, Linkage.site(linkHandle1(), java.lang.invoke.MethodHandles.lookup(), "", stringType()), null);
            } catch (java.lang.LinkageError e) {
                cs = Linkage.keep(4, null, e);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) cs.get()).getTarget().invokeExact(z, k);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same steps as linkedString0 but with its own cell 5.
     */
    private static String linkedString3(int z, long k) {
        Linkage cs = Linkage.cells.get(5);
        if (cs == null) {
            try {
                cs = Linkage.keep(5, Linkage.site(linkHandle1(), java.lang.invoke.MethodHandles.lookup(), "", stringType()), null);
            } catch (java.lang.LinkageError e) {
                cs = Linkage.keep(5, null, e);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) cs.get()).getTarget().invokeExact(z, k);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same steps as linkedString0 but with its own cell 6.
     */
    private static String linkedString4(int z, long k) {
        Linkage cs = Linkage.cells.get(6);
        if (cs == null) {
            try {
                cs = Linkage.keep(6, Linkage.site(linkHandle1(), java.lang.invoke.MethodHandles.lookup(), "", stringType()), null);
            } catch (java.lang.LinkageError e) {
                cs = Linkage.keep(6, null, e);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) cs.get()).getTarget().invokeExact(z, k);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same steps as linkedString0 but with its own cell 7, the last of the eight in Linkage.cells.
     */
    private static String linkedString5(int z, long k) {
        Linkage cs = Linkage.cells.get(7);
        if (cs == null) {
            try {
                cs = Linkage.keep(7, Linkage.site(linkHandle1(), java.lang.invoke.MethodHandles.lookup(), "", stringType()), null);
            } catch (java.lang.LinkageError e) {
                cs = Linkage.keep(7, null, e);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) cs.get()).getTarget().invokeExact(z, k);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

}
