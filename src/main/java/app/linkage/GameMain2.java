/*
 * Runs a windowed scene where held keys move or resize five shapes on each update, and a randomly
 * jittered quadrilateral is rebuilt at a fixed point and drawn beside eleven text lines. onKeyHook
 * and onCharHook write per-key-code flags and characters, which update reads and render never
 * touches. A second layer resolves classes, fields and methods from packed long keys: decodeName
 * unmasks a name held in a five-slot table, the resolve methods parse that name and cache the
 * reflective result in the same slot, and createHandle turns it into a MethodHandle chosen by a
 * kind character. bootstrap builds a MutableCallSite whose first call runs invokeLinked, which
 * links the member and retargets the site. CallLinkage keeps one result per index in an atomic
 * array, so each handle or site is built once and reused afterwards.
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
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class GameMain2 extends BaseScene {
    /**
     * init creates the five shapes and also adds them to entities, so update changes them through
     * these fields and render draws the same objects through the list.
     */
    private Rectangle2 slider;
    private RoundedRectangle knob;
    private Ellipse lever;
    private Circle ball;
    private Polyline polygon;
    /**
     * A raw list, and render casts each element to Shape2, so only Shape2 instances may be added.
     */
    private ArrayList entities;
    /**
     * Indexed by key code and sized 256 in init, so a key code outside 0..255 in either hook
     * throws ArrayIndexOutOfBoundsException; onKeyHook sets an entry and onCharHook clears it.
     */
    private boolean[] keyDown;
    /**
     * Holds the character that came with the last press of each key code; update compares it to a
     * lowercase letter to choose between moving a shape and resizing it.
     */
    private char[] keyChars;
    /**
     * resetTarget replaces this object on every update, so the empty initial Polyline is only seen
     * before init runs.
     */
    private Polyline target = new Polyline();
    /**
     * Each slot holds either a String placeholder, meaning not yet resolved, or the Class, Field
     * or Method that the resolve methods stored in its place; the slot index comes from the top
     * bits of a key, so keys must carry an index from 0 to 4.
     */
    private static final Object[] resolvedCache = new Object[5];
    /**
     * Decoded names for the matching cache slots, filled lazily by decodeName; a non-null entry
     * means that slot has already been decoded and is not decoded again.
     */
    private static final String[] resolvedNames = new String[5];

    static { initTables(); }

    public GameMain2() {
        super(Strings.get(703));
    }

    /**
     * Catches only FlaggedException and prints it; any other exception escapes main.
     */
    public static void main(String[] args) {
        try {
            // The strategy is selected before the window is built, so the window and the scene are
            // created after that choice.
            ContextFactory.selectStrategy(2);
            GameWindow2 window = new GameWindow2(new GameMain2());
            window.setDisplayMode(800, 600, false);
            window.start();
        } catch (FlaggedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Parses the decoded name as owner key, field name and type key, separated by char code 8,
     * with both keys in base 36; for example, an owner token "abc" gives 10*1296+11*36+12 = 13368,
     * which is passed to resolveClass. The search checks the declared fields of the current class,
     * then each of its interfaces depth first, then moves to the superclass until java.lang.Object
     * has been checked. A hit replaces the placeholder in the cache; a miss throws and leaves the
     * String there, so a later call searches again.
     */
    private static Field resolveField(long l) {
        int idx = decodeName(l);
        Object obj = resolvedCache[idx];
        if (obj instanceof String) {
            String name = resolvedNames[idx];
            // indexOf takes an int code point here, so 8 matches the character with code 8, not
            // the digit '8'.
            int cursor = name.indexOf(8);
            Class owner = resolveClass(Long.parseLong(name.substring(0, cursor), 36));
            int nameStart = cursor + 1;
            cursor = name.indexOf(8, nameStart);
            String fieldName = name.substring(nameStart, cursor);
            int typeStart = cursor + 1;
            Class fieldType = resolveClass(Long.parseLong(name.substring(typeStart), 36));
            Class current = owner;
            while (true) {
                Field f = findDeclaredField(current, fieldName, fieldType);
                if (f != null) {
                    resolvedCache[idx] = f;
                    return f;
                }
                Class[] interfaces = current.getInterfaces();
                if (interfaces != null) {
                    for (int j = 0; j < interfaces.length; j++) {
                        f = findFieldDeep(interfaces[j], fieldName, fieldType);
                        if (f != null) {
                            resolvedCache[idx] = f;
                            return f;
                        }
                    }
                }
                // The name test stops the walk after java.lang.Object's own fields and interfaces
                // have been checked.
                if (current.getName().equals("java.lang.Object")) break;
                current = current.getSuperclass();
                // getSuperclass returns null for interfaces and primitives, so the walk continues
                // from the class resolved from this fixed key.
                if (current == null) current = resolveClass(273538934375357L);
            }
            StringBuffer sb = new StringBuffer();
            sb.append("NoSuchFieldException in ").append(owner.getName()).append(' ')
              .append(fieldType.getName()).append(' ').append(fieldName);
            throw new RuntimeException(sb.toString());
        }
        // When the slot was already resolved, the cached object is returned without any search; a
        // slot that holds a Class or Method instead would fail this cast.
        return (Field) obj;
    }

    /**
     * Searches depth first in getInterfaces order, and the first interface on the path that
     * declares a matching field wins.
     */
    private static Field findFieldDeep(Class owner, String name, Class fieldType) {
        Field f = findDeclaredField(owner, name, fieldType);
        if (f != null) return f;
        Class[] interfaces = owner.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                f = findFieldDeep(interfaces[i], name, fieldType);
                if (f != null) return f;
            }
        }
        return null;
    }

    /**
     * Loads the decoded name with Class.forName, which also initializes the class, and caches the
     * Class in the slot. Slot 1 starts as int.class, so it is returned by the final cast with no
     * loading. Any loading failure is rethrown as a RuntimeException that carries only the
     * exception's text, not the exception itself as cause.
     */
    private static Class resolveClass(long l) {
        int idx = decodeName(l);
        Object obj = resolvedCache[idx];
        try {
            if (obj instanceof String) {
                Class cls = Class.forName((String) resolvedNames[idx]);
                resolvedCache[idx] = cls;
                return cls;
            }
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
        return (Class) obj;
    }

    @Override
    public void onCharHook(int key, char mods) {
        // Clears the flag that onKeyHook set, so update stops acting on that key code from the
        // next call onward; the stored character is kept.
        this.keyDown[key] = false;
    }

    /**
     * Same depth-first interface walk as findFieldDeep, but for a method with an exact return type
     * and exact parameter types.
     */
    private static Method findMethodDeep(Class owner, String name, Class returnType, int argc, Class[] args) {
        Method m = findDeclaredMethod(owner, name, returnType, argc, args);
        if (m != null) return m;
        Class[] interfaces = owner.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                m = findMethodDeep(interfaces[i], name, returnType, argc, args);
                if (m != null) return m;
            }
        }
        return null;
    }

    /**
     * The decoded name holds owner key, method name, then each parameter type key and finally the
     * return type key, and every type token must end with char code 8. For example, with "o",
     * "move", "p", "q", "r" each followed by code 8, the counting loop finds three separators
     * after the name, so argCount is 2, args are the classes for p and q, and returnType is the
     * class for r. Declared methods are searched along the whole superclass chain first, and
     * interfaces only after that.
     */
    private static Method resolveMethod(long l) {
        int idx = decodeName(l);
        Object obj = resolvedCache[idx];
        if (obj instanceof String) {
            String name = resolvedNames[idx];
            int cursor = name.indexOf(8);
            Class owner = resolveClass(Long.parseLong(name.substring(0, cursor), 36));
            int nameStart = cursor + 1;
            int nameEnd = name.indexOf(8, nameStart);
            String methodName = name.substring(nameStart, nameEnd);
            int tokenCount = -1;
            cursor = nameEnd;
            // Starts at the separator after the method name and counts the separators that follow
            // it, so tokenCount equals the number of code-8-terminated type tokens.
            do {
                tokenCount++;
                cursor++;
            } while ((cursor = name.indexOf(8, cursor)) > -1);
            // the last type token is the return type, the ones before it are the parameters
            int argCount = tokenCount - 1;
            Class[] args = new Class[argCount];
            Class returnType = null;
            cursor = nameEnd + 1;
            for (int i = 0; i < tokenCount; i++) {
                // If the last token has no trailing separator, indexOf returns -1 and substring
                // throws.
                int tokenEnd = name.indexOf(8, cursor);
                returnType = resolveClass(Long.parseLong(name.substring(cursor, tokenEnd), 36));
                // Each parsed class passes through returnType, so after the loop it holds the last
                // token, and only the earlier tokens are stored as parameters.
                if (i < argCount) args[i] = returnType;
                cursor = tokenEnd + 1;
            }
            Class current = owner;
            Method method;
            while (true) {
                method = findDeclaredMethod(current, methodName, returnType, argCount, args);
                if (method != null) {
                    resolvedCache[idx] = method;
                    return method;
                }
                if (current.getName().equals("java.lang.Object")) break;
                current = current.getSuperclass();
                // An owner that is an interface or primitive has no superclass, so the first pass
                // ends here and the interface pass below takes over.
                if (current == null) {
                    resolveClass(273538934375357L);
                    break;
                }
            }
            // The second pass visits the same class chain again, this time searching each class's
            // interfaces depth first.
            current = owner;
            while (true) {
                Class[] interfaces = current.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; i++) {
                        method = findMethodDeep(interfaces[i], methodName, returnType, argCount, args);
                        if (method != null) {
                            resolvedCache[idx] = method;
                            return method;
                        }
                    }
                }
                if (current.getName().equals("java.lang.Object")) break;
                current = current.getSuperclass();
                if (current == null) current = resolveClass(273538934375357L);
            }
            // Nothing is cached on failure, so the slot keeps its String and a later call runs the
            // full search again.
            StringBuffer sb = new StringBuffer();
            sb.append("NoSuchMethodException in ").append(owner.getName()).append(' ')
              .append(returnType.getName()).append(' ').append(methodName).append('(');
            // The index is advanced inside the condition, so a comma is written between names but
            // not after the last one.
            for (int i = 0; i < argCount; ) {
                sb.append(args[i].getName());
                if (++i < argCount) sb.append(", ");
            }
            sb.append(')');
            throw new RuntimeException(sb.toString());
        }
        return (Method) obj;
    }

    /**
     * Runs on the first call through a site built by bootstrap, with that call's arguments
     * collected into args and the key as the last element. It links the member, retargets the site
     * so later calls go straight to the member, and then completes this call itself. Any
     * Throwable, checked ones included, is rethrown unchanged through rethrow.
     */
    private static Object invokeLinked(MethodHandles.Lookup lookup, MutableCallSite cs, String kindText, MethodType linkedType, Object[] args) {
        try {
            // The last argument must be a boxed Long; any other type fails here with a
            // ClassCastException, which is rethrown.
            MethodHandle mh = createHandle(lookup, cs, kindText, linkedType, ((Long) args[args.length - 1]).longValue());
            // explicitCastArguments adapts the exact member handle to the site's declared type, so
            // the new target can be installed on the MutableCallSite.
            cs.setTarget(MethodHandles.explicitCastArguments(mh, linkedType));
            // The spreader takes all args, including the trailing key, because the handle from
            // createHandle keeps a dropped long in that position.
            return mh.asSpreader(Object[].class, args.length).invoke(args);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Matches the name and requires the declared type to be the identical Class, not just
     * assignable; it returns the first such field in getDeclaredFields order.
     */
    private static Field findDeclaredField(Class owner, String name, Class fieldType) {
        Field[] fields = owner.getDeclaredFields();
        for (Field f : fields) {
            if (!f.getName().equals(name) || f.getType() != fieldType) continue;
            return f;
        }
        return null;
    }

    private static MethodHandle createHandle(MethodHandles.Lookup lookup, MutableCallSite cs, String kindText, MethodType linkedType, long l) {
        // the first character selects field access (getter/setter, static or not) or method invocation
        char kindToken = kindText.charAt(0);
        Method method = null;
        Field field = null;
        MethodHandle base = null;
        try {
            if (kindToken == '\u00b5' || kindToken == 'U' || kindToken == '\u00e0' || kindToken == 'm') {
                field = GameMain2.resolveField(l);
                Class owner = field.getDeclaringClass();
                String fname = field.getName();
                Class ftype = field.getType();
                if (kindToken == '\u00b5') {
                    base = lookup.findGetter(owner, fname, ftype);
                } else if (kindToken == 'U') {
                    base = lookup.findSetter(owner, fname, ftype);
                } else if (kindToken == '\u00e0') {
                    base = lookup.findStaticGetter(owner, fname, ftype);
                } else {
                    base = lookup.findStaticSetter(owner, fname, ftype);
                }
            } else {
                method = GameMain2.resolveMethod(l);
                Class owner = method.getDeclaringClass();
                String mname = method.getName();
                // The type is built from the reflective Method, so the lookup looks for the same
                // signature the search matched.
                MethodType mtype = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (kindToken == 'O') {
                    base = lookup.findVirtual(owner, mname, mtype);
                } else if (kindToken == 'x') {
                    base = lookup.findStatic(owner, mname, mtype);
                } else {
                    // findSpecial with the owner as special caller works only if the lookup has
                    // that access; otherwise its exception goes to the catch below.
                    base = lookup.findSpecial(owner, mname, mtype, owner);
                }
            }
            // Adds an ignored long at the last position of the linked type; for example, a getter
            // of type (Owner)T used at a site typed (Owner,long) becomes (Owner,long)T, which is
            // what invokeLinked's spreader passes.
            base = MethodHandles.dropArguments(base, linkedType.parameterCount() - 1, new Class[]{Long.TYPE});
            return base;
        } catch (Exception e) {
            StringBuilder sb = new StringBuilder();
            sb.append(e.getClass().getName()).append(" : ")
              .append(field != null ? field.toString() : method != null ? method.toString() : " null ")
              .append(" : ").append(e.toString());
            throw new RuntimeException(sb.toString());
        }
    }

    /**
     * Requires an equal name, the identical return Class, the same parameter count and the
     * identical Class at each position, and returns the first match in getDeclaredMethods order.
     */
    private static Method findDeclaredMethod(Class owner, String name, Class returnType, int argc, Class[] args) {
        Method[] methods = owner.getDeclaredMethods();
        for (Method m : methods) {
            if (!m.getName().equals(name)) continue;
            if (m.getReturnType() != returnType) continue;
            Class[] methodArgs = m.getParameterTypes();
            if (methodArgs.length != argc) continue;
            boolean matches = true;
            for (int i = 0; i < argc; i++) {
                if (methodArgs[i] == args[i]) continue;
                matches = false;
                break;
            }
            if (!matches) continue;
            return m;
        }
        return null;
    }

    @Override
    public void update(GameContext ctx, int delta) {
        // Rebuilding the target first means its corners get new random offsets on every update, so
        // the shape changes every frame.
        this.resetTarget(200.0f, 200.0f);
        // Key code 1 ends the process at once, so the key checks below are skipped on that update.
        if (this.keyDown[1]) {
            System.exit(0);
        }
        // Each held key changes one value by exactly 1.0 per call, and delta is not used, so speed
        // follows the update rate; holding a key for 60 updates moves or grows a shape by 60
        // units. No value is clamped, so repeated decrements can take sizes below zero.
        if (this.keyDown[17]) {
            // When the stored character is the expected lowercase letter the shape moves; any
            // other character stored for that code resizes it instead.
            if (this.keyChars[17] == 'w') {
                this.slider.setY(this.slider.getY() - 1.0f);
            } else {
                this.slider.setHeight(this.slider.getHeight() - 1.0f);
            }
        }
        if (this.keyDown[31]) {
            if (this.keyChars[31] == 's') {
                this.slider.setY(this.slider.getY() + 1.0f);
            } else {
                this.slider.setHeight(this.slider.getHeight() + 1.0f);
            }
        }
        if (this.keyDown[30]) {
            if (this.keyChars[30] == 'a') {
                this.slider.setX(this.slider.getX() - 1.0f);
            } else {
                this.slider.setWidth(this.slider.getWidth() - 1.0f);
            }
        }
        if (this.keyDown[32]) {
            if (this.keyChars[32] == 'd') {
                this.slider.setX(this.slider.getX() + 1.0f);
            } else {
                this.slider.setWidth(this.slider.getWidth() + 1.0f);
            }
        }
        if (this.keyDown[20]) {
            if (this.keyChars[20] == 't') {
                this.knob.setY(this.knob.getY() - 1.0f);
            } else {
                this.knob.setHeight(this.knob.getHeight() - 1.0f);
            }
        }
        if (this.keyDown[34]) {
            if (this.keyChars[34] == 'g') {
                this.knob.setY(this.knob.getY() + 1.0f);
            } else {
                this.knob.setHeight(this.knob.getHeight() + 1.0f);
            }
        }
        if (this.keyDown[33]) {
            if (this.keyChars[33] == 'f') {
                this.knob.setX(this.knob.getX() - 1.0f);
            } else {
                this.knob.setWidth(this.knob.getWidth() - 1.0f);
            }
        }
        if (this.keyDown[35]) {
            if (this.keyChars[35] == 'h') {
                this.knob.setX(this.knob.getX() + 1.0f);
            } else {
                this.knob.setWidth(this.knob.getWidth() + 1.0f);
            }
        }
        // Codes 19 and 21 change only the corner radius, with no move or resize choice.
        if (this.keyDown[19]) {
            this.knob.setCornerRadius(this.knob.getCornerRadius() - 1.0f);
        }
        if (this.keyDown[21]) {
            this.knob.setCornerRadius(this.knob.getCornerRadius() + 1.0f);
        }
        if (this.keyDown[23]) {
            if (this.keyChars[23] == 'i') {
                this.lever.setCenterY(this.lever.getCenterY() - 1.0f);
            } else {
                this.lever.setRadiusY(this.lever.getRadiusY() - 1.0f);
            }
        }
        if (this.keyDown[37]) {
            if (this.keyChars[37] == 'k') {
                this.lever.setCenterY(this.lever.getCenterY() + 1.0f);
            } else {
                this.lever.setRadiusY(this.lever.getRadiusY() + 1.0f);
            }
        }
        if (this.keyDown[36]) {
            if (this.keyChars[36] == 'j') {
                this.lever.setCenterX(this.lever.getCenterX() - 1.0f);
            } else {
                this.lever.setRadiusX(this.lever.getRadiusX() - 1.0f);
            }
        }
        if (this.keyDown[38]) {
            if (this.keyChars[38] == 'l') {
                this.lever.setCenterX(this.lever.getCenterX() + 1.0f);
            } else {
                this.lever.setRadiusX(this.lever.getRadiusX() + 1.0f);
            }
        }
        // The ball's codes do not look at keyChars; codes 201 and 209 below change its radius.
        if (this.keyDown[200]) {
            this.ball.setCenterY(this.ball.getCenterY() - 1.0f);
        }
        if (this.keyDown[208]) {
            this.ball.setCenterY(this.ball.getCenterY() + 1.0f);
        }
        if (this.keyDown[203]) {
            this.ball.setCenterX(this.ball.getCenterX() - 1.0f);
        }
        if (this.keyDown[205]) {
            this.ball.setCenterX(this.ball.getCenterX() + 1.0f);
        }
        if (this.keyDown[201]) {
            this.ball.setRadius(this.ball.getRadius() - 1.0f);
        }
        if (this.keyDown[209]) {
            this.ball.setRadius(this.ball.getRadius() + 1.0f);
        }
        // The polygon only moves, using codes 72, 76, 75 and 77, and cannot be resized.
        if (this.keyDown[72]) {
            this.polygon.setY(this.polygon.getY() - 1.0f);
        }
        if (this.keyDown[76]) {
            this.polygon.setY(this.polygon.getY() + 1.0f);
        }
        if (this.keyDown[75]) {
            this.polygon.setX(this.polygon.getX() - 1.0f);
        }
        if (this.keyDown[77]) {
            this.polygon.setX(this.polygon.getX() + 1.0f);
        }
    }

    @Override
    public void render(GameContext ctx, Graphics g) {
        // Every entity is outlined in list order, so shapes added later in init are drawn on top.
        g.setColor(Color2.outline);
        for (int i = 0; i < this.entities.size(); ++i) {
            g.draw((Shape2)this.entities.get(i));
        }
        // The target is outlined before it is filled, so the fill covers the inside of the
        // outline.
        g.draw(this.target);
        g.setColor(Color2.fill);
        // Anti-aliasing is switched on just for the fill and back off afterwards, so the outlines
        // here and on the next frame are drawn without it.
        g.setAntiAlias(true);
        g.fill(this.target);
        g.setAntiAlias(false);
        g.setColor(Color2.text);
        // Eleven lines are drawn 15 pixels apart from y = 300 to y = 450, each taking its text
        // from its own lazily linked site with a consecutive first argument from 704 to 714.
        g.drawString(GameMain2.decodeSite0(704, 302509022706471L), 10.0f, 300.0f);
        g.drawString(GameMain2.decodeSite1(705, 302509022706471L), 10.0f, 315.0f);
        g.drawString(GameMain2.decodeSite2(706, 302509022706471L), 10.0f, 330.0f);
        g.drawString(GameMain2.decodeSite3(707, 302509022706471L), 10.0f, 345.0f);
        g.drawString(GameMain2.decodeSite4(708, 302509022706471L), 10.0f, 360.0f);
        g.drawString(GameMain2.decodeSite5(709, 302509022706471L), 10.0f, 375.0f);
        g.drawString(GameMain2.decodeSite6(710, 302509022706471L), 10.0f, 390.0f);
        g.drawString(GameMain2.decodeSite7(711, 302509022706471L), 10.0f, 405.0f);
        g.drawString(GameMain2.decodeSite8(712, 302509022706471L), 10.0f, 420.0f);
        g.drawString(GameMain2.decodeSite9(713, 302509022706471L), 10.0f, 435.0f);
        g.drawString(GameMain2.decodeSite10(714, 302509022706471L), 10.0f, 450.0f);
    }

    @Override
    public void init(GameContext ctx) throws FlaggedException {
        // The list order set here is the drawing order in render.
        this.entities = new ArrayList();
        this.slider = new Rectangle2(10.0f, 10.0f, 100.0f, 80.0f);
        this.entities.add(this.slider);
        this.knob = new RoundedRectangle(150.0f, 10.0f, 60.0f, 80.0f, 20.0f);
        this.entities.add(this.knob);
        this.lever = new Ellipse(350.0f, 40.0f, 50.0f, 30.0f);
        this.entities.add(this.lever);
        this.ball = new Circle(470.0f, 60.0f, 50.0f);
        this.entities.add(this.ball);
        // The array holds x, y pairs, giving four vertices: (550,10), (600,40), (620,100) and
        // (570,130).
        this.polygon = new Polyline(new float[]{550.0f, 10.0f, 600.0f, 40.0f, 620.0f, 100.0f, 570.0f, 130.0f});
        this.entities.add(this.polygon);
        // Both arrays must exist before any key hook runs, or the hooks fail with a
        // NullPointerException.
        this.keyDown = new boolean[256];
        this.keyChars = new char[256];
        this.resetTarget(200.0f, 200.0f);
    }

    /**
     * Builds a new four-corner shape inside a 20 by 20 box, pulling each corner inward by a random
     * 0 to 9 on each axis, and then centers it on x and y. For example, a random value of 0.57
     * becomes 5.7 and is cast to 5, so the first corner sits 5 units in from the box edge on that
     * axis.
     */
    public void resetTarget(float x, float y) {
        int tSize = 20;
        int offset = 10;
        // A new object is assigned instead of clearing the old one, so render always draws the
        // most recently built target.
        this.target = new Polyline();
        this.target.addPoint(0 + (int)(Math.random() * offset), 0 + (int)(Math.random() * offset));
        this.target.addPoint(tSize - (int)(Math.random() * offset), 0 + (int)(Math.random() * offset));
        this.target.addPoint(tSize - (int)(Math.random() * offset), tSize - (int)(Math.random() * offset));
        this.target.addPoint(0 + (int)(Math.random() * offset), tSize - (int)(Math.random() * offset));
        this.target.setCenterX(x);
        this.target.setCenterY(y);
    }

    /**
     * Creates a MutableCallSite of the requested type whose first target is the invokeLinked
     * handle, with lookup, site, kind text and type bound in front. The site's arguments are
     * collected into an Object[] of parameterCount length and cast to the site type. The first
     * call therefore lands in invokeLinked, which replaces this target; a failure while building
     * it is rethrown with the kind text and type in the message.
     */
    private static CallSite bootstrap(MethodHandles.Lookup lookup, String kindText, MethodType linkedType) {
        MutableCallSite cs = new MutableCallSite(linkedType);
        try {
            // The handle's type must match invokeLinkedType, so four bound values plus the
            // collected array fill its parameters.
            MethodHandle mh = invokeLinkedHandle();
            mh = MethodHandles.insertArguments(mh, 0, lookup, cs, kindText, linkedType);
            mh = mh.asCollector(Object[].class, linkedType.parameterCount());
            mh = MethodHandles.explicitCastArguments(mh, linkedType);
            cs.setTarget(mh);
            return cs;
        } catch (Exception e) {
            throw new RuntimeException("" + " : " + kindText + " : " + linkedType.toString(), e);
        }
    }

    // Decodes the XOR-masked name stored at the table index carried in the key, and returns that index.
    private static int decodeName(long l) {
        // The top 18 bits give the slot index, which must be 0 to 4 for the five-slot tables.
        int idx = (int)(l >>> 46);
        if (resolvedNames[idx] != null) return idx;
        Object cached = resolvedCache[idx];
        // A slot that already holds a resolved object, such as slot 1's int.class, has nothing to
        // decode, so its index is returned as it is.
        if (!(cached instanceof String)) return idx;
        // Bits 42 to 47 select one offset from the table below, which is subtracted from every key
        // part.
        int seed = (int)(l >>> 42 & 63L);
        int shift = 0;
        switch (seed) {
            case  0 -> shift = 41;
            case  1 -> shift = 20;
            case  2 -> shift = 26;
            case  3 -> shift = 0;
            case  4 -> shift = 60;
            case  5 -> shift = 52;
            case  6 -> shift = 29;
            case  7 -> shift = 24;
            case  8 -> shift = 25;
            case  9 -> shift = 18;
            case 10 -> shift = 22;
            case 11 -> shift = 28;
            case 12 -> shift = 49;
            case 13 -> shift = 11;
            case 14 -> shift = 42;
            case 15 -> shift = 46;
            case 16 -> shift = 43;
            case 17 -> shift = 13;
            case 18 -> shift = 12;
            case 19 -> shift = 15;
            case 20 -> shift = 62;
            case 21 -> shift = 63;
            case 22 -> shift = 37;
            case 23 -> shift = 6;
            case 24 -> shift = 58;
            case 25 -> shift = 35;
            case 26 -> shift = 17;
            case 27 -> shift = 33;
            case 28 -> shift = 23;
            case 29 -> shift = 45;
            case 30 -> shift = 1;
            case 31 -> shift = 39;
            case 32 -> shift = 61;
            case 33 -> shift = 54;
            case 34 -> shift = 38;
            case 35 -> shift = 2;
            case 36 -> shift = 21;
            case 37 -> shift = 40;
            case 38 -> shift = 27;
            case 39 -> shift = 44;
            case 40 -> shift = 57;
            case 41 -> shift = 14;
            case 42 -> shift = 48;
            case 43 -> shift = 9;
            case 44 -> shift = 59;
            case 45 -> shift = 50;
            case 46 -> shift = 8;
            case 47 -> shift = 19;
            case 48 -> shift = 7;
            case 49 -> shift = 31;
            case 50 -> shift = 3;
            case 51 -> shift = 47;
            case 52 -> shift = 34;
            case 53 -> shift = 36;
            case 54 -> shift = 56;
            case 55 -> shift = 53;
            case 56 -> shift = 16;
            case 57 -> shift = 4;
            case 58 -> shift = 32;
            case 59 -> shift = 51;
            case 60 -> shift = 30;
            case 61 -> shift = 5;
            case 62 -> shift = 55;
            default -> shift = 10;
        }
        // Splits bits 0 to 41 into six 7-bit groups, highest first, and subtracts the offset with
        // wrap-around modulo 128; for example, a group of 5 with an offset of 10 gives -5, which
        // becomes 123.
        int[] parts = new int[6];
        int i = 0;
        while (i < 6) {
            int v = (int)(l >>> 7 * (5 - i) & 127L) - shift;
            if (v < 0) v += 128;
            parts[i] = v;
            ++i;
        }
        char[] chars = ((String)cached).toCharArray();
        i = 0;
        while (i < chars.length) {
            int key = parts[i % parts.length];
            // A zero key part stops masking, and the remaining characters are kept as stored.
            if (key == 0) break;
            // The six parts are applied in turn, so characters 0 and 6 are masked with the same
            // part.
            chars[i] = (char)(chars[i] ^ key);
            ++i;
        }
        // The decoded text is stored apart from the cache, and the cache slot keeps its String, so
        // the resolve methods still see the slot as unresolved.
        resolvedNames[idx] = new String(chars);
        return idx;
    }

    @Override
    public void onKeyHook(int key, char mods) {
        // The flag and the character are stored together, so update sees the character of the
        // latest press for that code.
        this.keyDown[key] = true;
        this.keyChars[key] = mods;
    }

    /**
     * Slots 0, 2, 3 and 4 get String placeholders, marking them unresolved; slot 1 is pre-resolved
     * to int.class and already has a name, so decodeName and resolveClass return it directly.
     */
    private static void initTables() {
        Object[] cache = resolvedCache;
        cache[0] = "";
        cache[1] = int.class;
        resolvedNames[1] = "java/lang/Integer";
        cache[2] = "";
        cache[3] = "";
        cache[4] = "";
    }

    /**
     * The unchecked cast lets any Throwable, checked or not, leave without a throws clause; the
     * RuntimeException return type lets callers write throw rethrow(t), but the method never
     * returns normally.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T)t;
    }

    /**
     * Links the site in cell 0 on first use and calls its target with (int, long) returning
     * String. The bootstrap handle is called with this class's lookup, a name and the type from
     * decodeSiteType. A LinkageError is stored in the cell, so every later call throws it again
     * without retrying.
     */
    private static String decodeSite0(int which, long seed) {
        CallLinkage cell = CallLinkage.cells.get(0);
        if (cell == null) {
            Object v;
            LinkageError err = null;
            try {
                MethodHandle bootstrap = GameMain2.bootstrapHandle();
                MethodHandles.Lookup caller = MethodHandles.lookup();
                MethodType shape = GameMain2.decodeSiteType();
                v = CallLinkage.site(bootstrap, new Object[]{caller, "", shape});
            } catch (LinkageError e) {
                err = e;
                v = null;
            }
            // When two threads link at the same time, only the first stored cell is kept, and both
            // go on to use whichever cell the re-read returns.
            CallLinkage.cells.compareAndSet(0, null, new CallLinkage(v, err));
            cell = CallLinkage.cells.get(0);
        }
        try {
            // get throws a stored LinkageError, which reaches the catch below and is passed on
            // unchanged.
            MethodHandle target = ((CallSite)cell.get()).getTarget();
            // invokeExact needs the exact call type (int,long)String, so the argument types and
            // the String cast must match the linked type.
            return (String)target.invokeExact(which, seed);
        } catch (Throwable th) {
            throw CallLinkage.pass(th);
        }
    }

    /**
     * Looks up a static method of this class whose type matches bootstrap's signature and caches
     * it in cell 1. Reflective failures are turned into LinkageErrors and cached as well, so a
     * failed lookup fails the same way on every later call.
     */
    private static MethodHandle bootstrapHandle() {
        CallLinkage cell = CallLinkage.cells.get(1);
        if (cell == null) {
            Object v = null;
            LinkageError err = null;
            try {
                v = MethodHandles.lookup().findStatic(GameMain2.class, "", GameMain2.bootstrapType());
            } catch (IllegalAccessException | NoSuchMethodException e) {
                err = CallLinkage.failure((ReflectiveOperationException)e);
            } catch (LinkageError e) {
                err = e;
            }
            CallLinkage.cells.compareAndSet(1, null, new CallLinkage(v, err));
            cell = CallLinkage.cells.get(1);
        }
        return (MethodHandle)cell.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(CallSite.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    /**
     * The call type shared by all eleven text sites: an int and a long in, a String out.
     */
    private static MethodType decodeSiteType() {
        return MethodType.methodType(String.class, new Class[]{Integer.TYPE, Long.TYPE});
    }

    /**
     * Same linking and call as decodeSite0, using cell 2.
     */
    private static String decodeSite1(int which, long seed) {
        CallLinkage cell = CallLinkage.cells.get(2);
        if (cell == null) {
            Object v;
            LinkageError err = null;
            try {
                MethodHandle bootstrap = GameMain2.bootstrapHandle();
                MethodHandles.Lookup caller = MethodHandles.lookup();
                MethodType shape = GameMain2.decodeSiteType();
                v = CallLinkage.site(bootstrap, new Object[]{caller, "", shape});
            } catch (LinkageError e) {
                err = e;
                v = null;
            }
            CallLinkage.cells.compareAndSet(2, null, new CallLinkage(v, err));
            cell = CallLinkage.cells.get(2);
        }
        try {
            MethodHandle target = ((CallSite)cell.get()).getTarget();
            return (String)target.invokeExact(which, seed);
        } catch (Throwable th) {
            throw CallLinkage.pass(th);
        }
    }

    /**
     * Same linking and call as decodeSite0, using cell 3.
     */
    private static String decodeSite2(int which, long seed) {
        CallLinkage cell = CallLinkage.cells.get(3);
        if (cell == null) {
            Object v;
            LinkageError err = null;
            try {
                MethodHandle bootstrap = GameMain2.bootstrapHandle();
                MethodHandles.Lookup caller = MethodHandles.lookup();
                MethodType shape = GameMain2.decodeSiteType();
                v = CallLinkage.site(bootstrap, new Object[]{caller, "", shape});
            } catch (LinkageError e) {
                err = e;
                v = null;
            }
            CallLinkage.cells.compareAndSet(3, null, new CallLinkage(v, err));
            cell = CallLinkage.cells.get(3);
        }
        try {
            MethodHandle target = ((CallSite)cell.get()).getTarget();
            return (String)target.invokeExact(which, seed);
        } catch (Throwable th) {
            throw CallLinkage.pass(th);
        }
    }

    /**
     * Same linking and call as decodeSite0, using cell 4.
     */
    private static String decodeSite3(int which, long seed) {
        CallLinkage cell = CallLinkage.cells.get(4);
        if (cell == null) {
            Object v;
            LinkageError err = null;
            try {
                MethodHandle bootstrap = GameMain2.bootstrapHandle();
                MethodHandles.Lookup caller = MethodHandles.lookup();
                MethodType shape = GameMain2.decodeSiteType();
                v = CallLinkage.site(bootstrap, new Object[]{caller, "", shape});
            } catch (LinkageError e) {
                err = e;
                v = null;
            }
            CallLinkage.cells.compareAndSet(4, null, new CallLinkage(v, err));
            cell = CallLinkage.cells.get(4);
        }
        try {
            MethodHandle target = ((CallSite)cell.get()).getTarget();
            return (String)target.invokeExact(which, seed);
        } catch (Throwable th) {
            throw CallLinkage.pass(th);
        }
    }

    /**
     * Same linking and call as decodeSite0, using cell 5.
     */
    private static String decodeSite4(int which, long seed) {
        CallLinkage cell = CallLinkage.cells.get(5);
        if (cell == null) {
            Object v;
            LinkageError err = null;
            try {
                MethodHandle bootstrap = GameMain2.bootstrapHandle();
                MethodHandles.Lookup caller = MethodHandles.lookup();
                MethodType shape = GameMain2.decodeSiteType();
                v = CallLinkage.site(bootstrap, new Object[]{caller, "", shape});
            } catch (LinkageError e) {
                err = e;
                v = null;
            }
            CallLinkage.cells.compareAndSet(5, null, new CallLinkage(v, err));
            cell = CallLinkage.cells.get(5);
        }
        try {
            MethodHandle target = ((CallSite)cell.get()).getTarget();
            return (String)target.invokeExact(which, seed);
        } catch (Throwable th) {
            throw CallLinkage.pass(th);
        }
    }

    /**
     * Same linking and call as decodeSite0, using cell 6.
     */
    private static String decodeSite5(int which, long seed) {
        CallLinkage cell = CallLinkage.cells.get(6);
        if (cell == null) {
            Object v;
            LinkageError err = null;
            try {
                MethodHandle bootstrap = GameMain2.bootstrapHandle();
                MethodHandles.Lookup caller = MethodHandles.lookup();
                MethodType shape = GameMain2.decodeSiteType();
                v = CallLinkage.site(bootstrap, new Object[]{caller, "", shape});
            } catch (LinkageError e) {
                err = e;
                v = null;
            }
            CallLinkage.cells.compareAndSet(6, null, new CallLinkage(v, err));
            cell = CallLinkage.cells.get(6);
        }
        try {
            MethodHandle target = ((CallSite)cell.get()).getTarget();
            return (String)target.invokeExact(which, seed);
        } catch (Throwable th) {
            throw CallLinkage.pass(th);
        }
    }

    /**
     * Same linking and call as decodeSite0, using cell 7.
     */
    private static String decodeSite6(int which, long seed) {
        CallLinkage cell = CallLinkage.cells.get(7);
        if (cell == null) {
            Object v;
            LinkageError err = null;
            try {
                MethodHandle bootstrap = GameMain2.bootstrapHandle();
                MethodHandles.Lookup caller = MethodHandles.lookup();
                MethodType shape = GameMain2.decodeSiteType();
                v = CallLinkage.site(bootstrap, new Object[]{caller, "", shape});
            } catch (LinkageError e) {
                err = e;
                v = null;
            }
            CallLinkage.cells.compareAndSet(7, null, new CallLinkage(v, err));
            cell = CallLinkage.cells.get(7);
        }
        try {
            MethodHandle target = ((CallSite)cell.get()).getTarget();
            return (String)target.invokeExact(which, seed);
        } catch (Throwable th) {
            throw CallLinkage.pass(th);
        }
    }

    /**
     * Same linking and call as decodeSite0, using cell 8.
     */
    private static String decodeSite7(int which, long seed) {
        CallLinkage cell = CallLinkage.cells.get(8);
        if (cell == null) {
            Object v;
            LinkageError err = null;
            try {
                MethodHandle bootstrap = GameMain2.bootstrapHandle();
                MethodHandles.Lookup caller = MethodHandles.lookup();
                MethodType shape = GameMain2.decodeSiteType();
                v = CallLinkage.site(bootstrap, new Object[]{caller, "", shape});
            } catch (LinkageError e) {
                err = e;
                v = null;
            }
            CallLinkage.cells.compareAndSet(8, null, new CallLinkage(v, err));
            cell = CallLinkage.cells.get(8);
        }
        try {
            MethodHandle target = ((CallSite)cell.get()).getTarget();
            return (String)target.invokeExact(which, seed);
        } catch (Throwable th) {
            throw CallLinkage.pass(th);
        }
    }

    /**
     * Same linking and call as decodeSite0, using cell 9.
     */
    private static String decodeSite8(int which, long seed) {
        CallLinkage cell = CallLinkage.cells.get(9);
        if (cell == null) {
            Object v;
            LinkageError err = null;
            try {
                MethodHandle bootstrap = GameMain2.bootstrapHandle();
                MethodHandles.Lookup caller = MethodHandles.lookup();
                MethodType shape = GameMain2.decodeSiteType();
                v = CallLinkage.site(bootstrap, new Object[]{caller, "", shape});
            } catch (LinkageError e) {
                err = e;
                v = null;
            }
            CallLinkage.cells.compareAndSet(9, null, new CallLinkage(v, err));
            cell = CallLinkage.cells.get(9);
        }
        try {
            MethodHandle target = ((CallSite)cell.get()).getTarget();
            return (String)target.invokeExact(which, seed);
        } catch (Throwable th) {
            throw CallLinkage.pass(th);
        }
    }

    /**
     * Same linking and call as decodeSite0, using cell 10.
     */
    private static String decodeSite9(int which, long seed) {
        CallLinkage cell = CallLinkage.cells.get(10);
        if (cell == null) {
            Object v;
            LinkageError err = null;
            try {
                MethodHandle bootstrap = GameMain2.bootstrapHandle();
                MethodHandles.Lookup caller = MethodHandles.lookup();
                MethodType shape = GameMain2.decodeSiteType();
                v = CallLinkage.site(bootstrap, new Object[]{caller, "", shape});
            } catch (LinkageError e) {
                err = e;
                v = null;
            }
            CallLinkage.cells.compareAndSet(10, null, new CallLinkage(v, err));
            cell = CallLinkage.cells.get(10);
        }
        try {
            MethodHandle target = ((CallSite)cell.get()).getTarget();
            return (String)target.invokeExact(which, seed);
        } catch (Throwable th) {
            throw CallLinkage.pass(th);
        }
    }

    /**
     * Same linking and call as decodeSite0, using cell 11.
     */
    private static String decodeSite10(int which, long seed) {
        CallLinkage cell = CallLinkage.cells.get(11);
        if (cell == null) {
            Object v;
            LinkageError err = null;
            try {
                MethodHandle bootstrap = GameMain2.bootstrapHandle();
                MethodHandles.Lookup caller = MethodHandles.lookup();
                MethodType shape = GameMain2.decodeSiteType();
                v = CallLinkage.site(bootstrap, new Object[]{caller, "", shape});
            } catch (LinkageError e) {
                err = e;
                v = null;
            }
            CallLinkage.cells.compareAndSet(11, null, new CallLinkage(v, err));
            cell = CallLinkage.cells.get(11);
        }
        try {
            MethodHandle target = ((CallSite)cell.get()).getTarget();
            return (String)target.invokeExact(which, seed);
        } catch (Throwable th) {
            throw CallLinkage.pass(th);
        }
    }

    /**
     * Same once-only lookup as bootstrapHandle, but for a static method typed by invokeLinkedType,
     * cached in cell 12.
     */
    private static MethodHandle invokeLinkedHandle() {
        CallLinkage cell = CallLinkage.cells.get(12);
        if (cell == null) {
            Object v = null;
            LinkageError err = null;
            try {
                v = MethodHandles.lookup().findStatic(GameMain2.class, "", GameMain2.invokeLinkedType());
            } catch (IllegalAccessException | NoSuchMethodException e) {
                err = CallLinkage.failure((ReflectiveOperationException)e);
            } catch (LinkageError e) {
                err = e;
            }
            CallLinkage.cells.compareAndSet(12, null, new CallLinkage(v, err));
            cell = CallLinkage.cells.get(12);
        }
        return (MethodHandle)cell.get();
    }

    /**
     * This type must match invokeLinked's parameter list, because bootstrap binds its first four
     * arguments and collects the rest into the Object[].
     */
    private static MethodType invokeLinkedType() {
        return MethodType.methodType(Object.class, new Class[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class});
    }

    /**
     * Holds either a value or a LinkageError for one slot of cells. Slot use in this class: 0 and
     * 2 to 11 hold text call sites, 1 the bootstrap handle, and 12 the invokeLinked handle, which
     * is why there are 13 slots.
     */
    private static final class CallLinkage {
        static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray<>(13);
        final Object value;
        final LinkageError error;

        CallLinkage(Object val, LinkageError err) {
            this.value = val;
            this.error = err;
        }

        /**
         * Stores a cell only if the slot is still empty and returns whatever the slot then holds,
         * the same compare-then-read step the linking methods write out inline.
         */
        static CallLinkage keep(int cell, Object val, LinkageError err) {
            cells.compareAndSet(cell, null, new CallLinkage(val, err));
            return (CallLinkage)cells.get(cell);
        }

        Object get() {
            // A cached failure is thrown again on every get, so a failed link never falls back to
            // a value.
            if (this.error != null) throw this.error;
            return this.value;
        }

        /**
         * Calls the bootstrap handle and accepts the result only if it is a CallSite whose target
         * type equals args[2], the requested type. The ClassCastException and
         * WrongMethodTypeException thrown here are not Errors, so they come out wrapped in
         * BootstrapMethodError, while Errors from the bootstrap pass through unchanged.
         */
        static Object site(MethodHandle boot, Object ... args) {
            try {
                Object out = boot.invokeWithArguments(args);
                if (!(out instanceof CallSite cs)) throw new ClassCastException();
                if (!cs.getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
                return out;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Requires a handle with at least two parameters whose first is a Lookup, and passes its
         * result through an identity handle of the Class in args[2], which checks the value
         * against that class. Failures other than Errors come out wrapped in BootstrapMethodError.
         */
        static Object constant(MethodHandle boot, Object ... args) {
            try {
                if (boot.type().parameterCount() < 2 || boot.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                Object out = boot.invokeWithArguments(args);
                return MethodHandles.identity((Class)args[2]).invoke(out);
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Maps a reflective exception to the matching LinkageError, or returns its cause directly
         * when that cause already is one; for example, a NoSuchMethodException with no cause
         * becomes a NoSuchMethodError whose cause is that exception. Types not listed become
         * IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException cause) {
            if (cause.getCause() instanceof LinkageError) return (LinkageError)cause.getCause();
            LinkageError out = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException) out = new IllegalAccessError(cause.getMessage());
            if (cause instanceof NoSuchMethodException) out = new NoSuchMethodError(cause.getMessage());
            if (cause instanceof NoSuchFieldException) out = new NoSuchFieldError(cause.getMessage());
            out.initCause(cause.getCause() == null ? cause : cause.getCause());
            return out;
        }

        /**
         * Same unchecked rethrow as rethrow: the Throwable leaves as it is, and the return type
         * only lets callers write throw.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T)t;
        }
    }
}
