package app.linkage;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class DynamicLinker45 extends AbstractBridge {

	private static final Object[] resolvedValues = new Object[5];
	private static final String[] symbolicNames = new String[5];

	static {
		initTables();
	}

	private static void initTables() {
		resolvedValues[0] = "";
		resolvedValues[1] = int.class;
		symbolicNames[1] = "java/lang/Integer";
		resolvedValues[2] = "";
		resolvedValues[3] = "";
		resolvedValues[4] = "";
	}

	// dynamic dispatch
	private final CallSiteHolder toStringHandle;
	private final CallSiteHolder lookupHandle;

	public DynamicLinker45() {
		super(Constants.LINKER_TAG);
		toStringHandle = newVarargsBinding(stringSiteA(1964, 319866088873224L), true, String.class);
		lookupHandle = newVarargsBinding(stringSiteB(1965, 319866088873224L), false, void.class, String.class);
	}

	public String asString(Object instance) {
		return (String) toStringHandle.invokeGeneric(instance);
	}

	public Object lookupValue(String key) {
		return lookupHandle.invokeOnOwner(key);
	}

	private static final CallSite bootstrapCallSite(final MethodHandles.Lookup caller, final String name,
			final MethodType type) {

		MutableCallSite result = new MutableCallSite(type);
		try {
			MethodHandle invoker = invokerHandle().asCollector(Object[].class, type.parameterCount());
			invoker = MethodHandles.insertArguments(invoker, 0, caller, result, name, type);
			invoker = MethodHandles.explicitCastArguments(invoker, type);
			result.setTarget(invoker);

			return result;
		} catch (Exception e) {
			throw new RuntimeException(" : " + name + " : " + type.toString(), e);
		}

	}

	/**
	 * Resolves the member described by the 64 bit link encoding and builds a
	 * MethodHandle for it in the lookup context of the caller. The first character
	 * of the name selects the kind of access.
	 * 
	 * @param caller   The lookup object of the calling class.
	 * @param site     The call site being linked.
	 * @param name     The call site name; its first character selects a field
	 *                 getter or setter (static or not) or a virtual, static or
	 *                 special method.
	 * @param type     The call site type, ending with the long link encoding.
	 * @param linkLong The 64 bit link encoding.
	 * @return the resolved handle, accepting and ignoring a trailing long argument
	 */
	private static final MethodHandle linkCallSite(final MethodHandles.Lookup caller, final MutableCallSite site,
			final String name, final MethodType type, long linkLong) {

		Method m = null;
		Field f = null;
		long linkEnc = linkLong;

		try {
			final char c = name.charAt(0);
			MethodHandle handle;

			if (c == 'e' || c == 241 || c == 219 || c == 255) { // get - set
				f = resolveField0(linkEnc);
				final Class dc = f.getDeclaringClass();
				final String n = f.getName();
				final Class ft = f.getType();
				if (c == 'e') {
					handle = caller.findGetter(dc, n, ft);
				} else if (c == 241) {
					handle = caller.findSetter(dc, n, ft);
				} else if (c == 219) {
					handle = caller.findStaticGetter(dc, n, ft);
				} else {
					handle = caller.findStaticSetter(dc, n, ft);
				}
			} else {
				m = resolveMethod0(linkEnc);
				final Class dc = m.getDeclaringClass();
				final String n = m.getName();
				final MethodType mt = MethodType.methodType(m.getReturnType(), m.getParameterTypes());

				if (c == 98) {
					handle = caller.findVirtual(dc, n, mt);
				} else if (c == 220) {
					handle = caller.findStatic(dc, n, mt);
				} else {
					handle = caller.findSpecial(dc, n, mt, dc);
				}

			}

			// the trailing long link encoding is not passed on to the member
			return MethodHandles.dropArguments(handle, type.parameterCount() - 1, long.class);

		} catch (Exception e) {
			throw new RuntimeException(e.getClass().getName() + " : " + (f != null ? f.toString() : m != null ? m.toString() : " null ") + " : " + e.toString() ); 
		}

	}

	/**
	 * Links the call site on its first use and invokes the resolved member.
	 * 
	 * @param caller    The lookup object of the calling class.
	 * @param site      The call site to relink.
	 * @param name      The call site name.
	 * @param type      The call site type.
	 * @param arguments The call arguments, the last one being the Long link
	 *                  encoding.
	 * @return The value returned by the resolved member.
	 */
	private static final Object linkAndInvoke(MethodHandles.Lookup caller, MutableCallSite site, String name,
			MethodType type, Object[] arguments) {

		long linkEncoding;
		MethodHandle handle;

		try {
			linkEncoding = ((Long) arguments[arguments.length - 1]).longValue();
			handle = linkCallSite(caller, site, name, type, linkEncoding);
			// Later calls through this site go straight to the resolved handle.
			site.setTarget(MethodHandles.explicitCastArguments(handle, type));
			// All arguments are spread; the handle drops the trailing link encoding.
			return handle.asSpreader(Object[].class, arguments.length).invoke(arguments);
		} catch (Throwable t) {
			throw rethrow(t);
		}

	}

	// lookup tools
	/**
	 * Decodes the string stored in the resolvedValues array at the position given
	 * by the 64 bit link encoding into the symbolicNames array, once.
	 * 
	 * @param linkEncoding The LINK long value
	 * @return the table index
	 */
	private static final int decodeEntry(long linkEncoding) {
		int index = (int) (linkEncoding >>> 46);

		if (symbolicNames[index] != null) {
			return index;
		}
		if (!(resolvedValues[index] instanceof String)) {
			return index;
		}

		int nChars = ((int) (linkEncoding >>> 42)) & 0x3f;
		int codeX = 0;
		switch (nChars) {
		case 0:
			codeX = 52;
			break;
		case 1:
			codeX = 46;
			break;
		case 2:
			codeX = 33;
			break;
		case 3:
			codeX = 11;
			break;
		case 4:
			codeX = 51;
			break;
		case 5:
			codeX = 49;
			break;
		case 6:
			codeX = 0;
			break;
		case 7:
			codeX = 53;
			break;
		case 8:
			codeX = 15;
			break;
		case 9:
			codeX = 18;
			break;
		case 10:
			codeX = 7;
			break;
		case 11:
			codeX = 2;
			break;
		case 12:
			codeX = 43;
			break;
		case 13:
			codeX = 39;
			break;
		case 14:
			codeX = 36;
			break;
		case 15:
			codeX = 1;
			break;
		case 16:
			codeX = 40;
			break;
		case 17:
			codeX = 10;
			break;
		case 18:
			codeX = 14;
			break;
		case 19:
			codeX = 44;
			break;
		case 20:
			codeX = 16;
			break;
		case 21:
			codeX = 63;
			break;
		case 22:
			codeX = 30;
			break;
		case 23:
			codeX = 32;
			break;
		case 24:
			codeX = 13;
			break;
		case 25:
			codeX = 41;
			break;
		case 26:
			codeX = 4;
			break;
		case 27:
			codeX = 31;
			break;
		case 28:
			codeX = 62;
			break;
		case 29:
			codeX = 48;
			break;
		case 30:
			codeX = 37;
			break;
		case 31:
			codeX = 9;
			break;
		case 32:
			codeX = 27;
			break;
		case 33:
			codeX = 59;
			break;
		case 34:
			codeX = 21;
			break;
		case 35:
			codeX = 35;
			break;
		case 36:
			codeX = 19;
			break;
		case 37:
			codeX = 26;
			break;
		case 38:
			codeX = 28;
			break;
		case 39:
			codeX = 24;
			break;
		case 40:
			codeX = 5;
			break;
		case 41:
			codeX = 50;
			break;
		case 42:
			codeX = 17;
			break;
		case 43:
			codeX = 38;
			break;
		case 44:
			codeX = 8;
			break;
		case 45:
			codeX = 47;
			break;
		case 46:
			codeX = 54;
			break;
		case 47:
			codeX = 58;
			break;
		case 48:
			codeX = 56;
			break;
		case 49:
			codeX = 23;
			break;
		case 50:
			codeX = 55;
			break;
		case 51:
			codeX = 3;
			break;
		case 52:
			codeX = 25;
			break;
		case 53:
			codeX = 20;
			break;
		case 54:
			codeX = 60;
			break;
		case 55:
			codeX = 57;
			break;
		case 56:
			codeX = 34;
			break;
		case 57:
			codeX = 61;
			break;
		case 58:
			codeX = 22;
			break;
		case 59:
			codeX = 12;
			break;
		case 60:
			codeX = 45;
			break;
		case 61:
			codeX = 42;
			break;
		case 62:
			codeX = 6;
			break;
		default:
			codeX = 29;
			break;
		}
		int[] codes = new int[6];
		for (int i = 0; i < codes.length; i++) {
			int rOff = 7 * (5 - i);
			codes[i] = ((int) ((linkEncoding >>> rOff) & 0x7f)) - codeX;
			if (codes[i] < 0)
				codes[i] += 128;
		}

		// preexisting resolvedValue
		String linkString = (String) resolvedValues[index];
		char[] chars = linkString.toCharArray();
		int nCodes = codes.length;
		for (int i = 0; i < chars.length; i++) {
			int key = codes[i % nCodes];
			if (key == 0)
				break;
			chars[i] = (char) (chars[i] ^ key);
		}

		symbolicNames[index] = new String(chars);
		return index;
	}

	/**
	 * Use the 64 bit encoded link stored in the class variable resolvedValues array
	 * at position index
	 * 
	 * @param linkEncoding The LINK long value
	 * @return the Field if resolved
	 */
	private static final Field resolveField0(long linkEncoding) {
		Class owner, fType;
		String fname;
		Field f;
		int index = decodeEntry(linkEncoding);

		if (!(resolvedValues[index] instanceof String)) {
			return (Field) resolvedValues[index];
		}

		String linkString = symbolicNames[index];
		int sepidx = linkString.indexOf('\b');
		owner = resolveClass0(Long.parseLong(linkString.substring(0, sepidx), 36));
		int s1idx = sepidx + 1;
		sepidx = linkString.indexOf('\b', s1idx);
		fname = linkString.substring(s1idx, sepidx);
		fType = resolveClass0(Long.parseLong(linkString.substring(sepidx + 1), 36));

		// first scan the class hierarchy
		Class cls = owner;
		clloop: do {
			f = findDeclaredField(cls, fname, fType);
			if (f != null) {
				break clloop;
			}

			// scan implemented interfaces
			Class[] itable = cls.getInterfaces();
			Field match = null;

			// depth first search
			if (itable != null) {
				for (int k = 0; k < itable.length; k++) {
					match = findFieldInInterfaces(itable[k], fname, fType);
					if (match != null) {
						f = match;
						break clloop;
					}
				}
			}

			// if the java.lang.Object was reached stop
			if (cls.getName().equals("java.lang.Object")) {
				StringBuffer sb = new StringBuffer();
				sb.append("NoSuchFieldException").append(" in ").append(owner.getName()).append(' ')
						.append(fType.getName()).append(' ').append(fname);
				throw new RuntimeException(sb.toString());
			}

			cls = cls.getSuperclass();
			if (cls == null) {
				cls = resolveClass0(258722708249446l);
			}

		} while (true);

		// replace the stored string with the resolved field
		resolvedValues[index] = f;

		return f;

	}

	/**
	 * Use the 64 bit encoded link stored in the class variable resolvedValues array
	 * at position index
	 * 
	 * @param linkEncoding The LINK long value
	 * @return the Method if resolved
	 */
	private static final Method resolveMethod0(long linkEncoding) {
		Class owner;
		Class mType = null;
		String mname;
		Method m;
		int parmcount;
		Class[] parmTypes;
		int index = decodeEntry(linkEncoding);

		if (!(resolvedValues[index] instanceof String)) {
			return (Method) resolvedValues[index];
		}

		String linkString = symbolicNames[index];
		int sidx = 0;
		owner = resolveClass0(Long.parseLong(linkString.substring(sidx, sidx = linkString.indexOf('\b')), 36));
		mname = linkString.substring(sidx + 1, sidx = linkString.indexOf('\b', sidx + 1));
		// the remaining '\b'-terminated entries are the parameter types followed by the return type
		int typesStart = sidx + 1;
		parmcount = -1;
		do {
			parmcount++;
			sidx = sidx + 1;
		} while ((sidx = linkString.indexOf('\b', sidx)) > -1);
		parmcount -= 1;
		parmTypes = new Class[parmcount];
		sidx = typesStart;
		for (int i = 0; i < parmcount + 1; i++) {
			int nIdx = linkString.indexOf('\b', sidx);
			mType = resolveClass0(Long.parseLong(linkString.substring(sidx, nIdx), 36));
			if (i < parmcount)
				parmTypes[i] = mType;
			sidx = nIdx + 1;
		}

		// first scan the class hierarchy
		Class cls = owner;
		clloop: do {
			m = findDeclaredMethod(cls, mname, mType, parmcount, parmTypes);
			if (m != null) {
				break;
			}

			// if the java.lang.Object was reached stop
			if (cls.getName().equals("java.lang.Object")) {
				break clloop;
			}

			cls = cls.getSuperclass();
			if (cls == null) {
				cls = resolveClass0(258722708249446l);
				break clloop;
			}

		} while (true);

		if (m == null) {
			// Scan implemented interfaces
			cls = owner;
			iloop: do {
				Class[] itable = cls.getInterfaces();
				Method match = null;

				// depth first search
				if (itable != null) {
					for (int k = 0; k < itable.length; k++) {
						match = findMethodInInterfaces(itable[k], mname, mType, parmcount, parmTypes);
						if (match != null) {
							m = match;
							break iloop;
						}
					}
				}

				// if the java.lang.Object was reached stop
				if (cls.getName().equals("java.lang.Object")) {
					break iloop;
				}

				cls = cls.getSuperclass();
				if (cls == null) {
					cls = resolveClass0(258722708249446l);
				}

			} while (true);
		}

		if (m == null) {
			StringBuffer sb = new StringBuffer();
			sb.append("NoSuchMethodException").append(" in ").append(owner.getName()).append(' ').append(mType.getName())
					.append(' ').append(mname).append('(');
			for (int i = 0; i < parmcount; i++) {
				sb.append(parmTypes[i].getName());
				if (i + 1 < parmcount)
					sb.append(", ");
			}
			sb.append(')');
			throw new RuntimeException(sb.toString());
		}

		// replace the stored string with the resolved method
		resolvedValues[index] = m;

		return m;

	}

	/**
	 * Finds a Field declared in c or, depth first, in its interfaces.
	 * 
	 * @param c     The Class.
	 * @param name  The proposed field name.
	 * @param cType The proposed field type.
	 * @return The type match Field instance or null.
	 */
	private static final Field findFieldInInterfaces(Class c, String name, Class cType) {
		Field match = findDeclaredField(c, name, cType);
		if (match != null) {
			return match;
		}

		Class[] itable = c.getInterfaces();
		if (itable != null) {
			for (int k = 0; k < itable.length; k++) {
				match = findFieldInInterfaces(itable[k], name, cType);
				if (match != null) {
					return match;
				}
			}
		}
		return null;
	}

	/**
	 * Finds a Method member in c or, depth first, in its interfaces.
	 * 
	 * @param c     The Class.
	 * @param name  The proposed method name.
	 * @param rType The proposed return type.
	 * @param count The number of parameters.
	 * @param pTable The table of parameter types.
	 * @return The signature match member or null.
	 */
	private static final Method findMethodInInterfaces(Class c, String name, Class rType, int count, Class[] pTable) {
		
		Method match = findDeclaredMethod(c, name, rType, count, pTable);
		if (match != null) {
			return match;
		}

		Class[] itable = c.getInterfaces();
		if (itable != null) {
			for (int k = 0; k < itable.length; k++) {
				match = findMethodInInterfaces(itable[k], name, rType, count, pTable);
				if (match != null) {
					return match;
				}
			}
		}

		return null;
	}

	/**
	 * Returns a member found in c.
	 * 
	 * @param c     The Class.
	 * @param name  The proposed method name.
	 * @param rType The proposed return type.
	 * @param count The number of parameters.
	 * @param pTable The table of parameter types.
	 * @return The signature match member or null.
	 */
	private static final Method findDeclaredMethod(Class c, String name, Class rType, int count, Class[] pTable) {

		Method[] methods = c.getDeclaredMethods();
		for (int i = 0; i < methods.length; i++) {
			if (methods[i].getName().equals(name) && methods[i].getReturnType() == rType) {
				Class[] ptypes = methods[i].getParameterTypes();
				if (ptypes.length != count)
					continue;
				boolean match = true;
				for (int j = 0; j < count; j++) {
					if (ptypes[j] != pTable[j]) {
						match = false;
						break;
					}
				}

				if (match) {
					return methods[i];
				}
			}
		}

		return null;
	}

	/**
	 * Find the Field type in a list of fields.
	 * 
	 * @param c     The enclosing class.
	 * @param name  The proposed field name.
	 * @param cType The proposed field type.
	 * @return The matching field instance or null.
	 */
	private static final Field findDeclaredField(Class c, String name, Class cType) {
		// linear scan
		Field[] fields = c.getDeclaredFields();
		for (int i = 0; i < fields.length; i++)
			if (fields[i].getName().equals(name) && fields[i].getType() == cType)
				return fields[i];
		return null;
	}

	/**
	 * Use the 64 bit encoded link stored in the class variable resolvedValues array
	 * at position index
	 * 
	 * @param linkEncoding The LINK long value
	 * @return the Class if resolved
	 */
	private static final Class resolveClass0(long linkEncoding) {
		Class cls = null;
		int index = decodeEntry(linkEncoding);
		Object stored = resolvedValues[index];

		try {
			if (stored instanceof String) {
				cls = Class.forName(symbolicNames[index]);
				resolvedValues[index] = cls;
				return cls;
			}
		} catch (Exception e) {
			throw new RuntimeException(e.toString());
		}

		cls = (Class) stored;
		return cls;

	}

	private static final <T extends Throwable> RuntimeException rethrow(Throwable ex) throws T {
		throw (T) ex;
	}

	private static String stringSiteA(int idx, long longValue) {
		LinkageCell loaded = LinkageCell.cells.get(0);
		if (loaded == null) {
			try {
				loaded = LinkageCell.keep(0,
						LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "",
								stringSiteType()),
						null);
			} catch (LinkageError failed) {
				loaded = LinkageCell.keep(0, null, failed);
			}
		}
		try {
			return (String) ((CallSite) loaded.get()).getTarget().invokeExact(idx, longValue);
		} catch (Throwable thrown) {
			throw LinkageCell.pass(thrown);
		}
	}

	private static MethodHandle bootstrapHandle() {
		LinkageCell loaded = LinkageCell.cells.get(1);
		if (loaded == null) {
			try {
				loaded = LinkageCell.keep(1,
						MethodHandles.lookup().findStatic(DynamicLinker45.class, "",
								bootstrapType()),
						null);
			} catch (ReflectiveOperationException failed) {
				loaded = LinkageCell.keep(1, null, LinkageCell.failure(failed));
			} catch (LinkageError failed) {
				loaded = LinkageCell.keep(1, null, failed);
			}
		}
		return (MethodHandle) loaded.get();
	}

	private static MethodType bootstrapType() {
		return MethodType.methodType(CallSite.class, new Class<?>[] { MethodHandles.Lookup.class, String.class,
				MethodType.class });
	}

	private static MethodType stringSiteType() {
		return MethodType.methodType(String.class, new Class<?>[] { int.class, long.class });
	}

	private static String stringSiteB(int idx, long longValue) {
		LinkageCell loaded = LinkageCell.cells.get(2);
		if (loaded == null) {
			try {
				loaded = LinkageCell.keep(2,
						LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "",
								stringSiteType()),
						null);
			} catch (LinkageError failed) {
				loaded = LinkageCell.keep(2, null, failed);
			}
		}
		try {
			return (String) ((CallSite) loaded.get()).getTarget().invokeExact(idx, longValue);
		} catch (Throwable thrown) {
			throw LinkageCell.pass(thrown);
		}
	}

	private static MethodHandle invokerHandle() {
		LinkageCell loaded = LinkageCell.cells.get(3);
		if (loaded == null) {
			try {
				loaded = LinkageCell.keep(3,
						MethodHandles.lookup().findStatic(DynamicLinker45.class, "",
								invokerType()),
						null);
			} catch (ReflectiveOperationException failed) {
				loaded = LinkageCell.keep(3, null, LinkageCell.failure(failed));
			} catch (LinkageError failed) {
				loaded = LinkageCell.keep(3, null, failed);
			}
		}
		return (MethodHandle) loaded.get();
	}

	private static MethodType invokerType() {
		return MethodType.methodType(Object.class,
				new Class<?>[] { MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class,
						java.lang.Object[].class });
	}

	private static final class LinkageCell {
		static final java.util.concurrent.atomic.AtomicReferenceArray<LinkageCell> cells = new java.util.concurrent.atomic.AtomicReferenceArray<LinkageCell>(
				4);
		final Object value;
		final LinkageError error;

		LinkageCell(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		static LinkageCell keep(int idx, Object value, LinkageError error) {
			LinkageCell discovered = new LinkageCell(value, error);
			cells.compareAndSet(idx, null, discovered);
			return cells.get(idx);
		}

		Object get() {
			if (error != null) {
				throw error;
			}
			return value;
		}

		static Object site(MethodHandle bootstrap, Object... parameters) {
			try {
				Object discovered = bootstrap.invokeWithArguments(parameters);
				if (!(discovered instanceof CallSite)) {
					throw new ClassCastException();
				}
				if (!((CallSite) discovered).getTarget().type().equals(parameters[2])) {
					throw new WrongMethodTypeException();
				}
				return discovered;
			} catch (Error failed) {
				throw failed;
			} catch (Throwable failed) {
				throw new BootstrapMethodError(failed);
			}
		}

		static Object constant(MethodHandle bootstrap, Object... parameters) {
			try {
				if (bootstrap.type().parameterCount() < 2
						|| bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}
				return MethodHandles.identity((Class<?>) parameters[2])
						.invoke(bootstrap.invokeWithArguments(parameters));
			} catch (Error failed) {
				throw failed;
			} catch (Throwable failed) {
				throw new BootstrapMethodError(failed);
			}
		}

		static LinkageError failure(ReflectiveOperationException failed) {
			if (failed.getCause() instanceof LinkageError) {
				return (LinkageError) failed.getCause();
			}
			LinkageError error = new IncompatibleClassChangeError(failed.getMessage());
			if (failed instanceof IllegalAccessException) {
				error = new IllegalAccessError(failed.getMessage());
			}
			if (failed instanceof NoSuchMethodException) {
				error = new NoSuchMethodError(failed.getMessage());
			}
			if (failed instanceof NoSuchFieldException) {
				error = new NoSuchFieldError(failed.getMessage());
			}
			error.initCause(failed.getCause() == null ? failed : failed.getCause());
			return error;
		}

		static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
			throw (T) thrown;
		}
	}
}
