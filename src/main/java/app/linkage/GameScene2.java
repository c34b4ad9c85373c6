/*
 * Runs a scene whose background scrolls sideways: main opens an 800x600 window around it, init
 * loads an atlas and three more assets into a LinkedParameterSet, update advances their values and
 * a wrapping scroll offset, and render draws the set shifted by that offset. Asset names come from
 * stringSite0 to stringSite3, each of which builds a MutableCallSite once and caches it in its own
 * CallSiteCache slot. The other static helpers turn encoded long values into decoded text in names
 * and into the resolved Class, Field or Method in cache, at the same index. They also build method
 * handles that become a call site's target after its first call.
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

/**
 * Scena del gioco con uno sfondo che scorre in orizzontale, sottoclasse della classe astratta BaseScene.
 */
public class GameScene2 extends BaseScene {

	/**
	 * Horizontal offset passed to translate in render; it starts at -300, and update moves it back
	 * to -450 once it passes 550.
	 */
	private float scrollX = -300;		/** Ancoraggio per spostamento laterale */
	/**
	 * Stays null until init runs, so update and render need init to have run first.
	 */
	private LinkedParameterSet background;
	private SceneGraph atlas;
	private float elapsed;
	
	// inizializza il nome per la finestra
	public GameScene2() {
		// Takes the window title from Strings under a fixed key.
		super(Strings.get(3746));
	}

	// punto di ingresso per la JVM
	public static void main(String[] args) {
		// A FlaggedException from building, sizing or starting the window ends main after its
		// stack trace is printed.
		try {
			GameWindow2 w = new GameWindow2(new GameScene2());
			w.setDisplayMode(800, 600, false);
			w.start();
		} catch (FlaggedException e) {
			e.printStackTrace();
		}
	}

	// resolve targets from compact strings and cache results per call site
	private static final Object[] cache = new Object[5];
	/**
	 * names holds decoded text and cache holds either the raw String or the resolved object for
	 * the same index; both have 5 entries, so only indices 0..4 are valid.
	 */
	private static final String[] names = new String[5];

	static {
		// Fills the caches when the class loads, before any resolver can read them.
		initCaches();
	}

	/**
	 * Takes the slot index from bits 63..46 and decodes the slot's String into names only if no
	 * name is stored there yet; the index is returned either way.
	 */
	private static int decodeNameIndex(long encoded) {
		// upper 18 bits = call-site index
		int index = (int) (encoded >>> 46);
		if (names[index] != null)
			return index;
		// decode obfuscated name payload
		Object slot = cache[index];
		// Only a raw String is decoded; a slot that already holds a resolved object is returned as
		// is.
		if (slot instanceof String) {
			int seed;
			// Bits 47..42 form a 6-bit selector that picks one of 64 seeds from the fixed table;
			// the default branch covers selector 63.
			switch ((int) ((encoded >>> 42) & 0x3FL)) {
				case 0: seed = 7; break;
				case 1: seed = 13; break;
				case 2: seed = 20; break;
				case 3: seed = 38; break;
				case 4: seed = 57; break;
				case 5: seed = 60; break;
				case 6: seed = 30; break;
				case 7: seed = 59; break;
				case 8: seed = 1; break;
				case 9: seed = 8; break;
				case 10: seed = 43; break;
				case 11: seed = 11; break;
				case 12: seed = 41; break;
				case 13: seed = 3; break;
				case 14: seed = 12; break;
				case 15: seed = 37; break;
				case 16: seed = 34; break;
				case 17: seed = 61; break;
				case 18: seed = 0; break;
				case 19: seed = 23; break;
				case 20: seed = 4; break;
				case 21: seed = 29; break;
				case 22: seed = 27; break;
				case 23: seed = 35; break;
				case 24: seed = 46; break;
				case 25: seed = 42; break;
				case 26: seed = 22; break;
				case 27: seed = 40; break;
				case 28: seed = 62; break;
				case 29: seed = 54; break;
				case 30: seed = 10; break;
				case 31: seed = 45; break;
				case 32: seed = 24; break;
				case 33: seed = 36; break;
				case 34: seed = 48; break;
				case 35: seed = 25; break;
				case 36: seed = 53; break;
				case 37: seed = 51; break;
				case 38: seed = 2; break;
				case 39: seed = 39; break;
				case 40: seed = 26; break;
				case 41: seed = 16; break;
				case 42: seed = 52; break;
				case 43: seed = 14; break;
				case 44: seed = 33; break;
				case 45: seed = 5; break;
				case 46: seed = 32; break;
				case 47: seed = 49; break;
				case 48: seed = 15; break;
				case 49: seed = 55; break;
				case 50: seed = 47; break;
				case 51: seed = 44; break;
				case 52: seed = 58; break;
				case 53: seed = 50; break;
				case 54: seed = 21; break;
				case 55: seed = 6; break;
				case 56: seed = 28; break;
				case 57: seed = 63; break;
				case 58: seed = 18; break;
				case 59: seed = 56; break;
				case 60: seed = 31; break;
				case 61: seed = 17; break;
				case 62: seed = 9; break;
				default: seed = 19; break;
			}
			int[] rest = new int[6];
			for (int i = 0; i < 6; i++) {
				// Takes the next 7-bit group at shifts 35, 28, 21, 14, 7 and 0, subtracts the seed
				// and wraps the result into 0..127; for example, a group of 5 with seed 7 gives -2
				// + 128 = 126.
				int v = (int) ((encoded >>> (42 - (i + 1) * 7)) & 0x7FL) - seed;
				if (v < 0)
					v += 128;
				rest[i] = v;
			}
			char[] chars = ((String) slot).toCharArray();
			for (int i = 0; i < chars.length; i++) {
				// The six keys repeat every six characters; a zero key stops the loop and leaves
				// the remaining characters as stored.
				int k = rest[i % rest.length];
				if (k == 0)
					break;
				chars[i] = (char) (chars[i] ^ k);
			}
			names[index] = new String(chars);
			return index;
		}
		return index;
	}

	/**
	 * Uses call-site slot 1 and creates it on first use through siteBootstrap. A LinkageError
	 * raised while creating it is stored, so every later call rethrows it from get. The site's
	 * current target is then invoked with the exact (int, long)String signature.
	 */
	private static String stringSite0(int index, long seed) {
		CallSiteCache site = CallSiteCache.cells.get(1);
		if (site == null) {
			try {
				site = CallSiteCache.keep(1, CallSiteCache.site(siteBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
			} catch (LinkageError e) {
				site = CallSiteCache.keep(1, null, e);
			}
		}
		try {
			return (String) ((CallSite) site.get()).getTarget().invokeExact(index, seed);
		} catch (Throwable ex) {
			// pass rethrows any Throwable unchanged, checked ones included, without wrapping it.
			throw CallSiteCache.pass(ex);
		}
	}

	/**
	 * Stores in slot 2 a handle to a static method of this class with the (Lookup, String,
	 * MethodType)CallSite signature. failure turns a ReflectiveOperationException into a
	 * LinkageError, which is stored like any other, so the lookup runs only once.
	 */
	private static MethodHandle siteBootstrap() {
		CallSiteCache site = CallSiteCache.cells.get(2);
		if (site == null) {
			try {
				site = CallSiteCache.keep(2, MethodHandles.lookup().findStatic(GameScene2.class, "", siteBootstrapType()), null);
			} catch (ReflectiveOperationException e) {
				site = CallSiteCache.keep(2, null, CallSiteCache.failure(e));
			} catch (LinkageError e) {
				site = CallSiteCache.keep(2, null, e);
			}
		}
		return (MethodHandle) site.get();
	}

	private static MethodType siteBootstrapType() {
		Class<?>[] args = new Class<?>[] {
			MethodHandles.Lookup.class,
			String.class,
			MethodType.class
		};
		MethodType mt = MethodType.methodType(CallSite.class, args);
		return mt;
	}

	private static MethodType stringSiteType() {
		Class<?>[] args = new Class<?>[] {
			int.class,
			long.class
		};
		MethodType mt = MethodType.methodType(String.class, args);
		return mt;
	}

	/**
	 * Works like stringSite0 but keeps its call site in slot 3; stringSite2 and stringSite3 use
	 * slots 4 and 5, so each call location keeps its own target.
	 */
	private static String stringSite1(int index, long seed) {
		CallSiteCache site = CallSiteCache.cells.get(3);
		if (site == null) {
			try {
				site = CallSiteCache.keep(3, CallSiteCache.site(siteBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
			} catch (LinkageError e) {
				site = CallSiteCache.keep(3, null, e);
			}
		}
		try {
			return (String) ((CallSite) site.get()).getTarget().invokeExact(index, seed);
		} catch (Throwable ex) {
			throw CallSiteCache.pass(ex);
		}
	}

	private static String stringSite2(int index, long seed) {
		CallSiteCache site = CallSiteCache.cells.get(4);
		if (site == null) {
			try {
				site = CallSiteCache.keep(4, CallSiteCache.site(siteBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
			} catch (LinkageError e) {
				site = CallSiteCache.keep(4, null, e);
			}
		}
		try {
			return (String) ((CallSite) site.get()).getTarget().invokeExact(index, seed);
		} catch (Throwable ex) {
			throw CallSiteCache.pass(ex);
		}
	}

	private static String stringSite3(int index, long seed) {
		CallSiteCache site = CallSiteCache.cells.get(5);
		if (site == null) {
			try {
				site = CallSiteCache.keep(5, CallSiteCache.site(siteBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
			} catch (LinkageError e) {
				site = CallSiteCache.keep(5, null, e);
			}
		}
		try {
			return (String) ((CallSite) site.get()).getTarget().invokeExact(index, seed);
		} catch (Throwable ex) {
			throw CallSiteCache.pass(ex);
		}
	}

	/**
	 * Splits the decoded descriptor at char 8 into a base-36 owner class code, a field name and a
	 * base-36 type code. The search covers the owner's declared fields, then its interfaces
	 * recursively, then each superclass in turn. After java.lang.Object it throws a
	 * RuntimeException; a match replaces the String in cache, so later calls return it directly.
	 */
	private static Field resolveField(long encoded) {
		// upper 18 bits = call-site index
		int index = decodeNameIndex(encoded);
		Object slot = cache[index];
		if (slot instanceof String) {
			String descriptor = names[index];
			int p1 = descriptor.indexOf((char) 8);
			Class<?> owner = resolveClass(Long.parseLong(descriptor.substring(0, p1), 36));
			int p2 = descriptor.indexOf((char) 8, p1 + 1);
			String name = descriptor.substring(p1 + 1, p2);
			Class<?> type = resolveClass(Long.parseLong(descriptor.substring(p2 + 1), 36));
			Class<?> current = owner;
			for (;;) {
				Field candidate = findDeclaredField(current, name, type);
				if (candidate != null) {
					cache[index] = candidate;
					return candidate;
				}
				Class<?>[] itf = current.getInterfaces();
				if (itf != null) {
					for (int i = 0; i < itf.length; i++) {
						Field nested = findFieldInHierarchy(itf[i], name, type);
						if (nested != null) {
							cache[index] = nested;
							return nested;
						}
					}
				}
				if (current.getName().equals("java.lang.Object")) {
					StringBuffer b = new StringBuffer();
					b.append("NoSuchFieldException in ");
					b.append(owner.getName()).append(' ');
					b.append(type.getName()).append(' ');
					b.append(name);
					throw new RuntimeException(b.toString());
				}
				// When the superclass is null, the walk continues from the class resolved from
				// this fixed code instead of stopping.
				if ((current = current.getSuperclass()) == null)
					current = resolveClass(218629888832368L);
			}
		}
		return (Field) slot;
	}

	private static Field findDeclaredField(Class<?> type, String name, Class<?> fieldClass) {
		Field[] fields = type.getDeclaredFields();
		for (int i = 0; i < fields.length; i++) {
			Field field = fields[i];
			// Name and exact field type must both match, so a field with the same name but another
			// type is skipped.
			if (field.getName().equals(name) && field.getType() == fieldClass)
				return field;
		}
		return null;
	}

	private static Field findFieldInHierarchy(Class<?> type, String name, Class<?> fieldClass) {
		Field field = findDeclaredField(type, name, fieldClass);
		if (field != null)
			return field;
		Class<?>[] itf = type.getInterfaces();
		if (itf != null) {
			for (int i = 0; i < itf.length; i++) {
				Field nested = findFieldInHierarchy(itf[i], name, fieldClass);
				if (nested != null)
					return nested;
			}
		}
		return null;
	}

	/**
	 * The first call loads the decoded name with Class.forName and caches the Class; any failure
	 * becomes a RuntimeException that carries only the exception's text.
	 */
	private static Class<?> resolveClass(long encoded) {
		Class<?> result = null;
		// upper 18 bits = call-site index
		int index = decodeNameIndex(encoded);
		Object slot = cache[index];
		try {
			if (slot instanceof String) {
				result = Class.forName(names[index]);
				cache[index] = result;
				return result;
			}
		} catch (Exception e) {
			throw new RuntimeException(e.toString());
		}
		return (Class<?>) slot;
	}

	/**
	 * Reads a descriptor made of the owner code, the name, and then type codes that each end in
	 * char 8; the last code is the return type and the earlier ones are parameters. A match is
	 * cached in place of the String.
	 */
	private static Method resolveMethod(long encoded) {
		// upper 18 bits = call-site index
		int index = decodeNameIndex(encoded);
		Object slot = cache[index];
		if (slot instanceof String) {
			String descriptor = names[index];
			int p1 = descriptor.indexOf((char) 8);
			Class<?> owner = resolveClass(Long.parseLong(descriptor.substring(0, p1), 36));
			int p2 = descriptor.indexOf((char) 8, p1 + 1);
			String name = descriptor.substring(p1 + 1, p2);
			// Counts the type codes after the name: with the codes A, B and R each followed by
			// char 8, the loop finds three separators, so q is 3, params gets A and B, and result
			// ends as R.
			int q = -1;
			int c0 = p2;
			do {
				++q;
				++c0;
			} while ((c0 = descriptor.indexOf((char) 8, c0)) > -1);
			Class<?>[] params = new Class<?>[q - 1];
			Class<?> result = null;
			int c = p2 + 1;
			for (int i = 0; i < q; i++) {
				int n = descriptor.indexOf((char) 8, c);
				result = resolveClass(Long.parseLong(descriptor.substring(c, n), 36));
				if (i < q - 1)
					params[i] = result;
				c = n + 1;
			}
			// Declared methods of the owner and each superclass up to java.lang.Object are
			// searched first, and only then the interfaces along that chain, so a class method
			// wins over an interface method with the same signature.
			Class<?> current = owner;
			for (;;) {
				Method candidate = findDeclaredMethod(current, name, result, q - 1, params);
				if (candidate != null) {
					cache[index] = candidate;
					return candidate;
				}
				if (current.getName().equals("java.lang.Object"))
					break;
				if ((current = current.getSuperclass()) == null) {
					resolveClass(218629888832368L);
					break;
				}
			}
			Class<?> itfOwner = owner;
			for (;;) {
				Class<?>[] itf = itfOwner.getInterfaces();
				if (itf != null) {
					for (int i = 0; i < itf.length; i++) {
						Method nested = findMethodInHierarchy(itf[i], name, result, params.length, params);
						if (nested != null) {
							cache[index] = nested;
							return nested;
						}
					}
				}
				if (itfOwner.getName().equals("java.lang.Object"))
					break;
				if ((itfOwner = itfOwner.getSuperclass()) == null)
					itfOwner = resolveClass(218629888832368L);
			}
			// Reached only when neither walk finds a match; the message lists owner, return type,
			// name and parameter types.
			StringBuffer b = new StringBuffer();
				b.append("NoSuchMethodException in ");
				b.append(owner.getName()).append(' ');
				b.append(result.getName()).append(' ');
				b.append(name);
				b.append('(');
			for (int j = 0; j < q - 1; j++) {
				b.append(params[j].getName());
				if (j + 1 < q - 1)
					b.append(", ");
			}
			b.append(')');
			throw new RuntimeException(b.toString());
		}
		return (Method) slot;
	}

	/**
	 * Requires an exact match of name, return type, parameter count and each parameter class; no
	 * widening or boxing is tried.
	 */
	private static Method findDeclaredMethod(Class<?> type, String name, Class<?> result, int argCount, Class<?>[] params) {
		Method[] methods = type.getDeclaredMethods();
		for (int i = 0; i < methods.length; i++) {
			Method candidate = methods[i];
			if (!candidate.getName().equals(name) || candidate.getReturnType() != result)
				continue;
			Class<?>[] candidateParams = candidate.getParameterTypes();
			if (candidateParams.length != argCount)
				continue;
			boolean match = true;
			for (int j = 0; j < argCount; j++) {
				if (candidateParams[j] != params[j]) {
					match = false;
					break;
				}
			}
			if (match)
				return candidate;
		}
		return null;
	}

	/**
	 * Looks at the type's own declared methods first, then searches its superinterfaces
	 * depth-first and returns the first match.
	 */
	private static Method findMethodInHierarchy(Class<?> type, String name, Class<?> returnType, int argCount, Class<?>[] params) {
		Method candidate = findDeclaredMethod(type, name, returnType, argCount, params);
		if (candidate != null)
			return candidate;
		Class<?>[] itf = type.getInterfaces();
		if (itf != null) {
			for (int i = 0; i < itf.length; i++) {
				Method nested = findMethodInHierarchy(itf[i], name, returnType, argCount, params);
				if (nested != null)
					return nested;
			}
		}
		return null;
	}

	/**
	 * Stores in slot 0 a handle with the (Lookup, MutableCallSite, String, MethodType,
	 * Object[])Object signature, which is the same signature bootstrapInvoke has.
	 */
	private static MethodHandle bootstrapMethod() {
		CallSiteCache site = CallSiteCache.cells.get(0);
		if (site == null) {
			try {
				site = CallSiteCache.keep(0, MethodHandles.lookup().findStatic(GameScene2.class, "", bootstrapMethodType()), null);
			} catch (ReflectiveOperationException e) {
				site = CallSiteCache.keep(0, null, CallSiteCache.failure(e));
			} catch (LinkageError e) {
				site = CallSiteCache.keep(0, null, e);
			}
		}
		return (MethodHandle) site.get();
	}

	/**
	 * The site's first target packs all call arguments into an Object[] and prepends lookup, the
	 * site, the name and the type before calling the slot-0 handle. explicitCastArguments then
	 * fits that handle back to the site's type, so the first call runs the linking step.
	 */
	private static CallSite bootstrap(Lookup lookup, String name, MethodType mt) {
		MutableCallSite site = new MutableCallSite(mt);
		try {
			site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(bootstrapMethod().asCollector(Object[].class,
					mt.parameterCount()), 0, new Object[] { lookup, site, name, mt }),
					mt));
			return site;
		} catch (Exception e) {
			StringBuilder buffer = new StringBuilder();
			buffer.append("").append(" : ").append(name).append(" : ").append(mt.toString());
			throw new RuntimeException(buffer.toString(), e);
		}
	}

	/**
	 * The generic cast lets a checked Throwable escape without a throws clause; the
	 * RuntimeException return type only lets callers write throw rethrow(t).
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
		throw (T) throwable;
	}

	/**
	 * Inizializza il renderer.
	 */
	@Override
	public void init(GameContext ctx) throws FlaggedException {
		// The atlas loads first because the LinkedParameterSet is built from it, and the other
		// three assets are added in a fixed order. setRunning(true) is reached only when all four
		// loads succeed.
		atlas = Assets.loadDefault(stringSite0(3747, 289600742751038L));
		background = new LinkedParameterSet(atlas);
		background.assignFrom(Assets.loadDefault(stringSite1(3748, 289600742751038L)));
		background.assignFrom(Assets.loadDefault(stringSite2(3749, 289600742751038L)));
		background.assignFrom(Assets.loadDefault(stringSite3(3750, 289600742751038L)));
		ctx.setRunning(true);
	}

	/**
	 * Slot 1 holds the primitive int type with a preset name, so decodeNameIndex and resolveClass
	 * return it without decoding or Class.forName; slots 0 and 2 to 4 hold Strings that get
	 * decoded and resolved on first use.
	 */
	private static void initCaches() {
		cache[0] = "";
		cache[1] = Integer.TYPE;
		names[1] = "java/lang/Integer";
		cache[2] = "";
		cache[3] = "";
		cache[4] = "";
	}

	private static MethodType bootstrapMethodType() {
		Class<?>[] args = new Class<?>[] { MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class };
		MethodType mt = MethodType.methodType(Object.class, args);
		return mt;
	}

	// the first character of the name selects field access or the kind of invocation
	private static MethodHandle createHandle(Lookup lookup, MutableCallSite site, String name, MethodType mt, long encoded) {
		char id = name.charAt(0);
		Field field = null;
		Method method = null;
		try {
			MethodHandle target;
			// These ids pick field access: 106 gives an instance getter, 72 an instance setter,
			// 165 a static getter and 222 a static setter.
			if (id == 106 || id == 72 || id == 165 || id == 222) {
				field = resolveField(encoded);
				Class<?> owner = field.getDeclaringClass();
				String name0 = field.getName();
				Class<?> type = field.getType();
				if (id == 106)
					target = lookup.findGetter(owner, name0, type);
				else if (id == 72)
					target = lookup.findSetter(owner, name0, type);
				else if (id == 165)
					target = lookup.findStaticGetter(owner, name0, type);
				else
					target = lookup.findStaticSetter(owner, name0, type);
			} else {
				method = resolveMethod(encoded);
				Class<?> owner = method.getDeclaringClass();
				String name0 = method.getName();
				MethodType type = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
				// For methods, 228 selects findVirtual, 99 selects findStatic, and any other id
				// selects findSpecial with the owner as the calling class.
				if (id == 228)
					target = lookup.findVirtual(owner, name0, type);
				else if (id == 99)
					target = lookup.findStatic(owner, name0, type);
				else
					target = lookup.findSpecial(owner, name0, type, owner);
			}
			// The site's last parameter is the encoded long, which only names the member, so it is
			// dropped from the target before the call.
			return MethodHandles.dropArguments(target, mt.parameterCount() - 1, long.class);
		} catch (Exception e) {
			StringBuilder buffer = new StringBuilder();
			buffer.append(e.getClass().getName()).append(" : ").append(field != null ? field.toString() : method != null ? method.toString() : " null ")
					.append(" : ").append(e.toString());
			throw new RuntimeException(buffer.toString());
		}
	}

	/**
	 * Links on first use: it builds the target from the long in the last argument and installs it
	 * on the site, so later calls skip this path. It then spreads the current arguments into that
	 * target to complete the call in progress.
	 */
	private static Object bootstrapInvoke(Lookup lookup, MutableCallSite site, String name, MethodType mt, Object[] args) {
		try {
			MethodHandle target = createHandle(lookup, site, name, mt, (Long) args[args.length - 1]);
			site.setTarget(MethodHandles.explicitCastArguments(target, mt));
			return target.asSpreader(Object[].class, args.length).invoke(args);
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	/**
	 * Six slots shared across threads, each written once. keep uses compareAndSet, so if two
	 * threads race, the entry stored first wins and both return it. An entry holds either a value
	 * or a LinkageError that get throws.
	 */
	private static final class CallSiteCache {
		static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<CallSiteCache>(6);
		final Object value;
		final LinkageError error;

		CallSiteCache(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		static CallSiteCache keep(int index, Object value, LinkageError error) {
			cells.compareAndSet(index, null, new CallSiteCache(value, error));
			return cells.get(index);
		}

		Object get() {
			if (error != null)
				throw error;
			return value;
		}

		/**
		 * Accepts only a CallSite whose target type equals the requested type in args[2]. Errors
		 * pass through unchanged and any other Throwable is wrapped in BootstrapMethodError.
		 */
		static Object site(MethodHandle bootstrap, Object... args) {
			try {
				Object result = bootstrap.invokeWithArguments(args);
				if (!(result instanceof CallSite))
					throw new ClassCastException();
				MethodType type = ((CallSite) result).getTarget().type();
				if (!type.equals(args[2]))
					throw new WrongMethodTypeException();
				return result;
			} catch (Error e) {
				throw e;
			} catch (Throwable e) {
				throw new BootstrapMethodError(e);
			}
		}

		static Object constant(MethodHandle bootstrap, Object... args) {
			try {
				if (bootstrap.type().parameterCount() < 2
						|| bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
					throw new BootstrapMethodError();
				return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
			} catch (Error e) {
				throw e;
			} catch (Throwable e) {
				throw new BootstrapMethodError(e);
			}
		}

		/**
		 * Returns an existing LinkageError cause as it is. Otherwise it picks the error subtype
		 * from the exception class, defaulting to IncompatibleClassChangeError, and keeps the
		 * cause chain.
		 */
		static LinkageError failure(ReflectiveOperationException ex) {
			if (ex.getCause() instanceof LinkageError)
				return (LinkageError) ex.getCause();
			LinkageError e = new IncompatibleClassChangeError(ex.getMessage());
			if (ex instanceof IllegalAccessException)
				e = new IllegalAccessError(ex.getMessage());
			if (ex instanceof NoSuchMethodException)
				e = new NoSuchMethodError(ex.getMessage());
			if (ex instanceof NoSuchFieldException)
				e = new NoSuchFieldError(ex.getMessage());
			e.initCause(ex.getCause() == null ? ex : ex.getCause());
			return e;
		}

		@SuppressWarnings("unchecked")
		static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
			throw (T) t;
		}
	}

	/**
	 * Aggiorna lo stato del renderer.
	 */
	@Override
	public void update(GameContext ctx, int elapsedTime) throws FlaggedException {
		// aggiorna l'animazione di ogni segmento
		background.setAllValues(elapsedTime * 0.003f);
		// Moves 0.2 units per unit of elapsedTime: for example, 16 at 540 gives 543.2, and the
		// next step past 550 jumps back to -450.
		scrollX += elapsedTime * 0.2f;
		if (scrollX > 550)
			scrollX = -450;
	}

	/**
	 * Disegna i segmenti sul canvas.
	 */
	@Override
	public void render(GameContext ctx, Graphics g) throws FlaggedException {
		// sposta il sistema di riferimento
		g.translate(scrollX, 0);
		// The translation stays set on g after render returns; nothing here restores it.
		background.render(g);
	}

}
