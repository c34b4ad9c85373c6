/*
 * A game scene that loads a scene file, places its first entity and adds five copies of it in a
 * row, then hands rendering and updates to that scene each frame. Most of the class is a linking
 * layer that runs before those calls. Packed long ids select entries in the shared caches resolved
 * and names; an entry is a String until it is resolved to a Class, Field or Method. bootstrap
 * creates call sites whose first call resolves a member, builds a handle, retargets the site and
 * invokes it. The linkString helpers build and cache their call sites lazily in CallLinkage slots.
 */
package app.linkage;

import java.io.IOException;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodHandles.Lookup;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class GameScene extends BaseScene {
	/**
	 * Kept from init so onKeyHook can call exit on it.
	 */
	private GameContext stage;
	/**
	 * The loaded scene; onEvent renders it and update advances it, so init must run first.
	 */
	private Scene layer;
	/**
	 * First item of the scene, cast to Entity2; it is the template for the copies and the target
	 * of reset.
	 */
	private Entity2 sprite;

	public GameScene() {
		super(Strings.get(2662));
	}

	/**
	 * Looks for a field declared directly on owner, then searches each interface depth-first in
	 * getInterfaces order, and returns the first match or null. Superclasses are not walked here.
	 */
	private static Field findField(Class owner, String name, Class type) {
		Field field = matchField(owner, name, type);
		if (field != null)
			return field;
		Class[] ifs = owner.getInterfaces();
		if (ifs != null) {
			for (int i = 0; i < ifs.length; i++) {
				field = findField(ifs[i], name, type);
				if (field != null)
					return field;
			}
		}
		return null;
	}

	/**
	 * Matches only fields declared on owner itself, of any visibility. The type must be the
	 * identical Class object, so a subtype or boxed type does not match.
	 */
	private static Field matchField(Class owner, String name, Class type) {
		Field[] all = owner.getDeclaredFields();
		for (Field candidate : all) {
			if (candidate.getName().equals(name) && candidate.getType() == type)
				return candidate;
		}
		return null;
	}

	/**
	 * Returns the cached Class when the cell is already resolved. Otherwise it loads the decoded
	 * name and replaces the cached String with the Class, so forName runs at most once per
	 * successful cell. A failure becomes a RuntimeException that carries only the cause's text.
	 */
	private static Class loadClass(long id) {
		int cell = unpackName(id);
		Object value = resolved[cell];
		if (!(value instanceof String))
			return (Class) value;
		try {
			Class type = Class.forName(names[cell]);
			resolved[cell] = type;
			return type;
		} catch (Exception cause) {
			throw new RuntimeException(cause.toString());
		}
	}

	/**
	 * Resolves a field from a key of the form owner id, '\b', field name, '\b', type id, with both
	 * ids written in base 36. Each class in the superclass chain is checked first by its declared
	 * fields, then by its interfaces. The first hit is cached in resolved.
	 */
	private static Field resolveField(long id) {
		int cell = unpackName(id);
		Object value = resolved[cell];
		if (!(value instanceof String))
			return (Field) value;
		String key = names[cell];
		int cursor = key.indexOf('\b');
		Class owner = loadClass(Long.parseLong(key.substring(0, cursor), 36));
		int begin = cursor + 1;
		cursor = key.indexOf('\b', begin);
		String name = key.substring(begin, cursor);
		begin = cursor + 1;
		Class type = loadClass(Long.parseLong(key.substring(begin), 36));
		Class search = owner;
		do {
			Field field = matchField(search, name, type);
			if (field != null) {
				resolved[cell] = field;
				return field;
			}
			Class[] ifs = search.getInterfaces();
			if (ifs != null) {
				for (int i = 0; i < ifs.length; i++) {
					Field inherited = findField(ifs[i], name, type);
					if (inherited != null) {
						resolved[cell] = inherited;
						return inherited;
					}
				}
			}
			// The search ends with an error only after java.lang.Object itself has been checked.
			if (search.getName().equals("java.lang.Object")) {
				StringBuffer message = new StringBuffer();
				message.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(type.getName())
						.append(' ').append(name);
				throw new RuntimeException(message.toString());
			}
			search = search.getSuperclass();
			// getSuperclass is null for interfaces and primitives, so the walk continues from the
			// class loaded from a fixed id.
			if (search == null)
				search = loadClass(266970253385461L);
		} while (true);
	}

	/**
	 * Returns the first declared method, in getDeclaredMethods order, whose name, return type and
	 * first count parameter types are the identical Class objects. There is no widening or boxing.
	 */
	private static Method matchMethod(Class owner, String name, Class returnType, int count, Class[] params) {
		Method[] all = owner.getDeclaredMethods();
		for (Method candidate : all) {
			if (!candidate.getName().equals(name))
				continue;
			if (candidate.getReturnType() != returnType)
				continue;
			Class[] candidateTypes = candidate.getParameterTypes();
			if (candidateTypes.length != count)
				continue;
			boolean compatible = true;
			for (int i = 0; i < count; i++)
				compatible &= candidateTypes[i] == params[i];
			if (compatible)
				return candidate;
		}
		return null;
	}

	// XOR-decodes the entry selected by the packed id and caches the result in names.
	private static int unpackName(long id) {
		// The top 18 bits hold the cell index into resolved and names.
		int cell = (int) (id >>> 46);
		// A cell decodes only once; a later call returns as soon as names holds the text.
		if (names[cell] != null)
			return cell;
		Object value = resolved[cell];
		// A cell that is already resolved, or pre-filled in initNames, needs no text.
		if (!(value instanceof String))
			return cell;
		int mask;
		// Bits 42 to 47 pick the subtraction key from the table below.
		switch ((int) (id >>> 42 & 63)) {
		case 0:
			mask = 17;
			break;
		case 1:
			mask = 2;
			break;
		case 2:
			mask = 16;
			break;
		case 3:
			mask = 46;
			break;
		case 4:
			mask = 52;
			break;
		case 5:
			mask = 13;
			break;
		case 6:
			mask = 4;
			break;
		case 7:
			mask = 29;
			break;
		case 8:
			mask = 41;
			break;
		case 9:
			mask = 12;
			break;
		case 10:
			mask = 47;
			break;
		case 11:
			mask = 14;
			break;
		case 12:
			mask = 18;
			break;
		case 13:
			mask = 40;
			break;
		case 14:
			mask = 62;
			break;
		case 15:
			mask = 49;
			break;
		case 16:
			mask = 59;
			break;
		case 17:
			mask = 10;
			break;
		case 18:
			mask = 39;
			break;
		case 19:
			mask = 56;
			break;
		case 20:
			mask = 3;
			break;
		case 21:
			mask = 51;
			break;
		case 22:
			mask = 55;
			break;
		case 23:
			mask = 9;
			break;
		case 24:
			mask = 50;
			break;
		case 25:
			mask = 21;
			break;
		case 26:
			mask = 38;
			break;
		case 27:
			mask = 15;
			break;
		case 28:
			mask = 61;
			break;
		case 29:
			mask = 45;
			break;
		case 30:
			mask = 7;
			break;
		case 31:
			mask = 28;
			break;
		case 32:
			mask = 22;
			break;
		case 33:
			mask = 48;
			break;
		case 34:
			mask = 31;
			break;
		case 35:
			mask = 0;
			break;
		case 36:
			mask = 6;
			break;
		case 37:
			mask = 35;
			break;
		case 38:
			mask = 54;
			break;
		case 39:
			mask = 23;
			break;
		case 40:
			mask = 58;
			break;
		case 41:
			mask = 33;
			break;
		case 42:
			mask = 8;
			break;
		case 43:
			mask = 60;
			break;
		case 44:
			mask = 36;
			break;
		case 45:
			mask = 26;
			break;
		case 46:
			mask = 37;
			break;
		case 47:
			mask = 25;
			break;
		case 48:
			mask = 44;
			break;
		case 49:
			mask = 1;
			break;
		case 50:
			mask = 32;
			break;
		case 51:
			mask = 30;
			break;
		case 52:
			mask = 43;
			break;
		case 53:
			mask = 24;
			break;
		case 54:
			mask = 53;
			break;
		case 55:
			mask = 5;
			break;
		case 56:
			mask = 34;
			break;
		case 57:
			mask = 57;
			break;
		case 58:
			mask = 27;
			break;
		case 59:
			mask = 11;
			break;
		case 60:
			mask = 63;
			break;
		case 61:
			mask = 20;
			break;
		case 62:
			mask = 42;
			break;
		default:
			mask = 19;
			break;
		}
		int key = mask;
		int[] mask2 = new int[6];
		for (int i = 0; i < 6; i++) {
			// The low 42 bits hold six 7-bit values, most significant first. Each is reduced by
			// the key modulo 128; for example, a field of 5 with key 17 gives 5 - 17 = -12, which
			// becomes 116.
			int mask3 = (int) (id >>> 7 * (6 - 1 - i) & 127) - key;
			if (mask3 < 0)
				mask3 += 128;
			mask2[i] = mask3;
		}
		char[] encrypted = ((String) value).toCharArray();
		for (int i = 0; i < encrypted.length; i++) {
			int mask3 = mask2[i % mask2.length];
			// A zero value ends the XOR pass, so the characters after it keep their stored values.
			if (mask3 == 0)
				break;
			encrypted[i] ^= mask3;
		}
		names[cell] = new String(encrypted);
		return cell;
	}

	/**
	 * Resolves a method from owner id, '\b', name, '\b', then base-36 type ids each followed by
	 * '\b'. The last type id is the return type and the ones before it are the parameters.
	 * Declared methods along the superclass chain are tried first, then the interfaces of each
	 * class in that chain. The result is cached like a field.
	 */
	private static Method resolveMethod(long id) {
		int cell = unpackName(id);
		Object value = resolved[cell];
		if (!(value instanceof String))
			return (Method) value;
		String key = names[cell];
		int cursor = key.indexOf('\b');
		Class owner = loadClass(Long.parseLong(key.substring(0, cursor), 36));
		int begin = cursor + 1;
		cursor = key.indexOf('\b', begin);
		String name = key.substring(begin, cursor);
		// Counts the '\b' characters after the name separator. For a method with two parameters
		// the count is 3, which gives two parameter types and one return type.
		int params = -1;
		int scan = cursor;
		do {
			params++;
			scan++;
		} while ((scan = key.indexOf('\b', scan)) > -1);
		Class[] paramTypes = new Class[(params - 1)];
		Class returnType = null;
		begin = cursor + 1;
		for (int j = 0; j < params; j++) {
			cursor = key.indexOf('\b', begin);
			Class type = loadClass(Long.parseLong(key.substring(begin, cursor), 36));
			if (j < params - 1)
				paramTypes[j] = type;
			else
				returnType = type;
			begin = cursor + 1;
		}
		Class search = owner;
		do {
			Method method = matchMethod(search, name, returnType, params - 1, paramTypes);
			if (method != null) {
				resolved[cell] = method;
				return method;
			}
			if (search.getName().equals("java.lang.Object"))
				break;
			search = search.getSuperclass();
			if (search == null) {
				search = loadClass(266970253385461L);
				break;
			}
		} while (true);
		// The second pass starts again at owner and checks only interfaces, recursively, for each
		// class up the chain.
		search = owner;
		Class[] ifs;
		do {
			if ((ifs = search.getInterfaces()) != null) {
				for (int i = 0; i < ifs.length; i++) {
					Method inherited = findMethod(ifs[i], name, returnType, params - 1, paramTypes);
					if (inherited != null) {
						resolved[cell] = inherited;
						return inherited;
					}
				}
			}
			if (search.getName().equals("java.lang.Object"))
				break;
			search = search.getSuperclass();
			if (search == null)
				search = loadClass(266970253385461L);
		} while (true);
		// When nothing matches, the message lists the owner, the return type, the name and the
		// parameter types.
		StringBuffer message = new StringBuffer();
		message.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName())
				.append(' ').append(name).append('(');
		for (int i = 0; i < params - 1; i++) {
			message.append(paramTypes[i].getName());
			if (i + 1 < params - 1)
				message.append(", ");
		}
		message.append(')');
		throw new RuntimeException(message.toString());
	}

	/**
	 * Like findField for methods: it checks owner first, then each interface depth-first.
	 */
	private static Method findMethod(Class owner, String name, Class returnType, int count, Class[] params) {
		Method method = matchMethod(owner, name, returnType, count, params);
		if (method != null)
			return method;
		Class[] ifs = owner.getInterfaces();
		if (ifs != null) {
			for (int i = 0; i < ifs.length; i++) {
				method = findMethod(ifs[i], name, returnType, count, params);
				if (method != null)
					return method;
			}
		}
		return null;
	}

	// The first character of the encoded name selects the kind of handle: four tags pick
	// field accessors, every other tag picks a virtual, static or special method lookup.
	private static MethodHandle getHandle(Lookup lk, MutableCallSite callSite, String encoded, MethodType type,
			long id) {
		char tag = encoded.charAt(0);
		Field field = null;
		Method method = null;
		try {
			MethodHandle raw;
			switch (tag) {
			case 'M':
			case 'Z':
			case '\u00cc':
			case '\u00e7':
				field = resolveField(id);
				Class target1 = field.getDeclaringClass();
				String key = field.getName();
				Class keyType = field.getType();
				if (tag == 'M')
					raw = lk.findGetter(target1, key, keyType);
				else if (tag == 'Z')
					raw = lk.findSetter(target1, key, keyType);
				else if (tag == '\u00cc')
					raw = lk.findStaticGetter(target1, key, keyType);
				else
					raw = lk.findStaticSetter(target1, key, keyType);
				break;
			default:
				method = resolveMethod(id);
				Class target = method.getDeclaringClass();
				String name = method.getName();
				MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
				// Tags 214 and 218 select virtual and static lookups. Any other method tag uses
				// findSpecial with the declaring class as the caller.
				if (tag == 214)
					raw = lk.findVirtual(target, name, methodType);
				else if (tag == 218)
					raw = lk.findStatic(target, name, methodType);
				else
					raw = lk.findSpecial(target, name, methodType, target);
			}
			// Adds a trailing long parameter that the handle ignores, so it accepts the packed id
			// that each call site passes last.
			return MethodHandles.dropArguments(raw, type.parameterCount() - 1, long.class);
		} catch (Exception cause) {
			// The rethrown message names the exception class, the member being linked, if any, and
			// the cause.
			StringBuilder root = new StringBuilder();
			root.append(cause.getClass().getName()).append(" : ")
					.append(field != null ? field.toString() : (method != null ? method.toString() : " null "))
					.append(" : ").append(cause.toString());
			throw new RuntimeException(root.toString());
		}
	}

	/**
	 * Runs on the first call through a site. The packed id is the last argument, boxed as a Long.
	 */
	private static Object invokeHandle(Lookup lk, MutableCallSite callSite, String encoded, MethodType type,
			Object[] args) {
		try {
			MethodHandle raw = getHandle(lk, callSite, encoded, type, (Long) args[args.length - 1]);
			// Retargets the site to the resolved handle, cast to the site's type, so later calls
			// skip resolution.
			callSite.setTarget(MethodHandles.explicitCastArguments(raw, type));
			// Invokes the handle with the collected arguments for this first call only.
			return raw.asSpreader(Object[].class, args.length).invoke(args);
		} catch (Throwable error) {
			// Rethrows the original throwable unchanged, even when it is a checked exception.
			throw rethrow(error);
		}
	}

	/**
	 * Creates a site whose initial target collects every argument into an Object[] and passes it
	 * to the handle from linkHandle0. That handle is first given the lookup, the site, the encoded
	 * name and the type, the same leading parameters as invokeHandle.
	 */
	private static CallSite bootstrap(final Lookup lk, final String encoded, final MethodType type) {
		MutableCallSite callSite = new MutableCallSite(type);
		try {
			MethodHandle invoke = linkHandle0().asCollector(Object[].class, type.parameterCount());
			invoke = MethodHandles.insertArguments(invoke, 0, lk, callSite, encoded, type);
			invoke = MethodHandles.explicitCastArguments(invoke, type);
			callSite.setTarget(invoke);
			return callSite;
		} catch (Exception cause) {
			throw new RuntimeException("" + " : " + (encoded) + " : " + (type.toString()), cause);
		}
	}

	@Override
	public void init(GameContext stage) throws GameException {
		this.stage = stage;
		try {
			layer = SceneXml.readScene(linkString0(2663, 296741772373171L));
			sprite = (Entity2) layer.getItem(0);
			sprite.setPosition(400.0F, 100.0F);
			// Five copies go on the row y = 400 at x = 133, 266, 399, 532 and 665, which is (i +
			// 1) * 133. Each name gets the index appended.
			for (int i = 0; i < 5; i++) {
				Entity2 player = sprite.copy();
				if (player != null) {
					player.name += linkString2(2665, 296741772373171L) + i;
					player.setPosition((i + 1) * 133, 400.0F);
					layer.add(player);
				} else {
					// A null copy aborts init with a GameException before any later copies are
					// added.
					throw new GameException(linkString1(2664, 296741772373171L));
				}
			}
		} catch (IOException cause) {
			// Read failures surface as GameException with the IOException as its cause.
			throw new GameException(linkString3(2666, 296741772373171L), cause);
		}
	}

	@Override
	public void onKeyHook(int keyCode, char keyChar) {
		// The two key checks are independent; code 1 calls exit and code 37 resets the sprite.
		if (keyCode == 1)
			this.stage.exit();
		if (keyCode == 37)
			sprite.reset();
	}

	@Override
	public void onEvent(GameContext stage, Graphics out) throws GameException {
		layer.render();
	}

	@Override
	public void update(GameContext stage, int interval) throws GameException {
		layer.update(interval);
	}

	/**
	 * Starts an 800 by 600 window with this scene. Start-up errors are only printed.
	 */
	public static void main(String[] args) {
		try {
			GameWindow2 game = new GameWindow2(new GameScene());
			game.setDisplayMode(800, 600, false);
			game.start();
		} catch (GameException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The generic throw lets a checked throwable pass without being declared. The return type lets
	 * callers write throw rethrow(e).
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
		throw (T) t;
	}

	/**
	 * Per-cell cache: a String means unresolved, and otherwise the entry holds a Class, Field or
	 * Method.
	 */
	private static final Object[] resolved = new Object[5];
	/**
	 * Decoded key text per cell, filled lazily by unpackName.
	 */
	private static final String[] names = new String[5];

	static {
		// The caches must be filled before any call site or loadClass runs.
		initNames();
	}

	private static void initNames() {
		resolved[0] = "";
		// Cell 1 is pre-resolved to int.class because Class.forName cannot load a primitive.
		resolved[1] = int.class;
		names[1] = "java/lang/Integer";
		resolved[2] = "";
		resolved[3] = "";
		resolved[4] = "";
	}

	/**
	 * Holds one result per linking slot, either a value or the LinkageError from the first
	 * attempt.
	 */
	private static final class CallLinkage {
		/**
		 * Slots: 0 linkHandle0, 1 linkString0, 2 linkBootstrap, 3 linkString1, 4 linkString2, 5
		 * linkString3.
		 */
		static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray<CallLinkage>(6);
		final Object value;
		final LinkageError error;

		CallLinkage(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		static CallLinkage keep(int cell, Object value, LinkageError error) {
			// The first stored result wins when threads race, and every caller gets that stored
			// result back.
			cells.compareAndSet(cell, null, new CallLinkage(value, error));
			return cells.get(cell);
		}

		Object get() {
			// A stored failure is thrown on every access, so a slot that failed once stays failed.
			if (error != null)
				throw error;
			return value;
		}

		/**
		 * Runs a bootstrap handle and requires a CallSite whose target type equals args[2], the
		 * requested type. Errors pass through, and other throwables are wrapped in
		 * BootstrapMethodError.
		 */
		static Object site(MethodHandle bootstrap, Object... args) {
			try {
				Object result = bootstrap.invokeWithArguments(args);
				if (!(result instanceof CallSite))
					throw new ClassCastException();
				CallSite callSite = (CallSite) result;
				if (!callSite.getTarget().type().equals(args[2]))
					throw new WrongMethodTypeException();
				return result;
			} catch (Error error) {
				throw error;
			} catch (Throwable cause) {
				throw new BootstrapMethodError(cause);
			}
		}

		static Object constant(MethodHandle bootstrap, Object... args) {
			try {
				if (bootstrap.type().parameterCount() < 2
						|| bootstrap.type().parameterType(0) != Lookup.class)
					throw new BootstrapMethodError();
				// Casts the bootstrap result to the class given as args[2] by passing it through
				// an identity handle.
				MethodHandle invoke = MethodHandles.identity((Class<?>) args[2]);
				return invoke.invoke(bootstrap.invokeWithArguments(args));
			} catch (Error error) {
				throw error;
			} catch (Throwable cause) {
				throw new BootstrapMethodError(cause);
			}
		}

		/**
		 * Converts a reflective exception into the matching linkage error. The checks run in
		 * order, so a later match replaces IncompatibleClassChangeError. A LinkageError already
		 * set as the cause is returned as is.
		 */
		static LinkageError failure(ReflectiveOperationException cause) {
			if (cause.getCause() instanceof LinkageError)
				return (LinkageError) cause.getCause();
			LinkageError error = new IncompatibleClassChangeError(cause.getMessage());
			if (cause instanceof IllegalAccessException)
				error = new IllegalAccessError(cause.getMessage());
			if (cause instanceof NoSuchMethodException)
				error = new NoSuchMethodError(cause.getMessage());
			if (cause instanceof NoSuchFieldException)
				error = new NoSuchFieldError(cause.getMessage());
			error.initCause(cause.getCause() == null ? cause : cause.getCause());
			return error;
		}

		static <T extends Throwable> RuntimeException pass(Throwable value) throws T {
			throw (T) value;
		}
	}

	/**
	 * Looks up and caches, in slot 0, a static handle of this class with the linkType0 shape. A
	 * failure is cached as well.
	 */
	private static MethodHandle linkHandle0() {
		CallLinkage linked = CallLinkage.cells.get(0);
		if (linked != null)
			return (MethodHandle) linked.get();
		try {
			MethodHandle value = MethodHandles.lookup().findStatic(GameScene.class, "",
					linkType0());
			return (MethodHandle) CallLinkage.keep(0, value, null).get();
		} catch (LinkageError error) {
			return (MethodHandle) CallLinkage.keep(0, null, error).get();
		} catch (ReflectiveOperationException error) {
			return (MethodHandle) CallLinkage.keep(0, null, CallLinkage.failure(error)).get();
		}
	}

	/**
	 * This is the same shape as invokeHandle: lookup, site, encoded name, type and the collected
	 * arguments.
	 */
	private static MethodType linkType0() {
		Class<?>[] args = { Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class };
		return MethodType.methodType(Object.class, args);
	}

	/**
	 * Builds the slot 1 call site once, then calls its target with exactly (int, long) returning
	 * String, as invokeExact requires.
	 */
	private static String linkString0(int index, long seed) {
		CallLinkage linked = CallLinkage.cells.get(1);
		if (linked == null) {
			try {
				Object site = CallLinkage.site(linkBootstrap(), MethodHandles.lookup(), "",
						linkStringType());
				linked = CallLinkage.keep(1, site, null);
			} catch (LinkageError error) {
				linked = CallLinkage.keep(1, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
		} catch (Throwable value) {
			throw CallLinkage.pass(value);
		}
	}

	/**
	 * Caches a static bootstrap handle with the usual lookup, name and type shape in slot 2.
	 */
	private static MethodHandle linkBootstrap() {
		CallLinkage linked = CallLinkage.cells.get(2);
		if (linked != null)
			return (MethodHandle) linked.get();
		try {
			MethodHandle value = MethodHandles.lookup().findStatic(GameScene.class, "",
					linkBootstrapType());
			return (MethodHandle) CallLinkage.keep(2, value, null).get();
		} catch (LinkageError error) {
			return (MethodHandle) CallLinkage.keep(2, null, error).get();
		} catch (ReflectiveOperationException error) {
			return (MethodHandle) CallLinkage.keep(2, null, CallLinkage.failure(error)).get();
		}
	}

	private static MethodType linkBootstrapType() {
		Class<?>[] args = { Lookup.class, String.class, MethodType.class };
		return MethodType.methodType(CallSite.class, args);
	}

	private static MethodType linkStringType() {
		Class<?>[] args = { int.class, long.class };
		return MethodType.methodType(String.class, args);
	}

	/**
	 * The same scheme as linkString0, using slot 3.
	 */
	private static String linkString1(int index, long seed) {
		CallLinkage linked = CallLinkage.cells.get(3);
		if (linked == null) {
			try {
				Object site = CallLinkage.site(linkBootstrap(), MethodHandles.lookup(), "",
						linkStringType());
				linked = CallLinkage.keep(3, site, null);
			} catch (LinkageError error) {
				linked = CallLinkage.keep(3, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
		} catch (Throwable value) {
			throw CallLinkage.pass(value);
		}
	}

	/**
	 * The same scheme as linkString0, using slot 4.
	 */
	private static String linkString2(int index, long seed) {
		CallLinkage linked = CallLinkage.cells.get(4);
		if (linked == null) {
			try {
				Object site = CallLinkage.site(linkBootstrap(), MethodHandles.lookup(), "",
						linkStringType());
				linked = CallLinkage.keep(4, site, null);
			} catch (LinkageError error) {
				linked = CallLinkage.keep(4, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
		} catch (Throwable value) {
			throw CallLinkage.pass(value);
		}
	}

	/**
	 * The same scheme as linkString0, using slot 5.
	 */
	private static String linkString3(int index, long seed) {
		CallLinkage linked = CallLinkage.cells.get(5);
		if (linked == null) {
			try {
				Object site = CallLinkage.site(linkBootstrap(), MethodHandles.lookup(), "",
						linkStringType());
				linked = CallLinkage.keep(5, site, null);
			} catch (LinkageError error) {
				linked = CallLinkage.keep(5, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
		} catch (Throwable value) {
			throw CallLinkage.pass(value);
		}
	}
}
