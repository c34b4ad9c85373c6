/*
 * Shows a sprite whose tint is toggled by key code 0x39, with the string passed to the Sprite and
 * the text drawn on screen both fetched through call sites linked at runtime. Two five-slot tables
 * hold encoded entries: decode turns a 64-bit key into a slot index and decodes that slot's text,
 * and resolveClass, resolveField and resolveMethod parse the text into reflective members, caching
 * each result in the same slot. bootstrap and invokeLinked link a MutableCallSite on its first
 * call, using the trailing long argument to pick the member, then retarget the site to that
 * member. ReasonOfLinkage caches each one-time lookup, or its failure, in four atomic cells.
 */
package app.linkage;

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

public class SpriteDemo extends BaseScene {
	private Sprite sprite;
	/**
	 * When true, render draws the sprite without a tint; key code 0x39 flips it.
	 */
	private boolean paused;
	/**
	 * Kept from init so onKeyHook can call exit.
	 */
	private GameContext screen;

	// Scrambled entries, replaced by the resolved class, field or method once looked up
	private static final Object[] resolved = new Object[5];
	// Descrambled form of the entries above
	private static final String[] decoded = new String[5];

	public SpriteDemo() {
		super(Strings.get(510));
	}

	/**
	 * Entry text has three parts separated by backspace characters: a base-36 class key, the field
	 * name and a base-36 key for the field's type. The search walks from that class up the
	 * superclass chain, checking declared fields and then interfaces at each level, and caches the
	 * Field in resolved so later calls skip the parse.
	 */
	private static Field resolveField(long l) {
		int i = decode(l);
		Object obj = resolved[i];
		// A String in the slot means the field is not yet resolved; otherwise the cached Field is
		// returned below.
		if (obj instanceof String) {
			String s = decoded[i];
			int j = s.indexOf('\b');
			// For text of the form K1\bname\bK2, j lands on the first separator, so substring(0,
			// j) is K1, parsed in base 36 and resolved as a class key.
			Class klass = resolveClass(Long.parseLong(s.substring(0, j), 36));
			j++;
			int k = s.indexOf('\b', j);
			String declaringName = s.substring(j, k);
			k++;
			Class declaringType = resolveClass(Long.parseLong(s.substring(k), 36));
			Class current = klass;
			do {
				Field field = matchField(current, declaringName, declaringType);
				if (field != null) {
					resolved[i] = field;
					return field;
				}
				Class[] interfaces = current.getInterfaces();
				if (interfaces != null) {
					for (int q = 0; q < interfaces.length; q ++) {
						Field inter = findField(interfaces[q], declaringName, declaringType);
						if (inter != null) {
							resolved[i] = inter;
							return inter;
						}
					}
				}
				// Reaching Object without a match ends the search with a RuntimeException naming
				// the class, the type and the field.
				if (current.getName().equals("java.lang.Object")) {
					StringBuffer sb = new StringBuffer();
					sb.append("NoSuchFieldException in ").append(klass.getName()).append(' ')
							.append(declaringType.getName()).append(' ').append(declaringName);
					throw new RuntimeException(sb.toString());
				}
				current = current.getSuperclass();
				// A null superclass switches the walk to the class stored under a fixed key.
				if (current == null) {
					current = resolveClass(250807999470118L);
				}
			} while (true);
		}
		return (Field) obj;
	}

	/**
	 * Depth-first search of a class and then, recursively, each of its superinterfaces in
	 * declaration order; returns the first exact match or null.
	 */
	private static Method findMethod(Class klass, String name, Class rt, int paramCount, Class[] paramTypes) {
		Method m = matchMethod(klass, name, rt, paramCount, paramTypes);
		if (m != null) {
			return m;
		}
		Class[] cls = klass.getInterfaces();
		if (cls != null) {
			for (int i = 0; i < cls.length; i ++) {
				Method method = findMethod(cls[i], name, rt, paramCount, paramTypes);
				if (method != null) {
					return method;
				}
			}
		}
		return null;
	}

	/**
	 * Passes the decoded slot text to Class.forName and replaces the String in resolved with the
	 * Class, so later calls return the cache. A lookup failure becomes a RuntimeException carrying
	 * only the exception's toString.
	 */
	private static Class resolveClass(long l) {
		Object obj = null;
		int i = decode(l);
		Object obj1 = resolved[i];
		Class type = null;
		try {
			if (obj1 instanceof String) {
				type = Class.forName(decoded[i]);
				resolved[i] = type;
				return type;
			}
		} catch (Exception exception) {
			throw new RuntimeException(exception.toString());
		}
		type = (Class) obj1;
		return type;
	}

	/**
	 * Same depth-first interface walk as findMethod, for fields matched by name and exact type.
	 */
	private static Field findField(Class klass, String decName, Class decType) {
		Field field = matchField(klass, decName, decType);
		if (field != null) {
			return field;
		}
		Class[] cls = klass.getInterfaces();
		if (cls != null) {
			for (int i = 0; i < cls.length; i ++) {
				Field inter = findField(cls[i], decName, decType);
				if (inter != null) {
					return inter;
				}
			}
		}
		return null;
	}

	/**
	 * Entry text is a class key, the method name, then one base-36 class key per parameter and a
	 * final key for the return type, each followed by a backspace separator. Superclasses are
	 * searched first for a declared match, then the interfaces of each class in the chain; the
	 * first hit is cached in resolved.
	 */
	private static Method resolveMethod(long key) {
		int i = decode(key);
		Object obj = resolved[i];
		if (obj instanceof String) {
			String s = decoded[i];
			int j = s.indexOf('\b');
			Class klass = resolveClass(Long.parseLong(s.substring(0, j), 36));
			j++;
			int k = s.indexOf('\b', j);
			String name = s.substring(j, k);
			// Count the remaining type entries; the last one is the return type
			int l = -1;
			int pos = k;
			do {
				l++;
				pos++;
				pos = s.indexOf('\b', pos);
			} while (pos > -1);
			// For text K\bn\bP\bR\b the counting loop finds separators at 5 and 7 and then none,
			// leaving l = 2, so number = 1 parameter (P) and R is the return type; every key, the
			// last included, must be followed by a separator.
			int number = l - 1;
			Class params[] = new Class[number];
			Class rt = null;
			int start = k + 1;
			// Each key is resolved in order, so rt ends up holding the last one, the return type.
			for (int idx = 0; idx < l; idx++) {
				int end = s.indexOf('\b', start);
				rt = resolveClass(Long.parseLong(s.substring(start, end), 36));
				if (idx < number) {
					params[idx] = rt;
				}
				start = end + 1;
			}

			Class current = klass;
			do {
				Method method = matchMethod(current, name, rt, number, params);
				if (method != null) {
					resolved[i] = method;
					return method;
				}
				// First pass: look for an exact declared match up the superclass chain, stopping
				// after Object.
				if (current.getName().equals("java.lang.Object")) {
					break;
				}
				current = current.getSuperclass();
				// A null superclass swaps in the class under the fixed key but ends this pass
				// without checking it.
				if (current == null) {
					current = resolveClass(250807999470118L);
					break;
				}
			} while (true);
			// Second pass: for each class in the chain, search its interfaces depth-first.
			current = klass;
			do {
				Class interfaces[] = current.getInterfaces();
				if (interfaces != null) {
					for (int idx = 0; idx < interfaces.length; idx++) {
						Method inter = findMethod(interfaces[idx], name, rt, number, params);
						if (inter != null) {
							resolved[i] = inter;
							return inter;
						}
					}
				}
				if (current.getName().equals("java.lang.Object")) {
					break;
				}
				current = current.getSuperclass();
				if (current == null) {
					current = resolveClass(250807999470118L);
				}
			} while (true);

			// No match in either pass gives a RuntimeException with the signature spelled out,
			// e.g. "NoSuchMethodException in C R n(P1, P2)".
			StringBuffer sb = new StringBuffer();
			sb.append("NoSuchMethodException in ").append(klass.getName()).append(' ').append(rt.getName()).
					append(' ').append(name).append('(');
			for (int p = 0; p < number;) {
				sb.append(params[p].getName());
				p++;
				if (p < number) {
					sb.append(", ");
				}
			}

			sb.append(')');
			throw new RuntimeException(sb.toString());
		} else {
			return (Method) obj;
		}
	}

	/**
	 * The site's first target collects all call arguments into an Object[] and passes them, with
	 * the lookup, the site itself, the name and the call type pre-bound, to the handle from
	 * lookupHandle0, whose type matches invokeLinked's. explicitCastArguments adapts the Object
	 * result back to the call type.
	 */
	private static CallSite bootstrap(Lookup lookup, String name, MethodType type) {
		MutableCallSite site = new MutableCallSite(type);
		try {
			MethodHandle b = lookupHandle0();
			b = b.asCollector(Object[].class, type.parameterCount())
					.bindTo(lookup).bindTo(site).bindTo(name).bindTo(type);
			b = MethodHandles.explicitCastArguments(b, type);
			site.setTarget(b);
		} catch (Exception e) {
			String errorMsg = "" + " : " + name + " : " + type.toString();
			throw new RuntimeException(errorMsg, e);
		}
		return site;
	}

	@Override
	public void init(GameContext game) throws FlaggedException {
		screen = game;
		// The constructor argument comes through the call site cached in cell 1.
		sprite = new Sprite(decodeSite0(511, 281610180901870L));
	}

	/**
	 * Only members declared directly on cl are checked; a match needs the same name, the identical
	 * return type and identical parameter types in order, and the first in getDeclaredMethods
	 * order wins.
	 */
	private static Method matchMethod(Class cl, String elementName, Class elementType, int length, Class[] paramTypes) {
		Method[] methods = cl.getDeclaredMethods();
		Method result = null;
		for (Method toCall : methods) {
			if (toCall.getName().equals(elementName)) {
				if (toCall.getReturnType() == elementType) {
					Class[] params = toCall.getParameterTypes();
					if (params.length == length) {
						boolean equals = true;
						for (int i = 0; i < length; i ++) {
							if (params[i] != paramTypes[i]) {
								equals = false;
								break;
							}
						}
						if (equals) {
							result = toCall;
							break;
						}
					}
				}
			}
		}
		return result;
	}
	
	/**
	 * The first character of the call name picks the kind of handle: four characters select field
	 * getters and setters, and any other selects a virtual, static or special method lookup.
	 * creds, the trailing long of the call, keys the member through resolveField or resolveMethod.
	 */
	private static MethodHandle linkMethodHandle(Lookup lookup, MutableCallSite site, String identifier, MethodType type, long creds) {
		char kind = identifier.charAt(0);
		Object toReturn = null;
		MethodHandle handle = null;
		Field field = null;
		Method method = null;
		try {
			switch (kind) {
			// field access: getter, setter, static getter, static setter
			case '\u00ec':
			case 'M':
			case 'F':
			case 'i':
				field = resolveField(creds);
				Class target = field.getDeclaringClass();
				String name = field.getName();
				Class ret = field.getType();
				if (kind == '\u00ec') {
					handle = lookup.findGetter(target, name, ret);
				} else if (kind == 'M') {
					handle = lookup.findSetter(target, name, ret);
				} else if (kind == 'F') {
					handle = lookup.findStaticGetter(target, name, ret);
				} else {
					handle = lookup.findStaticSetter(target, name, ret);
				}
				break;
			default:
				method = resolveMethod(creds);
				target = method.getDeclaringClass();
				name = method.getName();
				MethodType mt = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
				// Any character other than these two falls through to findSpecial, with the
				// declaring class as the caller.
				if (kind == 0xD5) {
					handle = lookup.findVirtual(target, name, mt);
				} else if (kind == 'k') {
					handle = lookup.findStatic(target, name, mt);
				} else {
					handle = lookup.findSpecial(target, name, mt, target);
				}
			}
			toReturn = handle;
			// The member handle does not take the key, so a long parameter is dropped at the last
			// position to match the call type, whose final parameter is that key.
			toReturn = MethodHandles.dropArguments((MethodHandle) toReturn, type.parameterCount() - 1, long.class);
		} catch (Exception e) {
			// Failures are rethrown with the exception class, the member if one was found, and the
			// message.
			StringBuilder sb = new StringBuilder();
			String gen = null;
			if (field != null) {
				gen = field.toString();
			} else {
				if (method != null) {
					gen = method.toString();
				} else {
					gen = " null ";
				}
			}
			sb.append(e.getClass().getName()).append(" : ").append(gen).append(" : ").append(e.toString());
			throw new RuntimeException(sb.toString());
		}
		return (MethodHandle) toReturn;
	}

	/**
	 * Runs on a site's first call: the last argument is the member key, the linked handle becomes
	 * the site's target so later calls skip this method, and this call is finished by spreading
	 * the collected arguments into the new handle.
	 */
	private static Object invokeLinked(Lookup lookup, MutableCallSite site, String s, MethodType type, Object[] args) {
		try {
			MethodHandle mh = linkMethodHandle(lookup, site, s, type, (long) args[args.length - 1]);
			site.setTarget(MethodHandles.explicitCastArguments(mh, type));
			return mh.asSpreader(Object[].class, args.length).invoke(args);
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}

	/**
	 * Descrambles the entry whose index sits in the top bits of the key and returns that index.
	 */
	private static int decode(long l) {
		// The top 18 bits give the slot index, which must be below the table size of 5.
		int i = (int) (l >>> 46);
		// Check if we've already processed anything
		if (decoded[i] != null) {
			return i;
		}
		Object obj = resolved[i];
		String s = null;
		int j = 0;
		if (obj instanceof String) {
			// Otherwise process right away
			j = (int) (l >>> 42 & 63);
			switch (j) {
			case 0:
				j = 63;
				break;
			case 1:
				j = 53;
				break;
			case 2:
				j = 8;
				break;
			case 3:
				j = 11;
				break;
			case 4:
				j = 35;
				break;
			case 5:
				j = 48;
				break;
			case 6:
				j = 10;
				break;
			case 7:
				j = 25;
				break;
			case 8:
				j = 27;
				break;
			case 9:
				j = 45;
				break;
			case 10:
				j = 61;
				break;
			case 11:
				j = 38;
				break;
			case 12:
				j = 43;
				break;
			case 13:
				j = 33;
				break;
			case 14:
				j = 32;
				break;
			case 15:
				j = 2;
				break;
			case 16:
				j = 40;
				break;
			case 17:
				j = 59;
				break;
			case 18:
				j = 20;
				break;
			case 19:
				j = 39;
				break;
			case 20:
				j = 51;
				break;
			case 21:
				j = 52;
				break;
			case 22:
				j = 36;
				break;
			case 23:
				j = 57;
				break;
			case 24:
				j = 3;
				break;
			case 25:
				j = 49;
				break;
			case 26:
				j = 28;
				break;
			case 27:
				j = 23;
				break;
			case 28:
				j = 56;
				break;
			case 29:
				j = 54;
				break;
			case 30:
				j = 31;
				break;
			case 31:
				j = 15;
				break;
			case 32:
				j = 16;
				break;
			case 33:
				j = 17;
				break;
			case 34:
				j = 55;
				break;
			case 35:
				j = 44;
				break;
			case 36:
				j = 42;
				break;
			case 37:
				j = 0;
				break;
			case 38:
				j = 46;
				break;
			case 39:
				j = 14;
				break;
			case 40:
				j = 26;
				break;
			case 41:
				j = 5;
				break;
			case 42:
				j = 37;
				break;
			case 43:
				j = 21;
				break;
			case 44:
				j = 47;
				break;
			case 45:
				j = 12;
				break;
			case 46:
				j = 24;
				break;
			case 47:
				j = 62;
				break;
			case 48:
				j = 34;
				break;
			case 49:
				j = 50;
				break;
			case 50:
				j = 58;
				break;
			case 51:
				j = 4;
				break;
			case 52:
				j = 18;
				break;
			case 53:
				j = 30;
				break;
			case 54:
				j = 1;
				break;
			case 55:
				j = 13;
				break;
			case 56:
				j = 22;
				break;
			case 57:
				j = 19;
				break;
			case 58:
				j = 9;
				break;
			case 59:
				j = 60;
				break;
			case 60:
				j = 7;
				break;
			case 61:
				j = 41;
				break;
			case 62:
				j = 6;
				break;
			case 63:
			default:
				j = 29;
				break;
			}
			
			// Generate array containing the xor keys
			int[] decVals = new int[6];
			// Six 7-bit fields from the low 42 bits, highest first, are each reduced by the shift
			// modulo 128 to form the XOR keys; e.g. a field of 5 with shift 8 gives 5 - 8 + 128 =
			// 125.
			for (int k = 0; k < 6; ++k) {
				int key = (int) (l >>> (7 * (5 - k)) & 127);
				key -= j;
				if (key < 0) {
					key += 128;
				}
				decVals[k] = key;
			}
			// Apply the keys to the characters
			char[] raw = ((String) obj).toCharArray();
			// Keys repeat every six characters; a zero key stops the pass and leaves the rest of
			// the text as stored.
			for (int k = 0; k < raw.length; ++k) {
				int val = decVals[k % decVals.length];
				if (val != 0) {
					raw[k] ^= val;
				} else {
					break;
				}
			}
			s = new String(raw);
			// Register descrambled String
			decoded[i] = s;
		}
		return i;
	}

	@Override
	public void onKeyHook(int mKey, char chr) {
		if (mKey == 0x39) {
			paused = !paused;
		}
		
		if (mKey == 0x1) {
			screen.exit();
		}
	}

	/**
	 * Returns the first field declared on cl with this exact name and exact type, or null;
	 * inherited fields are left to the callers' walks.
	 */
	private static Field matchField(Class cl, String elementName, Class elementType) {
		Field[] fields = cl.getDeclaredFields();
		Field result = null;
		for (Field field : fields) {
			if (field.getName().equals(elementName)) {
				if (field.getType() == elementType) {
					result = field;
					break;
				}
			}
		}
		return result;
	}

	@Override
	public void update(GameContext game, int i) {
	}

	@Override
	public void render(GameContext game, Graphics g) {
		// The caption comes through the call site in cell 3, with the same key as in init but
		// index 512.
		g.drawString(decodeSite1(512, 281610180901870L), 10f, 50f);
		// When paused the sprite is drawn plain; otherwise it is drawn at its own size with a
		// filter of red 1, green 0, blue 1.
		if (paused) {
			sprite.draw(100f, 100f);
		} else {
			sprite.draw(100f, 100f, sprite.getWidth(), sprite.getHeight(), new Color2(1f, 0f, 1f, 1f));
		}
	}

	public static void main(String[] boom) {
		try {
			GameWindow2 window = new GameWindow2(new SpriteDemo());
			window.setDisplayMode(800, 600, false);
			window.start();
		} catch (FlaggedException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * The generic throwable type lets a checked Throwable be thrown without wrapping, and the
	 * return type lets callers write throw rethrow(...).
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

	/**
	 * Holds either a linked value or the LinkageError from trying to link it; its four cells hold
	 * the bridge handles in 0 and 2 and the call sites in 1 and 3.
	 */
	private static final class ReasonOfLinkage {

		static final AtomicReferenceArray<ReasonOfLinkage> cells = new AtomicReferenceArray<ReasonOfLinkage>(4);
		final Object value;
		final LinkageError error;

		ReasonOfLinkage(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		static ReasonOfLinkage keep(int index, Object value, LinkageError error) {
			// compareAndSet keeps only the first result stored in a cell, so racing threads all
			// read back the same outcome.
			cells.compareAndSet(index, null, new ReasonOfLinkage(value, error));
			return cells.get(index);
		}

		/**
		 * A stored failure is rethrown on every use rather than retried.
		 */
		Object get() {
			if (error != null) {
				throw error;
			}
			return value;
		}

		/**
		 * Invokes the bootstrap handle and checks that it returned a CallSite whose target type
		 * equals args[2], the requested call type; failures other than Errors become a
		 * BootstrapMethodError.
		 */
		static Object site(MethodHandle bm, Object... args) {
			try {
				Object site = bm.invokeWithArguments(args);
				if (!(site instanceof CallSite)) {
					throw new ClassCastException();
				}
				if (!((CallSite) site).getTarget().type().equals(args[2])) {
					throw new WrongMethodTypeException();
				}
				return site;
			} catch (Error e) {
				throw e;
			} catch (Throwable ex) {
				throw new BootstrapMethodError(ex);
			}
		}

		/**
		 * Requires a handle with at least two parameters and a Lookup first, then casts its result
		 * to the class in args[2] through an identity handle.
		 */
		static Object constant(MethodHandle bm, Object... args) {
			try {
				if (bm.type().parameterCount() < 2 || bm.type().parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}
				return MethodHandles.identity((Class<?>) args[2]).invoke(bm.invokeWithArguments(args));
			} catch (Error e) {
				throw e;
			} catch (Throwable ex) {
				throw new BootstrapMethodError(ex);
			}
		}

		/**
		 * Maps a reflective exception to a LinkageError: a LinkageError cause is returned as is,
		 * access, missing-method and missing-field cases get their own error, anything else
		 * becomes an IncompatibleClassChangeError, and the cause is chained.
		 */
		static LinkageError failure(ReflectiveOperationException ex) {
			if (ex.getCause() instanceof LinkageError) {
				return (LinkageError) ex.getCause();
			}
			LinkageError le = new IncompatibleClassChangeError(ex.getMessage());
			if (ex instanceof IllegalAccessException) {
				le = new IllegalAccessError(ex.getMessage());
			}
			if (ex instanceof NoSuchMethodException) {
				le = new NoSuchMethodError(ex.getMessage());
			}
			if (ex instanceof NoSuchFieldException) {
				le = new NoSuchFieldError(ex.getMessage());
			}
			le.initCause(ex.getCause() == null ? ex : ex.getCause());
			return le;
		}

		static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
			throw (T) thrown;
		}
	}

	/**
	 * Looks up, once, a static method of this class with the Object[]-collecting type from
	 * bootstrapType0, and caches the handle or the failure in cell 0.
	 */
	private static MethodHandle lookupHandle0() {
		ReasonOfLinkage ir = ReasonOfLinkage.cells.get(0);
		if (ir == null) {
			try {
				Lookup lookup = MethodHandles.lookup();
				MethodType bsmTypes = bootstrapType0();
				MethodHandle bridge = lookup.findStatic(SpriteDemo.class, "", bsmTypes);
				ir = ReasonOfLinkage.keep(0, bridge, null);
			} catch (ReflectiveOperationException ex1) {
				ir = ReasonOfLinkage.keep(0, null, ReasonOfLinkage.failure(ex1));
			} catch (LinkageError le) {
				ir = ReasonOfLinkage.keep(0, null, le);
			}
		}
		return (MethodHandle) ir.get();
	}

	private static MethodType bootstrapType0() {
		Class<?>[] types = {
				MethodHandles.Lookup.class,
				MutableCallSite.class,
				String.class,
				MethodType.class,
				Object[].class
		};
		return MethodType.methodType(Object.class, types);
	}

	/**
	 * Builds the call site on first use by running the cell 2 bridge with an (int, long) to String
	 * call type, caches it or its LinkageError in cell 1, then invokes the site's current target;
	 * invokeExact needs the String cast and the int and long arguments to match siteType exactly.
	 */
	private static String decodeSite0(int idx, long creds) {
		ReasonOfLinkage ir = ReasonOfLinkage.cells.get(1);
		if (ir == null) {
			try {
				MethodHandle bridge = lookupHandle1();
				Lookup lookup = MethodHandles.lookup();
				MethodType bsmTypes = siteType();
				ir = ReasonOfLinkage.keep(1, ReasonOfLinkage.site(bridge, lookup, "", bsmTypes), null);
			} catch (LinkageError le) {
				ir = ReasonOfLinkage.keep(1, null, le);
			}
		}
		try {
			return (String) ((CallSite) ir.get()).getTarget().invokeExact(idx, creds);
		} catch (Throwable ex) {
			throw ReasonOfLinkage.pass(ex);
		}
	}

	/**
	 * Same once-only lookup as lookupHandle0, for the three-argument type that returns a CallSite,
	 * cached in cell 2.
	 */
	private static MethodHandle lookupHandle1() {
		ReasonOfLinkage ir = ReasonOfLinkage.cells.get(2);
		if (ir == null) {
			try {
				Lookup lookup = MethodHandles.lookup();
				MethodType bsmTypes = bootstrapType1();
				MethodHandle bridge = lookup.findStatic(SpriteDemo.class, "", bsmTypes);
				ir = ReasonOfLinkage.keep(2, bridge, null);
			} catch (ReflectiveOperationException ex1) {
				ir = ReasonOfLinkage.keep(2, null, ReasonOfLinkage.failure(ex1));
			} catch (LinkageError le) {
				ir = ReasonOfLinkage.keep(2, null, le);
			}
		}
		return (MethodHandle) ir.get();
	}

	private static MethodType bootstrapType1() {
		Class<?>[] types = {
				MethodHandles.Lookup.class,
				String.class,
				MethodType.class
		};
		return MethodType.methodType(CallSite.class, types);
	}

	/**
	 * Slots 0, 2, 3 and 4 start as Strings, so each is decoded and resolved on first use; slot 1
	 * is preset to the int primitive class with its text already set, so decode and resolveClass
	 * return it directly.
	 */
	private static void initTables() {
		resolved[0] = "";
		resolved[1] = Integer.TYPE;
		decoded[1] = "java/lang/Integer";
		resolved[2] = "";
		resolved[3] = "";
		resolved[4] = "";
	}

	static {
		initTables();
	}

	private static MethodType siteType() {
		Class<?>[] types = {
				Integer.TYPE,
				Long.TYPE
		};
		return MethodType.methodType(String.class, types);
	}

	/**
	 * Same as decodeSite0 but with its own call site in cell 3, sharing the cell 2 bridge.
	 */
	private static String decodeSite1(int idx, long creds) {
		ReasonOfLinkage ir = ReasonOfLinkage.cells.get(3);
		if (ir == null) {
			try {
				MethodHandle bridge = lookupHandle1();
				Lookup lookup = MethodHandles.lookup();
				MethodType bsmTypes = siteType();
				ir = ReasonOfLinkage.keep(3, ReasonOfLinkage.site(bridge, lookup, "", bsmTypes), null);
			} catch (LinkageError le) {
				ir = ReasonOfLinkage.keep(3, null, le);
			}
		}
		try {
			return (String) ((CallSite) ir.get()).getTarget().invokeExact(idx, creds);
		} catch (Throwable ex) {
			throw ReasonOfLinkage.pass(ex);
		}
	}
}
