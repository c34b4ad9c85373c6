/*
 * An abstract Motion implementation that holds a name, an owning Position, a LogLevel model, a
 * color built from that model, and two pairs of size values that the Motion getters and setters
 * read and write. The static part turns packed long tokens into classes, methods and fields:
 * decodeSlot recovers a slot's key text once, then loadClass, resolveMethod and resolveField parse
 * that text and replace the slot's String entry with the resolved reflective object. getTitle uses
 * the same machinery through a MutableCallSite that, on its first call, resolves a method handle
 * from the token, retargets itself to it and invokes it. Every link step is cached in CallLinkage
 * cells, so each one runs at most once per cell.
 */
package app.linkage;

import java.awt.Color;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicReferenceArray;

public abstract class Widget4 implements Motion {
	/**
	 * The four size fields are paired crosswise with the Motion accessors: currentWidth is written
	 * by setSpeed and read by getScale, width by setRotation and getHeight, height by setScale and
	 * getRotation, currentHeight by setMass and getLength.
	 */
	private double currentWidth;
	private double currentHeight;
	private double width;
	private double height;
	private final String name;
	private final Position owner;
	private LogLevel model;
	private final Color color;
	private Palette2 layout = new Palette2();

	public Widget4(LogLevel model, String name, Position pos, double width,
			double height) {
		this.width = width;
		this.currentWidth = width;
		this.height = height;
		this.currentHeight = height;
		this.name = name;
		this.owner = pos;
		this.model = model;
		// The color is computed once here from the constructor's model, so a later setDescriptor
		// changes the model but not this color.
		this.color = new Color(model.c());
	}

	@Override
	public void setSpeed(double y) {
		currentWidth = y;
	}

	public String getTitle() {
		// Outside primary mode the title comes from the dynamically linked call site, using a
		// fixed variant and token; in primary mode it comes from the model.
		if (!GameHud.instance.isPrimaryMode())
			return invokeSite(195, 329366730956670L);
		return model.a();
	}

	@Override
	public void setRotation(double angle) {
		this.width = angle;
	}

	@Override
	public double getRotation() {
		return height;
	}

	@Override
	public double getScale() {
		return currentWidth;
	}

	@Override
	public void setScale(double z) {
		this.height = z;
	}

	@Override
	public double getDistance() {
		// Returns whichever is larger, the looked-up value for this name plus 2.0 or the owner's
		// X; with a lookup of 3 and an X of 10 the result is 10.
		return Math.max(AppController2.instance.p().b().d(name) + 2.0, owner.getX());
	}

	@Override
	public void setMass(double h) {
		currentHeight = h;
	}

	@Override
	public double getMass() {
		// The owner's Y plus a constant 25, so a Y of 5 gives 30.
		return 25.0 + owner.getY();
	}

	public void setDescriptor(LogLevel model) {
		this.model = model;
	}

	@Override
	public double getHeight() {
		return width;
	}

	public Position getOwner() {
		return owner;
	}

	public Color getColor() {
		// The stored color is used only outside primary mode; primary mode always draws in white.
		if (!GameHud.instance.isPrimaryMode())
			return color;
		return Color.WHITE;
	}

	public String getName14() {
		return name;
	}

	@Override
	public double getLength() {
		return currentHeight;
	}

	public LogLevel getModel() {
		return model;
	}

	/**
	 * Each slot holds either a String that still needs resolving or the resolved Class, Method or
	 * Field; classNames holds the recovered key text for the same slot. The slot taken from a
	 * token must be below 5 to index these arrays.
	 */
	private static final Object cache[] = new Object[5];
	private static final String classNames[] = new String[5];
	static {
		// initTables touches only cache and classNames, which matters because static initializers
		// run in textual order and HANDLE_TABLE further down is not assigned yet when this block
		// runs.
		initTables();
	}

	/**
	 * Resolves a token to a Class: a slot still holding a String is loaded with Class.forName on
	 * its recovered name and the Class replaces the String, so later calls skip loading. Slot 1
	 * already holds int.class, so it is returned as is. A loading failure is rethrown as a
	 * RuntimeException carrying only the original exception's text.
	 */
	private static Class loadClass(long t) {
		Object entry = null;
		int slot = decodeSlot(t);
		entry = cache[slot];
		Class result = null;
		try {
			if (entry instanceof String) {
				result = Class.forName(classNames[slot]);
				cache[slot] = result;
				return result;
			}
		} catch (Exception e) {
			throw new RuntimeException(e.toString());
		}
		result = (Class) entry;
		return result;
	}

	/**
	 * The key text is '\b'-separated: a base-36 token for the owner class, the method name, then
	 * one base-36 type token per entry, each ending in '\b'; the last type entry is the return
	 * type and the earlier ones are parameters.
	 */
	private static Method resolveMethod(long t) {
		int slot = decodeSlot(t);
		Object entry = cache[slot];
		if (entry instanceof String) {
			String key = classNames[slot];
			int idx = key.indexOf('\b');
			Class clazz = loadClass(Long.parseLong(key.substring(0, idx), 36));
			int old_idx = idx + 1;
			idx = key.indexOf('\b', old_idx);
			String name = key.substring(old_idx, idx);
			// counts the type entries that follow the name
			int delimiterCount = -1;
			int scan = idx;
			do {
				++delimiterCount;
				++scan;
			} while ((scan = key.indexOf('\b', scan)) > -1);
			Class[] paramTypes = new Class[delimiterCount - 1];
			old_idx = idx + 1;
			Class returnType = null;
			// Every type entry goes through returnType, so after the loop it holds the last entry,
			// while the earlier entries fill paramTypes in order.
			for (int i = 0; i < delimiterCount; ++i) {
				idx = key.indexOf('\b', old_idx);
				returnType = loadClass(Long.parseLong(
						key.substring(old_idx, idx), 36));
				if (i < paramTypes.length)
					paramTypes[i] = returnType;
				old_idx = idx + 1;
			}
			// The first pass walks declared methods up the superclass chain to Object; a null
			// superclass (an interface or a primitive type) stops the walk after loading the class
			// of a fixed token.
			Class current = clazz;
			while (true) {
				Method m = findDeclaredMethod(current, name, returnType,
						paramTypes.length, paramTypes);
				if (m != null) {
					cache[slot] = m;
					return m;
				}
				if (current.getName().equals("java.lang.Object"))
					break;
				current = current.getSuperclass();
				if (current == null) {
					loadClass(230953699847934L);
					break;
				}
			}
			// The second pass searches the interfaces of each class in the chain, recursing into
			// superinterfaces, with the fixed-token class taking the place of a null superclass.
			// It runs only when no class in the first pass declared a match.
			current = clazz;
			while (true) {
				Class[] interfaces = current.getInterfaces();
				if (interfaces != null) {
					for (int i = 0; i < interfaces.length; ++i) {
						Method m = findMethod(interfaces[i], name, returnType,
								paramTypes.length, paramTypes);
						if (m != null) {
							cache[slot] = m;
							return m;
						}
					}
				}
				if (current.getName().equals("java.lang.Object"))
					break;
				current = current.getSuperclass();
				if (current == null)
					current = loadClass(230953699847934L);
			}
			// No match was found in either pass, so the error message lists the owner, return
			// type, name and parameter types.
			StringBuffer sb = new StringBuffer();
			sb.append("NoSuchMethodException in ").append(clazz.getName())
					.append(' ').append(returnType.getName()).append(' ')
					.append(name).append('(');
			for (int i = 0; i < paramTypes.length; ++i) {
				sb.append(paramTypes[i].getName());
				if (i + 1 < paramTypes.length)
					sb.append(", ");
			}
			sb.append(')');
			throw new RuntimeException(sb.toString());
		}
		return (Method) entry;
	}

	/**
	 * Depth-first search: methods declared on the type itself first, then each superinterface in
	 * getInterfaces order, returning the first exact match.
	 */
	private static Method findMethod(Class clazz, String name, Class returnType,
			int paramCount, Class[] paramTypes) {
		Method m = findDeclaredMethod(clazz, name, returnType, paramCount,
				paramTypes);
		if (m != null)
			return m;
		Class[] interfaces = clazz.getInterfaces();
		if (interfaces != null) {
			for (int i = 0; i < interfaces.length; ++i) {
				m = findMethod(interfaces[i], name, returnType, paramCount,
						paramTypes);
				if (m != null)
					return m;
			}
		}
		return null;
	}

	/**
	 * Field keys hold three parts: a base-36 owner token, the field name, then a base-36 field
	 * type token that runs to the end of the text with no trailing '\b'.
	 */
	private static Field resolveField(long t) {
		int slot = decodeSlot(t);
		Object entry = cache[slot];
		if (entry instanceof String) {
			String key = classNames[slot];
			int idx = key.indexOf('\b');
			Class clazz = loadClass(Long.parseLong(key.substring(0, idx), 36));
			int old_idx = idx + 1;
			idx = key.indexOf('\b', old_idx);
			String name = key.substring(old_idx, idx);
			old_idx = idx + 1;
			Class fieldClazz = loadClass(Long
					.parseLong(key.substring(old_idx), 36));
			// At each level of the superclass chain, declared fields are checked before that
			// class's interfaces, and only then does the search move up a level; once Object has
			// been checked with no match, it fails with a RuntimeException.
			Class current = clazz;
			while (true) {
				Field f = findDeclaredField(current, name, fieldClazz);
				if (f != null) {
					cache[slot] = f;
					return f;
				}
				Class[] interfaces = current.getInterfaces();
				if (interfaces != null) {
					for (int i = 0; i < interfaces.length; ++i) {
						Field field = findField(interfaces[i], name, fieldClazz);
						if (field != null) {
							cache[slot] = field;
							return field;
						}
					}
				}
				if (!current.getName().equals("java.lang.Object")) {
					current = current.getSuperclass();
					if (current == null)
						current = loadClass(230953699847934L);
				} else {
					StringBuffer sb = new StringBuffer();
					sb.append("NoSuchFieldException in ").append(clazz.getName())
							.append(' ').append(fieldClazz.getName()).append(
									' ').append(name);
					throw new RuntimeException(sb.toString());
				}
			}
		}
		return (Field) entry;
	}

	/**
	 * Same depth-first order as findMethod, applied to fields: declared fields of the type, then
	 * each superinterface recursively.
	 */
	private static Field findField(Class clazz, String name, Class fieldClass) {
		Field f = findDeclaredField(clazz, name, fieldClass);
		if (f != null)
			return f;
		Class[] interfaces = clazz.getInterfaces();
		if (interfaces != null) {
			for (int i = 0; i < interfaces.length; ++i) {
				Field field = findField(interfaces[i], name, fieldClass);
				if (field != null)
					return field;
			}
		}
		return null;
	}

	// Decodes the table entry of the slot packed into the token on first use.
	private static int decodeSlot(long value) {
		// The slot is the token's top 18 bits. It returns early when the text is already recovered
		// or the entry is no longer a String, so each slot's text is computed at most once.
		int slot = (int) (value >>> 46);
		if (classNames[slot] != null)
			return slot;
		Object entry = cache[slot];
		if (!(entry instanceof String))
			return slot;
		int seed = 0;
		// Six bits starting at bit 42 choose one of the 64 seeds in HANDLE_TABLE; every case does
		// the same as indexing the table directly with that value.
		switch ((int) ((value >>> 42) & 0x3F)) {
		case 0:
			seed = HANDLE_TABLE[0];
			break;
		case 1:
			seed = HANDLE_TABLE[1];
			break;
		case 2:
			seed = HANDLE_TABLE[2];
			break;
		case 3:
			seed = HANDLE_TABLE[3];
			break;
		case 4:
			seed = HANDLE_TABLE[4];
			break;
		case 5:
			seed = HANDLE_TABLE[5];
			break;
		case 6:
			seed = HANDLE_TABLE[6];
			break;
		case 7:
			seed = HANDLE_TABLE[7];
			break;
		case 8:
			seed = HANDLE_TABLE[8];
			break;
		case 9:
			seed = HANDLE_TABLE[9];
			break;
		case 10:
			seed = HANDLE_TABLE[10];
			break;
		case 11:
			seed = HANDLE_TABLE[11];
			break;
		case 12:
			seed = HANDLE_TABLE[12];
			break;
		case 13:
			seed = HANDLE_TABLE[13];
			break;
		case 14:
			seed = HANDLE_TABLE[14];
			break;
		case 15:
			seed = HANDLE_TABLE[15];
			break;
		case 16:
			seed = HANDLE_TABLE[16];
			break;
		case 17:
			seed = HANDLE_TABLE[17];
			break;
		case 18:
			seed = HANDLE_TABLE[18];
			break;
		case 19:
			seed = HANDLE_TABLE[19];
			break;
		case 20:
			seed = HANDLE_TABLE[20];
			break;
		case 21:
			seed = HANDLE_TABLE[21];
			break;
		case 22:
			seed = HANDLE_TABLE[22];
			break;
		case 23:
			seed = HANDLE_TABLE[23];
			break;
		case 24:
			seed = HANDLE_TABLE[24];
			break;
		case 25:
			seed = HANDLE_TABLE[25];
			break;
		case 26:
			seed = HANDLE_TABLE[26];
			break;
		case 27:
			seed = HANDLE_TABLE[27];
			break;
		case 28:
			seed = HANDLE_TABLE[28];
			break;
		case 29:
			seed = HANDLE_TABLE[29];
			break;
		case 30:
			seed = HANDLE_TABLE[30];
			break;
		case 31:
			seed = HANDLE_TABLE[31];
			break;
		case 32:
			seed = HANDLE_TABLE[32];
			break;
		case 33:
			seed = HANDLE_TABLE[33];
			break;
		case 34:
			seed = HANDLE_TABLE[34];
			break;
		case 35:
			seed = HANDLE_TABLE[35];
			break;
		case 36:
			seed = HANDLE_TABLE[36];
			break;
		case 37:
			seed = HANDLE_TABLE[37];
			break;
		case 38:
			seed = HANDLE_TABLE[38];
			break;
		case 39:
			seed = HANDLE_TABLE[39];
			break;
		case 40:
			seed = HANDLE_TABLE[40];
			break;
		case 41:
			seed = HANDLE_TABLE[41];
			break;
		case 42:
			seed = HANDLE_TABLE[42];
			break;
		case 43:
			seed = HANDLE_TABLE[43];
			break;
		case 44:
			seed = HANDLE_TABLE[44];
			break;
		case 45:
			seed = HANDLE_TABLE[45];
			break;
		case 46:
			seed = HANDLE_TABLE[46];
			break;
		case 47:
			seed = HANDLE_TABLE[47];
			break;
		case 48:
			seed = HANDLE_TABLE[48];
			break;
		case 49:
			seed = HANDLE_TABLE[49];
			break;
		case 50:
			seed = HANDLE_TABLE[50];
			break;
		case 51:
			seed = HANDLE_TABLE[51];
			break;
		case 52:
			seed = HANDLE_TABLE[52];
			break;
		case 53:
			seed = HANDLE_TABLE[53];
			break;
		case 54:
			seed = HANDLE_TABLE[54];
			break;
		case 55:
			seed = HANDLE_TABLE[55];
			break;
		case 56:
			seed = HANDLE_TABLE[56];
			break;
		case 57:
			seed = HANDLE_TABLE[57];
			break;
		case 58:
			seed = HANDLE_TABLE[58];
			break;
		case 59:
			seed = HANDLE_TABLE[59];
			break;
		case 60:
			seed = HANDLE_TABLE[60];
			break;
		case 61:
			seed = HANDLE_TABLE[61];
			break;
		case 62:
			seed = HANDLE_TABLE[62];
			break;
		case 63:
			seed = HANDLE_TABLE[63];
			break;
		}
		// The low 42 bits hold six 7-bit groups, read most significant first, and each has the
		// seed subtracted modulo 128; a group of 5 with a seed of 10 gives 5 - 10 + 128 = 123.
		int codes[] = new int[6];
		for (int i = 0; i < codes.length; ++i) {
			int shift = (6 - i - 1) * 7;
			int seedValue = (int) (value >>> shift) & 0x7F;
			seedValue -= seed;
			if (seedValue < 0)
				seedValue += 128;
			codes[i] = seedValue;
		}
		char chars[] = ((String) entry).toCharArray();
		// The codes are applied cyclically, so character 6 uses code 0 again, and the first zero
		// code ends the XOR, leaving the rest of the characters unchanged.
		for (int i = 0; i < chars.length; ++i) {
			int idx = codes[i % codes.length];
			if (idx == 0)
				break;
			chars[i] ^= idx;
		}
		// Only the recovered text is stored; the cache entry stays a String until a resolve method
		// replaces it with the reflective object.
		classNames[slot] = new String(chars);
		return slot;
	}

	/**
	 * Holds 64 entries, one for each value of the 6-bit selector read in decodeSlot.
	 */
	private static final int HANDLE_TABLE[] = new int[] { 0, 16, 52, 11, 3, 1,
			4, 27, 39, 34, 49, 44, 18, 55, 40, 53, 13, 7, 5, 43, 59, 41, 10,
			42, 32, 12, 50, 6, 26, 17, 37, 46, 22, 63, 60, 58, 57, 36, 28, 31,
			14, 15, 29, 62, 19, 20, 48, 47, 35, 56, 54, 24, 33, 25, 8, 30, 38,
			23, 2, 9, 21, 51, 61, 45 };

	/**
	 * Three shared cells: 0 holds the linked call site used by invokeSite, 1 the handle from
	 * createCallSiteHandle, 2 the handle from bootstrapCallHandle. A cell holds either a value or
	 * the LinkageError that arose when computing it.
	 */
	private static final class CallLinkage {
		static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray<CallLinkage>(
				3);
		final Object value;
		final LinkageError error;

		CallLinkage(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		static CallLinkage keep(int kind, Object value, LinkageError error) {
			// compareAndSet keeps only the first stored outcome, so threads racing to link a cell
			// all go on to use the same result, including a failure.
			cells.compareAndSet(kind, null, new CallLinkage(value, error));
			return cells.get(kind);
		}

		Object get() {
			// A stored failure is rethrown on every later use rather than retried.
			if (error != null)
				throw error;
			return value;
		}

		/**
		 * Invokes the bootstrap with lookup, name and type, and requires the result to be a
		 * CallSite whose target has exactly the requested type in args[2]. Errors pass through
		 * unchanged; any other throwable is wrapped in BootstrapMethodError.
		 */
		static Object site(MethodHandle bootstrap, Object... args) {
			try {
				Object result = bootstrap.invokeWithArguments(args);
				if (!(result instanceof CallSite))
					throw new ClassCastException();
				if (!((CallSite) result).getTarget().type().equals(args[2]))
					throw new WrongMethodTypeException();
				return result;
			} catch (Error e) {
				throw e;
			} catch (Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}

		static Object constant(MethodHandle bootstrap, Object... args) {
			try {
				if (bootstrap.type().parameterCount() < 2
						|| bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
					throw new BootstrapMethodError();
				return MethodHandles.identity((Class<?>) args[2]).invoke(
						bootstrap.invokeWithArguments(args));
			} catch (Error e) {
				throw e;
			} catch (Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}

		/**
		 * Converts a reflective failure into the matching LinkageError subtype, defaulting to
		 * IncompatibleClassChangeError; an existing LinkageError cause is returned as it is. The
		 * new error's cause is the original cause, or the exception itself when there is none.
		 */
		static LinkageError failure(ReflectiveOperationException exception) {
			if (exception.getCause() instanceof LinkageError)
				return (LinkageError) exception.getCause();
			LinkageError error = new IncompatibleClassChangeError(exception
					.getMessage());
			if (exception instanceof IllegalAccessException)
				error = new IllegalAccessError(exception.getMessage());
			if (exception instanceof NoSuchMethodException)
				error = new NoSuchMethodError(exception.getMessage());
			if (exception instanceof NoSuchFieldException)
				error = new NoSuchFieldError(exception.getMessage());
			error.initCause(exception.getCause() == null ? exception
					: exception.getCause());
			return error;
		}

		/**
		 * The unchecked generic cast lets a checked throwable be rethrown without declaring it;
		 * callers write "throw pass(...)" so the compiler sees the method as ending there.
		 */
		static <T extends Throwable> RuntimeException pass(Throwable throwable)
				throws T {
			throw (T) throwable;
		}
	}

	/**
	 * Links cell 0 once, using the call site bootstrap and the type (int, long)String, and then
	 * calls the site's current target. invokeExact needs the call's static type to match that type
	 * exactly, hence the int and long arguments and the String cast.
	 */
	private static String invokeSite(int variant, long token) {
		CallLinkage linkage = CallLinkage.cells.get(0);
		if (linkage == null)
			try {
				linkage = CallLinkage.keep(0, CallLinkage.site(
						createCallSiteHandle(), MethodHandles.lookup(), "",
						invokeSiteType()), null);
			} catch (LinkageError failure) {
				linkage = CallLinkage.keep(0, null, failure);
			}
		try {
			return (String) ((CallSite) linkage.get()).getTarget()
					.invokeExact(variant, token);
		} catch (Throwable throwable) {
			throw CallLinkage.pass(throwable);
		}
	}

	/**
	 * The handle is looked up on Widget4 with the type (Lookup, String, MethodType)CallSite, which
	 * is the signature of createCallSite; a lookup failure is converted by failure and cached.
	 */
	private static MethodHandle createCallSiteHandle() {
		CallLinkage linkage = CallLinkage.cells.get(1);
		if (linkage == null)
			try {
				linkage = CallLinkage.keep(1,
						MethodHandles.lookup().findStatic(Widget4.class, "",
								createCallSiteType()), null);
			} catch (ReflectiveOperationException failure) {
				linkage = CallLinkage.keep(1, null, CallLinkage
						.failure(failure));
			} catch (LinkageError failure) {
				linkage = CallLinkage.keep(1, null, failure);
			}
		return (MethodHandle) linkage.get();
	}

	private static MethodType createCallSiteType() {
		Class<?>[] parameters = { MethodHandles.Lookup.class, String.class,
				MethodType.class };
		return MethodType.methodType(CallSite.class, parameters);
	}

	private static MethodType invokeSiteType() {
		Class<?>[] parameters = { int.class, long.class };
		return MethodType.methodType(String.class, parameters);
	}

	/**
	 * Same caching pattern as createCallSiteHandle, with the type (Lookup, MutableCallSite,
	 * String, MethodType, Object[])Object, which is the signature of bootstrapCall.
	 */
	private static MethodHandle bootstrapCallHandle() {
		CallLinkage linkage = CallLinkage.cells.get(2);
		if (linkage == null)
			try {
				linkage = CallLinkage.keep(2,
						MethodHandles.lookup().findStatic(Widget4.class, "",
								bootstrapCallType()), null);
			} catch (ReflectiveOperationException failure) {
				linkage = CallLinkage.keep(2, null, CallLinkage
						.failure(failure));
			} catch (LinkageError failure) {
				linkage = CallLinkage.keep(2, null, failure);
			}
		return (MethodHandle) linkage.get();
	}

	private static MethodType bootstrapCallType() {
		Class<?>[] parameters = { MethodHandles.Lookup.class,
				MutableCallSite.class, String.class, MethodType.class,
				Object[].class };
		return MethodType.methodType(Object.class, parameters);
	}

	/**
	 * The site's first target collects all call arguments into an Object[] and binds lookup, site,
	 * dispatcher and type in front of them. For the type (int, long)String, asCollector turns the
	 * trailing Object[] into two parameters, and explicitCastArguments boxes the int and long so
	 * the target fits the site.
	 */
	private static CallSite createCallSite(MethodHandles.Lookup lookup,
			String dispatcher, MethodType type) {
		MutableCallSite site = new MutableCallSite(type);
		try {
			MethodHandle bootstrap = bootstrapCallHandle();
			bootstrap = bootstrap.asCollector(Object[].class, type
					.parameterCount());
			bootstrap = MethodHandles.insertArguments(bootstrap, 0, lookup,
					site, dispatcher, type);
			bootstrap = MethodHandles.explicitCastArguments(bootstrap, type);
			site.setTarget(bootstrap);
			return site;
		} catch (Exception exception) {
			throw new RuntimeException(""
					+ " : " + dispatcher + " : " + type.toString(), exception);
		}
	}

	/**
	 * Runs on a site's first invocation. The token is read from the last argument, so that
	 * argument must be a boxed Long. The site is retargeted to the resolved handle so later calls
	 * skip this method, and the handle is then spread over args to finish the current call.
	 */
	private static Object bootstrapCall(MethodHandles.Lookup lookup,
			MutableCallSite site, String dispatcher, MethodType type,
			Object[] args) {
		try {
			long token = (Long) args[args.length - 1];
			MethodHandle handle = resolveHandle(lookup, site, dispatcher, type,
					token);
			site.setTarget(MethodHandles.explicitCastArguments(handle, type));
			handle = handle.asSpreader(Object[].class, args.length);
			return handle.invoke(args);
		} catch (Throwable exception) {
			throw sneakyThrow(exception);
		}
	}

	private static <T extends Throwable> RuntimeException sneakyThrow(
			Throwable throwable) throws T {
		throw (T) throwable;
	}

	/**
	 * The dispatcher's first character picks the handle kind. Four codes select a field getter,
	 * setter, static getter or static setter; any other code resolves a method, using one code for
	 * findVirtual, one for findStatic and findSpecial for the rest.
	 */
	private static MethodHandle resolveHandle(MethodHandles.Lookup lookup,
			MutableCallSite site, String dispatcher, MethodType type,
			long token) {
		char opcode = dispatcher.charAt(0);
		MethodHandle handle = null;
		Field field = null;
		Method method = null;
		try {
			if ((opcode == 0xC7) || (opcode == 0x6B) || (opcode == 0x52)
					|| (opcode == 0xDB)) {
				field = resolveField(token);
				Class owner = field.getDeclaringClass();
				String name = field.getName();
				Class storage = field.getType();
				if (opcode == 0xC7)
					handle = lookup.findGetter(owner, name, storage);
				else if (opcode == 0x6B)
					handle = lookup.findSetter(owner, name, storage);
				else if (opcode == 0x52)
					handle = lookup.findStaticGetter(owner, name, storage);
				else
					handle = lookup.findStaticSetter(owner, name, storage);
			} else {
				method = resolveMethod(token);
				Class owner = method.getDeclaringClass();
				String name = method.getName();
				MethodType declared = MethodType.methodType(method
						.getReturnType(), method.getParameterTypes());
				if (opcode == 0xF3)
					handle = lookup.findVirtual(owner, name, declared);
				else if (opcode == 0x6D)
					handle = lookup.findStatic(owner, name, declared);
				else
					handle = lookup.findSpecial(owner, name, declared, owner);
			}
			// Appends an ignored long parameter at the site's last position so the handle accepts
			// the trailing token; an instance getter typed (Owner)T becomes (Owner, long)T.
			handle = MethodHandles.dropArguments(handle, type
					.parameterCount() - 1, long.class);
			return handle;
		} catch (Exception exception) {
			StringBuilder message = new StringBuilder();
			message.append(exception.getClass().getName()).append(" : ");
			message.append(field != null ? field.toString()
					: method != null ? method.toString() : " null ").append(
					" : ");
			message.append(exception.toString());
			throw new RuntimeException(message.toString());
		}
	}

	/**
	 * Slot 1 starts as a ready Class with its text already set, so decodeSlot and Class.forName
	 * both skip it. Every other slot starts as a String that is resolved on first use.
	 */
	private static void initTables() {
		cache[0] = "";
		cache[1] = int.class;
		classNames[1] = "java/lang/Integer";
		cache[2] = "";
		cache[3] = "";
		cache[4] = "";
	}

	/**
	 * Looks only at methods declared directly on clazz, including non-public ones, and needs
	 * identical return and parameter classes, so a subtype or a boxed type does not match; the
	 * first match in getDeclaredMethods order is returned.
	 */
	private static Method findDeclaredMethod(Class clazz, String name,
			Class returnType, int paramCount, Class[] paramTypes) {
		Method[] methods = clazz.getDeclaredMethods();
		for (Method m : methods) {
			if (!m.getName().equals(name))
				continue;
			if (m.getReturnType() != returnType)
				continue;
			Class[] ftypes = m.getParameterTypes();
			if (ftypes.length != paramCount)
				continue;
			boolean match = true;
			for (int i = 0; i < paramCount; ++i) {
				if (ftypes[i] == paramTypes[i])
					continue;
				match = false;
				break;
			}
			if (match)
				return m;
		}
		return null;
	}

	/**
	 * Matches on name and on exactly the given field type, among fields declared directly on
	 * clazz.
	 */
	private static Field findDeclaredField(Class clazz, String name, Class fieldClass) {
		Field[] fields = clazz.getDeclaredFields();
		for (Field f : fields) {
			if (!f.getName().equals(name))
				continue;
			if (f.getType() == fieldClass)
				return f;
		}
		return null;
	}
}
