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

public class NativeBridge extends AbstractBridge {
	private CallSiteHolder invokerValue;
	private CallSiteHolder stringReader, intInvoker;
	private final CallSiteHolder booleanTester, intReader;
	private final Accessor2 instanceTester;
	private final CallSiteHolder storeTarget = newVarargsBinding(
			storeTargetSite(5935, 294984108838003L),
			true, void.class, Constants.STORE_VALUE_CLASS, Constants.STORE_OWNER_CLASS, int.class);

	private static final String[] constantNames = new String[5];
	private static final Object[] constantCache = new Object[5];
	private Accessor2 fieldValue, staticValue, setterValue, getterValue,
			valueSource, handleValue, targetValue, methodValue, argsValue,
			indexValue, sharedValue, constructorValue;

	static {
		initConstants();
	}

	public NativeBridge() {
		super(Constants.TARGET_CLASS);

		if (JavaVersion.getMajorVersion() >= 23) {
			constructorValue = newTypedBinding(
					constructorValueSite(5936, 294984108838003L), true,
					Constants.DEFAULT_VALUE_CLASS);
			invokerValue = newVarargsBinding(
					invokerValueSite(5937, 294984108838003L), true,
					Constants.TARGET_CLASS, new Class[] { int.class });
			intInvoker = newVarargsBinding(
					intInvokerSite(5938, 294984108838003L), true,
					int.class, new Class[] { Constants.TARGET_CLASS });
		} else {
			getterValue = newTypedBinding(
					getterValueSite(5939, 294984108838003L), true,
					Constants.TARGET_CLASS);
			valueSource = newTypedBinding(
					valueSourceSite(5940, 294984108838003L), true,
					Constants.TARGET_CLASS);
			targetValue = newTypedBinding(
					targetValueSite(5941, 294984108838003L), true,
					Constants.TARGET_CLASS);
			handleValue = newTypedBinding(
					handleValueSite(5942, 294984108838003L), true,
					Constants.TARGET_CLASS);
			fieldValue = newTypedBinding(
					fieldValueSite(5943, 294984108838003L), true,
					Constants.TARGET_CLASS);
			setterValue = newTypedBinding(
					setterValueSite(5944, 294984108838003L), true,
					Constants.TARGET_CLASS);
			staticValue = newTypedBinding(
					staticValueSite(5945, 294984108838003L), true,
					Constants.TARGET_CLASS);
			sharedValue = newTypedBinding(
					sharedValueSite(5946, 294984108838003L), true,
					Constants.TARGET_CLASS);
			methodValue = newTypedBinding(
					methodValueSite(5947, 294984108838003L), true,
					Constants.TARGET_CLASS);
			argsValue = newTypedBinding(
					argsValueSite(5948, 294984108838003L), true,
					ReflectionLinker6.classByName(Constants.TARGET_CLASS));
			indexValue = newTypedBinding(
					indexValueSite(5949, 294984108838003L), true,
					int.class);
		}

		stringReader = newVarargsBinding(
				stringReaderSite(5950, 294984108838003L), true,
				String.class, new Class[] {});

		booleanTester = newVarargsBinding(
				booleanTesterSite(5951, 294984108838003L), true,
				boolean.class, new Class[] {});

		intReader = newVarargsBinding(
				intReaderSite(5952, 294984108838003L), true,
				int.class, new Class[] {});

		instanceTester = newTypedBinding(
				instanceTesterSite(5953, 294984108838003L), true,
				boolean.class);
	}

	private Object[] readArgsArray() {
		return argsValue.getObjectArray(null);
	}

	private Object readSharedValue() {
		return sharedValue.getObject(null);
	}

	private Object readGetterValue() {
		return getterValue.getObject(null);
	}

	private Object readMethodValue() {
		return methodValue.getObject(null);
	}

	private Object readValueSource() {
		return valueSource.getObject(null);
	}

	public Object readHandleValue() {
		return handleValue.getObject(null);
	}

	private Object readFieldValue() {
		return fieldValue.getObject(null);
	}

	private Object readTargetValue() {
		return targetValue.getObject(null);
	}

	private Object readSetterValue() {
		return setterValue.getObject(null);
	}

	private Object readStaticValue() {
		return staticValue.getObject(null);
	}

	private int readFieldIndex(Object key) {
		return indexValue.getInt(key);
	}

	private Object readConstructorValue() {
		return constructorValue.getObject(null);
	}

	private int readIntValue(Object key) {
		return intReader.invokeInt(key);
	}

	private Object invokeObjectAt(int index) {
		return invokerValue.invokeGeneric(null, new Object[] { Integer.valueOf(index) });
	}

	private int invokeIntOn(Object key) {
		return intInvoker.invokeInt(null, key);
	}

	private void storeInvoke(Object key, Object value, Object owner, int flag) {
		storeTarget.perform(key, value, owner, flag);
	}

	private String invokeStringValue(Object key) {
		return (String) stringReader.invokeGeneric(key, new Object[0]);
	}

	private boolean testInstance(Object key) {
		return instanceTester.getBoolean(key);
	}

	private boolean testBoolean(Object key) {
		return booleanTester.invokeBoolean(key);
	}

	private static Field findDeclaredField(Class owner, String name, Class type) {
		for (Field item : owner.getDeclaredFields()) {
			if (item.getName().equals(name)) {
				if (item.getType() == type) {
					return item;
				}
			}
		}
		return null;
	}

	private static Field findFieldInInterfaces(Class owner, String name,
			Class type) {
		Field field = findDeclaredField(owner, name, type);
		if (field != null) {
			return field;
		}

		Class[] interfaces = owner.getInterfaces();
		if (interfaces != null) {
			for (int i = 0; i < interfaces.length; i++) {
				field = findFieldInInterfaces(interfaces[i], name, type);
				if (field != null) {
					return field;
				}
			}
		}
		return null;
	}

	private static Method findDeclaredMethod(Class owner, String name,
			Class returnType, int paramCount, Class[] paramTypes) {
		for (Method item : owner.getDeclaredMethods()) {
			if (item.getName().equals(name)) {
				if (item.getReturnType() == returnType) {
					Class[] params = item.getParameterTypes();
					if (params.length == paramCount) {
						boolean matched = true;
						for (int i = 0; i < paramCount; i++) {
							if (params[i] != paramTypes[i]) {
								matched = false;
								break;
							}
						}
						if (matched) {
							return item;
						}
					}
				}
			}
		}

		return null;
	}

	private static Method findMethodInInterfaces(Class owner, String name,
			Class returnType, int paramCount, Class[] paramTypes) {
		Method method = findDeclaredMethod(owner, name, returnType, paramCount,
				paramTypes);
		if (method != null) {
			return method;
		}

		Class[] interfaces = owner.getInterfaces();
		if (interfaces != null) {
			for (int i = 0; i < interfaces.length; i++) {
				method = findMethodInInterfaces(interfaces[i], name,
						returnType, paramCount, paramTypes);
				if (method != null) {
					return method;
				}
			}
		}
		return null;
	}

	static Object methodValueOf(NativeBridge id) {
		return id.readMethodValue();
	}

	static Object getterValueOf(NativeBridge id) {
		return id.readGetterValue();
	}

	static Object[] argsArrayOf(NativeBridge id) {
		return id.readArgsArray();
	}

	static Object constructorValueOf(NativeBridge id) {
		return id.readConstructorValue();
	}

	static Object staticValueOf(NativeBridge id) {
		return id.readStaticValue();
	}

	static Object sharedValueOf(NativeBridge id) {
		return id.readSharedValue();
	}

	static Object setterValueOf(NativeBridge id) {
		return id.readSetterValue();
	}

	static Object fieldValueOf(NativeBridge id) {
		return id.readFieldValue();
	}

	static Object targetValueOf(NativeBridge id) {
		return id.readTargetValue();
	}

	static Object valueSourceOf(NativeBridge id) {
		return id.readValueSource();
	}

	static Object readObjectAt(NativeBridge id, int key) {
		return id.invokeObjectAt(key);
	}

	static int readIntOf(NativeBridge id, Object key) {
		return id.readIntValue(key);
	}

	static int invokeIntOf(NativeBridge id, Object key) {
		return id.invokeIntOn(key);
	}

	static int fieldIndexOf(NativeBridge id, Object key) {
		return id.readFieldIndex(key);
	}

	static void storeValue(NativeBridge id, Object key, Object value,
			Object owner, int flag) {
		id.storeInvoke(key, value, owner, flag);
	}

	static String readStringOf(NativeBridge id, Object key) {
		return id.invokeStringValue(key);
	}

	static boolean testValueOf(NativeBridge id, Object key) {
		return id.testInstance(key);
	}

	static boolean testBooleanOf(NativeBridge id, Object key) {
		return id.testBoolean(key);
	}

	private static void initConstants() {
		Object[] cache = constantCache;
		cache[0] = "";
		cache[1] = int.class;
		constantNames[1] = "java/lang/Integer";
		cache[2] = "";
		cache[3] = "";
		cache[4] = "";
	}

	private static Class loadClass(long value) {
		int cacheIdx = decodeIndex(value);
		Object item = constantCache[cacheIdx];

		try {
			if (item instanceof String) {
				String name = constantNames[cacheIdx];
				Class elementType = Class.forName(name);
				constantCache[cacheIdx] = elementType;
				return elementType;
			}
		} catch (Exception ex) {
			throw new RuntimeException(ex.toString());
		}
		return (Class) item;
	}

	private static MethodType stringSiteType() {
		return MethodType.methodType(String.class, new Class[] {
				int.class,
				long.class
				});
	}

	// Decodes the packed entry selected by the key once and caches the result.
	private static int decodeIndex(long idValue) {
		int preIndex = (int) (idValue >>> 46);
		String preStr = constantNames[preIndex];
		if (preStr != null) {
			return preIndex;
		}

		Object cached = constantCache[preIndex];
		if (!(cached instanceof String)) {
			return preIndex;
		}

		String packed = (String) cached;
		int secret;
		switch ((int) ((idValue >>> 42) & 0x3f)) {
		case 0:
			secret = 45;
			break;
		case 1:
			secret = 46;
			break;
		case 2:
			secret = 9;
			break;
		case 3:
			secret = 54;
			break;
		case 4:
			secret = 56;
			break;
		case 5:
			secret = 24;
			break;
		case 6:
			secret = 10;
			break;
		case 7:
			secret = 38;
			break;
		case 8:
			secret = 5;
			break;
		case 9:
			secret = 37;
			break;
		case 10:
			secret = 59;
			break;
		case 11:
			secret = 4;
			break;
		case 12:
			secret = 12;
			break;
		case 13:
			secret = 32;
			break;
		case 14:
			secret = 42;
			break;
		case 15:
			secret = 22;
			break;
		case 16:
			secret = 40;
			break;
		case 17:
			secret = 1;
			break;
		case 18:
			secret = 0;
			break;
		case 19:
			secret = 20;
			break;
		case 20:
			secret = 39;
			break;
		case 21:
			secret = 19;
			break;
		case 22:
			secret = 35;
			break;
		case 23:
			secret = 21;
			break;
		case 24:
			secret = 27;
			break;
		case 25:
			secret = 61;
			break;
		case 26:
			secret = 60;
			break;
		case 27:
			secret = 17;
			break;
		case 28:
			secret = 16;
			break;
		case 29:
			secret = 3;
			break;
		case 30:
			secret = 28;
			break;
		case 31:
			secret = 2;
			break;
		case 32:
			secret = 11;
			break;
		case 33:
			secret = 30;
			break;
		case 34:
			secret = 8;
			break;
		case 35:
			secret = 51;
			break;
		case 36:
			secret = 15;
			break;
		case 37:
			secret = 31;
			break;
		case 38:
			secret = 33;
			break;
		case 39:
			secret = 44;
			break;
		case 40:
			secret = 55;
			break;
		case 41:
			secret = 6;
			break;
		case 42:
			secret = 49;
			break;
		case 43:
			secret = 26;
			break;
		case 44:
			secret = 47;
			break;
		case 45:
			secret = 13;
			break;
		case 46:
			secret = 23;
			break;
		case 47:
			secret = 36;
			break;
		case 48:
			secret = 53;
			break;
		case 49:
			secret = 50;
			break;
		case 50:
			secret = 18;
			break;
		case 51:
			secret = 14;
			break;
		case 52:
			secret = 34;
			break;
		case 53:
			secret = 41;
			break;
		case 54:
			secret = 29;
			break;
		case 55:
			secret = 48;
			break;
		case 56:
			secret = 62;
			break;
		case 57:
			secret = 25;
			break;
		case 58:
			secret = 57;
			break;
		case 59:
			secret = 58;
			break;
		case 60:
			secret = 63;
			break;
		case 61:
			secret = 52;
			break;
		case 62:
			secret = 43;
			break;
		default:
			secret = 7;
			break;
		}

		int[] reversePacked = new int[6];
		for (int i = 0; i < reversePacked.length; i++) {
			int value = (int) ((idValue >>> (7 * (5 - i))) & 127);
			value -= secret;
			if (value < 0) {
				value += 128;
			}
			reversePacked[i] = value;
		}

		char[] encrypted = packed.toCharArray();
		for (int j = 0; j < encrypted.length; j++) {
			int decryptInt = reversePacked[j % reversePacked.length];
			if (decryptInt == 0) {
				break;
			}
			encrypted[j] ^= decryptInt;
		}
		constantNames[preIndex] = new String(encrypted);
		return preIndex;
	}

	// Entries are '\b'-separated: owner class key, method name, parameter keys, return type key.
	private static Method resolveMethod(long idValue) {
		int cacheIdx = decodeIndex(idValue);
		Object cached = constantCache[cacheIdx];
		int from = 0;

		if (cached instanceof String) {
			String encoded = constantNames[cacheIdx];

			int fieldIdx = encoded.indexOf('\b', from);
			Class declaringClass = loadClass(Long.parseLong(
					encoded.substring(from, fieldIdx), 36));
			fieldIdx++;
			int nameIdx = encoded.indexOf('\b', fieldIdx);
			String string = encoded.substring(fieldIdx, nameIdx);

			nameIdx++;
			int tempIdx = nameIdx;
			int count = -1;
			do {
				tempIdx++;
				count++;
			} while ((tempIdx = encoded.indexOf('\b', tempIdx)) > -1);

			Class[] params = new Class[count - 1];
			Class returnType = null;
			fieldIdx = 0;
			tempIdx = nameIdx;
			while (fieldIdx < count) {
				tempIdx = encoded.indexOf('\b', tempIdx);
				returnType = loadClass(Long.parseLong(
						encoded.substring(nameIdx, tempIdx), 36));

				if (fieldIdx < count - 1) {
					params[fieldIdx] = returnType;
				}

				nameIdx = tempIdx + 1;
				tempIdx = nameIdx;
				fieldIdx++;
			}

			Class currentClass = declaringClass;
			Method method;
			while ((method = findDeclaredMethod(currentClass, string,
					returnType, params.length, params)) == null) {
				if (currentClass.getName().equals("java.lang.Object")) {
					break;
				}

				if ((currentClass = currentClass.getSuperclass()) == null) {
					currentClass = loadClass(259636887227569L);
					break;
				}
			}

			if (method != null) {
				constantCache[cacheIdx] = method;
				return method;
			}

			currentClass = declaringClass;
			while (true) {
				Class[] interfaces = currentClass.getInterfaces();
				if (interfaces != null) {
					for (int i = 0; i < interfaces.length; i++) {
						method = findMethodInInterfaces(interfaces[i],
								string, returnType, params.length, params);
						if (method != null) {
							constantCache[cacheIdx] = method;
							return method;
						}
					}
				}

				if (currentClass.getName().equals("java.lang.Object")) {
					break;
				}

				if ((currentClass = currentClass.getSuperclass()) == null) {
					currentClass = loadClass(259636887227569L);
				}
			}
			StringBuffer sb = new StringBuffer();
			sb.append("NoSuchMethodException in ");
			sb.append(declaringClass.getName());
			sb.append(' ');
			sb.append(returnType.getName());
			sb.append(' ');
			sb.append(string);
			sb.append('(');
			for (int i = 0; i < params.length; i++) {
				sb.append(params[i].getName());
				if (i + 1 < params.length) {
					sb.append(", ");
				}
			}
			sb.append(')');

			throw new RuntimeException(sb.toString());
		} else {
			return (Method) cached;
		}
	}

	// Entries are '\b'-separated: owner class key, field name, field type key.
	private static Field resolveField(long idValue) {
		int cacheIdx = decodeIndex(idValue);
		Object cached = constantCache[cacheIdx];
		int from = 0;

		if (cached instanceof String) {
			String encoded = constantNames[cacheIdx];

			int tempIdx = encoded.indexOf('\b', from);
			Class declaringClass = loadClass(Long.parseLong(
					encoded.substring(from, tempIdx), 36));
			tempIdx++;

			int fieldIdx = encoded.indexOf('\b', tempIdx);
			String fieldName = encoded.substring(tempIdx, fieldIdx);

			fieldIdx++;
			Class fieldType = loadClass(Long.parseLong(
					encoded.substring(fieldIdx), 36));

			Class currentClass = declaringClass;
			Field field;
			while ((field = findDeclaredField(currentClass, fieldName,
					fieldType)) == null) {
				Class[] interfaces = currentClass.getInterfaces();
				if (interfaces != null) {
					for (int i = 0; i < interfaces.length; i++) {
						field = findFieldInInterfaces(interfaces[i], fieldName,
								fieldType);
						if (field != null) {
							constantCache[cacheIdx] = field;
							return field;
						}
					}
				}

				if (currentClass.getName().equals("java.lang.Object")) {
					break;
				}

				if ((currentClass = currentClass.getSuperclass()) == null) {
					currentClass = loadClass(259636887227569L);
				}
			}

			if (field != null) {
				constantCache[cacheIdx] = field;
				return field;
			}

			StringBuffer sb = new StringBuffer();
			sb.append("NoSuchFieldException in ");
			sb.append(declaringClass.getName());
			sb.append(' ');
			sb.append(fieldType.getName());
			sb.append(' ');
			sb.append(fieldName);

			throw new RuntimeException(sb.toString());
		} else {
			return (Field) cached;
		}
	}

	// Creates a call site whose target is resolved on its first invocation.
	private static CallSite bootstrap(MethodHandles.Lookup lookup, String name,
			MethodType type) {
		MutableCallSite callSite = new MutableCallSite(type);
		try {
			callSite.setTarget(MethodHandles.explicitCastArguments(
					MethodHandles.insertArguments(invokeBootstrapHandle()
							.asCollector(Object[].class, type.parameterCount()),
							0, lookup, callSite, name, type), type));
			return callSite;
		} catch (Exception ex) {
			throw new RuntimeException(new StringBuilder().append("")
					.append(" : ").append(name).append(" : ")
					.append(type.toString()).toString(), ex);
		}
	}

	private static Object bootstrapLink(MethodHandles.Lookup lookup, MutableCallSite callSite,
			String methodName, MethodType methodType, Object[] extras) {
		long v = (Long) extras[extras.length - 1];
		try {
			MethodHandle handle = resolveHandle(lookup, callSite, methodName,
					methodType, v);
			callSite.setTarget(MethodHandles.explicitCastArguments(handle,
					methodType));
			return handle.asSpreader(Object[].class, extras.length).invoke(
					extras);
		} catch (Throwable ex) {
			throw rethrow(ex);
		}
	}

	private static MethodHandle invokeBootstrapHandle() {
		LinkageCell value = LinkageCell.cells.get(20);
		if (value == null) {
			try {
				value = LinkageCell.keep(20, MethodHandles.lookup().findStatic(
						NativeBridge.class,
						"",
						invokeBootstrapType()), null);
			} catch (ReflectiveOperationException ex) {
				value = LinkageCell.keep(20, null,
						LinkageCell.failure(ex));
			} catch (LinkageError ex) {
				value = LinkageCell.keep(20, null, ex);
			}
		}
		return (MethodHandle) value.get();
	}

	private static MethodHandle bootstrapHandle() {
		LinkageCell value = LinkageCell.cells.get(1);
		if (value == null) {
			try {
				value = LinkageCell.keep(1, MethodHandles.lookup().findStatic(
						NativeBridge.class,
						"",
						bootstrapType()), null);
			} catch (ReflectiveOperationException ex) {
				value = LinkageCell.keep(1, null,
						LinkageCell.failure(ex));
			} catch (LinkageError ex) {
				value = LinkageCell.keep(1, null, ex);
			}
		}
		return (MethodHandle) value.get();
	}

	private static MethodType bootstrapType() {
		return MethodType
				.methodType(CallSite.class, new Class[] {
						MethodHandles.Lookup.class,
						String.class,
						MethodType.class
				});
	}

	private static MethodType invokeBootstrapType() {
		return MethodType.methodType(Object.class, new Class[] {
				MethodHandles.Lookup.class,
				MutableCallSite.class,
				String.class,
				MethodType.class,
				Object[].class
				});
	}

	// The first character of the name selects the kind of member handle.
	private static MethodHandle resolveHandle(MethodHandles.Lookup lookup,
			MutableCallSite callSite, String methodName,
			MethodType methodType, long value) {
		MethodHandle target;
		Method method = null;
		Field field = null;
		int tag = methodName.charAt(0);

		try {
			if (tag == 219 || tag == 255 || tag == 248 || tag == 86) {
				field = resolveField(value);

				Class declaringClass = field.getDeclaringClass();
				String name = field.getName();
				Class type = field.getType();
				if (tag == 219) {
					target = lookup.findGetter(declaringClass, name, type);
				} else if (tag == 255) {
					target = lookup.findSetter(declaringClass, name, type);
				} else if (tag == 248) {
					target = lookup
							.findStaticGetter(declaringClass, name, type);
				} else {
					target = lookup
							.findStaticSetter(declaringClass, name, type);
				}
			} else {
				method = resolveMethod(value);

				Class declaringClass = method.getDeclaringClass();
				String name = method.getName();
				MethodType type = MethodType.methodType(method.getReturnType(),
						method.getParameterTypes());
				if (tag == 195) {
					target = lookup.findVirtual(declaringClass, name, type);
				} else if (tag == 105) {
					target = lookup.findStatic(declaringClass, name, type);
				} else {
					target = lookup.findSpecial(declaringClass, name, type,
							declaringClass);
				}
			}

			return MethodHandles.dropArguments(target,
					methodType.parameterCount() - 1, long.class);
		} catch (Exception ex) {
			StringBuilder message = new StringBuilder();
			message.append(ex.getClass().getName());
			message.append(" : ");
			if (field != null) {
				message.append(field.toString());
			} else if (method != null) {
				message.append(method.toString());
			} else {
				message.append(" null ");
			}
			message.append(" : ");
			message.append(ex.toString());
			throw new RuntimeException(message.toString());
		}
	}

	private static <T extends Throwable> RuntimeException rethrow(Throwable ex)
			throws T {
		throw (T) ex;
	}

	private static String storeTargetSite(int id, long key) {
		LinkageCell linked = LinkageCell.cells.get(0);
		if (linked == null) {
			try {
				linked = LinkageCell.keep(0, LinkageCell.site(bootstrapHandle(),
						MethodHandles.lookup(), "", stringSiteType()), null);
			} catch (LinkageError ex) {
				linked = LinkageCell.keep(0, null, ex);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
		} catch (Throwable ex) {
			throw LinkageCell.pass(ex);
		}
	}

	private static String constructorValueSite(int id, long key) {
		LinkageCell linked = LinkageCell.cells.get(2);
		if (linked == null) {
			try {
				linked = LinkageCell.keep(2, LinkageCell.site(bootstrapHandle(),
						MethodHandles.lookup(), "", stringSiteType()), null);
			} catch (LinkageError ex) {
				linked = LinkageCell.keep(2, null, ex);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
		} catch (Throwable ex) {
			throw LinkageCell.pass(ex);
		}
	}

	private static String invokerValueSite(int id, long key) {
		LinkageCell linked = LinkageCell.cells.get(3);
		if (linked == null) {
			try {
				linked = LinkageCell.keep(3, LinkageCell.site(bootstrapHandle(),
						MethodHandles.lookup(), "", stringSiteType()), null);
			} catch (LinkageError ex) {
				linked = LinkageCell.keep(3, null, ex);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
		} catch (Throwable ex) {
			throw LinkageCell.pass(ex);
		}
	}

	private static String intInvokerSite(int id, long key) {
		LinkageCell linked = LinkageCell.cells.get(4);
		if (linked == null) {
			try {
				linked = LinkageCell.keep(4, LinkageCell.site(bootstrapHandle(),
						MethodHandles.lookup(), "", stringSiteType()), null);
			} catch (LinkageError ex) {
				linked = LinkageCell.keep(4, null, ex);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
		} catch (Throwable ex) {
			throw LinkageCell.pass(ex);
		}
	}

	private static String getterValueSite(int id, long key) {
		LinkageCell linked = LinkageCell.cells.get(5);
		if (linked == null) {
			try {
				linked = LinkageCell.keep(5, LinkageCell.site(bootstrapHandle(),
						MethodHandles.lookup(), "", stringSiteType()), null);
			} catch (LinkageError ex) {
				linked = LinkageCell.keep(5, null, ex);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
		} catch (Throwable ex) {
			throw LinkageCell.pass(ex);
		}
	}

	private static String valueSourceSite(int id, long key) {
		LinkageCell linked = LinkageCell.cells.get(6);
		if (linked == null) {
			try {
				linked = LinkageCell.keep(6, LinkageCell.site(bootstrapHandle(),
						MethodHandles.lookup(), "", stringSiteType()), null);
			} catch (LinkageError ex) {
				linked = LinkageCell.keep(6, null, ex);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
		} catch (Throwable ex) {
			throw LinkageCell.pass(ex);
		}
	}

	private static String targetValueSite(int id, long key) {
		LinkageCell linked = LinkageCell.cells.get(7);
		if (linked == null) {
			try {
				linked = LinkageCell.keep(7, LinkageCell.site(bootstrapHandle(),
						MethodHandles.lookup(), "", stringSiteType()), null);
			} catch (LinkageError ex) {
				linked = LinkageCell.keep(7, null, ex);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
		} catch (Throwable ex) {
			throw LinkageCell.pass(ex);
		}
	}

	private static String handleValueSite(int id, long key) {
		LinkageCell linked = LinkageCell.cells.get(8);
		if (linked == null) {
			try {
				linked = LinkageCell.keep(8, LinkageCell.site(bootstrapHandle(),
						MethodHandles.lookup(), "", stringSiteType()), null);
			} catch (LinkageError ex) {
				linked = LinkageCell.keep(8, null, ex);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
		} catch (Throwable ex) {
			throw LinkageCell.pass(ex);
		}
	}

	private static String fieldValueSite(int id, long key) {
		LinkageCell linked = LinkageCell.cells.get(9);
		if (linked == null) {
			try {
				linked = LinkageCell.keep(9, LinkageCell.site(bootstrapHandle(),
						MethodHandles.lookup(), "", stringSiteType()), null);
			} catch (LinkageError ex) {
				linked = LinkageCell.keep(9, null, ex);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
		} catch (Throwable ex) {
			throw LinkageCell.pass(ex);
		}
	}

	private static String setterValueSite(int id, long key) {
		LinkageCell linked = LinkageCell.cells.get(10);
		if (linked == null) {
			try {
				linked = LinkageCell.keep(10, LinkageCell.site(bootstrapHandle(),
						MethodHandles.lookup(), "", stringSiteType()), null);
			} catch (LinkageError ex) {
				linked = LinkageCell.keep(10, null, ex);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
		} catch (Throwable ex) {
			throw LinkageCell.pass(ex);
		}
	}

	private static String staticValueSite(int id, long key) {
		LinkageCell linked = LinkageCell.cells.get(11);
		if (linked == null) {
			try {
				linked = LinkageCell.keep(11, LinkageCell.site(bootstrapHandle(),
						MethodHandles.lookup(), "", stringSiteType()), null);
			} catch (LinkageError ex) {
				linked = LinkageCell.keep(11, null, ex);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
		} catch (Throwable ex) {
			throw LinkageCell.pass(ex);
		}
	}

	private static String sharedValueSite(int id, long key) {
		LinkageCell linked = LinkageCell.cells.get(12);
		if (linked == null) {
			try {
				linked = LinkageCell.keep(12, LinkageCell.site(bootstrapHandle(),
						MethodHandles.lookup(), "", stringSiteType()), null);
			} catch (LinkageError ex) {
				linked = LinkageCell.keep(12, null, ex);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
		} catch (Throwable ex) {
			throw LinkageCell.pass(ex);
		}
	}

	private static String methodValueSite(int id, long key) {
		LinkageCell linked = LinkageCell.cells.get(13);
		if (linked == null) {
			try {
				linked = LinkageCell.keep(13, LinkageCell.site(bootstrapHandle(),
						MethodHandles.lookup(), "", stringSiteType()), null);
			} catch (LinkageError ex) {
				linked = LinkageCell.keep(13, null, ex);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
		} catch (Throwable ex) {
			throw LinkageCell.pass(ex);
		}
	}

	private static String argsValueSite(int id, long key) {
		LinkageCell linked = LinkageCell.cells.get(14);
		if (linked == null) {
			try {
				linked = LinkageCell.keep(14, LinkageCell.site(bootstrapHandle(),
						MethodHandles.lookup(), "", stringSiteType()), null);
			} catch (LinkageError ex) {
				linked = LinkageCell.keep(14, null, ex);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
		} catch (Throwable ex) {
			throw LinkageCell.pass(ex);
		}
	}

	private static String indexValueSite(int id, long key) {
		LinkageCell linked = LinkageCell.cells.get(15);
		if (linked == null) {
			try {
				linked = LinkageCell.keep(15, LinkageCell.site(bootstrapHandle(),
						MethodHandles.lookup(), "", stringSiteType()), null);
			} catch (LinkageError ex) {
				linked = LinkageCell.keep(15, null, ex);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
		} catch (Throwable ex) {
			throw LinkageCell.pass(ex);
		}
	}

	private static String stringReaderSite(int id, long key) {
		LinkageCell linked = LinkageCell.cells.get(16);
		if (linked == null) {
			try {
				linked = LinkageCell.keep(16, LinkageCell.site(bootstrapHandle(),
						MethodHandles.lookup(), "", stringSiteType()), null);
			} catch (LinkageError ex) {
				linked = LinkageCell.keep(16, null, ex);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
		} catch (Throwable ex) {
			throw LinkageCell.pass(ex);
		}
	}

	private static String booleanTesterSite(int id, long key) {
		LinkageCell linked = LinkageCell.cells.get(17);
		if (linked == null) {
			try {
				linked = LinkageCell.keep(17, LinkageCell.site(bootstrapHandle(),
						MethodHandles.lookup(), "", stringSiteType()), null);
			} catch (LinkageError ex) {
				linked = LinkageCell.keep(17, null, ex);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
		} catch (Throwable ex) {
			throw LinkageCell.pass(ex);
		}
	}

	private static String intReaderSite(int id, long key) {
		LinkageCell linked = LinkageCell.cells.get(18);
		if (linked == null) {
			try {
				linked = LinkageCell.keep(18, LinkageCell.site(bootstrapHandle(),
						MethodHandles.lookup(), "", stringSiteType()), null);
			} catch (LinkageError ex) {
				linked = LinkageCell.keep(18, null, ex);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
		} catch (Throwable ex) {
			throw LinkageCell.pass(ex);
		}
	}

	private static String instanceTesterSite(int id, long key) {
		LinkageCell linked = LinkageCell.cells.get(19);
		if (linked == null) {
			try {
				linked = LinkageCell.keep(19, LinkageCell.site(bootstrapHandle(),
						MethodHandles.lookup(), "", stringSiteType()), null);
			} catch (LinkageError ex) {
				linked = LinkageCell.keep(19, null, ex);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
		} catch (Throwable ex) {
			throw LinkageCell.pass(ex);
		}
	}

	// Lazily links the dynamic call sites and bootstrap handles of this class and caches them per slot.
	private static final class LinkageCell {
		static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<>(21);
		final Object value;
		final LinkageError error;

		LinkageCell(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		static LinkageCell keep(int cell, Object value, LinkageError error) {
			cells.compareAndSet(cell, null, new LinkageCell(value, error));
			return cells.get(cell);
		}

		Object get() {
			if (error != null) {
				throw error;
			}
			return value;
		}

		static Object site(MethodHandle bootstrap, Object... arguments) {
			try {
				Object made = bootstrap.invokeWithArguments(arguments);
				if (!(made instanceof CallSite)) {
					throw new ClassCastException();
				}
				if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
					throw new WrongMethodTypeException();
				}
				return made;
			} catch (Error error) {
				throw error;
			} catch (Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
		}

		static Object constant(MethodHandle bootstrap, Object... arguments) {
			try {
				if (bootstrap.type().parameterCount() < 2
						|| bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}
				return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
			} catch (Error error) {
				throw error;
			} catch (Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
		}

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

		static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
			throw (T) thrown;
		}
	}

}
