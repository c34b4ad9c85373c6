/*
 * Runs a scene that toggles a pause flag on key code 57 and each frame either runs the per-frame
 * task or disposes its guarded runner. The label texts drawn in render come from call sites that
 * are linked lazily. A site's first call reads a long key, turns the slot descriptor picked by the
 * key's top bits into a name, and resolves it by reflection to a Field or Method. It then
 * retargets the site to that member. resolvedCache and lookupNames share slot indices and are
 * filled once per slot, and CallSiteCache keeps one linked value or linking error per cell.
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

public class LinkedDemo extends BaseScene {

	/**
	 * Built in init from this scene and the context; render runs it on every frame that is not
	 * paused.
	 */
	private Runnable updater;

	/**
	 * Wraps the same updater; render calls dispose on every frame while paused, so dispose can run
	 * many times in a row.
	 */
	private GuardedRunner ticker;

	/**
	 * Flipped by update on each press of key code 57 and read by render to choose its branch.
	 */
	private boolean paused;

	public LinkedDemo(){
		super(Strings.get(2602));
	}

	public static void main(String[] args) {

		try{
			GameWindow2 window = new GameWindow2(new LinkedDemo());
			window.setDisplayMode(800, 600, false);
			window.start();
		} catch (FlaggedException ex){
			ex.printStackTrace();
		}

	}

	@Override
	public void init(GameContext container) throws FlaggedException{

		// init has to run before the first render, because render dereferences both updater and
		// ticker.
		this.updater = new FrameTask(LinkedDemo.this, container);
		this.ticker = new GuardedRunner(updater);
	}

	@Override
	public void update(GameContext container, int delta)throws FlaggedException {

		// One press flips the flag once; a second press restores the previous state.
		if (container.getInput().isPressed(57)) {
			paused = !paused;
		}
	}

	@Override
	public void render(GameContext container, Graphics g) throws FlaggedException{

		g.setColor(Color2.textColor);
		// All three labels pass the same long key and differ in the int; each label method goes
		// through its own call site cell.
		g.drawString(label0(2603, 304407109363542L), 10, 130);
		if(paused) {
			g.drawString(label1(2604, 304407109363542L), 10, 100);
			// Runs on every paused frame, not only on the frame where pausing starts.
			ticker.dispose();

		} else {
			g.drawString(label2(2605, 304407109363542L), 10, 100);
			// Runs synchronously inside render, once per unpaused frame.
			updater.run();
		}
	}


	// Decodes the descriptor for the table slot held in the key's top bits
	// into lookupNames and returns that slot.
	private static int decodeName(long key) {
		// The top 18 bits pick the table slot; the tables have five slots, so this value has to
		// fall in 0 to 4.
		final int index = (int) (key >>> 46);
		// A slot whose name is already filled is returned as is, so each descriptor is built once.
		if (lookupNames[index] != null) {
			return index;
		}
		final Object encoded = resolvedCache[index];
		// A slot that already holds a resolved Class, Field or Method, such as the int.class
		// preset in initTable, needs no name.
		if (!(encoded instanceof String)) {
			return index;
		}
		final int shift;
		// Bits 42 to 47 choose a shift from a fixed table that uses each value from 0 to 63 once;
		// the value 63 lands in the default case.
		switch ((int) (key >>> 42 & 63)) {
		case 0:
			shift = 16;
			break;
		case 1:
			shift = 25;
			break;
		case 2:
			shift = 31;
			break;
		case 3:
			shift = 4;
			break;
		case 4:
			shift = 59;
			break;
		case 5:
			shift = 28;
			break;
		case 6:
			shift = 29;
			break;
		case 7:
			shift = 32;
			break;
		case 8:
			shift = 36;
			break;
		case 9:
			shift = 2;
			break;
		case 10:
			shift = 53;
			break;
		case 11:
			shift = 24;
			break;
		case 12:
			shift = 26;
			break;
		case 13:
			shift = 35;
			break;
		case 14:
			shift = 50;
			break;
		case 15:
			shift = 47;
			break;
		case 16:
			shift = 63;
			break;
		case 17:
			shift = 52;
			break;
		case 18:
			shift = 15;
			break;
		case 19:
			shift = 54;
			break;
		case 20:
			shift = 46;
			break;
		case 21:
			shift = 3;
			break;
		case 22:
			shift = 23;
			break;
		case 23:
			shift = 43;
			break;
		case 24:
			shift = 27;
			break;
		case 25:
			shift = 13;
			break;
		case 26:
			shift = 7;
			break;
		case 27:
			shift = 14;
			break;
		case 28:
			shift = 58;
			break;
		case 29:
			shift = 21;
			break;
		case 30:
			shift = 5;
			break;
		case 31:
			shift = 45;
			break;
		case 32:
			shift = 0;
			break;
		case 33:
			shift = 33;
			break;
		case 34:
			shift = 8;
			break;
		case 35:
			shift = 41;
			break;
		case 36:
			shift = 48;
			break;
		case 37:
			shift = 57;
			break;
		case 38:
			shift = 37;
			break;
		case 39:
			shift = 22;
			break;
		case 40:
			shift = 62;
			break;
		case 41:
			shift = 19;
			break;
		case 42:
			shift = 61;
			break;
		case 43:
			shift = 49;
			break;
		case 44:
			shift = 30;
			break;
		case 45:
			shift = 1;
			break;
		case 46:
			shift = 34;
			break;
		case 47:
			shift = 9;
			break;
		case 48:
			shift = 60;
			break;
		case 49:
			shift = 17;
			break;
		case 50:
			shift = 10;
			break;
		case 51:
			shift = 42;
			break;
		case 52:
			shift = 11;
			break;
		case 53:
			shift = 12;
			break;
		case 54:
			shift = 39;
			break;
		case 55:
			shift = 44;
			break;
		case 56:
			shift = 40;
			break;
		case 57:
			shift = 18;
			break;
		case 58:
			shift = 56;
			break;
		case 59:
			shift = 55;
			break;
		case 60:
			shift = 20;
			break;
		case 61:
			shift = 51;
			break;
		case 62:
			shift = 38;
			break;
		default:
			shift = 6;
			break;
		}
		final int[] masks = new int[6];
		// The low 42 bits hold six 7-bit groups, most significant first; each group minus the
		// shift, wrapped into 0 to 127, becomes a mask. A group of 10 with shift 16 gives -6, then
		// 122.
		for (int i = 0; i < 6; i++) {
			int part;
			if ((part = (int) (key >>> 7 * (5 - i) & 127) - shift) < 0) {
				part += 128;
			}
			masks[i] = part;
		}
		final char[] chars = ((String) encoded).toCharArray();
		// Masks repeat every six characters, and a zero mask ends the XOR so the rest of the
		// string stays as stored.
		for (int i = 0; i < chars.length; i++) {
			final int mask = masks[i % masks.length];
			if (mask == 0) {
				break;
			}
			chars[i] ^= mask;
		}
		// After this, any later key for the same slot returns at the first check.
		lookupNames[index] = new String(chars);
		return index;
	}
	/**
	 * Looks only at fields declared directly on owner, matching by name and exact type; returns
	 * null when nothing matches.
	 */
	private static Field findDeclaredField(final Class<?> owner,
			final String name, final Class<?> type) {
		final Field[] fields = owner.getDeclaredFields();
		for (final Field field : fields) {
			if (field.getName().equals(name) && field.getType() == type) {
				return field;
			}
		}
		return null;
	}

	// Resolves and caches the field described by "owner\bname\btype".
	private static Field findField(long key) {
		final int index = decodeName(key);
		final Object cached = resolvedCache[index];
		if (cached instanceof String) {
			final String descriptor = lookupNames[index];
			// Owner and type are base-36 keys resolved through resolveClass, which caches each in
			// its own slot.
			int nameStart = descriptor.indexOf('\b');
			final Class<?> owner = resolveClass(Long.parseLong(descriptor
					.substring(0, nameStart), 36));
			nameStart++;
			int nameEnd = descriptor.indexOf('\b', nameStart);
			final String name = descriptor.substring(nameStart, nameEnd);
			nameEnd++;
			final Class<?> type = resolveClass(Long.parseLong(descriptor
					.substring(nameEnd), 36));
			// Search order is the class's own fields, then its interfaces depth first, then the
			// superclass, stopping once java.lang.Object has been searched.
			Class<?> current = owner;
			for (;;) {
				final Field field = findDeclaredField(current, name, type);
				if (field != null) {
					resolvedCache[index] = field;
					return field;
				}
				final Class<?>[] interfaces;
				if ((interfaces = current.getInterfaces()) != null) {
					for (int i = 0; i < interfaces.length; i++) {
						final Field inherited = findFieldInHierarchy(interfaces[i], name, type);
						if (inherited != null) {
							resolvedCache[index] = inherited;
							return inherited;
						}
					}
				}
				if (current.getName().equals("java.lang.Object")) {
					break;
				}
				// A null superclass, as for an interface, switches the walk to the class resolved
				// from a fixed key.
				if ((current = current.getSuperclass()) == null) {
					current = resolveClass(259709285646918L);
				}
			}
			// Reached only after java.lang.Object has been searched without a match; the slot
			// still holds its String.
			throw new RuntimeException("NoSuchFieldException in " + owner.getName() + ' '
					+ type.getName() + ' ' + name);
		}
		// The cast assumes the slot was filled by this method; a slot holding another kind of
		// member would throw ClassCastException.
		return (Field) cached;
	}
	/**
	 * Depth-first search of a type and its superinterfaces; superclasses are not visited here.
	 */
	private static Field findFieldInHierarchy(final Class<?> owner,
			final String name, final Class<?> type) {
		final Field field = findDeclaredField(owner, name, type);
		if (field != null) {
			return field;
		}
		final Class<?>[] interfaces;
		if ((interfaces = owner.getInterfaces()) != null) {
			for (int i = 0; i < interfaces.length; i++) {
				final Field inherited = findFieldInHierarchy(interfaces[i], name, type);
				if (inherited != null) {
					return inherited;
				}
			}
		}
		return null;
	}
	/**
	 * Loads the class by its built name on first use and stores it in the slot; a loading failure
	 * is rethrown as a RuntimeException holding only ex.toString(), with no cause.
	 */
	private static Class<?> resolveClass(final long key) {
		final int index = decodeName(key);
		final Object cached = resolvedCache[index];
		try {
			if (cached instanceof String) {
				final Class<?> type = Class.forName(lookupNames[index]);
				resolvedCache[index] = type;
				return type;
			}
		} catch (final Exception ex) {
			throw new RuntimeException(ex.toString());
		}
		return (Class<?>) cached;
	}

	// Resolves and caches the method described by
	// "owner\bname\bparam...\breturn\b"; the last type entry is the return type.
	private static Method findMethod(long key) {
		final int index = decodeName(key);
		final Object cached = resolvedCache[index];
		if (cached instanceof String) {
			final String s = lookupNames[index];
			int nameStart = s.indexOf('\b');
			final Class<?> owner = resolveClass(Long.parseLong(s.substring(0,
					nameStart), 36));
			nameStart++;
			final int nameEnd = s.indexOf('\b', nameStart);
			final String name = s.substring(nameStart, nameEnd);
			// Counts the type entries after the name, each closed by a backspace: for
			// "O\bm\bA\bR\b" it finds the separators after A and R, so typeCount is 2 and
			// paramCount is 1.
			int typeCount = -1;
			int position = nameEnd;
			do {
				typeCount++;
				position++;
			} while ((position = s.indexOf('\b', position)) > -1);
			final int paramCount = typeCount - 1;
			final Class<?>[] ptypes = new Class<?>[paramCount];
			Class<?> rtype = null;
			int start = nameEnd + 1;
			// Every entry is resolved into rtype, so after the loop rtype holds the last one, the
			// return type, while the earlier entries fill ptypes.
			for (int entry = 0; entry < typeCount; ++entry) {
				final int end = s.indexOf('\b', start);
				rtype = resolveClass(Long.parseLong(s.substring(start, end), 36));
				if (entry < paramCount) {
					ptypes[entry] = rtype;
				}
				start = end + 1;
			}
			// The first pass walks only the superclass chain, needing an exact match on name,
			// return type and parameters.
			Class<?> k = owner;
			while (true) {
				final Method method = findDeclaredMethod(k, name, rtype, paramCount,
						ptypes);
				if (method != null) {
					resolvedCache[index] = method;
					return method;
				}
				if (k.getName().equals("java.lang.Object")) {
					break;
				}
				// When the superclass is null, this pass resolves the fixed-key class and stops,
				// leaving interfaces to the second pass.
				if ((k = k.getSuperclass()) == null) {
					resolveClass(259709285646918L);
					break;
				}
			}
			// The second pass tries the interfaces of each class in the chain, depth first, so a
			// method from the class chain always wins over an interface method.
			k = owner;
			while (true) {
				final Class<?>[] ic;
				if ((ic = k.getInterfaces()) != null) {
					for (int i = 0; i < ic.length; i++) {
						final Method method = findMethodInHierarchy(ic[i], name,
								rtype, paramCount, ptypes);
						if (method != null) {
							resolvedCache[index] = method;
							return method;
						}
					}
				}
				if (k.getName().equals("java.lang.Object")) {
					break;
				}
				if ((k = k.getSuperclass()) == null) {
					k = resolveClass(259709285646918L);
				}
			}
			// The message lists the owner, return type, name and parameter types in order.
			final StringBuffer sb = new StringBuffer();
			sb.append("NoSuchMethodException in ");
			sb.append(owner.getName());
			sb.append(' ');
			sb.append(rtype.getName());
			sb.append(' ');
			sb.append(name);
			sb.append('(');
			for (int param = 0; param < paramCount; ++param) {
				sb.append(ptypes[param].getName());
				if (param + 1 < paramCount) {
					sb.append(", ");
				}
			}
			sb.append(')');
			throw new RuntimeException(sb.toString());
		}
		return (Method) cached;
	}

	// Links the call site to the resolved member, then performs the first call.
	private static Object invokeLinked(final MethodHandles.Lookup caller,
			final MutableCallSite cs, final String name, final MethodType type,
			final Object[] args) {
		// The last argument of every linked call is the long key; it selects the member, and the
		// returned handle ignores it.
		try {
			final MethodHandle mh = invoke(caller, cs, name, type,
					(long) args[args.length - 1]);
			// Later calls through the site go straight to the member; this first call spreads the
			// collected array over the handle, key included.
			cs.setTarget(MethodHandles.explicitCastArguments(mh, type));
			return mh.asSpreader(Object[].class, args.length).invoke(args);
		} catch (final Throwable th) {
			// Rethrows the original throwable unchanged, including checked ones, so callers see
			// the member's own exception.
			throw rethrowUnchecked(th);
		}
	}

	// The first character of the name selects the kind of member access.
	private static MethodHandle invoke(final MethodHandles.Lookup lookup,
			final MutableCallSite cs, final String name, final MethodType type,
			final long key) {
		MethodHandle mh;
		final char ftype = name.charAt(0);
		Method method = null;
		Field field = null;
		try {
			final Class<?> mcls;
			final String mname;
			// Four characters mean field access, mapped below in order to getter, setter, static
			// getter and static setter; any other character means a method.
			if (ftype == 'w' || ftype == '\u00ce' || ftype == '\u00c1' || ftype == 'Z') {
				field = findField(key);
				mcls = field.getDeclaringClass();
				mname = field.getName();
				final Class<?> fieldType = field.getType();
				if (ftype == 'w') {
					mh = lookup.findGetter(mcls, mname, fieldType);
				} else if (ftype == '\u00ce') {
					mh = lookup.findSetter(mcls, mname, fieldType);
				} else if (ftype == '\u00c1') {
					mh = lookup.findStaticGetter(mcls, mname, fieldType);
				} else {
					mh = lookup.findStaticSetter(mcls, mname, fieldType);
				}
			} else {
				method = findMethod(key);
				mcls = method.getDeclaringClass();
				mname = method.getName();
				final MethodType methodType = MethodType.methodType(
						method.getReturnType(), method
						.getParameterTypes());
				if (ftype == '\u00ea') {
					mh = lookup.findVirtual(mcls, mname, methodType);
				} else if (ftype == '\u00dd') {
					mh = lookup.findStatic(mcls, mname, methodType);
				} else {
					// A method character other than the two above gets findSpecial, with the
					// declaring class as the special caller.
					mh = lookup.findSpecial(mcls, mname, methodType, mcls);
				}
			}
			// Appends a long parameter at the end, so the handle matches the call site shape,
			// whose last argument is the key.
			return MethodHandles.dropArguments(mh, type.parameterCount() - 1,
					new Class<?>[] { long.class });
		} catch (final Exception ex) {
			// The message holds the exception class, the member found so far (or " null ") and the
			// exception text; the cause is not attached.
			final StringBuilder sb = new StringBuilder();
			sb.append(ex.getClass().getName());
			sb.append(" : ");
			sb.append(field != null ? field.toString()
					: method != null ? method.toString() : " null ");
			sb.append(" : ");
			sb.append(ex.toString());
			throw new RuntimeException(sb.toString());
		}
	}

	/**
	 * Compares return and parameter types with ==, so covariant or widened types never match.
	 */
	private static Method findDeclaredMethod(final Class<?> owner,
			final String name, final Class<?> rtype, final int count,
			final Class<?>[] ptypes) {
		final Method[] methods = owner.getDeclaredMethods();
		for (final Method method : methods) {
			if (method.getName().equals(name)
					&& method.getReturnType() == rtype) {
				final Class<?>[] paramTypes = method.getParameterTypes();
				if (paramTypes.length == count) {
					int param = 0;
					while (true) {
						if (param >= count) {
							return method;
						}
						if (paramTypes[param] != ptypes[param]) {
							break;
						}
						param++;
					}
				}
			}
		}
		return null;
	}

	/**
	 * The same depth-first interface search as findFieldInHierarchy, applied to methods.
	 */
	private static Method findMethodInHierarchy(final Class<?> owner,
			final String name, final Class<?> rtype, final int count,
			final Class<?>[] ptypes) {
		final Method method = findDeclaredMethod(owner, name, rtype, count, ptypes);
		if (method != null) {
			return method;
		}
		final Class<?>[] interfaces;
		if ((interfaces = owner.getInterfaces()) != null) {
			for (int i = 0; i < interfaces.length; i++) {
				final Method inherited = findMethodInHierarchy(interfaces[i], name, rtype,
						count, ptypes);
				if (inherited != null) {
					return inherited;
				}
			}
		}
		return null;
	}
	private static CallSite bootstrap(final MethodHandles.Lookup caller,
			final String name, final MethodType type) {
		// Until the first call, the target collects all arguments into an Object[] and calls
		// invokeLinked with lookup, site, name and type bound in front.
		final MutableCallSite cs = new MutableCallSite(type);
		try {
			final MethodHandle mh = MethodHandles.insertArguments(
					invokeLinkedHandle()
					.asCollector(Object[].class, type.parameterCount()), 0,
					new Object[] { caller, cs, name, type });
			// explicitCastArguments adapts the Object-returning collector to the site's exact
			// type, which setTarget requires.
			cs.setTarget(MethodHandles.explicitCastArguments(mh, type));
		} catch (final Exception x) {
			throw new RuntimeException(new StringBuilder().append("").append(
					" : ").append(name).append(" : ").append(type.toString())
					.toString(), x);
		}
		return cs;
	}

	/**
	 * Cell 0 caches this handle; a lookup failure is stored as a LinkageError and thrown again on
	 * every later get.
	 */
	private static MethodHandle invokeLinkedHandle() {
		final long idx = 0;
		CallSiteCache linked;
		if ((linked = CallSiteCache.cells.get((int) idx)) == null) {
			try {
				linked = CallSiteCache.keep((int) idx,
						MethodHandles.lookup().findStatic(LinkedDemo.class,
								"", invokeLinkedType()), null);
			} catch (final ReflectiveOperationException err) {
				linked = CallSiteCache.keep((int) idx, null, CallSiteCache
						.failure(err));
			} catch (final LinkageError err) {
				linked = CallSiteCache.keep((int) idx, null, err);
			}
		}
		return (MethodHandle) linked.get();
	}

	/**
	 * Mirrors the parameter list of invokeLinked.
	 */
	private static MethodType invokeLinkedType() {
		final Class<?>[] params = { MethodHandles.Lookup.class,
				MutableCallSite.class, String.class, MethodType.class,
				Object[].class };
		return MethodType.methodType(Object.class, params);
	}

	/**
	 * Cell 2 caches the bootstrap handle used by the label methods, with the same failure caching
	 * as cell 0.
	 */
	private static MethodHandle bootstrapCallSiteHandle() {
		final long idx = 2;
		CallSiteCache linked;
		if ((linked = CallSiteCache.cells.get((int) idx)) == null) {
			try {
				linked = CallSiteCache.keep((int) idx, MethodHandles.lookup()
						.findStatic(LinkedDemo.class, "",
								bootstrapCallSiteType()), null);
			} catch (final ReflectiveOperationException err) {
				linked = CallSiteCache.keep((int) idx, null, CallSiteCache
						.failure(err));
			} catch (final LinkageError err) {
				linked = CallSiteCache.keep((int) idx, null, err);
			}
		}
		return (MethodHandle) linked.get();
	}

	private static MethodType bootstrapCallSiteType() {
		final Class<?>[] params = { MethodHandles.Lookup.class, String.class,
				MethodType.class };
		return MethodType.methodType(CallSite.class, params);
	}

	/**
	 * The label call site type takes an int and a long and returns a String; the long is the key
	 * that invokeLinked reads.
	 */
	private static MethodType nameSiteType() {
		final Class<?>[] params = { int.class, long.class };
		return MethodType.methodType(String.class, params);
	}

	/**
	 * Slot 1 is preset to int.class with its name filled, so decodeName skips it; the other slots
	 * hold Strings, which the resolvers treat as unresolved.
	 */
	private static void initTable() {
		final Object[] resolvedCache = LinkedDemo.resolvedCache;
		resolvedCache[0] = "";
		resolvedCache[1] = int.class;
		lookupNames[1] = "java/lang/Integer";
		resolvedCache[2] = "";
		resolvedCache[3] = "";
		resolvedCache[4] = "";
	}

	/**
	 * The RuntimeException return type lets callers write throw; the unchecked generic cast lets
	 * any throwable leave as is.
	 */
	private static <T extends Throwable> RuntimeException rethrowUnchecked(
			final Throwable th) throws T {
		throw (T) th;
	}

	/**
	 * Each slot starts as a String and is replaced by its resolved Class, Field or Method, indexed
	 * by the key's top bits.
	 */
	private static final Object[] resolvedCache = new Object[5];

	/**
	 * Per-slot descriptor text, parallel to resolvedCache and written at most once per slot.
	 */
	private static final String[] lookupNames = new String[5];

	static {
		// Runs when the class initializes, before any label call reads the tables.
		initTable();
	}
	// Each label method lazily links its own call site cell and invokes it.
	private static String label0(final int arg0, final long arg1) {
		CallSiteCache linked;
		// Cells 1, 3 and 4 belong to the three label methods; cells 0 and 2 hold the shared
		// handles.
		if ((linked = CallSiteCache.cells.get(1)) == null) {
			try {
				linked = CallSiteCache.keep(1, CallSiteCache.site(bootstrapCallSiteHandle(),
						MethodHandles.lookup(), "", nameSiteType()), null);
			} catch (final LinkageError e) {
				linked = CallSiteCache.keep(1, null, e);
			}
		}
		try {
			// invokeExact needs the exact (int, long) to String shape, which the primitive
			// arguments and the String cast supply.
			return (String) ((CallSite) linked.get()).getTarget()
			.invokeExact(arg0, arg1);
		} catch (final Throwable th) {
			throw CallSiteCache.pass(th);
		}
	}

	private static String label1(final int arg0, final long arg1) {
		CallSiteCache linked;
		// Works like label0, but on cell 3.
		if ((linked = CallSiteCache.cells.get(3)) == null) {
			try {
				linked = CallSiteCache.keep(3, CallSiteCache.site(bootstrapCallSiteHandle(),
						MethodHandles.lookup(), "", nameSiteType()), null);
			} catch (final LinkageError e) {
				linked = CallSiteCache.keep(3, null, e);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget()
			.invokeExact(arg0, arg1);
		} catch (final Throwable th) {
			throw CallSiteCache.pass(th);
		}
	}

	private static String label2(final int arg0, final long arg1) {
		CallSiteCache linked;
		// Works like label0, but on cell 4.
		if ((linked = CallSiteCache.cells.get(4)) == null) {
			try {
				linked = CallSiteCache.keep(4, CallSiteCache.site(bootstrapCallSiteHandle(),
						MethodHandles.lookup(), "", nameSiteType()), null);
			} catch (final LinkageError e) {
				linked = CallSiteCache.keep(4, null, e);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget()
			.invokeExact(arg0, arg1);
		} catch (final Throwable th) {
			throw CallSiteCache.pass(th);
		}
	}
	/**
	 * Holds either a linked value or the LinkageError raised while linking it, one entry per cell.
	 */
	private static final class CallSiteCache {

		final Object value;
		final LinkageError error;
		CallSiteCache(final Object value, final LinkageError error) {
			this.value = value;
			this.error = error;
		}
	/**
	 * Five cells, indexed 0 to 4 as assigned by the handle and label methods.
	 */
	static final AtomicReferenceArray <CallSiteCache> cells = new AtomicReferenceArray <CallSiteCache>(5);
		/**
		 * compareAndSet keeps the first entry stored when threads race, and every caller gets back
		 * that same entry.
		 */
		static CallSiteCache keep(final int cell,
				final Object value, final LinkageError error) {
			CallSiteCache.cells.compareAndSet(cell, null, new CallSiteCache(
					value, error));
			return CallSiteCache.cells.get(cell);
		}
		/**
		 * A cached failure is thrown again on each call, so a broken link fails the same way on
		 * every use.
		 */
		Object get() {
			if (error != null) {
				throw error;
			}
			return value;
		}

		/**
		 * params[2] is the MethodType passed to the bootstrap, and the returned site's target has
		 * to have exactly that type.
		 */
		static Object site(final MethodHandle boot, final Object... params) {
			try {
				final Object site = boot.invokeWithArguments(params);
				if (!(site instanceof CallSite)) {
					throw new ClassCastException();
				}
				if (!((CallSite) site).getTarget().type().equals(params[2])) {
					throw new WrongMethodTypeException();
				}
				return site;
			} catch (final Error e) {
				throw e;
			} catch (final Throwable err) {
				throw new BootstrapMethodError(err);
			}
		}

		/**
		 * Rejects a bootstrap handle without a Lookup first parameter, then passes the bootstrap
		 * result through identity on the class in params[2].
		 */
		static Object constant(final MethodHandle boot, final Object... params) {
			try {
				if (boot.type().parameterCount() < 2
						|| boot.type().parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}
				return MethodHandles.identity((Class<?>) params[2]).invoke(boot.invokeWithArguments(params));
			} catch (final Error e) {
				throw e;
			} catch (final Throwable err) {
				throw new BootstrapMethodError(err);
			}
		}

		/**
		 * A cause that is already a LinkageError is returned directly; otherwise later checks
		 * overwrite earlier ones, so the most specific error wins.
		 */
		static LinkageError failure(final ReflectiveOperationException ex) {
			if (ex.getCause() instanceof LinkageError) {
				return (LinkageError) ex.getCause();
			}
			LinkageError err = new IncompatibleClassChangeError(ex.getMessage());
			if (ex instanceof IllegalAccessException) {
				err = new IllegalAccessError(ex.getMessage());
			}
			if (ex instanceof NoSuchMethodException) {
				err = new NoSuchMethodError(ex.getMessage());
			}
			if (ex instanceof NoSuchFieldException) {
				err = new NoSuchFieldError(ex.getMessage());
			}
			err.initCause(ex.getCause() == null ? ex : ex.getCause());
			return err;
		}

		/**
		 * The same unchecked rethrow as rethrowUnchecked, used by the label methods.
		 */
		static <T extends Throwable> RuntimeException pass(final Throwable e) throws T {
			throw (T) e;
		}

	}
}
