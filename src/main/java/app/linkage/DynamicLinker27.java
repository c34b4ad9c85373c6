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

public class DynamicLinker27 extends AbstractBridge {

	private static int state;

	private final CallSiteHolder primaryCall;

	private final CallSiteHolder intCall;

	private static final String[] decodedNames;

	private static final Object[] resolvedCache;

	static {
		resolvedCache = new Object[5];
		decodedNames = new String[5];
		initTables();

		if (verify() == 0) {
			setState(51);
		}
	}

	public DynamicLinker27() {
		super(LinkedStrings.ownerClass);
		primaryCall = newVarargsBinding(stringSite0(5891, 283761956947468L), true, LinkedStrings.objectClass,
				new Class[0]);

		intCall = newVarargsBinding(stringSite1(5892, 283761956947468L), true, int.class, new Class[0]);

	}

	public static void setState(int i) {
		state = i;
	}

	public static int getState() {
		return state;
	}

	public static int verify() {
		int local = getState();
		try {
			if (local == 0)
				return 114;
		} catch (LinkFailure e) {
			throw passThrough(e);
		}

		return 0;
	}

	private static void initTables() {
		resolvedCache[0] = "";
		resolvedCache[1] = int.class;
		decodedNames[1] = "java/lang/Integer";
		resolvedCache[2] = "";
		resolvedCache[3] = "";
		resolvedCache[4] = "";
	}

	static Object invokePrimaryOf(DynamicLinker27 dynamicLinker27, Object arg) {
		return dynamicLinker27.invokePrimary(arg);
	}

	private Object invokePrimary(Object arg) {
		return (primaryCall.invokeGeneric(arg, new Object[0]));
	}

	static int invokeIntOf(DynamicLinker27 dynamicLinker27, Object arg) {
		return dynamicLinker27.invokeIntCall(arg);
	}

	private int invokeIntCall(Object arg) {
		return intCall.invokeInt(arg);
	}

	private static Field resolveField(long spec) {
		final int index = decodeString(spec);
		final Object slot = resolvedCache[index];

		if (!(slot instanceof String)) {
			return (Field) slot;
		}
		final String descriptor = decodedNames[index];
		final int ownerEnd = descriptor.indexOf('\b');
		final Class<?> startClass = resolveClass(Long.parseLong(descriptor.substring(0, ownerEnd), 36));
		final int nameEnd = descriptor.indexOf('\b', ownerEnd + 1);
		final String fieldName = descriptor.substring(ownerEnd + 1, nameEnd);
		final Class<?> fieldType = resolveClass(Long.parseLong(descriptor.substring(nameEnd + 1), 36));
		Class<?> ownerClass = startClass;
		do {

			final Field field = findField(ownerClass, fieldName, fieldType);
			if (field != null) {
				resolvedCache[index] = field;
				return field;
			}

			final Class<?>[] interfaces = ownerClass.getInterfaces();
			if (interfaces != null) {
				for (int i = 0; i < interfaces.length; i++) {

					final Field inherited = findFieldInInterfaces(interfaces[i], fieldName, fieldType);
					if (inherited != null) {
						resolvedCache[index] = inherited;
						return inherited;
					}
				}
			}
			if (ownerClass.getName().equals("java.lang.Object")) {
				break;
			}
			ownerClass = ownerClass.getSuperclass();

			if (ownerClass == null) {
				ownerClass = resolveClass(235876815808404L);
			}

		} while (true);
		final StringBuffer sb = new StringBuffer();
		sb.append("NoSuchFieldException in ").append(startClass.getName()).append(' ').append(fieldType.getName())
				.append(' ').append(fieldName);
		throw new RuntimeException(sb.toString());
	}

	private static Method resolveMethod(long spec) {
		final int index = decodeString(spec);
		final Object slot = resolvedCache[index];

		if (!(slot instanceof String)) {
			return (Method) slot;
		}
		final String descriptor = decodedNames[index];
		final int ownerEnd = descriptor.indexOf('\b');
		final Class<?> startClass = resolveClass(Long.parseLong(descriptor.substring(0, ownerEnd), 36));
		int cursor = ownerEnd + 1;
		final int nameEnd = descriptor.indexOf('\b', cursor);
		final String methodName = descriptor.substring(cursor, nameEnd);
		int fieldCount = -1;
		cursor = nameEnd;
		do {

			fieldCount++;
			cursor++;
		} while ((cursor = descriptor.indexOf('\b', cursor)) > -1);
		final Class<?>[] paramTypes = new Class<?>[fieldCount - 1];
		Class<?> returnType = null;
		cursor = nameEnd + 1;
		// the last type in the descriptor is the return type, the ones before it are parameters
		for (int i = 0; i < fieldCount; i++) {
			final int colon = descriptor.indexOf('\b', cursor);
			returnType = resolveClass(Long.parseLong(descriptor.substring(cursor, colon), 36));
			if (i < paramTypes.length) {
				paramTypes[i] = returnType;
			}
			cursor = colon + 1;
		}
		Class<?> ownerClass = startClass;
		do {

			final Method method = findMethod(ownerClass, methodName, returnType, paramTypes.length, paramTypes);
			if (method != null) {
				resolvedCache[index] = method;
				return method;
			}
			if (ownerClass.getName().equals("java.lang.Object")) {
				break;
			}
			ownerClass = ownerClass.getSuperclass();

			if (ownerClass == null) {
				resolveClass(235876815808404L);
				break;
			}

		} while (true);
		ownerClass = startClass;
		do {

			final Class<?>[] interfaces = ownerClass.getInterfaces();
			if (interfaces != null) {
				for (int i = 0; i < interfaces.length; i++) {

					final Method inherited = findMethodInInterfaces(interfaces[i], methodName, returnType,
							paramTypes.length, paramTypes);
					if (inherited != null) {
						resolvedCache[index] = inherited;
						return inherited;
					}
				}
			}
			if (ownerClass.getName().equals("java.lang.Object")) {
				break;
			}
			ownerClass = ownerClass.getSuperclass();

			if (ownerClass == null) {
				ownerClass = resolveClass(235876815808404L);
			}

		} while (true);
		final StringBuffer sb = new StringBuffer();
		sb.append("NoSuchMethodException in ").append(startClass.getName()).append(' ').append(returnType.getName())
				.append(' ').append(methodName).append('(');
		for (int i = 0; i < paramTypes.length; i++) {
			sb.append(paramTypes[i].getName());
			if (i + 1 < paramTypes.length) {
				sb.append(", ");
			}
		}
		sb.append(')');
		throw new RuntimeException(sb.toString());
	}

	private static Class<?> resolveClass(long spec) {
		final int index = decodeString(spec);
		final Object slot = resolvedCache[index];
		try {
			if (slot instanceof String) {
				final Class<?> resolved = Class.forName(decodedNames[index]);
				resolvedCache[index] = resolved;
				return resolved;
			}
		} catch (Exception e) {
			throw new RuntimeException(e.toString());

		}

		return (Class<?>) slot;
	}

	private static String stringSite0(int i, long spec) {
		CallLinkage link = CallLinkage.cells.get(0);
		if (link == null) {
			try {
				link = CallLinkage.keep(0,
						CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
			} catch (LinkageError error) {
				link = CallLinkage.keep(0, null, error);
			}
		}

		try {
			return (String) ((CallSite) link.get()).getTarget().invokeExact(i, spec);
		} catch (final java.lang.Throwable e) {
			throw CallLinkage.pass(e);
		}
	}

	private static String stringSite1(int i, long spec) {
		CallLinkage link = CallLinkage.cells.get(2);
		if (link == null) {
			try {
				link = CallLinkage.keep(2,
						CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
			} catch (LinkageError error) {
				link = CallLinkage.keep(2, null, error);
			}
		}

		try {
			return (String) ((CallSite) link.get()).getTarget().invokeExact(i, spec);
		} catch (final java.lang.Throwable e) {
			throw CallLinkage.pass(e);
		}
	}

	// Decodes the table entry picked by the top bits of the spec in place and returns its index.
	private static int decodeString(long spec) {
		final int index = (int) (spec >>> 46);
		if (decodedNames[index] != null) {
			return index;
		}

		final Object slot = resolvedCache[index];
		if (!(slot instanceof String)) {
			return index;
		}

		final int length = (int) (spec >>> 42 & 0x3FL);
		final int seed;
		switch (length) {
			case 0 :
				seed = 60;
				break;
			case 1 :
				seed = 6;
				break;
			case 2 :
				seed = 8;
				break;
			case 3 :
				seed = 52;
				break;
			case 4 :
				seed = 5;
				break;
			case 5 :
				seed = 10;
				break;
			case 6 :
				seed = 42;
				break;
			case 7 :
				seed = 47;
				break;
			case 8 :
				seed = 34;
				break;
			case 9 :
				seed = 11;
				break;
			case 10 :
				seed = 37;
				break;
			case 11 :
				seed = 40;
				break;
			case 12 :
				seed = 38;
				break;
			case 13 :
				seed = 54;
				break;
			case 14 :
				seed = 12;
				break;
			case 15 :
				seed = 0;
				break;
			case 16 :
				seed = 19;
				break;
			case 17 :
				seed = 4;
				break;
			case 18 :
				seed = 23;
				break;
			case 19 :
				seed = 16;
				break;
			case 20 :
				seed = 27;
				break;
			case 21 :
				seed = 39;
				break;
			case 22 :
				seed = 61;
				break;
			case 23 :
				seed = 31;
				break;
			case 24 :
				seed = 58;
				break;
			case 25 :
				seed = 49;
				break;
			case 26 :
				seed = 41;
				break;
			case 27 :
				seed = 56;
				break;
			case 28 :
				seed = 21;
				break;
			case 29 :
				seed = 32;
				break;
			case 30 :
				seed = 50;
				break;
			case 31 :
				seed = 24;
				break;
			case 32 :
				seed = 44;
				break;
			case 33 :
				seed = 57;
				break;
			case 34 :
				seed = 26;
				break;
			case 35 :
				seed = 28;
				break;
			case 36 :
				seed = 22;
				break;
			case 37 :
				seed = 53;
				break;
			case 38 :
				seed = 18;
				break;
			case 39 :
				seed = 9;
				break;
			case 40 :
				seed = 48;
				break;
			case 41 :
				seed = 63;
				break;
			case 42 :
				seed = 36;
				break;
			case 43 :
				seed = 3;
				break;
			case 44 :
				seed = 59;
				break;
			case 45 :
				seed = 46;
				break;
			case 46 :
				seed = 62;
				break;
			case 47 :
				seed = 2;
				break;
			case 48 :
				seed = 35;
				break;
			case 49 :
				seed = 1;
				break;
			case 50 :
				seed = 51;
				break;
			case 51 :
				seed = 30;
				break;
			case 52 :
				seed = 45;
				break;
			case 53 :
				seed = 55;
				break;
			case 54 :
				seed = 20;
				break;
			case 55 :
				seed = 25;
				break;
			case 56 :
				seed = 43;
				break;
			case 57 :
				seed = 13;
				break;
			case 58 :
				seed = 17;
				break;
			case 59 :
				seed = 15;
				break;
			case 60 :
				seed = 29;
				break;
			case 61 :
				seed = 14;
				break;
			case 62 :
				seed = 33;
				break;
			default :
				seed = 7;
				break;
		}

		final int[] keys = new int[6];
		for (int i = 0; i < keys.length; i++) {
			int key = (int) (spec >>> 7 * (5 - i) & 0x7FL) - seed;
			if (key < 0) {
				key += 128;
			}
			keys[i] = key;
		}

		final char[] chars = ((String) slot).toCharArray();
		for (int i = 0; i < chars.length; i++) {
			final int key = keys[i % keys.length];
			if (key == 0)
				break;
			chars[i] ^= key;
		}

		decodedNames[index] = new String(chars);
		return index;
	}

	private static MethodHandle bootstrapHandle() {
		CallLinkage link = CallLinkage.cells.get(1);
		if (link == null) {
			try {
				link = CallLinkage.keep(1,
						MethodHandles.lookup().findStatic(DynamicLinker27.class, "", bootstrapType()), null);
			} catch (ReflectiveOperationException error) {
				link = CallLinkage.keep(1, null, CallLinkage.failure(error));
			} catch (LinkageError error) {
				link = CallLinkage.keep(1, null, error);
			}
		}
		return (MethodHandle) link.get();
	}

	private static MethodHandle invokeHandle() {
		CallLinkage link = CallLinkage.cells.get(3);
		if (link == null) {
			try {
				link = CallLinkage.keep(3,
						MethodHandles.lookup().findStatic(DynamicLinker27.class, "", invokeSiteType()), null);
			} catch (ReflectiveOperationException error) {
				link = CallLinkage.keep(3, null, CallLinkage.failure(error));
			} catch (LinkageError error) {
				link = CallLinkage.keep(3, null, error);
			}
		}
		return (MethodHandle) link.get();
	}

	private static MethodType bootstrapType() {
		return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class);
	}

	private static MethodType stringSiteType() {
		return MethodType.methodType(String.class, int.class, long.class);
	}

	private static MethodType invokeSiteType() {
		return MethodType.methodType(Object.class, MethodHandles.Lookup.class, MutableCallSite.class, String.class,
				MethodType.class, Object[].class);
	}

	private static CallSite createCallSite(MethodHandles.Lookup caller, String name, MethodType type) {
		final MutableCallSite site = new MutableCallSite(type);
		try {
			MethodHandle handle = invokeHandle().asCollector(Object[].class, type.parameterCount());
			handle = MethodHandles.insertArguments(handle, 0, caller, site, name, type);
			site.setTarget(MethodHandles.explicitCastArguments(handle, type));
		} catch (Exception e) {
			throw new RuntimeException(
					new StringBuilder().append("").append(" : ").append(name).append(" : ")
							.append(type.toString()).toString(),
					e);
		}
		return site;
	}

	private static Object bootstrapInvoke(MethodHandles.Lookup caller, MutableCallSite site, String name,
			MethodType type, Object[] args) {
		try {
			final MethodHandle handle = resolveHandle(caller, site, name, type,
					((Long) args[args.length - 1]).longValue());
			site.setTarget(MethodHandles.explicitCastArguments(handle, type));
			return handle.asSpreader(Object[].class, args.length).invoke(args);
		} catch (java.lang.Throwable ex) {
			throw CallLinkage.<java.lang.RuntimeException> pass(ex);
		}
	}

	// The first character of the name selects which kind of field or method handle is looked up.
	private static MethodHandle resolveHandle(MethodHandles.Lookup caller, MutableCallSite site, String name,
			MethodType type, long spec) {

		final char kind = name.charAt(0);
		Field field = null;
		Method method = null;
		try {
			final MethodHandle base;

			switch (kind) {
				case 'f' :
				case 'z' :
				case '\u00db' :
				case '\u00c1' :
					field = resolveField(spec);
					final Class<?> owner0 = field.getDeclaringClass();

					final String name0 = field.getName();
					final Class<?> rtype0 = field.getType();
					if (kind == 'f') {
						base = caller.findGetter(owner0, name0, rtype0);
					} else if (kind == 'z') {
						base = caller.findSetter(owner0, name0, rtype0);
					} else if (kind == '\u00db') {
						base = caller.findStaticGetter(owner0, name0, rtype0);
					} else {
						base = caller.findStaticSetter(owner0, name0, rtype0);
					}
				break;
				default :
					method = resolveMethod(spec);
					final Class<?> owner1 = method.getDeclaringClass();

					final String name1 = method.getName();
					final Class<?> rtype1 = method.getReturnType();
					final Class<?>[] params = method.getParameterTypes();
					final MethodType sig = MethodType.methodType(rtype1, params);
					if (kind == 'v') {
						base = caller.findVirtual(owner1, name1, sig);
					} else if (kind == 'U') {
						base = caller.findStatic(owner1, name1, sig);
					} else {
						base = caller.findSpecial(owner1, name1, sig, owner1);
					}
				break;
			}

			return MethodHandles.dropArguments(base, type.parameterCount() - 1, long.class);
		} catch (Exception e) {
			final StringBuilder msg = new StringBuilder();
			msg.append(e.getClass().getName()).append(" : ")
					.append(field != null ? field.toString()
							: method != null ? method.toString() : " null ")
					.append(" : ").append(e.toString());
			throw new RuntimeException(msg.toString());
		}
	}

	private static Method findMethod(Class<?> searchClass, String name, Class<?> rtype, int numParams,
			Class<?>[] params) {
		final Method[] methods = searchClass.getDeclaredMethods();
		for (int i = 0; i < methods.length; i++) {
			Method candidate;
			if ((candidate = methods[i]).getName().equals(name) && candidate.getReturnType() == rtype
					&& (candidate.getParameterTypes()).length == numParams) {
				final Class<?>[] methParams = candidate.getParameterTypes();
				boolean check = true;
				for (int param = 0; param < numParams; param++) {
					if (methParams[param] != params[param]) {
						check = false;
						break;
					}
				}
				if (check) {
					return candidate;
				}
			}
		}
		return null;
	}

	private static Field findField(Class<?> searchClass, String name, Class<?> type) {
		final Field[] fields = searchClass.getDeclaredFields();
		for (int i = 0; i < fields.length; i++) {
			Field candidate;
			if ((candidate = fields[i]).getName().equals(name) && candidate.getType() == type) {
				return candidate;
			}
		}
		return null;
	}

	private static Method findMethodInInterfaces(final Class<?> searchClass, final String name, final Class<?> rtype,
			final int numParams, final Class<?>[] params) {
		final Method method = findMethod(searchClass, name, rtype, numParams, params);
		if (method != null) {
			return method;
		}
		final Class<?>[] interfaces = searchClass.getInterfaces();
		if (interfaces != null) {
			for (int i = 0; i < interfaces.length; i++) {

				final Method inherited;
				if ((inherited = findMethodInInterfaces(interfaces[i], name, rtype, numParams, params)) != null) {
					return inherited;
				}
			}
		}
		return null;
	}

	private static Field findFieldInInterfaces(final Class<?> searchClass, final String name, final Class<?> type) {
		final Field field = findField(searchClass, name, type);
		if (field != null) {
			return field;
		}
		final Class<?>[] interfaces = searchClass.getInterfaces();
		if (interfaces != null) {
			for (int i = 0; i < interfaces.length; i++) {

				final Field inherited;
				if ((inherited = findFieldInInterfaces(interfaces[i], name, type)) != null) {
					return inherited;
				}
			}
		}
		return null;
	}

	private static final class CallLinkage {

		static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray<CallLinkage>(4);

		final Object value;

		final LinkageError error;

		CallLinkage(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		static CallLinkage keep(int slot, Object value, LinkageError error) {
			cells.compareAndSet(slot, null, new CallLinkage(value, error));
			return cells.get(slot);
		}

		Object get() {
			if (error != null) {
				throw error;
			}
			return value;
		}

		static Object site(MethodHandle bootstrap, Object... callerArgs) {
			try {
				final Object result = bootstrap.invokeWithArguments(callerArgs);
				if (!(result instanceof CallSite)) {
					throw new ClassCastException();
				}
				if (!((CallSite) result).getTarget().type().equals(callerArgs[2])) {
					throw new WrongMethodTypeException();
				}
				return result;
			} catch (Error error) {
				throw error;
			} catch (java.lang.Throwable cause) {
				throw new BootstrapMethodError(cause);
			}
		}

		static Object constant(MethodHandle bootstrap, Object... callerArgs) {
			try {
				if (bootstrap.type().parameterCount() < 2
						|| bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}
				return MethodHandles.identity((Class<?>) callerArgs[2])
						.invoke(bootstrap.invokeWithArguments(callerArgs));
			} catch (Error error) {
				throw error;
			} catch (java.lang.Throwable cause) {
				throw new BootstrapMethodError(cause);
			}
		}

		static LinkageError failure(ReflectiveOperationException reflective) {
			if (reflective.getCause() instanceof LinkageError) {
				return (LinkageError) reflective.getCause();
			}
			LinkageError error = new IncompatibleClassChangeError(reflective.getMessage());
			if (reflective instanceof IllegalAccessException) {
				error = new IllegalAccessError(reflective.getMessage());
			}
			if (reflective instanceof NoSuchMethodException) {
				error = new NoSuchMethodError(reflective.getMessage());
			}
			if (reflective instanceof NoSuchFieldException) {
				error = new NoSuchFieldError(reflective.getMessage());
			}
			error.initCause(reflective.getCause() == null ? reflective : reflective.getCause());
			return error;
		}

		static <T extends java.lang.Throwable> RuntimeException pass(java.lang.Throwable cause) throws T {
			throw (T) cause;
		}
	}

	private static LinkFailure passThrough(LinkFailure failure) {
		return failure;
	}

}
