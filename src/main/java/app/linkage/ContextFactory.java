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
 * Holds the current RenderContext and ValueControl, picked by the kind constants, plus a shared
 * int buffer, and contains a runtime linker that turns encoded long values into reflective fields
 * and methods. A lookup goes through decodeIndex, which picks a slot in the two five-entry caches
 * and decodes its stored text once. resolveClass, resolveField or resolveMethod then replace the
 * slot's string with the resolved Class, Field or Method. bootstrap installs a MutableCallSite
 * whose first call runs invokeLinked, which builds a direct handle, retargets the site and invokes
 * it. CallLinkage caches the bootstrap handles and the call sites that produce the strings used in
 * the selector error messages.
 */
public class ContextFactory {
	/**
	 * Per-slot resolution cache: a slot that still holds a String is unresolved, and resolution
	 * replaces it with a Class, Field or Method.
	 */
	private static final Object[] cachedValues = new Object[5];
	/**
	 * Decoded text for each slot, filled lazily by decodeIndex; for a class it is the name given
	 * to Class.forName, for a member a '\b'-separated record.
	 */
	private static final String[] cachedNames = new String[5];

	/**
	 * Kinds 1 and 2 pick a RenderContext in selectStrategy; kinds 3 and 4 pick a ValueControl in
	 * selectFactory.
	 */
	public static final int KIND_ONE = 1;
	public static final int KIND_TWO = 2;

	public static final int KIND_THREE = 3;
	public static final int KIND_FOUR = 4;

	private static RenderContext strategy;
	private static ValueControl factory;

	private static int[] buffer;

	static {
		// The caches are seeded first so that later code in the class can use the resolvers.
		initCache();

		// These defaults are the same objects that kind 1 and kind 3 select.
		strategy = new DefaultRenderContext();
		factory = new GlLineState();

		setBuffer(new int[4]);
	}

	public static ValueControl getFactory() {
		return factory;
	}

	/**
	 * Any value other than 3 or 4 throws, and the current factory stays as it was.
	 */
	public static void selectFactory(final int i) {
		switch (i) {
		case KIND_THREE:
			ContextFactory.setFactory(new GlLineState());
			break;
		case KIND_FOUR:
			ContextFactory.setFactory(new AlternateValueControl());
			break;
		default:
			throw new RuntimeException(decodeStringA(3973, 336887137866418L) + i);
		}
	}

	/**
	 * The slot text holds an owner-class code, a field name and a type code, separated by '\b';
	 * each code is a base-36 long passed back to resolveClass. For example, "a\bx\bb" takes the
	 * owner from "a", the name "x" and the type from "b". The search walks the owner's superclass
	 * chain, checking each class's declared fields and then its interfaces, and caches the first
	 * hit in the slot.
	 */
	private static Field resolveField(final long indexes) {
		int index = decodeIndex(indexes);
		Object resolved = cachedValues[index];
		
		if (resolved instanceof String) {
			String details = cachedNames[index];
			
			int tokenIndex = details.indexOf('\b');
			Class<?> owner = resolveClass(Long.parseLong(details.substring(0, tokenIndex), 36));

			int typeIndex = tokenIndex + 1;
			tokenIndex = details.indexOf('\b', typeIndex);
			
			String name = details.substring(typeIndex, tokenIndex);

			int descriptorIndex = tokenIndex + 1;
			Class<?> type = resolveClass(Long.parseLong(details.substring(descriptorIndex), 36));

			Class<?> current = owner;
			Field field;

			while (true) {
				field = findDeclaredField(current, name, type);

				if (field != null) {
					break;
				}

				Class<?>[] interfaces = current.getInterfaces();

				if (interfaces != null) {
					for (int i = 0; i < interfaces.length; i++) {
						field = findFieldInInterfaces(interfaces[i], name, type);

						if (field != null) {
							cachedValues[index] = field;

							return field;
						}
					}
				}

				// This check runs before stepping to the superclass, so Object's own fields have
				// already been searched when it throws.
				if (current.getName().equals("java.lang.Object")) {
					StringBuffer errorText = new StringBuffer();
					errorText.append("NoSuchFieldException in ").append(owner.getName())
							.append(' ').append(type.getName()).append(' ').append(name);

					throw new RuntimeException(errorText.toString());
				}

				current = current.getSuperclass();
				
				// getSuperclass returns null for interfaces and primitives; the walk then
				// continues from a class resolved from a fixed code.
				if (current == null) {
					current = resolveClass(224198049600205L);
				}
			}

			cachedValues[index] = field;
			resolved = field;
		}

		return (Field) resolved;
	}

	public static int[] getBuffer() {
		return buffer;
	}

	/**
	 * On first use, loads the slot's decoded name with Class.forName and caches the Class. Any
	 * failure becomes a RuntimeException that keeps only the original's text. Slot 1 is preset to
	 * int.class, so it is returned without loading.
	 */
	private static Class<?> resolveClass(final long indexes) {
		Class<?> result = null;
		int index = decodeIndex(indexes);
		Object resolved = cachedValues[index];

		try {
			if (resolved instanceof String) {
				result = Class.forName(cachedNames[index]);
				cachedValues[index] = result;

				return result;
			}
		} catch (Exception e) {
			throw new RuntimeException(e.toString());
		}

		result = (Class<?>) resolved;

		return result;
	}

	/**
	 * Searches depth-first: the class's own declared methods, then each superinterface in
	 * declaration order; the first match wins.
	 */
	private static Method findMethodInInterfaces(Class<?> clazz, String name, Class<?> retType, int paramCount, Class<?>[] paramTypes) {
		Method result = findDeclaredMethod(clazz, name, retType, paramCount, paramTypes);

		if (result != null) {
			return result;
		}

		Class<?>[] interfaces = clazz.getInterfaces();

		if (interfaces != null) {
			for (int i = 0; i < interfaces.length; i++) {
				result = findMethodInInterfaces(interfaces[i], name, retType, paramCount, paramTypes);

				if (result != null) {
					return result;
				}
			}
		}

		return null;
	}

	/**
	 * Same depth-first order as the method search: declared fields first, then each superinterface
	 * recursively.
	 */
	private static Field findFieldInInterfaces(Class<?> clazz, String name, Class<?> type) {
		Field result = findDeclaredField(clazz, name, type);

		if (result != null) {
			return result;
		}

		Class<?>[] interfaces = clazz.getInterfaces();

		if (interfaces != null) {
			for (int i = 0; i < interfaces.length; i++) {
				result = findFieldInInterfaces(interfaces[i], name, type);

				if (result != null) {
					return result;
				}
			}
		}

		return null;
	}

	public static void setBuffer(int[] buffer) {
		ContextFactory.buffer = buffer;
	}

	/**
	 * Any value other than 1 or 2 throws, and the current strategy stays as it was.
	 */
	public static void selectStrategy(final int i) {
		switch (i) {
		case KIND_ONE:
			setStrategy(new DefaultRenderContext());
			break;
		case KIND_TWO:
			setStrategy(new AlternateRenderContext());
			break;
		default:
			throw new RuntimeException(decodeStringB(3972, 336887137866418L) + i);
		}
	}

	public static RenderContext getStrategy() {
		return strategy;
	}

	/**
	 * The slot text is an owner code, a name, and then one or more '\b'-terminated type codes, of
	 * which the last is the return type. The method is found in two passes: declared methods up
	 * the superclass chain, then interfaces along that chain. The first match is cached in the
	 * slot.
	 */
	private static Method resolveMethod(final long indexes) {
		int index = decodeIndex(indexes);
		Object resolved = cachedValues[index];
		
		if (resolved instanceof String) {
			String details = cachedNames[index];
			
			int tokenIndex = details.indexOf('\b');
			Class<?> owner = resolveClass(Long.parseLong(details.substring(0, tokenIndex), 36));

			int typeIndex = tokenIndex + 1;
			tokenIndex = details.indexOf('\b', typeIndex);
			String name = details.substring(typeIndex, tokenIndex);

			int descriptorIndex = tokenIndex;
			Class<?> retType = null;
			Class<?>[] paramTypes;
			int paramCount;

			// Worked case: with text "o\bn\bP\bR\b" the counting loop finds two separators after
			// the name, so argCount is 2 and paramCount 1; P fills paramTypes[0], and R, read
			// last, stays in retType.
			int argCount = -1;

			// counts the separator-terminated type entries; the last one is the return type
			do {
				argCount++;
				descriptorIndex++;
			} while ((descriptorIndex = details.indexOf('\b', descriptorIndex)) > -1);

			paramTypes = new Class<?>[paramCount = argCount - 1];
			tokenIndex++;

			for (int i = 0; i < argCount; i++) {
				typeIndex = details.indexOf('\b', tokenIndex);
				retType = resolveClass(Long.parseLong(details.substring(tokenIndex, typeIndex), 36));

				if (i < paramCount) {
					paramTypes[i] = retType;
				}

				tokenIndex = typeIndex + 1;
			}

			// First pass: declared methods only, from owner up to Object.
			Class<?> current = owner;
			Method method;

			while (true) {
				method = findDeclaredMethod(current, name, retType, paramCount, paramTypes);

				if (method != null) {
					cachedValues[index] = method;

					return method;
				}

				if (current.getName().equals("java.lang.Object")) {
					break;
				}

				current = current.getSuperclass();

				// If the chain ends in null, the first pass stops here; the interface pass below
				// still starts again from owner.
				if (current == null) {
					current = resolveClass(224198049600205L);

					break;
				}
			}
			
			// Second pass: the interfaces of each class in the chain are searched recursively, so
			// an interface method is found only after every class in the chain has been checked.
			current = owner;

			while (true) {
				Class<?>[] interfaces = current.getInterfaces();

				if (interfaces != null) {
					for (int i = 0; i < interfaces.length; i++) {
						method = findMethodInInterfaces(interfaces[i], name, retType, paramCount,
								paramTypes);

						if (method != null) {
							cachedValues[index] = method;

							return method;
						}
					}
				}

				if (current.getName().equals("java.lang.Object")) {
					break;
				}

				current = current.getSuperclass();
				
				if (current == null) {
					current = resolveClass(224198049600205L);
				}
			}

			// When neither pass matches, the error gives the full signature, for example
			// "NoSuchMethodException in A R m(P1, P2)".
			StringBuffer errorText = new StringBuffer();
			errorText.append("NoSuchMethodException in ").append(owner.getName()).append(' ')
					.append(retType.getName()).append(' ').append(name).append('(');

			for (int i = 0; i < paramCount; i++) {
				errorText.append(paramTypes[i].getName());

				if (i + 1 < paramCount) {
					errorText.append(", ");
				}
			}

			errorText.append(')');

			throw new RuntimeException(errorText.toString());
		}

		return (Method) resolved;
	}

	/**
	 * Matches name, return type and each parameter type by identity, so a subtype does not count;
	 * returns the first match in getDeclaredMethods order.
	 */
	private static Method findDeclaredMethod(Class<?> clazz, String name, Class<?> retType, int expectedParamCount, Class<?>[] expectedParamTypes) {
		Method[] methods = clazz.getDeclaredMethods();

		for (Method element : methods) {
			if (element.getName().equals(name) && element.getReturnType() == retType) {
				Class<?>[] paramTypes = element.getParameterTypes();

				if (paramTypes.length == expectedParamCount) {
					boolean matches = true;

					for (int i = 0; i < expectedParamCount; i++) {
						if (paramTypes[i] != expectedParamTypes[i]) {
							matches = false;

							break;
						}
					}

					if (matches) {
						return element;
					}
				}
			}
		}

		return null;
	}

	/**
	 * The initial target packs all call arguments into an Object[] and puts lookup, site, name and
	 * type in front of them for the bootstrapHandleB handle. explicitCastArguments fits that
	 * handle to the site's type. The last argument is expected to be the long member code that
	 * invokeLinked reads.
	 */
	private static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
		MutableCallSite cs = new MutableCallSite(type);

		try {
			cs.setTarget(
					MethodHandles.explicitCastArguments(
							MethodHandles.insertArguments(bootstrapHandleB()
									.asCollector(Object[].class, type.parameterCount()), 0, lookup, cs, name, type), type));
		} catch (Exception e) {
			throw new RuntimeException(new StringBuilder().append("").append(" : ")
					.append(name).append(" : ").append(type.toString()).toString(), e);
		}

		return cs;
	}

	/**
	 * Runs on a site's first call. It builds the real handle, retargets the site so later calls go
	 * straight to the member, then performs this call by spreading the packed arguments, including
	 * the trailing long that the handle ignores.
	 */
	private static Object invokeLinked(final MethodHandles.Lookup lookup, final MutableCallSite cs, final String name, final MethodType type, final Object[] values) {
		Object result;

		try {
			MethodHandle handle = createHandle(lookup, cs, name, type, ((Long) values[values.length - 1]).longValue());
			cs.setTarget(MethodHandles.explicitCastArguments(handle, type));

			result = handle.asSpreader(Object[].class, values.length).invoke(values);
		} catch (Throwable t) {
			// rethrow passes the throwable on unchanged through an unchecked cast, so callers see
			// the original exception, checked or not.
			throw rethrow(t);
		}

		return result;
	}

	private static MethodHandle createHandle(final MethodHandles.Lookup lookup, final MutableCallSite cs, final String name, final MethodType type, final long indexes) {
		MethodHandle handle;
		char opKey = name.charAt(0);
		Field field = null;
		Method method = null;

		try {
			if (opKey == 'G' || opKey == 'm' || opKey == '\u00ff' || opKey == 'd') {
				field = resolveField(indexes);

				Class<?> owner = field.getDeclaringClass();
				String memberName = field.getName();
				Class<?> type2 = field.getType();

				if (opKey == 'G') { // 71
					handle = lookup.findGetter(owner, memberName, type2);
				} else if (opKey == 'm') { // 109
					handle = lookup.findSetter(owner, memberName, type2);
				} else if (opKey == '\u00ff') { // 255
					handle = lookup.findStaticGetter(owner, memberName, type2);
				} else {
					handle = lookup.findStaticSetter(owner, memberName, type2);
				}
			} else {
				method = resolveMethod(indexes);

				Class<?> owner = method.getDeclaringClass();
				String name2 = method.getName();
				MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());

				if (opKey == '\u00f5') { // 245
					handle = lookup.findVirtual(owner, name2, methodType);
				} else if (opKey == 't') { // 116
					handle = lookup.findStatic(owner, name2, methodType);
				} else {
					handle = lookup.findSpecial(owner, name2, methodType, owner);
				}
			}

			// Adds an ignored long parameter in the last position of the site's type, so the
			// handle accepts the member code that every call passes.
			handle = MethodHandles.dropArguments(handle, type.parameterCount() - 1, new Class[] { long.class });
		} catch (Exception e) {
			// The message names the exception class, the resolved member if any, and the exception
			// text; the cause itself is not attached.
			StringBuilder errorText = new StringBuilder();
			errorText.append(e.getClass().getName()).append(" : ")
					.append((field != null ? field.toString() : (method != null ? method.toString() : " null "))).append(" : ")
					.append(e.toString());

			throw new RuntimeException(errorText.toString());
		}

		return handle;
	}

	public static void setFactory(ValueControl factory) {
		ContextFactory.factory = factory;
	}

	public static void setStrategy(RenderContext strategy) {
		ContextFactory.strategy = strategy;
	}

	/**
	 * The slot comes from bits 46 and up. A slot whose text is already decoded, or whose value is
	 * no longer a String, returns at once, so each slot is decoded at most once.
	 */
	private static int decodeIndex(final long indexes) {
		int index = (int) (indexes >>> 46);
		if (cachedNames[index] != null) {
			return index;
		}

		Object resolved = cachedValues[index];
		if (!(resolved instanceof String)) {
			return index;
		}
		
		int base58 = 0;

		// Six bits starting at bit 42 pick the offset from this fixed table.
		switch ((int) ((indexes >>> 42) & 63)) {
		case 0: base58 = 36; break;
		case 1: base58 = 51; break;
		case 2: base58 = 14; break;
		case 3: base58 = 59; break;
		case 4: base58 = 48; break;
		case 5: base58 = 18; break;
		case 6: base58 = 15; break;
		case 7: base58 = 26; break;
		case 8: base58 = 12; break;
		case 9: base58 = 2; break;
		case 10: base58 = 40; break;
		case 11: base58 = 61; break;
		case 12: base58 = 35; break;
		case 13: base58 = 50; break;
		case 14: base58 = 47; break;
		case 15: base58 = 42; break;
		case 16: base58 = 10; break;
		case 17: base58 = 43; break;
		case 18: base58 = 29; break;
		case 19: base58 = 39; break;
		case 20: base58 = 16; break;
		case 21: base58 = 63; break;
		case 22: base58 = 38; break;
		case 23: base58 = 4; break;
		case 24: base58 = 20; break;
		case 25: base58 = 22; break;
		case 26: base58 = 31; break;
		case 27: base58 = 19; break;
		case 28: base58 = 45; break;
		case 29: base58 = 41; break;
		case 30: base58 = 37; break;
		case 31: base58 = 5; break;
		case 32: base58 = 24; break;
		case 33: base58 = 58; break;
		case 34: base58 = 44; break;
		case 35: base58 = 60; break;
		case 36: base58 = 53; break;
		case 37: base58 = 52; break;
		case 38: base58 = 9; break;
		case 39: base58 = 3; break;
		case 40: base58 = 23; break;
		case 41: base58 = 46; break;
		case 42: base58 = 34; break;
		case 43: base58 = 0; break;
		case 44: base58 = 57; break;
		case 45: base58 = 1; break;
		case 46: base58 = 28; break;
		case 47: base58 = 32; break;
		case 48: base58 = 21; break;
		case 49: base58 = 62; break;
		case 50: base58 = 33; break;
		case 51: base58 = 30; break;
		case 52: base58 = 54; break;
		case 53: base58 = 17; break;
		case 54: base58 = 8; break;
		case 55: base58 = 6; break;
		case 56: base58 = 56; break;
		case 57: base58 = 11; break;
		case 58: base58 = 27; break;
		case 59: base58 = 55; break;
		case 60: base58 = 25; break;
		case 61: base58 = 7; break;
		case 62: base58 = 13; break;
		default: base58 = 49;
		}

		int offset = base58;
		int[] keys = new int[6];

		// The low 42 bits hold six 7-bit keys, the first in the highest group. Each key has the
		// offset subtracted modulo 128; for example, raw 5 with offset 40 gives -35, which becomes
		// 93.
		for (int i = 0; i < 6; i++) {
			int key = (int) ((indexes >>> ((5 - i) * 7)) & 127) - offset;

			if (key < 0) {
				key += 128;
			}

			keys[i] = key;
		}

		char[] letters = ((String) resolved).toCharArray();

		// The keys repeat every six characters, and a zero key stops the XOR early, leaving the
		// rest of the text as stored.
		for (int i = 0; i < letters.length; i++) {
			int key = keys[i % keys.length];

			if (key == 0) {
				break;
			}

			letters[i] = (char) (letters[i] ^ key);
		}
		
		cachedNames[index] = new String(letters);

		return index;
	}

	/**
	 * Slots 0 and 2 to 4 start as String placeholders, which the resolvers treat as unresolved;
	 * slot 1 is preset to int.class with its name already set, so decodeIndex never changes it.
	 */
	private static void initCache() {
		cachedValues[0] = "";
		cachedValues[1] = int.class;
		cachedNames[1] = "java/lang/Integer";
		cachedValues[2] = "";
		cachedValues[3] = "";
		cachedValues[4] = "";
	}

	/**
	 * Checks the class's own fields only, matching the name and the exact field type by identity.
	 */
	private static Field findDeclaredField(Class<?> owner, String name,
			Class<?> type) {
		Field[] fields = owner.getDeclaredFields();

		for (Field element : fields) {
			if (element.getName().equals(name) && element.getType() == type) {
				return element;
			}
		}

		return null;
	}

	/**
	 * The generic cast lets a checked Throwable escape without a throws clause; the
	 * RuntimeException return type lets callers write "throw rethrow(t)".
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(
			Throwable exception) throws T {
		throw (T) exception;
	}

	/**
	 * Four write-once cells, filled lazily, each holding either a linked value or the LinkageError
	 * raised while linking it; get throws a stored error again on every later use.
	 */
	private static final class CallLinkage {
		static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray<CallLinkage>(4);

		final Object value;
		final LinkageError error;

		CallLinkage(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		static CallLinkage keep(final int cell, Object value, LinkageError error) {
			// compareAndSet keeps whichever value was stored first; reading the cell back returns
			// that first value even if this thread's value was dropped.
			cells.compareAndSet(cell, null, new CallLinkage(value, error));

			return cells.get(cell);
		}

		Object get() {
			if (error != null) {
				throw error;
			}

			return value;
		}

		/**
		 * Runs a bootstrap handle and checks that it returned a CallSite whose target type equals
		 * values[2]. Errors pass through unchanged; any other throwable is wrapped in
		 * BootstrapMethodError.
		 */
		static Object site(final MethodHandle bootstrap, final Object... values) {
			Object result;

			try {
				result = bootstrap.invokeWithArguments(values);

				if (!(result instanceof CallSite)) {
					throw new ClassCastException();
				}

				if (!((CallSite) result).getTarget().type().equals(values[2])) {
					throw new WrongMethodTypeException();
				}
			} catch (Error e) {
				throw e;
			} catch (final Throwable t) {
				throw new BootstrapMethodError(t);
			}

			return result;
		}

		/**
		 * Accepts only bootstraps with at least two parameters whose first is a Lookup. The result
		 * then goes through an identity handle of the class in values[2], so a result of the wrong
		 * type fails there.
		 */
		static Object constant(final MethodHandle bootstrap, final Object... values) {
			Object result;

			try {
				if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
					result = bootstrap.invokeWithArguments(values);
					result = MethodHandles.identity((Class<?>) values[2]).invoke(result);
				} else {
					throw new BootstrapMethodError();
				}
			} catch (Error e) {
				throw e;
			} catch (final Throwable t) {
				throw new BootstrapMethodError(t);
			}

			return result;
		}

		/**
		 * Maps reflective lookup failures to a LinkageError. A cause that already is one is
		 * returned as is. NoSuchField, NoSuchMethod and IllegalAccess exceptions get their Error
		 * counterparts, anything else becomes IncompatibleClassChangeError, and the original cause
		 * is chained.
		 */
		static LinkageError failure(final ReflectiveOperationException exception) {
			if (exception.getCause() instanceof LinkageError) {
				return (LinkageError) exception.getCause();
			}

			LinkageError linkageError = new IncompatibleClassChangeError(exception.getMessage());

			if (exception instanceof IllegalAccessException) {
				linkageError = new IllegalAccessError(exception.getMessage());
			}

			if (exception instanceof NoSuchMethodException) {
				linkageError = new NoSuchMethodError(exception.getMessage());
			}

			if (exception instanceof NoSuchFieldException) {
				linkageError = new NoSuchFieldError(exception.getMessage());
			}

			linkageError.initCause(exception.getCause() == null ? exception : exception.getCause());

			return linkageError;
		}

		@SuppressWarnings("unchecked")
		static <toss extends Throwable> RuntimeException pass(final Throwable failure) throws toss {
			throw (toss) failure;
		}
	}

	/**
	 * Links cell 0 once through bootstrapHandleA, then calls the site's target exactly as (int,
	 * long) returning String. A linking error is cached and thrown again on every call.
	 */
	private static String decodeStringA(final int index, final long indexes) {
		CallLinkage cached = CallLinkage.cells.get(0);

		if (cached == null) {
			try {
				cached = CallLinkage.keep(0, CallLinkage.site(bootstrapHandleA(),
						MethodHandles.lookup(), "", decodeType()), null);
			} catch (LinkageError e) {
				cached = CallLinkage.keep(0, null, e);
			}
		}

		try {
			return (String) ((CallSite) cached.get()).getTarget()
					.invokeExact(((int) index), ((long) (indexes)));
		} catch (Throwable t) {
			throw CallLinkage.pass(t);
		}
	}

	/**
	 * Looks up a static method of this class with bootstrapType's signature and caches it in cell
	 * 1; a reflective failure is cached as a LinkageError.
	 */
	private static MethodHandle bootstrapHandleA() {
		CallLinkage cached = CallLinkage.cells.get(1);

		if (cached == null) {
			try {
				cached = CallLinkage.keep(1,
						MethodHandles.lookup().findStatic(ContextFactory.class, "",
								bootstrapType()), null);
			} catch (ReflectiveOperationException e) {
				cached = CallLinkage.keep(1, null, CallLinkage.failure(e));
			} catch (LinkageError e) {
				cached = CallLinkage.keep(1, null, e);
			}
		}

		return (MethodHandle) cached.get();
	}

	private static MethodType bootstrapType() {
		Class<?>[] types = { MethodHandles.Lookup.class, String.class,
				MethodType.class };

		return MethodType.methodType(CallSite.class, types);
	}

	private static MethodType decodeType() {
		Class<?>[] types = { int.class, long.class };

		return MethodType.methodType(String.class, types);
	}

	/**
	 * Works like decodeStringA but uses its own cell 2, so the two sites are linked separately.
	 */
	private static String decodeStringB(final int index, final long indexes) {
		CallLinkage cached = CallLinkage.cells.get(2);

		if (cached == null) {
			try {
				cached = CallLinkage.keep(2, CallLinkage.site(bootstrapHandleA(),
						MethodHandles.lookup(), "", decodeType()), null);
			} catch (LinkageError e) {
				cached = CallLinkage.keep(2, null, e);
			}
		}

		try {
			return (String) ((CallSite) cached.get()).getTarget()
					.invokeExact(((int) index), ((long) (indexes)));
		} catch (Throwable t) {
			throw CallLinkage.pass(t);
		}
	}

	/**
	 * Caches in cell 3 the handle with invokeType's signature, which bootstrap uses as every
	 * site's first-call target.
	 */
	private static MethodHandle bootstrapHandleB() {
		CallLinkage cached = CallLinkage.cells.get(3);

		if (cached == null) {
			try {
				cached = CallLinkage.keep(3,
						MethodHandles.lookup().findStatic(ContextFactory.class, "",
								invokeType()), null);
			} catch (ReflectiveOperationException e) {
				cached = CallLinkage.keep(3, null, CallLinkage.failure(e));
			} catch (LinkageError e) {
				cached = CallLinkage.keep(3, null, e);
			}
		}

		return (MethodHandle) cached.get();
	}

	/**
	 * The parameters match what bootstrap binds in front: lookup, site, name and type, followed by
	 * the packed call arguments.
	 */
	private static MethodType invokeType() {
		Class<?>[] types = { MethodHandles.Lookup.class, MutableCallSite.class,
				String.class, MethodType.class, Object[].class };

		return MethodType.methodType(Object.class, types);
	}
}
