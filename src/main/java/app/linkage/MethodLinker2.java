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

class MethodLinker2 implements TextSubmitListener
{

	final ChatColor owner;

	MethodLinker2(ChatColor owner)
	{
		this.owner = owner;
	}

	private static Class loadClass(long key)
	{
		int index = decodeIndex(key);
		Object entry = resolved[index];
		if (entry instanceof String)
		{
			try
			{
				entry = Class.forName(names[index]);
				resolved[index] = entry;
				return (Class) entry;
			}
			catch (Exception e)
			{
				throw new RuntimeException(e.toString());
			}
		}
		else
		{
			return (Class) entry;
		}
	}

	private static Field findDeclaredField(Class ownerClass, String name, Class type)
	{
		Field[] fields = ownerClass.getDeclaredFields();
		Field[] declared = fields;
		int count = fields.length;

		for (int i = 0; i < count; ++i)
		{
			Field field = declared[i];
			if (field.getName().equals(name))
			{
				Class fieldType = field.getType();
				if (fieldType == type)
				{
					return field;
				}
			}
		}

		return null;
	}

	private static Field findField(long key)
	{
		int index = decodeIndex(key);
		Object entry = resolved[index];
		if (entry instanceof String)
		{
			String descriptor = names[index];
			int separator = descriptor.indexOf(8);
			long classKey = Long.parseLong(descriptor.substring(0, separator), 36);
			Class ownerClass = loadClass(classKey);
			int start = separator + 1;
			separator = descriptor.indexOf(8, start);
			String fieldName = descriptor.substring(start, separator);
			start = separator + 1;
			classKey = Long.parseLong(descriptor.substring(start), 36);
			Class fieldType = loadClass(classKey);
			Class current = ownerClass;

			while (true)
			{
				Field field = findDeclaredField(current, fieldName, fieldType);
				if (field != null)
				{
					resolved[index] = field;
					return field;
				}

				Class[] interfaces = current.getInterfaces();
				int i;
				if (interfaces != null)
				{
					for (i = 0; i < interfaces.length; ++i)
					{
						Class iface = interfaces[i];
						field = findFieldInInterfaces(iface, fieldName, fieldType);
						if (field != null)
						{
							resolved[index] = field;
							return field;
						}
					}
				}

				String currentName = current.getName();
				if (currentName.equals("java.lang.Object"))
				{
					StringBuffer message = new StringBuffer();
					message.append("NoSuchFieldException in ").append(ownerClass.getName()).append(' ').append(fieldType.getName()).append(' ').append(fieldName);
					throw new RuntimeException(message.toString());
				}

				current = current.getSuperclass();
				if (current == null)
				{
					current = loadClass(229577631840679L);
				}
			}
		}
		else
		{
			return (Field) entry;
		}
	}

	private static Field findFieldInInterfaces(Class type, String name, Class fieldType)
	{
		Field field = findDeclaredField(type, name, fieldType);
		if (field != null)
		{
			return field;
		}
		else
		{
			Class[] interfaces = type.getInterfaces();
			if (interfaces != null)
			{
				for (int i = 0; i < interfaces.length; ++i)
				{
					Class iface = interfaces[i];
					field = findFieldInInterfaces(iface, name, fieldType);
					if (field != null)
					{
						return field;
					}
				}
			}

			return null;
		}
	}

	private static void initTables()
	{
		resolved[0] = "";
		names[1] = "java/lang/Boolean";
		resolved[1] = Boolean.TYPE;
		names[2] = "java/lang/Void";
		resolved[2] = Void.TYPE;
		resolved[3] = "";
		resolved[4] = "";
		resolved[5] = "";
	}

	// Maps a key to its table slot and deciphers the slot's name on first use.
	private static int decodeIndex(long key)
	{
		int index = (int) (key >>> 46);
		if (names[index] != null)
		{
			return index;
		}
		else
		{
			Object entry = resolved[index];
			if (!(entry instanceof String))
			{
				return index;
			}
			else
			{
				long shifted = key >>> 42;
				int selector = (int) shifted & 63;
				byte offset;
				switch (selector)
				{
					case 0:
						offset = 59;
						break;
					case 1:
						offset = 26;
						break;
					case 2:
						offset = 61;
						break;
					case 3:
						offset = 40;
						break;
					case 4:
						offset = 60;
						break;
					case 5:
						offset = 30;
						break;
					case 6:
						offset = 42;
						break;
					case 7:
						offset = 20;
						break;
					case 8:
						offset = 16;
						break;
					case 9:
						offset = 3;
						break;
					case 10:
						offset = 31;
						break;
					case 11:
						offset = 5;
						break;
					case 12:
						offset = 6;
						break;
					case 13:
						offset = 62;
						break;
					case 14:
						offset = 56;
						break;
					case 15:
						offset = 36;
						break;
					case 16:
						offset = 1;
						break;
					case 17:
						offset = 4;
						break;
					case 18:
						offset = 43;
						break;
					case 19:
						offset = 33;
						break;
					case 20:
						offset = 53;
						break;
					case 21:
						offset = 23;
						break;
					case 22:
						offset = 55;
						break;
					case 23:
						offset = 39;
						break;
					case 24:
						offset = 8;
						break;
					case 25:
						offset = 57;
						break;
					case 26:
						offset = 29;
						break;
					case 27:
						offset = 15;
						break;
					case 28:
						offset = 18;
						break;
					case 29:
						offset = 48;
						break;
					case 30:
						offset = 14;
						break;
					case 31:
						offset = 44;
						break;
					case 32:
						offset = 50;
						break;
					case 33:
						offset = 52;
						break;
					case 34:
						offset = 58;
						break;
					case 35:
						offset = 21;
						break;
					case 36:
						offset = 25;
						break;
					case 37:
						offset = 46;
						break;
					case 38:
						offset = 41;
						break;
					case 39:
						offset = 27;
						break;
					case 40:
						offset = 0;
						break;
					case 41:
						offset = 9;
						break;
					case 42:
						offset = 45;
						break;
					case 43:
						offset = 37;
						break;
					case 44:
						offset = 51;
						break;
					case 45:
						offset = 24;
						break;
					case 46:
						offset = 47;
						break;
					case 47:
						offset = 10;
						break;
					case 48:
						offset = 38;
						break;
					case 49:
						offset = 2;
						break;
					case 50:
						offset = 17;
						break;
					case 51:
						offset = 11;
						break;
					case 52:
						offset = 12;
						break;
					case 53:
						offset = 22;
						break;
					case 54:
						offset = 54;
						break;
					case 55:
						offset = 32;
						break;
					case 56:
						offset = 13;
						break;
					case 57:
						offset = 19;
						break;
					case 58:
						offset = 28;
						break;
					case 59:
						offset = 34;
						break;
					case 60:
						offset = 7;
						break;
					case 61:
						offset = 63;
						break;
					case 62:
						offset = 49;
						break;
					default:
						offset = 35;
				}

				int shift = offset;
				int[] masks = new int[6];

				int i;
				for (i = 0; i < 6; ++i)
				{
					int part = (int) (key >>> 7 * (5 - i)) & 127;
					part -= shift;
					if (part < 0)
					{
						part += 128;
					}

					masks[i] = part;
				}

				char[] chars = ((String) entry).toCharArray();

				for (i = 0; i < chars.length; ++i)
				{
					int mask = masks[i % masks.length];
					if (mask == 0)
					{
						break;
					}

					chars[i] = (char) (chars[i] ^ mask);
				}

				names[index] = new String(chars);
				return index;
			}
		}
	}

	private static Method findDeclaredMethod(Class ownerClass, String name, Class returnType, int paramCount, Class[] paramTypes)
	{
		Method[] methods = ownerClass.getDeclaredMethods();
		Method[] declared = methods;
		int count = methods.length;

		for (int i = 0; i < count; ++i)
		{
			Method method = declared[i];
			if (method.getName().equals(name))
			{
				Class methodReturnType = method.getReturnType();
				if (methodReturnType == returnType)
				{
					Class[] parameterTypes = method.getParameterTypes();
					if (parameterTypes.length == paramCount)
					{
						int param = 0;

						while (true)
						{
							if (param >= paramCount)
							{
								return method;
							}

							if (parameterTypes[param] != paramTypes[param])
							{
								break;
							}

							++param;
						}
					}
				}
			}
		}

		return null;
	}

	private static Method findMethodInInterfaces(Class type, String name, Class returnType, int paramCount, Class[] paramTypes)
	{
		Method method = findDeclaredMethod(type, name, returnType, paramCount, paramTypes);
		if (method != null)
		{
			return method;
		}
		else
		{
			Class[] interfaces = type.getInterfaces();
			if (interfaces != null)
			{
				for (int i = 0; i < interfaces.length; ++i)
				{
					Class iface = interfaces[i];
					method = findMethodInInterfaces(iface, name, returnType, paramCount, paramTypes);
					if (method != null)
					{
						return method;
					}
				}
			}

			return null;
		}
	}

	private static Method findMethod(long key)
	{
		int index = decodeIndex(key);
		Object entry = resolved[index];
		if (entry instanceof String)
		{
			String descriptor = names[index];
			int separator = descriptor.indexOf(8);
			long classKey = Long.parseLong(descriptor.substring(0, separator), 36);
			Class ownerClass = loadClass(classKey);
			int start = separator + 1;
			separator = descriptor.indexOf(8, start);
			String methodName = descriptor.substring(start, separator);
			int typeCount = -1;
			int position = separator;

			// Counts the remaining separators: the parameter types followed by the return type
			do
			{
				++typeCount;
				++position;
			}
			while ((position = descriptor.indexOf(8, position)) > -1);

			Class[] paramTypes = new Class[typeCount - 1];
			Class returnType = null;
			position = separator + 1;

			int next;
			for (int typeIndex = 0; typeIndex < typeCount; ++typeIndex)
			{
				next = descriptor.indexOf(8, position);
				classKey = Long.parseLong(descriptor.substring(position, next), 36);
				returnType = loadClass(classKey);
				if (typeIndex < typeCount - 1)
				{
					paramTypes[typeIndex] = returnType;
				}

				position = next + 1;
			}

			Class current = ownerClass;
			Method method = null;

			while (true)
			{
				method = findDeclaredMethod(current, methodName, returnType, typeCount - 1, paramTypes);
				if (method != null)
				{
					resolved[index] = method;
					return method;
				}

				String currentName = current.getName();
				if (currentName.equals("java.lang.Object"))
				{
					break;
				}

				current = current.getSuperclass();
				if (current == null)
				{
					loadClass(229577631840679L);
					break;
				}
			}

			current = ownerClass;

			while (true)
			{
				Class[] interfaces = current.getInterfaces();
				int i;
				if (interfaces != null)
				{
					for (i = 0; i < interfaces.length; ++i)
					{
						Class iface = interfaces[i];
						method = findMethodInInterfaces(iface, methodName, returnType, typeCount - 1, paramTypes);
						if (method != null)
						{
							resolved[index] = method;
							return method;
						}
					}
				}

				String currentName = current.getName();
				if (currentName.equals("java.lang.Object"))
				{
					StringBuffer message = new StringBuffer();
					message.append("NoSuchMethodException in ").append(ownerClass.getName()).append(' ').append(returnType.getName()).append(' ').append(methodName)
							.append('(');

					for (i = 0; i < typeCount - 1; ++i)
					{
						message.append(paramTypes[i].getName());
						if (i + 1 < typeCount - 1)
						{
							message.append(", ");
						}
					}

					message.append(')');
					throw new RuntimeException(message.toString());
				}

				current = current.getSuperclass();
				if (current == null)
				{
					current = loadClass(229577631840679L);
				}
			}
		}
		else
		{
			return (Method) entry;
		}
	}

	private static boolean isSet(long key)
	{
		Object linked = CallLinkage.cells.get(0);
		if (linked == null)
		{
			try
			{
				linked = CallLinkage.keep(0, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", isSetType()), (LinkageError) null);
			}
			catch (LinkageError error)
			{
				linked = CallLinkage.keep(0, null, error);
			}
		}

		try
		{
			boolean result = (boolean) ((CallSite) ((CallLinkage) linked).get()).getTarget().invokeExact(key);
			return result;
		}
		catch (Throwable thrown)
		{
			throw CallLinkage.pass(thrown);
		}
	}

	private static MethodHandle bootstrapHandle()
	{
		Object linked = CallLinkage.cells.get(1);
		if (linked == null)
		{
			try
			{
				MethodHandle handle = MethodHandles.lookup().findStatic(MethodLinker2.class, "", bootstrapType());
				linked = CallLinkage.keep(1, handle, (LinkageError) null);
			}
			catch (ReflectiveOperationException thrown)
			{
				linked = CallLinkage.keep(1, null, CallLinkage.failure(thrown));
			}
			catch (LinkageError error)
			{
				linked = CallLinkage.keep(1, null, error);
			}
		}

		return (MethodHandle) ((CallLinkage) linked).get();
	}

	private static MethodType bootstrapType()
	{
		Class[] parameters = new Class[] {MethodHandles.Lookup.class, String.class, MethodType.class};
		return MethodType.methodType(CallSite.class, parameters);
	}

	private static MethodType isSetType()
	{
		Class[] parameters = new Class[] {Long.TYPE};
		return MethodType.methodType(Boolean.TYPE, parameters);
	}

	private static void record(long key)
	{
		Object linked = CallLinkage.cells.get(2);
		if (linked == null)
		{
			try
			{
				linked = CallLinkage.keep(2, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", recordType()), (LinkageError) null);
			}
			catch (LinkageError error)
			{
				linked = CallLinkage.keep(2, null, error);
			}
		}

		try
		{
			((CallSite) ((CallLinkage) linked).get()).getTarget().invokeExact(key);
		}
		catch (Throwable thrown)
		{
			throw CallLinkage.pass(thrown);
		}
	}

	private static MethodType recordType()
	{
		Class[] parameters = new Class[] {Long.TYPE};
		return MethodType.methodType(Void.TYPE, parameters);
	}

	private static MethodHandle collectorHandle()
	{
		Object linked = CallLinkage.cells.get(3);
		if (linked == null)
		{
			try
			{
				MethodHandle handle = MethodHandles.lookup().findStatic(MethodLinker2.class, "", linkType());
				linked = CallLinkage.keep(3, handle, (LinkageError) null);
			}
			catch (ReflectiveOperationException thrown)
			{
				linked = CallLinkage.keep(3, null, CallLinkage.failure(thrown));
			}
			catch (LinkageError error)
			{
				linked = CallLinkage.keep(3, null, error);
			}
		}

		return (MethodHandle) ((CallLinkage) linked).get();
	}

	private static MethodType linkType()
	{
		Class[] parameters = new Class[] {MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
		return MethodType.methodType(Object.class, parameters);
	}

	private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite site, String kind, MethodType type, long key)
	{
		MethodHandle handle = null;
		char tag = kind.charAt(0);
		Field field = null;
		Method method = null;

		try
		{
			if (tag == 170 || tag == 66 || tag == 71 || tag == 114)
			{
				field = findField(key);
				Class declaringClass = field.getDeclaringClass();
				String name = field.getName();
				Class fieldType = field.getType();
				if (tag == 170)
				{
					handle = lookup.findGetter(declaringClass, name, fieldType);
				}
				else if (tag == 66)
				{
					handle = lookup.findSetter(declaringClass, name, fieldType);
				}
				else if (tag == 71)
				{
					handle = lookup.findStaticGetter(declaringClass, name, fieldType);
				}
				else
				{
					handle = lookup.findStaticSetter(declaringClass, name, fieldType);
				}
			}
			else
			{
				method = findMethod(key);
				Class declaringClass = method.getDeclaringClass();
				String name = method.getName();
				MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
				if (tag == 106)
				{
					handle = lookup.findVirtual(declaringClass, name, methodType);
				}
				else if (tag == 104)
				{
					handle = lookup.findStatic(declaringClass, name, methodType);
				}
				else
				{
					handle = lookup.findSpecial(declaringClass, name, methodType, declaringClass);
				}
			}

			handle = MethodHandles.dropArguments(handle, type.parameterCount() - 1, Long.TYPE);
			return handle;
		}
		catch (Exception e)
		{
			StringBuilder message = new StringBuilder();
			message.append(e.getClass().getName()).append(" : ").append(field != null ? field.toString() : method != null ? method.toString() : " null ").append(" : ")
					.append(e.toString());
			throw new RuntimeException(message.toString());
		}
	}

	private static Object invokeLinked(MethodHandles.Lookup lookup, MutableCallSite site, String kind, MethodType type, Object[] arguments)
	{
		try
		{
			long key = ((Long) arguments[arguments.length - 1]).longValue();
			MethodHandle handle = resolveHandle(lookup, site, kind, type, key);
			Object adapted = MethodHandles.explicitCastArguments(handle, type);
			site.setTarget((MethodHandle) adapted);
			MethodHandle spreader = handle.asSpreader(Object[].class, arguments.length);
			return spreader.invoke(arguments);
		}
		catch (Throwable thrown)
		{
			throw rethrow(thrown);
		}
	}

	private static CallSite bootstrapCallSite(MethodHandles.Lookup lookup, String kind, MethodType type)
	{
		MutableCallSite site = new MutableCallSite(type);

		try
		{
			MethodHandle handle = collectorHandle();
			handle = handle.asCollector(Object[].class, type.parameterCount());
			handle = MethodHandles.insertArguments(handle, 0, lookup, site, kind, type);
			handle = MethodHandles.explicitCastArguments(handle, type);
			site.setTarget(handle);
			return site;
		}
		catch (Exception e)
		{
			StringBuilder message = new StringBuilder();
			message.append("").append(" : ").append(kind).append(" : ").append(type.toString());
			throw new RuntimeException(message.toString(), e);
		}
	}

	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
	{
		throw (T) thrown;
	}

	@Override
	public void onTextSubmit(int first, int second, int flags)
	{
		if (flags != 0)
		{
			return;
		}

		if (isSet(287932723442216L))
		{
			return;
		}

		record(379697440188385L);
	}

	private static final Object[] resolved = new Object[6];

	private static final String[] names = new String[6];

	static
	{
		initTables();
	}

	private static final class CallLinkage
	{

		static final AtomicReferenceArray cells = new AtomicReferenceArray(4);
		final Object value;
		final LinkageError error;

		CallLinkage(Object value, LinkageError error)
		{
			this.value = value;
			this.error = error;
		}

		static CallLinkage keep(int cell, Object value, LinkageError error)
		{
			cells.compareAndSet(cell, null, new CallLinkage(value, error));
			return (CallLinkage) cells.get(cell);
		}

		Object get()
		{
			if (this.error != null)
			{
				throw this.error;
			}
			else
			{
				return this.value;
			}
		}

		static Object site(MethodHandle bootstrap, Object... arguments)
		{
			try
			{
				Object made = bootstrap.invokeWithArguments(arguments);
				if (!(made instanceof CallSite))
				{
					throw new ClassCastException();
				}
				else
				{
					MethodHandle target = ((CallSite) made).getTarget();
					if (!target.type().equals(arguments[2]))
					{
						throw new WrongMethodTypeException();
					}
					else
					{
						return made;
					}
				}
			}
			catch (Error error)
			{
				throw error;
			}
			catch (Throwable thrown)
			{
				throw new BootstrapMethodError(thrown);
			}
		}

		static Object constant(MethodHandle bootstrap, Object... arguments)
		{
			try
			{
				MethodType bootstrapType = bootstrap.type();
				if (bootstrapType.parameterCount() >= 2 && bootstrapType.parameterType(0) == MethodHandles.Lookup.class)
				{
					Object result = bootstrap.invokeWithArguments(arguments);
					MethodHandle identity = MethodHandles.identity((Class) arguments[2]);
					result = identity.invoke(result);
					return result;
				}
				else
				{
					throw new BootstrapMethodError();
				}
			}
			catch (Error error)
			{
				throw error;
			}
			catch (Throwable thrown)
			{
				throw new BootstrapMethodError(thrown);
			}
		}

		static LinkageError failure(ReflectiveOperationException thrown)
		{
			if (thrown.getCause() instanceof LinkageError)
			{
				return (LinkageError) thrown.getCause();
			}
			else
			{
				LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
				if (thrown instanceof IllegalAccessException)
				{
					error = new IllegalAccessError(thrown.getMessage());
				}

				if (thrown instanceof NoSuchMethodException)
				{
					error = new NoSuchMethodError(thrown.getMessage());
				}

				if (thrown instanceof NoSuchFieldException)
				{
					error = new NoSuchFieldError(thrown.getMessage());
				}

				error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
				return error;
			}
		}

		static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T
		{
			throw (T) thrown;
		}
	}
}
