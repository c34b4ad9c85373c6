/*
 * Loads one board image, cuts it into nine equal tiles, gives chosen corners of each tile the same
 * colour values and draws the tiles as a 3x3 grid on each render. The image path comes from
 * decodeString, which builds a call site once and caches it in a CallLinkage cell. The remaining
 * static methods turn keys into classes, fields, methods and method handles. decodeIndex decodes a
 * descriptor slot, the resolve methods parse it and search class hierarchies, and createHandle and
 * invokeBootstrap turn the result into a call site target. memberCache and memberNames are shared
 * by every resolver, and initTables must fill them before the first decode.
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
 * Cuts one image into a 3x3 grid of tiles, colours the corners of each tile
 * that face the middle of the grid and draws the tiles.
 */
public class PuzzleGame extends BaseScene {

    /**
     * The full image; every tile is a sub-image of it taken in init.
     */
    private Sprite board;
    /**
     * Row-major: the tile in column c and row r is at index c + r * 3, and render reads the array
     * with the same formula.
     */
    private Sprite[] tiles;

    /**
     * Integer division by 3 drops any remainder, so a 301-pixel-wide board gives 100-pixel tiles
     * and its last pixel column is never drawn.
     */
    private int tileWidth;
    private int tileHeight;

    // Resolved classes, fields and methods, or their still encoded descriptors.
    private static final Object[] memberCache = new Object[5];
    // Decoded descriptors, filled by decodeIndex.
    private static final String[] memberNames = new String[5];

    public PuzzleGame() {
        super(Strings.get(3614));
    }

    static{
      // Runs initTables when the class loads, so memberCache holds its entries before any resolver
      // reads them.
      initTables();
    }

    /**
     * A FlaggedException from building or starting the window is printed and not rethrown, so main
     * then returns normally.
     */
    public static void main(String[] args) {
        try {
            GameWindow2 game = new GameWindow2(new PuzzleGame());
            game.setDisplayMode(800, 600, false);
            game.start();
        } catch (FlaggedException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void init(GameContext game) throws FlaggedException {
        // On its first call decodeString links its call site, so a failure to link shows up here
        // as a LinkageError and not as a FlaggedException.
        board = new Sprite(decodeString(3615, 303085747808322L));

        tileWidth = board.getWidth() / 3;
        tileHeight = board.getHeight() / 3;

        tiles = new Sprite[9];

        // Tile k starts at x = (k % 3) * tileWidth and y = (k / 3) * tileHeight; for example
        // tiles[5] starts at (2 * tileWidth, tileHeight).
        tiles[0] = board.subImage(0, 0, tileWidth, tileHeight);
        tiles[1] = board.subImage(tileWidth, 0, tileWidth, tileHeight);
        tiles[2] = board.subImage(tileWidth * 2, 0, tileWidth, tileHeight);

        tiles[3] = board.subImage(0, tileHeight, tileWidth, tileHeight);
        tiles[4] = board.subImage(tileWidth, tileHeight, tileWidth, tileHeight);
        tiles[5] = board.subImage(tileWidth * 2, tileHeight, tileWidth, tileHeight);

        tiles[6] = board.subImage(0, tileHeight * 2, tileWidth, tileHeight);
        tiles[7] = board.subImage(tileWidth, tileHeight * 2, tileWidth, tileHeight);
        tiles[8] = board.subImage(tileWidth * 2, tileHeight * 2, tileWidth, tileHeight);

        // Every call passes the same four colour values and only the corner index changes. The
        // middle tile gets indices 0 to 3, the four edge-middle tiles get two each and the four
        // corner tiles get one each. Which corner each index means is up to Sprite.
        tiles[0].setCornerColor(2, 0.0f, 1.0f, 1.0f, 1.0f);

        tiles[1].setCornerColor(3, 0.0f, 1.0f, 1.0f, 1.0f);
        tiles[1].setCornerColor(2, 0.0f, 1.0f, 1.0f, 1.0f);

        tiles[2].setCornerColor(3, 0.0f, 1.0f, 1.0f, 1.0f);

        tiles[3].setCornerColor(1, 0.0f, 1.0f, 1.0f, 1.0f);
        tiles[3].setCornerColor(2, 0.0f, 1.0f, 1.0f, 1.0f);

        tiles[4].setCornerColor(1, 0.0f, 1.0f, 1.0f, 1.0f);
        tiles[4].setCornerColor(0, 0.0f, 1.0f, 1.0f, 1.0f);
        tiles[4].setCornerColor(3, 0.0f, 1.0f, 1.0f, 1.0f);
        tiles[4].setCornerColor(2, 0.0f, 1.0f, 1.0f, 1.0f);

        tiles[5].setCornerColor(0, 0.0f, 1.0f, 1.0f, 1.0f);
        tiles[5].setCornerColor(3, 0.0f, 1.0f, 1.0f, 1.0f);

        tiles[6].setCornerColor(1, 0.0f, 1.0f, 1.0f, 1.0f);

        tiles[7].setCornerColor(1, 0.0f, 1.0f, 1.0f, 1.0f);
        tiles[7].setCornerColor(0, 0.0f, 1.0f, 1.0f, 1.0f);

        tiles[8].setCornerColor(0, 0.0f, 1.0f, 1.0f, 1.0f);
    }

    /**
     * Draws the nine tiles as a 3x3 grid starting at (100, 100).
     */
    @Override
    public void render(GameContext game, Graphics g) {
        // x is the column and y the row, so x = 2, y = 1 draws tiles[5] at (100 + 2 * tileWidth,
        // 100 + tileHeight). The step equals the tile size, so the tiles meet with no gap.
        for (int x = 0; x < 3; x++) {
            for (int y = 0; y < 3; y++) {
                tiles[x + y * 3].draw(100 + x * tileWidth, 100 + y * tileHeight);
            }
        }
    }

    /**
     * Empty, so nothing in the scene changes between frames.
     */
    @Override
    public void update(GameContext game, int deltaTime) throws FlaggedException {
    }

    // Decodes the descriptor slot named by the key's upper bits into memberNames and returns the slot.
    private static int decodeIndex(long response) {
        int i;
        // Bits 46 and up give the slot. They must come to 0 to 4 or the array access throws.
        int index = (int) (response >>> 46);
        // Once a slot has been decoded it is returned at once, so each slot is decoded at most
        // once.
        if (memberNames[index] != null) {
            return index;
        }
        // Only a String entry still needs decoding; a slot that already holds a Class, Field or
        // Method is returned as it is.
        Object resolved = memberCache[index];
        if (resolved instanceof String) {
        }
        else {
            return index;
        }
        // The six bits 42 to 47 select a start offset from this table. The 64 values map one to
        // one, and value 63 falls to the default.
        switch ((int) (response >>> 42 & 0x3FL)) {
            case 0:
                i = 55;
                break;
            case 1:
                i = 40;
                break;
            case 2:
                i = 21;
                break;
            case 3:
                i = 29;
                break;
            case 4:
                i = 11;
                break;
            case 5:
                i = 33;
                break;
            case 6:
                i = 26;
                break;
            case 7:
                i = 31;
                break;
            case 8:
                i = 4;
                break;
            case 9:
                i = 10;
                break;
            case 10:
                i = 30;
                break;
            case 11:
                i = 32;
                break;
            case 12:
                i = 14;
                break;
            case 13:
                i = 60;
                break;
            case 14:
                i = 2;
                break;
            case 15:
                i = 47;
                break;
            case 16:
                i = 7;
                break;
            case 17:
                i = 27;
                break;
            case 18:
                i = 41;
                break;
            case 19:
                i = 15;
                break;
            case 20:
                i = 0;
                break;
            case 21:
                i = 25;
                break;
            case 22:
                i = 9;
                break;
            case 23:
                i = 50;
                break;
            case 24:
                i = 3;
                break;
            case 25:
                i = 63;
                break;
            case 26:
                i = 22;
                break;
            case 27:
                i = 51;
                break;
            case 28:
                i = 17;
                break;
            case 29:
                i = 61;
                break;
            case 30:
                i = 23;
                break;
            case 31:
                i = 39;
                break;
            case 32:
                i = 6;
                break;
            case 33:
                i = 52;
                break;
            case 34:
                i = 35;
                break;
            case 35:
                i = 44;
                break;
            case 36:
                i = 12;
                break;
            case 37:
                i = 57;
                break;
            case 38:
                i = 43;
                break;
            case 39:
                i = 37;
                break;
            case 40:
                i = 58;
                break;
            case 41:
                i = 18;
                break;
            case 42:
                i = 54;
                break;
            case 43:
                i = 36;
                break;
            case 44:
                i = 1;
                break;
            case 45:
                i = 28;
                break;
            case 46:
                i = 16;
                break;
            case 47:
                i = 24;
                break;
            case 48:
                i = 42;
                break;
            case 49:
                i = 62;
                break;
            case 50:
                i = 56;
                break;
            case 51:
                i = 20;
                break;
            case 52:
                i = 53;
                break;
            case 53:
                i = 59;
                break;
            case 54:
                i = 46;
                break;
            case 55:
                i = 38;
                break;
            case 56:
                i = 5;
                break;
            case 57:
                i = 34;
                break;
            case 58:
                i = 13;
                break;
            case 59:
                i = 45;
                break;
            case 60:
                i = 19;
                break;
            case 61:
                i = 48;
                break;
            case 62:
                i = 8;
                break;
            default:
                i = 49;
        }
        // Bits 0 to 41 hold six 7-bit groups, and group j sits at shift 7 * (5 - j). Each group
        // minus the start offset is wrapped into 0..127. For example, a group of 3 with an offset
        // of 10 gives -7 + 128 = 121.
        int sampleStart = i;
        int[] pad = new int[6];
        for (int j = 0; j < 6; ++j) {
            int s = (int) (response >>> 7 * (5 - j) & 0x7FL) - sampleStart;
            if (s < 0) {
                s += 128;
            }
            pad[j] = s;
        }
        // The pad is used in turn over the characters. The first zero pad entry stops the loop,
        // and every character from there on stays as it was; if pad[2] is 0, only characters 0 and
        // 1 change.
        char[] chars = ((String) resolved).toCharArray();
        for (int j = 0; j < chars.length; ++j) {
            int p = pad[j % pad.length];
            if (p == 0) break;
            chars[j] = (char) (chars[j] ^ p);
        }
        // Only the decoded text is stored here; memberCache keeps the encoded String until a
        // resolver replaces it with the resolved object.
        memberNames[index] = new String(chars);
        return index;
    }

    /**
     * Looks only at the fields the class itself declares, of any access. The name must be equal
     * and the type must be the very same Class object. Returns null if nothing matches.
     */
    private static Field findDeclaredField(Class<?> owner, String name, Class<?> fieldType) {
        for (Field f : owner.getDeclaredFields()) {
            {
                if (f.getName().equals(name) && f.getType() == fieldType) {
                    return f;
                }
            }
        }
        return null;
    }

    // Descriptor layout: owner key, name and field type key, separated by '\b'.
    private static Field resolveField(long response) {
        Field field;
        // decodeIndex must run first so that memberNames[index] holds the decoded descriptor that
        // is parsed below.
        int index = PuzzleGame.decodeIndex(response);
        Object meta = memberCache[index];
        if (meta instanceof String) {
	        String desc = memberNames[index];
	        // Splits on char 8. With "1a\bfoo\bz" the owner key is parseLong("1a", 36) = 46, the
	        // name is foo and the type key is 35. Both keys are resolved again through
	        // resolveClass.
	        int first = desc.indexOf(8);
	        long owner = Long.parseLong(desc.substring(0, first), 36);
	        int second = desc.indexOf(8, ++first);
	        String name = desc.substring(first, second);
	        long type = Long.parseLong(desc.substring(second + 1), 36);
	        Class<?> clazz = PuzzleGame.resolveClass(owner);
	        field = null;
	        // On a miss, searches the interfaces of the current class and their super-interfaces
	        // depth first, then moves to the superclass. At Object the search stops. When there is
	        // no superclass, the class for the fixed key becomes the next one searched.
	        while ((field = PuzzleGame.findDeclaredField(clazz, name, PuzzleGame.resolveClass(type))) == null) {
	            Class<?>[] ifaces;
	            if ((ifaces = clazz.getInterfaces()) != null) {
	                for (int i = 0; i < ifaces.length; ++i) {
	                    if ((field = findFieldInHierarchy(ifaces[i], name, PuzzleGame.resolveClass(type))) == null) continue;
	                    memberCache[index] = field;
	                    return field;
	                }
	            }
	            if (clazz.getName().equals("java.lang.Object")) break;
	            if ((clazz = clazz.getSuperclass()) != null) continue;
	            clazz = PuzzleGame.resolveClass(258900565890120L);
	        }
	        // Names the owner, the field type and the field name, and throws unchecked.
	        if (field == null) {
	            StringBuffer sb = new StringBuffer();
	            sb.append("NoSuchFieldException in ").append(PuzzleGame.resolveClass(owner).getName()).append(' ').append(PuzzleGame.resolveClass(type).getName()).append(' ').append(name);
	            throw new RuntimeException(sb.toString());
	        }
        }
        else {
            field = (Field)meta;
        }
        // Caching the Field means later calls with this key skip parsing and searching.
        memberCache[index] = field;
        return field;
    }

    /**
     * Checks the declared fields first, then recurses into each interface in order, and returns
     * the first match.
     */
    private static Field findFieldInHierarchy(Class<?> clazz, String name, Class<?> type) {
        Class<?>[] ifaces;
        Field field = findDeclaredField(clazz, name, type);
        if (field != null) {
            return field;
        }
        if ((ifaces = clazz.getInterfaces()) != null) {
            for (int i = 0; i < ifaces.length; ++i) {
                Field f;
                if ((f = findFieldInHierarchy(ifaces[i], name, type)) == null) continue;
                return f;
            }
        }
        return null;
    }

    private static Class<?> resolveClass(long response) {
        Class<?> result;
        // For slot 1, initTables has already set both arrays, so decodeIndex returns at once and
        // this returns the int class without calling Class.forName.
        int index = PuzzleGame.decodeIndex(response);
        Object meta = memberCache[index];
        try {
            if (meta instanceof String) {
                // The decoded name is loaded with Class.forName and cached, so it is loaded once
                // per slot.
                result = Class.forName(memberNames[index]);
                memberCache[index] = result;
                return result;
            }
        }
        catch (Exception e) {
            // Only the exception's text is kept; the original exception is not attached as the
            // cause.
            throw new RuntimeException(e.toString());
        }
        result = (Class)meta;
        return result;
    }

    /**
     * Same order as findFieldInHierarchy: declared methods first, then each interface in turn.
     */
    private static Method findMethodInHierarchy(Class<?> clazz, String name, Class<?> returnType, int count, Class<?>[] params) {
        Class<?>[] ifaces;
        Method method = findDeclaredMethod(clazz, name, returnType, count, params);
        if (method != null) {
            return method;
        }
        if ((ifaces = clazz.getInterfaces()) != null) {
            for (int i = 0; i < ifaces.length; ++i) {
                Method m;
                if ((m = findMethodInHierarchy(ifaces[i], name, returnType, count, params)) == null) continue;
                return m;
            }
        }
        return null;
    }

    // Descriptor layout: owner key, name, parameter type keys and return type key, each followed by '\b'.
    private static Method resolveMethod(long response) {
        int index = PuzzleGame.decodeIndex(response);
        Object meta = memberCache[index];
        if (meta instanceof String) {
	        String desc = memberNames[index];
	        int first = desc.indexOf(8);
	        Class<?> owner = PuzzleGame.resolveClass(Long.parseLong(desc.substring(0, first), 36));
	        int second = desc.indexOf(8, ++first);
	        String name = desc.substring(first, second);
	        // Counts the separators after the name. With "k\bm\bA\bB\b" the count is 2, giving one
	        // parameter A and return type B. Every key needs a trailing char 8, or indexOf on the
	        // last key returns -1 and substring throws.
	        int count = -1;
	        int pos = second;
	        do {
	            ++count;
	            ++pos;
	        } while ((pos = desc.indexOf(8, pos)) > -1);
	        Class<?>[] params = new Class[count - 1];
	        int idx = count;
	        Class<?> result = null;
	        int argStart = second + 1;
	        // Every key goes through result, so after the loop result holds the last key, the
	        // return type, while the keys before it fill params.
	        for (int i = 0; i < idx; ++i) {
	            int argEnd = desc.indexOf(8, argStart);
	            long type = Long.parseLong(desc.substring(argStart, argEnd), 36);
	            result = PuzzleGame.resolveClass(type);
	            if (i < count - 1) {
	                params[i] = result;
	            }
	            argStart = argEnd + 1;
	        }
	        Method method = null;
	        Class<?> clazz = owner;
	        // The first pass checks only the methods declared along the superclass chain. When
	        // there is no superclass, the class for the fixed key is resolved but the pass ends.
	        while ((method = PuzzleGame.findDeclaredMethod(clazz, name, result, count - 1, params)) == null) {
	            if (clazz.getName().equals("java.lang.Object")) break;
	            if ((clazz = clazz.getSuperclass()) == null) {
	                PuzzleGame.resolveClass(258900565890120L);
	                break;
	            }
	        }
	        // The second pass starts again at the owner and searches the interfaces of each class
	        // in the chain. It moves the same way as the loop in resolveField.
	        if (method == null) {
	            clazz = owner;
	            while (true) {
	                Class<?>[] ifaces;
	                if ((ifaces = clazz.getInterfaces()) != null) {
	                    for (int i = 0; i < ifaces.length; ++i) {
	                        if ((method = PuzzleGame.findMethodInHierarchy(ifaces[i], name, result, count - 1, params)) == null) continue;
	                        memberCache[index] = method;
	                        return method;
	                    }
	                }
	                if (clazz.getName().equals("java.lang.Object")) break;
	                if ((clazz = clazz.getSuperclass()) != null) continue;
	                clazz = PuzzleGame.resolveClass(258900565890120L);
	            }
	            // Lists the owner, return type, name and parameter types in the message, then
	            // throws unchecked.
	            StringBuffer sb = new StringBuffer();
	            sb.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(result.getName()).append(' ').append(name).append('(');
	            for (int i = 0; i < count - 1; ++i) {
	                sb.append(params[i].getName());
	                if (i + 1 >= count - 1) continue;
	                sb.append(", ");
	            }
	            sb.append(')');
	            throw new RuntimeException(sb.toString());
	        }
	        memberCache[index] = method;
	        return method;
        }
        return (Method)meta;
    }

    // The first character of desc selects the kind of handle: field getter/setter, static or not, or a method.
    private static MethodHandle createHandle(MethodHandles.Lookup lookup, MutableCallSite callSite, String desc, MethodType type, long response) {
        // Four character codes select a field handle: instance getter, instance setter, static
        // getter or static setter. Among the other codes, two select virtual and static methods,
        // and any other code gives findSpecial with the owner as the caller.
        char id = desc.charAt(0);
        Field field = null;
        Method method = null;
        MethodHandle handle = null;
        try {
            Class<?> owner;
            if (id == 'V' || id == '\u00f2' || id == '\u00ed' || id == '\u00e6') {
                field = PuzzleGame.resolveField(response);
                owner = field.getDeclaringClass();
                String name = field.getName();
                Class<?> fieldType = field.getType();
                if (id == 'V') {
                    handle = lookup.findGetter(owner, name, fieldType);
                } else if (id == '\u00f2') {
                    handle = lookup.findSetter(owner, name, fieldType);
                } else if (id == '\u00ed') {
                    handle = lookup.findStaticGetter(owner, name, fieldType);
                } else {
                    handle = lookup.findStaticSetter(owner, name, fieldType);
                }
            } else {
                method = PuzzleGame.resolveMethod(response);
                owner = method.getDeclaringClass();
                String name = method.getName();
                MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (id == '\u00d1') {
                    handle = lookup.findVirtual(owner, name, methodType);
                } else if (id == '\u00cb') {
                    handle = lookup.findStatic(owner, name, methodType);
                } else {
                    handle = lookup.findSpecial(owner, name, methodType, owner);
                }
            }
            // Adds an ignored long as the last parameter so the handle matches the call site type,
            // whose last argument is the key. A virtual handle (Owner, int)String with call type
            // (Owner, int, long) gets the long dropped at position 2.
            int ph = type.parameterCount() - 1;
            return MethodHandles.dropArguments((MethodHandle)handle, ph, new Class[]{Long.TYPE});
        }
        catch (Exception e) {
            // The message names the exception class and the member being linked, or " null " if
            // the failure came before either was resolved.
            StringBuilder sb = new StringBuilder();
            sb.append(e.getClass().getName()).append(" : ").append(field != null ? ((Object)field).toString() : (method != null ? ((Object)method).toString() : " null ")).append(" : ").append(e.toString());
            throw new RuntimeException(sb.toString());
        }
    }

    private static Object invokeBootstrap(MethodHandles.Lookup lookup, MutableCallSite callSite, String desc, MethodType type, Object[] args) {
        try {
            // The key is the last call argument and must be a Long.
            Object handle = PuzzleGame.createHandle(lookup, callSite, desc, type, (Long)args[args.length - 1]);
            // Sets the site's target to the linked handle, so later calls on this site go straight
            // to the member and skip linking.
            callSite.setTarget((MethodHandle)MethodHandles.explicitCastArguments((MethodHandle)((MethodHandle)handle), (MethodType)type));
            // This first call is still made through the linker, so the handle is invoked with the
            // current arguments spread from the array.
            return ((MethodHandle)handle).asSpreader(Object[].class, (int)args.length).invoke(args);
        }
        catch (Throwable throwable) {
            throw PuzzleGame.sneakyThrow(throwable);
        }
    }

    /**
     * Matches by name, identical return type and exact parameter Class objects, in order. A
     * matching name with a different parameter count is skipped.
     */
    private static Method findDeclaredMethod(Class<?> clazz, String name, Class<?> returnType, int count, Class<?>[] params) {
        for (Method m : clazz.getDeclaredMethods()) {
            {
                if (!m.getName().equals(name) || m.getReturnType() != returnType) continue;
                Class<?>[] types = m.getParameterTypes();
                if (types.length != count) continue;
                boolean match = true;
                for (int i = 0; i < count; ++i) {
                    if (types[i] == params[i]) continue;
                    match = false;
                    break;
                }
                if (!match) continue;
                return m;
            }
        }
        return null;
    }

    private static CallSite bootstrap(MethodHandles.Lookup lookup, String desc, MethodType type) {
        // The site starts with a linking target. Every call argument is collected into an Object[]
        // and passed after lookup, callSite, desc and type to the handle from bootstrapHandle0,
        // whose type matches invokeBootstrap.
        MutableCallSite callSite = new MutableCallSite(type);
        try {
            MethodHandle bootstrap = PuzzleGame.bootstrapHandle0().asCollector(Object[].class, type.parameterCount());
            MethodHandle invoker = MethodHandles.insertArguments(bootstrap, 0, new Object[]{lookup, callSite, desc, type});
            callSite.setTarget(MethodHandles.explicitCastArguments(invoker, type));
        }
        catch (Exception e) {
            throw new RuntimeException(new StringBuilder().append("").append(" : ").append(desc).append(" : ").append(type.toString()).toString(), e);
        }
        return callSite;
    }

    private static void initTables() {
        // The other slots start as Strings, which decodeIndex treats as still encoded. Slot 1 is
        // ready: both its arrays are set.
        memberCache[0] = "";
        memberCache[1] = Integer.TYPE;
        memberNames[1] = "java/lang/Integer";
        memberCache[2] = "";
        memberCache[3] = "";
        memberCache[4] = "";
    }

    /**
     * The unchecked cast to the type variable lets any Throwable, checked or not, leave without
     * being declared. The return type lets callers write throw before the call.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    private static MethodHandle bootstrapHandle0() {
        // Cell 0 is filled once. A failed lookup is stored as a LinkageError, so every later call
        // throws that same error and does not retry.
        CallLinkage cached = CallLinkage.cells.get(0);
        if (cached == null) {
            try {
                MethodHandle resolvedHandle = MethodHandles.lookup().findStatic(PuzzleGame.class, "", PuzzleGame.bootstrapType0());
                cached = CallLinkage.keep(0, resolvedHandle, null);
            }
            catch (ReflectiveOperationException error) {
                cached = CallLinkage.keep(0, null, CallLinkage.failure(error));
            }
            catch (LinkageError error) {
                cached = CallLinkage.keep(0, null, error);
            }
        }
        return (MethodHandle)cached.get();
    }

    private static MethodType bootstrapType0() {
            // The type is (Lookup, MutableCallSite, String, MethodType, Object[])Object, the same
            // shape as invokeBootstrap.
            Class<?>[] p = new Class<?>[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
            return MethodType.methodType(Object.class, p);
    }

    private static String decodeString(int holder, long encoded) {
        // Cell 1 holds the CallSite made by running the handle from bootstrapHandle1 with type
        // (int, long)String.
        CallLinkage cached = CallLinkage.cells.get(1);
        if (cached == null) {
            try {
                cached = CallLinkage.keep(1, CallLinkage.site(PuzzleGame.bootstrapHandle1(), MethodHandles.lookup(), "", PuzzleGame.targetType2()), null);
            }
            catch (LinkageError error) {
                cached = CallLinkage.keep(1, null, error);
            }
        }
        CallSite site = (CallSite)cached.get();
        try {
            // invokeExact needs the exact static types, so the int and long arguments and the
            // String cast must match targetType2.
            return (String) site.getTarget().invokeExact(holder, encoded);
        }
        catch (Throwable error) {
            throw CallLinkage.<RuntimeException>pass(error);
        }
    }

    private static MethodHandle bootstrapHandle1() {
        // Cell 2 is handled like cell 0. Its type, (Lookup, String, MethodType)CallSite, is the
        // shape CallLinkage.site expects of a bootstrap handle.
        CallLinkage cached = CallLinkage.cells.get(2);
        if (cached == null) {
            try {
                MethodHandle resolvedHandle = MethodHandles.lookup().findStatic(PuzzleGame.class, "", PuzzleGame.bootstrapType1());
                cached = CallLinkage.keep(2, resolvedHandle, null);
            }
            catch (ReflectiveOperationException error) {
                cached = CallLinkage.keep(2, null, CallLinkage.failure(error));
            }
            catch (LinkageError error) {
                cached = CallLinkage.keep(2, null, error);
            }
        }
        return (MethodHandle)cached.get();
    }

    private static MethodType bootstrapType1() {
            Class<?>[] p = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
            return MethodType.methodType(CallSite.class, p);
    }

    private static MethodType targetType2() {
            Class<?>[] p = new Class<?>[]{Integer.TYPE, Long.TYPE};
            return MethodType.methodType(String.class, p);
    }

    private static final class CallLinkage {
        /**
         * Each cell is set at most once and holds either a value or the LinkageError to throw for
         * it.
         */
        static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray(3);
        final Object value;
        final LinkageError error;

        CallLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallLinkage keep(int index, Object value, LinkageError error) {
            // compareAndSet lets only the first writer win a race, so the result read back may be
            // another thread's entry.
            cells.compareAndSet(index, null, new CallLinkage(value, error));
            return cells.get(index);
        }

        Object get() {
            if (this.error != null) {
                // A stored failure is thrown again on every read.
                throw this.error;
            }
            return this.value;
        }

        static Object site(MethodHandle bootstrap, Object ... args) {
            try {
                // args[2] must be the MethodType the site's target has to match exactly. A result
                // that is not a CallSite, or the wrong type, is rejected. Errors pass through
                // unchanged and anything else is wrapped in BootstrapMethodError.
                Object created = bootstrap.invokeWithArguments(args);
                if (!(created instanceof CallSite)) {
                    throw new ClassCastException();
                }
                MethodType annotation = (MethodType)args[2];
                MethodType actual = ((CallSite)created).getTarget().type();
                if (!actual.equals(annotation)) {
                    throw new WrongMethodTypeException();
                }
                return created;
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable cause) {
                throw new BootstrapMethodError(cause);
            }
        }

        static Object constant(MethodHandle bootstrap, Object ... args) {
            try {
                MethodType type = bootstrap.type();
                // The handle must take at least two parameters, the first a Lookup. The identity
                // step converts the raw result to the class in args[2] and throws if it does not
                // fit.
                if (type.parameterCount() < 2 || type.parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                Object raw = bootstrap.invokeWithArguments(args);
                Object result = MethodHandles.identity((Class)args[2]).invoke(raw);
                return result;
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable cause) {
                throw new BootstrapMethodError(cause);
            }
        }

        static LinkageError failure(ReflectiveOperationException cause) {
            // Reuses a LinkageError cause as it stands. Otherwise the error follows the exception:
            // IllegalAccessError, NoSuchMethodError or NoSuchFieldError, else
            // IncompatibleClassChangeError. Its cause is set to the underlying cause, or to the
            // exception if there is none.
            if (cause.getCause() instanceof LinkageError) {
                return (LinkageError)cause.getCause();
            }
            LinkageError result = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException) {
                result = new IllegalAccessError(cause.getMessage());
            }
            if (cause instanceof NoSuchMethodException) {
                result = new NoSuchMethodError(cause.getMessage());
            }
            if (cause instanceof NoSuchFieldException) {
                result = new NoSuchFieldError(cause.getMessage());
            }
            result.initCause(cause.getCause() == null ? cause : cause.getCause());
            return result;
        }

        /**
         * Same unchecked rethrow as sneakyThrow, for use inside this class.
         */
        static <T extends Throwable> RuntimeException pass(Throwable error) throws T {
            throw (T) error;
        }
    }
}
