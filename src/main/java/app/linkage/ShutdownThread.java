/*
 * Shuts the application down on its own thread. run stops the timer if it is running, releases
 * shared state, stops the game loop, the world and the channel, clears static modules and globals,
 * and then passes exitOnDone to a dynamically linked call. dispatch builds that MutableCallSite
 * once and caches it, or the LinkageError from building it, in a CallSiteLinkage cell. The site's
 * first target forwards to bootstrapInvoke. That method reads the trailing long site key, resolves
 * a Method or Field with resolveMethod or resolveField, turns it into a MethodHandle chosen by the
 * first character of the name, installs it as the new target and invokes it. Site keys pick slots
 * in two five-entry tables: decodeIndex decodes the names lazily, and resolved Class, Method and
 * Field objects replace the String entries in resolvedCache.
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

class ShutdownThread extends Thread {
	/**
	 * Passed on to the final dispatched call; nothing else in this class reads it.
	 */
	final boolean exitOnDone;

	final AppController2 engine;

	@Override
	public void run() {
		try {
			// The timer is stopped only while the static running flag is set.
			if (AppController2.running) {
				this.engine.stopTimer();
			}

			Swatch.release();
			// The entries collection is emptied before the static reference is dropped, so any
			// other holder of it sees it empty.
			SettingsModule.entries.clear();
			SettingsModule.entries = null;
			AppController2.instance.clear();
			(AppController2.gameLoopOf(this.engine)).stop();

			// The world is stopped only when isValidOf reports the engine valid.
			if (AppController2.isValidOf(this.engine)) {
				(AppController2.worldOf(this.engine)).stop();
			}

			// A null channel is skipped rather than closed.
			if (AppController2.channelOf(this.engine) != null) {
				(AppController2.channelOf(this.engine)).close();
			}

			// Static modules and the global references are dropped last, after the steps above
			// have used them.
			ModuleManager.clearStaticModules();
			Flags.current = null;
			AppController2.instance = null;

			// The last step goes through the linked call site; the long key travels as the
			// trailing argument, and bootstrapInvoke reads it back to choose what to link.
			dispatch(this.exitOnDone, 340432438527420L);
		} catch (Exception ex) {
			AppController2.logException(ex);
			ex.printStackTrace();
		}
	}

	ShutdownThread(AppController2 engine, boolean exitOnDone) {
		this.engine = engine;
		this.exitOnDone = exitOnDone;
	}
	/**
	 * Per-slot cache: a String means the slot is not yet resolved, and anything else is the
	 * resolved Class, Method or Field.
	 */
	private static final Object[] resolvedCache = new Object[5];

	/**
	 * Decoded descriptor or class name per slot; it stays null until decodeIndex fills it, except
	 * for the slots initNames sets.
	 */
	private static final String[] encodedNames = new String[5];

	static {
		// Must run before any lookup, because decodeIndex consults both tables.
		initNames();
	}

	// Entries hold the owner class key, the field name and the type key, separated by char 8.
	private static Field resolveField(long site) {
		int idx = decodeIndex(site);
		Object v = resolvedCache[idx];

		if (v instanceof String) {
			String encoded = encodedNames[idx];
			int part = encoded.indexOf(8);
			// The owner class key is base-36 text before the first char 8, and the type key is the
			// text after the second.
			Class<?> C = resolveClass(Long.parseLong(encoded.substring(0, part), 36));
			int last = part;

			part = encoded.indexOf(8, last + 1);
			String fieldName = encoded.substring(last + 1, part);
			last = part;

			Class<?> T = resolveClass(Long.parseLong(encoded.substring(last + 1), 36));
			Class<?> current = C;
			Field f;

			// Search order is the declared fields of the current class, then its interfaces
			// depth-first, then the superclass; reaching java.lang.Object with no match throws a
			// RuntimeException naming the owner, the type and the field.
			while (true) {
				if ((f = matchField(current, fieldName, T)) == null) {
					Class<?>[] intf = current.getInterfaces();

					if (intf != null) {
						for (int i = 0; i < intf.length; i++) {
							if ((f = findField(intf[i], fieldName, T)) != null) {
								// Caching the Field makes every later call for this slot return it
								// at once.
								resolvedCache[idx] = f;
								return f;
							}
						}
					}

					if (!current.getName().equals("java.lang.Object")) {
						current = current.getSuperclass();

						// getSuperclass returns null for an interface or a primitive, so the walk
						// continues from the class at a fixed table key.
						if (current == null) {
							current = resolveClass(226522184729563L);
						}

						continue;
					}

					StringBuffer sb = new StringBuffer();
					sb.append("NoSuchFieldException in ");
					sb.append(C.getName());
					sb.append(' ');
					sb.append(T.getName());
					sb.append(' ');
					sb.append(fieldName);
					throw new RuntimeException(sb.toString());
				}

				resolvedCache[idx] = f;
				return f;
			}
		}

		return (Field)v;
	}

	/**
	 * Checks C's declared fields, then its interfaces depth-first; superclasses are not visited,
	 * and null means no match.
	 */
	private static Field findField(Class<?> C, String fieldName, Class<?> T) {
		Field f;

		if ((f = matchField(C, fieldName, T)) != null) {
			return f;
		} else {
			Class<?>[] intf = C.getInterfaces();

			if (intf != null) {
				for (int i = 0; i < intf.length; i++) {
					if ((f = findField(intf[i], fieldName, T)) != null) {
						return f;
					}
				}
			}

			return null;
		}
	}

	/**
	 * Same walk as findField but for methods: declared methods first, then interfaces depth-first,
	 * with no superclasses.
	 */
	private static Method findMethod(Class<?> C, String methodName, Class<?> T, int pc, Class<?>[] pt) {
		Method m;

		if ((m = matchMethod(C, methodName, T, pc, pt)) != null) {
			return m;
		} else {
			Class<?>[] intf = C.getInterfaces();

			if (intf != null) {
				for (int i = 0; i < intf.length; i++) {
					if ((m = findMethod(intf[i], methodName, T, pc, pt)) != null) {
						return m;
					}
				}
			}

			return null;
		}
	}

	/**
	 * Loads the decoded name with Class.forName once and replaces the cached String with the
	 * Class; a load failure becomes a RuntimeException carrying only the message text.
	 */
	private static Class<?> resolveClass(long site) {
		int idx = decodeIndex(site);
		Object v = resolvedCache[idx];

		try {
			if (v instanceof String) {
				Class<?> c = Class.forName(encodedNames[idx]);
				resolvedCache[idx] = c;
				return c;
			}
		} catch (Exception e) { throw new RuntimeException(e.toString()); }

		return (Class<?>)v;
	}

	// Entries hold the owner class key, the method name, the parameter type keys and the return type key,
	// separated by char 8.
	private static Method resolveMethod(long site) {
		int idx = decodeIndex(site);
		Object v = resolvedCache[idx];

		if (v instanceof String) {
			String encoded = encodedNames[idx];
			Class<?> C;
			String methodName;
			Method m;
			Class<?> T = null;
			Class<?>[] pt;
			int last = encoded.indexOf(8);
			C = resolveClass(Long.parseLong(encoded.substring(0, last), 36));
			int part = encoded.indexOf(8, last + 1);
			methodName = encoded.substring(last + 1, part);
			int pc = -1;
			last = part;

			// pc counts the char-8 separators after the one that ends the method name. Each key
			// read below must end with one; the keys before the last fill pt, and the last one
			// becomes T. Example: three keys, each followed by char 8, give pc 3, with pt holding
			// the first two keys and T the third.
			do {
				pc++;
				last++;
			} while ((last = encoded.indexOf(8, last)) > -1);

			pt = new Class[pc - 1];
			last = part + 1;

			for (int i = 0; i < pc; i++) {
				part = encoded.indexOf(8, last);
				T = resolveClass(Long.parseLong(encoded.substring(last, part), 36));

				if (i < pt.length) {
					pt[i] = T;
				}

				last = part + 1;
			}

			// The first pass climbs the superclass chain using only declared methods; a null
			// superclass leaves the loop for the interface pass.
			Class<?> current = C;

			while (true) {
				if ((m = matchMethod(current, methodName, T, pt.length, pt)) == null) {
					if (!current.getName().equals("java.lang.Object")) {
						current = current.getSuperclass();

						if (current == null) {
							current = resolveClass(226522184729563L);
							break;
						}

						continue;
					}

					break;
				}

				resolvedCache[idx] = m;
				return m;
			}

			// The second pass restarts at C and searches the interfaces at each level before
			// moving to the superclass; if nothing matches, a RuntimeException lists owner, return
			// type, name and parameter types.
			current = C;

			while (true) {
				Class<?>[] intf;

				if ((intf = current.getInterfaces()) != null) {
					for (int i = 0; i < intf.length; i++) {
						if ((m = findMethod(intf[i], methodName, T, pt.length, pt)) != null) {
							resolvedCache[idx] = m;
							return m;
						}
					}
				}

				if (!current.getName().equals("java.lang.Object")) {
					current = current.getSuperclass();

					if (current == null) {
						current = resolveClass(226522184729563L);
					}
				} else {
					break;
				}
			}

			StringBuffer sb = new StringBuffer();
			sb.append("NoSuchMethodException in ");
			sb.append(C.getName());
			sb.append(' ');
			sb.append(T.getName());
			sb.append(' ');
			sb.append(methodName);
			sb.append('(');

			// Joins the parameter type names with ", "; with no parameters only the closing
			// parenthesis is added.
			for (int i = 0;;) {
				if (i < pt.length) {
					sb.append(pt[i].getName());

					if (++i < pt.length) {
						sb.append(", ");
						continue;
					}
				}

				sb.append(')');
				throw new RuntimeException(sb.toString());
			}
		} else {
			return (Method)v;
		}
	}

	private static MethodHandle createHandle(MethodHandles.Lookup l, MutableCallSite cs, String name,
			MethodType type, long site) {
		// The first character of the name picks the handle kind. 'a' gives a virtual handle, 'P' a
		// static one, and any other method character a special handle with C as caller. For
		// fields, 'O', '£', 'S' and 'l' give an instance getter, instance setter, static getter
		// and static setter.
		char kind = name.charAt(0);
		Method m = null;
		Field f = null;
		MethodHandle h = null;
		Class<?> C;
		String nm;
		MethodType type2;
		Class<?> fieldType;

		try {
			if (kind != 'O' && kind != '£' && kind != 'S' && kind != 'l') {
				m = resolveMethod(site);
				C = m.getDeclaringClass();
				nm = m.getName();
				type2 = MethodType.methodType(m.getReturnType(), m.getParameterTypes());
				if (kind == 'a') {
					h = l.findVirtual(C, nm, type2);
				} else if (kind == 'P') {
					h = l.findStatic(C, nm, type2);
				} else {
					h = l.findSpecial(C, nm, type2, C);
				}
			} else {
				f = resolveField(site);
				C = f.getDeclaringClass();
				nm = f.getName();
				fieldType = f.getType();

				if (kind == 'O') {
					h = l.findGetter(C, nm, fieldType);
				} else if (kind == '£') {
					h = l.findSetter(C, nm, fieldType);
				} else if (kind == 'S') {
					h = l.findStaticGetter(C, nm, fieldType);
				} else {
					h = l.findStaticSetter(C, nm, fieldType);
				}
			}

			// The site type ends with the long key, which the member does not take, so an ignored
			// long is inserted at that last position. Example: for a site type of
			// (boolean,long)void, fromIndex is 1.
			int fromIndex = type.parameterCount() - 1;
			h = MethodHandles.dropArguments(h, fromIndex, long.class);
			return h;
		} catch (Exception e) {
			// The message gives the exception class, then the member found so far (the field if
			// set, else the method, else " null "), then the exception text.
			StringBuilder sb = new StringBuilder();
			sb.append(e.getClass().getName());
			sb.append(" : ");
			sb.append(f != null ? f.toString() : (m != null ? m.toString() : " null "));
			sb.append(" : ");
			sb.append(e.toString());
			throw new RuntimeException(sb.toString());
		}
	}
	private static CallSite bootstrapCallSite(MethodHandles.Lookup l, String name, MethodType type) {
		MutableCallSite cs = new MutableCallSite(type);

		try {
			// The first target collects all call arguments into an Object[] and passes them to
			// bootstrapInvoke, with lookup, call site, name and type bound in front;
			// explicitCastArguments adapts the Object return to the site type.
			MethodHandle t2 = bootstrapInvokeHandle().asCollector(Object[].class, type.parameterCount());
			MethodHandle h = MethodHandles.insertArguments(t2, 0, l, cs, name, type);
			h = MethodHandles.explicitCastArguments(h, type);
			cs.setTarget(h);
			return cs;
		} catch (Exception e) {
			StringBuilder sb = new StringBuilder();
			sb.append("");
			sb.append(" : ");
			sb.append(name);
			sb.append(" : ");
			sb.append(type.toString());
			throw new RuntimeException(sb.toString(), e);
		}
	}

	private static Object bootstrapInvoke(MethodHandles.Lookup l, MutableCallSite cs, String name,
			MethodType type, Object[] args) {
		try {
			// The last collected argument is the site key as a boxed Long.
			MethodHandle h = createHandle(l, cs, name, type, ((Long)args[(args.length - 1)]).longValue());
			// Retargeting the site means later calls go straight to the member and skip this path.
			cs.setTarget(MethodHandles.explicitCastArguments(h, type));
			// Spreading the collected array lets this first call finish through the new handle.
			h = h.asSpreader(Object[].class, args.length);
			return h.invoke(args);
		} catch (Throwable t) {
			// rethrow passes any Throwable, checked ones included, on unwrapped through an
			// unchecked generic cast.
			throw rethrow(t);
		}
	}
	/**
	 * Matches on name and the exact same type among declared fields only; inherited fields are
	 * reached through the callers' walks.
	 */
	private static Field matchField(Class<?> C, String fieldName, Class<?> T) {
		Field[] fields = C.getDeclaredFields();

		for (Field f : fields) {
			if (f.getName().equals(fieldName) && f.getType() == T) {
				return f;
			}
		}

		return null;
	}

	/**
	 * Slots 1 and 2 start already resolved to primitive classes, so lookups return them directly;
	 * slots 0, 3 and 4 start as String markers and so count as unresolved.
	 */
	private static void initNames() {
		resolvedCache[0] = "";
		resolvedCache[1] = boolean.class;
		encodedNames[1] = "java/lang/Boolean";
		resolvedCache[2] = void.class;
		encodedNames[2] = "java/lang/Void";
		resolvedCache[3] = "";
		resolvedCache[4] = "";
	}
	/**
	 * A method matches only on name, exact return type and the first pc parameter types in order;
	 * any mismatch moves on to the next declared method.
	 */
	private static Method matchMethod(Class<?> C, String methodName, Class<?> T, int pc, Class<?>[] pt) {
		Method[] methods = C.getDeclaredMethods();

		for (Method m : methods) {
			if (m.getName().equals(methodName) && m.getReturnType() == T) {
				Class<?>[] params = m.getParameterTypes();

				if (params.length == pc) {
					int i;
					for (i = 0; i < pc; i++) {
						if (params[i] != pt[i]) {
							break;
						}
					}

					if (i >= pc) {
						return m;
					}
				}
			}
		}

		return null;
	}
	// Decodes the table entry selected by the site key once and returns its index.
	private static int decodeIndex(long site) {
		// The top 18 bits of the key select the slot.
		int original = (int)(site >>> 46);
		int idx = original;

		// A slot that is already decoded, or already resolved to a non-String, returns at once, so
		// each slot is decoded at most once.
		if (encodedNames[idx] != null) {
			return idx;
		} else {
			Object v = resolvedCache[idx];

			if (!(v instanceof String)) {
				return idx;
			} else {
				// Bits 42 to 47 pick one of 64 cases, each of which sets the key.
				int warmup = (int)(site >>> 42 & 63L);
				int seed = 38;

				switch (warmup) {
				case 0:
					seed = 6;
					break;

				case 1:
					seed = 57;
					break;

				case 2:
					seed = 51;
					break;

				case 3:
					seed = 22;
					break;

				case 4:
					seed = 50;
					break;

				case 5:
					seed = 17;
					break;

				case 6:
					seed = 35;
					break;

				case 7:
					seed = 14;
					break;

				case 8:
					seed = 40;
					break;

				case 9:
					seed = 56;
					break;

				case 10:
					seed = 5;
					break;

				case 11:
					seed = 45;
					break;

				case 12:
					seed = 11;
					break;

				case 13:
					seed = 46;
					break;

				case 14:
					seed = 47;
					break;

				case 15:
					seed = 60;
					break;

				case 16:
					seed = 24;
					break;

				case 17:
					seed = 26;
					break;

				case 18:
					seed = 16;
					break;

				case 19:
					seed = 44;
					break;

				case 20:
					seed = 49;
					break;

				case 21:
					seed = 27;
					break;

				case 22:
					seed = 9;
					break;

				case 23:
					seed = 15;
					break;

				case 24:
					seed = 10;
					break;

				case 25:
					seed = 21;
					break;

				case 26:
					seed = 33;
					break;

				case 27:
					seed = 7;
					break;

				case 28:
					seed = 54;
					break;

				case 29:
					seed = 29;
					break;

				case 30:
					seed = 0;
					break;

				case 31:
					seed = 25;
					break;

				case 32:
					seed = 28;
					break;

				case 33:
					seed = 20;
					break;

				case 34:
					seed = 41;
					break;

				case 35:
					seed = 55;
					break;

				case 36:
					seed = 63;
					break;

				case 37:
					seed = 37;
					break;

				case 38:
					seed = 58;
					break;

				case 39:
					seed = 8;
					break;

				case 40:
					seed = 1;
					break;

				case 41:
					seed = 12;
					break;

				case 42:
					seed = 3;
					break;

				case 43:
					seed = 42;
					break;

				case 44:
					seed = 23;
					break;

				case 45:
					seed = 61;
					break;

				case 46:
					seed = 53;
					break;

				case 47:
					seed = 59;
					break;

				case 48:
					seed = 39;
					break;

				case 49:
					seed = 19;
					break;

				case 50:
					seed = 48;
					break;

				case 51:
					seed = 52;
					break;

				case 52:
					seed = 34;
					break;

				case 53:
					seed = 2;
					break;

				case 54:
					seed = 4;
					break;

				case 55:
					seed = 43;
					break;

				case 56:
					seed = 13;
					break;

				case 57:
					seed = 30;
					break;

				case 58:
					seed = 18;
					break;

				case 59:
					seed = 36;
					break;

				case 60:
					seed = 32;
					break;

				case 61:
					seed = 62;
					break;

				case 62:
					seed = 31;
					break;

				case 63:
					seed = 38;
					break;
				}

				int key = seed;
				int[] offs = new int[6];

				// The low 42 bits form six 7-bit groups, highest first; each group minus the key,
				// wrapped into 0 to 127, is one offset. Example: a group of 3 with key 6 gives 3 -
				// 6 + 128 = 125.
				for (int i = 0; i < offs.length; i++) {
					int off = (int)(site >>> 7 * (5 - i) & 127L) - key;

					if (off < 0) {
						off += 128;
					}

					offs[i] = off;
				}

				char[] chars = ((String)v).toCharArray();

				// Characters are XORed with the six offsets in rotation; a zero offset stops the
				// pass and leaves the remaining characters as stored.
				for (int i = 0; i < chars.length; i++) {
					int off = offs[i % offs.length];

					if (off != 0) {
						chars[i] = (char)(chars[i] ^ off);
						continue;
					}

					break;
				}

				// Storing the result makes later calls take the early return.
				encodedNames[idx] = new String(chars);
				return idx;
			}
		}
	}

	private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
		throw (T)t;
	}

	private static void dispatch(boolean exitOnDone, long site) {
		// Cell 0 is linked once; keep publishes the first result, so racing threads share one call
		// site or one stored LinkageError.
		CallSiteLinkage linked = CallSiteLinkage.cells.get(0);

		MethodHandle h;
		if (linked == null) {
			try {
				linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(dispatchBootstrap(), MethodHandles.lookup(), "", dispatchType()), null);
			} catch (LinkageError ex) {
				linked = CallSiteLinkage.keep(0, null, ex);
			}
		}

		try {
			h = ((CallSite)linked.get()).getTarget();
			// invokeExact needs the exact (boolean,long)void type that dispatchType gives the
			// site.
			h.invokeExact(exitOnDone, site);
		} catch (Throwable ex) {
			throw CallSiteLinkage.pass(ex);
		}
	}

	private static MethodHandle dispatchBootstrap() {
		// Cell 1 caches the static bootstrap handle; a reflective failure is stored as the
		// matching LinkageError and thrown again on every later get.
		CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
		if (linked == null) {
			try {
				linked = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(ShutdownThread.class, "", bootstrapCallSiteType()), null);
			} catch (ReflectiveOperationException ex) {
				linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(ex));
			} catch (LinkageError rawStatic) {
				linked = CallSiteLinkage.keep(1, null, rawStatic);
			}
		}
		return (MethodHandle)linked.get();
	}

	private static MethodType bootstrapCallSiteType() {
		return MethodType.methodType(CallSite.class, new Class[] {MethodHandles.Lookup.class, String.class, MethodType.class});
	}

	private static MethodType dispatchType() {
		return MethodType.methodType(void.class, new Class[] {boolean.class, long.class});
	}

	private static MethodHandle bootstrapInvokeHandle() {
		// Cell 2 caches the handle that bootstrapCallSite wraps as each site's first target, with
		// the same failure caching as cell 1.
		CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
		if (linked == null) {
			try {
				linked = CallSiteLinkage.keep(2, MethodHandles.lookup().findStatic(ShutdownThread.class, "", bootstrapInvokeType()), null);
			} catch (ReflectiveOperationException ex) {
				linked = CallSiteLinkage.keep(2, null, CallSiteLinkage.failure(ex));
			} catch (LinkageError rawStatic) {
				linked = CallSiteLinkage.keep(2, null, rawStatic);
			}
		}
		return (MethodHandle)linked.get();
	}

	private static MethodType bootstrapInvokeType() {
		return MethodType.methodType(Object.class, new Class[] {MethodHandles.Lookup.class, MutableCallSite.class, String.class,
			MethodType.class, Object[].class});
	}

	/**
	 * Holds either a linked value or the LinkageError from linking it. The three cells hold the
	 * dispatch call site, the call-site bootstrap handle and the invoke bootstrap handle.
	 */
	private static final class CallSiteLinkage {
		final Object value;
		final LinkageError error;
		static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(3);

		CallSiteLinkage(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
			// compareAndSet keeps only the first result stored; a thread that loses the race reads
			// back the winner's result.
			cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
			return cells.get(cell);
		}

		/**
		 * A stored error is thrown again on every call, so a failed link never retries.
		 */
		Object get() {
			if (this.error != null) {
				throw this.error;
			}

			return this.value;
		}

		/**
		 * Calls the bootstrap and checks that it returned a CallSite whose target type equals
		 * args[2]; Errors pass through unchanged, and other Throwables become
		 * BootstrapMethodError.
		 */
		static Object site(MethodHandle bootstrap, Object... args) {
			try {
				Object value = bootstrap.invokeWithArguments(args);

				if (!(value instanceof CallSite)) {
					throw new ClassCastException();
				}
				if (!((CallSite)value).getTarget().type().equals(args[2])) {
					throw new WrongMethodTypeException();
				}

				return value;
			} catch (Error ex) {
				throw ex;
			} catch (Throwable ex) {
				throw new BootstrapMethodError(ex);
			}
		}

		static Object constant(MethodHandle bootstrap, Object... args) {
			try {
				// Requires at least two parameters with a Lookup first; the result then goes
				// through identity on the class in args[2], which casts it to that type.
				if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}

				return MethodHandles.identity((Class<?>)args[2]).invoke(bootstrap.invokeWithArguments(args));
			} catch (Error ex) {
				throw ex;
			} catch (Throwable ex) {
				throw new BootstrapMethodError(ex);
			}
		}

		/**
		 * Unwraps a LinkageError cause when there is one. Otherwise it maps access, method and
		 * field lookup failures to IllegalAccessError, NoSuchMethodError and NoSuchFieldError,
		 * defaulting to IncompatibleClassChangeError, with the cause attached.
		 */
		static LinkageError failure(ReflectiveOperationException ex) {
			if (ex.getCause() instanceof LinkageError) {
				return (LinkageError)ex.getCause();
			}

			LinkageError replacement = new IncompatibleClassChangeError(ex.getMessage());
			if (ex instanceof IllegalAccessException) {
				replacement = new IllegalAccessError(ex.getMessage());
			}
			if (ex instanceof NoSuchMethodException) {
				replacement = new NoSuchMethodError(ex.getMessage());
			}
			if (ex instanceof NoSuchFieldException) {
				replacement = new NoSuchFieldError(ex.getMessage());
			}

			replacement.initCause(ex.getCause() == null ? ex : ex.getCause());
			return replacement;
		}

		static <T extends Throwable> RuntimeException pass(Throwable cause) throws T {
			throw (T)cause;
		}
	}
}
