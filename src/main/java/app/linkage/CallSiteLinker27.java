/*
 * Registers a loader binding whose two text values come from linked call sites, and carries the
 * reflective linkage these sites rely on. Members are named by long keys: decodeIndex turns a
 * key's top bits into a slot of two parallel five-slot tables and lazily XOR-decodes that slot's
 * text. loadClass, resolveField and resolveMethod parse the decoded text into a Class, Field or
 * Method and write the result back into the slot. createCallSite, invokeBootstrap and
 * resolveTarget build a MutableCallSite that relinks itself on first use to a field or method
 * handle. LinkCell caches each one-time lookup, or its LinkageError, in one of four atomic cells.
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

public class CallSiteLinker27 extends BaseLinker {
	/**
	 * Each slot starts as encoded text, or as a ready Class, and is overwritten with the resolved
	 * Class, Field or Method on first lookup.
	 */
	private static final Object[] cachedEntries = new Object[5];
	/**
	 * Parallel to cachedEntries: holds the decoded text for a slot once decodeIndex has run, and a
	 * non-null entry marks that slot as already decoded.
	 */
	private static final String[] stringCacheEntries = new String[cachedEntries.length];

	public CallSiteLinker27() {
		super(Identifiers.CALL_SITE_LINKER);
	}

	@Override
	public void registerBindings() {
		// The loader comes from the current application context and is handed to the binding along
		// with BindingTarget.
		final ResourceLoader resourceLoader = AppContext.instance.current().resources.loader;
		LoaderBinding binding = new LoaderBinding(resourceLoader, BindingTarget.class);
		// Both texts are produced through cached call sites, so the first call links the site and
		// later calls reuse it.
		binding.setPrimaryText(stringSite0(2100, 347513691360902L));
		binding.setSecondaryText(stringSite1(2101, 347513691360902L));
		register(binding);
	}

	// Decodes the encoded table entry selected by the key and caches the plain text.
	private static int decodeIndex(long key) {
		// The bits from 46 upward pick the table slot, so this value must fall within 0..4 or the
		// array access fails.
		final int routeIndex = (int) (key >>> 46);
		// Already decoded: decoding again would XOR the text back, so returning early keeps each
		// slot decoded once.
		if (stringCacheEntries[routeIndex] != null) {
			return routeIndex;
		}
		// Slots that hold something other than a String, such as slot 1's ready Class, are not
		// decoded and the index is returned as is.
		Object encoded = cachedEntries[routeIndex];
		if (encoded instanceof String) {
			// Six bits, 42 to 47, select a case below; the value 63 has no case, so it keeps the
			// default base of 34.
			final int secret = (int) (key >>> 42 & 63L);
			int base = 34;
			switch (secret) {
			case 0:
				base = 36;
				break;
			case 1:
				base = 21;
				break;
			case 2:
				base = 62;
				break;
			case 3:
				base = 28;
				break;
			case 4:
				base = 40;
				break;
			case 5:
				base = 8;
				break;
			case 6:
				base = 10;
				break;
			case 7:
				base = 19;
				break;
			case 8:
				base = 25;
				break;
			case 9:
				base = 2;
				break;
			case 10:
				base = 23;
				break;
			case 11:
				base = 35;
				break;
			case 12:
				base = 44;
				break;
			case 13:
				base = 58;
				break;
			case 14:
				base = 13;
				break;
			case 15:
				base = 51;
				break;
			case 16:
				base = 52;
				break;
			case 17:
				base = 42;
				break;
			case 18:
				base = 24;
				break;
			case 19:
				base = 60;
				break;
			case 20:
				base = 61;
				break;
			case 21:
				base = 15;
				break;
			case 22:
				base = 30;
				break;
			case 23:
				base = 41;
				break;
			case 24:
				base = 48;
				break;
			case 25:
				base = 47;
				break;
			case 26:
				base = 18;
				break;
			case 27:
				base = 31;
				break;
			case 28:
				base = 16;
				break;
			case 29:
				base = 32;
				break;
			case 30:
				base = 63;
				break;
			case 31:
				base = 9;
				break;
			case 32:
				base = 26;
				break;
			case 33:
				base = 33;
				break;
			case 34:
				base = 54;
				break;
			case 35:
				base = 57;
				break;
			case 36:
				base = 1;
				break;
			case 37:
				base = 17;
				break;
			case 38:
				base = 38;
				break;
			case 39:
				base = 4;
				break;
			case 40:
				base = 0;
				break;
			case 41:
				base = 5;
				break;
			case 42:
				base = 50;
				break;
			case 43:
				base = 7;
				break;
			case 44:
				base = 46;
				break;
			case 45:
				base = 3;
				break;
			case 46:
				base = 59;
				break;
			case 47:
				base = 29;
				break;
			case 48:
				base = 56;
				break;
			case 49:
				base = 20;
				break;
			case 50:
				base = 27;
				break;
			case 51:
				base = 49;
				break;
			case 52:
				base = 6;
				break;
			case 53:
				base = 12;
				break;
			case 54:
				base = 11;
				break;
			case 55:
				base = 14;
				break;
			case 56:
				base = 43;
				break;
			case 57:
				base = 39;
				break;
			case 58:
				base = 45;
				break;
			case 59:
				base = 53;
				break;
			case 60:
				base = 22;
				break;
			case 61:
				base = 55;
				break;
			case 62:
				base = 37;
				break;
			}
			// Bits 0 to 41 hold six 7-bit groups, read from the highest group for terms[0] down to
			// the lowest for terms[5]; each term is the group minus base, wrapped into 0..127. For
			// example, a group of 5 with base 34 gives 5 - 34 + 128 = 99.
			final int[] terms = new int[6];
			for (int i = 0; i < 6; i++) {
				final int cap = (int) (key >>> 7 * (5 - i) & 127L);
				int term = cap - base;
				if (term < 0) {
					term += 128;
				}
				terms[i] = term;
			}
			final char[] characters = ((String) encoded).toCharArray();
			// Characters are XORed with the six terms in turn, so character 7 uses terms[1]; a
			// zero term stops the loop and leaves the rest of the text unchanged.
			for (int i = 0; i < characters.length; i++) {
				final int term = terms[i % terms.length];
				if (term == 0) {
					break;
				}
				characters[i] ^= term;
			}
			encoded = new String(characters);
			stringCacheEntries[routeIndex] = (String) encoded;
		}
		return routeIndex;
	}

	/**
	 * Decoded text has the form owner key, separator char 8, field name, separator, type key, with
	 * both keys in base 36 and resolved through loadClass.
	 */
	private static Field resolveField(long key) {
		final int index = decodeIndex(key);
		Field field = null;
		Object cachedEntry = cachedEntries[index];
		if (cachedEntry instanceof String) {
			final String stored = stringCacheEntries[index];
			final int separator = stored.indexOf(8);
			final Class owner = loadClass(Long.parseLong(
					stored.substring(0, separator), 36));
			final int nameStart = separator + 1;
			final int nameEnd = stored.indexOf(8, nameStart);
			final String fieldName = stored.substring(nameStart, nameEnd);
			final Class fieldType = loadClass(Long.parseLong(
					stored.substring(nameEnd + 1), 36));
			// The search checks the class's own fields, then each interface tree depth first, then
			// moves to the superclass, until a match or Object is reached.
			Class ownerType = owner;
			Class[] interfaces;
			while (true) {
				field = findDeclaredField(ownerType, fieldName, fieldType);
				if (field != null) {
					cachedEntries[index] = field;
					return field;
				}
				// getInterfaces returns an empty array when there are none, so this loop simply
				// does nothing in that case.
				interfaces = ownerType.getInterfaces();
				if (interfaces != null) {
					for (int i = 0; i < interfaces.length; i++) {
						field = findFieldInSupertypes(interfaces[i], fieldName,
								fieldType);
						if (field != null) {
							cachedEntries[index] = field;
							return field;
						}
					}
				}
				// When Object is reached with no match, the failure is reported as a
				// RuntimeException naming the owner, field type and field name.
				if (ownerType.getName().equals("java.lang.Object")) {
					final StringBuffer message = new StringBuffer();
					message.append("NoSuchFieldException in ")
							.append(owner.getName()).append(' ')
							.append(fieldType.getName()).append(' ')
							.append(fieldName);
					throw new RuntimeException(message.toString());
				}
				ownerType = ownerType.getSuperclass();
				// A null superclass, as for an interface, makes the walk continue from the class
				// selected by a fixed key instead of failing on null.
				if (ownerType == null) {
					ownerType = loadClass(265786899182534L);
				}
			}
		} else {
			// The slot already holds the Field from an earlier resolution, so no parsing happens.
			field = (Field) cachedEntry;
		}
		return field;
	}

	/**
	 * Text has the same owner and name prefix as for fields, followed by type keys that each end
	 * in char 8. For example, "owner\bname\bP1\bP2\bR\b" counts three separators after the name,
	 * giving two parameters and return type R.
	 */
	private static Method resolveMethod(long key) {
		final int index = decodeIndex(key);
		Method method = null;
		Object cachedEntry = cachedEntries[index];
		if (cachedEntry instanceof String) {
			final String stored = stringCacheEntries[index];
			final int separator = stored.indexOf(8);
			final Class owner = loadClass(Long.parseLong(
					stored.substring(0, separator), 36));
			final int nameStart = separator + 1;
			final int nameEnd = stored.indexOf(8, nameStart);
			final String methodName = stored.substring(nameStart, nameEnd);
			// Starts at -1 because the loop body runs once more after the last separator, when
			// indexOf returns -1.
			int markerCount = -1;
			int cursor = nameEnd;
			do {
				markerCount++;
				cursor++;
				cursor = stored.indexOf(8, cursor);
			} while (cursor > -1);
			// The last encoded type is the return type, the others are parameters.
			final Class[] parameterTypes = new Class[markerCount - 1];
			Class returnType = null;
			int typeStart = nameEnd + 1;
			for (int i = 0; i < markerCount; i++) {
				final int typeEnd = stored.indexOf(8, typeStart);
				final Class type = loadClass(Long.parseLong(
						stored.substring(typeStart, typeEnd), 36));
				if (i < parameterTypes.length) {
					parameterTypes[i] = type;
				} else {
					returnType = type;
				}
				typeStart = typeEnd + 1;
			}
			Class ownerType = owner;
			Class[] interfaces;
			// First pass: only methods declared on the class and its superclasses, checked before
			// any interface.
			do {
				method = findDeclaredMethod(ownerType, methodName, returnType,
						parameterTypes.length, parameterTypes);
				if (method != null) {
					cachedEntries[index] = method;
					return method;
				}
				if (ownerType.getName().equals("java.lang.Object")) {
					break;
				}
				ownerType = ownerType.getSuperclass();
				// Reaching a type with no superclass ends this pass; the class loaded here is not
				// used.
				if (ownerType == null) {
					loadClass(265786899182534L);
					break;
				}
			} while (true);
			// Second pass: restarts at the owner and searches every interface tree reachable from
			// each class in the superclass chain.
			ownerType = owner;
			do {
				interfaces = ownerType.getInterfaces();
				if (interfaces != null) {
					for (int i = 0; i < interfaces.length; i++) {
						method = findMethodInSupertypes(interfaces[i],
								methodName, returnType, parameterTypes.length,
								parameterTypes);
						if (method != null) {
							cachedEntries[index] = method;
							return method;
						}
					}
				}
				if (ownerType.getName().equals("java.lang.Object")) {
					break;
				}
				ownerType = ownerType.getSuperclass();
				if (ownerType == null) {
					ownerType = loadClass(265786899182534L);
				}
			} while (true);
			// Both passes failed, so the message lists owner, return type, name and the
			// comma-separated parameter types.
			final StringBuffer message = new StringBuffer();
			message.append("NoSuchMethodException in ").append(owner.getName())
					.append(' ').append(returnType.getName()).append(' ')
					.append(methodName).append('(');
			for (int i = 0; i < parameterTypes.length; i++) {
				message.append(parameterTypes[i].getName());
				if (i + 1 < parameterTypes.length) {
					message.append(", ");
				}
			}
			message.append(')');
			throw new RuntimeException(message.toString());
		}
		method = (Method) cachedEntry;
		return method;
	}

	/**
	 * A candidate must match the name, the exact return type and the parameter count, and each
	 * parameter class by identity; subtypes and boxing do not match.
	 */
	private static Method findDeclaredMethod(Class type, String name,
			Class returnType, int parameterCount, Class[] parameterTypes) {
		final Method[] methods = type.getDeclaredMethods();
		for (final Method method : methods) {
			if (!method.getName().equals(name)
					|| method.getReturnType() != returnType) {
				continue;
			}
			final Class[] candidateTypes = method.getParameterTypes();
			if (candidateTypes.length != parameterCount) {
				continue;
			}
			boolean matched = true;
			for (int i = 0; i < parameterCount; i++) {
				if (candidateTypes[i] != parameterTypes[i]) {
					matched = false;
					break;
				}
			}
			if (matched) {
				return method;
			}
		}
		return null;
	}

	private static Field findDeclaredField(Class type, String name, Class fieldType) {
		final Field[] fields = type.getDeclaredFields();
		for (final Field field : fields) {
			if (field.getName().equals(name)
					&& field.getType() == fieldType) {
				return field;
			}
		}
		return null;
	}

	/**
	 * Depth-first over a type and all the interfaces it extends, returning the first match found.
	 */
	private static Field findFieldInSupertypes(Class type, String name, Class fieldType) {
		Field field = findDeclaredField(type, name, fieldType);
		if (field != null) {
			return field;
		}
		final Class[] interfaces = type.getInterfaces();
		if (interfaces != null) {
			for (int i = 0; i < interfaces.length; i++) {
				field = findFieldInSupertypes(interfaces[i], name, fieldType);
				if (field != null) {
					return field;
				}
			}
		}
		return null;
	}

	/**
	 * Same depth-first walk as findFieldInSupertypes, but matching methods by exact signature.
	 */
	private static Method findMethodInSupertypes(Class type, String name,
			Class returnType, int parameterCount, Class[] parameterTypes) {
		Method method = findDeclaredMethod(type, name, returnType,
				parameterCount, parameterTypes);
		if (method != null) {
			return method;
		}
		final Class[] interfaces = type.getInterfaces();
		if (interfaces != null) {
			for (int i = 0; i < interfaces.length; i++) {
				method = findMethodInSupertypes(interfaces[i], name,
						returnType, parameterCount, parameterTypes);
				if (method != null) {
					return method;
				}
			}
		}
		return null;
	}

	/**
	 * Slot 1 gets both a Class and decoded text, so decodeIndex skips it and loadClass returns
	 * int.class directly.
	 */
	private static void initTables() {
		cachedEntries[0] = "";
		cachedEntries[1] = int.class;
		stringCacheEntries[1] = "java/lang/Integer";
		cachedEntries[2] = "";
		cachedEntries[3] = "";
		cachedEntries[4] = "";
	}

	/**
	 * On first use the decoded name goes to Class.forName and the Class replaces the text in the
	 * slot; a loading failure becomes a RuntimeException carrying only the message.
	 */
	private static Class loadClass(long key) {
		Class result = null;
		final int index = decodeIndex(key);
		final Object cachedEntry = cachedEntries[index];
		try {
			if (cachedEntry instanceof String) {
				result = Class.forName(stringCacheEntries[index]);
				cachedEntries[index] = result;
				return result;
			}
		} catch (final Exception e) {
			throw new RuntimeException(e.toString());
		}
		result = (Class) cachedEntry;
		return result;
	}

	static {
		// The tables must be filled before any key is decoded, so this runs during class
		// initialisation.
		initTables();
	}

	/**
	 * One cached outcome of a one-time lookup: either a value or the LinkageError to throw again
	 * on every later call.
	 */
	private static final class LinkCell {
		/**
		 * Cell 0 holds the member bootstrap handle, cell 2 the string bootstrap handle, and cells
		 * 1 and 3 the two string call sites.
		 */
		static final AtomicReferenceArray<LinkCell>
				cells = new AtomicReferenceArray<>(4);
		final Object value;
		final LinkageError error;

		LinkCell(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		/**
		 * compareAndSet stores only into an empty cell, so if threads race, all of them read back
		 * whichever outcome was stored first.
		 */
		static LinkCell keep(int cell, Object value, LinkageError error) {
			cells.compareAndSet(cell, null, new LinkCell(value, error));
			return cells.get(cell);
		}

		Object get() {
			if (error != null) {
				throw error;
			}
			return value;
		}

		/**
		 * Runs a bootstrap handle and requires a CallSite whose target type equals arguments[2];
		 * Errors pass through unchanged and any other throwable is wrapped in
		 * BootstrapMethodError.
		 */
		static Object site(MethodHandle source, Object... arguments) {
			try {
				Object value = source.invokeWithArguments(arguments);
				if (!(value instanceof CallSite)) {
					throw new ClassCastException();
				}
				if (!((CallSite) value).getTarget().type().equals(arguments[2])) {
					throw new WrongMethodTypeException();
				}
				return value;
			} catch (Error error) {
				throw error;
			} catch (Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
		}

		/**
		 * Requires a handle that takes at least two parameters with a Lookup first, then casts the
		 * bootstrap result to the class in arguments[2] through an identity handle.
		 */
		static Object constant(MethodHandle source, Object... arguments) {
			try {
				if (source.type().parameterCount() < 2
						|| source.type().parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}
				Class<?> type = (Class<?>) arguments[2];
				return MethodHandles.identity(type).invoke(
						source.invokeWithArguments(arguments));
			} catch (Error error) {
				throw error;
			} catch (Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
		}

		/**
		 * A cause that is already a LinkageError is returned as is. Otherwise the checks run in
		 * order and the last match wins, with IncompatibleClassChangeError as the default; the new
		 * error's cause is the original cause when present, else the exception itself.
		 */
		static LinkageError failure(ReflectiveOperationException thrown) {
			if (thrown.getCause() instanceof LinkageError) {
				return (LinkageError) thrown.getCause();
			}
			LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
			if (thrown instanceof IllegalAccessException) {
				error = new IllegalAccessError(thrown.getMessage());
			}
			if (thrown instanceof NoSuchMethodException) {
				error = new NoSuchMethodError(thrown.getMessage());
			}
			if (thrown instanceof NoSuchFieldException) {
				error = new NoSuchFieldError(thrown.getMessage());
			}
			error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
			return error;
		}

		/**
		 * The unchecked cast lets any throwable, including checked ones, leave without a throws
		 * clause; the RuntimeException return type only lets callers write throw.
		 */
		static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
			throw (T) thrown;
		}
	}

	/**
	 * Looks up, once, the static bootstrap method of this class with bootstrapType0's signature; a
	 * failed lookup is stored and thrown again on each call.
	 */
	private static MethodHandle bootstrapHandle0() {
		LinkCell cached = LinkCell.cells.get(0);
		if (cached == null) {
			try {
				MethodHandle resolved = MethodHandles.lookup().findStatic(
						CallSiteLinker27.class, "", bootstrapType0());
				cached = LinkCell.keep(0, resolved, null);
			} catch (ReflectiveOperationException failure) {
				cached = LinkCell.keep(0, null, LinkCell.failure(failure));
			} catch (LinkageError failure) {
				cached = LinkCell.keep(0, null, failure);
			}
		}
		return (MethodHandle) cached.get();
	}

	private static MethodType bootstrapType0() {
		Class[] parameters = new Class[] { MethodHandles.Lookup.class,
				MutableCallSite.class, String.class, MethodType.class,
				Object[].class };
		MethodType type = MethodType.methodType(Object.class, parameters);
		return type;
	}

	/**
	 * The last collected argument is the Long member key. The site is relinked to the resolved
	 * handle so later calls skip this method, and the current call is completed by spreading the
	 * collected arguments into that same handle.
	 */
	private static Object invokeBootstrap(MethodHandles.Lookup lookup,
			MutableCallSite cs, String name, MethodType type,
			Object[] parameterTypeCodes) {
		try {
			MethodHandle resolved = resolveTarget(lookup, cs, name, type,
					((Long) parameterTypeCodes[parameterTypeCodes.length - 1])
							.longValue());
			cs.setTarget(MethodHandles.explicitCastArguments(resolved, type));
			resolved = resolved.asSpreader(Object[].class,
					parameterTypeCodes.length);
			Object result = resolved.invoke(parameterTypeCodes);
			return result;
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	private static <T extends Throwable> RuntimeException rethrow(Throwable t)
			throws T {
		throw (T) t;
	}

	/**
	 * The new site first targets the bootstrap handle with lookup, site, name and type already
	 * bound and the call's own arguments gathered into an Object[]. Its first invocation therefore
	 * runs invokeBootstrap, which replaces this target.
	 */
	private static CallSite createCallSite(MethodHandles.Lookup lookup,
			String name, MethodType type) {
		CallSite cs = new MutableCallSite(type);
		try {
			MethodHandle mh = bootstrapHandle0();
			mh = MethodHandles.insertArguments(
					mh.asCollector(Object[].class, type.parameterCount()), 0,
					lookup, cs, name, type);
			cs.setTarget(MethodHandles.explicitCastArguments(mh, type));
		} catch (Exception e) {
			throw new RuntimeException("" + " : " + name
					+ " : " + type.toString(), e);
		}
		return cs;
	}

	// The first character of the site name selects the kind of member handle.
	private static MethodHandle resolveTarget(MethodHandles.Lookup lookup,
			MutableCallSite cs, String name, MethodType type, long code) {
		MethodHandle methodHandle = null;
		Class clazz = null;
		Field field = null;
		Method method = null;
		String memberName = null;
		Class memberReturnType = null;
		Object methodType = null;
		// The four field cases decide between instance and static getters and setters; for
		// methods, one character means virtual, another static, and every other character gives
		// findSpecial with the declaring class as caller.
		int aType = name.charAt(0);
		try {
			if (aType == 'x' || aType == '\u00ee' || aType == '\u00cb' || aType == 'T') {
				field = resolveField(code);
				clazz = field.getDeclaringClass();
				memberName = field.getName();
				memberReturnType = field.getType();
				if (aType == 'x') {
					methodHandle = lookup.findGetter(clazz, memberName,
							memberReturnType);
				} else if (aType == '\u00ee') {
					methodHandle = lookup.findSetter(clazz, memberName,
							memberReturnType);
				} else if (aType == '\u00cb') {
					methodHandle = lookup.findStaticGetter(clazz, memberName,
							memberReturnType);
				} else {
					methodHandle = lookup.findStaticSetter(clazz, memberName,
							memberReturnType);
				}
			} else {
				method = resolveMethod(code);
				clazz = method.getDeclaringClass();
				memberName = method.getName();
				memberReturnType = method.getReturnType();
				methodType = MethodType
						.methodType(memberReturnType, method.getParameterTypes());
				if (aType == '\u00fd') {
					methodHandle = lookup.findVirtual(clazz, memberName,
							(MethodType) methodType);
				} else if (aType == '\u00fe') {
					methodHandle = lookup.findStatic(clazz, memberName,
							(MethodType) methodType);
				} else {
					methodHandle = lookup.findSpecial(clazz, memberName,
							(MethodType) methodType, clazz);
				}
			}
			// Call sites pass the member key as a trailing long; inserting an ignored long
			// parameter at that position makes the handle accept and discard it.
			methodHandle = MethodHandles.dropArguments(methodHandle,
					type.parameterCount() - 1, new Class[] { long.class });
			return methodHandle;
		} catch (Exception e) {
			StringBuilder sb = new StringBuilder();
			sb.append(e.getClass().getName()).append(" : ").append(
					field != null ? field.toString()
							: method != null ? method.toString() : " null ")
					.append(" : ").append(e.toString());
			throw new RuntimeException(sb.toString());
		}
	}

	/**
	 * Links a call site once into cell 1 through the string bootstrap and then calls its target
	 * with the given int and long; a stored LinkageError is thrown again on every call.
	 */
	private static String stringSite0(int input, long frameSalt) {
		LinkCell cached = LinkCell.cells.get(1);
		if (cached == null) {
			try {
				Object resolved = LinkCell.site(
						stringBootstrapHandle(),
						MethodHandles.lookup(), "", stringSiteType());
				cached = LinkCell.keep(1, resolved, null);
			} catch (LinkageError failure) {
				cached = LinkCell.keep(1, null, failure);
			}
		}
		try {
			CallSite site = (CallSite) cached.get();
			// invokeExact needs the exact type String(int,long), which the int and long arguments
			// and the String cast supply.
			return (String) site.getTarget().invokeExact(input, frameSalt);
		} catch (Throwable thrown) {
			throw LinkCell.pass(thrown);
		}
	}

	/**
	 * Caches in cell 2 the static method of this class that has stringBootstrapType's signature.
	 */
	private static MethodHandle stringBootstrapHandle() {
		LinkCell cached = LinkCell.cells.get(2);
		if (cached == null) {
			try {
				MethodHandle resolved = MethodHandles.lookup()
						.findStatic(CallSiteLinker27.class, "", stringBootstrapType());
				cached = LinkCell.keep(2, resolved, null);
			} catch (ReflectiveOperationException failure) {
				cached = LinkCell.keep(2, null, LinkCell.failure(failure));
			} catch (LinkageError failure) {
				cached = LinkCell.keep(2, null, failure);
			}
		}
		return (MethodHandle) cached.get();
	}

	private static MethodType stringBootstrapType() {
		Class[] arguments = new Class[] { MethodHandles.Lookup.class,
				String.class, MethodType.class };
		return MethodType.methodType(CallSite.class, arguments);
	}

	/**
	 * Call-site type used by both string sites and checked by LinkCell.site: an int and a long in,
	 * a String out.
	 */
	private static MethodType stringSiteType() {
		Class[] parameterTypes = new Class[] { int.class, long.class };
		return MethodType.methodType(String.class, parameterTypes);
	}

	/**
	 * Same as stringSite0 but with its own cell 3, so each of the two string sites is linked
	 * separately.
	 */
	private static String stringSite1(int input, long frameSalt) {
		LinkCell cached = LinkCell.cells.get(3);
		if (cached == null) {
			try {
				Object resolved = LinkCell.site(
						stringBootstrapHandle(),
						MethodHandles.lookup(), "", stringSiteType());
				cached = LinkCell.keep(3, resolved, null);
			} catch (LinkageError failure) {
				cached = LinkCell.keep(3, null, failure);
			}
		}
		try {
			CallSite site = (CallSite) cached.get();
			return (String) site.getTarget().invokeExact(input, frameSalt);
		} catch (Throwable thrown) {
			throw LinkCell.pass(thrown);
		}
	}
}
