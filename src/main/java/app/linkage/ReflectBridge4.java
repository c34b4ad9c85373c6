/*
 * Links field and method accesses lazily at run time through mutable call sites built by bootstrap
 * code. A site's first call resolves a member from an encoded long reference and then retargets
 * the site to a direct handle. The reference's top bits pick a slot in two five-entry tables: the
 * slot's text is XOR-decoded once into cachedNames and parsed into class references, names and
 * types, and the resolved Class, Field or Method replaces the text in cachedTargets. LinkCell
 * slots record, for each lazily created site or handle, either the value or the linkage error of
 * the first attempt.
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
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class ReflectBridge4 extends AbstractBridge {
	/**
	 * All three links take strings from the resolveSite helpers, each called with a different int
	 * and the same long. These calls run during construction, so a linkage failure there surfaces
	 * from the constructor.
	 */
	private final Accessor2 mapLink = newTypedBinding(resolveSite0(3648, 302662648162928L), true, Map.class);
	private final CallSiteHolder shortLink = newVarargsBinding(resolveSite1(3649, 302662648162928L), true, short.class, String.class);
	private final CallSiteHolder objectLink = newVarargsBinding(resolveSite2(3650, 302662648162928L), true, Constants.objectClass, String.class);
	/**
	 * For each slot, cachedTargets holds either undecoded text (a String) or the Class, Field or
	 * Method that text resolved to. Replacing the String is what marks a slot as resolved.
	 */
	private static final Object[] cachedTargets = new Object[5];
	/**
	 * Holds the decoded text for each slot, filled by decodeIndex; a non-null entry means the slot
	 * needs no further decoding.
	 */
	private static final String[] cachedNames = new String[5];

	static {
		// Fills the tables before any reference can be decoded.
		initTables();
	}

	public ReflectBridge4() {
		super(Constants.ownerClass);
	}

	/**
	 * Matches only methods declared directly on cls, requiring the same name, an identical return
	 * type and the exact parameter types in order; inherited members are reached by the callers'
	 * hierarchy walks. Returns the first match in getDeclaredMethods order, or null.
	 */
	private static Method findMethod(Class cls, String methodName, Class returnType, int paramCount, Class[] paramTypes) {
		for (Method method : cls.getDeclaredMethods()) {
			if (method.getName().equals(methodName) && method.getReturnType() == returnType) {
				Class[] params = method.getParameterTypes();
				if (params.length == paramCount) {
					int j = 0;
					while (true) {
						// All paramCount parameters matched; for a method with no parameters this
						// succeeds at once.
						if (j >= paramCount) {
							return method;
						}
						if (params[j] != paramTypes[j]) {
							break;
						}
						j++;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Like findMethod, this checks declared fields only, requires type identity, and returns null
	 * when nothing matches.
	 */
	private static Field findField(Class cls, String fieldName, Class fieldType) {
		for (Field field : cls.getDeclaredFields()) {
			if (field.getName().equals(fieldName) && field.getType() == fieldType) {
				return field;
			}
		}
		return null;
	}

	// The first character of the call name selects the kind of member access to link.
	private static MethodHandle createHandle(MethodHandles.Lookup lookup, MutableCallSite callSite, String callName, MethodType methodType, long encodedRef) {
		MethodHandle handle = null;
		char operation = callName.charAt(0);
		Field field = null;
		Method method = null;
		try {
			// Codes 181, 116, 75 and 217 resolve a field. Every other code resolves a method: 70
			// gives a virtual handle, 78 a static one, and anything else a special handle invoked
			// as declaringClass.
			if (operation != 181 && operation != 116 && operation != 75 && operation != 217) {
				method = resolveMethod(encodedRef);
				Class declaringClass = method.getDeclaringClass();
				String methodName = method.getName();
				MethodType targetType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
				if (operation == 70) {
					handle = lookup.findVirtual(declaringClass, methodName, targetType);
				} else if (operation == 78) {
					handle = lookup.findStatic(declaringClass, methodName, targetType);
				} else {
					handle = lookup.findSpecial(declaringClass, methodName, targetType, declaringClass);
				}
			} else {
				field = resolveField(encodedRef);
				Class declaringClass = field.getDeclaringClass();
				String fieldName = field.getName();
				Class fieldType = field.getType();
				if (operation == 181) {
					handle = lookup.findGetter(declaringClass, fieldName, fieldType);
				} else if (operation == 116) {
					handle = lookup.findSetter(declaringClass, fieldName, fieldType);
				} else if (operation == 75) {
					handle = lookup.findStaticGetter(declaringClass, fieldName, fieldType);
				} else {
					handle = lookup.findStaticSetter(declaringClass, fieldName, fieldType);
				}
			}
			// The call site's last parameter carries the encoded reference as a long. Dropping it
			// here lets the member handle accept the site's full argument list, so methodType must
			// end in a long.
			return MethodHandles.dropArguments(handle, methodType.parameterCount() - 1, long.class);
		} catch (Exception ex) {
			// Any lookup failure is rethrown unchecked together with the member that was resolved,
			// if any; the original exception survives only as text, not as a cause.
			StringBuilder msg = new StringBuilder();
			msg.append(ex.getClass().getName())
			   .append(" : ")
			   .append(field != null ? field.toString() : (method != null ? method.toString() : " null "))
			   .append(" : ")
			   .append(ex.toString());
			throw new RuntimeException(msg.toString());
		}
	}

	private static CallSite bootstrapSite(MethodHandles.Lookup lookup, String callName, MethodType methodType) {
		MethodHandle handle;
		// The site's initial target is the bootstrapHandle1 handle with lookup, site, name and
		// type bound in front, and every call argument gathered into one Object[].
		// explicitCastArguments then adapts that shape to the site's own type.
		MutableCallSite callSite = new MutableCallSite(methodType);
		try {
			handle = bootstrapHandle1()
				.asCollector(Object[].class, methodType.parameterCount());
			handle = MethodHandles.insertArguments(handle, 0, lookup, callSite, callName, methodType);
			handle = MethodHandles.explicitCastArguments(handle, methodType);
			callSite.setTarget(handle);
		} catch (Exception ex) {
			StringBuilder msg = new StringBuilder();
			msg.append("")
			   .append(" : ")
			   .append(callName)
			   .append(" : ")
			   .append(methodType.toString());
			// Unlike createHandle, this keeps the failure as the cause.
			throw new RuntimeException(msg.toString(), ex);
		}
		return callSite;
	}

	/**
	 * Runs on a site's first invocation. It links the real member, retargets the site so that
	 * later calls skip this path, and still completes the current call by spreading the collected
	 * arguments into the new handle.
	 */
	private static Object invokeBootstrap(MethodHandles.Lookup lookup, MutableCallSite callSite, String callName, MethodType methodType, Object[] args) {
		try {
			// The trailing argument is the encoded reference, boxed by the collector; a site whose
			// last argument is not a Long fails here with ClassCastException.
			Long ref = (Long) args[args.length - 1];
			long encodedRef = ref.longValue();
			MethodHandle handle = createHandle(lookup, callSite, callName, methodType, encodedRef);
			callSite.setTarget(MethodHandles.explicitCastArguments(handle, methodType));
			// args.length equals the site's parameter count, which is also the handle's arity once
			// dropArguments has appended the long.
			handle = handle.asSpreader(Object[].class, args.length);
			return (Object) handle.invoke(args);
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	private short getShort(Object obj, String key) {
		return shortLink.invokeShort(obj, key);
	}

	private Map getMap(Object obj) {
		return (Map) mapLink.getObject(obj);
	}

	/**
	 * Each accessor forwards to one of the links built in the field initializers; the static
	 * variants take the bridge explicitly.
	 */
	static Object invokeObjectGet(ReflectBridge4 bridge, Object obj, String key) {
		return bridge.getObject(obj, key);
	}

	/**
	 * Slot 1 is preset with int.class and its name, so decodeIndex returns it at once and
	 * resolveClass returns the class without Class.forName. The other slots start as String
	 * values, which marks them as undecoded.
	 */
	private static void initTables() {
		cachedTargets[0] = "";
		cachedTargets[1] = int.class;
		cachedNames[1] = "java/lang/Integer";
		cachedTargets[2] = "";
		cachedTargets[3] = "";
		cachedTargets[4] = "";
	}

	// Decodes the cached name for the given reference once and returns its table index.
	private static int decodeIndex(long encodedRef) {
		// The top 18 bits select the slot, so only references whose value there is below 5 stay
		// inside the tables.
		int idx = (int) (encodedRef >>> 46);

		if (cachedNames[idx] != null) {
			return idx;
		}

		// A slot that already holds a resolved member has no text left to decode, so its index is
		// returned unchanged.
		Object obj = cachedTargets[idx];
		if (!(obj instanceof String)) {
			return idx;
		}

		int base;
		// Bits 42 to 47 pick a base value from this 64-entry table; the value 63 reaches the
		// default branch.
		switch ((int) ((encodedRef >>> 42) & 63)) {
			case 0: base = 18; break;
			case 1: base = 32; break;
			case 2: base = 33; break;
			case 3: base = 61; break;
			case 4: base = 3; break;
			case 5: base = 37; break;
			case 6: base = 19; break;
			case 7: base = 4; break;
			case 8: base = 40; break;
			case 9: base = 63; break;
			case 10: base = 35; break;
			case 11: base = 8; break;
			case 12: base = 12; break;
			case 13: base = 50; break;
			case 14: base = 44; break;
			case 15: base = 14; break;
			case 16: base = 54; break;
			case 17: base = 30; break;
			case 18: base = 34; break;
			case 19: base = 6; break;
			case 20: base = 9; break;
			case 21: base = 29; break;
			case 22: base = 27; break;
			case 23: base = 43; break;
			case 24: base = 10; break;
			case 25: base = 58; break;
			case 26: base = 23; break;
			case 27: base = 60; break;
			case 28: base = 62; break;
			case 29: base = 49; break;
			case 30: base = 13; break;
			case 31: base = 52; break;
			case 32: base = 41; break;
			case 33: base = 59; break;
			case 34: base = 5; break;
			case 35: base = 36; break;
			case 36: base = 45; break;
			case 37: base = 0; break;
			case 38: base = 2; break;
			case 39: base = 56; break;
			case 40: base = 42; break;
			case 41: base = 31; break;
			case 42: base = 53; break;
			case 43: base = 24; break;
			case 44: base = 46; break;
			case 45: base = 48; break;
			case 46: base = 28; break;
			case 47: base = 11; break;
			case 48: base = 20; break;
			case 49: base = 15; break;
			case 50: base = 22; break;
			case 51: base = 16; break;
			case 52: base = 38; break;
			case 53: base = 47; break;
			case 54: base = 57; break;
			case 55: base = 55; break;
			case 56: base = 39; break;
			case 57: base = 51; break;
			case 58: base = 25; break;
			case 59: base = 1; break;
			case 60: base = 26; break;
			case 61: base = 7; break;
			case 62: base = 21; break;
			default: base = 17; break;
		}

		// The six key entries come from bits 0 to 41, seven bits each with the highest group
		// first, and each is reduced by base modulo 128. For a group of 10 and a base of 20, diff
		// is -10 and becomes 118.
		int[] key = new int[6];
		for (int j = 0; j < 6; j++) {
			int delta = (int) ((encodedRef >>> (7 * (5 - j))) & 127);
			int diff = delta - base;
			if (diff < 0) {
				diff += 128;
			}
			key[j] = diff;
		}

		char[] chars = ((String) obj).toCharArray();
		// Characters are XORed with the key, which repeats every six positions. Decoding stops at
		// the first position whose key entry is zero, and the remaining characters stay as stored.
		for (int j = 0; j < chars.length; j++) {
			int k = key[j % key.length];
			if (k == 0) break;
			chars[j] ^= k;
		}

		// Storing the result makes every later call for this slot return at the first check.
		cachedNames[idx] = new String(chars);
		return idx;
	}

	/**
	 * Decoded field text has three parts separated by character code 8: an owner class reference,
	 * the field name and a type reference. Each reference is written in base 36 and resolved
	 * through resolveClass into its own slot.
	 */
	private static Field resolveField(long encodedRef) {
		int idx = decodeIndex(encodedRef);
		Object obj = cachedTargets[idx];
		if (!(obj instanceof String)) {
			return (Field) obj;
		}

		String spec = cachedNames[idx];
		int sep = spec.indexOf(8);
		Class ownerClass = resolveClass(Long.parseLong(spec.substring(0, sep), 36));
		int sep2 = spec.indexOf(8, sep + 1);
		String fieldName = spec.substring(sep + 1, sep2);
		Class fieldType = resolveClass(Long.parseLong(spec.substring(sep2 + 1), 36));

		// Each class is searched in turn: its declared fields, then all its superinterfaces depth
		// first, then its superclass. The first hit is cached in the slot, so the search runs only
		// once.
		Class cls = ownerClass;
		while (true) {
			Field f = findField(cls, fieldName, fieldType);
			if (f != null) {
				cachedTargets[idx] = f;
				return f;
			}
			Class[] ifaces = cls.getInterfaces();
			if (ifaces != null) {
				for (int i = 0; i < ifaces.length; i++) {
					f = findFieldInInterfaces(ifaces[i], fieldName, fieldType);
					if (f != null) {
						cachedTargets[idx] = f;
						return f;
					}
				}
			}
			// The class named java.lang.Object ends the walk, so a field that is never found
			// surfaces as a RuntimeException naming owner, type and name.
			if (cls.getName().equals("java.lang.Object")) {
				StringBuffer buf = new StringBuffer();
				buf.append("NoSuchFieldException in ")
				   .append(ownerClass.getName()).append(' ')
				   .append(fieldType.getName()).append(' ')
				   .append(fieldName);
				throw new RuntimeException(buf.toString());
			}
			cls = cls.getSuperclass();
			// When a class has no superclass before Object is reached, the walk continues from the
			// class behind a fixed reference.
			if (cls == null) {
				cls = resolveClass(247244304953801L);
			}
		}
	}

	/**
	 * Decoded method text holds an owner reference and the method name, then type references that
	 * each end in a separator of character code 8. The last type is the return type and the others
	 * are the parameters in order.
	 */
	private static Method resolveMethod(long encodedRef) {
		int idx = decodeIndex(encodedRef);
		Object obj = cachedTargets[idx];
		if (!(obj instanceof String)) {
			return (Method) obj;
		}

		String spec = cachedNames[idx];
		int sep1 = spec.indexOf(8);
		Class ownerClass = resolveClass(Long.parseLong(spec.substring(0, sep1), 36));
		int sep2 = spec.indexOf(8, sep1 + 1);
		String methodName = spec.substring(sep1 + 1, sep2);

		int partCount = -1;
		int searchPos = sep2 + 1;
		int found;
		// Counts the separators after the name: with k of them, partCount ends at k. If types A, B
		// and R each end in a separator, k is 3, which gives two parameters, A and B, and return
		// type R.
		while (true) {
			partCount++;
			found = spec.indexOf(8, searchPos);
			if (found <= -1) break;
			searchPos = found + 1;
		}

		int paramCount = partCount - 1;
		Class[] paramTypes = new Class[paramCount];
		Class returnType = null;
		searchPos = sep2 + 1;
		// Each part is resolved in order: earlier parts fill paramTypes, and returnType holds the
		// last one when the loop ends.
		for (int j = 0; j < partCount; j++) {
			found = spec.indexOf(8, searchPos);
			returnType = resolveClass(Long.parseLong(spec.substring(searchPos, found), 36));
			if (j < paramCount) {
				paramTypes[j] = returnType;
			}
			searchPos = found + 1;
		}

		Method resolved = null;
		// The first pass checks only declared methods up the superclass chain, stopping at
		// java.lang.Object or at a class without a superclass.
		Class cls = ownerClass;
		while (true) {
			resolved = findMethod(cls, methodName, returnType, paramCount, paramTypes);
			if (resolved != null) {
				cachedTargets[idx] = resolved;
				return resolved;
			}
			if (cls.getName().equals("java.lang.Object")) {
				break;
			}
			cls = cls.getSuperclass();
			if (cls == null) {
				cls = resolveClass(247244304953801L);
				break;
			}
		}

		// The second pass walks the chain again from the owner and searches every class's
		// superinterfaces recursively. Because it runs second, a superclass method always wins
		// over an interface one.
		cls = ownerClass;
		while (true) {
			Class[] ifaces = cls.getInterfaces();
			if (ifaces != null) {
				for (int i = 0; i < ifaces.length; i++) {
					resolved = findMethodInInterfaces(ifaces[i], methodName, returnType, paramCount, paramTypes);
					if (resolved != null) {
						cachedTargets[idx] = resolved;
						return resolved;
					}
				}
			}
			if (cls.getName().equals("java.lang.Object")) {
				break;
			}
			cls = cls.getSuperclass();
			if (cls == null) {
				cls = resolveClass(247244304953801L);
			}
		}

		// Reaching this point means both passes failed; the message lists owner, return type, name
		// and parameter types.
		StringBuffer buf = new StringBuffer();
		buf.append("NoSuchMethodException in ")
		   .append(ownerClass.getName()).append(' ')
		   .append(returnType.getName()).append(' ')
		   .append(methodName).append('(');
		for (int k = 0; k < paramCount; k++) {
			buf.append(paramTypes[k].getName());
			if (k + 1 < paramCount) {
				buf.append(", ");
			}
		}
		buf.append(')');
		throw new RuntimeException(buf.toString());
	}

	/**
	 * Searches an interface and its superinterfaces depth first and returns the first matching
	 * declared field; a type reachable through several paths may be searched more than once.
	 */
	private static Field findFieldInInterfaces(Class cls, String fieldName, Class fieldType) {
		Field f = findField(cls, fieldName, fieldType);
		if (f != null) {
			return f;
		}
		Class[] ifaces = cls.getInterfaces();
		if (ifaces != null) {
			for (int i = 0; i < ifaces.length; i++) {
				f = findFieldInInterfaces(ifaces[i], fieldName, fieldType);
				if (f != null) {
					return f;
				}
			}
		}
		return null;
	}

	/**
	 * Uses the same depth-first order as findFieldInInterfaces, matching methods with findMethod
	 * instead.
	 */
	private static Method findMethodInInterfaces(Class cls, String methodName, Class returnType, int paramCount, Class[] paramTypes) {
		Method m = findMethod(cls, methodName, returnType, paramCount, paramTypes);
		if (m != null) {
			return m;
		}
		Class[] ifaces = cls.getInterfaces();
		if (ifaces != null) {
			for (int i = 0; i < ifaces.length; i++) {
				m = findMethodInInterfaces(ifaces[i], methodName, returnType, paramCount, paramTypes);
				if (m != null) {
					return m;
				}
			}
		}
		return null;
	}

	private Object getObject(Object obj, String key) {
		return objectLink.invokeGeneric(obj, new Object[]{key});
	}

	static Map getMapOf(ReflectBridge4 bridge, Object obj) {
		return bridge.getMap(obj);
	}

	static short getShortOf(ReflectBridge4 bridge, Object obj, String key) {
		return bridge.getShort(obj, key);
	}

	/**
	 * A slot that still holds text is loaded with Class.forName on its decoded name, and the Class
	 * then replaces the text. Any load failure is rethrown unchecked, as text only.
	 */
	private static Class resolveClass(long encodedRef) {
		Class cls = null;
		int idx = decodeIndex(encodedRef);
		Object obj = cachedTargets[idx];
		try {
			if (obj instanceof String) {
				cls = Class.forName(cachedNames[idx]);
				cachedTargets[idx] = cls;
				return cls;
			}
		} catch (Exception ex) {
			throw new RuntimeException(ex.toString());
		}
		// A slot that is already resolved returns its stored object cast to Class.
		return (Class) obj;
	}

	/**
	 * The cast to an unchecked type variable lets a checked throwable escape without being
	 * declared. The method never returns; its return type only lets callers write throw
	 * rethrow(t).
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
		throw (T) throwable;
	}

	/**
	 * Links its call site once, in LinkCell slot 0, and invokes it with the exact (int, long) to
	 * String type. A linkage failure is recorded and rethrown on every later call. The two sibling
	 * helpers differ only in using slots 2 and 3.
	 */
	private static String resolveSite0(int arg0, long arg1) {
		CallSite cs = null;
		LinkCell val = LinkCell.cells.get(0);
		if (val == null) {
			try {
				val = LinkCell.keep(0, LinkCell.site(bootstrapHandle0(), 
						MethodHandles.lookup(), "", decodeType()), null);
			} catch (LinkageError ex) {
				val = LinkCell.keep(0, null, ex);
			}
		}
		try {
			cs = (CallSite) val.get();
			// invokeExact requires the static types here to match decodeType exactly, which is why
			// the arguments are int and long and the result is cast to String.
			return (String) cs.getTarget().invokeExact(arg0, arg1);
		} catch (Throwable t) {
			throw LinkCell.pass(t);
		}
	}

	/**
	 * Caches the bootstrap handle in slot 1. A reflective failure is turned into the matching
	 * LinkageError by failure and stored like any other linkage error.
	 */
	private static MethodHandle bootstrapHandle0() {
		LinkCell val = LinkCell.cells.get(1);
		if (val == null) {
			try {
				val = LinkCell.keep(1, MethodHandles.lookup().findStatic(
						ReflectBridge4.class, "", bootstrapType0()), null);
			} catch (ReflectiveOperationException ex) {
				val = LinkCell.keep(1, null, LinkCell.failure(ex));
			} catch (LinkageError ex) {
				val = LinkCell.keep(1, null, ex);
			}
		}
		return (MethodHandle) val.get();
	}

	/**
	 * Standard bootstrap signature: lookup, name and type in, CallSite out.
	 */
	private static MethodType bootstrapType0() {
		Class<?>[] paramTypes = new Class<?>[] { MethodHandles.Lookup.class, 
				String.class, MethodType.class };
		return MethodType.methodType(CallSite.class, paramTypes);
	}

	private static MethodType decodeType() {
		Class<?>[] paramTypes = new Class<?>[] { int.class, long.class };
		return MethodType.methodType(String.class, paramTypes);
	}

	private static String resolveSite1(int arg0, long arg1) {
		CallSite cs = null;
		LinkCell val = LinkCell.cells.get(2);
		if (val == null) {
			try {
				val = LinkCell.keep(2, LinkCell.site(bootstrapHandle0(), 
						MethodHandles.lookup(), "", decodeType()), null);
			} catch (LinkageError ex) {
				val = LinkCell.keep(2, null, ex);
			}
		}
		try {
			cs = (CallSite) val.get();
			return (String) cs.getTarget().invokeExact(arg0, arg1);
		} catch (Throwable t) {
			throw LinkCell.pass(t);
		}
	}

	private static String resolveSite2(int arg0, long arg1) {
		CallSite cs = null;
		LinkCell val = LinkCell.cells.get(3);
		if (val == null) {
			try {
				val = LinkCell.keep(3, LinkCell.site(bootstrapHandle0(), 
						MethodHandles.lookup(), "", decodeType()), null);
			} catch (LinkageError ex) {
				val = LinkCell.keep(3, null, ex);
			}
		}
		try {
			cs = (CallSite) val.get();
			return (String) cs.getTarget().invokeExact(arg0, arg1);
		} catch (Throwable t) {
			throw LinkCell.pass(t);
		}
	}

	/**
	 * Uses the same caching scheme in slot 4, for a handle typed by bootstrapType2, which matches
	 * invokeBootstrap's parameters and the arguments bootstrapSite binds.
	 */
	private static MethodHandle bootstrapHandle1() {
		LinkCell val = LinkCell.cells.get(4);
		if (val == null) {
			try {
				val = LinkCell.keep(4, MethodHandles.lookup().findStatic(
						ReflectBridge4.class, "", bootstrapType2()), null);
			} catch (ReflectiveOperationException ex) {
				val = LinkCell.keep(4, null, LinkCell.failure(ex));
			} catch (LinkageError ex) {
				val = LinkCell.keep(4, null, ex);
			}
		}
		return (MethodHandle) val.get();
	}

	private static MethodType bootstrapType2() {
		Class<?>[] paramTypes = new Class<?>[] { MethodHandles.Lookup.class, 
				MutableCallSite.class, String.class, MethodType.class, 
				Object[].class };
		return MethodType.methodType(Object.class, paramTypes);
	}

	/**
	 * Holds either a linked value or the LinkageError from its single linking attempt, so a slot's
	 * outcome is fixed after the first try.
	 */
	private static final class LinkCell {
		/**
		 * Slots 0, 2 and 3 hold call sites from the resolveSite helpers; slots 1 and 4 hold
		 * bootstrap handles.
		 */
		static final AtomicReferenceArray<LinkCell> cells = new AtomicReferenceArray<>(5);
		final Object value;
		final LinkageError error;
		LinkCell(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}
		/**
		 * compareAndSet keeps only the first cell stored for a slot; a thread that loses the race
		 * discards its own cell and returns the winner's.
		 */
		static LinkCell keep(int slot, Object value, LinkageError error) {
			cells.compareAndSet(slot, null, new LinkCell(value, error));
			return cells.get(slot);
		}
		Object get() {
			if (error != null) {
				throw error;
			}
			return value;
		}
		/**
		 * Invokes the bootstrap with lookup, name and type, then requires a CallSite whose target
		 * type equals args[2], the requested type. Errors pass through unchanged and anything else
		 * becomes a BootstrapMethodError.
		 */
		static Object site(MethodHandle bootstrap, Object... args) {
			try {
				Object site = bootstrap.invokeWithArguments(args);
				if (!(site instanceof CallSite)) {
					throw new ClassCastException();
				}
				if (!((CallSite) site).getTarget().type().equals(args[2])) {
					throw new WrongMethodTypeException();
				}
				return site;
			} catch (Error ex) {
				throw ex;
			} catch (Throwable ex) {
				throw new BootstrapMethodError(ex);
			}
		}
		/**
		 * Requires a bootstrap with at least two parameters whose first is a Lookup. The result
		 * then passes through an identity handle of the class in args[2], which checks it against
		 * that type.
		 */
		static Object constant(MethodHandle bootstrap, Object... args) {
			try {
				if (bootstrap.type().parameterCount() < 2
						|| bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}
				return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
			} catch (Error ex) {
				throw ex;
			} catch (Throwable ex) {
				throw new BootstrapMethodError(ex);
			}
		}
		/**
		 * A LinkageError cause is returned as is. Otherwise the exception kind picks a matching
		 * error, with later checks taking precedence, and that error's cause is the original cause
		 * or the exception itself.
		 */
		static LinkageError failure(ReflectiveOperationException ex) {
			if (ex.getCause() instanceof LinkageError) {
				return (LinkageError) ex.getCause();
			}
			LinkageError error = new IncompatibleClassChangeError(ex.getMessage());
			if (ex instanceof IllegalAccessException) {
				error = new IllegalAccessError(ex.getMessage());
			}
			if (ex instanceof NoSuchMethodException) {
				error = new NoSuchMethodError(ex.getMessage());
			}
			if (ex instanceof NoSuchFieldException) {
				error = new NoSuchFieldError(ex.getMessage());
			}
			error.initCause(ex.getCause() != null ? ex.getCause() : ex);
			return error;
		}
		/**
		 * Uses the same unchecked rethrow as rethrow, for the linking helpers.
		 */
		static <T extends Throwable> RuntimeException pass(Throwable ex) throws T {
			throw (T) ex;
		}
	}
}
