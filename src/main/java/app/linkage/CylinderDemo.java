/*
 * Runs a demo scene that loads sprites, a bitmap-font label and a frame animation, draws them each
 * frame, and turns a rotation angle on each update that a lit, toothed cylinder drawn with
 * fixed-function OpenGL uses. The text handed to those resources comes from lazily built call
 * sites whose handles and errors are kept once each in the nested cell table. Separately, long
 * keys are turned into classes, fields and methods: decodeIndex picks a table slot and decodes its
 * symbol text once, the resolvers parse that text and cache the reflective object in the same
 * slot, and resolveHandle plus bootstrapInvoke turn it into a handle installed on a mutable call
 * site.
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
import java.nio.FloatBuffer;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;

public class CylinderDemo extends BaseScene {

    /**
     * Drawn in render at a fixed position and again scaled into a rectangle.
     */
    private Sprite panel;
    private Sprite backdrop;
    /**
     * Rotation in degrees for glRotatef in renderCylinder; update grows it without bound.
     */
    private float angle;
    private BitmapFont label;
    private FrameAnimation tube;
    
    /**
     * Each slot holds either a String placeholder, meaning not yet resolved, or the resolved
     * Class, Field or Method; every resolver tests for String to choose between resolving and
     * returning the cached object.
     */
    private static final Object[] cache = new Object[5];
    /**
     * Decoded symbol text per slot; a non-null entry tells decodeIndex that the slot was already
     * decoded.
     */
    private static final String[] symbols = new String[5];

    static {
        // Must run before any resolver, since every resolver casts or tests the cache entry of its
        // slot.
        initTables();
    }

    public CylinderDemo() {
        super(Strings.get(1976));
    }

    public static void main(String[] args) {
        // Any GameException from window setup or the game loop is only printed, so main then
        // returns normally.
        try {
            GameWindow2 window = new GameWindow2(new CylinderDemo());
            window.setDisplayMode(800, 600, false);
            window.start();
        } catch (GameException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The decoded symbol has three parts split by char code 8: an owner class key in base 36, the
     * field name, and a field type key in base 36. The search looks at the fields declared on each
     * class, then recursively at its interfaces, then moves to the superclass, and throws once
     * java.lang.Object has been checked without a match. The found field replaces the placeholder
     * in the slot, so later calls skip parsing and searching.
     */
    private static Field resolveField(long key) {
        int index = decodeIndex(key);
        Object entry = cache[index];
        if (entry instanceof String) {
            String s = symbols[index];
            // indexOf with an int searches for that character code, so 8 here is the separator
            // character, not a digit.
            int start = s.indexOf(8);
            Class<?> ownerClass = resolveClass(Long.parseLong(s.substring(0, start), 36));
            ++start;
            int end = s.indexOf(8, start);
            String fieldName = s.substring(start, end);
            ++end;
            // Everything after the second separator is the type key, so the text must contain
            // exactly two separators.
            Class<?> fieldType = resolveClass(Long.parseLong(s.substring(end), 36));

            Class<?> clazz = ownerClass;
            while (true) {
                    Field field = findDeclaredField(clazz, fieldName, fieldType);
                    if (field != null) {
                        cache[index] = field;
                        return field;
                    }
                    // Interfaces are searched only after the class's own declared fields, so a
                    // field declared directly wins over an interface constant with the same name
                    // and type.
                    Class<?>[] interfaces = clazz.getInterfaces();
                    if (interfaces != null) {
                        for (int i = 0; i < interfaces.length; i++) {
                            Field found = findField(interfaces[i], fieldName, fieldType);
                            if (found != null) {
                                cache[index] = found;
                                return found;
                            }
                        }
                    }
                    // The loop stops by class name rather than by a null superclass, so Object
                    // itself is searched before the failure is reported.
                    if (clazz.getName().equals("java.lang.Object")) {
                        StringBuffer sb = new StringBuffer();
                        sb.append("NoSuchFieldException in ").append(ownerClass.getName()).append(' ').append(fieldType.getName()).append(' ').append(fieldName);
                        throw new RuntimeException(sb.toString());
                    }
                    clazz = clazz.getSuperclass();
                    // getSuperclass returns null for interfaces and primitive types, so the walk
                    // then continues from the class resolved from a fixed key.
                    if (clazz == null) {
                        clazz = resolveClass(275259316217428L);
                    }
            }
        }
        // Reached only when the slot already holds a resolved object; a slot holding a Class or
        // Method here would fail the cast.
        return (Field)entry;
    }

    /**
     * Checks the fields declared on the class itself, then each superinterface depth-first, and
     * returns null when none match; superclasses are not visited here.
     */
    private static Field findField(Class<?> clazz, String fieldName, Class<?> fieldType) {
        Field field = findDeclaredField(clazz, fieldName, fieldType);
        if (field != null) {
            return field;
        }
        Class<?>[] interfaces = clazz.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                Field found = findField(interfaces[i], fieldName, fieldType);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Same order as findField: declared methods first, then superinterfaces depth-first, and null
     * when nothing matches.
     */
    private static Method findMethod(Class<?> clazz, String methodName, Class<?> returnType, int argCount, Class<?>[] argTypes) {
        Method method = findDeclaredMethod(clazz, methodName, returnType, argCount, argTypes);
        if (method != null) {
            return method;
        }
        Class<?>[] interfaces = clazz.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                Method found = findMethod(interfaces[i], methodName, returnType, argCount, argTypes);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Loads the class named by the decoded symbol with Class.forName and caches it in the slot; a
     * slot that already holds a Class is returned as it is.
     */
    private static Class<?> resolveClass(long key) {
        Class<?> clazz = null;
        int index = decodeIndex(key);
        Object entry = cache[index];
        try {
            if (entry instanceof String) {
                clazz = Class.forName(symbols[index]);
                cache[index] = clazz;
                return clazz;
            }
        } catch (Exception e) {
            // Only the exception text is kept in the new RuntimeException, so the original stack
            // trace is dropped.
            throw new RuntimeException(e.toString());
        }
        clazz = (Class<?>)entry;
        return clazz;
    }

    /**
     * Fills all five slots before first use; a slot that does not hold a String is treated as
     * already resolved everywhere.
     */
    private static void initTables() {
        Object[] table = cache;
        table[0] = "";
        // Class.forName cannot load a primitive type, so the int class is stored directly and
        // resolveClass returns it without loading.
        table[1] = Integer.TYPE;
        symbols[1] = "java/lang/Integer";
        table[2] = "";
        table[3] = "";
        table[4] = "";
    }

    /**
     * The decoded text is owner key, name, then one or more type keys, each followed by char code
     * 8; the last key is the return type and the ones before it are parameters. The first loop
     * searches declared methods up the superclass chain, the second searches the interfaces of
     * each class in that chain, and when both fail it throws with the full signature in the
     * message.
     */
    private static Method resolveMethod(long key) {
        int index = decodeIndex(key);
        Object entry = cache[index];
        if (entry instanceof String) {
            String s = symbols[index];
            int start = s.indexOf(8);
            Class<?> ownerClass = resolveClass(Long.parseLong(s.substring(0, start), 36));
            ++start;
            int end = s.indexOf(8, start);
            String methodName = s.substring(start, end);
            // Counts the separators after the name. For text O, name, A, B, R with each type
            // followed by a separator, cnt ends at 3, giving two parameter types A and B and
            // return type R.
            int cnt = -1;
            int pos = end;
            do {
                ++cnt;
                ++pos;
            } while ((pos = s.indexOf(8, pos)) > -1);
            // One fewer than cnt because the final type is the return type; text with no type keys
            // makes cnt 0 and this length negative.
            Class<?>[] argTypes = new Class[cnt - 1];
            // The last type in the descriptor is the return type
            Class<?> retType = null;
            int j = end + 1;
            // Each parsed key overwrites retType, so after the loop it holds the last key while
            // the array keeps the earlier ones in order.
            for (int i = 0; i < cnt; ++i) {
                int idx = s.indexOf(8, j);
                retType = resolveClass(Long.parseLong(s.substring(j, idx), 36));
                if (i < argTypes.length) {
                    argTypes[i] = retType;
                }
                j = idx + 1;
            }
            // A null superclass resolves the fixed-key class and leaves this loop without
            // searching it; the interface loop below is then tried from the owner again.
            Class<?> clazz = ownerClass;
            while (true) {
                Method m = findDeclaredMethod(clazz, methodName, retType, argTypes.length, argTypes);
                if (m != null) {
                    cache[index] = m;
                    return m;
                }
                if (clazz.getName().equals("java.lang.Object")) {
                    break;
                }
                clazz = clazz.getSuperclass();
                if (clazz == null) {
                    clazz = resolveClass(275259316217428L);
                    break;
                }
            }
            // Restarts from the owner so interfaces of every class up the chain are searched,
            // after all declared methods have been tried.
            clazz = ownerClass;
            while (true) {
                Class<?>[] interfaces = clazz.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; i++) {
                        Method m = findMethod(interfaces[i], methodName, retType, argTypes.length, argTypes);
                        if (m != null) {
                            cache[index] = m;
                            return m;
                        }
                    }
                }
                if (clazz.getName().equals("java.lang.Object")) {
                    break;
                }
                clazz = clazz.getSuperclass();
                if (clazz == null) {
                    clazz = resolveClass(275259316217428L);
                }
            }
            // Message lists owner, return type, name and comma-separated parameter types, e.g.
            // owner C, int, run(long, int) for two parameters.
            StringBuffer sb = new StringBuffer();
            sb.append("NoSuchMethodException in ").append(ownerClass.getName()).append(' ').append(retType.getName()).append(' ').append(methodName).append('(');
            for (int i = 0; i < argTypes.length;) {
                sb.append(argTypes[i].getName());
                if (++i < argTypes.length) {
                    sb.append(", ");
                }
            }
            sb.append(')');
            throw new RuntimeException(sb.toString());
        }
        return (Method)entry;
    }

    @Override
    public void init(GameContext game) throws FlaggedException {
		// Every resource path and font argument comes from a separate siteString method, each
		// using its own cell in the table.
		this.panel = new Sprite(siteString0(1977, 284382537197398L));
        this.backdrop = new Sprite(siteString1(1978, 284382537197398L));
        this.label = new BitmapFont(siteString2(1979, 284382537197398L), siteString3(1980, 284382537197398L));
        BlockMatrix md = new BlockMatrix(siteString4(1981, 284382537197398L), 36, 65);
        this.tube = new FrameAnimation(md, 0, 0, 7, 0, true, 150, true);
    }

    /**
     * Matches only methods declared on this exact class, with identical return and parameter
     * classes compared by reference, so subtypes or boxed equivalents do not match. With argCount
     * zero the inner loop returns the first method whose name and return type match.
     */
    private static Method findDeclaredMethod(Class<?> clazz, String methodName, Class<?> returnType, int argCount, Class<?>[] argTypes) {
        Method[] methods = clazz.getDeclaredMethods();
        for (Method method : methods) {
            if (method.getName().equals(methodName) && method.getReturnType() == returnType) {
                Class<?>[] parameterTypes = method.getParameterTypes();
                if (parameterTypes.length == argCount) {
                    // Returns once every parameter has matched; the first mismatch breaks out to
                    // try the next declared method.
                    for (int i = 0; ; i++) {
                        if (i >= argCount) {
                            return method;
                        }
                        if (parameterTypes[i] != argTypes[i]) {
                            break;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * The first character of the call-site name selects the handle kind: v and f are instance
     * getter and setter, Ì and é are static getter and setter, ô is a virtual method, Ü is a
     * static method, and any other character gives a special invocation with the declaring class
     * as caller.
     */
    private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite callSite, String name, MethodType type, long symbol) {
        char kind = name.charAt(0);
        Field field = null;
        Method method = null;
        try {
            MethodHandle mh;
            // Field kinds resolve a Field and build the handle from its declaring class, name and
            // type, so the lookup must be allowed to see that class.
            if (kind == 'v' || kind == 'f' || kind == 'Ì' || kind == 'é') {
                field = resolveField(symbol);
                Class<?> declaringClass = field.getDeclaringClass();
                String fieldName = field.getName();
                Class<?> fieldType = field.getType();
                if (kind == 'v') {
                    mh = lookup.findGetter(declaringClass, fieldName, fieldType);
                } else if (kind == 'f') {
                    mh = lookup.findSetter(declaringClass, fieldName, fieldType);
                } else if (kind == 'Ì') {
                    mh = lookup.findStaticGetter(declaringClass, fieldName, fieldType);
                } else {
                    mh = lookup.findStaticSetter(declaringClass, fieldName, fieldType);
                }
            } else {
                method = resolveMethod(symbol);
                Class<?> declaringClass = method.getDeclaringClass();
                String methodName = method.getName();
                MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                // The method type is rebuilt from the resolved return and parameter types, so it
                // matches the declaration exactly.
                if (kind == 'ô') {
                    mh = lookup.findVirtual(declaringClass, methodName, methodType);
                } else if (kind == 'Ü') {
                    mh = lookup.findStatic(declaringClass, methodName, methodType);
                } else {
                    mh = lookup.findSpecial(declaringClass, methodName, methodType, declaringClass);
                }
            }
            // The call site passes the symbol key as its last argument; inserting an ignored long
            // there makes the handle accept the same argument list. For a getter of type (Owner)T
            // and a site of two parameters, the result is (Owner, long)T.
            mh = MethodHandles.dropArguments(mh, type.parameterCount() - 1, new Class[] { Long.TYPE });
            return mh;
        } catch (Exception e) {
            StringBuilder sb = new StringBuilder();
            // The message names the field or method once resolved, otherwise the text null,
            // followed by the original exception.
            sb.append(e.getClass().getName()).append(" : ").append(field != null ? field.toString() : (method != null ? method.toString() : " null ")).append(" : ").append(e.toString());
            throw new RuntimeException(sb.toString());
        }
    }

    /**
     * Runs on the first call through a site, before it is linked: it resolves the handle, installs
     * it as the new target so later calls go straight to it, and then completes this first call
     * itself with the collected arguments.
     */
    private static Object bootstrapInvoke(MethodHandles.Lookup lookup, MutableCallSite callSite, String name, MethodType type, Object[] args) {
        try {
            // The last collected argument is the symbol key, boxed as a Long by the collector.
            long symbol = (Long) args[args.length - 1];
            MethodHandle mh = resolveHandle(lookup, callSite, name, type, symbol);
            // explicitCastArguments adapts boxing and reference casts so the handle's type equals
            // the site type exactly, which setTarget requires.
            callSite.setTarget(MethodHandles.explicitCastArguments(mh, type));
            // Spreads every collected argument, the key included, because the handle already
            // ignores its trailing long.
            MethodHandle spreader = mh.asSpreader(Object[].class, args.length);
            Object result = spreader.invoke(args);
            return result;
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Creates a mutable site whose first target gathers all site arguments into an Object array
     * and hands them, with lookup, site, name and type, to the handle from callBootstrapHandle;
     * after that first call bootstrapInvoke replaces the target.
     */
    private static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        MutableCallSite ms = new MutableCallSite(type);
        try {
            // insertArguments binds the four leading parameters, leaving only the collected array,
            // which asCollector builds from as many arguments as the site type has.
            MethodHandle mh = MethodHandles.insertArguments(callBootstrapHandle().asCollector(Object[].class, type.parameterCount()), 0, lookup, ms, name, type);
            // The collector yields Object results and parameters, so it is cast back to the site
            // type; setTarget rejects any other type.
            mh = MethodHandles.explicitCastArguments(mh, type);
            ms.setTarget(mh);
            return ms;
        } catch (Exception e) {
            throw new RuntimeException("" + " : " + name + " : " + type.toString(), e);
        }
    }

    @Override
    public void update(GameContext game, int delta) {
        // delta of 20 adds 2 degrees, so the spin speed follows elapsed time rather than frame
        // count.
        angle += delta * 0.1f;
    }

    // Returns the table slot of a key, decoding its symbol string on first use
    private static int decodeIndex(long key) {
        // The top 18 bits of the key hold the slot index; the tables have five slots, so valid
        // keys carry 0 to 4 there.
        int index = (int)(key >>> 46);
        // A slot is decoded at most once; later calls return right away.
        if (symbols[index] != null) {
            return index;
        }
        Object entry = cache[index];
        // Slots that already hold a resolved object, or a non-string seed, have nothing to decode.
        if (!(entry instanceof String)) {
            return index;
        }
        // Bits 42 to 47 select one of 64 cases; the switch covers all of them, so rotation is
        // always assigned from the table.
        int variant = (int)(key >>> 42 & 63L);
        int rotation = 0;
        switch (variant) {
            case 0: {
                rotation = 41;
                break;
            }
            case 1: {
                rotation = 3;
                break;
            }
            case 2: {
                rotation = 22;
                break;
            }
            case 3: {
                rotation = 17;
                break;
            }
            case 4: {
                rotation = 57;
                break;
            }
            case 5: {
                rotation = 29;
                break;
            }
            case 6: {
                rotation = 43;
                break;
            }
            case 7: {
                rotation = 20;
                break;
            }
            case 8: {
                rotation = 13;
                break;
            }
            case 9: {
                rotation = 47;
                break;
            }
            case 10: {
                rotation = 40;
                break;
            }
            case 11: {
                rotation = 36;
                break;
            }
            case 12: {
                rotation = 0;
                break;
            }
            case 13: {
                rotation = 4;
                break;
            }
            case 14: {
                rotation = 62;
                break;
            }
            case 15: {
                rotation = 63;
                break;
            }
            case 16: {
                rotation = 60;
                break;
            }
            case 17: {
                rotation = 24;
                break;
            }
            case 18: {
                rotation = 52;
                break;
            }
            case 19: {
                rotation = 30;
                break;
            }
            case 20: {
                rotation = 9;
                break;
            }
            case 21: {
                rotation = 10;
                break;
            }
            case 22: {
                rotation = 46;
                break;
            }
            case 23: {
                rotation = 16;
                break;
            }
            case 24: {
                rotation = 26;
                break;
            }
            case 25: {
                rotation = 37;
                break;
            }
            case 26: {
                rotation = 54;
                break;
            }
            case 27: {
                rotation = 32;
                break;
            }
            case 28: {
                rotation = 5;
                break;
            }
            case 29: {
                rotation = 18;
                break;
            }
            case 30: {
                rotation = 61;
                break;
            }
            case 31: {
                rotation = 19;
                break;
            }
            case 32: {
                rotation = 56;
                break;
            }
            case 33: {
                rotation = 49;
                break;
            }
            case 34: {
                rotation = 33;
                break;
            }
            case 35: {
                rotation = 11;
                break;
            }
            case 36: {
                rotation = 42;
                break;
            }
            case 37: {
                rotation = 27;
                break;
            }
            case 38: {
                rotation = 55;
                break;
            }
            case 39: {
                rotation = 28;
                break;
            }
            case 40: {
                rotation = 14;
                break;
            }
            case 41: {
                rotation = 44;
                break;
            }
            case 42: {
                rotation = 45;
                break;
            }
            case 43: {
                rotation = 1;
                break;
            }
            case 44: {
                rotation = 34;
                break;
            }
            case 45: {
                rotation = 2;
                break;
            }
            case 46: {
                rotation = 7;
                break;
            }
            case 47: {
                rotation = 59;
                break;
            }
            case 48: {
                rotation = 21;
                break;
            }
            case 49: {
                rotation = 58;
                break;
            }
            case 50: {
                rotation = 23;
                break;
            }
            case 51: {
                rotation = 6;
                break;
            }
            case 52: {
                rotation = 31;
                break;
            }
            case 53: {
                rotation = 48;
                break;
            }
            case 54: {
                rotation = 50;
                break;
            }
            case 55: {
                rotation = 39;
                break;
            }
            case 56: {
                rotation = 38;
                break;
            }
            case 57: {
                rotation = 8;
                break;
            }
            case 58: {
                rotation = 53;
                break;
            }
            case 59: {
                rotation = 35;
                break;
            }
            case 60: {
                rotation = 25;
                break;
            }
            case 61: {
                rotation = 12;
                break;
            }
            case 62: {
                rotation = 51;
                break;
            }
            case 63: {
                rotation = 15;
                break;
            }
        }
        // The remaining 42 low bits hold six 7-bit fields; each has the offset subtracted and
        // wraps into 0 to 127. A field of 10 with offset 41 gives -31, which becomes 97.
        int offset = rotation;
        int[] masks = new int[6];
        for (int i = 0; i < masks.length; i++) {
            // i of 0 reads bits 35 to 41 and i of 5 reads bits 0 to 6, so the masks run from high
            // bits to low.
            int mask = (int)(key >>> 7 * (5 - i) & 127L) - offset;
            if (mask < 0) {
                mask += 128;
            }
            masks[i] = mask;
        }
        char[] chars = ((String)entry).toCharArray();
        // Characters are XORed with the masks in a cycle of six, so character 7 uses masks[1]; a
        // zero mask stops decoding and leaves the remaining characters unchanged.
        for (int i = 0; i < chars.length; ++i) {
            int v = masks[i % masks.length];
            if (v == 0) {
                break;
            }
            chars[i] = (char)(chars[i] ^ v);
        }
        // Recorded so the check at the top returns early on every later call for this slot.
        symbols[index] = new String(chars);
        return index;
    }

    /**
     * radius is used for the hole wall and for the edge of the flat faces, z is the middle of the
     * tooth band and thickness its depth, length the extent along z centered on the origin, and
     * segments the tooth count. With the values from renderCylinder (0.5, 2, 2, 10, 0.7) the root
     * circle is at 1.65, the tips at 2.35 and the faces at z of plus and minus 1.
     */
    private void drawCylinder(float radius, float z, float length, int segments, float thickness) {
        float outerRadius = radius;
        float innerRadius = z - thickness / 2.0f;  // Tooth root
        float outerSurfaceRadius = z + thickness / 2.0f;  // Tooth tip
        // Each tooth spans four equal steps: rise from root to tip, the flat tip, fall back to
        // root, and a gap. With 10 segments a step is about 0.157 radians.
        float angleStep = 6.2831855f / segments / 4;

        // Flat shading for the faces and teeth
        GL11.glShadeModel(GL11.GL_FLAT);

        // Front face
        GL11.glNormal3f(0, 0, 1);  // Normal vector pointing outward on the positive z-direction
        // Ring on the front face between the hole radius and the root circle; for i below segments
        // an extra pair adds the root point three steps later, where the tooth ends.
        GL11.glBegin(GL11.GL_QUAD_STRIP);
        for (int i = 0; i <= segments; ++i) {
            float d = i * 2.0f * 3.1415927f / segments;
            GL11.glVertex3f(outerRadius * (float) Math.cos(d), outerRadius * (float) Math.sin(d), length * 0.5f);
            GL11.glVertex3f(innerRadius * (float) Math.cos(d), innerRadius * (float) Math.sin(d), length * 0.5f);
            if (i < segments) {
                GL11.glVertex3f(outerRadius * (float) Math.cos(d), outerRadius * (float) Math.sin(d), length * 0.5f);
                GL11.glVertex3f(innerRadius * (float) Math.cos(d + 3 * angleStep), innerRadius * (float) Math.sin(d + 3 * angleStep), length * 0.5f);
            }
        }
        GL11.glEnd();

        // Each front tooth is one quad from root at d, up to the tip at one and two steps, down to
        // the root at three steps.
        GL11.glBegin(GL11.GL_QUADS);
        for (int i = 0; i < segments; ++i) {
            float d = i * 2.0f * 3.1415927f / segments;
            GL11.glVertex3f(innerRadius * (float) Math.cos(d), innerRadius * (float) Math.sin(d), length * 0.5f);
            GL11.glVertex3f(outerSurfaceRadius * (float) Math.cos(d + angleStep), outerSurfaceRadius * (float) Math.sin(d + angleStep), length * 0.5f);
            GL11.glVertex3f(outerSurfaceRadius * (float) Math.cos(d + 2 * angleStep), outerSurfaceRadius * (float) Math.sin(d + 2 * angleStep), length * 0.5f);
            GL11.glVertex3f(innerRadius * (float) Math.cos(d + 3 * angleStep), innerRadius * (float) Math.sin(d + 3 * angleStep), length * 0.5f);
        }
        GL11.glEnd();

        // Back face
        GL11.glNormal3f(0, 0, -1);  // Normal vector pointing outward on the negative z-direction
        // Vertex order is mirrored relative to the front ring so the back face winds the other way
        // and survives the face culling that renderCylinder enables.
        GL11.glBegin(GL11.GL_QUAD_STRIP);
        for (int i = 0; i <= segments; ++i) {
            float d = i * 2.0f * 3.1415927f / segments;
            GL11.glVertex3f(innerRadius * (float) Math.cos(d), innerRadius * (float) Math.sin(d), -length * 0.5f);
            GL11.glVertex3f(outerRadius * (float) Math.cos(d), outerRadius * (float) Math.sin(d), -length * 0.5f);
            GL11.glVertex3f(innerRadius * (float) Math.cos(d + 3 * angleStep), innerRadius * (float) Math.sin(d + 3 * angleStep), -length * 0.5f);
            GL11.glVertex3f(outerRadius * (float) Math.cos(d), outerRadius * (float) Math.sin(d), -length * 0.5f);
        }
        GL11.glEnd();

        // Same tooth quads as the front, listed in reverse so their winding faces negative z.
        GL11.glBegin(GL11.GL_QUADS);
        for (int i = 0; i < segments; ++i) {
            float d = i * 2.0f * 3.1415927f / segments;
            GL11.glVertex3f(innerRadius * (float) Math.cos(d + 3 * angleStep), innerRadius * (float) Math.sin(d + 3 * angleStep), -length * 0.5f);
            GL11.glVertex3f(outerSurfaceRadius * (float) Math.cos(d + 2 * angleStep), outerSurfaceRadius * (float) Math.sin(d + 2 * angleStep), -length * 0.5f);
            GL11.glVertex3f(outerSurfaceRadius * (float) Math.cos(d + angleStep), outerSurfaceRadius * (float) Math.sin(d + angleStep), -length * 0.5f);
            GL11.glVertex3f(innerRadius * (float) Math.cos(d), innerRadius * (float) Math.sin(d), -length * 0.5f);
        }
        GL11.glEnd();

        // Outward faces of the teeth
        GL11.glNormal3f(0, 0, 1);

        // One strip walks every tooth as front/back vertex pairs: root, rising edge to tip, tip,
        // falling edge to root, giving the tooth sides and tops.
        GL11.glBegin(GL11.GL_QUAD_STRIP);

        for (int i = 0; i < segments; ++i) {
            float d = i * 2.0f * 3.1415927f / segments;

            GL11.glVertex3f(innerRadius * (float) Math.cos(d), innerRadius * (float) Math.sin(d), length * 0.5f);
            GL11.glVertex3f(innerRadius * (float) Math.cos(d), innerRadius * (float) Math.sin(d), -length * 0.5f);

            // Calculate outward-facing normal vector for current side
            float nx = outerSurfaceRadius * (float) Math.cos(d + angleStep) - innerRadius * (float) Math.cos(d);
            float ny = outerSurfaceRadius * (float) Math.sin(d + angleStep) - innerRadius * (float) Math.sin(d);
            // The edge direction is normalized so that its perpendicular (ny, -nx) below is unit
            // length, as lighting expects.
            float magnitude = (float) Math.sqrt(nx * nx + ny * ny);
            nx /= magnitude;
            ny /= magnitude;

            // Rotating the rising-edge direction by a quarter turn gives a normal perpendicular to
            // that face within the xy plane.
            GL11.glNormal3f(ny, -nx, 0); // Normal pointing outward

            GL11.glVertex3f(outerSurfaceRadius * (float) Math.cos(d + angleStep), outerSurfaceRadius * (float) Math.sin(d + angleStep), length * 0.5f);
            GL11.glVertex3f(outerSurfaceRadius * (float) Math.cos(d + angleStep), outerSurfaceRadius * (float) Math.sin(d + angleStep), -length * 0.5f);

            // The tooth top gets a normal pointing radially at the start angle of this tooth.
            GL11.glNormal3f((float) Math.cos(d), (float) Math.sin(d), 0); // Radial normal

            GL11.glVertex3f(outerSurfaceRadius * (float) Math.cos(d + 2 * angleStep), outerSurfaceRadius * (float) Math.sin(d + 2 * angleStep), length * 0.5f);
            GL11.glVertex3f(outerSurfaceRadius * (float) Math.cos(d + 2 * angleStep), outerSurfaceRadius * (float) Math.sin(d + 2 * angleStep), -length * 0.5f);

            // Calculate outward-facing normal vector for opposite side
            nx = innerRadius * (float) Math.cos(d + 3 * angleStep) - outerSurfaceRadius * (float) Math.cos(d + 2 * angleStep);
            ny = innerRadius * (float) Math.sin(d + 3 * angleStep) - outerSurfaceRadius * (float) Math.sin(d + 2 * angleStep);

            GL11.glNormal3f(ny, -nx, 0); // Normal pointing outward

            GL11.glVertex3f(innerRadius * (float) Math.cos(d + 3 * angleStep), innerRadius * (float) Math.sin(d + 3 * angleStep), length * 0.5f);
            GL11.glVertex3f(innerRadius * (float) Math.cos(d + 3 * angleStep), innerRadius * (float) Math.sin(d + 3 * angleStep), -length * 0.5f);

            GL11.glNormal3f((float) Math.cos(d), (float) Math.sin(d), 0); // Radial normal
        }

        // Repeats the first root pair at angle 0 so the strip closes the loop around the gear.
        GL11.glVertex3f(innerRadius * (float) Math.cos(0), innerRadius * (float) Math.sin(0), length * 0.5f);
        GL11.glVertex3f(innerRadius * (float) Math.cos(0), innerRadius * (float) Math.sin(0), -length * 0.5f);

        GL11.glEnd(); // Finish GL_QUAD_STRIP

        // Smooth shading for the inner cylinder
        GL11.glShadeModel(GL11.GL_SMOOTH);

        // Inner cylinder (the hole)
        GL11.glBegin(GL11.GL_QUAD_STRIP);
        // Hole wall from the hole radius at both faces; smooth shading with per-vertex normals
        // toward the axis lets the wall shade as a curve.
        for (int i = 0; i <= segments; ++i) {
            float d = i * 2.0f * 3.1415927f / segments;

            GL11.glNormal3f(-(float) Math.cos(d), -(float) Math.sin(d), 0); // Normals point toward the axis
            GL11.glVertex3f(radius * (float) Math.cos(d), radius * (float) Math.sin(d), -length * 0.5f);
            GL11.glVertex3f(radius * (float) Math.cos(d), radius * (float) Math.sin(d), length * 0.5f);
        }
        GL11.glEnd();
    }

    /**
     * Returns the first field declared on this exact class with the given name and identical type,
     * or null; inherited fields are not seen.
     */
    private static Field findDeclaredField(Class<?> clazz, String fieldName, Class<?> fieldType) {
        Field[] fields = clazz.getDeclaredFields();
        for (Field field : fields) {
            if (field.getName().equals(fieldName) && field.getType() == fieldType) {
                return field;
            }
        }
        return null;
    }

    @Override
    public void render(GameContext game, Graphics g) throws GameException {
		// The scale applies only to the backdrop fill; resetTransform restores normal size before
		// the panel, text and animation are drawn.
		g.scale(2f, 2f);
        g.fillRect(0, 0, 800, 600, backdrop, 0, 0);
        g.resetTransform();
        g.drawImage(panel, 100, 100);
        panel.draw(100, 200, 80, 200);
        label.drawPlainText(100, 200, siteString5(1982, 284382537197398L));
        // A new overlay object is created and rendered every frame, between the first label and
        // the animation.
        new Overlay2(this).render();
        tube.draw2(450, 250, 80, 200);
        label.drawPlainText(150, 300, siteString6(1983, 284382537197398L));
    }

    /**
     * Sets up lighting, culling, depth test, a perspective projection and a modelview that places
     * and spins the gear, then draws it with fixed parameters.
     */
    public void renderCylinder() {
        FloatBuffer lightPosition = BufferUtils.createFloatBuffer(4);
        // flip sets the limit to the four values written and rewinds position, so OpenGL reads all
        // of them; a w of 0 makes the light directional.
        lightPosition.put(new float[] { 5.0f, 5.0f, 10.0f, 0.0f }).flip();
        FloatBuffer color = BufferUtils.createFloatBuffer(4);
        color.put(new float[] { 0.8f, 0.1f, 0.0f, 1.0f }).flip();
        // OpenGL transforms the light position by the modelview matrix current at this call, which
        // is before the reset below.
        GL11.glLight(GL11.GL_LIGHT0, GL11.GL_POSITION, lightPosition);
        GL11.glEnable(GL11.GL_LIGHT0);
        GL11.glEnable(GL11.GL_CULL_FACE);
        GL11.glEnable(GL11.GL_DEPTH_TEST);
        GL11.glEnable(GL11.GL_LIGHTING);
        GL11.glMatrixMode(GL11.GL_PROJECTION);
        GL11.glLoadIdentity();
        float h = 0.75f;
        // The width of 2 over height 1.5 gives a 4:3 view, matching the 800 by 600 window; near 5
        // and far 60 bound the depth.
        GL11.glFrustum(-1.0, 1.0, -h, h, 5.0, 60.0);
        GL11.glMatrixMode(GL11.GL_MODELVIEW);
        GL11.glLoadIdentity();
        // Moving 40 units back puts the gear, which extends about 2.35 units from its center,
        // inside the 5 to 60 depth range.
        GL11.glTranslatef(0.0f, 0.0f, -40.0f);
        // Rotates about an axis tilted between y and z, so both the faces and the teeth come into
        // view.
        GL11.glRotatef(angle, 0.0f, 1.0f, 1.0f);
        GL11.glMaterial(GL11.GL_FRONT, GL11.GL_AMBIENT_AND_DIFFUSE, color);
        // The material color set just above applies to front faces only, which are the only ones
        // left after culling.
        drawCylinder(0.5f, 2.0f, 2.0f, 10, 0.7f);
    }

    /**
     * The unchecked cast to T erases to Throwable, so any checked exception passes up without
     * being declared; the return type lets callers write throw rethrow(t).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T)thrown;
    }

    /**
     * On first use builds a call site through the string bootstrap handle with type (int,
     * long)String and stores it in cell 0; a LinkageError is stored instead, so every later call
     * rethrows the same error rather than retrying. The id and signature are passed to the site's
     * current target.
     */
    private static String siteString0(int id, long timeSignature) {
        LinkageCell cell = LinkageCell.cells.get(0);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(0, LinkageCell.site(stringBootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), (LinkageError) null);
            } catch (LinkageError error) {
                cell = LinkageCell.keep(0, null, error);
            }
        }
        // invokeExact needs the exact (int, long)String shape, which is why the result is cast to
        // String and the arguments stay primitive.
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(id, timeSignature);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    /**
     * Looks up a static method of this class with the bootstrap shape and keeps it in cell 1;
     * reflective failures are turned into linkage errors by failure so they can be cached and
     * rethrown.
     */
    private static MethodHandle stringBootstrapHandle() {
        LinkageCell cell = LinkageCell.cells.get(1);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(1, MethodHandles.lookup().findStatic(CylinderDemo.class, "", bootstrapMethodType()), (LinkageError) null);
            } catch (ReflectiveOperationException error) {
                cell = LinkageCell.keep(1, null, LinkageCell.failure(error));
            } catch (LinkageError error) {
                cell = LinkageCell.keep(1, null, error);
            }
        }
        return (MethodHandle) cell.get();
    }

    /**
     * Lookup, name and type in, CallSite out: the same shape as bootstrap above.
     */
    private static MethodType bootstrapMethodType() {
        return MethodType.methodType(CallSite.class, new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class });
    }

    /**
     * Must equal the target type of every string site, since site rejects a call site whose target
     * has any other type.
     */
    private static MethodType stringSiteType() {
        return MethodType.methodType(String.class, new Class<?>[] { int.class, long.class });
    }

    /**
     * Same lazy pattern as siteString0, using cell 2.
     */
    private static String siteString1(int id, long timeSignature) {
        LinkageCell cell = LinkageCell.cells.get(2);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(2, LinkageCell.site(stringBootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), (LinkageError) null);
            } catch (LinkageError error) {
                cell = LinkageCell.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(id, timeSignature);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    /**
     * Same lazy pattern as siteString0, using cell 3.
     */
    private static String siteString2(int id, long timeSignature) {
        LinkageCell cell = LinkageCell.cells.get(3);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(3, LinkageCell.site(stringBootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), (LinkageError) null);
            } catch (LinkageError error) {
                cell = LinkageCell.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(id, timeSignature);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    /**
     * Same lazy pattern as siteString0, using cell 4.
     */
    private static String siteString3(int id, long timeSignature) {
        LinkageCell cell = LinkageCell.cells.get(4);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(4, LinkageCell.site(stringBootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), (LinkageError) null);
            } catch (LinkageError error) {
                cell = LinkageCell.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(id, timeSignature);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    /**
     * Same lazy pattern as siteString0, using cell 5.
     */
    private static String siteString4(int id, long timeSignature) {
        LinkageCell cell = LinkageCell.cells.get(5);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(5, LinkageCell.site(stringBootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), (LinkageError) null);
            } catch (LinkageError error) {
                cell = LinkageCell.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(id, timeSignature);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    /**
     * Kept in cell 6; bootstrap wraps this handle with a collector, so its type must match the
     * parameter list of bootstrapInvoke.
     */
    private static MethodHandle callBootstrapHandle() {
        LinkageCell cell = LinkageCell.cells.get(6);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(6, MethodHandles.lookup().findStatic(CylinderDemo.class, "", callSiteType()), (LinkageError) null);
            } catch (ReflectiveOperationException error) {
                cell = LinkageCell.keep(6, null, LinkageCell.failure(error));
            } catch (LinkageError error) {
                cell = LinkageCell.keep(6, null, error);
            }
        }
        return (MethodHandle) cell.get();
    }

    /**
     * Lookup, site, name, type and the collected argument array, returning Object: the parameters
     * bootstrapInvoke declares.
     */
    private static MethodType callSiteType() {
        return MethodType.methodType(Object.class, new Class<?>[] { MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class });
    }

    /**
     * Same lazy pattern as siteString0, using cell 7.
     */
    private static String siteString5(int id, long timeSignature) {
        LinkageCell cell = LinkageCell.cells.get(7);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(7, LinkageCell.site(stringBootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), (LinkageError) null);
            } catch (LinkageError error) {
                cell = LinkageCell.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(id, timeSignature);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    /**
     * Same lazy pattern as siteString0, using cell 8.
     */
    private static String siteString6(int id, long timeSignature) {
        LinkageCell cell = LinkageCell.cells.get(8);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(8, LinkageCell.site(stringBootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), (LinkageError) null);
            } catch (LinkageError error) {
                cell = LinkageCell.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(id, timeSignature);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    /**
     * Holds either a linked value or the error from linking it; a cell never changes once
     * published.
     */
    private static final class LinkageCell {
        /**
         * Nine slots: 0, 2 to 5, 7 and 8 for string sites, 1 for the string bootstrap handle, 6
         * for the call bootstrap handle.
         */
        static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<>(9);

        final Object value;
        final LinkageError error;

        LinkageCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet publishes only into an empty slot and the slot is then read back, so when
         * threads race every caller gets the first cell stored, even if its own attempt produced
         * another value.
         */
        static LinkageCell keep(int id, Object value, LinkageError error) {
            cells.compareAndSet(id, null, new LinkageCell(value, error));
            return cells.get(id);
        }

        /**
         * A cached failure is thrown again on each access, so a site that failed to link keeps
         * failing the same way.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Calls the factory with the given arguments and checks what invokedynamic linkage checks:
         * the result must be a CallSite whose target type equals args[2], the requested type.
         * Errors pass through unchanged; any other throwable is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle factory, Object... args) {
            try {
                Object result = factory.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // args[2] is the MethodType passed by the siteString methods, so a mismatched
                // target becomes WrongMethodTypeException and then BootstrapMethodError.
                if (!((CallSite) result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Requires a handle with at least two parameters and a Lookup first, invokes it, and
         * passes the result through an identity handle of the class in args[2], which enforces
         * that type on the result.
         */
        static Object constant(MethodHandle constant, Object... args) {
            try {
                if (constant.type().parameterCount() < 2 || constant.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(constant.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Maps a reflective exception to the matching linkage error; one whose cause is already a
         * LinkageError yields that cause unchanged, and any type not listed becomes
         * IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException error) {
            if (error.getCause() instanceof LinkageError) {
                return (LinkageError) error.getCause();
            }
            LinkageError result = new IncompatibleClassChangeError(error.getMessage());
            if (error instanceof IllegalAccessException) {
                result = new IllegalAccessError(error.getMessage());
            }
            if (error instanceof NoSuchMethodException) {
                result = new NoSuchMethodError(error.getMessage());
            }
            if (error instanceof NoSuchFieldException) {
                result = new NoSuchFieldError(error.getMessage());
            }
            // The cause is the original's own cause when it has one, otherwise the original
            // exception.
            result.initCause(error.getCause() == null ? error : error.getCause());
            return result;
        }

        /**
         * Same rethrow technique as the outer class, so the siteString methods can pass any
         * throwable from invokeExact through untouched.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

}
