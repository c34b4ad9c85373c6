/*
 * A game scene loads sprites, swaps the main panel on one key, advances a rotation angle on each
 * update and draws mirrored, scaled and rotated copies each frame; main runs it in an 800x600
 * window. Static helpers act as an invokedynamic bootstrap: bsm installs a MutableCallSite whose
 * first call goes through invokeLinked. invokeLinked reads the trailing long key, has decodeEntry
 * turn the slot's string into a lookup entry, resolves that entry to a Field or Method, builds the
 * matching handle in createHandle, relinks the site and invokes it. Resolved members replace their
 * strings in reflectCache, so later lookups skip decoding.
 */
package app.linkage;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class Game extends BaseScene {
	private Sprite home;
	private Sprite sidebar;
	private Sprite marker;
	private Sprite altPanel;
	private Sprite activePanel;
	private Sprite lifeIcons;
	private Sprite rotor;
	/**
	 * Angle advanced by update and used by both the graphics rotation and the rotor sprite;
	 * wrapped by subtracting 360 once it passes 360.
	 */
	private float rotation;
	
	/**
	 * When true, init calls ctx.traceState(); main sets it to false before the first window is
	 * created.
	 */
	public static boolean trace = true;

public Game() {super(Strings.get(2460));}


	public static void main(String[] args) {
		try
		{
			
			// With ttt at 0, tracing is not started, the window runs quiet and the second window
			// block is skipped.
			int ttt=0;
			boolean traceit = ttt != 0;
			Game.trace = false; 
			if (ttt != 0) {GameContext.startTracing();Game.trace = true;} 
			GameWindow2 ex1 = new GameWindow2(new Game());
			ex1.setQuiet(traceit ? false : true);
			ex1.setDisplayMode(800, 600, false);
			ex1.start();
			// The second window is built only after the first window's start returns, and it runs
			// with tracing off.
			if (ttt!=0){System.out.println(Strings.get(2466));
			Game.trace = false;
			ex1 = new GameWindow2(new Game());
			ex1.setDisplayMode(800, 600, false);
			ex1.start();}			
		}
		catch (FlaggedException ex) {
			ex.printStackTrace();
		}

	}

	// Slots hold encoded lookup entries until they are resolved to classes, fields or methods
	private static final Object[] reflectCache = new Object[5]; private static final String[] reflectDecoded = new String[5]; static { initReflect(); }private static void initReflect() {reflectCache[0]="";reflectCache[1]=Integer.TYPE;reflectDecoded[1]=("java/lang/Integer");reflectCache[2]="";reflectCache[3]="";reflectCache[4]="";}


	@Override
	public void init(GameContext ctx) throws FlaggedException {
		// home is both the starting panel and the one key 57 switches back to, so this assignment
		// must stay before any toggle.
		activePanel = home = new Sprite(Strings.get(2461));
		rotor = new Sprite(Strings.get(2462));
		// Integer division halves each dimension, for example 201x100 becomes 100x50.
		rotor = rotor.scaledCopy(rotor.getWidth()/2, rotor.getHeight()/2);
		sidebar = new Sprite(Strings.get(2463), true, 2);
		
		altPanel = new Sprite(Strings.get(2464));
		altPanel.flush();
		altPanel = new Sprite(Strings.get(2465));
		// render places the flipped copies 120 pixels apart, which depends on this 120x120 size.
		marker = altPanel.scaledCopy(120, 120);

		// A 70x260 region of the starting panel, beginning at x=200, drawn three times as icons.
		lifeIcons = activePanel.subImage(200, 0, 70, 260);

		rotation = 0;
		
		if (trace) ctx.traceState();
		Sprite frag = home.subImage(50, 50, 50, 50);
		System.out.println(frag.getColor(50, 50));
	}

	

	
	@Override
	public void onKeyHook(int key, char c) {
		// Key 57 swaps activePanel between altPanel and home; every other key is ignored.
		if (key==57) {if (activePanel==altPanel) activePanel = home; else activePanel = altPanel;}

	}

	@Override
	public void update(GameContext ctx, int delta) {
		// At 0.1 degree per millisecond, a 16 ms frame adds 1.6; from 359, a 20 ms frame gives
		// 361, which wraps to 1. Only one 360 is removed, so a delta above 3600 leaves the angle
		// above 360.
		rotation += delta * 0.1f;
		
		if(rotation > 360) rotation -= 360;
	}

	@Override
	public void render(GameContext ctx, Graphics graphics) {
		// Fills the area covered by the active panel before it is drawn over it.
		graphics.fillRect(0, 0, activePanel.getWidth(), activePanel.getHeight());
		activePanel.draw(0, 0);
		activePanel.draw(500, 0, 200, 100);

		sidebar.draw(500, 100, 200, 100);

		// Four copies form a mirrored 2x2 block: the original at (400,500), the horizontal flip at
		// (520,500), the flip in both directions at (520,380), and that copy flipped back
		// horizontally (leaving only the vertical flip) at (400,380).
		marker.draw(400, 500);
		Sprite flipped = marker.flippedCopy(true, false);
		flipped.draw(500 + 20, 500);
		Sprite flippedBoth = flipped.flippedCopy(false, true);
		flippedBoth.draw(500 + 20, 500 - 120);
		flippedBoth.flippedCopy(true, false).draw(400, 500 - 120);

		// Icons sit 30 pixels apart, at x = 200, 230 and 260.
		for (int i = 0; i < 3; i++)
		{
			lifeIcons.draw(200 + i * 30, 300);
		}

		// Translate, then rotate around (50,50), then scale to 0.3; resetTransform must follow so
		// that the rotor below is drawn without this transform.
		graphics.translate(500f, 200f);
		graphics.rotate(50f, 50f, rotation);
		graphics.scale(0.3f, 0.3f);
		activePanel.draw();
		graphics.resetTransform();
		
		// The rotor turns through its own rotation setting instead of the graphics transform.
		rotor.setRotation(rotation);
		rotor.draw(100, 200);
	}
	
	// Handle of invokeLinked; lookup failures surface as linkage errors
	private static MethodHandle createBootstrap() {
		try {
			// The MethodType must match invokeLinked's parameters and Object return exactly, or
			// findStatic fails and a linkage error is thrown.
			return MethodHandles.lookup().findStatic(Game.class, "invokeLinked", MethodType.methodType(Object.class, MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class));
		} catch (NoSuchMethodException e) {
			throw (NoSuchMethodError) new NoSuchMethodError(e.getMessage()).initCause(e);
		} catch (IllegalAccessException e) {
			throw (IllegalAccessError) new IllegalAccessError(e.getMessage()).initCause(e);
		}
	}

	/**
	 * decodeEntry runs first so the slot's decoded string exists; a slot that still holds a String
	 * is parsed and cached by createField, otherwise the cached Field is returned.
	 */
	private static Field resolveField(long key) {
		int fi = decodeEntry(key);
		Object result = reflectCache[fi];
		if (result instanceof String) {
			return createField(reflectDecoded[fi], fi);

		}
		return(Field)result;}

	/**
	 * Checks the methods declared on clazz, then walks its interfaces depth-first; superclasses
	 * are not searched here.
	 */
	private static Method findMethod(Class<?> clazz, String name, Class<?> returnType, int paramCount, Class<?>[] paramTypes) {
		Method m = findDeclaredMethod (clazz, name, returnType, paramCount, paramTypes);
		if (m != null) return m;

		Class<?>[] interfaces = clazz.getInterfaces();
		if (interfaces != null) {
			for (int i = 0; i < interfaces.length; i++) {
				m = findMethod(interfaces[i], name, returnType, paramCount, paramTypes);
				if (m != null) return m;
			}
		}

		return null;
	}

	/**
	 * A slot already holding a Class is returned as is; for example, slot 1 is preset to int. A
	 * String slot is loaded with Class.forName and cached. Failures are rethrown with only the
	 * message text, without the original cause.
	 */
	private static Class reflectClass(long key) {
		Object result = null;
		int fi = decodeEntry(key);
		result = reflectCache[fi];
		try {
			if (result instanceof String) {
				result = Class.forName(reflectDecoded[fi]);
				reflectCache[fi] = result;
			}
		} catch (Exception e) {
			throw new RuntimeException(e.toString());
		}

		return (Class) result;
	}

	/**
	 * Same search order as findMethod: declared fields, then interfaces recursively.
	 */
	private static Field findField(Class<?> clazz, String name, Class<?> type) {
		Field f = findDeclaredField(clazz, name, type);
		if (f != null) return f;

		Class<?>[] interfaces = clazz.getInterfaces();
		if (interfaces != null) {
			for (int i = 0; i < interfaces.length; i++) {
				f = findField(interfaces[i], name, type);
				if (f != null) return f;
			}
		}

		return null;
	}

	/**
	 * Same pattern as resolveField, but a String slot is resolved by createMethod.
	 */
	private static Method resolveMethod(long key) {
		int fi = decodeEntry(key);
		Object result = reflectCache[fi];
		if (result instanceof String) {
			return createMethod(reflectDecoded[fi], fi);
		}
		return(Method)result;}

	// Bootstrap for linked call sites: the first call resolves the real target through invokeLinked
	private static CallSite bsm(MethodHandles.Lookup lookup, String name, MethodType type) {
		MutableCallSite callSite = new MutableCallSite(type);
		try {
			// asCollector packs every call argument into an Object[], and insertArguments binds
			// the four fixed leading values. explicitCastArguments then adapts the Object result
			// to the call site's own type, so the site accepts this target until invokeLinked
			// replaces it.
			MethodHandle target = createBootstrap().asCollector(Object[].class, type.parameterCount());
			target = MethodHandles.insertArguments (target, 0, lookup, callSite, name, type);
			target = MethodHandles.explicitCastArguments(target, type);
			callSite.setTarget (target);
			return callSite;
		} catch (Exception e) {
			throw new RuntimeException(new StringBuilder().append("").append(" : ").append(name).append(" : ").append(type.toString()).toString(), e);
		}
	}

	/**
	 * Return and parameter types are compared by identity, so no subtype, boxing or widening match
	 * counts; the first match in getDeclaredMethods order wins.
	 */
	private static Method findDeclaredMethod(Class<?> clazz, String name, Class<?> returnType, int paramCount, Class<?>[] paramTypes) {
		for (Method method : clazz.getDeclaredMethods()) {
			if (!method.getName().equals(name)) continue;
			if (method.getReturnType () != returnType) continue;

			Class<?>[] mParamTypes = method.getParameterTypes();
			if (mParamTypes.length != paramCount) continue;
			boolean match = true;

			for (int j = 0; j < paramCount; j++) {
				if (mParamTypes[j] != paramTypes[j]) {
					match = false;
					break;
			}
			}

			if (match) return method;
		}

		return null;
	}

	// The first char of the call name picks the kind of member handle; the trailing long argument is the lookup key and is dropped
	private static MethodHandle createHandle(MethodHandles.Lookup lookup, MutableCallSite callSite, String name, MethodType type, long typeToken) {
		// The first character of the name picks the handle kind: four codes select field getters
		// and setters, and among methods, 242 selects virtual, 104 selects static and any other
		// value selects special with clazz as the caller. An empty name throws here.
		char indyType = name.charAt(0); Method m = null;Field f = null;;
			MethodHandle target = null;
			try {
				if (indyType == 198 || indyType == 241 || indyType == 77 || indyType == 88) {
					f = resolveField(typeToken);
					Class clazz = f.getDeclaringClass();
					String fName = f.getName();
					Class fType = f.getType ();

					if (indyType == 198) {
						target = lookup.findGetter (clazz, fName, fType);
					} else if (indyType == 241) {
						target = lookup.findSetter (clazz, fName, fType);
					} else if (indyType == 77) {
						target = lookup.findStaticGetter (clazz, fName, fType);
					} else {
						target = lookup.findStaticSetter (clazz, fName, fType);
					}
				} else {
					m = resolveMethod(typeToken);
					Class clazz = m.getDeclaringClass();
					String mName = m.getName();
					MethodType mType = MethodType.methodType(m.getReturnType(), m.getParameterTypes());

					if (indyType == 242) {
						target = lookup.findVirtual (clazz, mName, mType);
					} else if (indyType == 104) {
						target = lookup.findStatic (clazz, mName, mType);
					} else {
						target = lookup.findSpecial (clazz, mName, mType, clazz);
					}
				}
				
				// The call site passes the lookup key as its last argument, so that parameter is
				// added back to the handle and ignored; for a site of type (Object,int,long), a
				// long is dropped at index 2.
				target = MethodHandles.dropArguments(target, type.parameterCount() - 1, long.class);
			} catch (Exception e) {
				// The message names the member when one was resolved; the original exception is
				// not attached as a cause.
				throw new RuntimeException(new StringBuilder().append(e.getClass().getName()).append(" : ").append (f != null ? f.toString() : m != null ?  m.toString() : " null ").append (" : ").append (e.toString()).toString());
			}
			return target;
	}

	private static Object invokeLinked(MethodHandles.Lookup lookup, MutableCallSite callSite, String name, MethodType type, Object[] args) {
		try {

			// The last collected argument must be the Long key; any other type throws
			// ClassCastException.
			long typeToken = ((Long) args[args.length - 1]).longValue();

			MethodHandle target = createHandle(lookup, callSite, name, type, typeToken);

			MethodHandle linked = MethodHandles.explicitCastArguments(target, type);
			// After relinking, later calls on this site reach the resolved member directly,
			// without invokeLinked.
			callSite.setTarget(linked);

			// The first call is completed here by spreading the collected array back into separate
			// arguments.
			target = target.asSpreader(Object[].class, args.length);
			Object result = target.invoke(args);
			return result;
		} catch (Throwable t) {
			throw rethrow(t);

		}
	}

	/**
	 * The unchecked cast to T lets any Throwable, checked ones included, leave invokeLinked
	 * without being declared or wrapped; the method never returns normally.
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

	// Decodes the encoded entry for a key into reflectDecoded
	// The top bits of the key pick the slot, the next six bits the mask offset
	// Lazily caches the decoded string for future lookups
	private static int decodeEntry(long key) {
		// The bits from 46 upward give the slot, so with five slots the key must be below 5L<<46
		// or the array access throws.
		int fi = (int) (key >>> 46);

		Object result = reflectDecoded[fi];
		// A slot already decoded, or one that holds no String (such as slot 1), is returned
		// unchanged.
		if (result != null) return fi;
		result = reflectCache[fi];
		if (!(result instanceof String)) return fi;

		int skey;
		// Bits 42 to 47 of the key select a shift from this table.
		switch ((int)(key >>> 42) & 63) {
			case 0:skey = 6;break;
			case 1:skey = 37;break;
			case 2:skey = 58;break;
			case 3:skey = 57;break;
			case 4:skey = 36;break;
			case 5:skey = 49;break;
			case 6:skey = 4;break;
			case 7:skey = 10;break;
			case 8:skey = 45;break;
			case 9:skey = 8;break;
			case 10:skey = 0;break;
			case 11:skey = 55;break;
			case 12:skey = 62;break;
			case 13:skey = 14;break;
			case 14:skey = 1;break;
			case 15:skey = 5;break;
			case 16:skey = 40;break;
			case 17:skey = 12;break;
			case 18:skey = 56;break;
			case 19:skey = 27;break;
			case 20:skey = 38;break;
			case 21:skey = 23;break;
			case 22:skey = 7;break;
			case 23:skey = 9;break;
			case 24:skey = 19;break;
			case 25:skey = 18;break;
			case 26:skey = 47;break;
			case 27:skey = 24;break;
			case 28:skey = 51;break;
			case 29:skey = 21;break;
			case 30:skey = 44;break;
			case 31:skey = 32;break;
			case 32:skey = 20;break;
			case 33:skey = 41;break;
			case 34:skey = 33;break;
			case 35:skey = 42;break;
			case 36:skey = 46;break;
			case 37:skey = 34;break;
			case 38:skey = 53;break;
			case 39:skey = 11;break;
			case 40:skey = 17;break;
			case 41:skey = 39;break;
			case 42:skey = 60;break;
			case 43:skey = 35;break;
			case 44:skey = 50;break;
			case 45:skey = 48;break;
			case 46:skey = 30;break;
			case 47:skey = 16;break;
			case 48:skey = 26;break;
			case 49:skey = 3;break;
			case 50:skey = 31;break;
			case 51:skey = 63;break;
			case 52:skey = 43;break;
			case 53:skey = 54;break;
			case 54:skey = 29;break;
			case 55:skey = 2;break;
			case 56:skey = 25;break;
			case 57:skey = 61;break;
			case 58:skey = 59;break;
			case 59:skey = 13;break;
			case 60:skey = 52;break;
			case 61:skey = 28;break;
			case 62:skey = 22;break;
			default:
				skey = 15;
		}

		int[] masks = new int[6];
		// The low 42 bits hold six 7-bit groups, read from the highest (bits 35-41) to the lowest
		// (bits 0-6). Each group has the shift subtracted modulo 128: a group of 10 with a shift
		// of 15 gives 123.
		for (int i = 0; i < 6; i++) {
			long shift = 7 * (5 - i);
			int m = (int) (key >>> shift) & 0x7f;
			m = m - skey;

			if (m < 0) m += 128;
			masks[i] = m;
		}

		String encoded = (String) result; char[] chars = encoded.toCharArray();
		// Characters are XORed with the six masks in turn; the first zero mask stops decoding, so
		// if masks[2] is 0, only the first two characters change.
		for (int i = 0; i < chars.length; i++) {
			int mask = masks[i % masks.length];
			if(mask == 0) break;
			chars[i] = (char) (chars[i] ^ mask);
		}

		result = new String(chars);
		reflectDecoded[fi] = (String)result;
		return fi;
	}

	/**
	 * The field type is compared by identity, so a field whose type is a subtype does not match.
	 */
	private static Field findDeclaredField(Class<?> clazz, String name, Class<?> type) {
		for (Field field : clazz.getDeclaredFields()) {
			if (field.getName().equals(name) && field.getType() == type) return field;
		}

		return null;
	}

	// Entry layout: owner class key, field name, field type key, separated by char 8
	private static Field createField(String cName, int index) {
		// The first and third parts are base-36 class keys resolved through reflectClass.
		String[] parts = parts(cName, 3, 0 );

		Class owner = reflectClass(Long.parseLong(parts[0], 36));
		String fName = parts[1];
		Class type = reflectClass(Long.parseLong(parts[2], 36));
		Class clazz = owner;
		// Each class in the chain is searched through its declared fields, then its interfaces,
		// then its superclass. Reaching java.lang.Object without a match throws, and a null
		// superclass falls back to the class for a fixed key.
		while (true) {
			Field f = findDeclaredField(clazz, fName, type);

			if (f != null)  {
				reflectCache[index] = f;
				return f;
			}

			Class[] interfaces = clazz.getInterfaces();
			if (interfaces != null) {
				for (int i = 0; i < interfaces.length; i++) {
					f = findField(interfaces[i], fName, type);
					if (f != null) {
						reflectCache[index] = f;
						return f;
					}
				}
			}

			if (clazz.getName().equals("java.lang.Object")) {
				throw new RuntimeException(new StringBuffer().append("NoSuchFieldException in ").append(owner.getName()).append (' ').append (type.getName()).append(' ').append(fName).toString()); }
			clazz = clazz.getSuperclass();
			if (clazz == null) clazz = reflectClass(215246458872201L);
		}
	}

	// Entry layout: owner class key, method name, then parameter type keys and the return type key, each followed by char 8
	private static Method createMethod(String cName, int index) {
		// The entry is laid out as owner<sep>name<sep>P<sep>R<sep>, where sep is char 8. The loop
		// counts one token per separator after the name, giving 2 tokens here: one parameter and
		// the return type.
		int x = cName.indexOf(8);
		Class owner = reflectClass(Long.parseLong(cName.substring(0, x), 36));
		int nameStart = x + 1;
		int nameEnd = cName.indexOf(8, nameStart);
		String mName = cName.substring(nameStart, nameEnd);

		int tokens = -1;
		int pos = nameEnd;
		do {
			tokens++;
			pos++;
		} while ((pos = cName.indexOf(8, pos)) > -1);

		int paramCount = tokens - 1;
		Class[] paramTypes = new Class[paramCount];
		Class returnType = null;
		int start = nameEnd + 1;
		// returnType is overwritten on each pass, so after the loop it holds the last token; the
		// earlier tokens fill paramTypes.
		for (int t = 0; t < tokens; t++) {
			int end = cName.indexOf(8, start);
			returnType = reflectClass(Long.parseLong(cName.substring(start, end), 36));
			if (t < paramCount) paramTypes[t] = returnType;
			start = end + 1;
		}

		Class clazz = owner;
		// The first pass searches declared methods up the superclass chain; the second pass
		// searches the interfaces of each class in that chain.
		while (true) {
			Method m = findDeclaredMethod(clazz, mName, returnType, paramCount, paramTypes);
			if (m != null) {
				reflectCache[index] = m;
				return m;
			}
			if (clazz.getName().equals("java.lang.Object")) break;
			if ((clazz = clazz.getSuperclass()) == null) {
				reflectClass(215246458872201L);
				break;
			}
		}

		clazz = owner;
		while (true) {
			Class[] interfaces = clazz.getInterfaces();
			if (interfaces != null) {
				for (int i = 0; i < interfaces.length; i++) {
					Method m = findMethod(interfaces[i], mName, returnType, paramCount, paramTypes);
					if (m != null) {
						reflectCache[index] = m;
						return m;
					}
				}
			}
			if (clazz.getName().equals("java.lang.Object")) break;
			if ((clazz = clazz.getSuperclass()) == null) clazz = reflectClass(215246458872201L);
		}

		// The message lists the owner, return type, name and parameter types, such as
		// "NoSuchMethodException in A int f(int, long)".
		StringBuffer message = new StringBuffer();
		message.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(mName).append('(');
		int i = 0;
		while (i < paramCount) {
			message.append(paramTypes[i].getName());
			if (++i < paramCount) message.append(", ");
		}
		message.append(')');
		throw new RuntimeException(message.toString());
	}

	/**
	 * The string is split on char 8 into `part` pieces, and the last piece takes the rest,
	 * separators included. Fewer separators than part - 1 makes indexOf return -1, and substring
	 * then throws.
	 */
	private static String[] parts(String cName, int part, int start) {
		String[] r = new String[part];
		int pos = start;
		for (int i = 0; i < part - 1; i++) {
			int x = cName.indexOf(8, pos);
			r[i] = cName.substring (pos, x);
			pos = x + 1;
		}

		r[part - 1] = cName.substring(pos);
		return r;
	}
}
