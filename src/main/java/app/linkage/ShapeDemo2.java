/*
 * Renders a fixed scene of shapes, colouring each by whether it intersects a reference shape, plus
 * two text lines obtained through a call-site linkage layer. That layer keeps one CallLinkage
 * record per cell in an atomic array, caching either a looked-up handle or call site or the
 * LinkageError raised while making it. The reflective helpers turn a 64-bit key into a member:
 * decodeEntry takes a table index from the key's top bits and decodes the stored string once into
 * decodedNames. resolveClass, resolveField and resolveMethod then parse that text and store the
 * resulting reflective object back into resolvedCache. The static initializer fills both tables
 * when the class is initialized.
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

public class ShapeDemo2 extends BaseScene {

    /**
     * Reference shape for the overlap tests of both tilted rectangles, roundPanel, smallCircle and
     * mediumCircle in render.
     */
    private Shape2 outerRect       = new Rectangle2(100f, 100f, 100f, 100f);
    /**
     * Reference shape for the overlap tests of oval and spinningOval.
     */
    private Shape2 bigCircle       = new Circle(500f, 200f, 50f);
    /**
     * transform is applied once here, so render only draws and tests the shifted result.
     */
    private Shape2 tiltedRect      = new Rectangle2(150f, 120f, 50f, 100f)
            .transform(AffineTransform.translation(50f, 50f));
    /**
     * Math.toRadians converts the 45 degrees into the radians passed to the rotation about (335,
     * 260).
     */
    private Shape2 tiltedRect2     = new Rectangle2(310f, 210f, 50f, 100f)
            .transform(AffineTransform.rotationAbout((float) Math.toRadians(45.0), 335f, 260f));
    private Shape2 smallCircle     = new Circle(150f, 90f, 30f);
    private Shape2 mediumCircle    = new Circle(310f, 110f, 70f);
    private Shape2 oval            = new Ellipse(510f, 150f, 70f, 70f);
    // scale about (510, 350): translate center to origin, scale, translate back
    private Shape2 spinningOval    = new Ellipse(510f, 350f, 30f, 30f)
            .transform(AffineTransform.translation(-510f, -350f))
            .transform(AffineTransform.scale(2f, 2f))
            .transform(AffineTransform.translation(510f, 350f));
    private Shape2 roundPanel      = new RoundedRectangle(50f, 175f, 100f, 100f, 20f);

    /**
     * Takes two int arguments more than roundPanel; render both fills and outlines it.
     */
    private Shape2 stripedRoundRect = new RoundedRectangle(50f, 280f, 50f, 50f, 20f, 20, 5);

    public ShapeDemo2() {
        // The argument for BaseScene is fetched from Strings by id rather than written here.
        super(Strings.get(178));
    }

    public static void main(String[] args) {
        try {
            // Strategy 2 is selected before the window is constructed and started.
            ContextFactory.selectStrategy(2);
            GameWindow2 window = new GameWindow2(new ShapeDemo2());
            window.setDisplayMode(800, 600, false);
            window.start();
        } catch (FlaggedException ex) {
            // A FlaggedException from window setup or start is printed, after which main returns.
            ex.printStackTrace();
        }
    }

    @Override
    public void init(GameContext ctx) throws FlaggedException {

    }

    /**
     * update is empty and no shape field is reassigned, so every frame draws the same shapes with
     * the same overlap results.
     */
    @Override
    public void update(GameContext ctx, int delta) {

    }

    @Override
    public void render(GameContext ctx, Graphics g) {

        // info text

        g.setColor(Color2.BASE);
        // Both lines use the same key; they differ only in which CallLinkage cell, 1 or 3, holds
        // their call site.
        g.drawString(linkedText(179, 317510432759833L), 50f, 420f);
        g.drawString(linkedTextAlt(180, 317510432759833L), 50f, 435f);

        // rect with child rect (demonstrates save/restore)

        g.save();
        // The outer translate moves the origin to (100, 100) until the outer restore.
        g.translate(100f, 100f);

        // The inner save lets the following translate and scale be undone on their own, leaving
        // the outer translate in effect.
        g.save();
        g.translate(-50f, -50f);
        g.scale(10f, 10f);
        g.setColor(Color2.HIT);
        g.fillRect(0f, 0f, 5f, 5f);
        g.setColor(Color2.BASE);
        g.drawRect(0f, 0f, 5f, 5f);
        g.restore();

        // Drawn after the inner restore, so it is offset by the outer translate only and is not
        // scaled.
        g.setColor(Color2.IDLE);
        g.fillRect(20f, 20f, 50f, 50f);

        // Returns to the state from before the outer save, so the shapes below use untranslated
        // coordinates.
        g.restore();

        // use overlap and transformed shape APIs

        g.setColor(Color2.BASE);
        g.draw(outerRect);
        g.draw(bigCircle);
        // HIT when the shape overlaps outerRect, IDLE otherwise; the colour is reset before each
        // shape, so one result never leaks into the next draw.
        g.setColor(tiltedRect.intersects(outerRect) ? Color2.HIT : Color2.IDLE);
        g.draw(tiltedRect);
        g.setColor(tiltedRect2.intersects(outerRect) ? Color2.HIT : Color2.IDLE);
        g.draw(tiltedRect2);
        g.setColor(roundPanel.intersects(outerRect) ? Color2.HIT : Color2.IDLE);
        g.draw(roundPanel);
        g.setColor(smallCircle.intersects(outerRect) ? Color2.HIT : Color2.IDLE);
        g.draw(smallCircle);
        g.setColor(mediumCircle.intersects(outerRect) ? Color2.HIT : Color2.IDLE);
        g.draw(mediumCircle);
        // The ovals are tested against bigCircle instead; oval is filled while spinningOval is
        // only outlined.
        g.setColor(oval.intersects(bigCircle) ? Color2.HIT : Color2.IDLE);
        g.fill(oval);
        g.setColor(spinningOval.intersects(bigCircle) ? Color2.HIT : Color2.IDLE);
        g.draw(spinningOval);

        // Filled in whatever colour the spinningOval test left set, then outlined in ACCENT.
        g.fill(stripedRoundRect);
        g.setColor(Color2.ACCENT);
        g.draw(stripedRoundRect);
        g.setColor(Color2.ACCENT);
        // These two shapes are new objects on every render call, unlike the field shapes.
        g.draw(new Circle(100f, 100f, 50f));
        g.drawRect(50f, 50f, 100f, 100f);
    }

    @Override
    public void onKeyHook(int key, char ch) {
        // Key code 1 ends the process at once; every other key is ignored.
        if (key == 1) {
            System.exit(0);
        }
    }

    // descriptor: owner class key, field name and field type key, separated by '\b'
    private static Field resolveField(long key) {
        // decodeEntry maps the key to a table index and ensures decodedNames holds its text; a
        // String still in resolvedCache marks an entry not yet resolved.
        int index = decodeEntry(key);
        Object cached = resolvedCache[index];
        if (cached instanceof String) {
            String descriptor = decodedNames[index];
            int separator = descriptor.indexOf('\b');
            // Class keys are stored as base-36 text; the parsed long is itself a key, resolved
            // through the same tables.
            Class owner = resolveClass(Long.parseLong(descriptor.substring(0, separator), 36));
            // Pre-incrementing steps past the '\b', so nameStart points at the first character of
            // the name.
            int nameStart = ++separator;
            separator = descriptor.indexOf('\b', nameStart);
            String name = descriptor.substring(nameStart, separator);
            int typeStart = ++separator;
            // The type key runs to the end of the text, so no closing separator is expected here.
            Class fieldType = resolveClass(Long.parseLong(descriptor.substring(typeStart), 36));
            Class current = owner;
            Field found = null;
            // Per class the order is its own declared fields, then its interfaces depth-first,
            // then its superclass; the first field with the exact name and type wins.
            while (true) {
                Field declared = findDeclaredField(current, name, fieldType);
                if (declared != null) {
                    found = declared;
                    break;
                }
                Class[] interfaces = current.getInterfaces();
                if (interfaces != null) {
                    Field inherited = null;
                    for (int i = 0; i < interfaces.length; i++) {
                        Field candidate = findFieldInInterfaces(interfaces[i], name, fieldType);
                        if (candidate != null) {
                            inherited = candidate;
                            break;
                        }
                    }
                    if (inherited != null) {
                        found = inherited;
                        break;
                    }
                }
                // Reaching Object without a match ends the search with a RuntimeException naming
                // owner, field type and field name.
                if (current.getName().equals("java.lang.Object")) {
                    StringBuffer message = new StringBuffer();
                    message.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(fieldType.getName()).append(' ').append(name);
                    throw new RuntimeException(message.toString());
                }
                current = current.getSuperclass();

                // A null superclass is replaced by the class resolved from a fixed key, so the
                // walk continues from there instead of failing on null.
                if (current == null) {
                    current = resolveClass(278048090900023L);
                }
            }
            // Storing the Field over the String sends later calls for this index straight to the
            // cached branch.
            resolvedCache[index] = found;
            return found;
        }
        else {
            Field field = (Field) cached;
            return field;
        }
    }

    /**
     * Depth-first: the type's own declared fields first, then each superinterface in getInterfaces
     * order, returning the first match or null.
     */
    private static Field findFieldInInterfaces(Class type, String name, Class fieldType) {
        Field declared = findDeclaredField(type, name, fieldType);
        if (declared != null) {
            return declared;
        }
        Class[] interfaces = type.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                Field inherited = findFieldInInterfaces(interfaces[i], name, fieldType);
                if (inherited != null) {
                    return inherited;
                }
            }
        }
        return null;
    }

    /**
     * On first use loads the class named by the decoded text with Class.forName and caches it; any
     * load failure becomes a RuntimeException carrying only the original exception's text. Slots
     * already holding a Class, such as the preset int.class at index 1, are returned directly.
     */
    private static Class resolveClass(long key) {
        int index = decodeEntry(key);
        Object cached = resolvedCache[index];
        Class type;
        try {
            if (cached instanceof String) {
                type = Class.forName(decodedNames[index]);
                resolvedCache[index] = type;
                return type;
            }
        }
        catch (Exception suppressedException) {
            throw new RuntimeException(suppressedException.toString());
        }
        type = (Class) cached;
        return type;
    }

    /**
     * Same depth-first interface walk as findFieldInInterfaces, matching through
     * findDeclaredMethod.
     */
    private static Method findMethodInInterfaces(Class type, String name, Class returnType, int paramCount,
            Class[] paramTypes) {
        Method declared = findDeclaredMethod(type, name, returnType, paramCount, paramTypes);
        if (declared != null) {
            return declared;
        }
        Class[] interfaces = type.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                Method inherited = findMethodInInterfaces(interfaces[i], name, returnType, paramCount, paramTypes);
                if (inherited != null) {
                    return inherited;
                }
            }
        }
        return null;
    }

    // descriptor: owner class key, method name, parameter type keys and return type key, separated by '\b'
    private static Method resolveMethod(long key) {
        // Same decode-and-cache scheme as resolveField, but after the name the text holds several
        // type keys.
        int index = decodeEntry(key);
        Object cached = resolvedCache[index];
        if (cached instanceof String) {
            String descriptor = decodedNames[index];
            int separator = descriptor.indexOf('\b');
            Class owner = resolveClass(Long.parseLong(descriptor.substring(0, separator), 36));
            int nameStart = ++separator;
            separator = descriptor.indexOf('\b', nameStart);
            String name = descriptor.substring(nameStart, separator);
            // Counts the '\b' characters after the name, one per type key. Example: "O\bN\bA\bR\b"
            // has separator at 3, the loop finds the ones at 5 and 7, so typeCount is 2 and there
            // is one parameter, A, with return type R.
            int typeCount = -1;
            int cursor = separator;
            do {
                ++typeCount;
                ++cursor;
            } while ((cursor = descriptor.indexOf('\b', cursor)) > -1);
            // All keys but the last are parameters; text with only a return type, such as
            // "O\bN\bR\b", gives an empty array.
            Class[] paramTypes = new Class[typeCount - 1];
            int paramCount = paramTypes.length;
            // the last type key read is the return type
            Class returnType = null;
            int typeStart = ++separator;
            for (int i = 0; i < typeCount; i++) {
                // Each key, the last included, must be followed by '\b', since the substring ends
                // at the next separator.
                separator = descriptor.indexOf('\b', typeStart);
                // returnType is overwritten by every key, so after the loop it holds the last one.
                returnType = resolveClass(Long.parseLong(descriptor.substring(typeStart, separator), 36));
                if (i < paramCount) {
                    paramTypes[i] = returnType;
                }
                typeStart = ++separator;
            }
            Class current = owner;
            Method found = null;
            // First pass: declared methods only, climbing superclasses up to Object.
            while (true) {
                Method declared = findDeclaredMethod(current, name, returnType, paramCount, paramTypes);
                if (declared != null) {
                    found = declared;
                    break;
                }
                if (current.getName().equals("java.lang.Object")) {
                    break;
                }
                current = current.getSuperclass();
                // Here a null superclass swaps in the fixed-key class and ends this pass.
                if (current == null) {
                    current = resolveClass(278048090900023L);
                    break;
                }
            }
            // The second pass runs only when the class chain had no match, restarting at owner and
            // searching each class's interfaces depth-first while climbing, so a method from the
            // class chain is preferred over one from an interface.
            if (found == null) {
                current = owner;
                while (true) {
                    Class[] interfaces = current.getInterfaces();
                    if (interfaces != null) {
                        Method inherited = null;
                        for (int i = 0; i < interfaces.length; i++) {
                            Method candidate = findMethodInInterfaces(interfaces[i], name, returnType, paramCount, paramTypes);
                            if (candidate != null) {
                                inherited = candidate;
                                break;
                            }
                        }
                        if (inherited != null) {
                            found = inherited;
                            break;
                        }
                    }
                    if (current.getName().equals("java.lang.Object")) {
                        break;
                    }
                    current = current.getSuperclass();
                    // Unlike the first pass, the swap does not end the loop; the walk continues
                    // from the fixed-key class.
                    if (current == null) {
                        current = resolveClass(278048090900023L);
                    }
                }
            }
            // With no match in either pass the message reads like "NoSuchMethodException in A R
            // m(P1, P2)".
            if (found == null) {
                StringBuffer message = new StringBuffer();
                message.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(name).append('(');
                for (int i = 0; i < paramCount; i++) {
                    message.append(paramTypes[i].getName());
                    if (i + 1 < paramCount) {
                        message.append(", ");
                    }
                }
                message.append(')');
                throw new RuntimeException(message.toString());
            }
            resolvedCache[index] = found;
            return found;
        }
        else {
            Method method = (Method) cached;
            return method;
        }
    }

    /**
     * Builds a MutableCallSite whose first target gathers the call's arguments into an Object[]
     * and passes them, with lookup, site, name and type bound in front, to the handle from
     * invokeHandle. explicitCastArguments then adapts that Object-returning handle to the call's
     * exact type. Any failure is rethrown with the name and type in the message.
     */
    private static CallSite bootstrapCallSite(MethodHandles.Lookup lookup, String name, MethodType type) {
        MutableCallSite site = new MutableCallSite(type);
        try {
            MethodHandle target = invokeHandle();
            target = target.asCollector(Object[].class, type.parameterCount());
            target = MethodHandles.insertArguments(target, 0, lookup, site, name, type);
            target = MethodHandles.explicitCastArguments(target, type);
            site.setTarget(target);
        }
        catch (Exception error) {
            throw new RuntimeException("" + " : " + name + " : "
                    + type.toString(), error);
        }
        return site;
    }

    /**
     * Scans only the type's own declared methods for the exact name, return type and parameter
     * types in order; types are compared with !=, so a subtype or boxed type does not match.
     * Returns the first match or null.
     */
    private static Method findDeclaredMethod(Class type, String name, Class returnType,
            int paramCount, Class[] paramTypes) {
        Method[] methods = type.getDeclaredMethods();
        for (Method method : methods) {
            if (!method.getName().equals(name) || method.getReturnType() != returnType) {
                continue;
            }
            Class[] parameters = method.getParameterTypes();
            if (parameters.length != paramCount) {
                continue;
            }
            boolean matches = true;
            for (int i = 0; i < paramCount; i++) {
                if (parameters[i] != paramTypes[i]) {
                    matches = false;
                    break;
                }
            }
            if (!matches) {
                continue;
            }
            return method;
        }
        return null;
    }

    // the first character of the name selects the member kind and access
    private static MethodHandle createHandle(MethodHandles.Lookup lookup, MutableCallSite site, String name,
            MethodType type, long key) {
        // An empty name throws StringIndexOutOfBoundsException here, outside the try block, so it
        // is not wrapped.
        char kind = name.charAt(0);
        Class owner = null;
        Class fieldType = null;
        MethodHandle handle = null;
        MethodType methodType = null;
        String memberName = null;
        Field field = null;
        Method method = null;
        try {
            // 207 gives an instance getter, 79 an instance setter, 98 a static getter, and 111 a
            // static setter by elimination; any other character means a method.
            if (kind == 207 || kind == 79 || kind == 98 || kind == 111) {
                field = resolveField(key);
                owner = field.getDeclaringClass();
                memberName = field.getName();
                fieldType = field.getType();
                if (kind == 207) {
                    handle = lookup.findGetter(owner, memberName, fieldType);
                }
                else {
                    if (kind == 79) {
                        handle = lookup.findSetter(owner, memberName, fieldType);
                    }
                    else {
                        if (kind == 98) {
                            handle = lookup.findStaticGetter(owner, memberName, fieldType);
                        }
                        else {
                            handle = lookup.findStaticSetter(owner, memberName, fieldType);
                        }
                    }
                }
            }
            else {
                // For methods, 84 selects findVirtual, 101 findStatic, and any other character
                // findSpecial with owner as the special caller.
                method = resolveMethod(key);
                owner = method.getDeclaringClass();
                memberName = method.getName();
                // The MethodType is rebuilt from the resolved Method, so the lookup matches its
                // declaration exactly.
                methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (kind == 84) {
                    handle = lookup.findVirtual(owner, memberName, methodType);
                }
                else {
                    if (kind == 101) {
                        handle = lookup.findStatic(owner, memberName, methodType);
                    }
                    else {
                        handle = lookup.findSpecial(owner, memberName, methodType, owner);
                    }
                }
            }
            // Inserts an ignored long parameter at the call type's last position, where the key
            // arrives. Example: for a call type (Object, int, long) the position is 2, so a
            // virtual handle (Object, int) becomes (Object, int, long).
            handle = MethodHandles.dropArguments(handle, type.parameterCount() - 1,
                long.class);
            return handle;
        }
        catch (Exception error) {
            // The message names the resolved Field or Method when one exists, or " null " when
            // resolving it failed.
            StringBuilder message = new StringBuilder();
            message.append(error.getClass().getName()).append(" : ");
            if (field != null) {
                message.append(field.toString());
            }
            else {
                message.append(method != null ? method.toString() : " null ");
            }
            message.append(" : ").append(error.toString());
            throw new RuntimeException(message.toString());
        }
    }

    /**
     * Handles a call that reaches it through its call site: reads the key from the last argument,
     * builds the member handle, installs it as the site's target so later calls through the site
     * go to it, then performs this call itself.
     */
    private static Object invokeLinked(MethodHandles.Lookup lookup, MutableCallSite site, String name,
            MethodType type, Object[] arguments) {
        try {
            // The last argument must be a boxed Long; anything else fails the cast and leaves
            // through rethrow.
            long key = ((Long) arguments[arguments.length - 1]).longValue();
            MethodHandle handle = createHandle(lookup, site, name, type, key);
            site.setTarget(MethodHandles.explicitCastArguments(handle, type));
            // call with the arguments spread, not the array itself
            return (Object) handle.asSpreader(Object[].class, arguments.length).invoke(arguments);
        }
        catch (Throwable suppressedException) {
            // rethrow lets checked exceptions pass through unchanged rather than wrapped.
            throw rethrow(suppressedException);
        }
    }

    // decodes the XOR-masked entry selected by the key once and returns its table index
    private static int decodeEntry(long key) {
        // The top 18 bits of the key form the index into both five-slot tables.
        int index = (int) (key >>> 46);
        // Returning early once text exists means each index is decoded at most once.
        if (decodedNames[index] != null) {
            return index;
        }
        Object encoded = resolvedCache[index];
        // A slot already holding a resolved object needs no decoding.
        if (!(encoded instanceof String)) {
            return index;
        }
        // Bits 42 to 47 choose one of 64 offsets in the switch below.
        int variant = (int) (key >>> 42 & 63L);
        int offset = 0;
        switch (variant) {
case 0 :
    offset = 50;
    break;
case 1 :
    offset = 17;
    break;
case 2 :
    offset = 33;
    break;
case 3 :
    offset = 9;
    break;
case 4 :
    offset = 1;
    break;
case 5 :
    offset = 21;
    break;
case 6 :
    offset = 49;
    break;
case 7 :
    offset = 59;
    break;
case 8 :
    offset = 20;
    break;
case 9 :
    offset = 42;
    break;
case 10 :
    offset = 13;
    break;
case 11 :
    offset = 3;
    break;
case 12 :
    offset = 56;
    break;
case 13 :
    offset = 16;
    break;
case 14 :
    offset = 61;
    break;
case 15 :
    offset = 24;
    break;
case 16 :
    offset = 5;
    break;
case 17 :
    offset = 15;
    break;
case 18 :
    offset = 32;
    break;
case 19 :
    offset = 48;
    break;
case 20 :
    offset = 31;
    break;
case 21 :
    offset = 27;
    break;
case 22 :
    offset = 57;
    break;
case 23 :
    offset = 47;
    break;
case 24 :
    offset = 14;
    break;
case 25 :
    offset = 35;
    break;
case 26 :
    offset = 29;
    break;
case 27 :
    offset = 62;
    break;
case 28 :
    offset = 39;
    break;
case 29 :
    offset = 51;
    break;
case 30 :
    offset = 63;
    break;
case 31 :
    offset = 40;
    break;
case 32 :
    offset = 52;
    break;
case 33 :
    offset = 12;
    break;
case 34 :
    offset = 25;
    break;
case 35 :
    offset = 26;
    break;
case 36 :
    offset = 4;
    break;
case 37 :
    offset = 34;
    break;
case 38 :
    offset = 30;
    break;
case 39 :
    offset = 8;
    break;
case 40 :
    offset = 10;
    break;
case 41 :
    offset = 18;
    break;
case 42 :
    offset = 46;
    break;
case 43 :
    offset = 43;
    break;
case 44 :
    offset = 53;
    break;
case 45 :
    offset = 38;
    break;
case 46 :
    offset = 7;
    break;
case 47 :
    offset = 28;
    break;
case 48 :
    offset = 55;
    break;
case 49 :
    offset = 60;
    break;
case 50 :
    offset = 2;
    break;
case 51 :
    offset = 6;
    break;
case 52 :
    offset = 0;
    break;
case 53 :
    offset = 45;
    break;
case 54 :
    offset = 37;
    break;
case 55 :
    offset = 41;
    break;
case 56 :
    offset = 58;
    break;
case 57 :
    offset = 54;
    break;
case 58 :
    offset = 22;
    break;
case 59 :
    offset = 11;
    break;
case 60 :
    offset = 23;
    break;
case 61 :
    offset = 44;
    break;
case 62 :
    offset = 19;
    break;
case 63 :
    offset = 36;
    break;
}
        // Six masks come from the low 42 bits in 7-bit groups, highest group first, each reduced
        // by offset modulo 128. Example: a group of 10 with offset 50 gives 10 - 50 + 128 = 88.
        int[] masks = new int[6];
        for (int i = 0; i < 6; i++) {
            byte part = (byte) (key >>> 7 * (5 - i) & 127L);
            masks[i] = part - offset;
            if (masks[i] < 0) {
                masks[i] += 128;
            }
        }
        char[] chars = ((String) encoded).toCharArray();
        // Characters are XORed with the six masks in turn; a zero mask stops there and leaves the
        // remaining characters as stored.
        for (int i = 0; i < chars.length; i++) {
            int mask = masks[i % masks.length];
            if (mask == 0) {
                break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        // resolvedCache keeps its String, which the resolve methods use as the not-yet-resolved
        // marker.
        decodedNames[index] = new String(chars);
        return index;
    }

    /**
     * Scans only the type's own declared fields for the exact name and identical type; returns the
     * first match or null.
     */
    private static Field findDeclaredField(Class type, String name, Class fieldType) {
        Field[] fields = type.getDeclaredFields();
        for (Field field : fields) {
            if (!field.getName().equals(name) || field.getType() != fieldType) {
                continue;
            }
            return field;
        }
        return null;
    }

    /**
     * Per index either the stored String or, once resolved, the Class, Field or Method built from
     * it.
     */
    private static final Object[] resolvedCache = new Object[5];
    /**
     * Filled lazily by decodeEntry; index 1 is preset, so its slot is never decoded.
     */
    private static final String[] decodedNames = new String[5];

    /**
     * Index 1 starts resolved as int.class, so resolveClass returns it without calling
     * Class.forName.
     */
    private static void initTables() {
        resolvedCache[0] = "";
        resolvedCache[1] = int.class;
        decodedNames[1] = "java/lang/Integer";
        resolvedCache[2] = "";
        resolvedCache[3] = "";
        resolvedCache[4] = "";
    }

    static {
        // Runs at class initialization, after the table arrays above are created and before any
        // static method can read them.
        initTables();
    }

    /**
     * The unchecked cast to an inferred type lets a checked Throwable leave a method that declares
     * none; the RuntimeException return type only allows callers to write "throw rethrow(...)".
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Looks up a static method of this class with invokeType's signature once and stores the
     * handle, or the LinkageError from a failed lookup, in cell 0; later calls return that handle
     * or rethrow that error.
     */
    private static MethodHandle invokeHandle() {
        int cell = 0;
        CallLinkage linked = CallLinkage.cells.get(cell);

        if (linked == null) {
            try {
                linked = CallLinkage.store(cell, MethodHandles.lookup()
                        .findStatic(ShapeDemo2.class, "", invokeType()), null);
            }
            catch (ReflectiveOperationException error) {
                linked = CallLinkage.store(cell, null, CallLinkage.toLinkageError(error));
            }
            catch (LinkageError error) {
                linked = CallLinkage.store(cell, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Matches invokeLinked's parameters; the trailing Object[] is what asCollector in
     * bootstrapCallSite fills.
     */
    private static MethodType invokeType() {
        Class<?>[] parameters = { MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class };
        MethodType type = MethodType.methodType(Object.class, parameters);
        return type;
    }

    /**
     * One lazily computed result per cell: a value, or the LinkageError raised while computing it.
     */
    private static final class CallLinkage {
        /**
         * Cell 0 holds the invoke handle, 2 the bootstrap handle, and 1 and 3 the two text call
         * sites.
         */
        static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray<CallLinkage>(4);

        final Object value;
        final LinkageError error;

        CallLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet installs the record only into an empty cell, and reading the cell back
         * returns whichever record won, so racing threads all see one result.
         */
        static CallLinkage store(int cell, Object value, LinkageError error) {
            CallLinkage created = new CallLinkage(value, error);
            cells.compareAndSet(cell, null, created);
            return cells.get(cell);
        }

        /**
         * A cached failure is replayed by throwing the same LinkageError instance on every call.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Runs the bootstrap and requires a CallSite whose target type equals the third argument,
         * the requested MethodType; Errors pass through and other failures become
         * BootstrapMethodError.
         */
        static Object callSite(MethodHandle bootstrap, Object... arguments) {
            Object result;
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type()
                        .equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                result = made;
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
            return result;
        }

        /**
         * Requires a bootstrap with at least two parameters and a Lookup first, then passes its
         * result through an identity handle for the Class in the third argument, so a result not
         * convertible to that type fails as a BootstrapMethodError.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            Object result;
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap
                        .type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                Object made = bootstrap.invokeWithArguments(arguments);
                Class<?> type = ((Class<?>) arguments[2]);
                result = MethodHandles.identity(type).invoke(made);
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
            return result;
        }

        /**
         * A LinkageError cause is returned as is; otherwise the type picks IllegalAccessError,
         * NoSuchMethodError, NoSuchFieldError or, by default, IncompatibleClassChangeError, with
         * the original cause, or the exception itself, attached.
         */
        static LinkageError toLinkageError(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return ((LinkageError) thrown.getCause());
            }
            LinkageError error = new IncompatibleClassChangeError(
                    thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
                error = new IllegalAccessError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(thrown.getMessage());
            }
            error.initCause((thrown.getCause() == null ? thrown : thrown.getCause()));
            return error;
        }

        /**
         * Same unchecked rethrow as the outer class's, used by the text methods.
         */
        static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    /**
     * Same once-only cached lookup as invokeHandle, in cell 2, for a static method with
     * bootstrapType's signature, which is bootstrapCallSite's shape.
     */
    private static MethodHandle bootstrapHandle() {
        int cell = 2;
        CallLinkage linked = CallLinkage.cells.get(cell);

        if (linked == null) {
            try {
                linked = CallLinkage.store(cell, MethodHandles.lookup()
                        .findStatic(ShapeDemo2.class, "", bootstrapType()), null);
            }
            catch (ReflectiveOperationException error) {
                linked = CallLinkage.store(cell, null, CallLinkage.toLinkageError(error));
            }
            catch (LinkageError error) {
                linked = CallLinkage.store(cell, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = { MethodHandles.Lookup.class, String.class, MethodType.class };
        MethodType type = MethodType.methodType(CallSite.class, parameters);
        return type;
    }

    /**
     * The exact type that invokeExact uses in both text methods; a call site of any other type
     * makes invokeExact fail.
     */
    private static MethodType textType() {
        Class<?>[] parameters = { int.class, long.class };
        MethodType type = MethodType.methodType(String.class, parameters);
        return type;
    }

    /**
     * On first use bootstraps a call site for textType and caches it, or the failure, in cell 1;
     * each call then invokes the site's current target with id and key, so a target the site
     * installs later is picked up.
     */
    private static String linkedText(int id, long key) {
        int cell = 1;
        CallLinkage linked = CallLinkage.cells.get(cell);

        if (linked == null) {
            try {
                // BootstrapMethodError is a LinkageError, so a failed bootstrap is cached and
                // replayed like a failed lookup.
                linked = CallLinkage.store(cell, CallLinkage.callSite(bootstrapHandle(), MethodHandles.lookup(), "", textType()), null);
            }
            catch (LinkageError error) {
                linked = CallLinkage.store(cell, null, error);
            }
        }
        try {
            CallSite site = (CallSite) linked.get();
            MethodHandle target = site.getTarget();
            return (String) target.invokeExact(id, key);
        }
        catch (Throwable thrown) {
            throw CallLinkage.rethrow(thrown);
        }
    }

    /**
     * Same as linkedText except that it uses cell 3, so each text line in render has its own call
     * site.
     */
    private static String linkedTextAlt(int id, long key) {
        int cell = 3;
        CallLinkage linked = CallLinkage.cells.get(cell);

        if (linked == null) {
            try {
                linked = CallLinkage.store(cell, CallLinkage.callSite(bootstrapHandle(), MethodHandles.lookup(), "", textType()), null);
            }
            catch (LinkageError error) {
                linked = CallLinkage.store(cell, null, error);
            }
        }
        try {
            CallSite site = (CallSite) linked.get();
            MethodHandle target = site.getTarget();
            return (String) target.invokeExact(id, key);
        }
        catch (Throwable thrown) {
            throw CallLinkage.rethrow(thrown);
        }
    }

}
