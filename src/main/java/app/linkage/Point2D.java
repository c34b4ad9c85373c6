/*
 * Holds an x and y coordinate and formats them in toString with a format string fetched through a
 * lazily linked call site. The rest of the class is that linkage machinery. bootstrap builds a
 * MutableCallSite whose first call lands in invokeCallSite, which turns a trailing long token into
 * a field or method handle via createHandle and relinks the site. Tokens index the shared cache
 * and names arrays. decodeEntry turns an entry into text once, and resolveClass, resolveField and
 * resolveMethod replace it in cache with the resolved reflection object. CallLinkage keeps each
 * linked handle, or its linking error, in an atomic slot for reuse.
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

public class Point2D {
	
	private double x, y;

	public Point2D(double x, double y) {
		this.x = x; this.y = y;
	}

	public double getY() {
		return y;
	}

	public double getX() {
		return x;
	}
	
	@Override
	public String toString() {
		// Both constants are passed unchanged to the call site linked in formatString; the string
		// it returns is the format applied to x and y.
		return String.format(formatString(3861, 317416026442103L), x, y);	
	}

	
	// Decodes the table entry selected by the descriptor once and caches the result in names.
	private static int decodeEntry(final long descriptor) {

		// The top 18 bits of the descriptor select the table slot.
		int encodedIndex = ((int) (descriptor >>> 46l));
		// Slots already decoded, or whose cache entry is no longer a String because it was
		// resolved, return at once, so decoding happens only the first time.
		if (names[encodedIndex] != null) {
			return encodedIndex;
		}
		Object specimen = cache[encodedIndex];
		if (!(specimen instanceof String)) {
			return encodedIndex;
		}
		int offset = 0;
		// Bits 42 to 47 choose one of 64 offsets from the fixed table below; key 63 falls to the
		// default.
		int offsetKey = ((int) ((descriptor >>> 42l) & 63l));
		switch (offsetKey) {
		case 0:
			offset = 45;
			break;
		case 1:
			offset = 32;
			break;
		case 2:
			offset = 7;
			break;
		case 3:
			offset = 21;
			break;
		case 4:
			offset = 26;
			break;
		case 5:
			offset = 47;
			break;
		case 6:
			offset = 3;
			break;
		case 7:
			offset = 31;
			break;
		case 8:
			offset = 23;
			break;
		case 9:
			offset = 22;
			break;
		case 10:
			offset = 9;
			break;
		case 11:
			offset = 56;
			break;
		case 12:
			offset = 53;
			break;
		case 13:
			offset = 48;
			break;
		case 14:
			offset = 63;
			break;
		case 15:
			offset = 35;
			break;
		case 16:
			offset = 61;
			break;
		case 17:
			offset = 17;
			break;
		case 18:
			offset = 10;
			break;
		case 19:
			offset = 58;
			break;
		case 20:
			offset = 42;
			break;
		case 21:
			offset = 19;
			break;
		case 22:
			offset = 15;
			break;
		case 23:
			offset = 49;
			break;
		case 24:
			offset = 41;
			break;
		case 25:
			offset = 60;
			break;
		case 26:
			offset = 30;
			break;
		case 27:
			offset = 11;
			break;
		case 28:
			offset = 14;
			break;
		case 29:
			offset = 36;
			break;
		case 30:
			offset = 59;
			break;
		case 31:
			offset = 5;
			break;
		case 32:
			offset = 20;
			break;
		case 33:
			offset = 2;
			break;
		case 34:
			offset = 4;
			break;
		case 35:
			offset = 8;
			break;
		case 36:
			offset = 29;
			break;
		case 37:
			offset = 44;
			break;
		case 38:
			offset = 55;
			break;
		case 39:
			offset = 28;
			break;
		case 40:
			offset = 34;
			break;
		case 41:
			offset = 0;
			break;
		case 42:
			offset = 50;
			break;
		case 43:
			offset = 25;
			break;
		case 44:
			offset = 62;
			break;
		case 45:
			offset = 24;
			break;
		case 46:
			offset = 6;
			break;
		case 47:
			offset = 18;
			break;
		case 48:
			offset = 13;
			break;
		case 49:
			offset = 43;
			break;
		case 50:
			offset = 27;
			break;
		case 51:
			offset = 54;
			break;
		case 52:
			offset = 37;
			break;
		case 53:
			offset = 39;
			break;
		case 54:
			offset = 51;
			break;
		case 55:
			offset = 46;
			break;
		case 56:
			offset = 16;
			break;
		case 57:
			offset = 57;
			break;
		case 58:
			offset = 1;
			break;
		case 59:
			offset = 38;
			break;
		case 60:
			offset = 33;
			break;
		case 61:
			offset = 12;
			break;
		case 62:
			offset = 40;
			break;
		default:
			offset = 52;
			break;
		}

		// Six 7-bit fields are taken from the low 42 bits, highest first, and each is lowered by
		// the offset modulo 128. Example: a field value of 5 with offset 45 gives -40, corrected
		// to 88.
		int[] keys = new int[6];
		for (int i = 0; i < 6; i++) {
			int keyValue = ((int) ((descriptor >>> (7 * (5 - i))) & 127l)) - offset;
			if (keyValue < 0) {
				keyValue += 128;
			}
			keys[i] = keyValue;
		}
		char[] data = ((String) specimen).toCharArray();
		for (int i = 0; i < data.length; i++) {
			// Keys repeat every six characters; a zero key stops the XOR early and leaves the
			// remaining characters unchanged.
			int key = keys[i % keys.length];
			if (key == 0) {
				break;
			}
			data[i] ^= key;
		}
		// Decoded text goes to names while cache keeps its entry, so the resolvers can still
		// recognise an unresolved slot by its String type.
		names[encodedIndex] = new String(data);
		return encodedIndex;
	}
	
	
	
	/**
	 * Searches type's own declared methods, then depth-first through its interfaces and their
	 * superinterfaces; superclasses are not searched here, and null means no match.
	 */
	private static Method findMethod(Class<?> type, String name,
			Class<?> returnType, int nArgs, Class<?>[] argTypes) {
	
		Method rslt = findDeclaredMethod(type, name, returnType, nArgs, argTypes);
		if (rslt != null) {
			return rslt;
		}
		Class<?>[] interfaces = type.getInterfaces();
		if (interfaces != null) {
			for (int i = 0; i < interfaces.length; i++) {
				rslt = findMethod(interfaces[i], name, returnType, nArgs, argTypes);
				if (rslt != null) {
					return rslt;
				}
			}
		}
		return null;
	}
	
	/**
	 * Type of bootstrap: (Lookup, String, MethodType) returning CallSite.
	 */
	private static MethodType bootstrapType() {

		Class<?>[] params = new Class<?>[] { MethodHandles.Lookup.class,
				String.class, MethodType.class };
		return MethodType.methodType(CallSite.class, params);
	}

	/**
	 * Type of the call made in formatString, (int, long) returning String; site checks the linked
	 * target against it.
	 */
	private static MethodType formatType() {

		Class<?>[] params = new Class<?>[] { int.class, long.class };
		return MethodType.methodType(String.class, params);
	}

	/**
	 * Requires an exact name and an exact field type among type's own declared fields; inherited
	 * fields are left to the callers.
	 */
	private static Field findDeclaredField(Class<?> type, String name, Class<?> fieldType) {
			
			for (Field specimen : type.getDeclaredFields()) {
				if (specimen.getName().equals(name) && specimen.getType() == fieldType) {
					return specimen;
				}
			}
			return null;
		}
		
	/**
	 * Type of invokeCallSite, whose handle bootstrap binds and then adapts to each call site.
	 */
	private static MethodType invokeType() {

		Class<?>[] params = new Class<?>[] { MethodHandles.Lookup.class,
				MutableCallSite.class, String.class, MethodType.class, Object[].class };
		return MethodType.methodType(Object.class, params);
	}

	// The last argument of every call is the long token that selects the target member.
	private static Object invokeCallSite(MethodHandles.Lookup lookup,
			MutableCallSite callSite, String descriptor, MethodType callType,
			Object[] args) {
	
		try {
			// The token arrives boxed because the collector gathered every call argument into
			// Object[].
			Long token = (Long) args[args.length - 1];
			MethodHandle target = createHandle(lookup, callSite, descriptor,
					callType, token);
			// Relinking makes later calls go straight to the resolved member, while this first
			// call still runs it by spreading the collected arguments back out.
			callSite.setTarget(MethodHandles.explicitCastArguments(target,
					callType));
			return target.asSpreader(Object[].class, args.length).invoke(args);
		} catch (Throwable exp) {
			throw rethrow(exp);
		}
	}

	/**
	 * The unchecked cast is erased, so any throwable, checked ones included, propagates without
	 * wrapping; the return type only lets callers write throw rethrow(e).
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
		
		throw (T) t;
	}

	// The first character of the descriptor selects the kind of field or method access.
	private static MethodHandle createHandle(MethodHandles.Lookup lookup,
			MutableCallSite callSite, String descriptor, MethodType callType,
			long t) {
		
		char type = descriptor.charAt(0);
		Field fieldRef = null;
		Method methodRef = null;
		MethodHandle handle = null;
	
		try {
			// N, J, í and W select the instance getter, instance setter, static getter and static
			// setter for the resolved field.
			if (type == 'N' || type == 'J' || type == 'í' || type == 'W') {
				fieldRef = resolveField(t);
				Class<?> ownerType = fieldRef.getDeclaringClass();
				String fieldName = fieldRef.getName();
				Class<?> fieldType = fieldRef.getType();
				if (type == 'N') {
					handle = lookup.findGetter(ownerType, fieldName, fieldType);
				} else if (type == 'J') {
					handle = lookup.findSetter(ownerType, fieldName, fieldType);
				} else if (type == 'í') {
					handle = lookup.findStaticGetter(ownerType, fieldName, fieldType);
				} else if (type == 'W') {
					handle = lookup.findStaticSetter(ownerType, fieldName, fieldType);
				}
			} else {
				methodRef = resolveMethod(t);
				Class<?> ownerType = methodRef.getDeclaringClass();
				String methodName = methodRef.getName();
				Class<?> returnType = methodRef.getReturnType();
				Class<?>[] paramTypes = methodRef.getParameterTypes();
				MethodType methodType = MethodType.methodType(returnType, paramTypes);
	
				// Í selects a virtual method, Þ a static one, and any other character a special
				// invocation with the owner as the caller class.
				if (type == 'Í') {
					handle = lookup.findVirtual(ownerType, methodName, methodType);
				} else if (type == 'Þ') {
					handle = lookup.findStatic(ownerType, methodName, methodType);
				} else {
					handle = lookup.findSpecial(ownerType, methodName,
							methodType, ownerType);
				}
			}
			
			// Adds an ignored long parameter at the last position, so the handle accepts the
			// trailing token that call sites pass.
			handle = MethodHandles.dropArguments(handle, callType.parameterCount() - 1, long.class);
			
		} catch (Exception exp) {
			// The message names the exception class, the field or method resolved so far (or
			// null), and the exception text.
			StringBuilder bld = new StringBuilder();
			bld.append(exp.getClass().getName()).append(" : ").
			append((fieldRef != null ? fieldRef.toString() :
					(methodRef != null ? methodRef.toString() :
					" null "))).append(" : ").append(exp.toString());
			throw new RuntimeException(bld.toString());
		}
			
		return handle;
	}

	// Entry layout: owner type, name and field type, separated by char 8, types in base 36.
	private static Field resolveField(long t) {
	
		// decodeEntry ensures names holds text for this slot; a cache entry that is no longer a
		// String is the cached Field.
		int encodedIndex = decodeEntry(t);
		Object cachedData = cache[encodedIndex];
		if (cachedData instanceof String) {
			String specimen = names[encodedIndex];
			int posA = specimen.indexOf(8);
			String kTypeName = specimen.substring(0, posA);
			// The owner and field type are base-36 tokens resolved through resolveClass.
			Class<?> kType = resolveClass(Long.parseLong(kTypeName, 36));
			posA++;
			int posB = specimen.indexOf(8, posA);
			String name = specimen.substring(posA, posB);
	
			posB++;
			Class<?> vType = resolveClass(Long.parseLong(specimen.substring(posB), 36));
	
			// Each class from the owner upward is searched in turn: its declared fields, then its
			// interfaces recursively, then its superclass, stopping after java.lang.Object.
			Class<?> current = kType;
			while (true) {
				Field specimen2 = findDeclaredField(current, name, vType);
				if (specimen2 != null) {
					// Caching the Field in the slot lets every later call skip parsing.
					cache[encodedIndex] = specimen2;
					return specimen2;
				}
	
				Class<?>[] interfaces = current.getInterfaces();
				if (interfaces != null) {
	
					for (int idx = 0; idx < interfaces.length; idx++) {
						Field specimen3 = findField(interfaces[idx], name, vType);
						if (specimen3 != null) {
							cache[encodedIndex] = specimen3;
							return specimen3;
						}
					}
				}
	
				if (current.getName().equals("java.lang.Object")) {
					break;
				}
				current = current.getSuperclass();
				// When the chain ends before Object, as for an interface, a fixed token is
				// resolved and the search continues with that class.
				if (current == null) {
					current = resolveClass(212464915298409l);
				}
	
			}
	
			StringBuffer buf = new StringBuffer();
			buf.append("NoSuchFieldException in ");
			buf.append(kType.getName()).append(' ');
			buf.append(vType.getName()).append(' ').append(name);
	
			// Nothing was found; the message lists the owner, field type and name.
			throw new RuntimeException(buf.toString());
		}
		return (Field) cachedData;
	}

	// Entry layout: owner type, name, parameter types and return type, separated by char 8.
	private static Method resolveMethod(long token) {
	
		int encodedIndex = decodeEntry(token);
		Object cachedItem = cache[encodedIndex];
		if (cachedItem instanceof String) {
	
			Class<?>[] args;
			Class<?> owner, retn;
	
			String specimen = names[encodedIndex];
			int posA = specimen.indexOf(8);
			String kTypeName = specimen.substring(0, posA);
			// retn starts as the owner and is overwritten by each type token parsed below; after
			// the loop it holds the last one, the return type.
			retn = owner = resolveClass(Long.parseLong(kTypeName, 36));
			posA++;
			int posB = specimen.indexOf(8, posA);
			String name = specimen.substring(posA, posB);
			posB++;
	
			// Counts the type tokens after the name. Each token, the last included, must end with
			// char 8, because the parse below cuts at the next separator. Example: two parameter
			// tokens plus a return token give three separators, nArgs 3, and an args array of 2.
			int posC = posB;
			int nArgs = -1;
			while (true) {
				nArgs++;
				posC++;
				posC = specimen.indexOf(8, posC);
				if (posC <= -1) {
					break;
				}
			}
			args = new Class<?>[nArgs - 1];
	
			int pos = posB;
			for (int idx = 0; idx < nArgs; idx++) {
				posC = specimen.indexOf(8, pos);
				String param = specimen.substring(pos, posC);
				retn = resolveClass(Long.parseLong(param, 36));
				// All tokens except the last are parameter types.
				if (idx < nArgs - 1) {
					args[idx] = retn;
				}
				pos = posC + 1;
			}
	
			// The first pass walks declared methods from the owner up the superclass chain; an
			// exact match on name, return type and parameter types is cached and returned.
			Class<?> current = owner;
			while (true) {
				Method specimen2 = findDeclaredMethod(current, name, retn, nArgs - 1, args);
				if (specimen2 != null) {
					cache[encodedIndex] = specimen2;
					return specimen2;
				}
				if (current.getName().equals("java.lang.Object")) {
					break;
				}
				current = current.getSuperclass();
				// An owner with no superclass, such as an interface, resolves a fixed token and
				// ends the first pass.
				if (current == null) {
					resolveClass(212464915298409l);
					break;
				}
			}
	
			// The second pass checks the interfaces of each class in the same chain, recursively
			// through their superinterfaces.
			Class<?> current2 = owner;
			while (true) {
				Class<?>[] interfaces = current2.getInterfaces();
				if (interfaces != null) {
	
					for (int idx = 0; idx < interfaces.length; idx++) {
						Method specimen3 = findMethod(interfaces[idx], name, retn, nArgs - 1,
								args);
						if (specimen3 != null) {
							cache[encodedIndex] = specimen3;
							return specimen3;
						}
					}
				}
	
				if (current2.getName().equals("java.lang.Object")) {
					break;
				}
				current2 = current2.getSuperclass();
				if (current2 == null) {
					current2 = resolveClass(212464915298409l);
				}
	
			}
	
			// Message format: owner, return type, name, then the parameter types comma-separated
			// in parentheses.
			StringBuffer buf = new StringBuffer();
			buf.append("NoSuchMethodException in ");
			buf.append(owner.getName()).append(' ');
			buf.append(retn.getName()).append(' ').append(name);
			buf.append('(');
			for (int idx = 0; idx < nArgs - 1; idx++) {
				buf.append(args[idx].getName());
				if (idx + 1 < nArgs - 1) {
					buf.append(", ");
				}
			}
			buf.append(')');
	
			throw new RuntimeException(buf.toString());
		}
		return (Method) cachedItem;
	}
	
	/**
	 * Returns the declared field of type or, failing that, the first match found depth-first in
	 * its interfaces.
	 */
	private static Field findField(Class<?> type, String name, Class<?> fieldType) {
	
		Field rslt = findDeclaredField(type, name, fieldType);
		if (rslt != null) {
			return rslt;
		}
		Class<?>[] interfaces = type.getInterfaces();
		if (interfaces != null) {
			for (int i = 0; i < interfaces.length; i++) {
				rslt = findField(interfaces[i], name, fieldType);
				if (rslt != null) {
					return rslt;
				}
			}
		}
		return null;
	}

	/**
	 * Matches by name and identical Class objects for the return type and each parameter, so a
	 * subtype or boxed type does not match; the first hit in getDeclaredMethods order wins.
	 */
	private static Method findDeclaredMethod(Class<?> type, String name,
			Class<?> returnType, int nArgs, Class<?>[] argTypes) {
	
		for (Method specimen : type.getDeclaredMethods()) {
			if (specimen.getName().equals(name) && specimen.getReturnType() == returnType) {
				Class<?>[] params = specimen.getParameterTypes();
				if (params.length == nArgs) {
					boolean matches = true;
					int i = 0;
					while (i < nArgs) {
						if (params[i] == argTypes[i]) {
							i++;
						} else {
							matches = false;
							break;
						}
	
					}
	
					if (matches) {
	
						return specimen;
					}
				}
			}
		}


		return null;
	}

	/**
	 * Loads the decoded name with Class.forName once and caches the Class; a slot already holding
	 * a Class is returned as is.
	 */
	private static Class<?> resolveClass(long token) {
		int encodedIndex = decodeEntry(token);
		Object cachedItem = cache[encodedIndex];
		Class<?> rslt;
		try {
			if (cachedItem instanceof String) {
				rslt = Class.forName(names[encodedIndex]);
				cache[encodedIndex] = rslt;
				return rslt;
			}
		} catch (Exception exp) {
			// Load failures become a RuntimeException carrying only the exception text.
			throw new RuntimeException(exp.toString());
		}
		rslt = (Class<?>) cachedItem;
		return rslt;
	}

	/**
	 * Parallel arrays indexed by the slot from decodeEntry. cache holds an encoded String until
	 * resolution, then the Class, Field or Method; names holds the decoded text.
	 */
	private static final Object cache[] = new Object[5];
	private static final String names[] = new String[5];

	static {

		cache[0] = "";
		// Slot 1 is pre-resolved to the primitive int type, which Class.forName cannot load, so
		// resolveClass returns it directly and decodeEntry skips it.
		cache[1] = int.class;
		names[1] = "java/lang/Integer";
		cache[2] = "";
		cache[3] = "";
		cache[4] = "";
	}

	private static CallSite bootstrap(final MethodHandles.Lookup lookup,
			final String name, final MethodType type) {
		
		// Each call site gets its own MutableCallSite so it can be relinked independently.
		MutableCallSite callSite = new MutableCallSite(type);
		try {
			MethodHandle target = invokeHandle();
			// The target collects all call arguments into one Object[] and has lookup, site, name
			// and type bound in front, matching invokeCallSite's parameters. It is then cast to
			// the site's type.
			target = target.asCollector(Object[].class, type.parameterCount());
			target = MethodHandles.insertArguments(target, 0, lookup, callSite, name, type);
			target = MethodHandles.explicitCastArguments(target, type);
			callSite.setTarget(target);
		} catch (Exception exp) {
			StringBuilder bld = new StringBuilder();
			bld.append("").
			append(" : ").append(name).append(" : ").append(type.toString());
			// On a linking failure the message carries the name and type, with the cause attached.
			throw new RuntimeException(bld.toString(), exp);
		}
		return callSite;
	}

	private static MethodHandle bootstrapHandle() {

		// Slot 1 of cells caches the bootstrap handle; a lookup failure is stored as a
		// LinkageError, so each later call rethrows it from get instead of retrying.
		CallLinkage cell = CallLinkage.cells.get(1);
		if (cell == null) {
			try {
				MethodHandles.Lookup l = MethodHandles.lookup();
				MethodHandle mh = l.findStatic(Point2D.class, "", bootstrapType());
				cell = CallLinkage.keep(1, mh, null);
			} catch (ReflectiveOperationException exp) {
				cell = CallLinkage.keep(1, null, CallLinkage.failure(exp));
			} catch (LinkageError exp) {
				cell = CallLinkage.keep(1, null, exp);
			}
		}
		return (MethodHandle) cell.get();
	}

	private static MethodHandle invokeHandle() {

		// Same caching as bootstrapHandle, in slot 2, for the invokeCallSite handle.
		CallLinkage cell = CallLinkage.cells.get(2);
		if (cell == null) {
			try {
				MethodHandles.Lookup l = MethodHandles.lookup();
				MethodHandle mh = l.findStatic(Point2D.class, "", invokeType());
				cell = CallLinkage.keep(2, mh, null);
			} catch (ReflectiveOperationException exp) {
				cell = CallLinkage.keep(2, null, CallLinkage.failure(exp));
			} catch (LinkageError exp) {
				cell = CallLinkage.keep(2, null, exp);
			}
		}
		return (MethodHandle) cell.get();
	}

	// Links the call site lazily on first use and returns the format string it yields.
	private static String formatString(final int index, final long t) {

		// Slot 0 holds the linked call site. bootstrap is invoked through site with the lookup,
		// name and formatType, and a LinkageError is cached in place of the site.
		CallLinkage cell = CallLinkage.cells.get(0);
		if (cell == null) {
			try {

				MethodHandle boot = bootstrapHandle();
				MethodHandles.Lookup l = MethodHandles.lookup();
				Object obj = CallLinkage.site(boot, l, "", formatType());
				cell = CallLinkage
						.keep(0, obj, null);
			} catch (LinkageError error) {
				cell = CallLinkage.keep(0, null, error);
			}
		}
		try {
			CallSite callSite = (CallSite) cell.get();
			// invokeExact needs the exact (int, long) to String type, which site already verified
			// against the target.
			return (String) callSite.getTarget().invokeExact(index, t);
		} catch (Throwable problem) {
			// Any failure, including a cached LinkageError from get, propagates unchanged through
			// pass.
			throw CallLinkage.pass(problem);
		}
	}

	/**
	 * Holds either a linked value or the error from linking it; cells has one slot each for the
	 * format call site, the bootstrap handle and the invokeCallSite handle.
	 */
	private final static class CallLinkage {

		static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray<CallLinkage>(
				3);

		final Object value;
		final LinkageError error;

		CallLinkage(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		static CallLinkage keep(int linkIndex, Object mh, LinkageError error) {

			CallLinkage cell = new CallLinkage(mh, error);
			// compareAndSet keeps the first stored cell, so when two threads race, both return the
			// same winner rather than their own cell.
			cells.compareAndSet(linkIndex, null, cell);
			return cells.get(linkIndex);
		}

		Object get() {

			// A stored error is rethrown on every access.
			if (error != null) {
				throw error;
			}
			return value;
		}
		
		/**
		 * A LinkageError cause is returned as is. Otherwise the exception maps to a matching
		 * error, with later checks overriding earlier ones and IncompatibleClassChangeError as the
		 * fallback. Example: NoSuchFieldException becomes NoSuchFieldError, with the exception
		 * itself as cause when it had none.
		 */
		static LinkageError failure(ReflectiveOperationException exp) {
			if (exp.getCause() instanceof LinkageError) {
				return (LinkageError) exp.getCause();
			}
			LinkageError rslt = new IncompatibleClassChangeError(exp.getMessage());
			if (exp instanceof IllegalAccessException) {
				rslt = new IllegalAccessError(exp.getMessage());
			}
			if (exp instanceof NoSuchMethodException) {
				rslt = new NoSuchMethodError(exp.getMessage());
			}
			if (exp instanceof NoSuchFieldException) {
				rslt = new NoSuchFieldError(exp.getMessage());
			}
			rslt.initCause(exp.getCause() == null ? exp : exp.getCause());
			return rslt;
		}

		/**
		 * args are lookup, name and type in that order, so args[2] is the expected MethodType; a
		 * result that is not a CallSite, or whose target type differs, is rejected.
		 */
		static Object site(MethodHandle target, Object... args) {

			try {

				Object rslt = target.invokeWithArguments(args);
				if (!(rslt instanceof CallSite)) {
					throw new ClassCastException();
				}

				CallSite callSite = (CallSite) rslt;
				if (!callSite.getTarget().type().equals(args[2])) {
					throw new WrongMethodTypeException();
				}
				return rslt;
			} catch (Error exp) {
				throw exp;
			} catch (Throwable exp) {
				throw new BootstrapMethodError(exp);
			}

		}

		@SuppressWarnings("unused")
		static Object constant(MethodHandle target, Object... args) {

			try {

				if (target.type().parameterCount() < 2
						|| target.type().parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}
				MethodHandle mh = MethodHandles.identity((Class<?>) args[2]);
				return mh.invoke(target.invokeWithArguments(args));

			} catch (Error exp) {
				throw exp;
			} catch (Throwable exp) {
				throw new BootstrapMethodError(exp);
			}

		}

		/**
		 * Same unchecked-cast idiom as rethrow.
		 */
		@SuppressWarnings("unchecked")
		static <T extends Throwable> RuntimeException pass(Throwable error) throws T {


			throw (T) error;
		}

	}
	
	
}
