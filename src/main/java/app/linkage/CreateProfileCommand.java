/*
 * When registered with non-empty text, this command adds a saved profile under that name unless
 * one already exists, then clears the text. The profile's second constructor argument comes from
 * linkString, which builds a mutable call site through bootstrap. The first call through that site
 * runs invokeBootstrap, which resolves a field or method handle from an encoded long, installs it
 * as the site's target and invokes it. Resolution unmasks a descriptor held in the
 * cachedValues/cachedNames slot table, loads classes by name and walks superclasses and
 * interfaces. Linkage caches each one-time handle, or the error from building it, in an atomic
 * array of three cells.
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

public class CreateProfileCommand extends BaseCommand {
	/**
	 * Per-slot state shared by the decode and resolve methods: a slot starts as a String and,
	 * after resolution, holds the Class, Field or Method found for it.
	 */
	private static final Object[] cachedValues = new Object[5];
	/**
	 * Unmasked descriptor text for each slot; a non-null entry tells decodeString the slot is
	 * already unmasked, so it is not unmasked again.
	 */
	private static final String[] cachedNames = new String[5];
	static {
		// Slots must be filled before any resolve call reads them, which is why this runs during
		// class initialization.
		initCache();
	}

	public CreateProfileCommand(String name) {
		super(name);
		// Created disabled; nothing in this class enables it.
		this.setEnabled(false);
	}

	@Override
	public void register() {
		// Empty text only resets the text to empty, and no profile is made.
		if(!hasText()) {
			setText("");
		} else {
			// An existing profile with the same name leaves the text unchanged, so a duplicate
			// name stays visible instead of being cleared.
			if(AppController2.instance.getProfiles().getProfileByName(getText()) == null) {
				// The second argument is produced through the call site built in linkString, which
				// receives the int and long given here.
				SavedProfile profile = new SavedProfile(getText(), linkString(3231, 293302050085753L));
				// Initialized before being added, so the profile list only receives an already
				// initialized profile from this method.
				profile.initialize();
				AppController2.instance.getProfiles().addProfile(profile);
				setText("");
			}
		}
	}

	/**
	 * Matches only methods declared by cls itself, not inherited ones, by exact name, identical
	 * return type and identical parameter types in order; returns null when none match, leaving
	 * the hierarchy walk to callers.
	 */
	private static Method findMethod(Class cls, String name, Class retType, int argCount, Class[] argTypes) {
		Method[] methods = cls.getDeclaredMethods();
		for (Method m : methods) {
			if (m.getName().equals(name) && m.getReturnType() == retType) {
				Class[] paramTypes = m.getParameterTypes();
				if (paramTypes.length == argCount) {
					boolean matches = true;
					for (int i = 0; i < argCount; i++) {
						if (paramTypes[i] != argTypes[i]) {
							matches = false;
							break;
						}
					}
					if (matches) {
						return m;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Same exact-match search over declared fields only, by name and identical type; null if
	 * absent.
	 */
	private static Field findField(Class cls, String name, Class targetType) {
		Field[] fields = cls.getDeclaredFields();
		for (Field f : fields) {
			if (f.getName().equals(name) && f.getType() == targetType) {
				return f;
			}
		}
		return null;
	}

	@Override
	public double getThrottle() {
		return 0.0;
	}

	// The first character of the call-site name selects the kind of member handle to look up.
	private static MethodHandle resolveHandle(Lookup caller, MutableCallSite callSite, String type, MethodType siteType, long encodedAndMeta) {
		char first = type.charAt(0);
		MethodHandle handle;
		Field field = null;
		Method method = null;
		try {
			// Four prefix characters select instance getter, instance setter, static getter and
			// static setter; any other first character is resolved as a method instead.
			if ((first == 'Ý') || (first == 'É') || (first == '¢') || (first == 'f')) {
				field = resolveField(encodedAndMeta);
				Class<?> owner = field.getDeclaringClass();
				String name = field.getName();
				Class<?> fieldType = field.getType();

				if (first == 'Ý') {
					handle = caller.findGetter(owner, name, fieldType);
				} else if (first == 'É') {
					handle = caller.findSetter(owner, name, fieldType);
				} else if (first == '¢') {
					handle = caller.findStaticGetter(owner, name, fieldType);
				} else {
					handle = caller.findStaticSetter(owner, name, fieldType);
				}
			} else {
				method = resolveMethod(encodedAndMeta);
				Class<?> owner = method.getDeclaringClass();
				String name = method.getName();
				MethodType mt = MethodType.methodType(method.getReturnType(), method.getParameterTypes());

				// One prefix means a virtual lookup and another a static one; every remaining
				// character falls through to findSpecial with the owner class as the special
				// caller.
				if (first == 'B') {
					handle = caller.findVirtual(owner, name, mt);
				} else if (first == 'ä') {
					handle = caller.findStatic(owner, name, mt);
				} else {
					handle = caller.findSpecial(owner, name, mt, owner);
				}
			}
			// The site's last parameter is the encoded long, so a long is dropped at that
			// position; the resolved handle then accepts the site's full argument list while
			// ignoring the key. Example: a static (int) target becomes (int, long).
			handle = MethodHandles.dropArguments(handle, siteType.parameterCount() - 1, long.class);
		} catch (Exception e) {
			StringBuilder sb = new StringBuilder();
			sb.append(e.getClass().getName()).append(" : ");
			if (field != null) {
				sb.append(field.toString());
			} else if (method != null) {
				sb.append(method.toString());
			} else {
				sb.append(" null ");
			}
			sb.append(" : ").append(e.toString());
			throw new RuntimeException(sb.toString());
		}
		return handle;
	}

	private static Object invokeBootstrap(Lookup caller, MutableCallSite callSite, String type, MethodType siteType, Object[] args) {
		try {
			// The encoded key is taken from the last collected argument.
			long encodedAndMeta = (Long) args[args.length - 1];
			MethodHandle resolved;
			resolved = resolveHandle(caller, callSite, type, siteType, encodedAndMeta);
			// Swapping the target means later calls through this site go straight to the resolved
			// member without coming back here; explicitCastArguments adapts the resolved handle's
			// types to the site's declared type.
			callSite.setTarget(MethodHandles.explicitCastArguments(resolved, siteType));
			// The first call must still yield a result, so the same handle is invoked here by
			// spreading the collected array back into positional arguments.
			return resolved.asSpreader(Object[].class, args.length).invoke(args);
		} catch (Throwable thrown) {
			// rethrow throws the original Throwable unwrapped, checked ones included, so callers
			// see the real failure.
			throw rethrow(thrown);
		}
	}

	/**
	 * Builds a site whose initial target is invokeBootstrap, with caller, site, name and type
	 * pre-bound and every site argument gathered into an Object[]; invokeBootstrap replaces that
	 * target on its first run.
	 */
	private static CallSite bootstrap(Lookup caller, String type, MethodType siteType) {
		MutableCallSite callSite = new MutableCallSite(siteType);
		try {
			MethodHandle boot = collectorHandle()
					.asCollector(Object[].class, siteType.parameterCount());
			MethodHandle target = MethodHandles.insertArguments(boot, 0, caller, callSite, type, siteType);
			callSite.setTarget(MethodHandles.explicitCastArguments(target, siteType));
		} catch (Exception e) {
			StringBuilder sb = new StringBuilder();
			// The failure message carries the call-site name and type, with the cause attached.
			sb.append("").append(" : ").append(type).append(" : ").append(siteType.toString());
			throw new RuntimeException(sb.toString(), e);
		}
		return callSite;
	}

	@Override
	public double getSpeed() {
		return 0.0;
	}

	// Unmasks the table entry picked by the top bits of the key with a XOR key derived from the lower bits.
	private static int decodeString(long meta) {
		// The top 18 bits pick the slot. A slot whose name is already unmasked, or whose value is
		// no longer a String, is returned as is.
		int id = (int) (meta >>> 46);
		if (cachedNames[id] != null) {
			return id;
		}
		Object tmp2 = cachedValues[id];
		if (!(tmp2 instanceof String)) {
			return id;
		}
		// Bits 42 to 47 choose one of 64 base values from the fixed table below.
		int idx = (int) ((meta >>> 42) & 0x3F);
		int seed;
		switch (idx) {
			case 0:  seed = 10; break;
			case 1:  seed = 48; break;
			case 2:  seed = 33; break;
			case 3:  seed = 51; break;
			case 4:  seed = 2; break;
			case 5:  seed = 26; break;
			case 6:  seed = 32; break;
			case 7:  seed = 50; break;
			case 8:  seed = 17; break;
			case 9:  seed = 18; break;
			case 10: seed = 43; break;
			case 11: seed = 62; break;
			case 12: seed = 57; break;
			case 13: seed = 9; break;
			case 14: seed = 52; break;
			case 15: seed = 30; break;
			case 16: seed = 35; break;
			case 17: seed = 37; break;
			case 18: seed = 12; break;
			case 19: seed = 58; break;
			case 20: seed = 39; break;
			case 21: seed = 42; break;
			case 22: seed = 31; break;
			case 23: seed = 53; break;
			case 24: seed = 11; break;
			case 25: seed = 16; break;
			case 26: seed = 46; break;
			case 27: seed = 61; break;
			case 28: seed = 8; break;
			case 29: seed = 38; break;
			case 30: seed = 1; break;
			case 31: seed = 60; break;
			case 32: seed = 14; break;
			case 33: seed = 24; break;
			case 34: seed = 29; break;
			case 35: seed = 41; break;
			case 36: seed = 25; break;
			case 37: seed = 56; break;
			case 38: seed = 54; break;
			case 39: seed = 5; break;
			case 40: seed = 44; break;
			case 41: seed = 6; break;
			case 42: seed = 40; break;
			case 43: seed = 3; break;
			case 44: seed = 19; break;
			case 45: seed = 45; break;
			case 46: seed = 0; break;
			case 47: seed = 22; break;
			case 48: seed = 49; break;
			case 49: seed = 4; break;
			case 50: seed = 13; break;
			case 51: seed = 47; break;
			case 52: seed = 7; break;
			case 53: seed = 20; break;
			case 54: seed = 15; break;
			case 55: seed = 36; break;
			case 56: seed = 34; break;
			case 57: seed = 55; break;
			case 58: seed = 59; break;
			case 59: seed = 23; break;
			case 60: seed = 28; break;
			case 61: seed = 27; break;
			case 62: seed = 63; break;
			default: seed = 21; break;
		}
		int base = seed;
		int[] offsets = new int[6];
		// Six 7-bit fields are read, from bits 35-41 down to bits 0-6; each has the base
		// subtracted and wraps into 0..127. Example: a field of 5 with a base of 10 gives -5,
		// stored as 123.
		for (int i = 0; i < 6; i++) {
			int off = (int) ((meta >>> (7 * (5 - i))) & 0x7F);
			off -= base;
			offsets[i] = off < 0 ? 128+off : off;
		}
		char[] chars = ((String) tmp2).toCharArray();
		// Characters are XORed with the six offsets in rotation, and the first zero offset stops
		// the loop. Example: offsets a, b, c, 0 change only characters 0 to 2 and leave the rest
		// as stored.
		for (int i = 0; i < chars.length; i++) {
			int k = offsets[(i % offsets.length)];
			if(k == 0) break; //early termination pad
			int tmpk = k;
			chars[i] = (char)(chars[i] ^  tmpk);
		}
		// The unmasked text is kept apart from the slot value so cachedValues can later be
		// overwritten by the resolved object.
		cachedNames[id] = new String(chars);
		return id;
	}

	/**
	 * Expects the unmasked slot text as three backspace-separated parts: an owner class key in
	 * base 36, the field name and a field type key in base 36. Each key goes back through
	 * resolveClass, so classes use the same slot machinery.
	 */
	private static Field resolveField(long meta) {
		int id = decodeString(meta);
		Object ref = cachedValues[id];
		if (ref instanceof String) {
			String encoded = cachedNames[id];
			int tmp = encoded.indexOf('\b');
			Class owner = resolveClass(Long.parseLong(encoded.substring(0, tmp), 36));
			int start = tmp + 1;
			tmp = encoded.indexOf('\b', start);
			String fieldName = encoded.substring(start, tmp);
			start = tmp + 1;
			Class fieldType = resolveClass(Long.parseLong(encoded.substring(start), 36));
			Class cls = owner;
			// Searches the class, then every interface reachable from it, then moves to the
			// superclass; the first match is stored in the slot, so later calls take the else
			// branch and return it directly.
			while (true) {
				Field res = findField(cls, fieldName, fieldType);
				if (res != null) {
					cachedValues[id] = res;
					return res;
				}
				Class[] interfaces = cls.getInterfaces();
				if (interfaces != null) {
					for(int i =0;i< interfaces.length;i++) {
						res = findFieldInHierarchy(interfaces[i], fieldName, fieldType);
						if (res != null) {
							cachedValues[id] = res;
							return res;
						}
					}
				}
				// Reaching java.lang.Object without a match ends the search with a
				// RuntimeException naming owner, type and field.
				if (cls.getName().equals("java.lang.Object")) {
					StringBuffer message = new StringBuffer();
					message.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(fieldType.getName())
							.append(' ').append(fieldName);
					throw new RuntimeException(message.toString());
				}
				// A null superclass continues the walk from the class resolved for this fixed key.
				if ((cls = cls.getSuperclass()) == null) {
					cls = resolveClass(276214714336262l);
				}
			}
		} else {
			return (Field) ref;
		}
	}

	/**
	 * Slot text here is an owner key, the method name, then one base-36 class key per parameter
	 * followed by the return type key, each key ending in a backspace.
	 */
	private static Method resolveMethod(long meta) {
		int id = decodeString(meta);
		Object ref = cachedValues[id];
		if (ref instanceof String) {
			Class retType;
			String encoded = cachedNames[id];
			int tmp = encoded.indexOf('\b');
			Class target = resolveClass(Long.parseLong(encoded.substring(0, tmp), 36));
			int nameEnd = encoded.indexOf('\b', tmp + 1);
			String mName = encoded.substring(tmp + 1, nameEnd);
			// Count the type entries that follow the method name; the last one is the return type.
			int tokenCount = -1;
			int scan = nameEnd;
			// Example: "K\bname\bA\bR\b" has two separators after the name's, so tokenCount is 2
			// and argCount 1. Without the trailing separator the last key would not be counted.
			do {
				tokenCount++;
				scan++;
			} while ((scan = encoded.indexOf('\b', scan)) > -1);
			int argCount = tokenCount - 1;
			Class[] argTypes = new Class[argCount];
			retType = null;
			int pos = nameEnd + 1;
			// Each parsed type is written to retType, so after the loop it holds the last one, the
			// return type; the earlier ones also fill argTypes.
			for (int i = 0; i < tokenCount; i++) {
				int end = encoded.indexOf('\b', pos);
				retType = resolveClass(Long.parseLong(encoded.substring(pos, end), 36));
				if (i < argCount) {
					argTypes[i] = retType;
				}
				pos = end + 1;
			}
			Class cls = target;
			// First pass walks the superclass chain, checking declared methods only.
			while (true) {
				Method res = findMethod(cls, mName, retType, argCount, argTypes);
				if (res != null) {
					cachedValues[id] = res;
					return res;
				}
				if (cls.getName().equals("java.lang.Object")) {
					break;
				}
				if ((cls = cls.getSuperclass()) == null) {
					cls = resolveClass(276214714336262l);
					break;
				}
			}
			// Second pass restarts at the target and searches the interfaces of each class in the
			// chain, recursing into superinterfaces, so a class method is found before an
			// interface one.
			cls = target;
			Class[] interfaces;
			while (true) {
				if ((interfaces = cls.getInterfaces()) != null) {
					for (int i = 0; i < interfaces.length; i++) {
						Method res = findMethodInHierarchy(interfaces[i], mName, retType, argCount, argTypes);
						if (res != null) {
							cachedValues[id] = res;
							return res;
						}
					}
				}
				if (cls.getName().equals("java.lang.Object")) {
					break;
				}
				if ((cls = cls.getSuperclass()) == null) {
					cls = resolveClass(276214714336262l);
				}
			}
			// No match in either pass throws with the full searched signature: owner, return type,
			// name and parameter types.
			StringBuffer message = new StringBuffer();
			message.append("NoSuchMethodException in ").append(target.getName()).append(' ')
					.append(retType.getName()).append(' ').append(mName).append('(');
			for (int i = 0; i < argCount; i++) {
				message.append(argTypes[i].getName());
				if (i + 1 < argCount) {
					message.append(", ");
				}
			}
			message.append(')');
			throw new RuntimeException(message.toString());
		} else {
			return (Method) ref;
		}
	}

	/**
	 * Depth-first search of a type and its superinterfaces in getInterfaces order; the first
	 * declared match is returned, or null.
	 */
	private static Field findFieldInHierarchy(Class cls, String name, Class targetType) {
		Field f = findField(cls, name, targetType);
		if (f != null) {
			return f;
		} else {
			Class[] interfaces = cls.getInterfaces();
			if (interfaces != null) {
				for (int i = 0; i < interfaces.length; i++) {
					Field res = findFieldInHierarchy(interfaces[i], name, targetType);
					if (res != null) {
						return res;
					}
				}
			}

			return null;
		}
	}

	/**
	 * Same depth-first search as findFieldInHierarchy, applied to methods.
	 */
	private static Method findMethodInHierarchy(Class cls, String name, Class retType, int argCount, Class[] argTypes) {
		Method m = findMethod(cls, name, retType, argCount, argTypes);
		if (m != null) {
			return m;
		} else {
			Class[] interfaces = cls.getInterfaces();
			if (interfaces != null) {
				for (int i = 0; i < interfaces.length; i++) {
					Method res = findMethodInHierarchy(interfaces[i], name, retType, argCount, argTypes);
					if (res != null) {
						return res;
					}
				}
			}
			return null;
		}
	}

	/**
	 * Slot 1 is pre-resolved to the primitive int type with its name already set, so decodeString
	 * skips it; the other slots start as String values and go through decodeString on first use.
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
	 * Loads the class named by the unmasked slot text with Class.forName and stores it in the
	 * slot; a slot already holding a Class, such as slot 1, is returned without loading. A load
	 * failure becomes a RuntimeException carrying the original exception's text.
	 */
	private static Class resolveClass(long meta) {
		int id = decodeString(meta);
		Object ref = cachedValues[id];

		try {
			if (ref instanceof String) {
				Class res= Class.forName(cachedNames[id]);
				cachedValues[id] = res;
				return res;
			}
		} catch (Exception e) {
			throw new RuntimeException(e.toString());
		}
		return (Class) ref;
	}

	@Override
	public double getWidth() {
		return this.getBaseWidth() + 2.5;
	}

	/**
	 * The generic throws clause lets any Throwable, checked or not, leave without wrapping; the
	 * RuntimeException return type only lets callers write throw rethrow(...).
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

	private static String linkString(int ids, long metaAndId) {
		// Cell 0 holds the call site, and the first caller builds it through Linkage.site. A
		// LinkageError from that is kept too, so later calls rethrow the same error instead of
		// retrying.
		Linkage cell = (Linkage) Linkage.cells.get(0);
		if (cell == null) {
			try {
				cell = (Linkage)Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
			} catch (LinkageError error) {
				cell = (Linkage)Linkage.keep(0, null, error);
			}
		}

		try {
			// invokeExact needs the exact (int, long) to String shape, which the parameter types
			// and the String cast supply.
			return (String)((CallSite)cell.get()).getTarget().invokeExact(ids, metaAndId);
		} catch (Throwable error) {
			// pass rethrows the original Throwable unwrapped, as rethrow does.
			throw (RuntimeException)Linkage.pass(error);
		}
	}

	private static MethodHandle bootstrapHandle() {
		// Cell 1 caches the bootstrap handle or the LinkageError from looking it up; reflective
		// failures are first converted to their LinkageError counterparts by failure.
		Linkage cell = (Linkage) Linkage.cells.get(1);
		if (cell == null) {
			try {
				cell = (Linkage)Linkage.keep(1, MethodHandles.lookup().findStatic(CreateProfileCommand.class, "", bootstrapType()), null);
			} catch (ReflectiveOperationException error) {
				cell = (Linkage)Linkage.keep(1, null, Linkage.failure(error));
			} catch (LinkageError error) {
				cell = (Linkage)Linkage.keep(1, null, error);
			}
		}

		return (MethodHandle) cell.get();
	}

	private static MethodType bootstrapType() {
		Class[] parameters = new Class[]{Lookup.class, String.class, MethodType.class};
		return MethodType.methodType(CallSite.class, parameters);
	}

	private static MethodType siteType() {
		Class[] parameters = new Class[]{int.class, long.class};
		return MethodType.methodType(String.class, parameters);
	}

	private static MethodHandle collectorHandle() {
		// Cell 2 caches the collector handle the same way; collectorType matches invokeBootstrap's
		// parameter list and Object result.
		Linkage cell = (Linkage) Linkage.cells.get(2);
		if (cell == null) {
			try {
				cell = (Linkage)Linkage.keep(2, MethodHandles.lookup().findStatic(CreateProfileCommand.class, "", collectorType()), null);
			} catch (ReflectiveOperationException error) {
				cell = (Linkage)Linkage.keep(2, null, Linkage.failure(error));
			} catch (LinkageError error) {
				cell = (Linkage)Linkage.keep(2, null, error);
			}
		}

		return (MethodHandle) cell.get();
	}

	private static MethodType collectorType() {
		Class[] parameters = new Class[]{Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
		return MethodType.methodType(Object.class, parameters);
	}

	/**
	 * One-shot holder of either a value or a LinkageError, stored per index in cells.
	 */
	private static final class Linkage {
		static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray(3);
		final Object value;
		final LinkageError error;
		Linkage(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		static Linkage keep(int id, Object value, LinkageError error) {
			// compareAndSet keeps only the first holder stored at an index; a thread that loses
			// the race gets the winner's holder back, so all callers share one result.
			cells.compareAndSet(id, null, new Linkage(value, error));
			return (Linkage)cells.get(id);
		}

		/**
		 * Throws the stored error if there is one, otherwise returns the value.
		 */
		Object get() {
			if (this.error != null) {
				throw this.error;
			} else {
				return this.value;
			}
		}

		/**
		 * Runs the bootstrap and checks the result is a CallSite whose target type equals args[2];
		 * Errors pass through unchanged and other throwables are wrapped in BootstrapMethodError.
		 */
		static Object site(MethodHandle bootstrap, Object... args) {
			try {
				Object result = bootstrap.invokeWithArguments(args);
				if (!(result instanceof CallSite)) {
					throw new ClassCastException();
				} else if (!((CallSite)result).getTarget().type().equals(args[2])) {
					throw new WrongMethodTypeException();
				} else {
					return result;
				}
			} catch (Error error) {
				throw error;
			} catch (Throwable error) {
				throw new BootstrapMethodError(error);
			}
		}

		/**
		 * Calls the bootstrap only if it takes at least two parameters with a Lookup first, then
		 * passes the value through an identity handle of type args[2], which converts it to that
		 * type or throws.
		 */
		static Object constant(MethodHandle bootstrap, Object... args) {
			try {
				if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == Lookup.class) {
					Object value = bootstrap.invokeWithArguments(args);
					return MethodHandles.identity((Class)args[2]).invoke(value);
				} else {
					throw new BootstrapMethodError();
				}
			} catch (Error error) {
				throw error;
			} catch (Throwable error) {
				throw new BootstrapMethodError(error);
			}
		}

		/**
		 * An existing LinkageError cause is reused. Otherwise the error class follows the
		 * exception kind, with IncompatibleClassChangeError as the default, and its cause is the
		 * original's cause or the exception itself.
		 */
		static LinkageError failure(ReflectiveOperationException error) {
			if (error.getCause() instanceof LinkageError) {
				return (LinkageError)error.getCause();
			} else {
				Object result = new IncompatibleClassChangeError(error.getMessage());
				if (error instanceof IllegalAccessException) {
					result = new IllegalAccessError(error.getMessage());
				}

				if (error instanceof NoSuchMethodException) {
					result = new NoSuchMethodError(error.getMessage());
				}

				if (error instanceof NoSuchFieldException) {
					result = new NoSuchFieldError(error.getMessage());
				}

				((LinkageError)result).initCause(error.getCause() == null ? error : error.getCause());
				return (LinkageError)result;
			}
		}

		static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
			throw (T) thrown;
		}
	}
}
