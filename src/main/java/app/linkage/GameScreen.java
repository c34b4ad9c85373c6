package app.linkage;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteOrder;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class GameScreen extends BaseScene {

	private PixelBuffer primaryGrid;
	private PixelBuffer secondaryGrid;
	private Sprite primaryImage;
	private Sprite secondaryImage;
	private String byteOrderName;

	public GameScreen() {
		super(Strings.get(5197));
	}

	@Override
	public void render(GameContext ctx, Graphics g) throws FlaggedException {
		g.setColor(Color2.TEXT_COLOR);
		g.drawString(byteOrderCaption(5198, 351675904761699L) + byteOrderName, 10.0F, 100.0F);
		g.drawString(primaryCaption(5199, 351675904761699L), 10.0F, 200.0F);
		g.drawImage(primaryImage, 10.0F, 220.0F);
		g.drawString(secondaryCaption(5200, 351675904761699L), 410.0F, 200.0F);
		g.drawImage(secondaryImage, 410.0F, 220.0F);
	}

	@Override
	public void update(GameContext ctx, int tick) throws FlaggedException {
	}

	@Override
	public void init(GameContext ctx) throws FlaggedException {
		if (ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN) {
			byteOrderName = bigEndianName(5201, 351675904761699L);
		} else if (ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN) {
			byteOrderName = littleEndianName(5202, 351675904761699L);
		} else {
			byteOrderName = unknownOrderName(5203, 351675904761699L);
		}

		primaryGrid = new PixelBuffer(100, 100);
		fillGrid(primaryGrid, Color2.PRIMARY_FILL, 100, 100);

		secondaryGrid = new PixelBuffer(100, 100);
		fillGrid(secondaryGrid, Color2.SECONDARY_FILL, 100, 100);

		primaryImage = primaryGrid.createDefaultView();
		secondaryImage = secondaryGrid.createDefaultView();
	}

	public static void main(String[] args) {
		try {
			GameWindow2 mw = new GameWindow2(new GameScreen());
			mw.setDisplayMode(800, 600, false);
			mw.start();
		} catch (FlaggedException e) {
			e.printStackTrace();
		}
	}

	private void fillGrid(PixelBuffer p, Color2 c, int gridWidth, int gridHeight) {
		for (int row = 0; row < gridWidth; row++) {
			for (int column = 0; column < gridHeight; column++) {
				p.setPixel(row, column, c.getRed(), c.getGreen(), c.getBlue(), c.getAlpha());
			}
		}
	}

    private static final Object[] resolvedMembers = new Object[5];
    private static final String[] decodedNames = new String[5];

    private static final Field resolveField(final long key) {
        final int index = decodeName(key);
        final Object keyGet0 = resolvedMembers[index];
        if (!(keyGet0 instanceof String)) {
            return (Field)keyGet0;
        }
        final String keyStr = GameScreen.decodedNames[index];
        final int keySplit0 = keyStr.indexOf(8);
        final Class keyRet = resolveClass(Long.parseLong(keyStr.substring(0, keySplit0), 36));
        final int keySplit2 = keyStr.indexOf(8, keySplit0 + 1);
        final String keyName = keyStr.substring(keySplit0 + 1, keySplit2);
        final Class keyClass = resolveClass(Long.parseLong(keyStr.substring(keySplit2 + 1), 36));
        Class searchClass = keyRet;
        while (true) {
            final Field keyGet = findDeclaredField(searchClass, keyName, keyClass);
            if (keyGet != null) {
                resolvedMembers[index] = keyGet;
                return keyGet;
            }
            final Class[] superInterface = searchClass.getInterfaces();
            if (superInterface != null) {
                for (int i = 0; i < superInterface.length; ++i) {
                    final Field superKeyGet = findField(superInterface[i], keyName, keyClass);
                    if (superKeyGet != null) {
                        resolvedMembers[index] = superKeyGet;
                        return superKeyGet;
                    }
                }
            }
            if (searchClass.getName().equals("java.lang.Object")) {
                break;
            }
            searchClass = searchClass.getSuperclass();
            if (searchClass == null) {
                searchClass = resolveClass(277655226067897L);
            }
        }
        final StringBuffer exStr = new StringBuffer();
        exStr.append("NoSuchFieldException in ").append(keyRet.getName()).append(' ');
        exStr.append(keyClass.getName()).append(' ').append(keyName);
        throw new RuntimeException(exStr.toString());
    }

    private static final Class resolveClass(final long key) {
        Class classGet0 = null;
        final int index = decodeName(key);
        final Object keyClassGet0 = resolvedMembers[index];
        try {
            if (keyClassGet0 instanceof String) {
                classGet0 = Class.forName(GameScreen.decodedNames[index]);
                resolvedMembers[index] = classGet0;
                return classGet0;
            }
        }
        catch (Exception ex) {
            throw new RuntimeException(ex.toString());
        }
        return (Class)keyClassGet0;
    }

    private static final Method findMethod(final Class keyClass, final String search, final Class keyReturn, final int entity, final Class[] left) {
        final Method tempKeyGet0 = findDeclaredMethod(keyClass, search, keyReturn, entity, left);
        if (tempKeyGet0 != null) {
            return tempKeyGet0;
        }
        final Class[] tempSuperInterface = keyClass.getInterfaces();
        if (tempSuperInterface != null) {
            for (int tempSuperI = 0; tempSuperI < tempSuperInterface.length; ++tempSuperI) {
                final Method result = findMethod(tempSuperInterface[tempSuperI], search, keyReturn, entity, left);
                if (result != null) {
                    return result;
                }
            }
        }
        return null;
    }

    private static final Field findField(final Class keyClass, final String search, final Class keyReturn) {
        final Field tempKeyGet0 = findDeclaredField(keyClass, search, keyReturn);
        if (tempKeyGet0 != null) {
            return tempKeyGet0;
        }
        final Class[] tempSuperInterface = keyClass.getInterfaces();
        if (tempSuperInterface != null) {
            for (int tempSuperI = 0; tempSuperI < tempSuperInterface.length; ++tempSuperI) {
                final Field result = findField(tempSuperInterface[tempSuperI], search, keyReturn);
                if (result != null) {
                    return result;
                }
            }
        }
        return null;
    }

    private static final Method resolveMethod(final long key) {
        final int index = decodeName(key);
        final Object keyGet0 = resolvedMembers[index];
        if (!(keyGet0 instanceof String)) {
            return (Method)keyGet0;
        }
        final String keyStr = GameScreen.decodedNames[index];
        final int keySplit0 = keyStr.indexOf(8);
        final Class keyClass = resolveClass(Long.parseLong(keyStr.substring(0, keySplit0), 36));
        final int keySplit2 = keyStr.indexOf(8, keySplit0 + 1);
        final String keyName = keyStr.substring(keySplit0 + 1, keySplit2);
        int keyI = -1;
        int keySplitI = keySplit2;
        do {
            ++keyI;
            ++keySplitI;
        } while ((keySplitI = keyStr.indexOf(8, keySplitI)) > -1);
        final int keyLen = keyI - 1;
        keySplitI = keySplit2 + 1;
        final Class[] keyTypes = new Class[keyLen];
        Class keyRet = null;
        for (int i = 0; i < keyI; ++i) {
            final int nextKeySplit = keyStr.indexOf(8, keySplitI);
            keyRet = resolveClass(Long.parseLong(keyStr.substring(keySplitI, nextKeySplit), 36));
            if (i < keyLen) {
                keyTypes[i] = keyRet;
            }
            keySplitI = nextKeySplit + 1;
        }
        Class searchClass = keyClass;
        Method tempKeyGet0 = null;
        while (true) {
            tempKeyGet0 = findDeclaredMethod(searchClass, keyName, keyRet, keyLen, keyTypes);
            if (tempKeyGet0 != null) {
                resolvedMembers[index] = tempKeyGet0;
                return tempKeyGet0;
            }
            if (searchClass.getName().equals("java.lang.Object")) {
                break;
            }
            searchClass = searchClass.getSuperclass();
            if (searchClass == null) {
                resolveClass(277655226067897L);
                break;
            }
        }
        searchClass = keyClass;
        while (true) {
            final Class[] superInterface = searchClass.getInterfaces();
            if (superInterface != null) {
                for (int j = 0; j < superInterface.length; ++j) {
                    final Method superKeyGet = findMethod(superInterface[j], keyName, keyRet, keyLen, keyTypes);
                    if (superKeyGet != null) {
                        resolvedMembers[index] = superKeyGet;
                        return superKeyGet;
                    }
                }
            }
            if (searchClass.getName().equals("java.lang.Object")) {
                break;
            }
            searchClass = searchClass.getSuperclass();
            if (searchClass == null) {
                searchClass = resolveClass(277655226067897L);
            }
        }
        final StringBuffer exStr = new StringBuffer();
        exStr.append("NoSuchMethodException in ").append(keyClass.getName());
        exStr.append(' ').append(keyRet.getName()).append(' ').append(keyName).append('(');
        for (int j = 0; j < keyLen; ++j) {
            exStr.append(keyTypes[j].getName());
            if (j + 1 < keyLen) {
                exStr.append(", ");
            }
        }
        exStr.append(')');
        throw new RuntimeException(exStr.toString());
    }

    private static CallSite bootstrap(final MethodHandles.Lookup caller, final String encodedStr, final MethodType mt) {
        final MutableCallSite cs = new MutableCallSite(mt);
        try {
            cs.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(invokeBootstrapHandle()
                    .asCollector(Object[].class, mt.parameterCount()), 0, caller, cs, encodedStr, mt), mt));
            return cs;
        }
        catch (Exception ex) {
            throw new RuntimeException(new StringBuilder().append("").append(" : ").append(encodedStr).append(" : ")
                    .append(mt.toString()).toString(), ex);
        }
    }

    private static Method findDeclaredMethod(final Class searchClass, final String name, final Class right, final int entity, final Class[] value) {
        for (final Method m : searchClass.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getReturnType() == right) {
                final Class[] parameterTypes = m.getParameterTypes();
                if (parameterTypes.length != entity) {
                    continue;
                }
                boolean allMatch = true;
                for (int i = 0; i < entity; ++i) {
                    if (parameterTypes[i] != value[i]) {
                        allMatch = false;
                        break;
                    }
                }
                if (!allMatch) {
                    continue;
                }
                return m;
            }
        }
        return null;
    }

    private static Field findDeclaredField(final Class searchClass, final String name, final Class type) {
        for (final Field f : searchClass.getDeclaredFields()) {
            if (f.getName().equals(name) && f.getType() == type) {
                return f;
            }
        }
        return null;
    }

    // The first character selects the handle kind: field accessors or virtual/static/special methods.
    private static MethodHandle resolveHandle(final MethodHandles.Lookup caller, final MutableCallSite cs, final String tempEncodedStr, final MethodType mt, final long bsm) {
        final char hb = tempEncodedStr.charAt(0);
        MethodHandle hd = null;
        Field field = null;
        Method method = null;
        try {
            if (hb == 'e' || hb == '\u00ea' || hb == '\u00df' || hb == 'T') {
                field = resolveField(bsm);
                final Class cls = field.getDeclaringClass();
                final String name = field.getName();
                final Class type = field.getType();
                if (hb == '\u00ea') {
                    hd = caller.findGetter(cls, name, type);
                }
                else if (hb == 'e') {
                    hd = caller.findSetter(cls, name, type);
                }
                else if (hb == '\u00df') {
                    hd = caller.findStaticGetter(cls, name, type);
                }
                else {
                    hd = caller.findStaticSetter(cls, name, type);
                }
            }
            else {
                method = resolveMethod(bsm);
                final Class cls = method.getDeclaringClass();
                final String name = method.getName();
                final MethodType type2 = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (hb == 'z') {
                    hd = caller.findVirtual(cls, name, type2);
                }
                else if (hb == 'H') {
                    hd = caller.findStatic(cls, name, type2);
                }
                else {
                    hd = caller.findSpecial(cls, name, type2, cls);
                }
            }
            hd = MethodHandles.dropArguments(hd, mt.parameterCount() - 1, long.class);
        }
        catch (Exception ex) {
            final StringBuilder exStr = new StringBuilder();
            exStr.append(ex.getClass().getName()).append(" : ");
            exStr.append((field != null) ? field.toString() : ((method != null) ? method.toString() : " null "));
            exStr.append(" : ").append(ex.toString());
            throw new RuntimeException(exStr.toString());
        }
        return hd;
    }

    private static Object invokeHandle(final MethodHandles.Lookup caller, final MutableCallSite bootstrapCS, final String encodedStr, final MethodType mt, final Object[] args) {
        try {
            final long key = (long)args[args.length - 1];
            final MethodHandle tempHandle = resolveHandle(caller, bootstrapCS, encodedStr, mt, key);
            bootstrapCS.setTarget(MethodHandles.explicitCastArguments(tempHandle, mt));
            final MethodHandle methodHandle = tempHandle.asSpreader(Object[].class, args.length);
            return methodHandle.invoke(args);
        }
        catch (Throwable t) {
            throw rethrow(t);
        }
    }

    // Decodes the stored name of the key's slot with an XOR stream derived from the key bits.
    private static int decodeName(final long str) {
        final int keyIdx = (int)(str >>> 46);
        if (GameScreen.decodedNames[keyIdx] != null) {
            return keyIdx;
        }
        final Object keyGet0 = resolvedMembers[keyIdx];
        if (!(keyGet0 instanceof String)) {
            return keyIdx;
        }
        final int result = 0;
        final int encodingKey = (int)(str >>> 42 & 0x3FL);
        final int[] keyResult = new int[6];
        int seedKey = 0;
        switch (encodingKey) {
            case 0: {
                seedKey = 17;
                break;
            }
            case 1: {
                seedKey = 56;
                break;
            }
            case 2: {
                seedKey = 5;
                break;
            }
            case 3: {
                seedKey = 32;
                break;
            }
            case 4: {
                seedKey = 33;
                break;
            }
            case 5: {
                seedKey = 48;
                break;
            }
            case 6: {
                seedKey = 35;
                break;
            }
            case 7: {
                seedKey = 47;
                break;
            }
            case 8: {
                seedKey = 1;
                break;
            }
            case 9: {
                seedKey = 57;
                break;
            }
            case 10: {
                seedKey = 6;
                break;
            }
            case 11: {
                seedKey = 13;
                break;
            }
            case 12: {
                seedKey = 29;
                break;
            }
            case 13: {
                seedKey = 51;
                break;
            }
            case 14: {
                seedKey = 19;
                break;
            }
            case 15: {
                seedKey = 42;
                break;
            }
            case 16: {
                seedKey = 18;
                break;
            }
            case 17: {
                seedKey = 54;
                break;
            }
            case 18: {
                seedKey = 16;
                break;
            }
            case 19: {
                seedKey = 11;
                break;
            }
            case 20: {
                seedKey = 21;
                break;
            }
            case 21: {
                seedKey = 55;
                break;
            }
            case 22: {
                seedKey = 8;
                break;
            }
            case 23: {
                seedKey = 59;
                break;
            }
            case 24: {
                seedKey = 22;
                break;
            }
            case 25: {
                seedKey = 63;
                break;
            }
            case 26: {
                seedKey = 49;
                break;
            }
            case 27: {
                seedKey = 27;
                break;
            }
            case 28: {
                seedKey = 12;
                break;
            }
            case 29: {
                seedKey = 20;
                break;
            }
            case 30: {
                seedKey = 3;
                break;
            }
            case 31: {
                seedKey = 36;
                break;
            }
            case 32: {
                seedKey = 37;
                break;
            }
            case 33: {
                seedKey = 30;
                break;
            }
            case 34: {
                seedKey = 15;
                break;
            }
            case 35: {
                seedKey = 50;
                break;
            }
            case 36: {
                seedKey = 9;
                break;
            }
            case 37: {
                seedKey = 4;
                break;
            }
            case 38: {
                seedKey = 0;
                break;
            }
            case 39: {
                seedKey = 58;
                break;
            }
            case 40: {
                seedKey = 31;
                break;
            }
            case 41: {
                seedKey = 38;
                break;
            }
            case 42: {
                seedKey = 52;
                break;
            }
            case 43: {
                seedKey = 34;
                break;
            }
            case 44: {
                seedKey = 26;
                break;
            }
            case 45: {
                seedKey = 41;
                break;
            }
            case 46: {
                seedKey = 10;
                break;
            }
            case 47: {
                seedKey = 43;
                break;
            }
            case 48: {
                seedKey = 2;
                break;
            }
            case 49: {
                seedKey = 14;
                break;
            }
            case 50: {
                seedKey = 62;
                break;
            }
            case 51: {
                seedKey = 7;
                break;
            }
            case 52: {
                seedKey = 46;
                break;
            }
            case 53: {
                seedKey = 23;
                break;
            }
            case 54: {
                seedKey = 39;
                break;
            }
            case 55: {
                seedKey = 45;
                break;
            }
            case 56: {
                seedKey = 24;
                break;
            }
            case 57: {
                seedKey = 25;
                break;
            }
            case 58: {
                seedKey = 61;
                break;
            }
            case 59: {
                seedKey = 60;
                break;
            }
            case 60: {
                seedKey = 40;
                break;
            }
            case 61: {
                seedKey = 44;
                break;
            }
            case 62: {
                seedKey = 53;
                break;
            }
            default: {
                seedKey = 28;
                break;
            }
        }
        for (int i = 0; i < 6; ++i) {
            int ik = (int)(str >>> 7 * (5 - i) & 0x7FL) - seedKey;
            if (ik < 0) {
                ik += 128;
            }
            keyResult[i] = ik;
        }
        final char[] theCharArray = ((String)keyGet0).toCharArray();
        for (int j = 0; j < theCharArray.length; ++j) {
            final int tb = keyResult[j % keyResult.length];
            if (tb == 0) {
                break;
            }
            theCharArray[j] ^= '\u0000' | tb;
        }
        GameScreen.decodedNames[keyIdx] = new String(theCharArray);
        return keyIdx;
    }

    private static <T extends Throwable> RuntimeException rethrow(final Throwable t) throws T {
        throw (T) t;
    }

    private static MethodHandle invokeBootstrapHandle() {
        CallLinker cls_invokeHandle0;
        try {
            cls_invokeHandle0 = CallLinker.cells.get(0);
            if (cls_invokeHandle0 != null) {
                return (MethodHandle)cls_invokeHandle0.get();
            }
        }
        catch (LinkageError le) {
            cls_invokeHandle0 = CallLinker.keep(0, null, le);
            return (MethodHandle)cls_invokeHandle0.get();
        }
        try {
            cls_invokeHandle0 = CallLinker.keep(0, MethodHandles.lookup().findStatic(GameScreen.class, "", invokeBootstrapType()), null);
        }
        catch (ReflectiveOperationException ex) {
            cls_invokeHandle0 = CallLinker.keep(0, null, CallLinker.failure(ex));
        }
        catch (LinkageError le2) {
            cls_invokeHandle0 = CallLinker.keep(0, null, le2);
        }
        return (MethodHandle)cls_invokeHandle0.get();
    }

    private static MethodType invokeBootstrapType() {
        final Class[] classTypes = { MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class };
        return MethodType.methodType(Object.class, classTypes);
    }

    private static String byteOrderCaption(final int n1, final long n2) {
        CallLinker cls_invokeHandle1 = CallLinker.cells.get(1);
        if (cls_invokeHandle1 == null) {
            try {
                cls_invokeHandle1 = CallLinker.keep(1, CallLinker.bootstrapSite(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            }
            catch (LinkageError le) {
                cls_invokeHandle1 = CallLinker.keep(1, null, le);
            }
        }
        try {
            return (String)((CallSite)cls_invokeHandle1.get()).getTarget().invokeExact(n1, n2);
        }
        catch (Throwable t) {
            throw CallLinker.pass(t);
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallLinker cls_invokeHandle2;
        try {
            cls_invokeHandle2 = CallLinker.cells.get(2);
            if (cls_invokeHandle2 != null) {
                return (MethodHandle)cls_invokeHandle2.get();
            }
        }
        catch (LinkageError le) {
            cls_invokeHandle2 = CallLinker.keep(2, null, le);
            return (MethodHandle)cls_invokeHandle2.get();
        }
        try {
            cls_invokeHandle2 = CallLinker.keep(2, MethodHandles.lookup().findStatic(GameScreen.class, "", bootstrapType()), null);
        }
        catch (ReflectiveOperationException ex) {
            cls_invokeHandle2 = CallLinker.keep(2, null, CallLinker.failure(ex));
        }
        catch (LinkageError le2) {
            cls_invokeHandle2 = CallLinker.keep(2, null, le2);
        }
        return (MethodHandle)cls_invokeHandle2.get();
    }

    private static MethodType bootstrapType() {
        final Class[] classTypes = { MethodHandles.Lookup.class, String.class, MethodType.class };
        return MethodType.methodType(CallSite.class, classTypes);
    }

    private static MethodType decodeType() {
        final Class[] classTypes = { Integer.TYPE, Long.TYPE };
        return MethodType.methodType(String.class, classTypes);
    }

    private static String primaryCaption(final int n1, final long n2) {
        CallLinker cls_invokeHandle3 = CallLinker.cells.get(3);
        if (cls_invokeHandle3 == null) {
            try {
                cls_invokeHandle3 = CallLinker.keep(3, CallLinker.bootstrapSite(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            }
            catch (LinkageError le) {
                cls_invokeHandle3 = CallLinker.keep(3, null, le);
            }
        }
        try {
            return (String)((CallSite)cls_invokeHandle3.get()).getTarget().invokeExact(n1, n2);
        }
        catch (Throwable t) {
            throw CallLinker.pass(t);
        }
    }

    private static String secondaryCaption(final int n1, final long n2) {
        CallLinker cls_invokeHandle4 = CallLinker.cells.get(4);
        if (cls_invokeHandle4 == null) {
            try {
                cls_invokeHandle4 = CallLinker.keep(4, CallLinker.bootstrapSite(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            }
            catch (LinkageError le) {
                cls_invokeHandle4 = CallLinker.keep(4, null, le);
            }
        }
        try {
            return (String)((CallSite)cls_invokeHandle4.get()).getTarget().invokeExact(n1, n2);
        }
        catch (Throwable t) {
            throw CallLinker.pass(t);
        }
    }

    private static String bigEndianName(final int n1, final long n2) {
        CallLinker cls_invokeHandle5 = CallLinker.cells.get(5);
        if (cls_invokeHandle5 == null) {
            try {
                cls_invokeHandle5 = CallLinker.keep(5, CallLinker.bootstrapSite(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            }
            catch (LinkageError le) {
                cls_invokeHandle5 = CallLinker.keep(5, null, le);
            }
        }
        try {
            return (String)((CallSite)cls_invokeHandle5.get()).getTarget().invokeExact(n1, n2);
        }
        catch (Throwable t) {
            throw CallLinker.pass(t);
        }
    }

    private static String littleEndianName(final int n1, final long n2) {
        CallLinker cls_invokeHandle6 = CallLinker.cells.get(6);
        if (cls_invokeHandle6 == null) {
            try {
                cls_invokeHandle6 = CallLinker.keep(6, CallLinker.bootstrapSite(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            }
            catch (LinkageError le) {
                cls_invokeHandle6 = CallLinker.keep(6, null, le);
            }
        }
        try {
            return (String)((CallSite)cls_invokeHandle6.get()).getTarget().invokeExact(n1, n2);
        }
        catch (Throwable t) {
            throw CallLinker.pass(t);
        }
    }

    private static String unknownOrderName(final int n1, final long n2) {
        CallLinker cls_invokeHandle7 = CallLinker.cells.get(7);
        if (cls_invokeHandle7 == null) {
            try {
                cls_invokeHandle7 = CallLinker.keep(7, CallLinker.bootstrapSite(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            }
            catch (LinkageError le) {
                cls_invokeHandle7 = CallLinker.keep(7, null, le);
            }
        }
        try {
            return (String)((CallSite)cls_invokeHandle7.get()).getTarget().invokeExact(n1, n2);
        }
        catch (Throwable t) {
            throw CallLinker.pass(t);
        }
    }

    private static void initTables() {
        final Object[] members = GameScreen.resolvedMembers;
        members[0] = "'3;";
        members[1] = int.class;
        decodedNames[1] = "java/lang/Integer";
        members[2] = "";
        members[3] = "";
        members[4] = "";
    }

    static {
        initTables();
    }

    private static final class CallLinker
    {
        static final AtomicReferenceArray<CallLinker> cells;
        final Object value;
        final LinkageError error;
        
        CallLinker(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }
        
        static CallLinker keep(final int n, final Object value, final LinkageError error) {
            CallLinker.cells.compareAndSet(n, null, new CallLinker(value, error));
            return CallLinker.cells.get(n);
        }
        
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }
        
        static Object bootstrapSite(final MethodHandle methodHandle, final Object... array) {
            try {
                final Object invokeWithArguments = methodHandle.invokeWithArguments(array);
                if (!(invokeWithArguments instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)invokeWithArguments).getTarget().type().equals(array[2])) {
                    throw new WrongMethodTypeException();
                }
                return invokeWithArguments;
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        
        static Object constant(final MethodHandle methodHandle, final Object... array) {
            try {
                if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class)array[2] ).invoke(methodHandle.invokeWithArguments(array));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        
        static LinkageError failure(final ReflectiveOperationException ex) {
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError)ex.getCause();
            }
            LinkageError ex2 = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) {
                ex2 = new IllegalAccessError(ex.getMessage());
            }
            if (ex instanceof NoSuchMethodException) {
                ex2 = new NoSuchMethodError(ex.getMessage());
            }
            if (ex instanceof NoSuchFieldException) {
                ex2 = new NoSuchFieldError(ex.getMessage());
            }
            ex2.initCause((ex.getCause() == null) ? ex : ex.getCause());
            return ex2;
        }
        
        static <T extends Throwable> RuntimeException pass(final Throwable t) throws T {
            throw (T) t;
        }
        
        static {
            cells = new AtomicReferenceArray<CallLinker>(8);
        }
    }
}
