/*
 * Runs a scene that loads images and a bitmap font, paints a fixed picture onto one sprite once,
 * and each frame redraws a rotating off-screen canvas, draws it at three scales, copies a moving
 * patch of the window into a small sprite, and outlines every result. update feeds a time counter
 * that drives both the rotation and the patch position. The labels and the status message come
 * from the stringSiteN helpers, each of which links its own MutableCallSite once through a Linkage
 * cell and then calls it with an int index and a long key. The static helpers below turn such a
 * key into a slot of constantCache and nameCache, decode that slot's name, and resolve it to a
 * Class, Field or Method by searching superclasses and interfaces. Each resolved member replaces
 * the String placeholder in constantCache, so a slot is searched only once.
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

public class ShapeDemo extends BaseScene {

    /**
     * Sprite loaded in init, painted once there through screenRenderer, and drawn unchanged at (2,
     * 400) every frame.
     */
    private Sprite screen;
    /**
     * 400x300 off-screen surface that render clears and repaints on every frame before drawing it
     * onto the window.
     */
    private Sprite canvas;
    /**
     * 100x100 sprite that receives a copy of a window region each frame and is then shown at (30,
     * 250).
     */
    private Sprite sprite;

    /**
     * Kept from init so render can draw into canvas without fetching its Graphics on every frame.
     */
    private Graphics canvasRenderer;
    private Graphics screenRenderer;

    /**
     * Drawn three times onto the canvas in each frame.
     */
    private Sprite image;
    private TextRenderer texture;

    /**
     * Grows by 0.1 per tick in update. render uses it directly as the canvas rotation angle and as
     * the input of the sine that moves the copied patch.
     */
    private float time = 0;

    /**
     * Starts with one message. init may replace it, depending on the capability flags, and render
     * prints it after a label at y = 580.
     */
    private String status = stringSite0(4636, 318893453095595L);

    public ShapeDemo() {

        super(Strings.get(4635));
    }

    public static void main(String[] args) {

        try {

            // Set before the window and the scene are built, so the check in init reads this value
            // through isFramebufferObjectEnabled.
            CapabilityRegistry.setFramebufferObjectEnabled(false);
            GameWindow2 window = new GameWindow2(new ShapeDemo());

            // An 800x600 window that is not fullscreen. The status line in render sits at 600 -
            // 20, so it depends on this height.
            window.setDisplayMode(800, 600, false);
            window.start();

        } catch (GameException e) {
            // A startup failure is only printed, and main then returns.
            e.printStackTrace();
        }
    }

    /**
     * Loads image, screen and the font first, then creates canvas and sprite empty. The picture on
     * screen is drawn here only once, and render never repaints it.
     */
    @Override
    public void init(GameContext game) throws FlaggedException {

        image = new Sprite(stringSite1(4637, 318893453095595L));

        screen = new Sprite(stringSite2(4638, 318893453095595L));
        texture = new BitmapFont(stringSite3(4639, 318893453095595L), stringSite4(4640, 318893453095595L));
        canvas = new Sprite(400, 300);
        sprite = new Sprite(100, 100);

        canvasRenderer = canvas.getGraphics();

        screenRenderer = screen.getGraphics();
        // From here to flush, every call draws onto screen and not onto the window: text, then a
        // shaded filled circle in a 70x70 frame.
        screenRenderer.drawString(stringSite5(4641, 318893453095595L), 5.0F, 15.0F);
        screenRenderer.setLineWidth(5.0F);
        screenRenderer.setAntiAlias(true);
        screenRenderer.setColor(Color2.accent.shade());
        screenRenderer.fillOval(200.0F, 30.0F, 50.0F, 50.0F);
        screenRenderer.setColor(Color2.text);
        screenRenderer.drawRect(190.0F, 20.0F, 70.0F, 70.0F);
        // Commits the drawing before the pixel read below, so getColor sees the painted sprite.
        screenRenderer.flush();

        // A framebuffer-object message takes precedence over a pbuffer-only one. When neither flag
        // is set, the initial status stays.
        if (CapabilityRegistry.isFramebufferObjectEnabled()) {

            status = stringSite6(4642, 318893453095595L);
        } else if (CapabilityRegistry.isPbufferOnly()) {

            status = stringSite7(4643, 318893453095595L);
        }

        // Writes the colour of pixel (50, 50) of screen to standard output, after the drawing
        // above has been flushed.
        System.out.println(screen.getColor(50, 50));
    }

    /**
     * Paints the canvas first and flushes it, because the canvas.draw calls further down show what
     * the canvas holds at that point.
     */
    @Override
    public void render(GameContext game, Graphics graphics) throws GameException {

        // Canvas

        canvasRenderer.setBackground(new Color2(0, 0, 0, 0));
        // Clearing with a fully transparent background removes the previous frame, so only this
        // frame's shapes show where the canvas is drawn.
        canvasRenderer.clear();

        // Rotates about (200, 160) by time. At 10 ticks per frame, for example, the angle grows by
        // 1.0 per frame.
        canvasRenderer.rotate(200.0F, 160.0F, time);
        canvasRenderer.setFont(texture);
        canvasRenderer.fillRect(10.0F, 10.0F, 50.0F, 50.0F);

        canvasRenderer.drawString(stringSite8(4644, 318893453095595L), 10.0F, 10.0F);

        canvasRenderer.drawImage(image, 100.0F, 150.0F);
        canvasRenderer.drawImage(image, 100.0F, 50.0F);
        canvasRenderer.drawImage(image, 50.0F, 75.0F);

        // Must come before canvas.draw below, so the shapes and images drawn this frame reach the
        // canvas image.
        canvasRenderer.flush();

        // Canvas & buffer stuff

        graphics.setColor(Color2.fill);
        graphics.fillRect(250.0F, 50.0F, 200.0F, 200.0F);

        // One full-size copy and two scaled copies. 200x150 and 100x75 are half and a quarter of
        // 400x300, and the frames drawn below use getWidth()/2 and getWidth()/4 to match them.
        canvas.draw(300.0F, 100.0F);
        canvas.draw(300.0F, 410.0F, 200.0F, 150.0F);
        canvas.draw(505.0F, 410.0F, 100.0F, 75.0F);

        graphics.setColor(Color2.text);
        graphics.drawString(stringSite9(4645, 318893453095595L), 300.0F, 80.0F);
        graphics.setColor(Color2.frame);
        // Frames sized from the canvas itself, so they keep fitting the copies if the canvas size
        // in init changes.
        graphics.drawRect(300.0F, 100.0F, canvas.getWidth(), canvas.getHeight());
        graphics.drawRect(300.0F, 410.0F, canvas.getWidth() / 2, canvas.getHeight() / 2);
        graphics.drawRect(505.0F, 410.0F, canvas.getWidth() / 4, canvas.getHeight() / 4);

        // Sprite stuff

        graphics.setColor(Color2.text);
        graphics.drawString(stringSite10(4646, 318893453095595L), 10.0F, 100.0F);
        // 600 - 20 puts the label plus status text near the bottom of the 800x600 window set in
        // main.
        graphics.drawString(stringSite11(4647, 318893453095595L) + status, 10.0F, 600 - 20);

        graphics.setColor(Color2.fill);
        graphics.fillRect(10.0F, 120.0F, 200.0F, 5.0F);

        // Gives an x position between 10 and 110. For example, time 0 gives 60 + 0 = 60, and time
        // near 94.25 gives sin(1.57) ≈ 1, so 60 + 50 = 110. The int cast truncates toward zero.
        int offset = (int) (60 + (Math.sin(time / 60) * 50));

        // Copies the window region that starts at (offset, 50) into sprite, so the sprite shows a
        // patch that slides sideways as time grows.
        graphics.copyArea(sprite, offset, 50);
        sprite.draw(30.0F, 250.0F);

        graphics.setColor(Color2.text);
        graphics.drawRect(30.0F, 250.0F, sprite.getWidth(), sprite.getHeight());

        graphics.setColor(Color2.highlight);
        // Marks the source region of the copy above with the same position and size as sprite.
        graphics.drawRect(offset, 50.0F, sprite.getWidth(), sprite.getHeight());

        // Screen stuff

        screen.draw(2.0F, 400.0F);

        // Frame exactly the size of screen around where it was just drawn.
        graphics.setColor(Color2.accent);
        graphics.drawRect(2.0F, 400.0F, screen.getWidth(), screen.getHeight());
    }

    /**
     * Only advances time. All movement in render derives from it, so frame speed follows the tick
     * count. For example, 16 ticks add 1.6.
     */
    @Override
    public void update(GameContext game, int ticks) {

        time += ticks * .1f;
    }

    /**
     * Returns the cached Field when the slot already holds a resolved object. Otherwise it parses
     * the decoded spec, searches the owner, its interfaces and its superclasses in that order, and
     * caches the first match in the slot.
     */
    private static Field resolveField(long key) {
        int index = decodeName(key);

        Object cached = constantCache[index];
        if (!(cached instanceof String)) {
            return (Field) cached;
        }

        // spec: owner class key, field name and field type key, separated by '\b'
        String spec = nameCache[index];
        int sep1 = spec.indexOf('\b');
        Class owner = resolveClass(Long.parseLong(spec.substring(0, sep1), 36));
        int sep2 = spec.indexOf('\b', sep1 + 1);
        String memberName = spec.substring(sep1 + 1, sep2);
        Class memberType = resolveClass(Long.parseLong(spec.substring(sep2 + 1), 36));

        // Each pass checks the current class's declared fields, then its interfaces depth-first,
        // and only then moves to the superclass. So a field declared on a class is found before
        // one from an interface it implements.
        Class current = owner;
        while (true) {
            Field field = findDeclaredField(current, memberName, memberType);
            if (field != null) {
                // Replacing the String placeholder with the Field makes the next call return at
                // the cache check above.
                constantCache[index] = field;
                return field;
            }
            Class[] interfaces = current.getInterfaces();
            if (interfaces != null) {
                for (int i = 0; i < interfaces.length; i++) {
                    Field inherited = findFieldIn(interfaces[i], memberName, memberType);
                    if (inherited != null) {
                        constantCache[index] = inherited;
                        return inherited;
                    }
                }
            }
            // This test comes after Object's own fields have been searched, so a field reached
            // only through Object is still found before the failure is raised.
            if (current.getName().equals("java.lang.Object")) {
                StringBuffer message = new StringBuffer();
                message.append("NoSuchFieldException in ").append(owner.getName()).append(' ')
                        .append(memberType.getName()).append(' ').append(memberName);
                throw new RuntimeException(message.toString());
            }
            current = current.getSuperclass();
            // getSuperclass gives null for interfaces and primitives, and the walk then continues
            // from the class resolved from a fixed key.
            if (current == null) {
                current = resolveClass(279665579924039L);
            }
        }
    }

    /**
     * Depth-first search: the owner's own declared methods first, then each interface in
     * getInterfaces order, recursing into its superinterfaces. It returns the first exact match,
     * or null.
     */
    private static Method findMethodIn(Class owner, String name, Class returnType, int count, Class[] paramTypes) {
        Method method = findDeclaredMethod(owner, name, returnType, count, paramTypes);
        if (method != null) {
            return method;
        }
        Class[] interfaces = owner.getInterfaces();
        if (interfaces != null) {
            for (int k = 0; k < interfaces.length; k++) {
                Method method1 = findMethodIn(interfaces[k], name, returnType, count, paramTypes);
                if (method1 != null) {
                    return method1;
                }
            }
        }
        return null;
    }

    /**
     * Same depth-first order as findMethodIn, but for fields: exact name and exact type, first
     * match, otherwise null.
     */
    private static Field findFieldIn(Class owner, String name, Class type) {
        Field field = findDeclaredField(owner, name, type);
        if (field != null) {
            return field;
        }
        Class[] interfaces = owner.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                Field field1 = findFieldIn(interfaces[i], name, type);
                if (field1 != null) {
                    return field1;
                }
            }
        }
        return null;
    }

    /**
     * Loads the class named in the decoded nameCache entry on first use and stores the Class in
     * place of the placeholder. Slot 1 is seeded with int.class, so it returns int.class here
     * without calling forName.
     */
    private static Class resolveClass(long key) {
        Class resolved = null;
        int index = decodeName(key);
        Object cached = constantCache[index];
        try {
            if (cached instanceof String) {
                resolved = Class.forName(nameCache[index]);
                constantCache[index] = resolved;
                return resolved;
            }
        } catch (Exception e) {
            // Only the exception's text is kept, and the original exception is not attached as the
            // cause.
            throw new RuntimeException(e.toString());
        }
        return (Class) cached;
    }

    /**
     * Resolves a method spec in two phases: first exact declared matches along the superclass
     * chain, then matches in the interfaces of each class in that chain. The first match is cached
     * in the slot.
     */
    private static Method resolveMethod(long key) {
        int index = decodeName(key);

        Object cached = constantCache[index];
        if (!(cached instanceof String)) {
            return (Method) cached;
        }

        // spec: owner class key, method name, parameter type keys and finally the return type key
        String spec = nameCache[index];

        // The owner key is base-36 text resolved through resolveClass, just as in resolveField.
        int sep1 = spec.indexOf('\b');
        Class owner = resolveClass(Long.parseLong(spec.substring(0, sep1), 36));
        int sep2 = spec.indexOf('\b', sep1 + 1);
        String memberName = spec.substring(sep1 + 1, sep2);
        // Counts the '\b' characters after the name, and each type key must be followed by one.
        // For example, a spec with one parameter key and one return key after the name gives count
        // 2: one parameter plus the return type.
        int count = -1;
        int scan = sep2;
        do {
            count++;
            scan++;
        } while ((scan = spec.indexOf('\b', scan)) > -1);
        // The last key is the return type, so the parameter array holds one fewer. A spec with no
        // keys after the name would make this length negative.
        Class[] paramTypes = new Class[count - 1];
        Class returnType = null;
        int pos = sep2 + 1;
        for (int p = 0; p < count; p++) {
            int sep3 = spec.indexOf('\b', pos);
            // Each key is resolved in turn. The final iteration leaves the return type in
            // returnType, and earlier ones also fill paramTypes.
            returnType = resolveClass(Long.parseLong(spec.substring(pos, sep3), 36));
            if (p < paramTypes.length) {
                paramTypes[p] = returnType;
            }
            pos = sep3 + 1;
        }

        Class current = owner;
        while (true) {
            // Matching needs exact identity on the return type and on every parameter type. A
            // subtype or a boxed type does not match.
            Method method = findDeclaredMethod(current, memberName, returnType, paramTypes.length, paramTypes);
            if (method != null) {
                constantCache[index] = method;
                return method;
            }
            if (current.getName().equals("java.lang.Object")) {
                break;
            }
            current = current.getSuperclass();
            if (current == null) {
                current = resolveClass(279665579924039L);
                break;
            }
        }

        // The second phase restarts at owner and tries every interface of each class on the chain,
        // recursing into superinterfaces through findMethodIn.
        current = owner;
        while (true) {
            Class[] interfaces = current.getInterfaces();
            if (interfaces != null) {
                for (int k = 0; k < interfaces.length; k++) {
                    Method method = findMethodIn(interfaces[k], memberName, returnType, paramTypes.length, paramTypes);
                    if (method != null) {
                        constantCache[index] = method;
                        return method;
                    }
                }
            }
            if (current.getName().equals("java.lang.Object")) {
                break;
            }
            current = current.getSuperclass();
            if (current == null) {
                current = resolveClass(279665579924039L);
            }
        }

        StringBuffer message = new StringBuffer();
        // The message lists the owner, return type, name and parameter type names in order, so the
        // failing spec can be identified.
        message.append("NoSuchMethodException in ").append(owner.getName()).append(' ')
                .append(returnType.getName()).append(' ').append(memberName).append('(');
        for (int n = 0; n < paramTypes.length;) {
            message.append(paramTypes[n].getName());
            if (++n < paramTypes.length) {
                message.append(", ");
            }
        }
        message.append(')');
        throw new RuntimeException(message.toString());
    }

    /**
     * Builds a direct handle to the resolved member. The first character of kind chooses among
     * getter, setter, static getter, static setter, virtual, static, and special invocation.
     */
    private static MethodHandle makeGetterHandle(MethodHandles.Lookup lookup,
                                          MutableCallSite site,
                                          String kind,
                                          MethodType dataType,
                                          long key) {

        // the first character of kind selects field access or the kind of method invocation
        char type = kind.charAt(0);
        Field field = null;
        Method method = null;
        try {
            MethodHandle handle;
            // These four characters select field access. Any other character resolves the key as a
            // method instead.
            if (type == 'm' || type == 'R' || type == 'Ë' || type == 'Ô') {
                field = resolveField(key);
                Class declaringClass = field.getDeclaringClass();
                String name = field.getName();
                Class type1 = field.getType();
                if (type == 'm') {
                    handle = lookup.findGetter(declaringClass, name, type1);
                } else if (type == 'R') {
                    handle = lookup.findSetter(declaringClass, name, type1);
                } else if (type == 'Ë') {
                    handle = lookup.findStaticGetter(declaringClass, name, type1);
                } else {
                    handle = lookup.findStaticSetter(declaringClass, name, type1);
                }
            } else {
                method = resolveMethod(key);
                Class declaringClass = method.getDeclaringClass();
                String name = method.getName();
                MethodType type1 = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (type == 'Ù') {
                    handle = lookup.findVirtual(declaringClass, name, type1);
                } else if (type == 'f') {
                    handle = lookup.findStatic(declaringClass, name, type1);
                } else {
                    // Any method kind other than 'Ù' and 'f' falls through to findSpecial, with
                    // the declaring class also used as the special caller.
                    handle = lookup.findSpecial(declaringClass, name, type1, declaringClass);
                }
            }
            // Appends an ignored long parameter at the end. The member handle then accepts the
            // trailing key that the call site passes, so its shape matches the site type; for
            // example, a site of type (int, long) String gets a handle whose long is dropped.
            return MethodHandles.dropArguments(handle, dataType.parameterCount() - 1, long.class);
        } catch (Exception e) {
            // The text records the exception class, then the field or method if resolution got
            // that far, otherwise " null ", then the exception itself.
            StringBuilder builder = new StringBuilder();
            builder.append(e.getClass().getName())
                    .append(" : ")
                    .append(field != null ? field.toString() : (method != null ? method.toString() : " null "))
                    .append(" : ")
                    .append(e.toString());
            throw new RuntimeException(builder.toString());
        }
    }

    /**
     * Given a call's arguments collected in args, resolves the member named by the trailing long
     * key, retargets the site to it for later calls, and also performs this call.
     */
    private static Object invokeBootstrap(MethodHandles.Lookup lookup,
                                          MutableCallSite site,
                                          String kind,
                                          MethodType type,
                                          Object[] args) {
        try {
            MethodHandle handle = makeGetterHandle(lookup, site, kind, type, ((Long) args[args.length - 1]).longValue());
            // explicitCastArguments adapts the member handle to the site's exact type, so later
            // invokeExact calls through the site reach the member directly.
            site.setTarget(MethodHandles.explicitCastArguments(handle, type));
            // The spreader unpacks args back into separate parameters, so this first call gets the
            // same result a later call through the new target would.
            return (Object) handle.asSpreader(Object[].class, args.length).invoke(args);
        } catch (Throwable t) {
            // Passes any Throwable on unchanged, including checked ones, without wrapping it.
            throw rethrow(t);
        }
    }

    /**
     * Returns the first declared method, in getDeclaredMethods order, whose name, return type,
     * parameter count and every parameter type match exactly. Otherwise it returns null.
     */
    private static Method findDeclaredMethod(Class owner, String name, Class returnType, int count, Class[] expected) {
        Method[] methods = owner.getDeclaredMethods();
        candidates:
        for (Method method : methods) {
            if (!method.getName().equals(name)) {
                continue;
            }
            if (method.getReturnType() != returnType) {
                continue;
            }
            Class[] parameterTypes = method.getParameterTypes();
            if (parameterTypes.length != count) {
                continue;
            }
            for (int k = 0; k < count; k++) {
                if (parameterTypes[k] != expected[k]) {
                    // A single mismatched parameter skips to the next candidate instead of ending
                    // the search.
                    continue candidates;
                }
            }
            return method;
        }
        return null;
    }

    /**
     * Each of the five slots holds either a String placeholder, meaning the slot is unresolved, or
     * the resolved Class, Field or Method. Slot numbers come from the top bits of a key and must
     * stay below 5.
     */
    private static final Object[] constantCache = new Object[5];
    /**
     * Holds each slot's decoded text once decodeName has run for that slot. resolveClass,
     * resolveField and resolveMethod read their specs from here.
     */
    private static final String[] nameCache = new String[5];

    // Decodes the encrypted name held in the slot selected by the key and caches the result
    private static int decodeName(long key) {
        // The bits from 46 upward are the slot. A non-null nameCache entry means the slot has
        // already been decoded, so the work is done once per slot.
        int slot = (int) (key >>> 46);
        if (nameCache[slot] != null) {
            return slot;
        }
        Object cached = constantCache[slot];
        // An already resolved slot, such as slot 1 seeded with int.class, has no placeholder to
        // decode.
        if (!(cached instanceof String)) {
            return slot;
        }
        int shift;
        // Bits 42 to 47 choose the base from this table; bits 46 and 47 also form part of the slot
        // number. The default case covers the value 63.
        switch ((int) ((key >>> 42) & 0x3FL)) {
            case 0: shift = 60; break;
            case 1: shift = 30; break;
            case 2: shift = 24; break;
            case 3: shift = 12; break;
            case 4: shift = 28; break;
            case 5: shift = 48; break;
            case 6: shift = 53; break;
            case 7: shift = 23; break;
            case 8: shift = 11; break;
            case 9: shift = 31; break;
            case 10: shift = 3; break;
            case 11: shift = 25; break;
            case 12: shift = 6; break;
            case 13: shift = 22; break;
            case 14: shift = 61; break;
            case 15: shift = 40; break;
            case 16: shift = 10; break;
            case 17: shift = 63; break;
            case 18: shift = 42; break;
            case 19: shift = 52; break;
            case 20: shift = 56; break;
            case 21: shift = 21; break;
            case 22: shift = 62; break;
            case 23: shift = 18; break;
            case 24: shift = 26; break;
            case 25: shift = 15; break;
            case 26: shift = 13; break;
            case 27: shift = 55; break;
            case 28: shift = 7; break;
            case 29: shift = 59; break;
            case 30: shift = 46; break;
            case 31: shift = 34; break;
            case 32: shift = 1; break;
            case 33: shift = 35; break;
            case 34: shift = 36; break;
            case 35: shift = 41; break;
            case 36: shift = 47; break;
            case 37: shift = 16; break;
            case 38: shift = 39; break;
            case 39: shift = 2; break;
            case 40: shift = 0; break;
            case 41: shift = 9; break;
            case 42: shift = 58; break;
            case 43: shift = 54; break;
            case 44: shift = 17; break;
            case 45: shift = 14; break;
            case 46: shift = 20; break;
            case 47: shift = 43; break;
            case 48: shift = 19; break;
            case 49: shift = 49; break;
            case 50: shift = 51; break;
            case 51: shift = 37; break;
            case 52: shift = 44; break;
            case 53: shift = 33; break;
            case 54: shift = 27; break;
            case 55: shift = 38; break;
            case 56: shift = 4; break;
            case 57: shift = 45; break;
            case 58: shift = 50; break;
            case 59: shift = 5; break;
            case 60: shift = 8; break;
            case 61: shift = 32; break;
            case 62: shift = 29; break;
            default: shift = 57; break;
        }
        int base = shift;
        int[] keys = new int[6];
        // Splits bits 0 to 41 into six 7-bit groups, starting with bits 35 to 41 for k = 0, and
        // subtracts the base from each, wrapping into 0..127. For example, a group of 5 with base
        // 12 gives -7, which becomes 121.
        for (int k = 0; k < 6; k++) {
            int value = (int) ((key >>> (7 * (5 - k))) & 0x7FL) - base;
            if (value < 0) {
                value += 128;
            }
            keys[k] = value;
        }
        char[] chars = ((String) cached).toCharArray();
        // The six values are applied in turn, cycling, so character 7 uses keys[1]. A zero value
        // stops the loop and leaves the remaining characters as they were.
        for (int k = 0; k < chars.length; k++) {
            int key2 = keys[k % keys.length];
            if (key2 == 0) {
                break;
            }
            chars[k] ^= key2;
        }
        nameCache[slot] = new String(chars);
        return slot;
    }

    /**
     * Returns the first declared field whose name matches and whose type is exactly the requested
     * Class, or null. Inherited fields are left to the callers' walks.
     */
    private static Field findDeclaredField(Class owner, String name, Class type) {
        Field[] fields = owner.getDeclaredFields();
        for (Field field : fields) {
            if (!field.getName().equals(name)) {
                continue;
            }
            if (field.getType() != type) {
                continue;
            }
            return field;
        }
        return null;
    }

    /**
     * Creates a site whose first target collects all call arguments into an Object[] and has
     * lookup, the site itself, kind and type bound in front. That target has invokeType's shape,
     * so the first call can swap in a direct target.
     */
    private static CallSite bootstrapCallSite(MethodHandles.Lookup lookup, String kind, MethodType type) {
        MutableCallSite callSite = new MutableCallSite(type);
        try {
            MethodHandle handle = MethodHandles.insertArguments(invokeHandle()
                    .asCollector(Object[].class, type.parameterCount()), 0, lookup, callSite, kind, type);
            // The collector returns Object, so a cast adapter is needed to satisfy the site's
            // declared type.
            callSite.setTarget(MethodHandles.explicitCastArguments(handle, type));
            return callSite;
        } catch (Exception e) {
            // The message carries kind and type, and the original exception is attached as the
            // cause.
            throw new RuntimeException(new StringBuilder()
                    .append("")
                    .append(" : ")
                    .append(kind)
                    .append(" : ")
                    .append(type.toString()).toString(), e);
        }
    }

    /**
     * Seeds the slots. Slot 1 is preset to int.class and given a name, so decodeName and
     * resolveClass return it at once. The other slots start with String placeholders, which marks
     * them as unresolved.
     */
    private static void initConstants() {
        constantCache[0] = "";
        constantCache[1] = int.class;
        nameCache[1] = "java/lang/Integer";
        constantCache[2] = "";
        constantCache[3] = "";
        constantCache[4] = "";
    }

    /**
     * T is inferred as an unchecked type at each call site, so checked throwables escape without a
     * throws clause. The return type lets callers write "throw rethrow(t)" so the compiler sees
     * the method end.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t; // rely on vacuous cast
    }

    static {
        // Runs during class initialisation, so the slots are seeded before any helper reads
        // constantCache.
        initConstants();
    }

    // invokedynamic strings

    private static String stringSite0(int index, long key) {
        // Cell 0 belongs to this site only. The first call links a call site; a LinkageError
        // raised while linking is stored instead, so every later call rethrows that same error
        // from get.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact static type (int, long) String, matching stringSiteType.
            // The String cast and the int and long arguments are therefore required as written.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            // Throws the target's exception unchanged, without wrapping it.
            throw Linkage.pass(t);
        }
    }

    /**
     * Caches in cell 1 a static handle of bootstrapType's shape. A reflective failure is turned
     * into the matching LinkageError and stored, so the lookup is tried only once.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                MethodHandle handle = MethodHandles.lookup().findStatic(ShapeDemo.class, "", bootstrapType());
                linked = Linkage.keep(1, handle, null);
            } catch (ReflectiveOperationException target) {
                linked = Linkage.keep(1, null, Linkage.failure(target));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * (Lookup, String, MethodType) returning CallSite, the same parameter list as
     * bootstrapCallSite.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    /**
     * The type every stringSiteN call site must have; Linkage.site checks each linked target
     * against it.
     */
    private static MethodType stringSiteType() {
        Class<?>[] parameters = new Class<?>[]{int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * A set-once result holder. A cell stores either a value or the LinkageError raised while
     * producing it.
     */
    private static final class Linkage {
        /**
         * Fourteen cells: 0 and 3 to 13 for stringSite0 to stringSite11, 1 for the bootstrap
         * handle, and 2 for the invoke handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(14);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet fills an empty cell only. When two threads link at once, both return
         * whichever Linkage landed first, and a stored failure is never replaced by a later
         * success.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * A stored error is thrown again on every call, so a failed cell keeps failing in the same
         * way.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * The arguments are lookup, name and requested type, in that order. The result must be a
         * CallSite whose target type equals arguments[2].
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object site = bootstrap.invokeWithArguments(arguments);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) site).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return site;
            } catch (Error error) {
                throw error;
            } catch (Throwable target) {
                throw new BootstrapMethodError(target);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable target) {
                throw new BootstrapMethodError(target);
            }
        }

        /**
         * A LinkageError cause is returned as it is. Otherwise the exception is mapped by kind:
         * access to IllegalAccessError, method to NoSuchMethodError, field to NoSuchFieldError,
         * and anything else to IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException target) {
            if (target.getCause() instanceof LinkageError) {
                return (LinkageError) target.getCause();
            }
            LinkageError out = new IncompatibleClassChangeError(target.getMessage());
            if (target instanceof IllegalAccessException) {
                out = new IllegalAccessError(target.getMessage());
            }
            if (target instanceof NoSuchMethodException) {
                out = new NoSuchMethodError(target.getMessage());
            }
            if (target instanceof NoSuchFieldException) {
                out = new NoSuchFieldError(target.getMessage());
            }
            // Chains the underlying cause when there is one, and otherwise the reflective
            // exception itself.
            out.initCause(target.getCause() == null ? target : target.getCause());
            return out;
        }

        /**
         * Works like the outer rethrow, so stringSiteN callers can write "throw Linkage.pass(t)".
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }

    /**
     * Caches in cell 2 a static handle of invokeType's shape, using the same store-once and
     * store-failure pattern as bootstrapHandle.
     */
    private static MethodHandle invokeHandle() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                MethodHandle handle = MethodHandles.lookup().findStatic(ShapeDemo.class, "", invokeType());
                linked = Linkage.keep(2, handle, null);
            } catch (ReflectiveOperationException target) {
                linked = Linkage.keep(2, null, Linkage.failure(target));
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * The same parameter list and Object return as invokeBootstrap; bootstrapCallSite collects the
     * call's own arguments into the trailing Object[].
     */
    private static MethodType invokeType() {
        Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Links cell 3 the same way as stringSite0. Its text is the resource name passed to the image
     * Sprite in init.
     */
    private static String stringSite1(int index, long key) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Cell 4; its text is the resource name for screen.
     */
    private static String stringSite2(int index, long key) {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Cell 5; its text is the first BitmapFont argument.
     */
    private static String stringSite3(int index, long key) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Cell 6; its text is the second BitmapFont argument.
     */
    private static String stringSite4(int index, long key) {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Cell 7; its text is drawn at (5, 15) on screen during init.
     */
    private static String stringSite5(int index, long key) {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Cell 8; its text becomes status when the framebuffer-object flag is on.
     */
    private static String stringSite6(int index, long key) {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Cell 9; its text becomes status when only pbuffers are reported.
     */
    private static String stringSite7(int index, long key) {
        Linkage linked = Linkage.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage.keep(9, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Cell 10; its text is drawn on the rotated canvas every frame.
     */
    private static String stringSite8(int index, long key) {
        Linkage linked = Linkage.cells.get(10);
        if (linked == null) {
            try {
                linked = Linkage.keep(10, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Cell 11; its text labels the canvas copies at (300, 80).
     */
    private static String stringSite9(int index, long key) {
        Linkage linked = Linkage.cells.get(11);
        if (linked == null) {
            try {
                linked = Linkage.keep(11, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(11, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Cell 12; its text is drawn at (10, 100) above the fill bar.
     */
    private static String stringSite10(int index, long key) {
        Linkage linked = Linkage.cells.get(12);
        if (linked == null) {
            try {
                linked = Linkage.keep(12, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(12, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Cell 13; its text is the prefix joined to status on the bottom line.
     */
    private static String stringSite11(int index, long key) {
        Linkage linked = Linkage.cells.get(13);
        if (linked == null) {
            try {
                linked = Linkage.keep(13, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(13, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }
}
