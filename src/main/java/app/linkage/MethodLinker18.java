/*
 * Resolves fields and methods at run time from encoded long references and binds them to call
 * sites. bootstrapCallSite gives each site a first target that sends its first call to
 * bootstrapInvoke. That method reads the trailing long, has createHandle look the member up
 * through resolveField or resolveMethod, rebinds the site to that member and completes the call.
 * Lookups go through decodeIndex, which maps a reference to a slot of the shared cache and decodes
 * that slot's text once, and through resolveClass, which loads the classes named there; a resolved
 * object replaces the slot's String. CallSiteLink keeps the handles and site this needs, each
 * linked once.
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

public class MethodLinker18 extends AbstractBridge {
	// <editor-fold defaultstate="collapsed" desc="Class initialization">
	private static final Object[] cache = new Object[5];
	/**
	 * Plain text for each cache slot, filled by decodeIndex; a non-null entry means that slot is
	 * never decoded again.
	 */
	private static final String[] decoded = new String[5];
	/**
	 * Built for each instance at construction through the inherited newTypedBinding with an int
	 * type; check() reads it.
	 */
	private Accessor2 gate = newTypedBinding(decodeText(5346, 341639010328187L), false, Integer.TYPE);
	private static int state;

	static {
		// Must run before any resolver is used, since decodeIndex and resolveClass read these
		// slots.
		initCaches();
		if (getState() != 0) {
			setState(125);
		}
	}

	public MethodLinker18() {
		super(Constants.LINKER_KEY);
	}
	// </editor-fold>

	// <editor-fold defaultstate="collapsed" desc="Resolver methods">
	private static final MethodHandle createHandle(MethodHandles.Lookup caller,
			MutableCallSite callSite, String name, MethodType type, long dynId) {
		// Turns the first character of the call-site name and the trailing long reference into a
		// direct handle. Four characters select instance or static field getters and setters, and
		// two select virtual or static methods. Any other character binds the method with
		// invokespecial semantics, using its owner as the caller class.
		MethodHandle target = null;
		Method member = null;
		Field fld = null;
		char mode = name.charAt(0);
		Class owner;
		String fName;
		Class returnType;
		Class fieldType;
		MethodType fdesc;
		try {
			if (mode == '\u00c5' || mode == 'l' || mode == '\u00d2' || mode == 'k') {
				fld = resolveField(dynId);
				owner = fld.getDeclaringClass();
				fName = fld.getName();
				fieldType = fld.getType();
				if (mode == '\u00c5') {
					target = caller.findGetter(owner, fName, fieldType);
				} else if (mode == 'l') {
					target = caller.findSetter(owner, fName, fieldType);
				} else if (mode == '\u00d2') {
					target = caller.findStaticGetter(owner, fName, fieldType);
				} else {
					target = caller.findStaticSetter(owner, fName, fieldType);
				}
			} else {
				member = resolveMethod(dynId);
				owner = member.getDeclaringClass();
				fName = member.getName();
				returnType = member.getReturnType();
				// The lookup type comes from the reflected method itself rather than from the
				// call-site type, so primitive and boxing differences are left to the later
				// explicitCastArguments.
				fdesc = MethodType.methodType(returnType, member.getParameterTypes());
				if (mode == '\u00f0') {
					target = caller.findVirtual(owner, fName, fdesc);
				} else if (mode == '\u00f6') {
					target = caller.findStatic(owner, fName, fdesc);
				} else {
					target = caller.findSpecial(owner, fName, fdesc, owner);
				}
			}
			// The call site passes the encoded reference as its last argument; dropping a long
			// there makes the handle accept and ignore it, so a getter of type (Owner)int becomes
			// (Owner,long)int.
			target = MethodHandles.dropArguments(target, type.parameterCount() - 1, new Class[]{long.class});
		} catch (Exception ex) {
			// Any lookup or access failure is rethrown unchecked, carrying the member's text when
			// one was resolved and the cause only as a string.
			StringBuilder msg = new StringBuilder();
			msg.append(ex.getClass().getName()).append(" : ");
			if (fld != null) {
				msg.append(fld.toString());
			} else if (member != null) {
				msg.append(member.toString());
			} else {
				msg.append(" null ");
			}
			msg.append(" : ").append(ex.toString());
			throw new RuntimeException(msg.toString());
		}
		return target;
	}
	// </editor-fold>

	// <editor-fold defaultstate="collapsed" desc="Callsite bootstrap">
	private static final CallSite bootstrapCallSite(MethodHandles.Lookup caller, String name, MethodType type) {
		// Creates a site whose first target routes calls to bootstrapInvoke: the arguments are
		// collected into an Object[], the lookup, site, name and type are bound in front, and the
		// result is cast to the site's exact type.
		MutableCallSite callSite = new MutableCallSite(type);
		try {
			MethodHandle invoker = invokerHandle().asCollector(Object[].class, type.parameterCount());
			invoker = MethodHandles.insertArguments(invoker, 0, new Object[]{caller, callSite, name, type});
			invoker = MethodHandles.explicitCastArguments(invoker, type);
			callSite.setTarget(invoker);
		} catch (Exception ex) {
			StringBuilder msg = new StringBuilder();
			msg.append("").append(" : ");
			msg.append(name).append(" : ");
			msg.append(type.toString());
			throw new RuntimeException(msg.toString(), ex);
		}
		return callSite;
	}

	/**
	 * Runs on the first call through a site: it resolves the member from the trailing long
	 * argument, rebinds the site so later calls go straight to the member, then performs this
	 * first call by spreading the collected arguments.
	 */
	private static final Object bootstrapInvoke(MethodHandles.Lookup caller, MutableCallSite callSite, String name,
			MethodType type, Object[] args) {
		try {
			// The reference is always the last argument, which is also the parameter createHandle
			// drops.
			MethodHandle target = createHandle(caller, callSite, name, type,
					((Long) args[args.length - 1]).longValue());
			callSite.setTarget(MethodHandles.explicitCastArguments(target, type));
			target = target.asSpreader(Object[].class, args.length);
			return target.invoke(args);
		} catch (Throwable th) {
			// Whatever the member threw is rethrown unchanged, including checked exceptions,
			// rather than wrapped.
			throw rethrow(th);
		}
	}
	// </editor-fold>

	// <editor-fold defaultstate="collapsed" desc="Static helpers">
	public static void setState(int state) {
		MethodLinker18.state = state;
	}

	public static int getState() {
		return MethodLinker18.state;
	}

	/**
	 * Derives a cache slot from one long and, on first use, the text for that slot: bits 46 and up
	 * give the slot, six bits from bit 42 pick a shift from the table below, and the low 42 bits
	 * give six 7-bit keys.
	 */
	private static int decodeIndex(long ref) {
		int idx = (int) (ref >>> 46);
		// A slot that is already decoded, or that already holds a resolved object, is returned
		// without reading the other bits.
		if (decoded[idx] != null) {
			return idx;
		}
		Object obj = MethodLinker18.cache[idx];
		if (!(obj instanceof String)) {
			return idx;
		}
		int hash;
		switch ((int) (ref >>> 0x2a & 0x3fL)) {
			case 0:
				hash = 15;
				break;
			case 1:
				hash = 2;
				break;
			case 2:
				hash = 32;
				break;
			case 3:
				hash = 4;
				break;
			case 4:
				hash = 28;
				break;
			case 5:
				hash = 13;
				break;
			case 6:
				hash = 58;
				break;
			case 7:
				hash = 43;
				break;
			case 8:
				hash = 57;
				break;
			case 9:
				hash = 52;
				break;
			case 10:
				hash = 55;
				break;
			case 11:
				hash = 30;
				break;
			case 12:
				hash = 35;
				break;
			case 13:
				hash = 50;
				break;
			case 14:
				hash = 48;
				break;
			case 15:
				hash = 46;
				break;
			case 16:
				hash = 6;
				break;
			case 17:
				hash = 51;
				break;
			case 18:
				hash = 11;
				break;
			case 19:
				hash = 63;
				break;
			case 20:
				hash = 10;
				break;
			case 21:
				hash = 61;
				break;
			case 22:
				hash = 16;
				break;
			case 23:
				hash = 17;
				break;
			case 24:
				hash = 5;
				break;
			case 25:
				hash = 25;
				break;
			case 26:
				hash = 12;
				break;
			case 27:
				hash = 49;
				break;
			case 28:
				hash = 56;
				break;
			case 29:
				hash = 24;
				break;
			case 30:
				hash = 60;
				break;
			case 31:
				hash = 27;
				break;
			case 32:
				hash = 23;
				break;
			case 33:
				hash = 19;
				break;
			case 34:
				hash = 45;
				break;
			case 35:
				hash = 47;
				break;
			case 36:
				hash = 39;
				break;
			case 37:
				hash = 22;
				break;
			case 38:
				hash = 26;
				break;
			case 39:
				hash = 34;
				break;
			case 40:
				hash = 62;
				break;
			case 41:
				hash = 53;
				break;
			case 42:
				hash = 14;
				break;
			case 43:
				hash = 9;
				break;
			case 44:
				hash = 18;
				break;
			case 45:
				hash = 20;
				break;
			case 46:
				hash = 29;
				break;
			case 47:
				hash = 31;
				break;
			case 48:
				hash = 1;
				break;
			case 49:
				hash = 21;
				break;
			case 50:
				hash = 37;
				break;
			case 51:
				hash = 8;
				break;
			case 52:
				hash = 59;
				break;
			case 53:
				hash = 33;
				break;
			case 54:
				hash = 0;
				break;
			case 55:
				hash = 40;
				break;
			case 56:
				hash = 42;
				break;
			case 57:
				hash = 3;
				break;
			case 58:
				hash = 41;
				break;
			case 59:
				hash = 54;
				break;
			case 60:
				hash = 44;
				break;
			case 61:
				hash = 38;
				break;
			case 62:
				hash = 7;
				break;
			default:
				hash = 36;
		}
		// Each key is its 7-bit group minus the shift, wrapped into 0 to 127; for a group of 5 and
		// a shift of 15, 5 - 15 = -10 becomes 118.
		int[] keys = new int[6];
		for (int i = 0; i < 6; i++) {
			// Groups are read from the high end: i = 0 takes bits 35 to 41 and i = 5 takes bits 0
			// to 6.
			int k = (int) (ref >>> 7 * (5 - i) & 0x7fL) - hash;
			if (k < 0) {
				k += 128;
			}
			keys[i] = k;
		}
		char[] chars = ((String) obj).toCharArray();
		// Characters are XORed with the keys in turn, repeating every six characters; a zero key
		// ends the loop and leaves the remaining characters as stored.
		for (int i = 0; i < chars.length; i++) {
			int k = keys[i % keys.length];
			if (k == 0) {
				break;
			}
			chars[i] ^= k;
		}
		// Only the decoded copy is stored; the cache slot keeps its String until a resolver
		// replaces it.
		decoded[idx] = new String(chars);
		return idx;
	}

	/**
	 * Checks the class's own declared fields, then goes depth-first through its interfaces and
	 * their super-interfaces; superclasses are walked by resolveField itself.
	 */
	private static Field findFieldRecursive(Class owner, String name, Class type) {
		Field fld = findFieldIn(owner, name, type);
		if (fld != null) {
			return fld;
		}
		Class[] ifaces = owner.getInterfaces();
		if (ifaces != null) {
			for (int i = 0; i < ifaces.length; i++) {
				fld = findFieldRecursive(ifaces[i], name, type);
				if (fld != null) {
					return fld;
				}
			}
		}
		return null;
	}

	/**
	 * Expects the decoded text as owner, name and field type separated by char 8, with the owner
	 * and type given as base-36 references that resolveClass maps to classes.
	 */
	private static Field resolveField(long ref) {
		int idx = decodeIndex(ref);
		Object obj = MethodLinker18.cache[idx];
		if (obj instanceof String) {
			String str = decoded[idx];
			int i0 = str.indexOf(8);
			Class owner = resolveClass(Long.parseLong(str.substring(0, i0), 36));
			int i1 = str.indexOf(8, ++i0);
			String name = str.substring(i0, i1);
			i1++;
			Class type = resolveClass(Long.parseLong(str.substring(i1), 36));
			Field fld = null;
			Class search = owner;
			// Walks from the owner up the superclass chain, checking declared fields and then
			// every interface hierarchy at each level, and stops after java.lang.Object.
			while (true) {
				fld = findFieldIn(search, name, type);
				if (fld != null) {
					MethodLinker18.cache[idx] = fld;
					return fld;
				}
				Class[] ifaces = search.getInterfaces();
				if (ifaces != null) {
					for (int j = 0; j < ifaces.length; j++) {
						fld = findFieldRecursive(ifaces[j], name, type);
						if (fld != null) {
							MethodLinker18.cache[idx] = fld;
							return fld;
						}
					}
				}
				if (search.getName().equals("java.lang.Object")) {
					break;
				}
				// A class with no superclass does not end the walk; the search goes on from the
				// class that the fixed reference resolves to.
				if ((search = search.getSuperclass()) == null) {
					search = resolveClass(225306557685289L);
				}
			}
			// No field matched by name and exact type anywhere in the walk; the slot stays a
			// String, so a later call searches again.
			StringBuffer msg = new StringBuffer();
			msg.append("NoSuchFieldException").append(" in ").append(owner.getName()).append(' ').append(type.getName())
					.append(' ').append(name);
			throw new RuntimeException(msg.toString());
		}
		// Fast path for a slot that an earlier call already resolved.
		return (Field) obj;
	}

	private static Method findMethodRecursive(Class owner, String name, Class returnType, int paramCount,
			Class[] paramTypes) {
		// Same search shape as findFieldRecursive, matching a declared method by name, exact
		// return type and exact parameter types.
		Method member = findMethodIn(owner, name, returnType, paramCount, paramTypes);
		if (member != null) {
			return member;
		}
		Class[] ifaces = owner.getInterfaces();
		if (ifaces != null) {
			for (int i = 0; i < ifaces.length; i++) {
				member = findMethodRecursive(ifaces[i], name, returnType, paramCount, paramTypes);
				if (member != null) {
					return member;
				}
			}
		}
		return null;
	}

	/**
	 * Expects owner and name, then each parameter type and the return type, with every type field
	 * ending in char 8 and every type given as a base-36 reference.
	 */
	private static Method resolveMethod(long ref) {
		int idx = decodeIndex(ref);
		Object obj = MethodLinker18.cache[idx];
		if (obj instanceof String) {
			String str = decoded[idx];
			int i0 = str.indexOf(8);
			Class owner = resolveClass(Long.parseLong(str.substring(0, i0), 36));
			int i1 = str.indexOf(8, ++i0);
			String name = str.substring(i0, i1);
			// count the separators after the name: parameter types followed by the return type
			int count = -1;
			// If the name is followed by types A, B and R, each ending in a separator, the loop
			// counts three separators, so paramCount is 2 and R is the return type.
			int pos = i1;
			do {
				count++;
				pos++;
			} while ((pos = str.indexOf(8, pos)) > -1);
			int paramCount = count - 1;
			Class[] paramTypes = new Class[paramCount];
			Class returnType = null;
			int start = i1 + 1;
			for (int i = 0; i < count; i++) {
				int end = str.indexOf(8, start);
				// Every type is parsed into returnType and only the first paramCount are also kept
				// in paramTypes, so the last one parsed remains the return type.
				returnType = resolveClass(Long.parseLong(str.substring(start, end), 36));
				if (i < paramCount) {
					paramTypes[i] = returnType;
				}
				start = end + 1;
			}
			Method member = null;
			Class search = owner;
			// Classes first: the declared methods of the owner and of each superclass, up to
			// java.lang.Object.
			while (true) {
				member = findMethodIn(search, name, returnType, paramCount, paramTypes);
				if (member != null) {
					MethodLinker18.cache[idx] = member;
					return member;
				}
				if (search.getName().equals("java.lang.Object")) {
					break;
				}
				if ((search = search.getSuperclass()) == null) {
					resolveClass(225306557685289L);
					break;
				}
			}
			// Then interfaces, from the owner up the chain, each hierarchy searched depth-first,
			// so a method found on a class in the first walk wins over one declared in an
			// interface.
			search = owner;
			while (true) {
				Class[] ifaces = search.getInterfaces();
				if (ifaces != null) {
					for (int j = 0; j < ifaces.length; j++) {
						member = findMethodRecursive(ifaces[j], name, returnType, paramCount, paramTypes);
						if (member != null) {
							MethodLinker18.cache[idx] = member;
							return member;
						}
					}
				}
				if (search.getName().equals("java.lang.Object")) {
					break;
				}
				if ((search = search.getSuperclass()) == null) {
					search = resolveClass(225306557685289L);
				}
			}
			// No match in either walk; the slot stays unresolved and the message lists the owner,
			// return type, name and parameter classes.
			StringBuffer msg = new StringBuffer();
			msg.append("NoSuchMethodException").append(" in ").append(owner.getName()).append(' ')
					.append(returnType.getName()).append(' ').append(name).append('(');
			for (int i = 0; i < paramCount; i++) {
				msg.append(paramTypes[i].getName());
				if (i + 1 < paramCount) {
					msg.append(", ");
				}
			}
			msg.append(')');
			throw new RuntimeException(msg.toString());
		}
		return (Method) obj;
	}

	/**
	 * Slot 1 is seeded as already resolved to the primitive int class with its text filled in, so
	 * a reference to slot 1 is never decoded or loaded; the other slots hold Strings and count as
	 * unresolved.
	 */
	private static void initCaches() {
		MethodLinker18.cache[0] = "";
		MethodLinker18.cache[1] = Integer.TYPE;
		decoded[1] = "java/lang/Integer";
		MethodLinker18.cache[2] = "";
		MethodLinker18.cache[3] = "";
		MethodLinker18.cache[4] = "";
	}

	/**
	 * Matches only fields declared directly on the class, by name and identical type; inherited
	 * fields are left to the callers' walks.
	 */
	private static Field findFieldIn(Class owner, String name, Class type) {
		Field[] fields = owner.getDeclaredFields();
		for (Field fld : fields) {
			if (fld.getName().equals(name) && fld.getType() == type) {
				return fld;
			}
		}
		return null;
	}

	/**
	 * A candidate needs the same name, the identical return type and identical parameter classes
	 * in order; the first declared match is returned.
	 */
	private static Method findMethodIn(Class owner, String name, Class returnType, int paramCount, Class[] paramTypes) {
		Method[] members = owner.getDeclaredMethods();
		for (Method member : members) {
			if (member.getName().equals(name) && member.getReturnType() == returnType) {
				Class[] params = member.getParameterTypes();
				if (params.length == paramCount) {
					boolean match = true;
					for (int i = 0; i < paramCount; i++) {
						if (params[i] != paramTypes[i]) {
							match = false;
							break;
						}
					}
					if (match) {
						return member;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Returns its argument so the caller can write throw passThrough(lf).
	 */
	private static LinkFailure passThrough(LinkFailure lf) {
		return lf;
	}
	// </editor-fold>

	// <editor-fold defaultstate="collapsed" desc="Accessors">
	public int check() {
		// Returns 1 when the binding reports failure, and otherwise the int it reads with a null
		// receiver.
		return this.gate.isFailed() ? 1 : this.gate.getInt(null);
	}

	public static int computeCode()
	{
		// Yields 80 while the shared state is 0 and 0 for any other state; a LinkFailure is passed
		// on unchanged.
		int code = 0;
		try {
			if (getState() == 0)
			{
				code = 80;
			}

		} catch(LinkFailure lf){ throw passThrough(lf); }
		return code;
	}
	// </editor-fold>

	// <editor-fold defaultstate="collapsed" desc="Reference decode & CallSite support">
	private static Class resolveClass(long ref) {
		// On first use, loads the class named by the decoded text with Class.forName and stores it
		// in the slot; a loading failure is rethrown unchecked with only its text.
		int idx = decodeIndex(ref);
		Class ret = null;
		Object obj = MethodLinker18.cache[idx];
		try {
			if (obj instanceof String) {
				ret = Class.forName(decoded[idx]);
				MethodLinker18.cache[idx] = ret;
				return ret;
			}
		} catch (Exception ex) {
			throw new RuntimeException(ex.toString());
		}
		// A slot that is not a String must already hold a Class, such as the int class seeded by
		// initCaches.
		ret = (Class) obj;
		return ret;
	}

	/**
	 * Throws t unchanged, checked or not, because the cast to T is unchecked; the declared return
	 * type lets callers write throw rethrow(t).
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
		throw (T) t;
	}

	/**
	 * Holds lazily linked results in three slots: 0 for the text call site, 1 for the bootstrap
	 * handle and 2 for the invoker handle, each storing either a value or the LinkageError raised
	 * while linking it.
	 */
	private static final class CallSiteLink {
		static final AtomicReferenceArray<CallSiteLink> cells = new AtomicReferenceArray<>(3);
		final Object value;
		final LinkageError error;

		CallSiteLink(Object v, LinkageError e) {
			this.value = v;
			this.error = e;
		}

		static CallSiteLink keep(int i, Object v, LinkageError e) {
			// Only the first result stored in a slot is kept; a thread that loses the race gets
			// the winner's result, so every caller sees the same link.
			cells.compareAndSet(i, null, new CallSiteLink(v, e));
			return cells.get(i);
		}

		Object get() {
			// A cached failure is rethrown on every use rather than the link being retried.
			if (this.error != null) {
				throw this.error;
			}
			return this.value;
		}

		/**
		 * Invokes a bootstrap and requires a CallSite whose target type equals args[2], the
		 * requested type; an Error passes through and anything else becomes a
		 * BootstrapMethodError.
		 */
		static Object site(MethodHandle bs, Object... args) {
			try {
				Object r = bs.invokeWithArguments(args);
				if (!(r instanceof CallSite)) {
					throw new ClassCastException();
				}
				if (!((CallSite) r).getTarget().type().equals(args[2])) {
					throw new WrongMethodTypeException();
				}
				return r;
			} catch (Error e) {
				throw e;
			} catch (Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}

		static Object constant(MethodHandle bs, Object... args) {
			try {
				// Accepts only a bootstrap that takes a Lookup first and has at least two
				// parameters; the identity handle on args[2] casts the result to the requested
				// class.
				if (bs.type().parameterCount() < 2 || bs.type().parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}
				Object v = bs.invokeWithArguments(args);
				return MethodHandles.identity((Class) args[2]).invoke(v);
			} catch (Error e) {
				throw e;
			} catch (Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}

		static LinkageError failure(ReflectiveOperationException e) {
			// A LinkageError cause is returned as it is; otherwise the exception kind picks the
			// error, IncompatibleClassChangeError by default, and the original cause is attached,
			// or the exception itself when there is none.
			if (e.getCause() instanceof LinkageError) {
				return (LinkageError) e.getCause();
			}
			LinkageError r = new IncompatibleClassChangeError(e.getMessage());
			if (e instanceof IllegalAccessException) {
				r = new IllegalAccessError(e.getMessage());
			}
			if (e instanceof NoSuchMethodException) {
				r = new NoSuchMethodError(e.getMessage());
			}
			if (e instanceof NoSuchFieldException) {
				r = new NoSuchFieldError(e.getMessage());
			}
			r.initCause(e.getCause() == null ? e : e.getCause());
			return r;
		}

		@SuppressWarnings("unchecked")
		static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
			throw (T) t;
		}
	}

	private static String decodeText(int seed, long site) {
		// Links slot 0 once by running the bootstrap handle for type (int, long) String, then
		// calls the site's target with exactly an int and a long; a linking failure is cached and
		// thrown on this call and every later one.
		CallSiteLink link = CallSiteLink.cells.get(0);
		if (link == null) {
			try {
				link = CallSiteLink.keep(0, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "",
						bootstrapType()), null);
			} catch (LinkageError e) {
				link = CallSiteLink.keep(0, null, e);
			}
		}
		try {
			MethodHandle target = ((CallSite) link.get()).getTarget();
			return (String) target.invokeExact(seed, site);
		} catch (Throwable t) {
			throw CallSiteLink.pass(t);
		}
	}

	private static MethodHandle bootstrapHandle() {
		// Finds the static bootstrap on this class once; a ReflectiveOperationException is turned
		// into the matching LinkageError before it is cached.
		CallSiteLink link = CallSiteLink.cells.get(1);
		if (link == null) {
			try {
				link = CallSiteLink.keep(1, MethodHandles.lookup().findStatic(MethodLinker18.class, "",
						bootstrapType0()), null);
			} catch (ReflectiveOperationException e) {
				link = CallSiteLink.keep(1, null, CallSiteLink.failure(e));
			} catch (LinkageError e) {
				link = CallSiteLink.keep(1, null, e);
			}
		}
		return (MethodHandle) link.get();
	}

	private static MethodType bootstrapType() {
		Class<?>[] t0 = new Class[] { int.class, long.class };
		return MethodType.methodType(String.class, t0);
	}

	private static MethodType bootstrapType0() {
		Class<?>[] t1 = new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class };
		return MethodType.methodType(CallSite.class, t1);
	}

	private static MethodHandle invokerHandle() {
		// Caches the static handle that bootstrapCallSite wraps; invokerType gives it the same
		// shape as bootstrapInvoke's parameters and result.
		CallSiteLink link = CallSiteLink.cells.get(2);
		if (link == null) {
			try {
				link = CallSiteLink.keep(2, MethodHandles.lookup().findStatic(MethodLinker18.class, "",
						invokerType()), null);
			} catch (ReflectiveOperationException e) {
				link = CallSiteLink.keep(2, null, CallSiteLink.failure(e));
			} catch (LinkageError e) {
				link = CallSiteLink.keep(2, null, e);
			}
		}
		return (MethodHandle) link.get();
	}

	private static MethodType invokerType() {
		Class<?>[] t2 = new Class[] { MethodHandles.Lookup.class, MutableCallSite.class, String.class,
				MethodType.class, Object[].class };
		return MethodType.methodType(Object.class, t2);
	}
	// </editor-fold>
}
