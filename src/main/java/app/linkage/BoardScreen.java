/*
 * Shows a sprite at (100,100), lists colors sampled from it and updates two mouse readouts every
 * frame. init loads the sprite and fills tiles 0 to 3 from fixed points; update fills tiles 4 and
 * 5 from the sprite and from the Graphics kept by the latest render; render draws them all. The
 * sprite source and the labels come from the textSite methods. Each of these links a
 * MutableCallSite once and keeps it in a CallSiteLinker cell. On the site's first call,
 * bootstrapInvoke resolves a field or method through the slot tables, installs a direct handle on
 * the site and forwards that call.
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

public class BoardScreen extends BaseScene {

	private Sprite board;
	/**
	 * Six entries. Entries 0 to 3 are set once by init. Entry 4 is the sprite color under the
	 * mouse, or Color2.NONE. Entry 5 is the screen pixel under the mouse. Entries 4 and 5 stay
	 * null until update runs, and render checks for that.
	 */
	private Color2[] tiles = new Color2[6];
	/**
	 * Graphics from the most recent render call, kept so update can read screen pixels; it is null
	 * until the first render.
	 */
	private Graphics canvas;

	public BoardScreen() {
		super(Strings.get(217));
	}

	public static void main(String[] args) {

		try {

			GameWindow2 window = new GameWindow2(new BoardScreen());

			window.setDisplayMode(800, 600, false);
			window.start();

		} catch (FlaggedException ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public void init(GameContext context) throws FlaggedException {

		board = new Sprite(textSite0(218, 314033969630454L));
		// Sample points are relative to the sprite's own origin, not the screen, because render
		// draws the sprite at (100,100).
		tiles[0] = board.getColor(0, 0);
		tiles[1] = board.getColor(30, 40);
		tiles[2] = board.getColor(55, 70);
		tiles[3] = board.getColor(80, 90);
	}

	@Override
	public void render(GameContext context, Graphics graphics) {

		// Stored so the next update can read pixels from the same surface.
		this.canvas = graphics;

		board.draw(100.0F, 100.0F);

		graphics.setColor(Color2.DEFAULT);

		graphics.drawString(textSite1(219, 314033969630454L), 200.0F, 20.0F);

		// Each sample is drawn in its own color, and each row steps 50 right and 20 down.
		graphics.setColor(tiles[0]);
		graphics.drawString(tiles[0].toString(), 100.0F, 300.0F);
		graphics.setColor(tiles[1]);
		graphics.drawString(tiles[1].toString(), 150.0F, 320.0F);
		graphics.setColor(tiles[2]);
		graphics.drawString(tiles[2].toString(), 200.0F, 340.0F);
		graphics.setColor(tiles[3]);
		graphics.drawString(tiles[3].toString(), 250.0F, 360.0F);

		if (tiles[4] != null) {
			graphics.setColor(tiles[4]);
			graphics.drawString(textSite2(220, 314033969630454L) + tiles[4].toString(), 100.0F, 250.0F);
		}

		if (tiles[5] != null) {

			// Entry 5 is written in the default color rather than its own, so it stays readable
			// whatever the pixel is.
			graphics.setColor(Color2.DEFAULT);
			graphics.drawString(textSite3(221, 314033969630454L) + tiles[5].toString(), 100.0F, 270.0F);
		}

	}


	@Override
	public void update(GameContext context, int elapsed) {

		int x = context.getInput().getMouseX();
		int y = context.getInput().getMouseY();

		// The hit box covers screen x and y from 100 to 199, matching where render draws the
		// sprite. For example, a mouse at (130,145) samples sprite point (30,45).
		if (x >= 100 && y >= 100 && x < 200 && y < 200) {
			tiles[4] = board.getColor(x - 100, y - 100);
		} else {
			// Outside the box the entry becomes Color2.NONE instead of null, so render still
			// prints its line.
			tiles[4] = Color2.NONE;
		}

		// Reads the screen pixel under the mouse from the Graphics stored by render, so render
		// must have run before this line.
		tiles[5] = canvas.getPixel(x, y);
	}

	/**
	 * Decodes the encoded name of a slot once and stores it in names.
	 */
	private static int decodeString(long encoded) {
		// The slot index is the top 18 bits: an encoded value whose bits 46 and up hold 3 selects
		// slot 3.
		int slot = (int) (encoded >>> 46);
		// Returns early when the name is already decoded, or, in the next check, when the cache
		// holds a resolved object instead of an encoded String.
		if (names[slot] != null) {
			return slot;
		}
		Object cached = resolvedCache[slot];
		if (!(cached instanceof String)) {
			return slot;
		}
		int offset;
		// Bits 42 to 47 select a base offset from a fixed table, and any unlisted value gets the
		// default of 31.
		switch ((int) ((encoded >>> 42) & 63)) {
		case 25:
			offset = 0;
			break;
		case 20:
			offset = 1;
			break;
		case 0:
			offset = 2;
			break;
		case 18:
			offset = 3;
			break;
		case 9:
			offset = 4;
			break;
		case 4:
			offset = 5;
			break;
		case 55:
			offset = 6;
			break;
		case 31:
			offset = 7;
			break;
		case 46:
			offset = 8;
			break;
		case 43:
			offset = 9;
			break;
		case 15:
			offset = 10;
			break;
		case 34:
			offset = 11;
			break;
		case 26:
			offset = 12;
			break;
		case 60:
			offset = 13;
			break;
		case 12:
			offset = 14;
			break;
		case 13:
			offset = 15;
			break;
		case 17:
			offset = 16;
			break;
		case 54:
			offset = 17;
			break;
		case 59:
			offset = 18;
			break;
		case 48:
			offset = 19;
			break;
		case 37:
			offset = 20;
			break;
		case 40:
			offset = 21;
			break;
		case 1:
			offset = 22;
			break;
		case 53:
			offset = 23;
			break;
		case 5:
			offset = 24;
			break;
		case 47:
			offset = 25;
			break;
		case 2:
			offset = 26;
			break;
		case 52:
			offset = 27;
			break;
		case 56:
			offset = 28;
			break;
		case 24:
			offset = 29;
			break;
		case 32:
			offset = 30;
			break;
		default:
			offset = 31;
			break;
		case 57:
			offset = 32;
			break;
		case 35:
			offset = 33;
			break;
		case 62:
			offset = 34;
			break;
		case 38:
			offset = 35;
			break;
		case 42:
			offset = 36;
			break;
		case 3:
			offset = 37;
			break;
		case 36:
			offset = 38;
			break;
		case 16:
			offset = 39;
			break;
		case 14:
			offset = 40;
			break;
		case 6:
			offset = 41;
			break;
		case 27:
			offset = 42;
			break;
		case 19:
			offset = 43;
			break;
		case 39:
			offset = 44;
			break;
		case 23:
			offset = 45;
			break;
		case 51:
			offset = 46;
			break;
		case 22:
			offset = 47;
			break;
		case 30:
			offset = 48;
			break;
		case 58:
			offset = 49;
			break;
		case 44:
			offset = 50;
			break;
		case 10:
			offset = 51;
			break;
		case 50:
			offset = 52;
			break;
		case 8:
			offset = 53;
			break;
		case 41:
			offset = 54;
			break;
		case 49:
			offset = 55;
			break;
		case 21:
			offset = 56;
			break;
		case 33:
			offset = 57;
			break;
		case 11:
			offset = 58;
			break;
		case 61:
			offset = 59;
			break;
		case 29:
			offset = 60;
			break;
		case 45:
			offset = 61;
			break;
		case 28:
			offset = 62;
			break;
		case 7:
			offset = 63;
		}
		int base = offset;
		int[] keys = new int[6];
		// Reads six 7-bit fields, from bits 35 to 41 down to bits 0 to 6. Each field has the base
		// subtracted and is wrapped into 0 to 127. For example, a field of 10 with a base of 12
		// gives -2, which becomes 126.
		for (int i4 = 0; i4 < 6; i4++) {
			int key = ((int) (encoded >>> (7 * (5 - i4))) & 127) - base;
			if (key < 0) {
				key += 128;
			}
			keys[i4] = key;
		}
		char[] chars = ((String) cached).toCharArray();
		// Characters are XORed with the six keys in turn. A key of zero stops the loop and leaves
		// the rest of the characters unchanged.
		for (int i4 = 0; i4 < chars.length; i4++) {
			int key = keys[i4 % keys.length];
			if (key == 0) {
				break;
			}
			chars[i4] = (char) (chars[i4] ^ key);
		}
		// The cache entry keeps its encoded String here, and resolveClass, resolveField or
		// resolveMethod replaces it later.
		names[slot] = new String(chars);
		return slot;
	}

	/**
	 * Both slot arrays have this length, and every encoded value must select a slot below it.
	 */
	private static final int NAME_SLOTS = 5;

	/**
	 * Per slot: the encoded name until it is resolved, then the resolved
	 * Class, Field or Method.
	 */
	private static final Object[] resolvedCache = new Object[NAME_SLOTS];

	/**
	 * Decoded names per slot.
	 */
	private static final String[] names = new String[NAME_SLOTS];

	static {
		initTables();
	}

	/**
	 * Seeds the slot tables.
	 */
	private static void initTables() {
		// Slot 1 already holds int.class and its name, so decodeString returns at once and
		// resolveClass hands back the class directly. The other slots hold Strings, which marks
		// them as unresolved.
		Object[] cache = resolvedCache;
		cache[0] = "";
		cache[1] = int.class;
		names[1] = "java/lang/Integer";
		cache[2] = "";
		cache[3] = "";
		cache[4] = "";
	}

	/**
	 * Resolves the class named by a slot and caches it.
	 */
	private static Class resolveClass(long encoded) {
		// An unresolved slot is loaded with Class.forName under its decoded name and replaced in
		// the cache. A lookup failure becomes a RuntimeException that carries only the message
		// text.
		int slot = decodeString(encoded);
		Object cached = resolvedCache[slot];
		try {
			if (cached instanceof String) {
				Class cls = Class.forName(names[slot]);
				resolvedCache[slot] = cls;
				return cls;
			}
		} catch (Exception e) {
			throw new RuntimeException(e.toString());
		}
		return (Class) cached;
	}

	/**
	 * Resolves the field described by a slot, searching the class, its
	 * interfaces and its superclasses.
	 */
	private static Field resolveField(long encoded) {
		int slot = decodeString(encoded);
		Object cached = resolvedCache[slot];
		if (cached instanceof String) {
			String value = names[slot];
			// The descriptor has three parts separated by '\b': owner key, field name and type
			// key. Each key is parsed as a base-36 long, so "a" gives 10, and that long is passed
			// back into resolveClass as an encoded value for another slot.
			int index = value.indexOf('\b');
			Class owner = resolveClass(Long.parseLong(value.substring(0, index), 36));
			String fieldName = value.substring(index + 1, (index = value.indexOf('\b', index + 1)));
			Class type = resolveClass(Long.parseLong(value.substring(index + 1), 36));
			Class target = owner;
			// The search checks the fields declared by the class, then each interface recursively,
			// then moves to the superclass, and it stops after java.lang.Object. A match needs the
			// exact name and the identical type.
			for (;;) {
				Field found = findDeclaredField(target, fieldName, type);
				if (found != null) {
					resolvedCache[slot] = found;
					return found;
				}
				Class[] interfaces = target.getInterfaces();
				if (interfaces != null) {
					for (int i = 0; i < interfaces.length; i++) {
						 found = findFieldInHierarchy(interfaces[i], fieldName, type);
						if (found != null) {
							resolvedCache[slot] = found;
							return found;
						}
					}
				}
				if (target.getName().equals("java.lang.Object")) {
					break;
				}
				target = target.getSuperclass();
				// When getSuperclass returns null, the walk continues from the class resolved for
				// a fixed key.
				if (target == null) {
					target = resolveClass(279839106420033L);
				}
			}
			StringBuffer sb = new StringBuffer();
			sb.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(type.getName()).append(' ')
					.append(fieldName);
			throw new RuntimeException(sb.toString());
		}
		return (Field) cached;
	}

	/**
	 * Resolves the method described by a slot. The descriptor holds the owner
	 * key, the method name and the type keys, separated by backspace characters;
	 * the last type is the return type.
	 */
	private static Method resolveMethod(long encoded) {
		int slot = decodeString(encoded);
		Object cached = resolvedCache[slot];
		if (cached instanceof String) {
			String value = names[slot];
			int index = value.indexOf('\b');
			Class owner = resolveClass(Long.parseLong(value.substring(0, index), 36));
			String methodName = value.substring(index + 1, (index = value.indexOf('\b', index + 1)));
			int sep = -1;
			int parts = index;
			// sep starts at zero and counts the separators after the method name. The loop below
			// then reads sep keys: the last one is the return type and the rest are the parameters
			// in order, so keys A, B, R give two parameters and return type R.
			do {
				sep++;
				parts++;
			} while ((parts = value.indexOf('\b', parts)) > -1);
			Class[] paramTypes = new Class[sep - 1];
			Class returnType = null;
			int from = index + 1;
			for (int i = 0; i < sep; i++) {
				int next = value.indexOf('\b', from);
				returnType = resolveClass(Long.parseLong(value.substring(from, next), 36));
				if (i < paramTypes.length) {
					paramTypes[i] = returnType;
				}
				from = next + 1;
			}
			int paramCount = sep - 1;
			Class target = owner;
			// First walks the superclass chain matching declared methods. Only if that finds
			// nothing does the second loop search the interfaces of each class on the chain.
			for (;;) {
				Method found = findDeclaredMethod(target, methodName, returnType, paramCount, paramTypes);
				if (found != null) {
					resolvedCache[slot] = found;
					return found;
				}
				if (target.getName().equals("java.lang.Object")) {
					break;
				}
				target = target.getSuperclass();
				// Ends the superclass walk when there is no superclass, after resolving the
				// fixed-key class.
				if (target == null) {
					resolveClass(279839106420033L);
					break;
				}
			}
			target = owner;
			for (;;) {
				Class[] interfaces = target.getInterfaces();
				if (interfaces != null) {
					for (int i = 0; i < interfaces.length; i++) {
						Method found = findMethodInHierarchy(interfaces[i], methodName, returnType, paramCount, paramTypes);
						if (found != null) {
							resolvedCache[slot] = found;
							return found;
						}
					}
				}
				if (target.getName().equals("java.lang.Object")) {
					break;
				}
				target = target.getSuperclass();
				if (target == null) {
					target = resolveClass(279839106420033L);
				}
			}
			StringBuffer sb = new StringBuffer();
			sb.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ')
					.append(methodName).append('(');
			for (int i = 0; i < paramCount;) {
				sb.append(paramTypes[i].getName());
				if (++i < paramCount) {
					sb.append(", ");
				}
			}
			sb.append(')');
			throw new RuntimeException(sb.toString());
		}
		return (Method) cached;
	}

	/**
	 * A method matches only on an equal name, an identical return type, the same parameter count
	 * and identical parameter classes in order; subtypes never match.
	 */
	private static Method findDeclaredMethod(Class owner, String methodName, Class returnType, int paramCount,
			Class[] paramTypes) {
		for (Method declared : owner.getDeclaredMethods()) {
			if (!declared.getName().equals(methodName) || declared.getReturnType() != returnType) {
				continue;
			}
			Class[] declaredParams = declared.getParameterTypes();
			if (declaredParams.length != paramCount) {
				continue;
			}
			boolean match = true;
			for (int i = 0; i < paramCount; i++) {
				if (declaredParams[i] != paramTypes[i]) {
					match = false;
					break;
				}
			}
			if (match) {
				return declared;
			}
		}
		return null;
	}

	/**
	 * Searches depth-first, checking each interface's own methods before its superinterfaces, and
	 * returns the first match found.
	 */
	private static Method findMethodInHierarchy(Class owner, String methodName, Class returnType, int paramCount,
			Class[] paramTypes) {
		Method direct = findDeclaredMethod(owner, methodName, returnType, paramCount, paramTypes);
		if (direct != null) {
			return direct;
		}
		Class[] interfaces = owner.getInterfaces();
		if (interfaces != null) {
			for (int i = 0; i < interfaces.length; i++) {
				Method found = findMethodInHierarchy(interfaces[i], methodName, returnType, paramCount, paramTypes);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/**
	 * A field matches on an equal name and an identical declared type.
	 */
	private static Field findDeclaredField(Class owner, String fieldName, Class type) {
		for (Field declared : owner.getDeclaredFields()) {
			if (declared.getName().equals(fieldName) && declared.getType() == type) {
				return declared;
			}
		}
		return null;
	}

	/**
	 * Searches depth-first through the superinterfaces, in the same order as
	 * findMethodInHierarchy.
	 */
	private static Field findFieldInHierarchy(Class owner, String fieldName, Class type) {
		Field direct = findDeclaredField(owner, fieldName, type);
		if (direct != null) {
			return direct;
		}
		Class[] interfaces = owner.getInterfaces();
		if (interfaces != null) {
			for (int i = 0; i < interfaces.length; i++) {
				Field found = findFieldInHierarchy(interfaces[i], fieldName, type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/**
	 * Creates a MethodHandle for the given invoke* descriptor at link time.
	 * Resolves the method/field via resolveMethod/resolveField, looks up the
	 * MethodHandle via the caller lookup, and adapts it to the expected invokedynamic
	 * call-site signature (dropping the trailing encoded slot parameter).
	 */
	private static MethodHandle createMethodHandle(MethodHandles.Lookup lookup, MutableCallSite cellSite,
			String descriptor, MethodType dispatchType, long encoded) {
		char opcode = descriptor.charAt(0);
		Method method = null;
		Field field = null;
		MethodHandle methodHandle;
		try {
			// Four opcode values choose a field accessor: an instance getter, an instance setter,
			// a static getter or a static setter. Every other value resolves a method.
			if (opcode == 200 || opcode == 219 || opcode == 229 || opcode == 164) {
				field = resolveField(encoded);
				Class owner = field.getDeclaringClass();
				String name = field.getName();
				Class type = field.getType();
				if (opcode == 200) {
					methodHandle = lookup.findGetter(owner, name, type);
				} else if (opcode == 219) {
					methodHandle = lookup.findSetter(owner, name, type);
				} else if (opcode == 229) {
					methodHandle = lookup.findStaticGetter(owner, name, type);
				} else {
					methodHandle = lookup.findStaticSetter(owner, name, type);
				}
			} else {
				method = resolveMethod(encoded);
				Class owner = method.getDeclaringClass();
				String name = method.getName();
				MethodType type = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
				if (opcode == 77) {
					methodHandle = lookup.findVirtual(owner, name, type);
				} else if (opcode == 226) {
					methodHandle = lookup.findStatic(owner, name, type);
				} else {
					// Any opcode other than the virtual and static ones links a special
					// invocation, with the owner itself as the caller class.
					methodHandle = lookup.findSpecial(owner, name, type, owner);
				}
			}
			// Adds an ignored long at the last position so the handle accepts the encoded value
			// every call passes. For example, a static method taking an int, under the site type
			// (int,long)String, gets the long inserted at index 1.
			return MethodHandles.dropArguments(methodHandle, dispatchType.parameterCount() - 1, long.class);
		} catch (Exception e) {
			StringBuilder sb = new StringBuilder();
			sb.append(e.getClass().getName()).append(" : ");
			sb.append(field != null ? field.toString()
					: method != null ? method.toString() : " null ");
			sb.append(" : ").append(e.toString());
			throw new RuntimeException(sb.toString());
		}
	}

	/**
	 * First call through a call site: links the real target, installs it and
	 * invokes it with the given arguments.
	 */
	private static Object bootstrapInvoke(MethodHandles.Lookup lookup, MutableCallSite cellSite, String descriptor,
			MethodType dispatchType, Object[] args) {
		try {
			// The encoded slot value is always the last argument, and it must be a boxed Long.
			long encoded = (long) args[args.length - 1];
			MethodHandle methodHandle = createMethodHandle(lookup, cellSite, descriptor, dispatchType, encoded);
			MethodHandle casted = MethodHandles.explicitCastArguments(methodHandle, dispatchType);
			// Later calls on this site go straight to the cast handle and never reach
			// bootstrapInvoke again.
			cellSite.setTarget(casted);
			// The current call still has to be answered, so its collected arguments are spread
			// onto the new handle.
			MethodHandle spreader = methodHandle.asSpreader(Object[].class, args.length);
			return spreader.invoke(args);
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	private static CallSite bootstrapCallSite(MethodHandles.Lookup lookup, String descriptor, MethodType dispatchType) {
		MutableCallSite cellSite = new MutableCallSite(dispatchType);
		try {
			// Binds the lookup, the site, the descriptor and the type as leading arguments and
			// collects the call's own arguments into an Object array. It then casts the result to
			// the site type so the first invocation fits exactly.
			cellSite.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(bootstrapInvokeHandle()
					.asCollector(Object[].class, dispatchType.parameterCount()), 0, lookup, cellSite, descriptor,
					dispatchType), dispatchType));
			return cellSite;
		} catch (Exception e) {
			throw new RuntimeException(new StringBuilder().append("").append(" : ").append(descriptor).append(" : ")
					.append(dispatchType.toString()).toString(), e);
		}
	}

	/**
	 * Throws its argument unchanged, checked or not. It never returns normally; the
	 * RuntimeException return type lets callers write throw.
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

	/**
	 * Links a static handle of bootstrapInvokeType once in cell 0. A lookup failure is stored as a
	 * LinkageError, so every later call throws the same error.
	 */
	private static MethodHandle bootstrapInvokeHandle() {
		CallSiteLinker linked = CallSiteLinker.cells.get(0);
		if (linked == null) {
			try {
				MethodHandle value = MethodHandles.lookup().findStatic(BoardScreen.class, String.valueOf(""), bootstrapInvokeType());
				linked = CallSiteLinker.keep(0, value, null);
			} catch (ReflectiveOperationException error) {
				linked = CallSiteLinker.keep(0, null, CallSiteLinker.failure(error));
			} catch (LinkageError error) {
				linked = CallSiteLinker.keep(0, null, error);
			}
		}
		return ((MethodHandle) linked.get());
	}

	private static MethodType bootstrapInvokeType() {
		Class<?>[] shapes = { MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class,
				Object[].class };
		return MethodType.methodType(Object.class, shapes);
	}

	/**
	 * Does the same for the call-site bootstrap handle, kept in cell 2.
	 */
	private static MethodHandle callSiteBootstrapHandle() {
		CallSiteLinker linked = CallSiteLinker.cells.get(2);
		if (linked == null) {
			try {
				MethodHandle value = MethodHandles.lookup().findStatic(BoardScreen.class, String.valueOf(""), bootstrapCallSiteType());
				linked = CallSiteLinker.keep(2, value, null);
			} catch (ReflectiveOperationException error) {
				linked = CallSiteLinker.keep(2, null, CallSiteLinker.failure(error));
			} catch (LinkageError error) {
				linked = CallSiteLinker.keep(2, null, error);
			}
		}
		return ((MethodHandle) linked.get());
	}

	private static MethodType bootstrapCallSiteType() {
		Class<?>[] shapes = { MethodHandles.Lookup.class, String.class, MethodType.class };
		return MethodType.methodType(CallSite.class, shapes);
	}

	private static MethodType textSiteType() {
		Class<?>[] shapes = { int.class, long.class };
		return MethodType.methodType(String.class, shapes);
	}

	// Each textSite method links its own call site once and returns the text it yields.
	private static String textSite0(int seed, long marker) {
		CallSiteLinker linked = CallSiteLinker.cells.get(1);
		if (linked == null) {
			try {
				CallSite site = (CallSite) CallSiteLinker.site(callSiteBootstrapHandle(), MethodHandles.lookup(),
						String.valueOf(""), textSiteType());
				linked = CallSiteLinker.keep(1, site, null);
			} catch (LinkageError error) {
				linked = CallSiteLinker.keep(1, null, error);
			}
		}
		try {
			// invokeExact needs the exact (int,long)String type, which CallSiteLinker.site has
			// already checked.
			return ((String) ((CallSite) linked.get()).getTarget().invokeExact(seed, marker));
		} catch (Throwable thrown) {
			throw CallSiteLinker.pass(thrown);
		}
	}

	private static String textSite1(int seed, long marker) {
		CallSiteLinker linked = CallSiteLinker.cells.get(3);
		if (linked == null) {
			try {
				CallSite site = (CallSite) CallSiteLinker.site(callSiteBootstrapHandle(), MethodHandles.lookup(),
						String.valueOf(""), textSiteType());
				linked = CallSiteLinker.keep(3, site, null);
			} catch (LinkageError error) {
				linked = CallSiteLinker.keep(3, null, error);
			}
		}
		try {
			return ((String) ((CallSite) linked.get()).getTarget().invokeExact(seed, marker));
		} catch (Throwable thrown) {
			throw CallSiteLinker.pass(thrown);
		}
	}

	private static String textSite2(int seed, long marker) {
		CallSiteLinker linked = CallSiteLinker.cells.get(4);
		if (linked == null) {
			try {
				CallSite site = (CallSite) CallSiteLinker.site(callSiteBootstrapHandle(), MethodHandles.lookup(),
						String.valueOf(""), textSiteType());
				linked = CallSiteLinker.keep(4, site, null);
			} catch (LinkageError error) {
				linked = CallSiteLinker.keep(4, null, error);
			}
		}
		try {
			return ((String) ((CallSite) linked.get()).getTarget().invokeExact(seed, marker));
		} catch (Throwable thrown) {
			throw CallSiteLinker.pass(thrown);
		}
	}

	private static String textSite3(int seed, long marker) {
		CallSiteLinker linked = CallSiteLinker.cells.get(5);
		if (linked == null) {
			try {
				CallSite site = (CallSite) CallSiteLinker.site(callSiteBootstrapHandle(), MethodHandles.lookup(),
						String.valueOf(""), textSiteType());
				linked = CallSiteLinker.keep(5, site, null);
			} catch (LinkageError error) {
				linked = CallSiteLinker.keep(5, null, error);
			}
		}
		try {
			return ((String) ((CallSite) linked.get()).getTarget().invokeExact(seed, marker));
		} catch (Throwable thrown) {
			throw CallSiteLinker.pass(thrown);
		}
	}

	private static final class CallSiteLinker {

		/**
		 * Cell map: 0 is the invoke handle, 2 is the call-site bootstrap, and 1, 3, 4 and 5 are
		 * the text sites.
		 */
		static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(6);
		final Object value;
		final LinkageError error;

		CallSiteLinker(Object linked, LinkageError linkError) {
			this.value = linked;
			this.error = linkError;
		}

		static CallSiteLinker keep(int linkerSlot, Object linked, LinkageError linkError) {
			// compareAndSet lets the first writer win a race, and every caller then gets the
			// stored linker, so a losing thread's result is discarded.
			cells.compareAndSet(linkerSlot, null, new CallSiteLinker(linked, linkError));
			return cells.get(linkerSlot);
		}

		Object get() {
			// A stored link failure is rethrown on every access instead of retrying the link.
			if (error != null)
				throw error;
			return value;
		}

		static Object site(MethodHandle bootstrap, Object... args) {
			try {
				Object raw = bootstrap.invokeWithArguments(args);
				if (!(raw instanceof CallSite)) {
					throw new ClassCastException();
				}
				CallSite site = (CallSite) raw;
				// The returned site must be a CallSite whose target type equals the requested
				// MethodType in args[2]. Other failures are wrapped in BootstrapMethodError, and
				// Errors propagate unchanged.
				if (!site.getTarget().type().equals(args[2])) {
					throw new WrongMethodTypeException();
				}
				return site;
			} catch (Error error2) {
				throw error2;
			} catch (Throwable throwable) {
				throw new BootstrapMethodError(throwable);
			}
		}

		static Object constant(MethodHandle bootstrap, Object... args) {
			try {
				MethodType requested = bootstrap.type();
				// Requires a bootstrap with at least two parameters whose first is a Lookup. The
				// result then goes through identity on the class in args[2], so a value of the
				// wrong type fails there.
				if (requested.parameterCount() < 2
						|| requested.parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}
				return MethodHandles.identity((Class<?>) args[2])
						.invoke(bootstrap.invokeWithArguments(args));
			} catch (Error error2) {
				throw error2;
			} catch (Throwable throwable) {
				throw new BootstrapMethodError(throwable);
			}
		}

		static LinkageError failure(ReflectiveOperationException exception) {
			// Reuses a LinkageError cause when there is one. Otherwise each later check overrides
			// the earlier default, so a NoSuchFieldException becomes NoSuchFieldError, and the
			// original cause is kept.
			if (exception.getCause() instanceof LinkageError) {
				return (LinkageError) exception.getCause();
			}
			LinkageError mapped = new IncompatibleClassChangeError(exception.getMessage());
			if (exception instanceof IllegalAccessException) {
				mapped = new IllegalAccessError(exception.getMessage());
			}
			if (exception instanceof NoSuchMethodException) {
				mapped = new NoSuchMethodError(exception.getMessage());
			}
			if (exception instanceof NoSuchFieldException) {
				mapped = new NoSuchFieldError(exception.getMessage());
			}
			mapped.initCause(
					exception.getCause() == null ? exception : exception.getCause());
			return mapped;
		}

		static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
			throw (T) throwable;
		}
	}

}
