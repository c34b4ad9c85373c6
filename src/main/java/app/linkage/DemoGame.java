/*
 * A rotating-shape scene and the runtime linking it relies on. update advances an angle, render
 * draws three text lines plus a rotated oval and bar, and onKeyHook picks a float clip, an int
 * clip or none. Static resolvers turn encoded table entries into classes, fields and methods by
 * reflection. Those members become method handles fixed into mutable call sites on their first
 * call. linkCache and linkNames share slot numbers, and decodeSlot must fill linkNames before a
 * resolver reads an entry. Text comes through CallLinkage cells, each building one call site once
 * and then invoking its target with an id and a key.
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

public class DemoGame extends BaseScene {
    /**
     * Grows by update's step on every call and is never reset or wrapped, so it only increases
     * while time passes.
     */
    private float angle = 0.0f;
    /**
     * Picks which clip render applies; onKeyHook never leaves both flags true, and both false
     * means no clip.
     */
    private boolean floatMode;
    private boolean intMode;
    /**
     * Per slot, a String marks an entry that is not yet resolved, and anything else is the
     * resolved Class, Field or Method. The slot is key >>> 46, so a key must give 0 to 4 there.
     */
    private static final Object[] linkCache = new Object[5];
    /**
     * Decoded entry text per slot, written once by decodeSlot; a non-null value means the slot
     * needs no decoding.
     */
    private static final String[] linkNames = new String[5];

    static {
        // Runs when the class loads, so the slots are marked before any resolver or call site can
        // read them.
        initTables();
    }

    // A field entry is "<owner key>\b<name>\b<type key>", keys written in base 36
    private static Field resolveField(long key) {
        int slot = decodeSlot(key);
        Object cached = linkCache[slot];
        boolean unresolved = cached instanceof String;
        if (unresolved) {
            String entry = linkNames[slot];
            int indexOf = entry.indexOf(8);
            Class<?> owner = resolveClass(Long.parseLong(entry.substring(0, indexOf), 36));
            int nameStart = indexOf + 1;
            int nameEnd = entry.indexOf(8, nameStart);
            String name = entry.substring(nameStart, nameEnd);
            Class<?> fieldType = resolveClass(Long.parseLong(entry.substring(nameEnd + 1), 36));
            Class<?> cls = owner;
            while (true) {
                Field declaredField = findDeclaredField(cls, name, fieldType);
                if (declaredField != null) {
                    linkCache[slot] = declaredField;
                    return declaredField;
                }
                Class<?>[] interfaces = cls.getInterfaces();
                if (interfaces != null) {
                    int i = 0;
                    while (i < interfaces.length) {
                        Field inheritedField = findFieldInHierarchy(interfaces[i], name, fieldType);
                        if (inheritedField != null) {
                            linkCache[slot] = inheritedField;
                            return inheritedField;
                        }
                        i++;
                    }
                }
                // The class named java.lang.Object is searched before this check, so the lookup
                // fails only once that class is exhausted, with a message naming owner, type and
                // field name.
                if (cls.getName().equals("java.lang.Object")) {
                    StringBuffer stringBuffer = new StringBuffer();
                    stringBuffer.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(fieldType.getName()).append(' ').append(name);
                    throw new RuntimeException(stringBuffer.toString());
                }
                cls = cls.getSuperclass();
                // getSuperclass returns null for interfaces and primitives; the walk then
                // continues from the class resolved by this fixed key.
                if (cls == null) {
                    cls = resolveClass(226340871437577L);
                }
            }
        } else {
            return (Field) cached;
        }
    }

    /**
     * Checks the class's own fields, then recurses into each interface in getInterfaces order,
     * returning the first match or null when none has it.
     */
    private static Field findFieldInHierarchy(Class<?> owner, String name, Class<?> fieldType) {
        Field declaredField = findDeclaredField(owner, name, fieldType);
        if (declaredField != null) {
            return declaredField;
        }
        Class<?>[] interfaces = owner.getInterfaces();
        if (interfaces != null) {
            int i = 0;
            while (i < interfaces.length) {
                Field inheritedField = findFieldInHierarchy(interfaces[i], name, fieldType);
                if (inheritedField != null) {
                    return inheritedField;
                }
                i++;
            }
        }
        return null;
    }

    /**
     * Decodes the slot, loads the decoded name with Class.forName and caches the Class. Slot 1
     * already holds Integer.TYPE, so decodeSlot and this method both return at once for it. A load
     * failure surfaces as a RuntimeException carrying only the exception text.
     */
    private static Class<?> resolveClass(long key) {
        int slot = decodeSlot(key);
        Object cached = linkCache[slot];
        try {
            if (cached instanceof String) {
                Class<?> loaded = Class.forName(linkNames[slot]);
                linkCache[slot] = loaded;
                return loaded;
            }
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
        return (Class<?>) cached;
    }

    /**
     * Same depth-first interface search as findFieldInHierarchy, applied to methods with exact
     * return and parameter types.
     */
    private static Method findMethodInHierarchy(Class<?> owner, String name, Class<?> returnType, int count, Class<?>[] parameterTypes) {
        Method declaredMethod = findDeclaredMethod(owner, name, returnType, count, parameterTypes);
        if (declaredMethod != null) {
            return declaredMethod;
        }
        Class<?>[] interfaces = owner.getInterfaces();
        if (interfaces != null) {
            int i = 0;
            while (i < interfaces.length) {
                Method inheritedMethod = findMethodInHierarchy(interfaces[i], name, returnType, count, parameterTypes);
                if (inheritedMethod != null) {
                    return inheritedMethod;
                }
                i++;
            }
        }
        return null;
    }

    // A method entry is "<owner key>\b<name>\b<parameter keys...>\b<return key>\b"
    private static Method resolveMethod(long key) {
        int slot = decodeSlot(key);
        Object cached = linkCache[slot];
        boolean unresolved = cached instanceof String;
        if (unresolved) {
            String entry = linkNames[slot];
            int indexOf = entry.indexOf(8);
            Class<?> owner = resolveClass(Long.parseLong(entry.substring(0, indexOf), 36));
            int nameStart = indexOf + 1;
            int nameEnd = entry.indexOf(8, nameStart);
            String name = entry.substring(nameStart, nameEnd);
            // Counts the separators after the name. For "O\bm\bP1\bP2\bR\b" the loop finds them
            // after P1, P2 and R and stops at -1, leaving 3: two parameter types plus the return
            // type.
            int separators = -1;
            int position = nameEnd;
            do {
                separators++;
                position++;
                position = entry.indexOf(8, position);
            } while (position > -1);
            Class<?>[] parameterTypes = new Class[separators - 1];
            int start = nameEnd + 1;
            Class<?> returnType = null;
            // Every key is parsed into returnType, but only the first separators - 1 go into
            // parameterTypes, so the final value of returnType is the last key.
            for (int index = 0; index < separators; index++) {
                int end = entry.indexOf(8, start);
                returnType = resolveClass(Long.parseLong(entry.substring(start, end), 36));
                if (index < parameterTypes.length) {
                    parameterTypes[index] = returnType;
                }
                start = end + 1;
            }
            // First pass: declared methods only, up the superclass chain to the class named
            // java.lang.Object.
            Class<?> cls = owner;
            while (true) {
                Method declaredMethod = findDeclaredMethod(cls, name, returnType, parameterTypes.length, parameterTypes);
                if (declaredMethod != null) {
                    linkCache[slot] = declaredMethod;
                    return declaredMethod;
                }
                if (cls.getName().equals("java.lang.Object")) {
                    break;
                }
                cls = cls.getSuperclass();
                if (cls == null) {
                    resolveClass(226340871437577L);
                    break;
                }
            }
            // Second pass starts again at the owner and searches the interfaces of each class in
            // the chain, so a declared method anywhere in the chain wins over an interface method.
            Class<?> current = owner;
            while (true) {
                Class<?>[] interfaces = current.getInterfaces();
                if (interfaces != null) {
                    int i = 0;
                    while (i < interfaces.length) {
                        Method inheritedMethod = findMethodInHierarchy(interfaces[i], name, returnType, parameterTypes.length, parameterTypes);
                        if (inheritedMethod != null) {
                            linkCache[slot] = inheritedMethod;
                            return inheritedMethod;
                        }
                        i++;
                    }
                }
                if (current.getName().equals("java.lang.Object")) {
                    break;
                }
                current = current.getSuperclass();
                if (current == null) {
                    current = resolveClass(226340871437577L);
                }
            }
            // Builds a message with owner, return type, name and the comma-separated parameter
            // types.
            StringBuffer stringBuffer = new StringBuffer();
            stringBuffer.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(name).append('(');
            for (int index = 0; index < parameterTypes.length; index++) {
                stringBuffer.append(parameterTypes[index].getName());
                if (index + 1 < parameterTypes.length) {
                    stringBuffer.append(", ");
                }
            }
            stringBuffer.append(')');
            throw new RuntimeException(stringBuffer.toString());
        }
        return (Method) cached;
    }

    /**
     * Returns a call site whose first target funnels every call into the linker, with lookup,
     * site, name and type fixed up front.
     */
    private static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType methodType) {
        MutableCallSite mutableCallSite = new MutableCallSite(methodType);
        try {
            // asCollector packs the call's arguments into one Object[]. insertArguments supplies
            // the first four parameters, and explicitCastArguments adapts the Object result and
            // parameters to the site's own type so setTarget accepts it.
            mutableCallSite.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(bootstrapHandle().asCollector(Object[].class, methodType.parameterCount()), 0, lookup, mutableCallSite, name, methodType), methodType));
            return mutableCallSite;
        } catch (Exception e) {
            throw new RuntimeException("" + " : " + name + " : " + methodType.toString(), e);
        }
    }

    public DemoGame() {
        // The scene title is fetched from Strings by id 1001.
        super(Strings.get(1001));
    }

    @Override
    public void init(GameContext gameContext) throws FlaggedException {
    }

    @Override
    public void update(GameContext gameContext, int i) throws FlaggedException {
        // Adds one hundredth of i each call; i = 16 adds 0.16.
        this.angle += ((float) i) * 0.01f;
    }

    @Override
    public void render(GameContext gameContext, Graphics graphics) throws FlaggedException {
        graphics.setColor(Color2.LABEL);
        // All three lines pass the same key with distinct ids, 30 pixels apart vertically.
        graphics.drawString(loadString1002(1002, 331521434373805L), 100.0f, 10.0f);
        graphics.drawString(loadString1003(1003, 331521434373805L), 100.0f, 30.0f);
        graphics.drawString(loadString1004(1004, 331521434373805L), 100.0f, 50.0f);
        // Both labels share the point 200,80; onKeyHook ensures at most one is drawn.
        if (this.floatMode) {
            graphics.drawString(loadString1005(1005, 331521434373805L), 200.0f, 80.0f);
        }
        if (this.intMode) {
            graphics.drawString(loadString1006(1006, 331521434373805L), 200.0f, 80.0f);
        }
        // The pivot 400,400 is the centre of the oval (300 + 200 / 2) and of the bar (390 + 20 /
        // 2, 200 + 400 / 2), so both turn in place.
        graphics.rotate(400.0f, 400.0f, this.angle);
        if (this.floatMode) {
            // The same rectangle, x 350 to 450 and y 302 to 498, goes through either the float or
            // the int clip call, so the two paths can be compared.
            graphics.setFloatClip(350.0f, 302.0f, 100.0f, 196.0f);
        }
        if (this.intMode) {
            graphics.setIntClip(350, 302, 100, 196);
        }
        graphics.setColor(Color2.SHAPE);
        graphics.fillOval(300.0f, 300.0f, 200.0f, 200.0f);
        graphics.setColor(Color2.BAR);
        graphics.fillRect(390.0f, 200.0f, 20.0f, 400.0f);
        // Both clips are cleared at the end of every frame, so the next frame's text starts
        // unclipped whichever mode drew.
        graphics.clearClip();
        graphics.clearFloatClip();
    }

    @Override
    public void onKeyHook(int i, char c) {
        // Key codes 2, 3 and 4 select no clip, int clip and float clip; any other code leaves the
        // flags as they are.
        if (i == 2) {
            this.floatMode = false;
            this.intMode = false;
        }
        if (i == 3) {
            this.floatMode = false;
            this.intMode = true;
        }
        if (i == 4) {
            this.floatMode = true;
            this.intMode = false;
        }
    }

    /**
     * The type must be the identical Class, so a field of a subtype or supertype does not match.
     */
    private static Field findDeclaredField(Class<?> owner, String name, Class<?> fieldType) {
        for (Field field : owner.getDeclaredFields()) {
            if (field.getName().equals(name) && field.getType() == fieldType) {
                return field;
            }
        }
        return null;
    }

    /**
     * Matches name, identical return type, parameter count and each identical parameter type,
     * returning the first match in getDeclaredMethods order.
     */
    private static Method findDeclaredMethod(Class<?> owner, String name, Class<?> returnType, int count, Class<?>[] types) {
        for (Method method : owner.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getReturnType() == returnType) {
                Class<?>[] parameterTypes = method.getParameterTypes();
                if (parameterTypes.length == count) {
                    boolean matches = true;
                    for (int index = 0; index < count; index++) {
                        if (parameterTypes[index] != types[index]) {
                            matches = false;
                            break;
                        }
                    }
                    if (matches) {
                        return method;
                    }
                }
            }
        }
        return null;
    }

    /**
     * The first character of the call name chooses the access kind, and the key in the last
     * argument names the member.
     */
    private static MethodHandle linkHandle(MethodHandles.Lookup lookup, MutableCallSite mutableCallSite, String name, MethodType methodType, long key) {
        char kind = name.charAt(0);
        Field field = null;
        Method method = null;
        try {
            MethodHandle handle;
            // Four particular characters select field access (getter, setter, static getter,
            // static setter in that order); any other selects method access.
            if (kind != 252 && kind != 66 && kind != 68 && kind != 217) {
                method = resolveMethod(key);
                Class<?> declaringClass = method.getDeclaringClass();
                String memberName = method.getName();
                MethodType memberType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                // 'r' gives a virtual call and character 249 a static call; any other method kind
                // uses findSpecial with the declaring class as caller.
                if (kind == 'r') {
                    handle = lookup.findVirtual(declaringClass, memberName, memberType);
                } else if (kind == 249) {
                    handle = lookup.findStatic(declaringClass, memberName, memberType);
                } else {
                    handle = lookup.findSpecial(declaringClass, memberName, memberType, declaringClass);
                }
            } else {
                field = resolveField(key);
                Class<?> declaringClass = field.getDeclaringClass();
                String memberName = field.getName();
                Class<?> type = field.getType();
                if (kind == 252) {
                    handle = lookup.findGetter(declaringClass, memberName, type);
                } else if (kind == 66) {
                    handle = lookup.findSetter(declaringClass, memberName, type);
                } else if (kind == 68) {
                    handle = lookup.findStaticGetter(declaringClass, memberName, type);
                } else {
                    handle = lookup.findStaticSetter(declaringClass, memberName, type);
                }
            }
            // The site's type carries the trailing long key, which the member handle does not
            // take, so that last parameter is dropped.
            return MethodHandles.dropArguments(handle, methodType.parameterCount() - 1, Long.TYPE);
        } catch (Exception e) {
            // The message names whichever member was resolved before the failure, or " null " if
            // the resolver itself failed.
            StringBuilder builder = new StringBuilder();
            builder.append(e.getClass().getName()).append(" : ")
                    .append(field != null ? field.toString() : method != null ? method.toString() : " null ")
                    .append(" : ").append(e.toString());
            throw new RuntimeException(builder.toString());
        }
    }

    /**
     * Runs on a site's first call only: it links the real member, installs it, then completes that
     * first call itself.
     */
    private static Object invokeLinked(MethodHandles.Lookup lookup, MutableCallSite mutableCallSite, String name, MethodType methodType, Object[] args) {
        try {
            // The key travels as the last call argument, boxed to Long by the collector.
            MethodHandle linkHandle = linkHandle(lookup, mutableCallSite, name, methodType, ((Long) args[args.length - 1]).longValue());
            // Once set, later calls through the site go straight to the member handle and skip
            // this method.
            mutableCallSite.setTarget(MethodHandles.explicitCastArguments(linkHandle, methodType));
            // The spread includes the key, which the dropped parameter absorbs.
            return (Object) linkHandle.asSpreader(Object[].class, args.length).invoke(args);
        } catch (Throwable thrown) {
            throw sneakyRethrow(thrown);
        }
    }

    // Decrypts the slot's entry once, with a key taken from the given number
    private static int decodeSlot(long key) {
        // Decodes a slot's entry at most once, using bits of the key.
        int slot = (int) (key >>> 46);
        // A non-null name means decoding has already happened.
        if (linkNames[slot] != null) {
            return slot;
        }
        Object encrypted = linkCache[slot];
        // A non-String cache entry is already resolved, so there is nothing to decode.
        if (!(encrypted instanceof String)) {
            return slot;
        }
        int shift = 0;
        // Bits 42 to 47 choose an offset from this table; case 40 leaves it at 0.
        switch ((int) ((key >>> 42) & 63)) {
            case 0:
                shift = 37;
                break;
            case 1:
                shift = 51;
                break;
            case 2:
                shift = 26;
                break;
            case 3:
                shift = 46;
                break;
            case 4:
                shift = 40;
                break;
            case 5:
                shift = 14;
                break;
            case 6:
                shift = 54;
                break;
            case 7:
                shift = 17;
                break;
            case 8:
                shift = 41;
                break;
            case 9:
                shift = 18;
                break;
            case 10:
                shift = 43;
                break;
            case 11:
                shift = 58;
                break;
            case 12:
                shift = 15;
                break;
            case 13:
                shift = 33;
                break;
            case 14:
                shift = 35;
                break;
            case 15:
                shift = 21;
                break;
            case 16:
                shift = 62;
                break;
            case 17:
                shift = 34;
                break;
            case 18:
                shift = 4;
                break;
            case 19:
                shift = 22;
                break;
            case 20:
                shift = 44;
                break;
            case 21:
                shift = 61;
                break;
            case 22:
                shift = 50;
                break;
            case 23:
                shift = 7;
                break;
            case 24:
                shift = 3;
                break;
            case 25:
                shift = 23;
                break;
            case 26:
                shift = 5;
                break;
            case 27:
                shift = 20;
                break;
            case 28:
                shift = 6;
                break;
            case 29:
                shift = 60;
                break;
            case 30:
                shift = 49;
                break;
            case 31:
                shift = 52;
                break;
            case 32:
                shift = 39;
                break;
            case 33:
                shift = 45;
                break;
            case 34:
                shift = 28;
                break;
            case 35:
                shift = 36;
                break;
            case 36:
                shift = 32;
                break;
            case 37:
                shift = 9;
                break;
            case 38:
                shift = 25;
                break;
            case 39:
                shift = 42;
                break;
            case 40:
                break;
            case 41:
                shift = 47;
                break;
            case 42:
                shift = 8;
                break;
            case 43:
                shift = 63;
                break;
            case 44:
                shift = 16;
                break;
            case 45:
                shift = 19;
                break;
            case 46:
                shift = 38;
                break;
            case 47:
                shift = 12;
                break;
            case 48:
                shift = 59;
                break;
            case 49:
                shift = 56;
                break;
            case 50:
                shift = 53;
                break;
            case 51:
                shift = 31;
                break;
            case 52:
                shift = 27;
                break;
            case 53:
                shift = 2;
                break;
            case 54:
                shift = 29;
                break;
            case 55:
                shift = 13;
                break;
            case 56:
                shift = 30;
                break;
            case 57:
                shift = 1;
                break;
            case 58:
                shift = 55;
                break;
            case 59:
                shift = 24;
                break;
            case 60:
                shift = 11;
                break;
            case 61:
                shift = 10;
                break;
            case 62:
                shift = 48;
                break;
            default:
                shift = 57;
                break;
        }
        int[] keyParts = new int[6];
        for (int index = 0; index < 6; index++) {
            // Splits the low 42 bits into six 7-bit parts, high first, and subtracts the offset
            // modulo 128; a part of 10 with offset 37 gives -27, then 101.
            int part = ((int) ((key >>> (7 * (5 - index))) & 127)) - shift;
            if (part < 0) {
                part += 128;
            }
            keyParts[index] = part;
        }
        char[] chars = ((String) encrypted).toCharArray();
        for (int index = 0; index < chars.length; index++) {
            // The six parts repeat across the text, so character 7 uses part 1.
            int part = keyParts[index % keyParts.length];
            // A zero part ends decoding there, and the remaining characters keep their stored
            // values.
            if (part == 0) {
                break;
            }
            chars[index] = (char) (chars[index] ^ part);
        }
        linkNames[slot] = new String(chars);
        return slot;
    }

    /**
     * Opens an 800 by 600 window for the scene and starts it, printing the trace if the window
     * fails.
     */
    public static void main(String[] args) {
        try {
            GameWindow2 gameWindow2 = new GameWindow2(new DemoGame());
            gameWindow2.setDisplayMode(800, 600, false);
            gameWindow2.start();
        } catch (FlaggedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Slots 0, 2, 3 and 4 hold a String, marking them unresolved. Slot 1 is prefilled with
     * Integer.TYPE and a name, so it never decodes or loads.
     */
    private static void initTables() {
        Object[] cache = linkCache;
        cache[0] = "";
        cache[1] = Integer.TYPE;
        linkNames[1] = "java/lang/Integer";
        cache[2] = "";
        cache[3] = "";
        cache[4] = "";
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyRethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Looks up the linker handle once and keeps it in cell 0. A reflective failure is turned into
     * a LinkageError, and get rethrows the stored error on every later call.
     */
    private static MethodHandle bootstrapHandle() {
        CallLinkage callLinkage = CallLinkage.cells.get(0);
        if (callLinkage == null) {
            try {
                callLinkage = CallLinkage.keep(0, MethodHandles.lookup().findStatic(DemoGame.class, "", bootstrapType()), null);
            } catch (LinkageError error) {
                callLinkage = CallLinkage.keep(0, null, error);
            } catch (ReflectiveOperationException error) {
                callLinkage = CallLinkage.keep(0, null, CallLinkage.failure(error));
            }
        }
        return (MethodHandle) callLinkage.get();
    }

    private static MethodType bootstrapType() {
        // Matches the parameter list of invokeLinked, the shape bootstrap's collector and inserted
        // arguments need.
        return MethodType.methodType(Object.class, new Class[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class});
    }

    /**
     * Builds its call site once in cell 1 and then reads text through the site's target. A
     * LinkageError while building is kept and rethrown on every call.
     */
    private static String loadString1002(int id, long key) {
        CallLinkage callLinkage = CallLinkage.cells.get(1);
        if (callLinkage == null) {
            try {
                callLinkage = CallLinkage.keep(1, CallLinkage.site(stringBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                callLinkage = CallLinkage.keep(1, null, error);
            }
        }
        try {
            // invokeExact needs the exact type (int, long)String, which the String cast and the
            // int and long arguments give, matching stringSiteType.
            return (String) ((CallSite) callLinkage.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static MethodHandle stringBootstrap() {
        // Cell 2 holds the handle shared by every text site.
        CallLinkage callLinkage = CallLinkage.cells.get(2);
        if (callLinkage == null) {
            try {
                callLinkage = CallLinkage.keep(2, MethodHandles.lookup().findStatic(DemoGame.class, "", stringBootstrapType()), null);
            } catch (LinkageError error) {
                callLinkage = CallLinkage.keep(2, null, error);
            } catch (ReflectiveOperationException error) {
                callLinkage = CallLinkage.keep(2, null, CallLinkage.failure(error));
            }
        }
        return (MethodHandle) callLinkage.get();
    }

    private static MethodType stringBootstrapType() {
        // The usual call-site bootstrap shape: lookup, name and type in, a CallSite out.
        return MethodType.methodType(CallSite.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    private static MethodType stringSiteType() {
        // Type of every text site: an int id and a long key giving a String.
        return MethodType.methodType(String.class, new Class[]{Integer.TYPE, Long.TYPE});
    }

    /**
     * Same as loadString1002, with its own site in cell 3.
     */
    private static String loadString1003(int id, long key) {
        CallLinkage callLinkage = CallLinkage.cells.get(3);
        if (callLinkage == null) {
            try {
                callLinkage = CallLinkage.keep(3, CallLinkage.site(stringBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                callLinkage = CallLinkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) callLinkage.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    /**
     * Same as loadString1002, with its own site in cell 4.
     */
    private static String loadString1004(int id, long key) {
        CallLinkage callLinkage = CallLinkage.cells.get(4);
        if (callLinkage == null) {
            try {
                callLinkage = CallLinkage.keep(4, CallLinkage.site(stringBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                callLinkage = CallLinkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) callLinkage.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    /**
     * Same as loadString1002, with its own site in cell 5.
     */
    private static String loadString1005(int id, long key) {
        CallLinkage callLinkage = CallLinkage.cells.get(5);
        if (callLinkage == null) {
            try {
                callLinkage = CallLinkage.keep(5, CallLinkage.site(stringBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                callLinkage = CallLinkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) callLinkage.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    /**
     * Same as loadString1002, with its own site in cell 6.
     */
    private static String loadString1006(int id, long key) {
        CallLinkage callLinkage = CallLinkage.cells.get(6);
        if (callLinkage == null) {
            try {
                callLinkage = CallLinkage.keep(6, CallLinkage.site(stringBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                callLinkage = CallLinkage.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) callLinkage.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    /**
     * A cell's outcome, either a value or a LinkageError. Cell 0 holds the linker handle, cell 2
     * the text bootstrap, and cells 1 and 3 to 6 the text call sites.
     */
    private static final class CallLinkage {
        static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray<>(7);
        final Object value;
        final LinkageError error;

        CallLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet keeps whichever result was stored first, so racing threads all read back
         * the same outcome.
         */
        static CallLinkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallLinkage(value, error));
            return cells.get(cell);
        }

        /**
         * Returns the value, or throws the stored error again on every call.
         */
        Object get() {
            if (this.error == null) {
                return this.value;
            }
            throw this.error;
        }

        /**
         * Invokes the bootstrap and checks that it returned a CallSite whose target type equals
         * args[2], the requested type.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            Object value;
            try {
                value = bootstrap.invokeWithArguments(args);
                if (!(value instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) value).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable bootstrapError) {
                throw new BootstrapMethodError(bootstrapError);
            }
            return value;
        }

        /**
         * Needs at least two parameters with a Lookup first, and casts the bootstrap's result
         * through identity for the class in args[2].
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() >= 2) {
                    if (bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                        return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
                    }
                }
                throw new BootstrapMethodError();
            } catch (Error error) {
                throw error;
            } catch (Throwable bootstrapError) {
                throw new BootstrapMethodError(bootstrapError);
            }
        }

        /**
         * A cause that is already a LinkageError is returned as is. Otherwise the exception maps
         * to the matching error (access, method, field, or a general class-change error), with the
         * cause chained.
         */
        static LinkageError failure(ReflectiveOperationException reflective) {
            if (reflective.getCause() instanceof LinkageError) {
                return (LinkageError) reflective.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(reflective.getMessage());
            if (reflective instanceof IllegalAccessException) {
                error = new IllegalAccessError(reflective.getMessage());
            }
            if (reflective instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(reflective.getMessage());
            }
            if (reflective instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(reflective.getMessage());
            }
            error.initCause(reflective.getCause() == null ? reflective : reflective.getCause());
            return error;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
