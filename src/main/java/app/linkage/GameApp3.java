/*
 * Shows a settings scene with two text fields, one for a title and one for a size. It loads their
 * starting values from a preferences store, writes each edit back and saves, and draws the current
 * values and a status message every frame. Its string constants come from lazily linked call
 * sites, each cached once in a shared atomic cell array. Reflective members are resolved from
 * encoded descriptors kept in two parallel static arrays: decodeSlot turns a slot's entry into
 * readable text the first time it is needed, and the resolve methods then replace the placeholder
 * with the live Class, Field or Method.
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
 * The scene is also the visitor its own text fields report to, because init passes this as each
 * field's listener, so all edits arrive through visit.
 */
public class GameApp3 extends BaseScene implements EntryVisitor {

    private TextField titleField;
    private TextField sizeField;
    /**
     * Holds the string from call site 0 only until init replaces it with the stored value.
     */
    private String title = stringSite0(5019, 295862587584615L);
    /**
     * Stays 0 until init reads the stored size, which is kept as a double and truncated to int
     * here.
     */
    private int length = 0;
    private Preferences settings;
    /**
     * Drawn at the bottom of the screen, and replaced with a timestamp plus a suffix when saving
     * fails.
     */
    private String message = stringSite1(5020, 295862587584615L);

    /**
     * Each slot holds either a String placeholder, meaning unresolved, or the resolved Class,
     * Field or Method; nameCache holds the decoded descriptor for the same slot index.
     */
    private static final Object[] handleCache    = new Object[5];
    private static final String[] nameCache      = new String[5];
    /**
     * Holds the window created in main so it stays reachable for the life of the program.
     */
    private static GameWindow2 app;
    static {
        // Slots 0, 2, 3 and 4 start as String placeholders, so the resolve methods treat them as
        // unresolved.
        Object[] t = handleCache;
        t[0] = "";
        // Slot 1 is pre-resolved to the primitive int class, so resolveClass returns it directly
        // and never loads a class by name for it.
        t[1] = int.class;
        // Because this entry is non-null, decodeSlot returns slot 1 at once without decoding it.
        nameCache[1] = "java/lang/Integer";
        t[2] = "";
        t[3] = "";
        t[4] = "";
    }

    /**
     * Resolves and caches a Field from a descriptor made of an owner class key, the field name and
     * a type key, separated by the control character U+0008. It searches the owner's declared
     * fields, then its interfaces recursively, then the superclass chain.
     */
    private static Field resolveField(long key) {
        int slot = decodeSlot(key);
        Object handle = handleCache[slot];
        if(handle instanceof String) {
            String text = nameCache[slot];
            // The int 8 is a char code here, so the separator is the U+0008 control character, not
            // the digit.
            int delim0 = text.indexOf(8);
            // Class keys are written in base 36, and resolving one may decode a further slot on
            // the way.
            Class ownerClazz = resolveClass(Long.parseLong(text.substring(0, delim0), 36));
            int delim1 = text.indexOf(8, delim0 + 1);
            String fieldName = text.substring(delim0 + 1, delim1);
            Class fieldTypeClazz = resolveClass(Long.parseLong(text.substring(delim1 + 1), 36));
            Class clazz = ownerClazz;
            while(true) {
                Field f = findDeclaredField(clazz, fieldName, fieldTypeClazz);
                if(f != null) {
                    // Caching the Field replaces the String placeholder, so later calls skip
                    // decoding and searching.
                    handleCache[slot] = f;
                    return f;
                }
                Class[] ifaces = clazz.getInterfaces();
                if(ifaces != null) {
                    for(int idx = 0; idx < ifaces.length; ++idx) {
                        f = findFieldRecursive(ifaces[idx], fieldName, fieldTypeClazz);
                        if(f != null) {
                            handleCache[slot] = f;
                            return f;
                        }
                    }
                }
                // Names are compared so the walk ends after java.lang.Object has been searched.
                if(clazz.getName().equals("java.lang.Object")) {
                    break;
                }
                clazz = clazz.getSuperclass();
                // getSuperclass returns null for interfaces and primitives, so the walk carries on
                // from the class resolved from the fixed key.
                if(clazz == null) {
                    clazz = resolveClass(239689931360385L);
                }
            }
            // The message names the owner, the type and the field, which is the only context the
            // caller gets.
            StringBuffer sb = new StringBuffer();
            sb.append("NoSuchFieldException in ").append(ownerClazz.getName()).append(' ');
            sb.append(fieldTypeClazz.getName()).append(' ').append(fieldName);
            throw new RuntimeException(sb.toString());
        }
        return (Field) handle;
    }

    /**
     * Loads the class named in the decoded descriptor the first time a slot is used, then caches
     * it. Any loading failure is rethrown unchecked, carrying only the text of the cause.
     */
    private static Class resolveClass(long key) {
        int slot = decodeSlot(key);
        Object handle = handleCache[slot];
        try {
            if(handle instanceof String) {
                Class clazz = Class.forName(nameCache[slot]);
                handleCache[slot] = clazz;
                return clazz;
            }
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
        return (Class) handle;
    }

    /**
     * Resolves and caches a Method. After the owner key and name, every type key ends with U+0008,
     * and the last one is the return type. For owner, name, A, B, R the loop counts three
     * separators, so size is 3, paramTypes holds A and B, and R becomes returnClazz.
     */
    private static Method resolveMethod(long key) {
        int slot = decodeSlot(key);
        Object handle = handleCache[slot];
        if(handle instanceof String) {
            String text = nameCache[slot];
            int delim0 = text.indexOf(8);
            Class ownerClazz = resolveClass(Long.parseLong(text.substring(0, delim0), 36));
            int delim1 = text.indexOf(8, delim0 + 1);
            String methodName = text.substring(delim0 + 1, delim1);
            int size = -1;
            int index = delim1;
            // Counts separators after the name. size starts at -1 so the do-while's first pass,
            // which always runs, leaves it at the real count.
            do {
                ++size;
            } while((index = text.indexOf(8, index + 1)) > -1);
            Class[] paramTypes = new Class[size - 1];
            Class returnClazz = null;
            index = delim1 + 1;
            for(int idx = 0; idx < size; ++idx) {
                delim1 = text.indexOf(8, index);
                // Every key passes through returnClazz, so once the loop ends it holds the last
                // key, the return type.
                returnClazz = resolveClass(Long.parseLong(text.substring(index, delim1), 36));
                if(idx < paramTypes.length) {
                    paramTypes[idx] = returnClazz;
                }
                index = delim1 + 1;
            }
            // The first walk checks declared methods up the superclass chain, and a null
            // superclass ends it.
            Class<?> clazz = ownerClazz;
            while(true) {
                // Matching requires the same return type and identical parameter classes, so
                // overloads are told apart exactly.
                Method m = findDeclaredMethod(clazz, methodName, returnClazz, paramTypes.length, paramTypes);
                if(m != null) {
                    handleCache[slot] = m;
                    return m;
                }
                if(clazz.getName().equals("java.lang.Object")) {
                    break;
                }
                clazz = clazz.getSuperclass();
                if(clazz == null) {
                    clazz = resolveClass(239689931360385L);
                    break;
                }
            }
            // The second walk restarts at the owner and searches each class's interfaces
            // depth-first, so inherited interface methods are found only after no class in the
            // chain declares a match.
            clazz = ownerClazz;
            while(true) {
                Class[] ifaces = clazz.getInterfaces();
                if(ifaces != null) {
                    for(int idx = 0; idx < ifaces.length; ++idx) {
                        Method m = findMethodRecursive(ifaces[idx], methodName, returnClazz, paramTypes.length, paramTypes);
                        if(m != null) {
                            handleCache[slot] = m;
                            return m;
                        }
                    }
                }
                if(clazz.getName().equals("java.lang.Object")) {
                    break;
                }
                clazz = clazz.getSuperclass();
                if(clazz == null) {
                    clazz = resolveClass(239689931360385L);
                }
            }
            // The message lists the owner, return type, name and parameter types, separated by
            // commas.
            StringBuffer sb = new StringBuffer();
            sb.append("NoSuchMethodException in ").append(ownerClazz.getName()).append(' ');
            sb.append(returnClazz.getName()).append(' ').append(methodName).append('(');
            for(int idx = 0; idx < paramTypes.length; ++idx) {
                sb.append(paramTypes[idx].getName());
                if(idx + 1 < paramTypes.length) {
                    sb.append(", ");
                }
            }
            sb.append(')');
            throw new RuntimeException(sb.toString());
        }
        return (Method) handle;
    }

    /**
     * Passes a string looked up by numeric key to the base scene constructor.
     */
    public GameApp3() {
        super(Strings.get(5018));
    }

    /**
     * Builds the window around a new scene, sets an 800 by 600 display and starts it. A
     * FlaggedException from setup is only printed, so the program then returns from main.
     */
    public static void main(String[] args) {
        try {
            app = new GameWindow2(new GameApp3());
            app.setDisplayMode(800, 600, false);
            app.start();
        } catch (FlaggedException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void render(GameContext container, Graphics g) {
        // Fields are drawn first, so the text below is painted over anything they draw in the same
        // area.
        titleField.render(container, g);
        sizeField.render(container, g);
        // The label and value are joined on every frame, so edits made through visit show up on
        // the next render.
        container.getDefaultFont().drawPlainText(100.0F, 300.0F, stringSite6(5025, 295862587584615L) + title);
        container.getDefaultFont().drawPlainText(100.0F, 350.0F, stringSite7(5026, 295862587584615L) + length);
        container.getDefaultFont().drawPlainText(200.0F, 500.0F, message);
    }

    /**
     * Left empty because all state changes come through visit, not per frame.
     */
    @Override
    public void update(GameContext container, int delta) throws FlaggedException {

    }

    @Override
    public void init(GameContext game) throws FlaggedException {
        // Settings must exist before the fields are created, because visit writes to them as soon
        // as a field reports.
        settings = new Preferences(stringSite2(5021, 295862587584615L));
        title = settings.getString(stringSite3(5022, 295862587584615L), stringSite4(5023, 295862587584615L));
        // The size is read as a double with a default of 64.0 and cast, so a stored 64.9 becomes
        // 64.
        length = (int) settings.getDouble(stringSite5(5024, 295862587584615L), 64.0);


        // Passing this as the listener routes the field's events to visit, where the title field
        // is recognised by identity.
        titleField = new TextField(game, game.getDefaultFont(), 100, 100, 300, 20, this);
        // The size field sits 50 pixels below the title field and is 201 wide, compared with 300
        // for the title field.
        sizeField = new TextField(game, game.getDefaultFont(), 100, 150, 201, 20, this);

    }

    @Override
    public void visit(Widget comp) {
        if(comp == titleField) {
            title = titleField.getText();
            settings.setString(stringSite8(5027, 295862587584615L), title);
        }
        if(comp == sizeField) {
            try {
                // Text that is not an integer throws here, so length and the stored value both
                // stay unchanged; the empty catch then lets the save still run.
                length = Integer.parseInt(sizeField.getText());
                settings.setDouble(stringSite9(5028, 295862587584615L), length);
            } catch(NumberFormatException e) {

            }
        }
        // A failed save is not rethrown; the user sees only the timestamped message in render.
        try {
            settings.save();
        } catch (Exception e) {
            message = System.currentTimeMillis() + stringSite10(5029, 295862587584615L);
        }
    }

    @Override
    public void onKeyHook(int key, char c) {
        // Key code 1 ends the process at once, without saving again.
        if(key == 1) {
            System.exit(0);
        }
    }

    /**
     * Builds a mutable call site whose first target gathers every call argument into an Object[]
     * and passes them, after the lookup, site, name and type, to the array bootstrap handle.
     * explicitCastArguments adapts that handle's Object result to the site's own type, so the
     * first call lands in invokeBootstrap, which relinks the site.
     */
    private static CallSite bootstrap(MethodHandles.Lookup caller, String mutBoot, MethodType mutType) {
        CallSite mutSite = new MutableCallSite(mutType);
        try {
            MethodHandle mutHandle = MethodHandles.insertArguments(
                    arrayBootstrapHandle().asCollector(
                            Object[].class, mutType.parameterCount()),
                    0, caller, mutSite, mutBoot, mutType);
            mutSite.setTarget(MethodHandles.explicitCastArguments(mutHandle, mutType));
        } catch(Exception e) {
            throw new RuntimeException("" + " : " + mutBoot + " : " + mutType.toString(), e);
        }
        return mutSite;
    }

    /**
     * Looks up a static method of this class with arrayBootstrapType once, and caches the handle
     * or the lookup error in cell 9, so every later call returns the same handle or throws the
     * same LinkageError.
     */
    private static MethodHandle arrayBootstrapHandle() {
        CallSiteCell mutCell = CallSiteCell.cells.get(9);
        if(mutCell == null) {
            try {
                mutCell = CallSiteCell.store(9, MethodHandles.lookup().findStatic(GameApp3.class, "", arrayBootstrapType()), null);
            } catch(ReflectiveOperationException mutE) {
                mutCell = CallSiteCell.store(9, null, CallSiteCell.toLinkageError(mutE));
            } catch(LinkageError mutE) {
                mutCell = CallSiteCell.store(9, null, mutE);
            }
        }
        return (MethodHandle) mutCell.get();
    }

    /**
     * Matches invokeBootstrap's parameters and Object result, so a handle of this type can run it
     * once the trailing Object[] is collected.
     */
    private static MethodType arrayBootstrapType() {
        return MethodType.methodType(Object.class,
                new Class[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class,
                        MethodType.class, Object[].class});
    }

    /**
     * Maps the first character of the name to a member kind: 200, 0x47, 197 and 165 are instance
     * getter, instance setter, static getter and static setter, while 0xDD is virtual, 0xE8 is
     * static and any other value is a special invoke. Members are found from the decoded
     * descriptor, then looked up through the caller's lookup.
     */
    private static MethodHandle resolveHandle(MethodHandles.Lookup caller, MutableCallSite mutSite,
                                              String mutBoot, MethodType mutType, long key) {
        MethodHandle mutHandle;
        char kind = mutBoot.charAt(0);
        Method m = null;
        Field f = null;
        try {
            switch(kind) {
                case 200:
                case 0x47:
                case 197:
                case 165:
                    f = resolveField(key);
                    Class clazz = f.getDeclaringClass();
                    String fieldName = f.getName();
                    Class fieldClazz = f.getType();
                    switch(kind) {
                        case 200:
                            mutHandle = caller.findGetter(clazz, fieldName, fieldClazz);
                            break;
                        case 0x47:
                            mutHandle = caller.findSetter(clazz, fieldName, fieldClazz);
                            break;
                        case 197:
                            mutHandle = caller.findStaticGetter(clazz, fieldName, fieldClazz);
                            break;
                        default:
                            mutHandle = caller.findStaticSetter(clazz, fieldName, fieldClazz);
                    }
                    break;
                default:
                    m = resolveMethod(key);
                    clazz = m.getDeclaringClass();
                    String methodName = m.getName();
                    MethodType methodType = MethodType.methodType(m.getReturnType(), m.getParameterTypes());
                    switch(kind) {
                        case 0xDD:
                            mutHandle = caller.findVirtual(clazz, methodName, methodType);
                            break;
                        case 0xE8:
                            mutHandle = caller.findStatic(clazz, methodName, methodType);
                            break;
                        default:
                            // Passing clazz as the special caller binds the call to that class's
                            // own implementation, without virtual dispatch.
                            mutHandle = caller.findSpecial(clazz, methodName, methodType, clazz);
                    }
            }
            // Call sites pass the long key as their last argument, so inserting an ignored long at
            // that position makes the handle's parameters line up with mutType.
            mutHandle = MethodHandles.dropArguments(mutHandle, mutType.parameterCount() - 1, long.class);
        } catch(Exception e) {
            // The message tells field from method failures by whichever of f or m was resolved
            // before the exception.
            StringBuilder sb = new StringBuilder();
            sb.append(e.getClass().getName()).append(" : ")
                    .append(f != null ? f.toString() : m != null ? m.toString() : " null ")
                    .append(" : ").append(e.toString());
            throw new RuntimeException(sb.toString());
        }
        return mutHandle;
    }

    /**
     * The key travels as the last argument, boxed as a Long in the collected array. After
     * relinking, later calls go straight to the member, and this first call is completed by
     * spreading the array into the handle.
     */
    private static Object invokeBootstrap(MethodHandles.Lookup caller, MutableCallSite mutSite,
                                          String mutBoot, MethodType mutType, Object[] mutArgs) {
        try {
            MethodHandle mutHandle = resolveHandle(caller, mutSite, mutBoot, mutType, ((Long)mutArgs[mutArgs.length - 1]).longValue());
            mutSite.setTarget(MethodHandles.explicitCastArguments(mutHandle, mutType));
            return mutHandle.asSpreader(Object[].class, mutArgs.length).invoke(mutArgs);
        } catch (Throwable mutE) { throw rethrow(mutE); }
    }

    /**
     * The top 18 bits of the key select the slot. Slots already decoded, or no longer holding a
     * String, return at once, so each slot is decoded at most once.
     */
    private static int decodeSlot(long mutKey) {
        int slot;
        if (nameCache[slot = (int)(mutKey >>> 46)] != null ||
                !((handleCache[slot] instanceof String))) return slot;
        int mutOff;
        // Bits 42 to 47 select an offset from this fixed table, and the offset is then taken off
        // each mask byte.
        switch ((int)(mutKey >>> 42 & 0x3f)) {
            case 0: mutOff = 29; break;
            case 1: mutOff = 10; break;
            case 2: mutOff = 11; break;
            case 3: mutOff = 46; break;
            case 4: mutOff = 0; break;
            case 5: mutOff = 24; break;
            case 6: mutOff = 32; break;
            case 7: mutOff = 23; break;
            case 8: mutOff = 9; break;
            case 9: mutOff = 7; break;
            case 10: mutOff = 14; break;
            case 11: mutOff = 62; break;
            case 12: mutOff = 6; break;
            case 13: mutOff = 8; break;
            case 14: mutOff = 30; break;
            case 15: mutOff = 1; break;
            case 16: mutOff = 35; break;
            case 17: mutOff = 55; break;
            case 18: mutOff = 56; break;
            case 19: mutOff = 16; break;
            case 20: mutOff = 17; break;
            case 21: mutOff = 52; break;
            case 22: mutOff = 15; break;
            case 23: mutOff = 36; break;
            case 24: mutOff = 19; break;
            case 25: mutOff = 3; break;
            case 26: mutOff = 22; break;
            case 27: mutOff = 41; break;
            case 28: mutOff = 26; break;
            case 29: mutOff = 18; break;
            case 30: mutOff = 60; break;
            case 31: mutOff = 28; break;
            case 32: mutOff = 12; break;
            case 33: mutOff = 40; break;
            case 34: mutOff = 13; break;
            case 35: mutOff = 48; break;
            case 36: mutOff = 57; break;
            case 37: mutOff = 4; break;
            case 38: mutOff = 33; break;
            case 39: mutOff = 2; break;
            case 40: mutOff = 49; break;
            case 41: mutOff = 54; break;
            case 42: mutOff = 45; break;
            case 43: mutOff = 31; break;
            case 44: mutOff = 50; break;
            case 45: mutOff = 27; break;
            case 46: mutOff = 42; break;
            case 47: mutOff = 63; break;
            case 48: mutOff = 38; break;
            case 49: mutOff = 58; break;
            case 50: mutOff = 53; break;
            case 51: mutOff = 5; break;
            case 52: mutOff = 59; break;
            case 53: mutOff = 37; break;
            case 54: mutOff = 20; break;
            case 55: mutOff = 44; break;
            case 56: mutOff = 25; break;
            case 57: mutOff = 47; break;
            case 58: mutOff = 51; break;
            case 59: mutOff = 43; break;
            case 60: mutOff = 21; break;
            case 61: mutOff = 61; break;
            case 62: mutOff = 39; break;
            default: mutOff = 34; break;
        }
        int mutMult0 = mutOff;
        int[] mutMult = new int[6];
        // Six 7-bit groups are read from bit 35 down to bit 0, and each has the offset taken off
        // modulo 128; for example, a group of 5 with an offset of 10 gives 5 - 10 = -5, so 123.
        for(int idx = 0; idx < 6; ++idx) {
            int tmp = (int)(mutKey >>> 7 * (5 - idx) & 0x7F) - mutMult0;
            if(tmp < 0) {
                tmp += 128;
            }
            mutMult[idx] = tmp;
        }
        // The placeholder text is XORed with the six masks in turn. A zero mask stops decoding at
        // that character and leaves the rest as it was.
        char[] text = ((String)handleCache[slot]).toCharArray();
        for(int idx = 0; idx < text.length; ++idx) {
            int mask = mutMult[idx % mutMult.length];
            if(mask == 0) {
                break;
            }
            text[idx] ^= mask;
        }
        // Storing the result here is what marks the slot as decoded for the early return above.
        nameCache[slot] = new String(text);
        return slot;
    }

    /**
     * Matches only fields declared directly on clazz, with an exact name and the identical type
     * class.
     */
    private static Field findDeclaredField(Class clazz, String attrName, Class attrClazz) {
        for(Field f : clazz.getDeclaredFields()) {
            if(f.getName().equals(attrName) && f.getType() == attrClazz) {
                return f;
            }
        }
        return null;
    }

    /**
     * The labelled continue drops a candidate at its first mismatched parameter and moves to the
     * next declared method.
     */
    private static Method findDeclaredMethod(Class clazz, String methodName, Class returnClazz, int size, Class[] paramTypes) {
        entries:
        for(Method m : clazz.getDeclaredMethods()) {
            if(m.getName().equals(methodName)) {
                if(m.getReturnType() == returnClazz) {
                    Class[] comparable = m.getParameterTypes();
                    if(comparable.length == size) {
                        for(int idx = 0; idx < size; ++idx) {
                            if(comparable[idx] != paramTypes[idx]) {
                                continue entries;
                            }
                        }
                        return m;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Searches clazz and then its superinterfaces depth-first, returning the first match in that
     * order.
     */
    private static Method findMethodRecursive(Class clazz, String methodName, Class returnClazz, int size, Class[] paramTypes) {
        Method m = findDeclaredMethod(clazz, methodName, returnClazz, size, paramTypes);
        if(m != null) {
            return m;
        }
        Class[] ifaces = clazz.getInterfaces();
        if(ifaces != null) {
            for(int idx = 0; idx < ifaces.length; ++idx) {
                m = findMethodRecursive(ifaces[idx], methodName, returnClazz, size, paramTypes);
                if(m != null) {
                    return m;
                }
            }
        }
        return null;
    }

    /**
     * The field counterpart of findMethodRecursive, searching interface constants depth-first.
     */
    private static Field findFieldRecursive(Class clazz, String attrName, Class attrClazz) {
        Field f = findDeclaredField(clazz, attrName, attrClazz);
        if(f != null) {
            return f;
        }
        Class[] ifaces = clazz.getInterfaces();
        if(ifaces != null) {
            for(int idx = 0; idx < ifaces.length; ++idx) {
                f = findFieldRecursive(ifaces[idx], attrName, attrClazz);
                if(f != null) {
                    return f;
                }
            }
        }
        return null;
    }

    /**
     * The cast to T is erased, so checked throwables escape unwrapped. The RuntimeException return
     * type exists only so callers can write throw rethrow(e).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    /**
     * Write-once cells shared by every call site and bootstrap handle. Cell 1 holds the bootstrap
     * handle, cell 9 holds the array bootstrap handle, and the other eleven cells hold the string
     * call sites.
     */
    private static final class CallSiteCell {
        static final AtomicReferenceArray<CallSiteCell> cells = new AtomicReferenceArray<>(13);
        final Object value; final LinkageError error;
        /**
         * compareAndSet means the first thread to store wins, and reading the slot back gives
         * every racing thread the same cell.
         */
        static CallSiteCell store(int slot, Object value, LinkageError error) {
            cells.compareAndSet(slot, null, new CallSiteCell(value, error));
            return cells.get(slot);
        }
        CallSiteCell(Object value, LinkageError error) {
            this.value = value; this.error = error;
        }
        /**
         * A cell that recorded a linkage failure throws that same error on every read.
         */
        Object get() {
            if(error != null) { throw error; }
            return value;
        }
        /**
         * A LinkageError cause is returned as it is. Otherwise the most specific matching error is
         * chosen, since each later check overrides the earlier one.
         */
        static LinkageError toLinkageError(ReflectiveOperationException e) {
            if(e.getCause() instanceof LinkageError) {
                return (LinkageError)e.getCause();
            }
            LinkageError err = new IncompatibleClassChangeError(e.getMessage());
            if(e instanceof IllegalAccessException) {
                err = new IllegalAccessError(e.getMessage());
            }
            if(e instanceof NoSuchMethodException) {
                err = new NoSuchMethodError(e.getMessage());
            }
            if(e instanceof NoSuchFieldException) {
                err = new NoSuchFieldError(e.getMessage());
            }
            err.initCause(e.getCause() == null ? e : e.getCause());
            return err;
        }
        /**
         * Runs the bootstrap and checks that it gave a CallSite whose target type equals the
         * requested type in args[2]. Errors pass through and any other throwable is wrapped in
         * BootstrapMethodError.
         */
        static Object makeCallSite(MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if(!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if(!((CallSite)result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch(Error e) {
                throw e;
            } catch(Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }
        /**
         * Requires a bootstrap that takes a Lookup first plus at least one more parameter. Its
         * result is passed through an identity handle for the class in args[2], so a value of the
         * wrong type fails with a cast error.
         */
        static Object makeConstant(MethodHandle bootstrap, Object... args) {
            try {
                if(bootstrap.type().parameterCount() < 2 ||
                        bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch(Error e) {
                throw e;
            } catch(Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }
        /**
         * Uses the same erasure trick as rethrow, so exceptions from invokeExact propagate
         * unwrapped.
         */
        static <T extends Throwable> RuntimeException rethrowLinkage(Throwable t) throws T {
            throw (T) t;
        }
    }

    /**
     * Links call site 0 on first use and caches it or its linkage error. The loop body runs at
     * most once, because store always leaves a non-null cell behind.
     */
    private static String stringSite0(int mutKey, long mutHash) {
        CallSiteCell mutCell = CallSiteCell.cells.get(0);
        while(mutCell == null) {
            try {
                mutCell = CallSiteCell.store(0, CallSiteCell.makeCallSite(bootstrapHandle(),
                        MethodHandles.lookup(), "", stringSiteType()), null);
            } catch(LinkageError mutE) {
                mutCell = CallSiteCell.store(0, null, mutE);
            }
        }
        try {
            // invokeExact needs the static types to match stringSiteType exactly, int and long in
            // and String out, or it throws WrongMethodTypeException.
            return (String)((CallSite)mutCell.get()).getTarget().invokeExact(mutKey, mutHash);
        } catch(Throwable mutE) { throw CallSiteCell.rethrowLinkage(mutE); }
    }

    /**
     * Looks up a static method of this class with bootstrapType once, and caches the handle or the
     * error in cell 1 for every string site.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteCell mutCell = CallSiteCell.cells.get(1);
        if(mutCell == null) {
            try {
                mutCell = CallSiteCell.store(1, MethodHandles.lookup().findStatic(GameApp3.class, "", bootstrapType()), null);
            } catch(ReflectiveOperationException mutE) {
                mutCell = CallSiteCell.store(1, null, CallSiteCell.toLinkageError(mutE));
            } catch(LinkageError mutE) {
                mutCell = CallSiteCell.store(1, null, mutE);
            }
        }
        return (MethodHandle) mutCell.get();
    }

    /**
     * Matches bootstrap's signature, so makeCallSite can pass it a lookup, a name and a type.
     */
    private static MethodType bootstrapType() {
        return MethodType.methodType(CallSite.class,
                new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    /**
     * Every string site is called with an int key and a long hash and must return a String.
     */
    private static MethodType stringSiteType() {
        return MethodType.methodType(String.class, new Class<?>[]{int.class, long.class});
    }

    /**
     * Same linking pattern as stringSite0, cached in cell 2.
     */
    private static String stringSite1(int mutKey, long mutHash) {
        CallSiteCell mutCell = CallSiteCell.cells.get(2);
        while(mutCell == null) {
            try {
                mutCell = CallSiteCell.store(2, CallSiteCell.makeCallSite(bootstrapHandle(),
                        MethodHandles.lookup(), "", stringSiteType()), null);
            } catch(LinkageError mutE) {
                mutCell = CallSiteCell.store(2, null, mutE);
            }
        }
        try {
            return (String)((CallSite)mutCell.get()).getTarget().invokeExact(mutKey, mutHash);
        } catch(Throwable mutE) { throw CallSiteCell.rethrowLinkage(mutE); }
    }

    /**
     * Same pattern, cached in cell 3 and used once by init to open the settings store.
     */
    private static String stringSite2(int mutKey, long mutHash) {
        CallSiteCell mutCell = CallSiteCell.cells.get(3);
        while(mutCell == null) {
            try {
                mutCell = CallSiteCell.store(3, CallSiteCell.makeCallSite(bootstrapHandle(),
                        MethodHandles.lookup(), "", stringSiteType()), null);
            } catch(LinkageError mutE) {
                mutCell = CallSiteCell.store(3, null, mutE);
            }
        }
        try {
            return (String)((CallSite)mutCell.get()).getTarget().invokeExact(mutKey, mutHash);
        } catch(Throwable mutE) { throw CallSiteCell.rethrowLinkage(mutE); }
    }

    /**
     * Same pattern, cached in cell 4; init uses it for the title's settings key.
     */
    private static String stringSite3(int mutKey, long mutHash) {
        CallSiteCell mutCell = CallSiteCell.cells.get(4);
        while(mutCell == null) {
            try {
                mutCell = CallSiteCell.store(4, CallSiteCell.makeCallSite(bootstrapHandle(),
                        MethodHandles.lookup(), "", stringSiteType()), null);
            } catch(LinkageError mutE) {
                mutCell = CallSiteCell.store(4, null, mutE);
            }
        }
        try {
            return (String)((CallSite)mutCell.get()).getTarget().invokeExact(mutKey, mutHash);
        } catch(Throwable mutE) { throw CallSiteCell.rethrowLinkage(mutE); }
    }

    /**
     * Same pattern, cached in cell 5; it supplies the title's default when nothing is stored.
     */
    private static String stringSite4(int mutKey, long mutHash) {
        CallSiteCell mutCell = CallSiteCell.cells.get(5);
        while(mutCell == null) {
            try {
                mutCell = CallSiteCell.store(5, CallSiteCell.makeCallSite(bootstrapHandle(),
                        MethodHandles.lookup(), "", stringSiteType()), null);
            } catch(LinkageError mutE) {
                mutCell = CallSiteCell.store(5, null, mutE);
            }
        }
        try {
            return (String)((CallSite)mutCell.get()).getTarget().invokeExact(mutKey, mutHash);
        } catch(Throwable mutE) { throw CallSiteCell.rethrowLinkage(mutE); }
    }

    /**
     * Same pattern, cached in cell 6; it supplies the key for the stored size.
     */
    private static String stringSite5(int mutKey, long mutHash) {
        CallSiteCell mutCell = CallSiteCell.cells.get(6);
        while(mutCell == null) {
            try {
                mutCell = CallSiteCell.store(6, CallSiteCell.makeCallSite(bootstrapHandle(),
                        MethodHandles.lookup(), "", stringSiteType()), null);
            } catch(LinkageError mutE) {
                mutCell = CallSiteCell.store(6, null, mutE);
            }
        }
        try {
            return (String)((CallSite)mutCell.get()).getTarget().invokeExact(mutKey, mutHash);
        } catch(Throwable mutE) { throw CallSiteCell.rethrowLinkage(mutE); }
    }

    /**
     * Same pattern, cached in cell 7; render calls it every frame, after the first call has linked
     * it.
     */
    private static String stringSite6(int mutKey, long mutHash) {
        CallSiteCell mutCell = CallSiteCell.cells.get(7);
        while(mutCell == null) {
            try {
                mutCell = CallSiteCell.store(7, CallSiteCell.makeCallSite(bootstrapHandle(),
                        MethodHandles.lookup(), "", stringSiteType()), null);
            } catch(LinkageError mutE) {
                mutCell = CallSiteCell.store(7, null, mutE);
            }
        }
        try {
            return (String)((CallSite)mutCell.get()).getTarget().invokeExact(mutKey, mutHash);
        } catch(Throwable mutE) { throw CallSiteCell.rethrowLinkage(mutE); }
    }

    /**
     * Same pattern, cached in cell 8, giving the label drawn before the size.
     */
    private static String stringSite7(int mutKey, long mutHash) {
        CallSiteCell mutCell = CallSiteCell.cells.get(8);
        while(mutCell == null) {
            try {
                mutCell = CallSiteCell.store(8, CallSiteCell.makeCallSite(bootstrapHandle(),
                        MethodHandles.lookup(), "", stringSiteType()), null);
            } catch(LinkageError mutE) {
                mutCell = CallSiteCell.store(8, null, mutE);
            }
        }
        try {
            return (String)((CallSite)mutCell.get()).getTarget().invokeExact(mutKey, mutHash);
        } catch(Throwable mutE) { throw CallSiteCell.rethrowLinkage(mutE); }
    }

    /**
     * Same pattern, cached in cell 10, since cell 9 belongs to the array bootstrap handle.
     */
    private static String stringSite8(int mutKey, long mutHash) {
        CallSiteCell mutCell = CallSiteCell.cells.get(10);
        while(mutCell == null) {
            try {
                mutCell = CallSiteCell.store(10, CallSiteCell.makeCallSite(bootstrapHandle(),
                        MethodHandles.lookup(), "", stringSiteType()), null);
            } catch(LinkageError mutE) {
                mutCell = CallSiteCell.store(10, null, mutE);
            }
        }
        try {
            return (String)((CallSite)mutCell.get()).getTarget().invokeExact(mutKey, mutHash);
        } catch(Throwable mutE) { throw CallSiteCell.rethrowLinkage(mutE); }
    }

    /**
     * Same pattern, cached in cell 11; visit uses it when storing the size.
     */
    private static String stringSite9(int mutKey, long mutHash) {
        CallSiteCell mutCell = CallSiteCell.cells.get(11);
        while(mutCell == null) {
            try {
                mutCell = CallSiteCell.store(11, CallSiteCell.makeCallSite(bootstrapHandle(),
                        MethodHandles.lookup(), "", stringSiteType()), null);
            } catch(LinkageError mutE) {
                mutCell = CallSiteCell.store(11, null, mutE);
            }
        }
        try {
            return (String)((CallSite)mutCell.get()).getTarget().invokeExact(mutKey, mutHash);
        } catch(Throwable mutE) { throw CallSiteCell.rethrowLinkage(mutE); }
    }

    /**
     * Same pattern, cached in cell 12; visit calls it only after a save fails.
     */
    private static String stringSite10(int mutKey, long mutHash) {
        CallSiteCell mutCell = CallSiteCell.cells.get(12);
        while(mutCell == null) {
            try {
                mutCell = CallSiteCell.store(12, CallSiteCell.makeCallSite(bootstrapHandle(),
                        MethodHandles.lookup(), "", stringSiteType()), null);
            } catch(LinkageError mutE) {
                mutCell = CallSiteCell.store(12, null, mutE);
            }
        }
        try {
            return (String)((CallSite)mutCell.get()).getTarget().invokeExact(mutKey, mutHash);
        } catch(Throwable mutE) { throw CallSiteCell.rethrowLinkage(mutE); }
    }
}
