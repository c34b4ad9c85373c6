/*
 * Keeps a singleton first-in, first-out list of Identified items with a separate counter,
 * alongside a static linkage layer that turns numeric ids into reflective members and method
 * handles. An id first passes through prepareString, which picks a slot in entries and decodes
 * that slot's key into decoded. resolveClass, resolveField and resolveMethod then parse the key
 * and overwrite the slot with the member they find, so later lookups are plain array reads.
 * linkHandle maps a call name's first character and an id to a field or method handle, while
 * bootstrap and linkCall install handles into mutable call sites.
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
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class Registry3 {
	private static Registry3 instance;
	/**
	 * Raw list of Identified entries in insertion order; poll takes from the front.
	 */
	private ArrayList items = new ArrayList();
	/**
	 * Changed only by add and remove, by one per call; size() reports the list length instead.
	 */
	private int count;
	/**
	 * Static and shared by every instance; only setMode changes it, and reset(boolean) leaves it
	 * alone.
	 */
	private static int mode;

	// Decoded keys, filled on first use of an entry.
	private static final String[] decoded = new String[5];
	// Encoded keys, replaced in place by the resolved class, field or method.
	private static final Object[] entries = new Object[5];

	static {
		// initStrings runs first so every slot holds its key before any lookup; the instance and
		// mode are set after it.
		initStrings();
		instance = new Registry3();
		setMode(0);
	}
	private Registry3() {
		super();

	}
	public int getCount() {
		return count;
	}
	/**
	 * Resolves a field from a key made of owner id, char 8, name, char 8, type id, with both ids
	 * in base 36. For example 'a1', 8, 'count', 8, 'b2' gives owner id 361 and type id 398, each
	 * passed back through resolveClass. The found Field replaces the key in entries, so the string
	 * branch runs once per slot.
	 */
	private static Field resolveField(long id) {
		int index = prepareString(id);
		Object linkage = entries[index];
		if (linkage instanceof String) {
			String key = decoded[index];
			Class<?> owner;
			String name;
			Class<?> type;
			int position = key.indexOf(8);
			owner = resolveClass(Long.parseLong(
					key.substring(0, position), 36));
			int next = position + 1;
			position = key.indexOf(8, next);
			name = key.substring(next, position);
			type = resolveClass(Long.parseLong(
					key.substring(position + 1), 36));
			// Walks up from the owner, checking each class's declared fields and then its
			// interfaces recursively before moving to the superclass; reaching java.lang.Object
			// with no match throws.
			Class<?> current = owner;
			while (true) {
				Field resolved = matchField(current, name, type);
				if (resolved != null) {
					entries[index] = resolved;
					return resolved;
				}

				Class<?>[] interfaces = current.getInterfaces();
				if (interfaces != null) {
					for (int i = 0; i < interfaces.length; i++) {
						resolved = findField(interfaces[i], name, type);
						if (resolved != null) {
							entries[index] = resolved;
							return resolved;
						}
					}
				}
				if (current.getName().equals("java.lang.Object")) {
					StringBuffer message = new StringBuffer();
					message.append("NoSuchFieldException in ")
							.append(owner.getName())
							.append(' ')
							.append(type.getName())
							.append(' ')
							.append(name);
					throw new RuntimeException(message.toString());
				}
				// Interfaces and primitives have no superclass, so the walk continues from a class
				// resolved from a fixed id.
				current = current.getSuperclass();
				if (current == null) {
					current = resolveClass(265090980890133L);
				}
			}
		}
		// The slot is already resolved, so the cached Field is returned without parsing.
		return (Field) linkage;
	}
	public static Registry3 getInstance() {
		return instance;
	}
	public static void setMode(int id) {
		mode = id;
	}
	/**
	 * Looks for an exact-signature method declared on owner, then depth-first through its
	 * interfaces and their super-interfaces; it returns null rather than throwing, so the caller
	 * can try the next class.
	 */
	private static Method findMethod(
		Class<?> owner,
		String name,
		Class<?> returnType,
		int argumentCount,
		Class<?>[] argumentTypes) {
		Method resolved = matchMethod(owner, name, returnType, argumentCount, argumentTypes);
		if (resolved != null) {
			return resolved;
		}

		Class<?>[] interfaces = owner.getInterfaces();
		if (interfaces != null) {
			for (int i = 0; i < interfaces.length; i++) {
				resolved = findMethod(
					interfaces[i],
					name,
					returnType,
					argumentCount,
					argumentTypes);
				if (resolved != null) {
					return resolved;
				}
			}
		}
		return null;
	}
	/**
	 * Returns the cached Class once the slot is no longer a string; otherwise it loads the decoded
	 * name with Class.forName and caches the result. Any load failure becomes a RuntimeException
	 * carrying only the exception's text.
	 */
	private static Class<?> resolveClass(long id) {
		Class<?> resolved = null;
		int index = prepareString(id);
		Object linkage = entries[index];
		try {
			if (linkage instanceof String) {
				entries[index] = resolved = Class.forName(decoded[index]);
				return resolved;
			}
		} catch (Exception exception) {
			throw new RuntimeException(exception.toString());
		}
		resolved = (Class<?>) linkage;
		return resolved;
	}
	/**
	 * Same search as findMethod, but for fields: declared fields first, then interfaces
	 * recursively, and null when nothing matches.
	 */
	private static Field findField(Class<?> owner, String name, Class<?> type) {
		Field resolved = matchField(owner, name, type);
		if (resolved != null) {
			return resolved;
		}

		Class<?>[] interfaces = owner.getInterfaces();
		if (interfaces != null) {
			for (int i = 0; i < interfaces.length; i++) {
				resolved = findField(interfaces[i], name, type);
				if (resolved != null) {
					return resolved;
				}
			}
		}
		return null;
	}
	/**
	 * Appends to the end, so poll returns items in the order they were added.
	 */
	public void add(Identified i) {
		++count;
		items.add(i);
	}
	/**
	 * This mode comes from MathUtil2, not from the static mode field.
	 */
	public static boolean isDefaultMode() {
		return MathUtil2.getInstance().isDefaultMode();

	}

	public static int getMode() {
		return mode;
	}

	/**
	 * Slot 1 already holds a Class, so resolveClass returns it directly and never loads its
	 * decoded text; every other slot holds a String and is decoded on first use.
	 */
	private static void initStrings() {
		entries[0] = "";
		entries[1] = int.class;
		decoded[1] = "java/lang/Integer";
		entries[2] = "";
		entries[3] = "";
		entries[4] = "";
	}

	/**
	 * Removes and returns the oldest item, or null when the list is empty.
	 */
	public Identified poll() {
		if (items.size() == 0) {
			return null;
		}
		return (Identified) items.remove(0);
	}

	// Key layout: owner, name, then the parameter types followed by the return type, separated by char 8.
	private static Method resolveMethod(long id) {
		int index = prepareString(id);
		Object linkage = entries[index];
		if (linkage instanceof String) {
			String key = decoded[index];
			Class<?> owner;
			String name;
			Class<?> returnType;
			Class<?>[] argumentTypes;
			int position = key.indexOf(8);
			owner = resolveClass(Long.parseLong(
					key.substring(0, position++), 36));
			int next = key.indexOf(8, position);
			name = key.substring(position, next);
			// Counts the char-8 terminators after the name, and each type, including the last one,
			// must be followed by char 8. For example 'O',8,'N',8,'A',8,'R',8 gives argumentCount
			// 2, one parameter A and return type R.
			int argumentCount = -1;
			position = next;
			do{
				++argumentCount;
				++position;
			}while((position = key.indexOf(8, position)) > -1);
			argumentTypes = new Class<?>[argumentCount - 1];
			returnType = null;
			position = next + 1;
			// Parses every type id in order; all but the last go into argumentTypes, and the last
			// one left in returnType becomes the return type.
			for (int j = 0; j < argumentCount; j++) {
				next = key.indexOf(8, position);
				returnType = resolveClass(Long.parseLong(
						key.substring(position, next++), 36));
				if (j < argumentTypes.length) {
					argumentTypes[j] = returnType;
				}
				position = next;
			}
			// The first walk checks only methods declared on each class up the superclass chain;
			// interfaces get a second walk, so a class method is preferred over an interface
			// method.
			Class<?> current = owner;
			while (true) {
				Method resolved = matchMethod(current, name, returnType, argumentTypes.length, argumentTypes);
				if (resolved != null) {
					entries[index] = resolved;
					return resolved;
				}
				if (current.getName().equals("java.lang.Object")) {
					break;
				}
				current = current.getSuperclass();
				// When the owner has no superclass, the fixed-id class is resolved and the first
				// walk ends.
				if (current == null) {
					resolveClass(265090980890133L);
					break;
				}
			}
			// The second walk searches every interface, with its super-interfaces, at each level
			// until java.lang.Object is passed; after that the error message is built.
			current = owner;
			while (true) {
				Class<?>[] interfaces = current.getInterfaces();
				if (interfaces != null) {
					for (int i = 0; i < interfaces.length; i++) {
						Method resolved = findMethod(
								interfaces[i],
								name,
								returnType,
								argumentTypes.length,
								argumentTypes);
						if (resolved != null) {
							entries[index] = resolved;
							return resolved;
						}
					}
				}
				if (current.getName().equals("java.lang.Object")) {
					break;
				}
				current = current.getSuperclass();
				if (current == null) {
					current = resolveClass(265090980890133L);
				}
			}
			StringBuffer message = new StringBuffer();
			message.append("NoSuchMethodException in ")
					.append(owner.getName())
					.append(' ')
					.append(returnType.getName())
					.append(' ')
					.append(name)
					.append('(');
			for (int j = 0; j < argumentTypes.length;) {
				message.append(argumentTypes[j].getName());
				if (++j < argumentTypes.length) {
					message.append(", ");
				}
			}
			message.append(')');
			throw new RuntimeException(message.toString());
		}
		return (Method) linkage;
	}
	/**
	 * Creates a mutable call site whose first target gathers every call argument into an Object[].
	 * That array is passed, after the lookup, the site, the name and the type, to the handler from
	 * bootstrapHandle0. explicitCastArguments fits the handler to the site's exact type, and any
	 * failure is rethrown with the name and type.
	 */
	private static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
		MutableCallSite callSite = new MutableCallSite(type);
		try {
			MethodHandle link = MethodHandles.insertArguments(
					Registry3.bootstrapHandle0().asCollector(Object[].class, type.parameterCount()),
					0, lookup, callSite, name, type);
			link = MethodHandles.explicitCastArguments(link, type);
			callSite.setTarget(link);
		} catch (final Exception ex) {
			throw new RuntimeException("" + " : " + name + " : " + type.toString(), ex);
		}
		return callSite;
	}
	/**
	 * Matches by name, identical return type and identical parameter types in order. Only methods
	 * declared directly on owner are seen, so inherited ones are found by the callers' class
	 * walks.
	 */
	private static Method matchMethod(
			Class<?> owner,
			String name,
			Class<?> returnType,
			int argumentCount,
			Class<?>[] argumentTypes) {
		Method methods[] = owner.getDeclaredMethods();
		for (Method method : methods) {
			if (method.getName().equals(name) &&
					(method.getReturnType() == returnType)) {
				Class<?>[] methodParameterTypes = method.getParameterTypes();
				if (methodParameterTypes.length == argumentCount) {
					for (int i = 0; ; i++) {
						if (i >= argumentCount) {
							return method;
						}
						if (methodParameterTypes[i] != argumentTypes[i]) {
							break;
						}
					}
				}
			}
		}
		return null;
	}

	/**
	 * Runs on a site's first call, where the last argument is the Long member id. The resolved
	 * handle replaces the site's target so later calls skip this path, and the current call
	 * finishes by spreading args into that handle, id included.
	 */
	private static Object linkCall(MethodHandles.Lookup lookup, MutableCallSite callSite, String name, MethodType type, Object[] args) {
		try {
			MethodHandle target = linkHandle(lookup, callSite, name, type, ((Long)args[args.length - 1]).longValue());
			callSite.setTarget(MethodHandles.explicitCastArguments(target, type));
			return target.asSpreader(Object[].class, args.length).invoke(args);
		} catch (Throwable throwable) {
			// Any throwable, checked or not, leaves unchanged through the generic rethrow.
			throw Registry3.<RuntimeException>rethrow(throwable);
		}
	}

	/**
	 * The first character of name selects the access. On a field, 'ú' gives a getter, 'Ü' a
	 * setter, 'J' a static getter and 'Ä' a static setter. On a method, 'B' gives a virtual call,
	 * 'ò' a static call, and any other character a special call with the owner as caller.
	 */
	private static MethodHandle linkHandle(MethodHandles.Lookup lookup, MutableCallSite callSite, String name, MethodType type, long id) {
		char opcode = name.charAt(0);
		Field field = null;
		Method method = null;
		try {
			MethodHandle target;
			if (opcode == 'ú' || opcode == 'J' || opcode == 'Ü' || opcode == 'Ä') {
				field = resolveField(id);
				final Class<?> fieldOwner = field.getDeclaringClass();
				final String fieldName = field.getName();
				final Class<?> fieldType = field.getType();
				if (opcode == 'ú') {
					target = lookup.findGetter(fieldOwner, fieldName, fieldType);
				} else if (opcode == 'Ü') {
					target = lookup.findSetter(fieldOwner, fieldName, fieldType);
				} else if (opcode == 'J') {
					target = lookup.findStaticGetter(fieldOwner, fieldName, fieldType);
				} else {
					target = lookup.findStaticSetter(fieldOwner, fieldName, fieldType);
				}
			} else {
				method = resolveMethod(id);
				final Class<?> methodOwner = method.getDeclaringClass();
				final String methodName = method.getName();
				final MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
				if (opcode == 'B') {
					target = lookup.findVirtual(methodOwner, methodName, methodType);
				} else if (opcode == 'ò') {
					target = lookup.findStatic(methodOwner, methodName, methodType);
				} else {
					target = lookup.findSpecial(methodOwner, methodName, methodType, methodOwner);
				}
			}
			// Adds an ignored long at the end, so the handle accepts the trailing id that every
			// call site passes and matches the site's parameter count.
			return MethodHandles.dropArguments(target, type.parameterCount() - 1, new Class[]{long.class});
		} catch (final Exception e) {
			// The message names the exception class, then the member resolved so far or ' null ',
			// then the original text.
			StringBuilder sb = new StringBuilder();
			sb.append(e.getClass().getName())
					.append(" : ")
					.append(field != null ? field.toString() : (method != null ? method.toString() : " null "))
					.append(" : ")
					.append(e.toString());
			throw new RuntimeException(sb.toString());
		}
	}

	/**
	 * Logs the string from invokeSite followed by the item's name, then decrements count and
	 * removes the first equal item.
	 */
	public void remove(Identified i) {
		ErrorLog.info(invokeSite(5249, 332702523895672L) + i.getName());
		--count;
		items.remove(i);

	}
	public int size() {

		return items.size();
	}
	/**
	 * The boolean parameter shadows the static mode field, which keeps its value. Only the
	 * singleton is replaced, by an empty registry, and the flag is passed on to MathUtil2 and
	 * AudioManager.
	 */
	public static void reset(boolean mode) {

		instance = new Registry3();
		MathUtil2.getInstance().reset(mode);
		AudioManager.get().setDeferredLoading(mode);
	}
	/**
	 * Returns the first declared field with this name and an identical type; inherited fields are
	 * left to the callers' walks.
	 */
	private static Field matchField(Class<?> owner, String name, Class<?> type) {
		Field fields[] = owner.getDeclaredFields();
		for (Field field : fields) {
			if (field.getName().equals(name) && field.getType() == type) {
				return field;
			}
		}
		return null;
	}

	// Decodes the entry chosen by the top bits of the key; the lower bits give the decoding offsets.
	private static int prepareString(long key) {
		// The top bits pick the slot, which must be below 5, the table size. A slot that is
		// already decoded, or already replaced by a resolved member, returns at once.
		final int index = (int) (key >>> 46);
		if (decoded[index] != null) {
			return index;
		}
		Object linkage = entries[index];
		if (!(linkage instanceof String)) {
			return index;
		}
		int xorSeed;
		// Bits 42 to 47 select the subtraction seed from this table.
		switch ((int) ( ((key >>> 42) & 0x3F) )) {
			case 0: xorSeed = 52; break;
			case 1: xorSeed = 32; break;
			case 2: xorSeed = 34; break;
			case 3: xorSeed = 53; break;
			case 4: xorSeed = 21; break;
			case 5: xorSeed = 10; break;
			case 6: xorSeed = 14; break;
			case 7: xorSeed = 4; break;
			case 8: xorSeed = 23; break;
			case 9: xorSeed = 25; break;
			case 10: xorSeed = 6; break;
			case 11: xorSeed = 37; break;
			case 12: xorSeed = 50; break;
			case 13: xorSeed = 43; break;
			case 14: xorSeed = 56; break;
			case 15: xorSeed = 2; break;
			case 16: xorSeed = 11; break;
			case 17: xorSeed = 27; break;
			case 18: xorSeed = 15; break;
			case 19: xorSeed = 12; break;
			case 20: xorSeed = 57; break;
			case 21: xorSeed = 63; break;
			case 22: xorSeed = 5; break;
			case 23: xorSeed = 49; break;
			case 24: xorSeed = 28; break;
			case 25: xorSeed = 26; break;
			case 26: xorSeed = 48; break;
			case 27: xorSeed = 30; break;
			case 28: xorSeed = 18; break;
			case 29: xorSeed = 7; break;
			case 30: xorSeed = 60; break;
			case 31: xorSeed = 0; break;
			case 32: xorSeed = 41; break;
			case 33: xorSeed = 51; break;
			case 34: xorSeed = 35; break;
			case 35: xorSeed = 22; break;
			case 36: xorSeed = 36; break;
			case 37: xorSeed = 20; break;
			case 38: xorSeed = 24; break;
			case 39: xorSeed = 61; break;
			case 40: xorSeed = 42; break;
			case 41: xorSeed = 44; break;
			case 42: xorSeed = 8; break;
			case 43: xorSeed = 17; break;
			case 44: xorSeed = 13; break;
			case 45: xorSeed = 3; break;
			case 46: xorSeed = 19; break;
			case 47: xorSeed = 1; break;
			case 48: xorSeed = 46; break;
			case 49: xorSeed = 58; break;
			case 50: xorSeed = 55; break;
			case 51: xorSeed = 47; break;
			case 52: xorSeed = 16; break;
			case 53: xorSeed = 39; break;
			case 54: xorSeed = 40; break;
			case 55: xorSeed = 38; break;
			case 56: xorSeed = 29; break;
			case 57: xorSeed = 45; break;
			case 58: xorSeed = 62; break;
			case 59: xorSeed = 54; break;
			case 60: xorSeed = 33; break;
			case 61: xorSeed = 59; break;
			case 62: xorSeed = 9; break;
			default: xorSeed = 31; break;
		}
		final int seed = xorSeed;
		// Builds six 7-bit groups from the low 42 bits, each minus the seed modulo 128; a group of
		// 10 with seed 52 gives 10 - 52 + 128 = 86.
		int[] keys = new int[6];
		for (int i = 0; i < keys.length; i++) {
			int value = (int) ( ((key >>> (7 * (5 - i))) & 0x7F) );
			value = value - seed;
			if (value < 0) {
				value += 128;
			}
			keys[i] = value;
		}
		// Characters are XORed with the keys in turn, cycling every six; a key of 0 stops decoding
		// and leaves the remaining characters as they are.
		final char[] chars = ((String) linkage).toCharArray();
		for (int i = 0; i < chars.length; i++) {
			final int keyValue = keys[i % keys.length];
			if (keyValue == 0) {
				break;
			}
			chars[i] ^= (char) keyValue;
		}
		decoded[index] = new String(chars);

		return index;
	}

	/**
	 * Hands the exception back unchanged.
	 */
	private static ProgramException wrap(ProgramException error) {
		return error;
	}
	/**
	 * Returns 0x22 only while mode is 0, otherwise 0.
	 */
	public static int getFlag() {
		int modeFlag = getMode();
		try {
		if (modeFlag == 0) {
			return 0x22;
		}
		return 0;
		} catch (ProgramException programException) {
			throw wrap(programException);
		}
	}

	/**
	 * The generic cast lets a checked throwable be thrown without a throws clause; the
	 * RuntimeException return type only lets callers write throw.
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
		throw (T) throwable;
	}

	/**
	 * Lazily finds the static handler in cell 0. A lookup failure is stored as a LinkageError and
	 * rethrown on this and every later call instead of being retried.
	 */
	private static MethodHandle bootstrapHandle0() {
		CallLinkage linked = CallLinkage.cells.get(0);
		if (linked == null) {
			try {
				MethodHandle handle = MethodHandles.lookup().findStatic(
						Registry3.class, "", Registry3.bootstrapType0());
				linked = CallLinkage.keep(0, handle, null);
			} catch (ReflectiveOperationException linkageFailure) {
				linked = CallLinkage.keep(0, null, CallLinkage.failure(linkageFailure));
			} catch (LinkageError linkageError) {
				linked = CallLinkage.keep(0, null, linkageError);
			}
		}
		return (MethodHandle)linked.get();
	}

	/**
	 * Builds the type (Lookup, MutableCallSite, String, MethodType, Object[]) returning Object,
	 * the shape whose first four arguments bootstrap binds.
	 */
	private static MethodType bootstrapType0() {
		Class<?>[] parameters = new Class[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
		return MethodType.methodType((Class)Object.class, (Class[])parameters);
	}

	/**
	 * Cell 1 caches a call site built once by running the cell-2 bootstrap with this class's
	 * lookup and the (int, long)String type. Each call then invokes the site's current target with
	 * the two ids, and invokeExact needs the int, long and String cast to match that type exactly.
	 */
	private static String invokeSite(int siteId, long nameRef) {
		CallLinkage linked = CallLinkage.cells.get(1);
		if (linked == null) {
			try {
				MethodHandle bootstrap = Registry3.invokeSiteBootstrap();
				CallSite callSite = (CallSite) CallLinkage.site(bootstrap,
						MethodHandles.lookup(), "", Registry3.invokeSiteType());
				linked = CallLinkage.keep(1, callSite, null);
			} catch (LinkageError linkageError) {
				linked = CallLinkage.keep(1, null, linkageError);
			}
		}

		try {
			CallSite callSite = (CallSite)linked.get();
			return (String)callSite.getTarget().invokeExact(siteId, nameRef);
		} catch (Throwable throwable) {
			throw CallLinkage.pass(throwable);
		}
	}

	/**
	 * Same lazy, failure-caching lookup as bootstrapHandle0, here for a (Lookup, String,
	 * MethodType)CallSite handler kept in cell 2.
	 */
	private static MethodHandle invokeSiteBootstrap() {
		CallLinkage linked = CallLinkage.cells.get(2);
		if (linked == null) {
			try {
				MethodHandle handle = MethodHandles.lookup().findStatic(
						Registry3.class, "", Registry3.bootstrapType1());
				linked = CallLinkage.keep(2, handle, null);
			} catch (ReflectiveOperationException linkageFailure) {
				linked = CallLinkage.keep(2, null, CallLinkage.failure(linkageFailure));
			} catch (LinkageError linkageError) {
				linked = CallLinkage.keep(2, null, linkageError);
			}
		}
		return (MethodHandle)linked.get();
	}

	private static MethodType bootstrapType1() {
		Class<?>[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
		return MethodType.methodType((Class)CallSite.class, (Class[])parameters);
	}

	private static MethodType invokeSiteType() {
		Class<?>[] parameters = new Class[]{int.class, long.class};
		return MethodType.methodType((Class)String.class, (Class[])parameters);
	}

	/**
	 * One-shot cell holding either a linked value or the LinkageError raised while linking it.
	 */
	private static final class CallLinkage {
		/**
		 * Three slots: 0 holds the call-site handler, 1 the invokeSite call site, and 2 its
		 * bootstrap.
		 */
		static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray(3);
		final Object value;
		final LinkageError error;

		CallLinkage(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		/**
		 * compareAndSet keeps only the first thread's result; the stored cell is read back and
		 * returned, so racing threads all use the same one.
		 */
		static CallLinkage keep(int index, Object value, LinkageError error) {
			cells.compareAndSet(index, null, new CallLinkage(value, error));
			return cells.get(index);
		}

		/**
		 * A stored error is thrown on every call.
		 */
		Object get() {
			if (this.error != null) {
				throw this.error;
			}
			return this.value;
		}

		/**
		 * Runs a bootstrap and checks that it returned a CallSite whose target type equals
		 * arguments[2], the requested type. Errors pass through, and other throwables become
		 * BootstrapMethodError.
		 */
		static Object site(MethodHandle bootstrap, Object ... arguments) {
			try {
				Object result = bootstrap.invokeWithArguments(arguments);
				if (!(result instanceof CallSite)) {
					throw new ClassCastException();
				}
				MethodType adapted = ((CallSite)result).getTarget().type();
				if (!adapted.equals(arguments[2])) {
					throw new WrongMethodTypeException();
				}
				return result;
			} catch (Error error) {
				throw error;
			} catch (Throwable throwable) {
				throw new BootstrapMethodError(throwable);
			}
		}

		/**
		 * Checks that the bootstrap takes a Lookup first and has at least two parameters, runs it,
		 * and adapts the result through an identity handle of the class in arguments[2].
		 */
		static Object constant(MethodHandle bootstrap, Object ... arguments) {
			try {
				if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}
				Class<?> constantType = (Class<?>) arguments[2];
				return MethodHandles.identity(constantType).invoke(bootstrap.invokeWithArguments(arguments));
			} catch (Error error) {
				throw error;
			} catch (Throwable throwable) {
				throw new BootstrapMethodError(throwable);
			}
		}

		/**
		 * Turns a reflective exception into the matching LinkageError: its cause when that is
		 * already one, otherwise IllegalAccessError, NoSuchMethodError, NoSuchFieldError, or
		 * IncompatibleClassChangeError for anything else. The original cause, or the exception
		 * itself, is attached.
		 */
		static LinkageError failure(ReflectiveOperationException linkageFailure) {
			if (linkageFailure.getCause() instanceof LinkageError) {
				return (LinkageError) linkageFailure.getCause();
			}
			Object cause = linkageFailure.getCause() == null ? linkageFailure : linkageFailure.getCause();
			IncompatibleClassChangeError error = new IncompatibleClassChangeError(linkageFailure.getMessage());
			if (linkageFailure instanceof IllegalAccessException) {
				error = new IllegalAccessError(linkageFailure.getMessage());
			}
			if (linkageFailure instanceof NoSuchMethodException) {
				error = new NoSuchMethodError(linkageFailure.getMessage());
			}
			if (linkageFailure instanceof NoSuchFieldException) {
				error = new NoSuchFieldError(linkageFailure.getMessage());
			}
			error.initCause((Throwable) cause);
			return error;
		}

		/**
		 * Same unchecked rethrow as rethrow, for use inside this nested class.
		 */
		static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
			throw (T) throwable;
		}
	}
}
