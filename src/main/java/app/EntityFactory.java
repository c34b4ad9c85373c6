/*
 * Builds a text description of a target class from configurable pieces (tag, placeholder, prefix,
 * suffix, wrapper class), with its fixed text fragments supplied by the decodeStringN methods.
 * Each decodeStringN links a call site once on first use, through bootstrapHandle and
 * CallLinkage.site, and invokes it with an index and a long key on every call. The nested
 * CallLinkage class keeps one linked value or linkage error per slot in a shared atomic array, so
 * every thread reuses the first result. A second path, built by site, invokeLinked and linkTarget,
 * resolves classes, fields and methods from packed long ids and installs direct member handles on
 * mutable call sites. The static cache and names tables hold the packed sources and their decoded
 * names.
 */
package app;

import app.linkage.*;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class EntityFactory {
	/**
	 * Set once by the constructor and only returned by getOwner; nothing else in this class reads
	 * it.
	 */
	private final CallSiteHolder owner;
	/**
	 * The class whose name describe writes into its output; it must be non-null because describe
	 * calls getName on it.
	 */
	private final Class targetClass;
	/**
	 * Exposed through isActive and setActive only; describe does not read it.
	 */
	private boolean active = true;
	/**
	 * Appended after the class name when non-null; null is written as an empty string rather than
	 * the text "null".
	 */
	private String tag = null;
	/**
	 * Its decoded token is replaced by the generated id in detailed mode; it starts empty, so
	 * nothing is added unless setPlaceholder is called.
	 */
	private String placeholder = "";
	/**
	 * When non-null, its decoded token is replaced by the current id and the result is appended
	 * after the entity text.
	 */
	private String suffix;
	/**
	 * When non-null, it wraps the entity text between three decoded fragments.
	 */
	private String prefix;
	/**
	 * When non-null, its class name and decoded fragments enclose the whole description.
	 */
	private Class wrapperClass;
	/**
	 * Chooses between the detailed branch, which numbers each call and adds a label, and the short
	 * branch, which has neither.
	 */
	private boolean detailed = true;
	/**
	 * Static and shared by all instances; the second static block resets it to null when the class
	 * is initialized.
	 */
	private static int[] keys;
	/**
	 * Static, so ids keep growing across every factory; the second static block sets it to zero.
	 */
	static int counter;

	public boolean isActive() {
		return active;
	}

	public static void setKeys(int[] keys) {
		EntityFactory.keys = keys;
	}

	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}

	public static int[] getKeys() {
		return EntityFactory.keys;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public EntityFactory(CallSiteHolder owner, Class forClass) {
	this.owner = owner;
	this.targetClass = forClass;
	}

	public Class getTargetClass() {
	return targetClass;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}


	/**
	 * Concatenates decoded fragments around the class name, tag, placeholder and suffix, then
	 * applies the prefix, wrapper and outer fragments in that order.
	 */
	public String describe() {
		// All three start empty, so in the short branch lbl and id stay empty and the suffix token
		// is replaced by nothing.
		String entity = "";
		String lbl = "";
		String id = "";
		if (this.detailed) {
			// Pre-increments the shared counter, so the first detailed call after class
			// initialization uses 1 and the next uses 2.
			id = decodeString0(3670, 294360613179326L) + ++counter;
			String entityRef = decodeString1(3671, 294360613179326L) + id;
			// The label appears only in detailed mode and is placed before the entity text at the
			// end.
			lbl = this.targetClass.getName() + decodeString2(3672, 294360613179326L) + id
					+ decodeString3(3673, 294360613179326L) + this.targetClass.getName() + decodeString4(3674, 294360613179326L) + (this.tag == null ? "" : this.tag) + decodeString5(3675, 294360613179326L);
			entity = decodeString6(3676, 294360613179326L) + entityRef
					+ decodeString7(3677, 294360613179326L) + id + decodeString8(3678, 294360613179326L);
			// The placeholder's token is replaced by this call's id, so each detailed description
			// carries its own number.
			entity = entity + decodeString9(3679, 294360613179326L) + entityRef + decodeString10(3680, 294360613179326L)
					+ this.placeholder.replace(decodeString11(3681, 294360613179326L), id) + decodeString12(3682, 294360613179326L);
		} else {
			// The short branch emits the class name and tag once, without an id or a label.
			entity = decodeString13(3683, 294360613179326L) + targetClass.getName() + decodeString14(3684, 294360613179326L) +
					(this.tag == null ? "" : this.tag) + decodeString15(3685, 294360613179326L);
		}
		// The prefix wraps only the entity part; the label added later stays outside it.
		if (this.prefix != null) {
			entity = decodeString16(3686, 294360613179326L) + prefix + decodeString17(3687, 294360613179326L) + entity + decodeString18(3688, 294360613179326L);
		}
		String entityStr = lbl + entity;
		if (this.suffix != null) {
			// In the short branch id is empty, so the token is simply removed from the suffix.
			String entityName = this.suffix.replace(decodeString19(3689, 294360613179326L), id);
			entityStr = entityStr + entityName;
		}
		// The wrapper is applied after the suffix, so it encloses the label, the entity and the
		// suffix together.
		if (this.wrapperClass != null) {
			entityStr = decodeString20(3690, 294360613179326L) + this.wrapperClass.getName() + decodeString21(3691, 294360613179326L) + entityStr + decodeString22(3692, 294360613179326L);
		}
		return (decodeString23(3693, 294360613179326L) + entityStr + decodeString24(3694, 294360613179326L));
	}

	/**
	 * Five slots indexed by the top bits of a packed key; a slot holds either an undecoded String
	 * source or, once resolved, a Class, Field or Method.
	 */
	private static final Object[] cache = new Object[5];
	/**
	 * Decoded text for each cache slot; a non-null entry tells decodeIndex that the slot is
	 * already decoded.
	 */
	private static final String[] names = new String[5];

	static {
		// Static initializers run in text order, and the arrays above are declared first, so they
		// exist when initTables fills them.
		initTables();
	}

	static {
		// Runs after initTables because this block comes later in the text.
		counter = 0;
		EntityFactory.setKeys((int[]) null);
	}

	private static void initTables() {
		// Slots 0, 2, 3 and 4 start as String sources that decodeIndex decodes on first use.
		cache[0] = "";
		// Slot 1 is preloaded with a Class and a preset name, so decodeIndex returns it at once
		// and resolveClass hands back int.class without calling Class.forName.
		cache[1] = int.class;
		names[1] = "java/lang/Integer";
		cache[2] = "";
		cache[3] = "";
		cache[4] = "";
	}

	/**
	 * The exact (int, long) to String type that each decodeStringN call site must have for
	 * invokeExact to succeed.
	 */
	private static MethodType stringType() {
		return MethodType.methodType(String.class, int.class, long.class);
	}

	/**
	 * The standard three-argument bootstrap shape: lookup, name and call-site type, returning a
	 * CallSite.
	 */
	private static MethodType bootstrapType() {
		return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class);
	}

	/**
	 * Looks up the bootstrap handle once and caches it in CallLinkage slot 1; a lookup failure is
	 * cached instead and rethrown on every later call.
	 */
	private static MethodHandle bootstrapHandle() {
		CallLinkage linkage = CallLinkage.cells.get(1);
		if (linkage == null) {
			try {
				// If another thread filled slot 1 first, keep returns that thread's linkage, so
				// all callers share a single handle.
				linkage = CallLinkage.keep(1, MethodHandles.lookup().findStatic(EntityFactory.class, "", bootstrapType()), null);
			} catch (ReflectiveOperationException e) {
				// Reflective exceptions are converted to the matching LinkageError so they can be
				// cached and rethrown as errors.
				linkage = CallLinkage.keep(1, null, CallLinkage.failure(e));
			} catch (LinkageError le) {
				linkage = CallLinkage.keep(1, null, le);
			}
		}
		return (MethodHandle) linkage.get();
	}

	/**
	 * Builds a mutable call site whose first target hands every call, with its arguments boxed
	 * into an Object array, to the invoke bootstrap handle.
	 */
	private static CallSite site(MethodHandles.Lookup lookup, String name, MethodType type) {
		MutableCallSite site = new MutableCallSite(type);
		try {
			// The handle from invokeBootstrapHandle collects the site's N arguments into an Object
			// array, then has lookup, site, name and type bound in front; explicitCastArguments
			// adapts the result to the site's own type.
			site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(invokeBootstrapHandle().asCollector(Object[].class, type.parameterCount()), 0, lookup, site, name, type), type));
			return site;
		} catch (Exception e) {
			// Linking errors are reported with the requested name and type, and the original
			// exception is kept as the cause.
			throw new RuntimeException("" + " : " + name + " : " + type
					.toString(), e);
		}
	}

	/**
	 * Uses generic erasure to throw any Throwable, checked or not, without declaring it.
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable e) throws T {
		throw (T) e;
	}

	// Maps a packed key to its table slot and decodes the slot's name on first use.
	private static int decodeIndex(long key) {
		// The top 18 bits select the slot; a value of 5 or more here would index past the end of
		// the five-slot tables and throw.
		int index = (int) (key >>> 46);
		// Already decoded, or preloaded as slot 1 is.
		if (names[index] != null)
			return index;
		Object source = cache[index];
		// The slot already holds a resolved Class, Field or Method, so there is nothing left to
		// decode.
		if (!(source instanceof String))
			return index;
		// Bits 42 to 47 select one of 64 table cases; the chosen base is subtracted from each key
		// piece below.
		int table = (int) (key >>> 42 & 63L);
		int base;
		switch (table) {
			case 0:
				base = 14;
				break;
			case 1:
				base = 59;
				break;
			case 2:
				base = 0;
				break;
			case 3:
				base = 29;
				break;
			case 4:
				base = 16;
				break;
			case 5:
				base = 18;
				break;
			case 6:
				base = 32;
				break;
			case 7:
				base = 3;
				break;
			case 8:
				base = 60;
				break;
			case 9:
				base = 56;
				break;
			case 10:
				base = 38;
				break;
			case 11:
				base = 48;
				break;
			case 12:
				base = 28;
				break;
			case 13:
				base = 35;
				break;
			case 14:
				base = 17;
				break;
			case 15:
				base = 63;
				break;
			case 16:
				base = 21;
				break;
			case 17:
				base = 52;
				break;
			case 18:
				base = 22;
				break;
			case 19:
				base = 13;
				break;
			case 20:
				base = 20;
				break;
			case 21:
				base = 45;
				break;
			case 22:
				base = 61;
				break;
			case 23:
				base = 8;
				break;
			case 24:
				base = 57;
				break;
			case 25:
				base = 50;
				break;
			case 26:
				base = 44;
				break;
			case 27:
				base = 4;
				break;
			case 28:
				base = 12;
				break;
			case 29:
				base = 15;
				break;
			case 30:
				base = 6;
				break;
			case 31:
				base = 7;
				break;
			case 32:
				base = 62;
				break;
			case 33:
				base = 30;
				break;
			case 34:
				base = 19;
				break;
			case 35:
				base = 39;
				break;
			case 36:
				base = 27;
				break;
			case 37:
				base = 33;
				break;
			case 38:
				base = 26;
				break;
			case 39:
				base = 31;
				break;
			case 40:
				base = 36;
				break;
			case 41:
				base = 5;
				break;
			case 42:
				base = 23;
				break;
			case 43:
				base = 53;
				break;
			case 44:
				base = 1;
				break;
			case 45:
				base = 40;
				break;
			case 46:
				base = 11;
				break;
			case 47:
				base = 51;
				break;
			case 48:
				base = 55;
				break;
			case 49:
				base = 25;
				break;
			case 50:
				base = 58;
				break;
			case 51:
				base = 9;
				break;
			case 52:
				base = 24;
				break;
			case 53:
				base = 34;
				break;
			case 54:
				base = 2;
				break;
			case 55:
				base = 46;
				break;
			case 56:
				base = 42;
				break;
			case 57:
				base = 37;
				break;
			case 58:
				base = 49;
				break;
			case 59:
				base = 47;
				break;
			case 60:
				base = 43;
				break;
			case 61:
				base = 41;
				break;
			case 62:
				base = 54;
				break;
			default:
				base = 10;
		}
		// Splits the low 42 bits into six 7-bit pieces, the highest piece first.
		int[] k = new int[6];
		for (int sh = 0; sh < k.length; ++sh) {
			int piece = (int) (key >>> 7 * (5 - sh) & 127L);
			// Subtraction wraps modulo 128; for example, a piece of 5 with base 14 gives -9, which
			// becomes 119.
			piece -= base;
			if (piece < 0)
				piece += 128;
			k[sh] = piece;
		}
		// Each character is XORed with the pieces in turn, so character 6 reuses piece 0,
		// character 7 reuses piece 1, and so on.
		char[] out = ((String) source).toCharArray();
		for (int i = 0; i < out.length; ++i) {
			int mask = k[i % k.length];
			// A zero piece stops decoding, leaving that character and every later one unchanged.
			if (mask == 0)
				break;
			out[i] = (char) (out[i] ^ mask);
		}
		// Storing the decoded text here makes every later call for this slot return early.
		names[index] = new String(out);
		return index;
	}

	/**
	 * Decodes the slot if needed, then loads the named class on first use and replaces the String
	 * source with the Class so later calls skip Class.forName.
	 */
	private static Class resolveClass(long id) {
		int index = decodeIndex(id);
		Object source = cache[index];
		try {
			if (source instanceof String) {
				Class resolved = Class.forName(names[index]);
				cache[index] = resolved;
				return resolved;
			}
		} catch (Exception ex) {
			// The thrown exception carries only the original exception's text, not the exception
			// itself as a cause.
			throw new RuntimeException(ex.toString());
		}
		return (Class) source;
	}

	/**
	 * Matches only fields declared directly on the given class, requiring the exact name and the
	 * identical type object.
	 */
	private static Field findDeclaredField(Class owner, String name, Class type) {
		for (Field field : owner.getDeclaredFields()) {
			if (field.getName().equals(name) && field.getType() == type)
				return field;
		}
		return null;
	}

	/**
	 * Checks the given type first, then its interfaces depth-first in declaration order, returning
	 * the first match found.
	 */
	private static Field searchField(Class owner, String name, Class type) {
		Field field = findDeclaredField(owner, name, type);
		if (field != null)
			return field;
		// Only interfaces are followed here, not superclasses.
		Class[] interfaces = owner.getInterfaces();
		if (interfaces != null) {
			for (int i = 0; i < interfaces.length; ++i) {
				field = searchField(interfaces[i], name, type);
				if (field != null)
					return field;
			}
		}
		return null;
	}

	// The decoded entry is "owner\bname\btype", with class keys in base 36.
	private static Field resolveField(long id) {
		// Resolves a packed id to a Field, caching the Field in place of the source so the text is
		// parsed only once.
		int index = decodeIndex(id);
		Object source = cache[index];
		if (source instanceof String) {
			String decoded = names[index];
			int owner = decoded.indexOf('\b');
			// Long.parseLong with radix 36 turns the owner text into another packed key; for
			// example, "a" parses to 10, which then goes through resolveClass and decodeIndex.
			Class ownerClass = resolveClass(Long.parseLong(decoded.substring(0, owner), 36));
			int nameIndex = owner + 1;
			owner = decoded.indexOf('\b', nameIndex);
			String name = decoded.substring(nameIndex, owner);
			nameIndex = owner + 1;
			Class type = resolveClass(Long.parseLong(decoded.substring(nameIndex), 36));
			// Walks from the owner upward: declared fields first, then each interface tree, then
			// the superclass, stopping after java.lang.Object.
			Class current = ownerClass;
			Field field;
			for (;;) {
				if ((field = findDeclaredField(current, name, type)) != null) {
					cache[index] = field;
					return field;
				}
				Class[] interfaces = current.getInterfaces();
				if (interfaces != null) {
					for (int i = 0; i < interfaces.length; ++i) {
						if ((field = searchField(interfaces[i], name, type)) != null) {
							cache[index] = field;
							return field;
						}
					}
				}
				if (current.getName().equals("java.lang.Object"))
					break;
				// getSuperclass returns null for interfaces and primitives, so the walk then
				// continues from the class resolved by a fixed key.
				if ((current = current.getSuperclass()) != null)
					continue;
				current = resolveClass(235709124913686L);
			}
			// Reached only after java.lang.Object has been searched without a match.
			StringBuffer strbuf = new StringBuffer();
			strbuf.append("NoSuchFieldException in ").append(
					ownerClass.getName())
					.append(' ').append(type.getName())
					.append(' ').append(name);
			throw new RuntimeException(strbuf.toString());
		}
		return (Field) source;
	}

	/**
	 * Matches by exact name, return type and parameter count, then checks each parameter type by
	 * identity.
	 */
	private static Method findDeclaredMethod(Class owner, String name,
			Class returnType, int args, Class[] types) {
		for (Method method : owner.getDeclaredMethods()) {
			if (!method.getName().equals(name)
					|| method.getReturnType() != returnType)
				continue;
			Class[] params = method.getParameterTypes();
			if (params.length != args)
				continue;
			boolean match = true;
			for (int i = 0; i < args; ++i) {
				if (params[i] == types[i])
					continue;
				match = false;
				break;
			}
			if (match)
				return method;
		}
		return null;
	}

	/**
	 * Same depth-first interface search as searchField, applied to methods.
	 */
	private static Method searchMethod(Class owner, String name,
			Class returnType, int args, Class[] types) {
		Method method = findDeclaredMethod(owner, name, returnType, args,
				types);
		if (method != null)
			return method;
		Class[] interfaces = owner.getInterfaces();
		if (interfaces != null) {
			for (int i = 0; i < interfaces.length; ++i) {
				method = searchMethod(interfaces[i], name, returnType, args,
						types);
				if (method != null)
					return method;
			}
		}
		return null;
	}

	// The decoded entry is "owner\bname\bparam...\breturn\b"; the last class key is the return type.
	private static Method resolveMethod(long id) {
		// Resolves a packed id to a Method, caching it in the slot once found.
		int index = decodeIndex(id);
		Object source = cache[index];
		if (source instanceof String) {
			String decoded = names[index];
			int owner = decoded.indexOf('\b');
			Class ownerClass = resolveClass(Long.parseLong(decoded.substring(0, owner), 36));
			int nameIndex = owner + 1;
			owner = decoded.indexOf('\b', nameIndex);
			String name = decoded.substring(nameIndex, owner);
			// Counts the separators after the name. For "O\bm\bP\bR\b" the loop ends with fields
			// at 2, and the decrement below makes it 1 parameter.
			int fields = -1;
			int field = owner;
			do {
				++fields;
			} while ((field = decoded.indexOf('\b', ++field)) > -1);
			Class[] types = new Class[--fields];
			Class returnType = null;
			field = owner + 1;
			// Runs fields + 1 times; the last class parsed becomes the return type, and the
			// earlier ones fill the parameter array.
			for (int i = 0; i <= fields; ++i) {
				owner = decoded.indexOf('\b', field);
				returnType = resolveClass(Long.parseLong(decoded.substring(field, owner), 36));
				if (i < fields)
					types[i] = returnType;
				field = owner + 1;
			}
			// The first pass checks only declared methods along the superclass chain.
			Class current = ownerClass;
			Method method;
			for (;;) {
				if ((method = findDeclaredMethod(current, name, returnType,
						fields, types)) != null) {
					cache[index] = method;
					return method;
				}
				if (current.getName().equals("java.lang.Object"))
					break;
				if ((current = current.getSuperclass()) != null)
					continue;
				// Here the class resolved by the fixed key is loaded, but this pass ends without
				// searching it.
				resolveClass(235709124913686L);
				break;
			}
			// The second pass walks the same chain again, searching each class's interface trees.
			current = ownerClass;
			for (;;) {
				Class[] interfaces;
				if ((interfaces = current.getInterfaces()) != null) {
					for (int i = 0; i < interfaces.length; ++i) {
						if ((method = searchMethod(interfaces[i], name,
								returnType, fields, types)) != null) {
							cache[index] = method;
							return method;
						}
					}
				}
				if (current.getName().equals("java.lang.Object"))
					break;
				if ((current = current.getSuperclass()) != null)
					continue;
				// As in resolveField, a null superclass continues the walk from the class resolved
				// by the fixed key.
				current = resolveClass(235709124913686L);
			}
			StringBuffer strbuf = new StringBuffer();
			strbuf.append("NoSuchMethodException in ").append(
					ownerClass.getName())
					.append(' ').append(returnType.getName())
					.append(' ').append(name).append('(');
			for (int i = 0; i < fields; ++i) {
				strbuf.append(types[i].getName());
				if (i + 1 < fields)
					strbuf.append(", ");
			}
			strbuf.append(')');
			throw new RuntimeException(strbuf.toString());
		}
		return (Method) source;
	}

	/**
	 * Runs on a site's first call: links the real member, installs it on the site for later calls,
	 * then completes this call with the boxed arguments.
	 */
	private static Object invokeLinked(MethodHandles.Lookup lookup,
			MutableCallSite site, String name, MethodType type,
			Object[] args) {
		try {
			// By convention the last argument of every call is the packed long id of the member to
			// resolve.
			MethodHandle target = linkTarget(lookup, site, name, type,
					((Long) args[args.length - 1]).longValue());
			// Later calls through this site go straight to the member handle and no longer reach
			// this method.
			site.setTarget(MethodHandles.explicitCastArguments(target, type));
			// Spreads the collected array back into positional arguments, including the trailing
			// id that the linked handle drops.
			target = target.asSpreader(Object[].class, args.length);
			return target.invoke(args);
		} catch (Throwable throwable) {
			// Rethrows the exception as it is, so the caller sees the member's own exception
			// rather than a wrapper.
			throw rethrow(throwable);
		}
	}

	// The first character of the name selects the kind of member handle to look up.
	private static MethodHandle linkTarget(MethodHandles.Lookup lookup,
			MutableCallSite site, String name, MethodType type,
			long id) {
		// Four role values select field access (getter, setter, static getter, static setter); any
		// other value resolves a method.
		char role = name.charAt(0);
		Field field = null;
		Method method = null;
		MethodHandle target;
		try {
			if (role != 249 && role != 81 && role != 114
					&& role != 74) {
				method = resolveMethod(id);
				Class owner = method.getDeclaringClass();
				name = method.getName();
				MethodType methodType = MethodType.methodType(method.getReturnType(),
						method.getParameterTypes());
				// One role value gives a virtual call and another a static call; every other
				// method role gets a special (non-virtual) lookup with the owner as caller.
				if (role == 186) {
					target = lookup.findVirtual(owner, name, methodType);
				} else if (role == 228) {
					target = lookup.findStatic(owner, name, methodType);
				} else {
					target = lookup.findSpecial(owner, name, methodType, owner);
				}
			} else {
				field = resolveField(id);
				Class owner = field.getDeclaringClass();
				name = field.getName();
				Class fieldType = field.getType();
				if (role == 249) {
					target = lookup.findGetter(owner, name, fieldType);
				} else if (role == 81) {
					target = lookup.findSetter(owner, name, fieldType);
				} else if (role == 114) {
					target = lookup.findStaticGetter(owner, name, fieldType);
				} else {
					target = lookup.findStaticSetter(owner, name, fieldType);
				}
			}
			// The call site passes the packed id as its last argument, but the member handle does
			// not take it, so it is dropped at that position.
			return MethodHandles.dropArguments(target, type.parameterCount() - 1, long.class);
		} catch (Exception ex) {
			// Failures are reported with the resolved field or method, when there is one, and the
			// original exception's text.
			StringBuilder strbuf = new StringBuilder();
			strbuf.append(ex.getClass().getName()).append(" : ")
					.append(field != null ? field.toString() : method != null ? method.toString() : " null ")
					.append(" : ").append(ex.toString());
			throw new RuntimeException(strbuf.toString());
		}
	}

	/**
	 * Matches the parameters that site binds (lookup, site, name, type) followed by the collected
	 * argument array.
	 */
	private static MethodType invokeBootstrapType() {
		return MethodType.methodType(Object.class, MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class);
	}

	/**
	 * Looks up the invoke bootstrap handle once, caching it or its failure in CallLinkage slot 26.
	 */
	private static MethodHandle invokeBootstrapHandle() {
		CallLinkage linkage = CallLinkage.cells.get(26);
		if (linkage == null) {
			try {
				linkage = CallLinkage.keep(26, MethodHandles.lookup().findStatic(EntityFactory.class, "", invokeBootstrapType()), null);
			} catch (ReflectiveOperationException e) {
				linkage = CallLinkage.keep(26, null, CallLinkage.failure(e));
			} catch (LinkageError le) {
				linkage = CallLinkage.keep(26, null, le);
			}
		}
		return (MethodHandle) linkage.get();
	}

	public void setPlaceholder(String placeholder) {
		this.placeholder = placeholder;
	}

	public void setSuffix(String suffix) {
		this.suffix = suffix;
	}

	public void setDetailed(boolean detailed) {
		this.detailed = detailed;
	}

	public void setWrapperClass(Class wrapperClass) {
		this.wrapperClass = wrapperClass;

	}

	public CallSiteHolder getOwner() {
		return owner;
	}

	/**
	 * Each decodeStringN owns its own CallLinkage slot (0 and 2 to 25), so each links its call
	 * site once and reuses it afterward.
	 */
	private static String decodeString0(int index, long key) {
		CallLinkage linkage = CallLinkage.cells.get(0);
		if (linkage == null) {
			try {
				// CallLinkage.site checks that the new site's target type equals stringType, so
				// the invokeExact below matches exactly.
				linkage = CallLinkage.keep(0, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
			} catch (LinkageError e) {
				// A linking error is cached, so this and every later call rethrows the same error
				// instead of linking again.
				linkage = CallLinkage.keep(0, null, e);
			}
		}
		try {
			// invokeExact needs the (int, long) to String type exactly; the cast and the argument
			// types here provide it.
			return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
		} catch (Throwable t) {
			// Passes on any Throwable from the target unchanged.
			throw CallLinkage.pass(t);
		}
	}

	/**
	 * Same pattern as decodeString0, using slot 2.
	 */
	private static String decodeString1(int index, long key) {
		CallLinkage linkage = CallLinkage.cells.get(2);
		if (linkage == null) {
			try {
				linkage = CallLinkage.keep(2, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
			} catch (LinkageError e) {
				linkage = CallLinkage.keep(2, null, e);
			}
		}
		try {
			return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
		} catch (Throwable t) {
			throw CallLinkage.pass(t);
		}
	}

	private static String decodeString2(int index, long key) {
		CallLinkage linkage = CallLinkage.cells.get(3);
		if (linkage == null) {
			try {
				linkage = CallLinkage.keep(3, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
			} catch (LinkageError e) {
				linkage = CallLinkage.keep(3, null, e);
			}
		}
		try {
			return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
		} catch (Throwable t) {
			throw CallLinkage.pass(t);
		}
	}

	private static String decodeString3(int index, long key) {
		CallLinkage linkage = CallLinkage.cells.get(4);
		if (linkage == null) {
			try {
				linkage = CallLinkage.keep(4, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
			} catch (LinkageError e) {
				linkage = CallLinkage.keep(4, null, e);
			}
		}
		try {
			return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
		} catch (Throwable t) {
			throw CallLinkage.pass(t);
		}
	}

	private static String decodeString4(int index, long key) {
		CallLinkage linkage = CallLinkage.cells.get(5);
		if (linkage == null) {
			try {
				linkage = CallLinkage.keep(5, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
			} catch (LinkageError e) {
				linkage = CallLinkage.keep(5, null, e);
			}
		}
		try {
			return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
		} catch (Throwable t) {
			throw CallLinkage.pass(t);
		}
	}

	private static String decodeString5(int index, long key) {
		CallLinkage linkage = CallLinkage.cells.get(6);
		if (linkage == null) {
			try {
				linkage = CallLinkage.keep(6, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
			} catch (LinkageError e) {
				linkage = CallLinkage.keep(6, null, e);
			}
		}
		try {
			return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
		} catch (Throwable t) {
			throw CallLinkage.pass(t);
		}
	}

	private static String decodeString6(int index, long key) {
		CallLinkage linkage = CallLinkage.cells.get(7);
		if (linkage == null) {
			try {
				linkage = CallLinkage.keep(7, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
			} catch (LinkageError e) {
				linkage = CallLinkage.keep(7, null, e);
			}
		}
		try {
			return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
		} catch (Throwable t) {
			throw CallLinkage.pass(t);
		}
	}

	private static String decodeString7(int index, long key) {
		CallLinkage linkage = CallLinkage.cells.get(8);
		if (linkage == null) {
			try {
				linkage = CallLinkage.keep(8, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
			} catch (LinkageError e) {
				linkage = CallLinkage.keep(8, null, e);
			}
		}
		try {
			return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
		} catch (Throwable t) {
			throw CallLinkage.pass(t);
		}
	}

	private static String decodeString8(int index, long key) {
		CallLinkage linkage = CallLinkage.cells.get(9);
		if (linkage == null) {
			try {
				linkage = CallLinkage.keep(9, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
			} catch (LinkageError e) {
				linkage = CallLinkage.keep(9, null, e);
			}
		}
		try {
			return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
		} catch (Throwable t) {
			throw CallLinkage.pass(t);
		}
	}

	private static String decodeString9(int index, long key) {
		CallLinkage linkage = CallLinkage.cells.get(10);
		if (linkage == null) {
			try {
				linkage = CallLinkage.keep(10, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
			} catch (LinkageError e) {
				linkage = CallLinkage.keep(10, null, e);
			}
		}
		try {
			return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
		} catch (Throwable t) {
			throw CallLinkage.pass(t);
		}
	}

	private static String decodeString10(int index, long key) {
		CallLinkage linkage = CallLinkage.cells.get(11);
		if (linkage == null) {
			try {
				linkage = CallLinkage.keep(11, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
			} catch (LinkageError e) {
				linkage = CallLinkage.keep(11, null, e);
			}
		}
		try {
			return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
		} catch (Throwable t) {
			throw CallLinkage.pass(t);
		}
	}

	private static String decodeString11(int index, long key) {
		CallLinkage linkage = CallLinkage.cells.get(12);
		if (linkage == null) {
			try {
				linkage = CallLinkage.keep(12, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
			} catch (LinkageError e) {
				linkage = CallLinkage.keep(12, null, e);
			}
		}
		try {
			return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
		} catch (Throwable t) {
			throw CallLinkage.pass(t);
		}
	}

	private static String decodeString12(int index, long key) {
		CallLinkage linkage = CallLinkage.cells.get(13);
		if (linkage == null) {
			try {
				linkage = CallLinkage.keep(13, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
			} catch (LinkageError e) {
				linkage = CallLinkage.keep(13, null, e);
			}
		}
		try {
			return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
		} catch (Throwable t) {
			throw CallLinkage.pass(t);
		}
	}

	private static String decodeString13(int index, long key) {
		CallLinkage linkage = CallLinkage.cells.get(14);
		if (linkage == null) {
			try {
				linkage = CallLinkage.keep(14, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
			} catch (LinkageError e) {
				linkage = CallLinkage.keep(14, null, e);
			}
		}
		try {
			return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
		} catch (Throwable t) {
			throw CallLinkage.pass(t);
		}
	}

	private static String decodeString14(int index, long key) {
		CallLinkage linkage = CallLinkage.cells.get(15);
		if (linkage == null) {
			try {
				linkage = CallLinkage.keep(15, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
			} catch (LinkageError e) {
				linkage = CallLinkage.keep(15, null, e);
			}
		}
		try {
			return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
		} catch (Throwable t) {
			throw CallLinkage.pass(t);
		}
	}

	private static String decodeString15(int index, long key) {
		CallLinkage linkage = CallLinkage.cells.get(16);
		if (linkage == null) {
			try {
				linkage = CallLinkage.keep(16, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
			} catch (LinkageError e) {
				linkage = CallLinkage.keep(16, null, e);
			}
		}
		try {
			return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
		} catch (Throwable t) {
			throw CallLinkage.pass(t);
		}
	}

	private static String decodeString16(int index, long key) {
		CallLinkage linkage = CallLinkage.cells.get(17);
		if (linkage == null) {
			try {
				linkage = CallLinkage.keep(17, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
			} catch (LinkageError e) {
				linkage = CallLinkage.keep(17, null, e);
			}
		}
		try {
			return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
		} catch (Throwable t) {
			throw CallLinkage.pass(t);
		}
	}

	private static String decodeString17(int index, long key) {
		CallLinkage linkage = CallLinkage.cells.get(18);
		if (linkage == null) {
			try {
				linkage = CallLinkage.keep(18, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
			} catch (LinkageError e) {
				linkage = CallLinkage.keep(18, null, e);
			}
		}
		try {
			return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
		} catch (Throwable t) {
			throw CallLinkage.pass(t);
		}
	}

	private static String decodeString18(int index, long key) {
		CallLinkage linkage = CallLinkage.cells.get(19);
		if (linkage == null) {
			try {
				linkage = CallLinkage.keep(19, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
			} catch (LinkageError e) {
				linkage = CallLinkage.keep(19, null, e);
			}
		}
		try {
			return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
		} catch (Throwable t) {
			throw CallLinkage.pass(t);
		}
	}

	private static String decodeString19(int index, long key) {
		CallLinkage linkage = CallLinkage.cells.get(20);
		if (linkage == null) {
			try {
				linkage = CallLinkage.keep(20, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
			} catch (LinkageError e) {
				linkage = CallLinkage.keep(20, null, e);
			}
		}
		try {
			return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
		} catch (Throwable t) {
			throw CallLinkage.pass(t);
		}
	}

	private static String decodeString20(int index, long key) {
		CallLinkage linkage = CallLinkage.cells.get(21);
		if (linkage == null) {
			try {
				linkage = CallLinkage.keep(21, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
			} catch (LinkageError e) {
				linkage = CallLinkage.keep(21, null, e);
			}
		}
		try {
			return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
		} catch (Throwable t) {
			throw CallLinkage.pass(t);
		}
	}

	private static String decodeString21(int index, long key) {
		CallLinkage linkage = CallLinkage.cells.get(22);
		if (linkage == null) {
			try {
				linkage = CallLinkage.keep(22, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
			} catch (LinkageError e) {
				linkage = CallLinkage.keep(22, null, e);
			}
		}
		try {
			return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
		} catch (Throwable t) {
			throw CallLinkage.pass(t);
		}
	}

	private static String decodeString22(int index, long key) {
		CallLinkage linkage = CallLinkage.cells.get(23);
		if (linkage == null) {
			try {
				linkage = CallLinkage.keep(23, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
			} catch (LinkageError e) {
				linkage = CallLinkage.keep(23, null, e);
			}
		}
		try {
			return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
		} catch (Throwable t) {
			throw CallLinkage.pass(t);
		}
	}

	private static String decodeString23(int index, long key) {
		CallLinkage linkage = CallLinkage.cells.get(24);
		if (linkage == null) {
			try {
				linkage = CallLinkage.keep(24, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
			} catch (LinkageError e) {
				linkage = CallLinkage.keep(24, null, e);
			}
		}
		try {
			return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
		} catch (Throwable t) {
			throw CallLinkage.pass(t);
		}
	}

	private static String decodeString24(int index, long key) {
		CallLinkage linkage = CallLinkage.cells.get(25);
		if (linkage == null) {
			try {
				linkage = CallLinkage.keep(25, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
			} catch (LinkageError e) {
				linkage = CallLinkage.keep(25, null, e);
			}
		}
		try {
			return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
		} catch (Throwable t) {
			throw CallLinkage.pass(t);
		}
	}

	/**
	 * Holds either a linked value or the LinkageError from linking it, and shares one instance per
	 * slot among all threads.
	 */
	private static final class CallLinkage {
		final Object value;
		final LinkageError error;
		/**
		 * Slots 0 and 2 to 25 hold the string call sites, slot 1 the bootstrap handle and slot 26
		 * the invoke bootstrap handle, so there are 27 cells.
		 */
		static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray<>(27);

		CallLinkage(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		static CallLinkage keep(int slot, Object value, LinkageError error) {
			// compareAndSet fills only an empty slot; if another thread won the race, its linkage
			// is returned and this new one is discarded.
			cells.compareAndSet(slot, null, new CallLinkage(value, error));
			return cells.get(slot);
		}

		/**
		 * A cached error is thrown on every access, so a failed link is never retried.
		 */
		Object get() {
			if (error != null) {
				throw error;
			}
			return value;
		}

		/**
		 * Invokes a bootstrap handle with its arguments and checks that it returned a CallSite
		 * whose target type equals the requested type in args[2].
		 */
		static Object site(MethodHandle bootstrap, Object... args) {
			try {
				Object site = bootstrap.invokeWithArguments(args);
				if (!(site instanceof CallSite)) {
					throw new ClassCastException();
				}
				if (!((CallSite) site).getTarget().type().equals(args[2])) {
					throw new WrongMethodTypeException();
				}
				return site;
			} catch (Error e) {
				throw e;
			} catch (Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}

		/**
		 * Requires a bootstrap whose first parameter is a Lookup, and passes its result through an
		 * identity handle of the type in args[2].
		 */
		static Object constant(MethodHandle bootstrap, Object... args) {
			try {
				if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}
				Class<?> constantType = (Class<?>) args[2];
				// The identity handle of constantType converts the bootstrap's result to that
				// type, or throws if it does not fit.
				return MethodHandles.identity(constantType).invoke(bootstrap.invokeWithArguments(args));
			} catch (Error e) {
				throw e;
			} catch (Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}

		/**
		 * Turns a reflective exception into the matching LinkageError so it can be cached and
		 * thrown from CallLinkage.get.
		 */
		static LinkageError failure(ReflectiveOperationException source) {
			// A cause that is already a LinkageError is returned as it is.
			if (source.getCause() instanceof LinkageError) {
				return (LinkageError) source.getCause();
			}
			// IncompatibleClassChangeError is the default; the checks below replace it with a more
			// specific error for access, method and field failures.
			LinkageError e = new IncompatibleClassChangeError(source.getMessage());
			if (source instanceof IllegalAccessException) {
				e = new IllegalAccessError(source.getMessage());
			}
			if (source instanceof NoSuchMethodException) {
				e = new NoSuchMethodError(source.getMessage());
			}
			if (source instanceof NoSuchFieldException) {
				e = new NoSuchFieldError(source.getMessage());
			}
			// The new error's cause is the original cause when there is one, otherwise the
			// reflective exception itself.
			e.initCause(source.getCause() == null ? source : source.getCause());
			return e;
		}

		/**
		 * Throws any Throwable without a checked declaration; the RuntimeException return type
		 * lets callers write "throw pass(t)".
		 */
		static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
			throw (T) t;
		}
	}
}
