/*
 * Resolves fields, methods and classes at run time from encoded specs held in static tables, and
 * links mutable call sites to direct method handles for them. Each long tag carries a table index
 * in its top bits and a decoding key in its low 42 bits; decodeIndex turns the table entry into a
 * text spec once, and resolveClass, resolveField and resolveMethod replace it with the resolved
 * reflective object. bootstrap gives a call site a generic first target; on the first call,
 * bootstrapInvoke resolves the real member from the trailing tag, relinks the site and runs the
 * call. CallSiteLinkage lazily creates and caches, in three slots, the handles and call site this
 * setup needs. Instances forward applyTo to an Accessor2 built in the constructor.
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

public class MethodLinker13 extends AbstractBridge {

	private final Accessor2 accessor;

	public MethodLinker13() {
		// The name handed to newTypedBinding comes from the slot 0 call site linked in site$0, so
		// building an instance can throw a cached LinkageError if that linking failed.
		super(Constants.ae);
		accessor = newTypedBinding(site$0(5606, 293619073681862L), true, Constants.b7);
	}

	// Holds either an encoded member spec (String) or the resolved Class/Field/Method.
	private static final Object[] resolvedCache;
	// Decoded member specs, filled lazily by decodeIndex.
	private static final String[] memberNames;
	static {
		// Both tables share one index space; an index taken from a tag must be below this size.
		int size = 5;
		resolvedCache = new Object[size];
		memberNames = new String[size];
		initTables();
	}

	/**
	 * Only fields declared directly on ownerClass are checked, and the type must be the identical
	 * Class object, so a subtype or a boxed type does not match; the first match in declaration
	 * order wins.
	 */
	private static Field findField(final Class ownerClass, final String fieldName, final Class fieldType) {
		final Field[] fields = ownerClass.getDeclaredFields();
		for (int i = 0; i < fields.length; i++) {
			final Field field = fields[i];
			final String thisName = field.getName();
			if (thisName.equals(fieldName)) {
				final Class thisType = field.getType();
				if (thisType == fieldType) {
					return field;
				}
			}
		}
		return null;
	}

	/**
	 * Matches name, identical return type and each parameter type by identity over the first
	 * parameterCount entries, so parameterTypes must hold at least that many; inherited methods
	 * are not seen here.
	 */
	private static Method findMethod(final Class ownerClass, final String methodName, final Class returnType, final int parameterCount, final Class[] parameterTypes) {
		final Method[] methods = ownerClass.getDeclaredMethods();
		for (int i = 0; i < methods.length; i++) {
			final Method method = methods[i];
			final String thisName = method.getName();
			if (thisName.equals(methodName)) {
				final Class thisReturn = method.getReturnType();
				if (thisReturn == returnType) {
					final Class[] paramTypes = method.getParameterTypes();
					if (paramTypes.length == parameterCount) {
						boolean isSame = true;
						for (int j = 0; j < parameterCount; j++) {
							if (paramTypes[j] != parameterTypes[j]) {
								isSame = false;
								break;
							}
						}
						if (isSame) {
							return method;
						}
					}
				}
			}
		}
		return null;
	}

	// The first character of the symbolic name selects the kind of handle (getter, setter, virtual, static, special).
	private static MethodHandle makeHandle(final MethodHandles.Lookup lookup, final MutableCallSite callSite, final String symbolicName, final MethodType methodType, final long tag) {
		// Codes 72 and 201 give instance getter and setter, 252 and 248 give static getter and
		// setter, 202 gives a virtual call, 89 a static call, and any other code a special call.
		final char opType0 = symbolicName.charAt(0);
		Field field = null;
		Method method = null;
		try {
			if (opType0 == 72 || opType0 == 201 || opType0 == 252 || opType0 == 248) {
				field = resolveField(tag);
				final Class ownerClass = field.getDeclaringClass();
				final String name = field.getName();
				final Class type = field.getType();
				MethodHandle mh;
				if (opType0 == 72) {
					mh = lookup.findGetter(ownerClass, name, type);
				} else if (opType0 == 201) {
					mh = lookup.findSetter(ownerClass, name, type);
				} else if (opType0 == 252) {
					mh = lookup.findStaticGetter(ownerClass, name, type);
				} else {
					mh = lookup.findStaticSetter(ownerClass, name, type);
				}
				// The call site's last parameter is the long tag; inserting an ignored long at
				// that position lets the field handle take the same arguments as the site.
				mh = MethodHandles.dropArguments(mh, methodType.parameterCount() - 1, long.class);
				return mh;
			} else {
				method = resolveMethod(tag);
				final Class ownerClass = method.getDeclaringClass();
				final String name = method.getName();
				final MethodType type = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
				MethodHandle mh;
				// findSpecial passes ownerClass as the special caller, so the lookup needs private
				// access to that class for this branch to succeed.
				if (opType0 == 202) {
					mh = lookup.findVirtual(ownerClass, name, type);
				} else if (opType0 == 89) {
					mh = lookup.findStatic(ownerClass, name, type);
				} else {
					mh = lookup.findSpecial(ownerClass, name, type, ownerClass);
				}
				mh = MethodHandles.dropArguments(mh, methodType.parameterCount() - 1, long.class);
				return mh;
			}
		} catch (final Exception ex) {
			// The message joins the exception's class name, the member being resolved (or " null "
			// if resolution itself threw) and the exception text; only this text reaches the new
			// RuntimeException.
			final StringBuilder sb = new StringBuilder();
			sb.append(ex.getClass().getName()).append(" : ").append(field != null ? field.toString() : (method != null ? method.toString() : " null ")).append(" : ").append(ex.toString());
			throw new RuntimeException(sb.toString());
		}
	}

	private static CallSite bootstrap(final MethodHandles.Lookup lookup, final String symbolicName, final MethodType methodType) {
		final MutableCallSite callSite = new MutableCallSite(methodType);
		try {
			// The initial target collects every site argument into an Object[], prefixes lookup,
			// call site, name and type to match invokerType, and explicitCastArguments adapts the
			// Object result to the site's declared type.
			final MethodHandle mh = MethodHandles.explicitCastArguments(MethodHandles.insertArguments(invokerHandle().asCollector(Object[].class, methodType.parameterCount()), 0, lookup, callSite, symbolicName, methodType), methodType);
			callSite.setTarget(mh);
			return callSite;
		} catch (final Exception ex) {
			final StringBuilder sb = new StringBuilder();
			sb.append("").append(" : ").append(symbolicName).append(" : ").append(methodType.toString());
			throw new RuntimeException(sb.toString(), ex);
		}
	}

	// Resolves the real target on first call, relinks the call site and invokes it; the last argument is the tag.
	private static Object bootstrapInvoke(final MethodHandles.Lookup lookup, final MutableCallSite callSite, final String symbolicName, final MethodType methodType, final Object[] args) {
		try {
			// Any site linked by bootstrap must pass the tag as a Long in the last position, or
			// this cast fails.
			final long tag = ((Long) args[args.length - 1]).longValue();
			final MethodHandle handle = makeHandle(lookup, callSite, symbolicName, methodType, tag);
			// Relinking before invoking means every later call through this site goes straight to
			// the resolved member; only the first call pays for resolution.
			callSite.setTarget(MethodHandles.explicitCastArguments(handle, methodType));
			// The current call still has to run, so the arguments are spread back over the new
			// handle, including the trailing tag that the handle ignores.
			final Object result = handle.asSpreader(Object[].class, args.length).invoke(args);
			return result;
		} catch (final Throwable e) {
			// rethrow lets the target's own exception, checked or not, leave unchanged instead of
			// being wrapped.
			throw rethrow(e);
		}
	}

	private Object transform(final Object o) {
		return accessor.getObject(o);
	}

	private static void initTables() {
		// Slot 1 starts resolved as int.class; because its entry is not a String, decodeIndex
		// never decodes it and resolveClass returns it directly.
		resolvedCache[0] = "";
		resolvedCache[1] = int.class;
		memberNames[1] = "java" + "/" + "lang" + "/" + "Integer";
		resolvedCache[2] = "";
		resolvedCache[3] = "";
		resolvedCache[4] = "";
	}

	// Extracts the table index from the tag and decodes the matching entry on first use.
	private static int decodeIndex(final long tag) {
		// Example: a tag equal to 3L << 46 gives index 3; the six bits from bit 42 choose the salt
		// in the switch below.
		int tableIndex = (int) (tag >>> 46);
		int tableSalt = (int) (tag >>> 42 & 0x3F);
		if (memberNames[tableIndex] == null && resolvedCache[tableIndex] instanceof String) {
			String encoded = (String) resolvedCache[tableIndex];
			int salt = 0;
			switch (tableSalt) {
				case 0:
					salt = 25;
					break;
				case 1:
					salt = 4;
					break;
				case 2:
					salt = 62;
					break;
				case 3:
					salt = 47;
					break;
				case 4:
					salt = 34;
					break;
				case 5:
					salt = 35;
					break;
				case 6:
					salt = 54;
					break;
				case 7:
					salt = 12;
					break;
				case 8:
					salt = 33;
					break;
				case 9:
					salt = 52;
					break;
				case 10:
					salt = 58;
					break;
				case 11:
					salt = 37;
					break;
				case 12:
					salt = 41;
					break;
				case 13:
					salt = 9;
					break;
				case 14:
					salt = 15;
					break;
				case 15:
					salt = 59;
					break;
				case 16:
					salt = 40;
					break;
				case 17:
					salt = 20;
					break;
				case 18:
					salt = 49;
					break;
				case 19:
					salt = 7;
					break;
				case 20:
					salt = 60;
					break;
				case 21:
					salt = 10;
					break;
				case 22:
					salt = 18;
					break;
				case 23:
					salt = 46;
					break;
				case 24:
					salt = 57;
					break;
				case 25:
					salt = 55;
					break;
				case 26:
					salt = 24;
					break;
				case 27:
					salt = 31;
					break;
				case 28:
					salt = 16;
					break;
				case 29:
					salt = 5;
					break;
				case 30:
					salt = 13;
					break;
				case 31:
					salt = 29;
					break;
				case 32:
					salt = 36;
					break;
				case 33:
					salt = 23;
					break;
				case 34:
					salt = 39;
					break;
				case 35:
					salt = 14;
					break;
				case 36:
					salt = 11;
					break;
				case 37:
					salt = 42;
					break;
				case 38:
					salt = 45;
					break;
				case 39:
					salt = 19;
					break;
				case 40:
					salt = 2;
					break;
				case 41:
					salt = 56;
					break;
				case 42:
					salt = 63;
					break;
				case 43:
					salt = 50;
					break;
				case 44:
					salt = 28;
					break;
				case 45:
					salt = 51;
					break;
				case 46:
					salt = 17;
					break;
				case 47:
					salt = 1;
					break;
				case 48:
					salt = 3;
					break;
				case 49:
					salt = 48;
					break;
				case 50:
					salt = 30;
					break;
				case 51:
					salt = 0;
					break;
				case 52:
					salt = 27;
					break;
				case 53:
					salt = 43;
					break;
				case 54:
					salt = 8;
					break;
				case 55:
					salt = 21;
					break;
				case 56:
					salt = 6;
					break;
				case 57:
					salt = 53;
					break;
				case 58:
					salt = 61;
					break;
				case 59:
					salt = 22;
					break;
				case 60:
					salt = 38;
					break;
				case 61:
					salt = 32;
					break;
				case 62:
					salt = 26;
					break;
				default:
					salt = 44;
					break;
			}
			int tablePos = salt;
			int[] sig = new int[6];
			for (int i = 0; i < 6; i++) {
				// Each of the six 7-bit groups, taken from the high group down, minus the salt
				// modulo 128 gives one key; for a group of 10 and salt 25, 10 - 25 = -15, plus 128
				// gives 113.
				int segment = (int) (tag >>> 7 * (5 - i) & 0x7F) - tablePos;
				if (segment < 0) {
					segment += 128;
				}
				sig[i] = segment;
			}
			char[] data = encoded.toCharArray();
			// Keys repeat cyclically over the characters; a zero key stops the loop, leaving the
			// remaining characters as stored.
			for (int i = 0; i < data.length; i++) {
				int key = sig[i % sig.length];
				if (key == 0) {
					break;
				}
				data[i] ^= key;
			}
			// The decoded text is kept per index, so later tags with the same index skip decoding
			// whatever key they carry.
			memberNames[tableIndex] = new String(data);
		}
		return tableIndex;
	}

	// Spec layout: owner class tag, field name, field type tag, separated by '\b'.
	private static Field resolveField(final long tag) {
		final int index = decodeIndex(tag);
		final Object entry = resolvedCache[index];
		if (entry instanceof String) {
			final String spec = memberNames[index];
			int pos = 0;
			// Separators are the character with code 8; the owner and field type are tags written
			// in base 36 and resolved through resolveClass.
			int next = spec.indexOf(8, pos);
			final Class ownerClass = resolveClass(Long.parseLong(spec.substring(pos, next), 36));
			pos = next + 1;
			next = spec.indexOf(8, pos);
			final String nameStr = spec.substring(pos, next);
			pos = next + 1;
			final long typeTag = Long.parseLong(spec.substring(pos), 36);
			final Class fieldType = resolveClass(typeTag);
			Field result = null;
			Class cur = ownerClass;
			// At each class the field is looked for on the class itself, then depth-first through
			// its interfaces, then the walk moves to the superclass and stops after
			// java.lang.Object.
			while ((result = findField(cur, nameStr, fieldType)) == null) {
				final Class[] ifaces = cur.getInterfaces();
				if (ifaces != null) {
					for (int i = 0; i < ifaces.length; i++) {
						result = findFieldInInterfaces(ifaces[i], nameStr, fieldType);
						if (result != null) {
							break;
						}
					}
				}
				if (result != null || cur.getName().equals("java.lang.Object")) {
					break;
				}
				cur = cur.getSuperclass();
				if (cur == null) {
					// A class with no superclass, such as an interface or a primitive type,
					// continues the walk from the class resolved by this fixed tag.
					cur = resolveClass(244801491044950L);
				}
			}
			if (result != null) {
				// Caching the Field in place of the spec makes later lookups with this index
				// return it through the cast below.
				resolvedCache[index] = result;
			} else {
				final StringBuffer sb = new StringBuffer();
				sb.append("NoSuchFieldException").append(" in ").append(ownerClass.getName()).append(' ').append(fieldType.getName()).append(' ').append(nameStr);
				throw new RuntimeException(sb.toString());
			}
			return result;
		}
		return (Field) entry;
	}

	// Spec layout: owner class tag, method name, parameter type tags, return type tag, each followed by '\b'.
	private static Method resolveMethod(final long tag) {
		final int index = decodeIndex(tag);
		final Object entry = resolvedCache[index];
		if (entry instanceof String) {
			final String spec = memberNames[index];
			int pos = 0;
			int next = spec.indexOf(8, pos);
			final Class ownerClass = resolveClass(Long.parseLong(spec.substring(pos, next), 36));
			pos = next + 1;
			next = spec.indexOf(8, pos);
			final String nameStr = spec.substring(pos, next);
			pos = next + 1;
			// Counts the tags after the name; for a spec of owner, name, one parameter tag and a
			// return tag, each followed by a separator, count ends at 2.
			int count = -1;
			do {
				++count;
				++next;
			} while ((next = spec.indexOf(8, next)) > -1);
			// Every tag but the last is a parameter type, so count must be at least 1 or this
			// array size is negative.
			final Class[] paramTypes = new Class[count - 1];
			int i = 0;
			Class returnType = null;
			while (i < count) {
				next = spec.indexOf(8, pos);
				final long paramTag = Long.parseLong(spec.substring(pos, next), 36);
				// Each tag is resolved in turn and the last one resolved stays as the return type.
				returnType = resolveClass(paramTag);
				if (i < paramTypes.length) {
					paramTypes[i] = returnType;
				}
				pos = next + 1;
				++i;
			}
			Method result = null;
			Class cur = ownerClass;
			// The superclass walk checks declared methods only; on a class with no superclass it
			// moves to the fallback class and stops without searching it.
			while ((result = findMethod(cur, nameStr, returnType, paramTypes.length, paramTypes)) == null) {
				if (cur.getName().equals("java.lang.Object")) {
					break;
				}
				cur = cur.getSuperclass();
				if (cur == null) {
					cur = resolveClass(244801491044950L);
					break;
				}
			}
			// Only when no class in the chain declares a match are the interfaces of each class in
			// the chain searched, depth-first and in declaration order.
			if (result == null) {
				cur = ownerClass;
				while (true) {
					final Class[] ifaces = cur.getInterfaces();
					if (ifaces != null) {
						for (int k = 0; k < ifaces.length; k++) {
							result = findMethodInInterfaces(ifaces[k], nameStr, returnType, paramTypes.length, paramTypes);
							if (result != null) {
								break;
							}
						}
					}
					if (result != null || cur.getName().equals("java.lang.Object")) {
						break;
					}
					cur = cur.getSuperclass();
					if (cur == null) {
						cur = resolveClass(244801491044950L);
					}
				}
			}
			if (result != null) {
				resolvedCache[index] = result;
			} else {
				final StringBuffer sb = new StringBuffer();
				sb.append("NoSuchMethodException").append(" in ").append(ownerClass.getName()).append(' ').append(returnType.getName()).append(' ').append(nameStr).append('(');
				int j = 0;
				while (j < paramTypes.length) {
					sb.append(paramTypes[j].getName());
					++j;
					if (j < paramTypes.length) {
						sb.append(", ");
					}
				}
				sb.append(')');
				throw new RuntimeException(sb.toString());
			}
			return result;
		}
		return (Method) entry;
	}

	/**
	 * Checks cls, then each superinterface recursively; the first match found in this depth-first
	 * order is returned.
	 */
	private static Method findMethodInInterfaces(final Class cls, final String nameStr, final Class returnType, final int length, final Class[] paramTypes) {
		Method result = findMethod(cls, nameStr, returnType, length, paramTypes);
		if (result != null) {
			return result;
		}
		final Class[] interfaces = cls.getInterfaces();
		if (interfaces != null) {
			for (int i = 0; i < interfaces.length; i++) {
				result = findMethodInInterfaces(interfaces[i], nameStr, returnType, length, paramTypes);
				if (result != null) {
					return result;
				}
			}
		}
		return null;
	}

	/**
	 * Same depth-first search as findMethodInInterfaces, applied to fields matched by name and
	 * exact type.
	 */
	private static Field findFieldInInterfaces(final Class cls, final String nameStr, final Class fieldType) {
		Field result = findField(cls, nameStr, fieldType);
		if (result != null) {
			return result;
		}
		final Class[] interfaces = cls.getInterfaces();
		if (interfaces != null) {
			for (int i = 0; i < interfaces.length; i++) {
				result = findFieldInInterfaces(interfaces[i], nameStr, fieldType);
				if (result != null) {
					return result;
				}
			}
		}
		return null;
	}

	static Object applyTo(final MethodLinker13 bridge, final Object o) {
		return bridge.transform(o);
	}

	private static Class resolveClass(final long tag) {
		Class result = null;
		final int index = decodeIndex(tag);
		final Object entry = resolvedCache[index];
		try {
			if (entry instanceof String) {
				// Class.forName loads and initializes the named class using this class's loader;
				// the result replaces the spec so later tags with this index skip loading.
				result = Class.forName(memberNames[index]);
				resolvedCache[index] = result;
				return result;
			}
		} catch (final Exception ex) {
			// Only the exception's text is kept in the new RuntimeException.
			throw new RuntimeException(ex.toString());
		}
		result = (Class) entry;
		return result;
	}

	/**
	 * T is inferred as RuntimeException at the call, so any Throwable leaves without a checked
	 * declaration; the declared return type lets callers write throw rethrow(e).
	 */
	private static <T extends Throwable> RuntimeException rethrow(final Throwable t) throws T {
		throw (T) t;
	}

	private static String site$0(final int id, final long tag) {
		// The call site is linked once and shared; a linking error is stored instead, so every
		// later call rethrows the same error.
		CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
		if (linked == null) {
			try {
				linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", bootstrapSiteType()), null);
			} catch (LinkageError ex) {
				linked = CallSiteLinkage.keep(0, null, ex);
			}
		}
		try {
			// invokeExact needs the exact (int, long) to String shape that bootstrapSiteType gives
			// the site, which the cast and argument types here supply.
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, tag);
		} catch (Throwable t) {
			throw CallSiteLinkage.pass(t);
		}
	}

	private static MethodHandle bootstrapHandle() {
		CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
		if (linked == null) {
			try {
				linked = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(MethodLinker13.class, "", bootstrapHandleType()), null);
			} catch (ReflectiveOperationException ex) {
				// failure turns the reflective exception into a LinkageError so it can be stored
				// and rethrown like a linking error.
				linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(ex));
			} catch (LinkageError ex) {
				linked = CallSiteLinkage.keep(1, null, ex);
			}
		}
		return (MethodHandle) linked.get();
	}

	private static MethodType bootstrapHandleType() {
		Class<?>[] params = { MethodHandles.Lookup.class, String.class, MethodType.class };
		return MethodType.methodType(CallSite.class, params);
	}

	private static MethodType bootstrapSiteType() {
		Class<?>[] params = { int.class, long.class };
		return MethodType.methodType(String.class, params);
	}

	private static MethodHandle invokerHandle() {
		CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
		if (linked == null) {
			try {
				linked = CallSiteLinkage.keep(2, MethodHandles.lookup().findStatic(MethodLinker13.class, "", invokerType()), null);
			} catch (ReflectiveOperationException ex) {
				linked = CallSiteLinkage.keep(2, null, CallSiteLinkage.failure(ex));
			} catch (LinkageError ex) {
				linked = CallSiteLinkage.keep(2, null, ex);
			}
		}
		return (MethodHandle) linked.get();
	}

	private static MethodType invokerType() {
		Class<?>[] params = { MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class };
		return MethodType.methodType(Object.class, params);
	}

	private static final class CallSiteLinkage {

		/**
		 * Slot 0 holds the call site used by site$0, slot 1 the bootstrap handle, slot 2 the
		 * invoker handle; each slot is written at most once.
		 */
		static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(3);
		final Object value;
		final LinkageError error;

		CallSiteLinkage(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		static CallSiteLinkage keep(int slot, Object value, LinkageError error) {
			// compareAndSet keeps the first stored result, so threads that race here all return
			// the same value or error.
			cells.compareAndSet(slot, null, new CallSiteLinkage(value, error));
			return cells.get(slot);
		}

		Object get() {
			if (error != null) {
				// A stored error is thrown again on every access instead of retrying the link.
				throw error;
			}
			return value;
		}

		static Object site(MethodHandle bootstrap, Object... args) {
			try {
				Object result = bootstrap.invokeWithArguments(args);
				if (!(result instanceof CallSite)) {
					throw new ClassCastException();
				}
				MethodType got = ((CallSite) result).getTarget().type();
				// args[2] is the expected MethodType, so a bootstrap returning something other
				// than a CallSite, or one whose target type differs, fails here.
				if (!got.equals(args[2])) {
					throw new WrongMethodTypeException();
				}
				return result;
			} catch (Error ex) {
				// Errors pass through as they are; any other throwable is wrapped in
				// BootstrapMethodError.
				throw ex;
			} catch (Throwable ex) {
				throw new BootstrapMethodError(ex);
			}
		}

		static Object constant(MethodHandle bootstrap, Object... args) {
			try {
				// The bootstrap must take a Lookup first and at least two parameters; the result
				// is then converted through an identity handle for the class in args[2].
				if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}
				return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
			} catch (Error ex) {
				throw ex;
			} catch (Throwable ex) {
				throw new BootstrapMethodError(ex);
			}
		}

		static LinkageError failure(ReflectiveOperationException cause) {
			// A LinkageError already present as the cause is returned directly; otherwise the
			// mapping below picks the matching error, defaulting to IncompatibleClassChangeError.
			if (cause.getCause() instanceof LinkageError) {
				return (LinkageError) cause.getCause();
			}
			LinkageError error = new IncompatibleClassChangeError(cause.getMessage());
			if (cause instanceof IllegalAccessException) {
				error = new IllegalAccessError(cause.getMessage());
			}
			if (cause instanceof NoSuchMethodException) {
				error = new NoSuchMethodError(cause.getMessage());
			}
			if (cause instanceof NoSuchFieldException) {
				error = new NoSuchFieldError(cause.getMessage());
			}
			// The new error's cause is the reflective exception's own cause when present,
			// otherwise the exception itself.
			error.initCause(cause.getCause() == null ? cause : cause.getCause());
			return error;
		}

		static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
			throw (T) t;
		}
	}
}
