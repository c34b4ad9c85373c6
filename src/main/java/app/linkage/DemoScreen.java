/*
 * A demo scene that draws one text string with a bitmap font in several ways (plain, alpha-tested,
 * and scaled by ten) and adds captions, labels and two rectangles. Every string it shows comes
 * from decodeTextN methods. Each of these builds an (int, long) -> String call site once through
 * bootstrap, stores it in a LinkageCell slot and then invokes it. A call site made by bootstrap
 * runs invokeLinked on its first call. invokeLinked turns the trailing long link site into a field
 * or method handle through resolveField or resolveMethod and retargets the site, so later calls
 * skip resolution. The resolve methods share two five-cell static tables: decodeCell fills
 * decodedStrings from text held in resolvedCache, and the resolvers replace that text with the
 * Class, Field or Method they find.
 */
package app.linkage;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.lwjgl.opengl.GL11;

/**
 * Scene whose update and onKeyHook do nothing, so render draws the same frame every time
 * regardless of elapsed time or input.
 */
public class DemoScreen extends BaseScene {
	/**
	 * Assigned only in init. render dereferences it, so render must not run before init has
	 * completed.
	 */
	private BitmapFont fontRenderer;

	public DemoScreen() {
		// The title handed to BaseScene is looked up by a fixed index through Strings.get.
		super(Strings.get(5907));
		
	}
	
	/**
	 * Wraps a new scene in a GameWindow2, asks for an 800 by 600 mode with the third flag false,
	 * and starts it. A FlaggedException from any of these steps is only printed, after which main
	 * returns normally.
	 */
	public static void main(String[] args) {
		try {
			GameWindow2 gw = new GameWindow2(new DemoScreen());
			gw.setDisplayMode(800, 600, false);
			gw.start();
		} catch (FlaggedException e) {
			e.printStackTrace();
		}
	}

	// Bootstrapping and resolution -----------------------------------------

	private static final Object[] resolvedCache;
	static {
		// Both tables must exist before initTables writes into them. Because both have five
		// entries, every cell index that decodeCell extracts must be below 5, or the array access
		// throws.
		resolvedCache = new Object[5];
		decodedStrings = new String[5];
		initTables();
	}

	/**
	 * Decodes the cell and, while it still holds text, parses three parts split by the character
	 * with code 8: a base-36 link site for the declaring class, the field name, and a base-36 link
	 * site for the field type. It searches from the declaring class upward and replaces the text
	 * with the Field it finds, so any later call for the cell returns the cached Field at once.
	 */
	private static Field resolveField(long linkSite) {
		int cellIdx = decodeCell(linkSite);
		Object resolved = resolvedCache[cellIdx];
		if (resolved instanceof String) {
			String descriptor = decodedStrings[cellIdx];
			int semiIdx = descriptor.indexOf(8);
			// The first part is read in radix 36 and used as another link site, so one cell refers
			// to classes through other cells; for example "1a" parses as 1*36+10 = 46.
			long declaringClassNameHash =
				Long.parseLong(descriptor.substring(0, semiIdx), 36);
			Class declaringClass = resolveClass(declaringClassNameHash);

			int startIdx = semiIdx + 1;
			semiIdx = descriptor.indexOf(8, startIdx);
			String fieldName = descriptor.substring(startIdx, semiIdx);

			startIdx = semiIdx + 1;
			// The type part runs to the end of the descriptor, so a field descriptor has no
			// separator after its last part.
			long fieldTypeNameHash =
				Long.parseLong(descriptor.substring(startIdx), 36);
			Class fieldType = resolveClass(fieldTypeNameHash);

			Class currentDeclaringClass = declaringClass;
			// At each level the class's own declared fields are checked before its interfaces. The
			// loop ends only by returning a match or by the throw once java.lang.Object has been
			// searched.
			while (true) {
				Field f = findDeclaredField(currentDeclaringClass, fieldName, fieldType);
				if (f != null) {
					resolvedCache[cellIdx] = f;
					return f;
				}
				Class[] itfs = currentDeclaringClass.getInterfaces();
				if (itfs != null) {
					for (int i = 0; i < itfs.length; i++) {
						Class itf = itfs[i];
						// findField also descends into superinterfaces, so a constant declared on
						// an inherited interface is found at the first class level that lists that
						// interface.
						f = findField(itf, fieldName, fieldType);
						if (f != null) {
							resolvedCache[cellIdx] = f;
							return f;
						}
					}
				}
				// This test comes after Object's own fields and interfaces have been searched, so
				// Object is included in the walk before the failure is reported.
				if (currentDeclaringClass.getName().equals("java.lang.Object")) {
					StringBuffer sb = new StringBuffer();
					sb.append("NoSuchFieldException in ");
					sb.append(declaringClass.getName()).append(' ');
					sb.append(fieldType.getName()).append(' ');
					sb.append(fieldName);
					throw new RuntimeException(sb.toString());
				}
				currentDeclaringClass = currentDeclaringClass.getSuperclass();
				// getSuperclass yields null when the walk starts from an interface, and the walk
				// then continues from the class resolved through this fixed link site.
				if (currentDeclaringClass == null)
					currentDeclaringClass = resolveClass(248321705912767L);
			}
		} else {
			return (Field) resolved;
		}
	}

	/**
	 * Depth-first search of a type and its superinterfaces, taken in getInterfaces order. The
	 * first match wins, and null means none was found. Superclasses are not visited, so callers
	 * walk the class chain themselves.
	 */
	private static Field findField(
		Class declaringClass,
		String name, Class type)
	{
		Field f = findDeclaredField(declaringClass, name, type);
		if (f != null) {
			return f;
		}
		Class[] itfs = declaringClass.getInterfaces();
		if (itfs != null) {
			int i = 0;
			while (i < itfs.length) {
				Class itf = itfs[i];
				f = findField(itf, name, type);
				if (f != null) {
					return f;
				}
				i++;
			}
		}
		return null;
	}

	/**
	 * Only fields declared directly on the type are seen, private ones included. Both the name and
	 * the exact type must match, and the type is compared by identity, so a field of a subtype or
	 * of a boxed type does not match.
	 */
	private static Field findDeclaredField(
		Class declaringClass,
		String name,
		Class type)
	{
		Field[] fields = declaringClass.getDeclaredFields();
		for (Field field : fields) {
			if (field.getName().equals(name) &&
				field.getType() == type)
			{
				return field;
			}
		}
		return null;
	}

	/**
	 * Same depth-first interface search as findField, but for methods, returning the first
	 * declared match in a type or its superinterfaces.
	 */
	private static Method findMethod(
		Class declaringClass,
		String name,
		Class returnType,
		int parameterCount,
		Class[] parameterTypes)
	{
		Method m = findDeclaredMethod(
			declaringClass,
			name,
			returnType,
			parameterCount,
			parameterTypes);
		if (m != null) {
			return m;
		}
		Class[] itfs = declaringClass.getInterfaces();
		if (itfs != null) {
			int i = 0;
			while (i < itfs.length) {
				Class itf = itfs[i];
				m = findMethod(
					itf,
					name,
					returnType,
					parameterCount,
					parameterTypes);
				if (m != null) {
					return m;
				}
				i++;
			}
		}
		return null;
	}

	/**
	 * Matches the name and return type first, then the parameter count, then each parameter type
	 * by identity. No widening or subtype matching takes place, so a method taking Object does not
	 * match a request for String. parameterTypes must hold at least parameterCount entries.
	 */
	private static Method findDeclaredMethod(
		Class declaringClass,
		String name,
		Class returnType,
		int parameterCount,
		Class[] parameterTypes)
	{
		Method[] methods = declaringClass.getDeclaredMethods();
		for (Method method : methods) {
			if (!method.getName().equals(name) ||
				method.getReturnType() != returnType)
			{
				continue;
			}
			Class[] mpts = method.getParameterTypes();
			if (mpts.length == parameterCount) {
				boolean matches = true;
				for (int p = 0; p < parameterCount; p++) {
					if (mpts[p] != parameterTypes[p]) {
						matches = false;
						break;
					}
				}
				if (matches) {
					return method;
				}
			}
		}
		return null;
	}

	/**
	 * Loads the class named by the decoded text the first time, then serves the cached Class. Any
	 * failure from Class.forName is rethrown as a RuntimeException carrying only the exception's
	 * text, without its cause.
	 */
	private static Class resolveClass(long linkSite) {
		int cellIdx = decodeCell(linkSite);
		Object resolved = resolvedCache[cellIdx];
		Class klass = null;
		try {
			if (resolved instanceof String) {
				// Cell 1 is preset in initTables to int.class, so it never reaches this call;
				// Class.forName cannot load a primitive type by name.
				klass = Class.forName(decodedStrings[cellIdx]);
				resolvedCache[cellIdx] = klass;
				return klass;
			}
		} catch (Exception exc) {
			throw new RuntimeException(exc.toString());
		}
		klass = (Class) resolved;
		return klass;
	}

	/**
	 * Like resolveField, but after the name the descriptor lists base-36 class link sites,
	 * parameters first and the return type last. It caches the resolved Method over the text in
	 * the cell.
	 */
	private static Method resolveMethod(long linkSite) {
		int cellIdx = decodeCell(linkSite);
		Object resolved = resolvedCache[cellIdx];
		if (resolved instanceof String) {
			String descriptor = decodedStrings[cellIdx];
			int semiIdx = descriptor.indexOf(8);
			long declaringClassNameHash =
				Long.parseLong(descriptor.substring(0, semiIdx), 36);
			Class declaringClass = resolveClass(declaringClassNameHash);

			int startIdx = semiIdx + 1;
			semiIdx = descriptor.indexOf(8, startIdx);
			String methodName = descriptor.substring(startIdx, semiIdx);

			int parameterCount = -1;
			Class returnType = null;
			int descriptorEnd = semiIdx;

			// Counts the separators after the one that ends the name. Every type entry, the return
			// type included, must end with a separator, so the count equals the number of
			// parameters plus one. Example: a name followed by P, separator, R, separator gives a
			// count of 2, meaning one parameter P and return type R. The descriptor must carry at
			// least the return type entry.
			do {
				descriptorEnd++;
				parameterCount++;
			} while ((descriptorEnd = descriptor.indexOf(8, descriptorEnd))
				> -1);

			int startLtIdx = semiIdx + 1;

			Class[] parameterTypes = new Class[parameterCount - 1];
			// Reads the entries again in order. All but the last go into parameterTypes, and the
			// last becomes returnType.
			for (int i = 0; i < parameterCount; i++) {
				semiIdx = descriptor.indexOf(8, startLtIdx);
				long classNameHash = Long.parseLong(
					descriptor.substring(startLtIdx, semiIdx),
					36);
				Class klass = resolveClass(classNameHash);
				if (i < (parameterCount - 1))
					parameterTypes[i] = klass;
				else
					returnType = klass;
				startLtIdx = semiIdx + 1;
			}

			// First pass: declared methods along the superclass chain only, so a method a class
			// declares is found before anything reachable only through interfaces.
			Class currentDeclaringClass = declaringClass;
			while (true) {
				Method m = findDeclaredMethod(currentDeclaringClass,
					methodName, returnType, parameterCount - 1,
					parameterTypes);
				if (m != null) {
					resolvedCache[cellIdx] = m;
					return m;
				}
				if (currentDeclaringClass.getName().equals(
					"java.lang.Object"))
				{
					break;
				}
				currentDeclaringClass = currentDeclaringClass.getSuperclass();
				// A null superclass means the walk started from an interface, and the first pass
				// stops here.
				if (currentDeclaringClass == null) {
					resolveClass(248321705912767L);
					break;
				}
			}

			// Second pass: at each level of the superclass chain, the interfaces and their
			// superinterfaces are searched recursively through findMethod.
			currentDeclaringClass = declaringClass;
			while (true) {
				Class[] itfs = currentDeclaringClass.getInterfaces();
				if (itfs != null) {
					for (int i = 0; i < itfs.length; i++) {
						Class itf = itfs[i];
						Method m = findMethod(itf,
							methodName, returnType, parameterCount - 1,
							parameterTypes);
						if (m != null) {
							resolvedCache[cellIdx] = m;
							return m;
						}
					}
				}
				if (currentDeclaringClass.getName().equals("java.lang.Object")) {
					break;
				}

				currentDeclaringClass = currentDeclaringClass.getSuperclass();
				if (currentDeclaringClass == null)
					currentDeclaringClass = resolveClass(248321705912767L);
			}

			// Reached only when both passes fail. The message lists the declaring class, the
			// return type, the name and the comma-separated parameter types.
			StringBuffer sb = new StringBuffer();
			sb.append("NoSuchMethodException in ");
			sb.append(declaringClass.getName()).append(' ');
			sb.append(returnType.getName()).append(' ');
			sb.append(methodName).append('(');
			for (int i = 0; i < parameterTypes.length; i++) {
				sb.append(parameterTypes[i].getName());
				if (i + 1 < parameterTypes.length) {
					sb.append(", ");
				}
			}
			sb.append(')');
			throw new RuntimeException(sb.toString());
		} else {
			return (Method) resolved;
		}
	}

	/**
	 * Bootstraps the invokedynamic linkage -------------------------------
	 */
	private static CallSite bootstrap(
		MethodHandles.Lookup lookup,
		String name,
		MethodType type)
	{
		// The site's first target collects all call arguments into one Object[] and calls
		// invokeLinked. The lookup, the site itself, the name and the type are bound in front of
		// that array. explicitCastArguments adapts the Object-typed handle to the site's declared
		// type, which setTarget requires. Any failure is rethrown with the name and type in its
		// message.
		MutableCallSite cs = new MutableCallSite(type);
		try {
			MethodHandle fz = MethodHandles.insertArguments(
				invokeLinkedHandle().asCollector(
					Object[].class, type.parameterCount()), 0, lookup, cs,
				name, type);
			fz = MethodHandles.explicitCastArguments(fz, type);
			cs.setTarget(fz);
		} catch (Exception exc) {
			StringBuilder sb = new StringBuilder();
			sb.append("").append(" : ");
			sb.append(name).append(" : ");
			sb.append(type.toString());
			throw new RuntimeException(sb.toString(), exc);
		}
		return cs;
	}

	/**
	 * The lazy invocation method ---------------------------------
	 */
	private static Object invokeLinked(
		MethodHandles.Lookup lookup,
		MutableCallSite cs,
		String name,
		MethodType type,
		Object[] arguments)
	{
		try {
			// The last call argument must be the boxed long link site. A site whose type does not
			// end in long fails on this cast.
			long linkSite = ((Long) arguments[arguments.length - 1]).longValue();
			MethodHandle fh = resolveHandle(lookup, cs, name, type, linkSite);
			// Retargets the site, so every later call goes straight to the resolved member. This
			// first call is completed by spreading the collected arguments into the resolved
			// handle.
			cs.setTarget(MethodHandles.explicitCastArguments(fh, type));
			return fh.asSpreader(Object[].class, arguments.length).invoke(arguments);
		} catch (Throwable thr) {
			// rethrow passes any Throwable, checked ones included, to the caller unchanged and
			// without wrapping.
			throw rethrow(thr);
		}
	}

	private static MethodHandle resolveHandle(
		MethodHandles.Lookup lookup,
		MutableCallSite cs,
		String name,
		MethodType type,
		long linkSite)
	{
		// The first character of the name selects the member kind. Per the branches below, 217
		// means instance setter, 228 instance getter, 78 static getter and 205 static setter. For
		// methods, 251 means virtual, 106 means static and any other character means special.
		final char invokeType = name.charAt(0);
		MethodHandle fz = null;
		Method method = null;
		Field field = null;
		try {
			if (invokeType == 217 || invokeType == 78 ||
				invokeType == 205 || invokeType == 228)
			{
				field = resolveField(linkSite);
				Class declaringClass = field.getDeclaringClass();
				String fieldName = field.getName();
				Class fieldType = field.getType();
				if (invokeType == 217) {
					fz = lookup.findSetter(
						declaringClass,
						fieldName,
						fieldType);
				} else if (invokeType == 228) {
					fz = lookup.findGetter(
						declaringClass,
						fieldName,
						fieldType);
				} else if (invokeType == 78) {
					fz = lookup.findStaticGetter(
						declaringClass,
						fieldName,
						fieldType);
				} else {
					fz = lookup.findStaticSetter(
						declaringClass,
						fieldName,
						fieldType);
				}
			} else {
				method = resolveMethod(linkSite);
				Class declaringClass = method.getDeclaringClass();
				String methodName = method.getName();
				MethodType methodType = MethodType.methodType(
					method.getReturnType(), method.getParameterTypes());
				if (invokeType == 251) {
					fz = lookup.findVirtual(
						declaringClass,
						methodName,
						methodType);
				} else if (invokeType == 106) {
					fz = lookup.findStatic(
						declaringClass,
						methodName,
						methodType);
				} else {
					// findSpecial uses the declaring class as the special caller, which the
					// supplied lookup must be permitted to use.
					fz = lookup.findSpecial(
						declaringClass,
						methodName,
						methodType,
						declaringClass);
				}
			}
			// Adds an ignored trailing long parameter, so the handle accepts the link site that
			// every call still passes last.
			fz = MethodHandles.dropArguments(
				fz,
				type.parameterCount()-1,
				long.class);
		} catch (Exception exc) {
			// Failures from resolveField and resolveMethod are also caught here and rewrapped;
			// since neither field nor method has been assigned at that point, the message then
			// shows " null ". The original exception is kept only as text, not as a cause.
			StringBuilder sb = new StringBuilder();
			sb.append(exc.getClass().getName()).append(" : ");
			sb.append(field != null ? field.toString() : method != null
				? method.toString() : " null ");
			sb.append(" : ");
			sb.append(exc.toString());
			throw new RuntimeException(sb.toString());
		}
		return fz;
	}

	/**
	 * The shape (Lookup, MutableCallSite, String, MethodType, Object[]) returning Object, which is
	 * the signature invokeLinked declares.
	 */
	private static MethodType invokeLinkedType() {
		Class<?>[] parameters = {
			MethodHandles.Lookup.class,
			MutableCallSite.class,
			String.class,
			MethodType.class,
			Object[].class,
		};
		return MethodType.methodType(
			Object.class,
			parameters);
	}

	/**
	 * Looks up the handle once and keeps it in slot 0. A lookup failure is stored in the slot as a
	 * LinkageError, so every later call throws that same error instead of retrying.
	 */
	private static MethodHandle invokeLinkedHandle() {
		LinkageCell cell = LinkageCell.cells.get(0);
		if (cell == null) {
			try {
				cell = LinkageCell.keep(0,
						MethodHandles.lookup().findStatic(
							DemoScreen.class, "", invokeLinkedType()),
						null);
			} catch (ReflectiveOperationException target) {
				cell = LinkageCell.keep(0, null, LinkageCell.failure(target));
			} catch (LinkageError linkage) {
				cell = LinkageCell.keep(0, null, linkage);
			}
		}
		return (MethodHandle) cell.get();
	}

	/**
	 * The (int, long) -> String shape of every decodeText call site, which matches the two
	 * arguments those methods pass to invokeExact.
	 */
	private static MethodType stringSiteType() {
		Class<?>[] parameters = {
			int.class,
			long.class,
		};
		return MethodType.methodType(
			String.class,
			parameters);
	}
	
	/**
	 * The (Lookup, String, MethodType) -> CallSite shape that bootstrap declares.
	 */
	private static MethodType bootstrapType() {
		Class<?>[] parameters = {
			MethodHandles.Lookup.class,
			String.class,
			MethodType.class,
		};
		return MethodType.methodType(
			CallSite.class,
			parameters);
	}

	/**
	 * Same once-only scheme as invokeLinkedHandle, using slot 2 for the bootstrap handle.
	 */
	private static MethodHandle bootstrapHandle() {
		LinkageCell cell = LinkageCell.cells.get(2);
		if (cell == null) {
			try {
				cell = LinkageCell.keep(2,
						MethodHandles.lookup().findStatic(
							DemoScreen.class, "", bootstrapType()),
						null);
			} catch (ReflectiveOperationException target) {
				cell = LinkageCell.keep(2, null, LinkageCell.failure(target));
			} catch (LinkageError linkage) {
				cell = LinkageCell.keep(2, null, linkage);
			}
		}
		return (MethodHandle) cell.get();
	}

	/**
	 * Immutable pair holding either a value or the LinkageError raised while making it. The 11
	 * slots in cells hold the invokeLinked handle in slot 0, the bootstrap handle in slot 2, and
	 * the call sites of decodeText0 to decodeText8 in slots 1 and 3 to 10.
	 */
	private static final class LinkageCell {
		final Object value;
		final LinkageError error;

		LinkageCell(final Object value, final LinkageError error) {
			this.value = value;
			this.error = error;
		}

		static LinkageCell keep(
			final int cell,
			final Object value,
			final LinkageError error)
		{
			// Stores the new cell only if the slot is still empty. When threads race, the first
			// store wins and every caller gets back the stored cell, discarding its own.
			cells.compareAndSet(cell, null, new LinkageCell(value, error));
			return cells.get(cell);
		}

		/**
		 * Rethrows a stored failure on every call, so a cell made from an error never yields a
		 * value.
		 */
		Object get() {
			if (error != null) {
				throw error;
			}
			return value;
		}

		/**
		 * Runs a bootstrap method and checks that it returned a CallSite whose target type equals
		 * arguments[2], the requested MethodType. Errors pass through unchanged, and any other
		 * throwable is wrapped in BootstrapMethodError.
		 */
		static Object site(
			final MethodHandle bootstrap,
			final Object... arguments)
		{
			try {
				final Object made = bootstrap.invokeWithArguments(arguments);
				if (made instanceof java.lang.invoke.CallSite == false) {
					throw new ClassCastException();
				}
				if (((java.lang.invoke.CallSite) made).getTarget().type()
					.equals(arguments[2]) == false)
				{
					throw new java.lang.invoke.WrongMethodTypeException();
				}
				return made;
			} catch (final java.lang.Error error) {
				throw error;
			} catch (final Throwable any) {
				throw new java.lang.BootstrapMethodError(any);
			}
		}

		/**
		 * Requires a bootstrap taking at least two parameters with a Lookup first. Its result is
		 * passed through an identity handle for the class in arguments[2], which converts the
		 * result to that class or fails.
		 */
		static Object constant(
			final MethodHandle bootstrap,
			final Object... arguments)
		{
			try {
				if (bootstrap.type().parameterCount() < 2 ||
					bootstrap.type().parameterType(0)
					!= java.lang.invoke.MethodHandles.Lookup.class)
				{
					throw new java.lang.BootstrapMethodError();
				}
				return java.lang.invoke.MethodHandles.identity(
					(Class<?>) arguments[2])
					.invoke(bootstrap.invokeWithArguments(arguments));
			} catch (final java.lang.Error error) {
				throw error;
			} catch (final Throwable any) {
				throw new java.lang.BootstrapMethodError(any);
			}
		}

		/**
		 * Maps a reflective exception to a LinkageError. A LinkageError cause is reused as is.
		 * Otherwise IncompatibleClassChangeError is the default, replaced by the matching error
		 * for an access, missing-method or missing-field failure. The new error's cause is the
		 * original cause when there is one, else the exception itself.
		 */
		static LinkageError failure(
			final ReflectiveOperationException target)
		{
			if (target.getCause() instanceof java.lang.LinkageError) {
				return (java.lang.LinkageError) target.getCause();
			}
			LinkageError linkage =
				new java.lang.IncompatibleClassChangeError(
					target.getMessage());
			if (target instanceof java.lang.IllegalAccessException) {
				linkage = new java.lang.IllegalAccessError(
					target.getMessage());
			}
			if (target instanceof java.lang.NoSuchMethodException) {
				linkage = new java.lang.NoSuchMethodError(target.getMessage());
			}
			if (target instanceof java.lang.NoSuchFieldException) {
				linkage = new java.lang.NoSuchFieldError(target.getMessage());
			}
			linkage.initCause(target.getCause() == null ? target
				: target.getCause());
			return linkage;
		}

		/**
		 * The unchecked cast to T lets any Throwable leave without a throws clause. The
		 * RuntimeException return type lets callers write "throw pass(x)" to end a branch.
		 */
		static <T extends Throwable> RuntimeException pass(
			final Throwable throwable)
			throws T
		{
			throw (T) throwable;
		}

		static final java.util.concurrent.atomic.AtomicReferenceArray<
			LinkageCell> cells =
			new java.util.concurrent.atomic.AtomicReferenceArray<>(11);
	}

	/**
	 * Builds its call site on first use and keeps it in slot 1; a failure to build it is kept too
	 * and rethrown by get. invokeExact checks the symbolic type (int, long) -> String, so the
	 * String cast and the int and long argument types must stay exactly as written.
	 */
	private static String decodeText0(final int c, final long t) {
		LinkageCell cell = LinkageCell.cells.get(1);
		if (cell == null) {
			try {
				cell = LinkageCell.keep(1,
						LinkageCell.site(
							bootstrapHandle(),
							MethodHandles.lookup(),
							"",
							stringSiteType()),
						null);
			} catch (java.lang.LinkageError linkage) {
				cell = LinkageCell.keep(1, null, linkage);
			}
		}
		try {
			return (String) (
				(java.lang.invoke.CallSite) cell.get()).getTarget()
				.invokeExact(c, t);
		} catch (final Throwable any) {
			throw LinkageCell.pass(any);
		}
	}

	/**
	 * Same as decodeText0, with its call site kept in slot 3.
	 */
	private static String decodeText1(final int c, final long t) {
		LinkageCell cell = LinkageCell.cells.get(3);
		if (cell == null) {
			try {
				cell = LinkageCell.keep(3,
						LinkageCell.site(
							bootstrapHandle(),
							MethodHandles.lookup(),
							"",
							stringSiteType()),
						null);
			} catch (java.lang.LinkageError linkage) {
				cell = LinkageCell.keep(3, null, linkage);
			}
		}
		try {
			return (String) (
				(java.lang.invoke.CallSite) cell.get()).getTarget()
				.invokeExact(c, t);
		} catch (final Throwable any) {
			throw LinkageCell.pass(any);
		}
	}

	/**
	 * Same as decodeText0, with its call site kept in slot 4.
	 */
	private static String decodeText2(final int c, final long t) {
		LinkageCell cell = LinkageCell.cells.get(4);
		if (cell == null) {
			try {
				cell = LinkageCell.keep(4,
						LinkageCell.site(
							bootstrapHandle(),
							MethodHandles.lookup(),
							"",
							stringSiteType()),
						null);
			} catch (java.lang.LinkageError linkage) {
				cell = LinkageCell.keep(4, null, linkage);
			}
		}
		try {
			return (String) (
				(java.lang.invoke.CallSite) cell.get()).getTarget()
				.invokeExact(c, t);
		} catch (final Throwable any) {
			throw LinkageCell.pass(any);
		}
	}

	/**
	 * Same as decodeText0, with its call site kept in slot 5.
	 */
	private static String decodeText3(final int c, final long t) {
		LinkageCell cell = LinkageCell.cells.get(5);
		if (cell == null) {
			try {
				cell = LinkageCell.keep(5,
						LinkageCell.site(
							bootstrapHandle(),
							MethodHandles.lookup(),
							"",
							stringSiteType()),
						null);
			} catch (java.lang.LinkageError linkage) {
				cell = LinkageCell.keep(5, null, linkage);
			}
		}
		try {
			return (String) (
				(java.lang.invoke.CallSite) cell.get()).getTarget()
				.invokeExact(c, t);
		} catch (final Throwable any) {
			throw LinkageCell.pass(any);
		}
	}

	/**
	 * Same as decodeText0, with its call site kept in slot 6.
	 */
	private static String decodeText4(final int c, final long t) {
		LinkageCell cell = LinkageCell.cells.get(6);
		if (cell == null) {
			try {
				cell = LinkageCell.keep(6,
						LinkageCell.site(
							bootstrapHandle(),
							MethodHandles.lookup(),
							"",
							stringSiteType()),
						null);
			} catch (java.lang.LinkageError linkage) {
				cell = LinkageCell.keep(6, null, linkage);
			}
		}
		try {
			return (String) (
				(java.lang.invoke.CallSite) cell.get()).getTarget()
				.invokeExact(c, t);
		} catch (final Throwable any) {
			throw LinkageCell.pass(any);
		}
	}

	/**
	 * Same as decodeText0, with its call site kept in slot 7.
	 */
	private static String decodeText5(final int c, final long t) {
		LinkageCell cell = LinkageCell.cells.get(7);
		if (cell == null) {
			try {
				cell = LinkageCell.keep(7,
						LinkageCell.site(
							bootstrapHandle(),
							MethodHandles.lookup(),
							"",
							stringSiteType()),
						null);
			} catch (java.lang.LinkageError linkage) {
				cell = LinkageCell.keep(7, null, linkage);
			}
		}
		try {
			return (String) (
				(java.lang.invoke.CallSite) cell.get()).getTarget()
				.invokeExact(c, t);
		} catch (final Throwable any) {
			throw LinkageCell.pass(any);
		}
	}

	/**
	 * Same as decodeText0, with its call site kept in slot 8.
	 */
	private static String decodeText6(final int c, final long t) {
		LinkageCell cell = LinkageCell.cells.get(8);
		if (cell == null) {
			try {
				cell = LinkageCell.keep(8,
						LinkageCell.site(
							bootstrapHandle(),
							MethodHandles.lookup(),
							"",
							stringSiteType()),
						null);
			} catch (java.lang.LinkageError linkage) {
				cell = LinkageCell.keep(8, null, linkage);
			}
		}
		try {
			return (String) (
				(java.lang.invoke.CallSite) cell.get()).getTarget()
				.invokeExact(c, t);
		} catch (final Throwable any) {
			throw LinkageCell.pass(any);
		}
	}

	/**
	 * Same as decodeText0, with its call site kept in slot 9.
	 */
	private static String decodeText7(final int c, final long t) {
		LinkageCell cell = LinkageCell.cells.get(9);
		if (cell == null) {
			try {
				cell = LinkageCell.keep(9,
						LinkageCell.site(
							bootstrapHandle(),
							MethodHandles.lookup(),
							"",
							stringSiteType()),
						null);
			} catch (java.lang.LinkageError linkage) {
				cell = LinkageCell.keep(9, null, linkage);
			}
		}
		try {
			return (String) (
				(java.lang.invoke.CallSite) cell.get()).getTarget()
				.invokeExact(c, t);
		} catch (final Throwable any) {
			throw LinkageCell.pass(any);
		}
	}

	/**
	 * Same as decodeText0, with its call site kept in slot 10.
	 */
	private static String decodeText8(final int c, final long t) {
		LinkageCell cell = LinkageCell.cells.get(10);
		if (cell == null) {
			try {
				cell = LinkageCell.keep(10,
						LinkageCell.site(
							bootstrapHandle(),
							MethodHandles.lookup(),
							"",
							stringSiteType()),
						null);
			} catch (java.lang.LinkageError linkage) {
				cell = LinkageCell.keep(10, null, linkage);
			}
		}
		try {
			return (String) (
				(java.lang.invoke.CallSite) cell.get()).getTarget()
				.invokeExact(c, t);
		} catch (final Throwable any) {
			throw LinkageCell.pass(any);
		}
	}

	private static int decodeCell(long linkSite) {
		// The bits from 46 up give the cell index. The early returns skip cells that are already
		// decoded or no longer hold text, so decoding happens at most once per cell.
		int cdx = (int) (linkSite >>> 46);
		if (decodedStrings[cdx] != null) {
			return cdx;
		}
		Object ld = resolvedCache[cdx];
		if (ld instanceof String == false) {
			return cdx;
		}
		final long KEYMASK = 0x3f;
		final int KL = 6;
		// Bits 42 to 47 pick one of 64 shift amounts through the switch below; bits 46 and 47
		// therefore also count toward the cell index.
		int shiftidx = (int) (linkSite >>> 42 & KEYMASK);
		int shift;
		switch (shiftidx) {
		case 0:
			shift = 40;
			break;
		case 1:
			shift = 13;
			break;
		case 2:
			shift = 5;
			break;
		case 3:
			shift = 9;
			break;
		case 4:
			shift = 50;
			break;
		case 5:
			shift = 36;
			break;
		case 6:
			shift = 58;
			break;
		case 7:
			shift = 26;
			break;
		case 8:
			shift = 6;
			break;
		case 9:
			shift = 35;
			break;
		case 10:
            shift = 18;
            break;
		case 11:
			shift = 17;
			break;
		case 12:
			shift = 4;
			break;
		case 13:
			shift = 47;
			break;
		case 14:
			shift = 63;
			break;
		case 15:
			shift = 8;
			break;
		case 16:
            shift = 46;
            break;
		case 17:
			shift = 1;
			break;
		case 18:
			shift = 14;
			break;
		case 19:
			shift = 12;
			break;
		case 20:
			shift = 33;
			break;
		case 21:
			shift = 10;
			break;
		case 22:
			shift = 21;
			break;
		case 23:
			shift = 41;
			break;
		case 24:
			shift = 51;
			break;
		case 25:
            shift = 16;
            break;
		case 26:
			shift = 24;
			break;
		case 27:
			shift = 62;
			break;
		case 28:
			shift = 0;
			break;
		case 29:
			shift = 56;
			break;
		case 30:
			shift = 25;
			break;
		case 31:
			shift = 48;
			break;
		case 32:
            shift = 34;
            break;
		case 33:
			shift = 15;
			break;
		case 34:
			shift = 29;
			break;
		case 35:
			shift = 38;
			break;
		case 36:
			shift = 3;
			break;
		case 37:
            shift = 53;
            break;
		case 38:
			shift = 52;
			break;
		case 39:
			shift = 39;
			break;
		case 40:
			shift = 11;
			break;
		case 41:
			shift = 32;
			break;
		case 42:
			shift = 37;
			break;
		case 43:
			shift = 20;
			break;
		case 44:
			shift = 61;
			break;
		case 45:
			shift = 7;
			break;
		case 46:
            shift = 43;
            break;
		case 47:
			shift = 2;
			break;
		case 48:
			shift = 19;
			break;
		case 49:
			shift = 55;
			break;
		case 50:
			shift = 42;
			break;
		case 51:
			shift = 23;
			break;
		case 52:
			shift = 31;
			break;
		case 53:
			shift = 54;
			break;
		case 54:
			shift = 44;
			break;
		case 55:
            shift = 57;
            break;
		case 56:
			shift = 28;
			break;
		case 57:
            shift = 59;
            break;
		case 58:
			shift = 30;
			break;
		case 59:
			shift = 27;
			break;
		case 60:
			shift = 45;
			break;
		case 61:
			shift = 49;
			break;
		case 62:
			shift = 22;
			break;
		case 63:
			shift = 60;
			break;
		default:
			shift = 60;
		}

		// six 7-bit key values taken from the low bits of the link site
		int[] keys = new int[KL];
		for (int ki = 0; ki < KL; ki++) {
			// ki 0 takes bits 35 to 41 and ki 5 takes bits 0 to 6, so the low 42 bits supply the
			// keys from high-order group to low.
			int key = (int) (linkSite >>> (7 * ((KL - 1) - ki)) & 0x7f);
			// Subtracting the shift wraps modulo 128. For example, a raw key of 5 with a shift of
			// 9 gives -4, which becomes 124.
			key = key - shift;
			if (key < 0) {
				key = key + 128;
			}
			keys[ki] = key;
		}
		char[] deobfs = ((String) ld).toCharArray();
		// Characters are XORed with the six keys in turn. A zero key ends the loop, leaving that
		// character and all later ones as stored.
		for (int ci = 0; ci < deobfs.length; ci++) {
			int dci = ci % keys.length;
			int key = keys[dci];
			if (key == 0) {
				break;
			}
			deobfs[ci] ^= key;
		}
		// resolvedCache keeps its text, so the resolve methods still treat the cell as unresolved.
		// The non-null entry here makes later decodeCell calls return early.
		decodedStrings[cdx] = new String(deobfs);
		return cdx;
	}

	private static void initTables() {
		// Cells 0, 2, 3 and 4 start out holding String values, which the resolvers treat as not
		// yet resolved. Cell 1 starts already resolved to int.class, with its name text filled in.
		resolvedCache[0] = "";
		resolvedCache[1] = int.class;
		decodedStrings[1] = "java/lang/Integer";
		resolvedCache[2] = "";
		resolvedCache[3] = "";
		resolvedCache[4] = "";
	}
	/**
	 * Runs parallel to resolvedCache. A non-null entry means that cell's text has already been
	 * decoded.
	 */
	private static final String[] decodedStrings;
	
	/**
	 * Same unchecked-cast rethrow as LinkageCell.pass, used by invokeLinked.
	 */
	private static <T extends Throwable> RuntimeException rethrow(
		Throwable x) throws T
	{
		throw (T) x;
	}
	

	@Override
	public void init(GameContext c) throws FlaggedException {
		// The font is built from two strings obtained through decodeText0 and decodeText1, so the
		// first init resolves both of their call sites.
		fontRenderer = new BitmapFont(
			decodeText0(5908, 334713666502333L),
			decodeText1(5909, 334713666502333L));
		c.getGraphics().setBackground(Color2.background);
	}

	/**
	 * Intentionally empty; the scene has no state that changes over time.
	 */
	@Override
	public void update(GameContext c, int deltaInMillis)
		throws FlaggedException
	{
	}

	@Override
	public void render(GameContext c, Graphics g) throws FlaggedException {
		// Just something for us to render here:
		String myString = decodeText2(5910, 334713666502333L);
		fontRenderer.drawPlainText(610f, 100f, myString);
		
		// draw with alpha testing instead of blending
		GL11.glDisable(GL11.GL_BLEND);
		GL11.glEnable(GL11.GL_ALPHA_TEST);
		GL11.glAlphaFunc(GL11.GL_GEQUAL, .5f);
		fontRenderer.drawPlainText(610f, 150f, myString);
		GL11.glDisable(GL11.GL_ALPHA_TEST);
		GL11.glEnable(GL11.GL_BLEND);

		// The translate and scale apply to the next two draws, so the copy drawn at y 26 lands 260
		// pixels below the one at y 0.
		g.translate(-50f, -130f);
		g.scale(10f, 10f);
		fontRenderer.drawPlainText(0f, 0f, myString);
		
		// draw with alpha testing instead of blending
		GL11.glDisable(GL11.GL_BLEND);
		GL11.glEnable(GL11.GL_ALPHA_TEST);
		GL11.glAlphaFunc(GL11.GL_GEQUAL, .5f);
		fontRenderer.drawPlainText(0f, 26f, myString);
		GL11.glDisable(GL11.GL_ALPHA_TEST);
		GL11.glEnable(GL11.GL_BLEND);
		
		// The transform is cleared before the captions, labels and rectangles, so their
		// coordinates are unscaled screen positions.
		g.resetTransform();
		g.setColor(Color2.caption);
		g.drawString(decodeText3(5911, 334713666502333L), 620f, 210f);
		g.drawString(decodeText4(5912, 334713666502333L), 40f, 575f);
		g.setColor(Color2.frame);
		g.drawRect(40f, 40f, 560f, 530f);
		g.drawRect(610f, 105f, 150f, 100f);
		g.setColor(Color2.label);
		g.drawString(decodeText5(5913, 334713666502333L), 620f, 300f);
		g.drawString(decodeText6(5914, 334713666502333L), 620f, 320f);
		g.drawString(decodeText7(5915, 334713666502333L), 620f, 340f);
		g.drawString(decodeText8(5916, 334713666502333L), 620f, 360f);
	}

	/**
	 * Key presses are ignored.
	 */
	@Override
	public void onKeyHook(int key, char c) {
		
	}


}
