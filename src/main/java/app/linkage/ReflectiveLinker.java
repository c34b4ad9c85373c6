/*
 * Holds the mode, length, flags, tag and buffer for an upload; static setters fill them and return
 * the value given, and run() logs a trace line and passes them with the context to
 * MathUtil2.getInstance().upload. The rest links members by packed long keys. decodeEntry turns a
 * key's slot into readable spec text in names. resolveClass, resolveField and resolveMethod turn
 * that text into reflective objects and replace the String placeholder in cache with them.
 * bootstrap and bootstrapInvoke turn the result into a MutableCallSite target, and CallLinkage
 * keeps the handles and call site built along the way.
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
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicReferenceArray;

class ReflectiveLinker {
	/**
	 * The two arrays are indexed alike by the slot in a key's top bits: a String in cache marks a
	 * slot not yet resolved, and names holds that slot's decoded spec text.
	 */
	private static final Object[] cache = new Object[5];
	private static final String[] names = new String[5];
	static {
		// Both tables must be filled before any key is resolved, because resolution reads cache to
		// decide whether a slot is still a placeholder.
		initTables();
	}
	final GlTexture context;
	private int mode;
	private int length;
	private int flags;
	private int tag;
	private ByteBuffer buffer;

	private ReflectiveLinker(GlTexture n) {
		context = n;
	}

	/**
	 * The marker argument is ignored; only the context is kept.
	 */
	ReflectiveLinker(GlTexture n, Marker3 marker) {
		this(n);
	}

	/**
	 * The spec holds three parts split by '\b': the declaring class key in base 36, the field
	 * name, and the field type key in base 36. Each class up the superclass chain is checked for a
	 * declared field, then its interfaces recursively, and the first match with that exact name
	 * and type is cached.
	 */
	private static Field resolveField(long key) {
		int index = decodeEntry(key);
		Object cached = cache[index];
		if (cached instanceof String) {
			String spec = names[index];
			int sep = spec.indexOf('\b');
			// Radix 36 uses digits 0-9 then a-z, so "z" parses to 35 and "10" to 36.
			Class declaring = resolveClass(Long.parseLong(spec.substring(0, sep), 36));
			sep += 1;
			int sep2 = spec.indexOf('\b', sep);
			String name = spec.substring(sep, sep2);
			sep2 += 1;
			Class fieldType = resolveClass(Long.parseLong(spec.substring(sep2), 36));
			Class current = declaring;
			while (true) {
				Field found = findDeclaredField(current, name, fieldType);
				if (found != null) {
					cache[index] = found;
					return found;
				}
				Class[] interfaces = current.getInterfaces();
				if (interfaces != null) {
					for (int i = 0; i < interfaces.length; i += 1) {
						Field interfaceFound = findField(interfaces[i], name, fieldType);
						if (interfaceFound != null) {
							cache[index] = interfaceFound;
							return interfaceFound;
						}
					}
				}
				// The walk ends only after java.lang.Object itself has been checked, so a field on
				// Object can still be found.
				if (current.getName().equals("java.lang.Object")) {
					break;
				}
				current = current.getSuperclass();
				// A null superclass is replaced with the class resolved from a fixed key so the
				// walk can go on.
				if (current == null) {
					current = resolveClass(266264428585421L);
				}
			}
			StringBuffer buffer = new StringBuffer();
			buffer.append("NoSuchFieldException in ").append(declaring.getName()).append(' ').append(fieldType.getName()).append(' ').append(name);
			throw new RuntimeException(buffer.toString());
		}
		return (Field) cached;
	}

	/**
	 * Any failure from Class.forName becomes a RuntimeException that carries only the message
	 * text. A slot that already holds a Class is returned without any lookup.
	 */
	private static Class resolveClass(long key) {
		Class result = null;
		int index = decodeEntry(key);
		Object cached = cache[index];
		try {
			if (cached instanceof String) {
				result = Class.forName(names[index]);
				cache[index] = result;
				return result;
			}
		} catch (Exception ex) {
			throw new RuntimeException(ex.toString());
		}
		result = (Class) cached;
		return result;
	}

	/**
	 * Slot 1 is given int.class directly, so it resolves to a Class without any call to
	 * Class.forName.
	 */
	private static void initTables() {
		cache[0] = "";
		cache[1] = int.class;
		names[1] = "java/lang/Integer";
		cache[2] = "";
		cache[3] = "";
		cache[4] = "";
	}

	/**
	 * Only the class's own declared methods and then its interfaces, depth first, are searched;
	 * superclasses are left to the caller.
	 */
	private static Method findMethod(Class declaring, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
		Method method = findDeclaredMethod(declaring, name, returnType, parameterCount, parameterTypes);
		if (method != null) {
			return method;
		}
		Class[] interfaces = declaring.getInterfaces();
		if (interfaces != null) {
			for (int i = 0; i < interfaces.length; i += 1) {
				Method interfaceMethod = findMethod(interfaces[i], name, returnType, parameterCount, parameterTypes);
				if (interfaceMethod != null) {
					return interfaceMethod;
				}
			}
		}
		return null;
	}

	private static Field findField(Class declaring, String name, Class fieldType) {
		Field field = findDeclaredField(declaring, name, fieldType);
		if (field != null) {
			return field;
		}
		Class[] interfaces = declaring.getInterfaces();
		if (interfaces != null) {
			for (int i = 0; i < interfaces.length; i += 1) {
				Field interfaceField = findField(interfaces[i], name, fieldType);
				if (interfaceField != null) {
					return interfaceField;
				}
			}
		}
		return null;
	}

	/**
	 * The setters return the value they store so a call can sit inside a larger expression.
	 */
	static int setMode(ReflectiveLinker instance, int value) {
		instance.mode = value;
		return value;
	}

	static int setFlags(ReflectiveLinker instance, int value) {
		instance.flags = value;
		return value;
	}

	static int setTag(ReflectiveLinker instance, int value) {
		instance.tag = value;
		return value;
	}

	/**
	 * After the declaring key and name, the spec lists one base-36 type key per parameter and then
	 * the return type key, each ending in '\b'. For "k\bname\bp1\bp2\bret\b" three separators
	 * follow the name, so sep3 is 3, parameterTypes is 2, and resolved ends as the ret class.
	 */
	private static Method resolveMethod(long key) {
		int index = decodeEntry(key);
		Object cached = cache[index];
		if (cached instanceof String) {
			String spec = names[index];
			int sep = spec.indexOf('\b');
			Class declaring = resolveClass(Long.parseLong(spec.substring(0, sep), 36));
			sep += 1;
			int sep2 = spec.indexOf('\b', sep);
			String name = spec.substring(sep, sep2);
			int sep3 = -1;
			int p = sep2;
			do {
				sep3 += 1;
				p += 1;
			} while ((p = spec.indexOf('\b', p)) > -1);
			int parameterTypes = sep3 - 1;
			Class[] parameterTypeArray = new Class[parameterTypes];
			Class resolved = null;
			int start = sep2 + 1;
			// Every key is resolved in order; only the first parameterTypes go into the array, and
			// the last one left in resolved is the return type.
			for (int i = 0; i < sep3; i += 1) {
				int end = spec.indexOf('\b', start);
				resolved = resolveClass(Long.parseLong(spec.substring(start, end), 36));
				if (i < parameterTypes) {
					parameterTypeArray[i] = resolved;
				}
				start = end + 1;
			}
			Class current = declaring;
			// The first pass checks only declared methods up the superclass chain; when a
			// superclass is null it resolves the fixed-key class and ends the pass.
			while (true) {
				Method found = findDeclaredMethod(current, name, resolved, parameterTypes, parameterTypeArray);
				if (found != null) {
					cache[index] = found;
					return found;
				}
				if (current.getName().equals("java.lang.Object")) {
					break;
				}
				current = current.getSuperclass();
				if (current == null) {
					resolveClass(266264428585421L);
					break;
				}
			}
			// The second pass walks the same chain again, this time searching each class's
			// interfaces.
			Class current2 = declaring;
			while (true) {
				Class[] interfaces = current2.getInterfaces();
				if (interfaces != null) {
					for (int i = 0; i < interfaces.length; i += 1) {
						Method interfaceFound = findMethod(interfaces[i], name, resolved, parameterTypes, parameterTypeArray);
						if (interfaceFound != null) {
							cache[index] = interfaceFound;
							return interfaceFound;
						}
					}
				}
				if (current2.getName().equals("java.lang.Object")) {
					break;
				}
				current2 = current2.getSuperclass();
				if (current2 == null) {
					current2 = resolveClass(266264428585421L);
				}
			}
			StringBuffer buffer = new StringBuffer();
			buffer.append("NoSuchMethodException in ").append(declaring.getName()).append(' ').append(resolved.getName()).append(' ').append(name).append('(');
			int i = 0;
			while (i < parameterTypes) {
				buffer.append(parameterTypeArray[i].getName());
				i += 1;
				if (i < parameterTypes) {
					buffer.append(", ");
				}
			}
			buffer.append(')');
			throw new RuntimeException(buffer.toString());
		}
		return (Method) cached;
	}

	public int run() {
		// The trace is the decoded text followed by the context's name; the fields are 0 or null
		// for any setter not called.
		ErrorLog.trace(invokeDecode(818, 301749767872979L) + GlTexture.getNameOf(context));
		return MathUtil2.getInstance().upload(context, mode, length, flags, tag, buffer);
	}

	/**
	 * The first char of the call-site name picks the member kind. Codes 69, 248, 250 and 90 pick
	 * an instance getter, instance setter, static getter or static setter for a field. 'Ö' and 'ö'
	 * pick a virtual or static method, and any other char picks findSpecial with the declaring
	 * class as the caller.
	 */
	private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite unused, String s, MethodType mt, long key) {
		char kind = s.charAt(0);
		Field field = null;
		Method method = null;
		try {
			MethodHandle resolved;
			if (kind == 69 || kind == 248 || kind == 250 || kind == 90) {
				field = resolveField(key);
				Class declaring = field.getDeclaringClass();
				String name = field.getName();
				Class fieldType = field.getType();
				if (kind == 69) {
					resolved = lookup.findGetter(declaring, name, fieldType);
				} else if (kind == 248) {
					resolved = lookup.findSetter(declaring, name, fieldType);
				} else if (kind == 250) {
					resolved = lookup.findStaticGetter(declaring, name, fieldType);
				} else {
					resolved = lookup.findStaticSetter(declaring, name, fieldType);
				}
			} else {
				method = resolveMethod(key);
				Class declaring = method.getDeclaringClass();
				String name = method.getName();
				MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
				if (kind == 'Ö') {
					resolved = lookup.findVirtual(declaring, name, methodType);
				} else if (kind == 'ö') {
					resolved = lookup.findStatic(declaring, name, methodType);
				} else {
					resolved = lookup.findSpecial(declaring, name, methodType, declaring);
				}
			}
			// An unused long is added at the last position so the handle also takes the key that
			// the call site passes last. For a site type (Object,int,long)void, a setter typed
			// (Object,int)void becomes (Object,int,long)void.
			return MethodHandles.dropArguments(resolved, mt.parameterCount() - 1, long.class);
		} catch (Exception ex) {
			StringBuilder builder = new StringBuilder();
			builder.append(ex.getClass().getName())
					.append(" : ")
					.append(field != null ? field.toString() : method != null ? method.toString() : " null ")
					.append(" : ")
					.append(ex.toString());
			throw new RuntimeException(builder.toString());
		}
	}

	/**
	 * The key is taken from the last argument. The site is retargeted so later calls go straight
	 * to the resolved member, and this first call is then run by spreading args.
	 */
	private static Object bootstrapInvoke(MethodHandles.Lookup lookup, MutableCallSite site, String s, MethodType mt, Object[] args) {
		try {
			MethodHandle resolved = resolveHandle(lookup, site, s, mt, (Long) args[args.length - 1]);
			site.setTarget(MethodHandles.explicitCastArguments(resolved, mt));
			return resolved.asSpreader(Object[].class, args.length).invoke(args);
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	/**
	 * The site starts on the invoker handle with lookup, site, name and type bound in front, and
	 * each call's arguments are gathered into one Object[]; that signature matches
	 * bootstrapInvoke.
	 */
	private static CallSite bootstrap(MethodHandles.Lookup lookup, String key, MethodType mt) {
		MutableCallSite callSite = new MutableCallSite(mt);
		try {
			MethodHandle handle = invokerHandle();
			MethodHandle collected = handle.asCollector(Object[].class, mt.parameterCount());
			MethodHandle inserted = MethodHandles.insertArguments(collected, 0, lookup, callSite, key, mt);
			callSite.setTarget(MethodHandles.explicitCastArguments(inserted, mt));
			return callSite;
		} catch (Exception ex) {
			throw new RuntimeException("" + " : " + key + " : " + mt.toString(), ex);
		}
	}

	// Decodes the encoded name stored in the slot addressed by the key and caches it in names.
	private static int decodeEntry(long key) {
		// The slot comes from the top 18 bits; a slot whose names entry is already set is returned
		// at once, so each slot is decoded at most once.
		int slot = (int) (key >>> 46);
		if (names[slot] != null) {
			return slot;
		}
		Object payload = cache[slot];
		// A slot that already holds a resolved object has no text to decode.
		if (!(payload instanceof String)) {
			return slot;
		}
		// Bits 42 to 47 select an offset from the fixed table below; index 63 has no case and
		// keeps the default of 1.
		int managerIndex = (int) ((key >>> 42) & 63L);
		int managerOffset = 1;
		switch (managerIndex) {
			case 0:
				managerOffset = 36;
				break;
			case 1:
				managerOffset = 28;
				break;
			case 2:
				managerOffset = 14;
				break;
			case 3:
				managerOffset = 63;
				break;
			case 4:
				managerOffset = 30;
				break;
			case 5:
				managerOffset = 51;
				break;
			case 6:
				managerOffset = 50;
				break;
			case 7:
				managerOffset = 4;
				break;
			case 8:
				managerOffset = 22;
				break;
			case 9:
				managerOffset = 33;
				break;
			case 10:
				managerOffset = 24;
				break;
			case 11:
				managerOffset = 45;
				break;
			case 12:
				managerOffset = 48;
				break;
			case 13:
				managerOffset = 34;
				break;
			case 14:
				managerOffset = 31;
				break;
			case 15:
				managerOffset = 12;
				break;
			case 16:
				managerOffset = 41;
				break;
			case 17:
				managerOffset = 13;
				break;
			case 18:
				managerOffset = 6;
				break;
			case 19:
				managerOffset = 2;
				break;
			case 20:
				managerOffset = 8;
				break;
			case 21:
				managerOffset = 61;
				break;
			case 22:
				managerOffset = 32;
				break;
			case 23:
				managerOffset = 16;
				break;
			case 24:
				managerOffset = 62;
				break;
			case 25:
				managerOffset = 27;
				break;
			case 26:
				managerOffset = 40;
				break;
			case 27:
				managerOffset = 26;
				break;
			case 28:
				managerOffset = 21;
				break;
			case 29:
				managerOffset = 18;
				break;
			case 30:
				managerOffset = 10;
				break;
			case 31:
				managerOffset = 35;
				break;
			case 32:
				managerOffset = 56;
				break;
			case 33:
				managerOffset = 20;
				break;
			case 34:
				managerOffset = 52;
				break;
			case 35:
				managerOffset = 23;
				break;
			case 36:
				managerOffset = 54;
				break;
			case 37:
				managerOffset = 39;
				break;
			case 38:
				managerOffset = 17;
				break;
			case 39:
				managerOffset = 3;
				break;
			case 40:
				managerOffset = 43;
				break;
			case 41:
				managerOffset = 38;
				break;
			case 42:
				managerOffset = 49;
				break;
			case 43:
				managerOffset = 58;
				break;
			case 44:
				managerOffset = 5;
				break;
			case 45:
				managerOffset = 44;
				break;
			case 46:
				managerOffset = 11;
				break;
			case 47:
				managerOffset = 60;
				break;
			case 48:
				managerOffset = 19;
				break;
			case 49:
				managerOffset = 25;
				break;
			case 50:
				managerOffset = 37;
				break;
			case 51:
				managerOffset = 47;
				break;
			case 52:
				managerOffset = 0;
				break;
			case 53:
				managerOffset = 55;
				break;
			case 54:
				managerOffset = 59;
				break;
			case 55:
				managerOffset = 15;
				break;
			case 56:
				managerOffset = 46;
				break;
			case 57:
				managerOffset = 42;
				break;
			case 58:
				managerOffset = 29;
				break;
			case 59:
				managerOffset = 7;
				break;
			case 60:
				managerOffset = 57;
				break;
			case 61:
				managerOffset = 53;
				break;
			case 62:
				managerOffset = 9;
				break;
		}
		int[] pattern = new int[6];
		for (int i = 0; i < 6; i += 1) {
			// The low 42 bits form six 7-bit groups, read from the highest down. Each group minus
			// the offset, wrapped into 0..127, gives one entry of a pattern that repeats every six
			// chars; a group of 5 with offset 36 gives 5 - 36 + 128 = 97.
			int v = (int) ((key >>> (7 * (5 - i))) & 127L);
			int d = v - managerOffset;
			if (d < 0) {
				d += 128;
			}
			pattern[i] = d;
		}
		char[] encoded = ((String) payload).toCharArray();
		for (int i = 0; i < encoded.length; i += 1) {
			int delta = pattern[i % pattern.length];
			// A zero entry stops decoding, and every char from that point on stays as stored.
			if (delta == 0) {
				break;
			}
			encoded[i] ^= delta;
		}
		names[slot] = new String(encoded);
		return slot;
	}

	static ByteBuffer setBuffer(ReflectiveLinker instance, ByteBuffer value) {
		instance.buffer = value;
		return value;
	}

	/**
	 * Only fields declared on this class, of any visibility, are checked, and the type must be the
	 * identical Class object.
	 */
	private static Field findDeclaredField(Class declaring, String name, Class fieldType) {
		Field[] fields = declaring.getDeclaredFields();
		for (Field field : fields) {
			if (field.getName().equals(name) && field.getType() == fieldType) {
				return field;
			}
		}
		return null;
	}

	static int setLength(ReflectiveLinker instance, int value) {
		instance.length = value;
		return value;
	}

	/**
	 * The return type and every parameter type must be the identical Class objects, and the first
	 * match in getDeclaredMethods order is returned.
	 */
	private static Method findDeclaredMethod(Class declaring, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
		Method[] methods = declaring.getDeclaredMethods();
		for (Method method : methods) {
			if (!method.getName().equals(name) || method.getReturnType() != returnType) {
				continue;
			}
			Class[] methodParameterTypes = method.getParameterTypes();
			if (methodParameterTypes.length != parameterCount) {
				continue;
			}
			boolean matched = true;
			for (int i = 0; i < parameterCount; i += 1) {
				if (methodParameterTypes[i] != parameterTypes[i]) {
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

	/**
	 * The cast to T is erased, so a checked Throwable passes through without being wrapped; the
	 * method never returns, and its return type only lets callers write throw.
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
		throw (T) t;
	}

	/**
	 * The call site is built once and kept in cell 0; a LinkageError from building it is kept too
	 * and thrown again on every later call. invokeExact needs the (int,long)String type that
	 * decodeType supplies.
	 */
	private static String invokeDecode(int value, long selector) {
		CallLinkage linkage = CallLinkage.cells.get(0);
		if (linkage == null) {
			try {
				linkage = CallLinkage.keep(0, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
			} catch (LinkageError failure) {
				linkage = CallLinkage.keep(0, null, failure);
			}
		}
		try {
			return (String) ((CallSite) linkage.get()).getTarget().invokeExact(value, selector);
		} catch (Throwable throwable) {
			throw CallLinkage.pass(throwable);
		}
	}

	private static MethodHandle bootstrapHandle() {
		CallLinkage linkage = CallLinkage.cells.get(1);
		if (linkage == null) {
			try {
				// A ReflectiveOperationException is first turned into a LinkageError so that the
				// cell can keep it.
				linkage = CallLinkage.keep(1, MethodHandles.lookup().findStatic(ReflectiveLinker.class, "", bootstrapType()), null);
			} catch (ReflectiveOperationException failure) {
				linkage = CallLinkage.keep(1, null, CallLinkage.failure(failure));
			} catch (LinkageError failure) {
				linkage = CallLinkage.keep(1, null, failure);
			}
		}
		return (MethodHandle) linkage.get();
	}

	private static MethodType bootstrapType() {
		Class<?> first = MethodHandles.Lookup.class;
		return MethodType.methodType(CallSite.class, new Class<?>[] { first, String.class, MethodType.class });
	}

	private static MethodType decodeType() {
		return MethodType.methodType(String.class, new Class<?>[] { int.class, long.class });
	}

	private static MethodHandle invokerHandle() {
		CallLinkage linkage = CallLinkage.cells.get(2);
		if (linkage == null) {
			try {
				// This cell holds the static method bootstrap binds as its invoker; it uses
				// invokerType's signature.
				linkage = CallLinkage.keep(2, MethodHandles.lookup().findStatic(ReflectiveLinker.class, "", invokerType()), null);
			} catch (ReflectiveOperationException failure) {
				linkage = CallLinkage.keep(2, null, CallLinkage.failure(failure));
			} catch (LinkageError failure) {
				linkage = CallLinkage.keep(2, null, failure);
			}
		}
		return (MethodHandle) linkage.get();
	}

	private static MethodType invokerType() {
		return MethodType.methodType(Object.class, new Class<?>[] { MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class });
	}

	/**
	 * Three cells hold the decode call site (0), the bootstrap handle (1) and the invoker handle
	 * (2), each as a value or as the LinkageError met while building it.
	 */
	private static final class CallLinkage {
		static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray<CallLinkage>(3);
		final Object value;
		final LinkageError error;

		CallLinkage(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		/**
		 * With compareAndSet the first stored entry wins when threads race, and every caller gets
		 * back that stored entry, even if its own entry was thrown away.
		 */
		static CallLinkage keep(int index, Object value, LinkageError error) {
			cells.compareAndSet(index, null, new CallLinkage(value, error));
			return cells.get(index);
		}

		Object get() {
			if (error != null) {
				throw error;
			}
			return value;
		}

		/**
		 * The result must be a CallSite whose target type equals args[2], the requested
		 * MethodType. Errors pass through as they are, and any other Throwable is wrapped in
		 * BootstrapMethodError.
		 */
		static Object site(MethodHandle bootstrap, Object... args) {
			try {
				Object result = bootstrap.invokeWithArguments(args);
				if (!(result instanceof CallSite)) {
					throw new ClassCastException();
				}
				if (!((CallSite) result).getTarget().type().equals(args[2])) {
					throw new WrongMethodTypeException();
				}
				return result;
			} catch (Error error) {
				throw error;
			} catch (Throwable cause) {
				throw new BootstrapMethodError(cause);
			}
		}

		/**
		 * The bootstrap must take at least two parameters with a Lookup first. Its result is
		 * passed through an identity handle typed by the class in args[2], so a value of the wrong
		 * type fails there and is wrapped.
		 */
		static Object constant(MethodHandle bootstrap, Object... args) {
			try {
				if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}
				Object result = bootstrap.invokeWithArguments(args);
				return MethodHandles.identity((Class<?>) args[2]).invoke(result);
			} catch (Error error) {
				throw error;
			} catch (Throwable cause) {
				throw new BootstrapMethodError(cause);
			}
		}

		/**
		 * A LinkageError cause is returned as it is. Otherwise the later type checks override the
		 * earlier ones, so a NoSuchFieldException becomes NoSuchFieldError, and any type not
		 * listed becomes IncompatibleClassChangeError.
		 */
		static LinkageError failure(ReflectiveOperationException cause) {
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
			error.initCause(cause.getCause() == null ? cause : cause.getCause());
			return error;
		}

		/**
		 * Like rethrow, this throws the cause unchanged and only returns a type so callers can
		 * write throw.
		 */
		static <T extends Throwable> RuntimeException pass(Throwable cause) throws T {
			throw (T) cause;
		}
	}
}
