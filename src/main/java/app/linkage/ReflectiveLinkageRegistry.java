/*
 * Builds a status-panel follower whose label text comes from lazily bootstrapped call sites, and
 * supplies the reflective linking those call sites use. Each packed long key selects a slot in two
 * parallel static caches: decodeString fills in the decoded text, and resolveClass, resolveField
 * and resolveMethod replace the raw entry with a Class, Field or Method on first use. bootstrap
 * returns a MutableCallSite whose first call goes through linkAndInvoke, which turns the trailing
 * key argument into a method handle, installs it as the site's target and runs it once.
 * CallLinkage memoises the handles and call sites this class needs for itself, storing either the
 * value or the linkage error that creating it raised.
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

public class ReflectiveLinkageRegistry extends Follower<StatusPanel> {
	/**
	 * Each slot starts as a String (or an already-resolved Class) and is overwritten with the
	 * resolved Class, Field or Method; "still a String" is how the resolvers tell an unresolved
	 * slot.
	 */
	private static final Object[] resolvedCache = new Object[5];
	/**
	 * Parallel to resolvedCache; a non-null entry means that slot has been decoded and
	 * decodeString returns at once.
	 */
	private static final String[] decodedNames = new String[5];

	static {
		// Both arrays are declared above this block, so they exist before initCaches fills them.
		initCaches();
	}

	public ReflectiveLinkageRegistry(StatusPanel panel) {
		super(panel);
		// The label text is produced through linkString, and the label hangs off the panel's root
		// with a toggle listener; handlers are registered only after this label is added.
		add(new TextLabel6(this, linkString(4116, 299948050107321L), panel.getRoot()).setListener(new ToggleAction8(this, panel)));
		registerHandlers();
	}

	// Decodes the cached entry whose index sits in the key's top bits; the remaining bits select the XOR keys.
	private static int decodeString(long l) {
		// The top 18 bits are the slot index, so a key must carry 0 to 4 here or the array access
		// throws.
		int i = (int) (l >>> 46);
		if (decodedNames[i] != null) {
			return i;
		}
		Object obj = resolvedCache[i];
		// Non-String entries, such as the Class preloaded in slot 1, have nothing to decode and
		// are returned as they are.
		if (!(obj instanceof String)) {
			return i;
		}
		int k;
		// Bits 42 to 47 pick one offset k; e.g. selector 3 gives k = 6.
		switch ((int) ((l >>> 42) & 0x3F)) {
		case 0:
			k = 52;
			break;
		case 1:
			k = 63;
			break;
		case 2:
			k = 47;
			break;
		case 3:
			k = 6;
			break;
		case 4:
			k = 44;
			break;
		case 5:
			k = 31;
			break;
		case 6:
			k = 41;
			break;
		case 7:
			k = 12;
			break;
		case 8:
			k = 59;
			break;
		case 9:
			k = 46;
			break;
		case 10:
			k = 53;
			break;
		case 11:
			k = 7;
			break;
		case 12:
			k = 30;
			break;
		case 13:
			k = 42;
			break;
		case 14:
			k = 25;
			break;
		case 15:
			k = 48;
			break;
		case 16:
			k = 62;
			break;
		case 17:
			k = 34;
			break;
		case 18:
			k = 33;
			break;
		case 19:
			k = 16;
			break;
		case 20:
			k = 43;
			break;
		case 21:
			k = 0;
			break;
		case 22:
			k = 39;
			break;
		case 23:
			k = 36;
			break;
		case 24:
			k = 37;
			break;
		case 25:
			k = 58;
			break;
		case 26:
			k = 5;
			break;
		case 27:
			k = 32;
			break;
		case 28:
			k = 22;
			break;
		case 29:
			k = 1;
			break;
		case 30:
			k = 54;
			break;
		case 31:
			k = 23;
			break;
		case 32:
			k = 49;
			break;
		case 33:
			k = 27;
			break;
		case 34:
			k = 4;
			break;
		case 35:
			k = 35;
			break;
		case 36:
			k = 10;
			break;
		case 37:
			k = 18;
			break;
		case 38:
			k = 24;
			break;
		case 39:
			k = 28;
			break;
		case 40:
			k = 61;
			break;
		case 41:
			k = 50;
			break;
		case 42:
			k = 11;
			break;
		case 43:
			k = 51;
			break;
		case 44:
			k = 3;
			break;
		case 45:
			k = 13;
			break;
		case 46:
			k = 29;
			break;
		case 47:
			k = 17;
			break;
		case 48:
			k = 19;
			break;
		case 49:
			k = 14;
			break;
		case 50:
			k = 57;
			break;
		case 51:
			k = 8;
			break;
		case 52:
			k = 40;
			break;
		case 53:
			k = 55;
			break;
		case 54:
			k = 2;
			break;
		case 55:
			k = 60;
			break;
		case 56:
			k = 38;
			break;
		case 57:
			k = 15;
			break;
		case 58:
			k = 21;
			break;
		case 59:
			k = 56;
			break;
		case 60:
			k = 26;
			break;
		case 61:
			k = 20;
			break;
		case 62:
			k = 9;
			break;
		default:
			k = 45;
		}
		int[] keys = new int[6];
		for (int i4 = 0; i4 < 6; ++i4) {
			int key;
			// Six 7-bit fields, highest first, each minus k and wrapped into 0..127; with k = 6 a
			// field of 2 gives 2 - 6 = -4, then 124.
			if ((key = (int) (l >>> 7 * (5 - i4) & 0x7F) - k) < 0) {
				key += 128;
			}
			keys[i4] = key;
		}
		char[] chars = ((String) obj).toCharArray();
		for (int i5 = 0; i5 < chars.length; i5++) {
			// Keys repeat every six characters: character 7 reuses the first key.
			int key = keys[i5 % keys.length];
			// A zero key stops decoding, leaving that character and all later ones unchanged.
			if (key == 0) {
				break;
			}
			chars[i5] = (char) (chars[i5] ^ key);
		}
		decodedNames[i] = new String(chars);
		return i;
	}

	/**
	 * Slot 1 is filled with a Class and a decoded name, so decodeString and resolveClass return it
	 * directly; the other slots hold strings that are decoded lazily.
	 */
	private static void initCaches() {
		Object[] cache = resolvedCache;
		cache[0] = "";
		cache[1] = Integer.TYPE;
		ReflectiveLinkageRegistry.decodedNames[1] = "java/lang/Integer";
		cache[2] = "";
		cache[3] = "";
		cache[4] = "";
	}

	private static Method resolveMethod(long l) {
		int i = decodeString(l);
		Object obj = resolvedCache[i];
		if (obj instanceof String) {
			String descriptor = decodedNames[i];
			// Character code 8 separates fields: owner class key (base 36), member name, then one
			// base-36 class key per type, each ending in a separator.
			int j = descriptor.indexOf(8);
			Class<?> owner = ReflectiveLinkageRegistry.resolveClass(Long.parseLong(descriptor.substring(0, j), 36));
			int k = j + 1;
			j = descriptor.indexOf(8, k);
			String name = descriptor.substring(k, j);
			k = j + 1;
			// count ends as the number of separators after the name; for two parameters plus a
			// return type there are three, so count is 3.
			int count = -1;
			int i2 = j;
			do {
				++count;
				++i2;
			} while ((i2 = descriptor.indexOf(8, i2)) > -1);
			// The last type entry is the return type, so one fewer slot is kept for parameters.
			Class<?>[] parameterTypes = new Class[count - 1];
			Class<?> returnType = null;
			int i4 = k;
			for (int i5 = 0; i5 < count; ++i5) {
				j = descriptor.indexOf(8, i4);
				// Every entry passes through returnType, so after the loop it holds the last one,
				// the real return type.
				returnType = ReflectiveLinkageRegistry.resolveClass(Long.parseLong(descriptor.substring(i4, j), 36));
				if (i5 < parameterTypes.length) {
					parameterTypes[i5] = returnType;
				}
				i4 = j + 1;
			}
			// First pass walks the superclass chain, matching declared methods only, with exact
			// return and parameter types.
			Class<?> current = owner;
			while (true) {
				Method method = ReflectiveLinkageRegistry.findMethod(current, name, returnType, parameterTypes.length, parameterTypes);
				if (method != null) {
					resolvedCache[i] = method;
					return method;
				}
				if (current.getName().equals("java.lang.Object")) {
					break;
				}
				if ((current = current.getSuperclass()) == null) {
					ReflectiveLinkageRegistry.resolveClass(243700846477341L);
					break;
				}
			}
			// Second pass checks each class's interfaces, recursively through their
			// superinterfaces, from the owner up to Object.
			current = owner;
			while (true) {
				Class<?>[] interfaces;
				if ((interfaces = current.getInterfaces()) != null) {
					for (int index = 0; index < interfaces.length; ++index) {
						Method method = ReflectiveLinkageRegistry.findMethodInInterfaces(interfaces[index], name, returnType, parameterTypes.length, parameterTypes);
						if (method != null) {
							resolvedCache[i] = method;
							return method;
						}
					}
				}
				if (current.getName().equals("java.lang.Object")) {
					break;
				}
				if ((current = current.getSuperclass()) == null) {
					current = ReflectiveLinkageRegistry.resolveClass(243700846477341L);
				}
			}
			// Reached only when neither pass matched; the message lists the owner and the full
			// wanted signature.
			StringBuffer stringBuffer = new StringBuffer();
			stringBuffer.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(name).append('(');
			int i3 = 0;
			while (i3 < parameterTypes.length) {
				stringBuffer.append(parameterTypes[i3].getName());
				if (++i3 < parameterTypes.length) {
					stringBuffer.append(", ");
				}
			}
			stringBuffer.append(')');
			throw new RuntimeException(stringBuffer.toString());
		}
		return (Method) obj;
	}

	/**
	 * Looks only at methods declared on this exact class, of any access, and compares classes by
	 * identity, so a subtype never counts as a match; the first match in reflection order wins.
	 */
	private static Method findMethod(Class<?> owner, String name, Class<?> returnType, int count, Class<?>[] parameterTypes) {
		Method[] methods = owner.getDeclaredMethods();
		candidates: for (Method method : methods) {
			Class<?>[] declaredTypes;
			if (!method.getName().equals(name) || method.getReturnType() != returnType || (declaredTypes = method.getParameterTypes()).length != count) {
				continue;
			}
			for (int j = 0; j < count; ++j) {
				if (declaredTypes[j] != parameterTypes[j]) {
					continue candidates;
				}
			}
			return method;
		}
		return null;
	}

	/**
	 * Same idea for fields: name and exact type must both match, declared fields of this class
	 * only.
	 */
	private static Field findField(Class<?> owner, String name, Class<?> type) {
		Field[] fields = owner.getDeclaredFields();
		for (Field field : fields) {
			if (!(field.getName().equals(name) && field.getType() == type)) {
				continue;
			}
			return field;
		}
		return null;
	}

	/**
	 * Depth-first: the interface itself, then each superinterface in declaration order, returning
	 * the first hit.
	 */
	private static Method findMethodInInterfaces(Class<?> owner, String name, Class<?> returnType, int count, Class<?>[] parameterTypes) {
		Method method = ReflectiveLinkageRegistry.findMethod(owner, name, returnType, count, parameterTypes);
		if (method != null) {
			return method;
		}
		Class<?>[] interfaces = owner.getInterfaces();
		if (interfaces != null) {
			for (int j = 0; j < interfaces.length; ++j) {
				method = ReflectiveLinkageRegistry.findMethodInInterfaces(interfaces[j], name, returnType, count, parameterTypes);
				if (method == null) continue;
				return method;
			}
		}
		return null;
	}

	private static Field findFieldInInterfaces(Class<?> owner, String name, Class<?> type) {
		Field field = ReflectiveLinkageRegistry.findField(owner, name, type);
		if (field != null) {
			return field;
		}
		Class<?>[] interfaces = owner.getInterfaces();
		if (interfaces != null) {
			for (int j = 0; j < interfaces.length; ++j) {
				field = ReflectiveLinkageRegistry.findFieldInInterfaces(interfaces[j], name, type);
				if (field == null) continue;
				return field;
			}
		}
		return null;
	}

	// The first character of the name selects the kind of handle: field accessors or virtual/static/special calls.
	private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite mutableCallSite, String name, MethodType methodType, long l) {
		// An empty name fails here with StringIndexOutOfBoundsException, outside the try block
		// below, so it is not wrapped.
		char c = name.charAt(0);
		Field field = null;
		Method method = null;
		try {
			MethodHandle methodHandle;
			if (c == 'p' || c == 'f' || c == 'I' || c == 'S') {
				field = ReflectiveLinkageRegistry.resolveField(l);
				Class<?> owner = field.getDeclaringClass();
				String fieldName = field.getName();
				Class<?> type = field.getType();
				if (c == 'p') {
					methodHandle = lookup.findGetter(owner, fieldName, type);
				} else if (c == 'f') {
					methodHandle = lookup.findSetter(owner, fieldName, type);
				} else if (c == 'I') {
					methodHandle = lookup.findStaticGetter(owner, fieldName, type);
				} else {
					methodHandle = lookup.findStaticSetter(owner, fieldName, type);
				}
			} else {
				method = ReflectiveLinkageRegistry.resolveMethod(l);
				Class<?> owner = method.getDeclaringClass();
				String methodName = method.getName();
				MethodType handleType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
				if (c == '\u00cb') {
					methodHandle = lookup.findVirtual(owner, methodName, handleType);
				} else if (c == 'o') {
					methodHandle = lookup.findStatic(owner, methodName, handleType);
				} else {
					// Any other leading character gives a special (non-virtual) call, with the
					// owner itself as the special caller.
					methodHandle = lookup.findSpecial(owner, methodName, handleType, owner);
				}
			}
			// Adds an ignored long parameter in the last position, so the handle accepts the call
			// site's trailing key argument.
			return MethodHandles.dropArguments(methodHandle, methodType.parameterCount() - 1, Long.TYPE);
		} catch (Exception e) {
			StringBuilder stringBuilder = new StringBuilder();
			stringBuilder.append(e.getClass().getName()).append(" : ").append(field != null ? field.toString() : method != null ? method.toString() : " null ").append(" : ").append(e.toString());
			throw new RuntimeException(stringBuilder.toString());
		}
	}

	private static Object linkAndInvoke(MethodHandles.Lookup lookup, MutableCallSite mutableCallSite, String name, MethodType methodType, Object[] arguments) {
		try {
			// The last argument must be a boxed Long key; anything else fails the cast and is
			// rethrown unchanged.
			MethodHandle methodHandle = ReflectiveLinkageRegistry.resolveHandle(lookup, mutableCallSite, name, methodType, (Long) arguments[arguments.length - 1]);
			// Later calls through this site go straight to the resolved handle and skip this
			// method.
			mutableCallSite.setTarget(MethodHandles.explicitCastArguments(methodHandle, methodType));
			// This first call is still made here, spreading the whole argument array, key
			// included.
			return methodHandle.asSpreader(Object[].class, arguments.length).invoke(arguments);
		} catch (Throwable throwable) {
			throw ReflectiveLinkageRegistry.rethrow(throwable);
		}
	}

	private static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType methodType) {
		// The initial target binds lookup, site, name and type in front, and gathers all call
		// arguments into one Object[].
		MutableCallSite mutableCallSite = new MutableCallSite(methodType);
		try {
			MethodHandle methodHandle = ReflectiveLinkageRegistry.collectorHandle();
			mutableCallSite.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(methodHandle.asCollector(Object[].class, methodType.parameterCount()), 0, lookup, mutableCallSite, name, methodType), methodType));
		} catch (Exception e) {
			// Construction failures are wrapped with the call-site name and type; the cause is
			// kept.
			throw new RuntimeException("" + " : " + name + " : " + methodType.toString(), e);
		}
		return mutableCallSite;
	}

	private static Field resolveField(long l) {
		int i = ReflectiveLinkageRegistry.decodeString(l);
		Object obj = resolvedCache[i];
		if (obj instanceof String) {
			Field field;
			String descriptor = decodedNames[i];
			int j = descriptor.indexOf(8);
			Class<?> owner = ReflectiveLinkageRegistry.resolveClass(Long.parseLong(descriptor.substring(0, j), 36));
			int k = j + 1;
			j = descriptor.indexOf(8, k);
			String name = descriptor.substring(k, j);
			k = j + 1;
			Class<?> type = ReflectiveLinkageRegistry.resolveClass(Long.parseLong(descriptor.substring(k), 36));
			Class<?> current = owner;
			// At each class it tries declared fields, then interface fields, before moving to the
			// superclass.
			while ((field = ReflectiveLinkageRegistry.findField(current, name, type)) == null) {
				Class<?>[] interfaces = current.getInterfaces();
				if (interfaces != null) {
					for (int i2 = 0; i2 < interfaces.length; ++i2) {
						field = ReflectiveLinkageRegistry.findFieldInInterfaces(interfaces[i2], name, type);
						if (field == null) continue;
						resolvedCache[i] = field;
						return field;
					}
				}
				if (current.getName().equals("java.lang.Object")) {
					StringBuffer stringBuffer = new StringBuffer();
					stringBuffer.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(type.getName()).append(' ').append(name);
					throw new RuntimeException(stringBuffer.toString());
				}
				// A null superclass (interfaces, primitives) falls back to the class resolved from
				// a fixed key.
				if ((current = current.getSuperclass()) != null) continue;
				current = resolveClass(243700846477341L);
			}
			resolvedCache[i] = field;
			return field;
		}
		return (Field) obj;
	}

	private static Class<?> resolveClass(long l) {
		Class<?> type;
		int i = ReflectiveLinkageRegistry.decodeString(l);
		Object cached = resolvedCache[i];
		try {
			if (cached instanceof String) {
				// Loads by name with the default initialising lookup and caches the Class; slots
				// that already hold a Class skip this.
				type = Class.forName(decodedNames[i]);
				resolvedCache[i] = type;
				return type;
			}
		} catch (Exception e) {
			// Only the exception text is kept, not the exception itself.
			throw new RuntimeException(e.toString());
		}
		type = (Class<?>) cached;
		return type;
	}

	@Override
	public void registerHandlers() {
		// initialize runs before any handler is added, and the sampler tool goes in ahead of the
		// per-filter panels.
		initialize();
		add(new ColorSamplerTool(linkName(4117, 299948050107321L)), new Object[0]);
		// One settings panel per registered filter, each carrying its own deferred action for that
		// filter.
		for (ColorFilter filter : AppController2.instance.getRegistry().getAll()) {
			ColorSettingsPanel colorSettingsPanel = new ColorSettingsPanel(filter);
			colorSettingsPanel.addComponent(new DeferredAction(this, filter));
			add(colorSettingsPanel, new Object[0]);
		}
	}

	/**
	 * Throws any Throwable, checked ones included, without declaring it; the RuntimeException
	 * return type lets callers write "throw rethrow(t)".
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
		throw (T) throwable;
	}

	private static String linkString(int id, long key) {
		// Slot 0 holds this method's call site; it is created once and reused on later calls.
		CallLinkage site = CallLinkage.cells.get(0);
		if (site == null) {
			try {
				// site checks that the target type equals stringType, so the invokeExact below
				// with (int, long) matches it exactly.
				Object cell = CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), new String(), stringType());
				site = CallLinkage.keep(0, cell, null);
			} catch (LinkageError error) {
				// A failed bootstrap is stored too, so every later call rethrows the same error
				// from get.
				site = CallLinkage.keep(0, null, error);
			}
		}
		try {
			return (String) ((CallSite) site.get()).getTarget().invokeExact(id, key);
		} catch (Throwable fault) {
			throw CallLinkage.pass(fault);
		}
	}

	private static MethodHandle bootstrapHandle() {
		CallLinkage handle = CallLinkage.cells.get(1);
		if (handle == null) {
			try {
				// Looks up a static method of this class whose type is bootstrapType; a failure is
				// turned into a LinkageError and kept in slot 1.
				MethodHandle resolved = MethodHandles.lookup().findStatic(ReflectiveLinkageRegistry.class, new String(), bootstrapType());
				handle = CallLinkage.keep(1, resolved, null);
			} catch (ReflectiveOperationException missing) {
				handle = CallLinkage.keep(1, null, CallLinkage.failure(missing));
			} catch (LinkageError error) {
				handle = CallLinkage.keep(1, null, error);
			}
		}
		return (MethodHandle) handle.get();
	}

	private static MethodType bootstrapType() {
		// Same shape as bootstrap: (Lookup, String, MethodType) returning CallSite.
		Class<?>[] parameters = new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class };
		return MethodType.methodType(CallSite.class, parameters);
	}

	private static MethodType stringType() {
		// (int, long) returning String, the shape linkString and linkName invoke.
		Class<?>[] parameters = new Class<?>[] { Integer.TYPE, Long.TYPE };
		return MethodType.methodType(String.class, parameters);
	}

	private static MethodHandle collectorHandle() {
		CallLinkage collector = CallLinkage.cells.get(2);
		if (collector == null) {
			try {
				// Looks up a static method of this class typed as invokeType and memoises it in
				// slot 2.
				MethodHandle handle = MethodHandles.lookup().findStatic(ReflectiveLinkageRegistry.class, new String(), invokeType());
				collector = CallLinkage.keep(2, handle, null);
			} catch (ReflectiveOperationException missing) {
				collector = CallLinkage.keep(2, null, CallLinkage.failure(missing));
			} catch (LinkageError error) {
				collector = CallLinkage.keep(2, null, error);
			}
		}
		return (MethodHandle) collector.get();
	}

	private static MethodType invokeType() {
		// Same parameter list as linkAndInvoke, returning Object.
		Class<?>[] parameters = new Class<?>[] { MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class };
		return MethodType.methodType(Object.class, parameters);
	}

	private static String linkName(int id, long key) {
		// Uses slot 3, so this call site is separate from linkString's slot 0 one.
		CallLinkage site = CallLinkage.cells.get(3);
		if (site == null) {
			try {
				Object cell = CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), new String(), stringType());
				site = CallLinkage.keep(3, cell, null);
			} catch (LinkageError error) {
				site = CallLinkage.keep(3, null, error);
			}
		}
		try {
			return (String) ((CallSite) site.get()).getTarget().invokeExact(id, key);
		} catch (Throwable fault) {
			throw CallLinkage.pass(fault);
		}
	}

	private static final class CallLinkage {
		/**
		 * Slots: 0 and 3 the two string call sites, 1 the bootstrap handle, 2 the collector
		 * handle.
		 */
		static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray<>(4);
		final Object value;
		final LinkageError error;

		CallLinkage(Object bound, LinkageError failure) {
			this.value = bound;
			this.error = failure;
		}

		static CallLinkage keep(int slot, Object bound, LinkageError failure) {
			// Only the first record stored in a slot is kept; a thread that loses the race gets
			// the winner's record back.
			cells.compareAndSet(slot, null, new CallLinkage(bound, failure));
			return cells.get(slot);
		}

		Object get() {
			// A stored error is rethrown on every access, so a failed link stays failed.
			if (this.error != null) {
				throw this.error;
			}
			return this.value;
		}

		static Object site(MethodHandle creator, Object... bootstrapArgs) {
			try {
				Object result = creator.invokeWithArguments(bootstrapArgs);
				if (!(result instanceof CallSite)) {
					throw new ClassCastException();
				}
				// bootstrapArgs[2] is the expected MethodType; a site with any other target type
				// is rejected.
				if (!((CallSite) result).getTarget().type().equals(bootstrapArgs[2])) {
					throw new WrongMethodTypeException();
				}
				return result;
			} catch (Error error) {
				throw error;
			} catch (Throwable cause) {
				throw new BootstrapMethodError(cause);
			}
		}

		static Object constant(MethodHandle creator, Object... bootstrapArgs) {
			try {
				// Needs a creator with at least two parameters, the first a Lookup; the result
				// goes through an identity handle of the class in bootstrapArgs[2], which casts it
				// to that class.
				if (creator.type().parameterCount() < 2 || creator.type().parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}
				return MethodHandles.identity((Class<?>) bootstrapArgs[2]).invoke(creator.invokeWithArguments(bootstrapArgs));
			} catch (Error error) {
				throw error;
			} catch (Throwable cause) {
				throw new BootstrapMethodError(cause);
			}
		}

		static LinkageError failure(ReflectiveOperationException missing) {
			// A LinkageError cause is returned as it is, without translation.
			if (missing.getCause() instanceof LinkageError) {
				return (LinkageError) missing.getCause();
			}
			// Checks run in order and a later match replaces an earlier one; anything unmatched
			// stays IncompatibleClassChangeError.
			LinkageError translated = new IncompatibleClassChangeError(missing.getMessage());
			if (missing instanceof IllegalAccessException) {
				translated = new IllegalAccessError(missing.getMessage());
			}
			if (missing instanceof NoSuchMethodException) {
				translated = new NoSuchMethodError(missing.getMessage());
			}
			if (missing instanceof NoSuchFieldException) {
				translated = new NoSuchFieldError(missing.getMessage());
			}
			// The cause is the original cause when there is one, else the reflective exception
			// itself.
			translated.initCause(missing.getCause() == null ? missing : missing.getCause());
			return translated;
		}

		/**
		 * Same unchecked rethrow as rethrow above, used by the call-site helpers.
		 */
		static <T extends Throwable> RuntimeException pass(Throwable cause) throws T {
			throw (T) cause;
		}
	}

}
