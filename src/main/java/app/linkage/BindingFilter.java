/*
 * Holds a named rule with a priority and an enabled flag, decides whether a given ObjectHandle
 * matches it, and saves or loads its state as Gson JSON. A name may carry a numeric suffix:
 * splitIndex moves it into index, matches compares index with the entity's flags, and toJson joins
 * it back onto the name. Every string constant used here comes from a textAt helper, which links
 * one call site per cell of CallSiteLinker.cells and then calls it with a module id and a key. The
 * remaining static helpers decode cached member descriptors, resolve them to classes, fields and
 * methods by reflection, and build the handles that MutableCallSites install as their targets on
 * first use.
 */
package app.linkage;

import com.google.gson.JsonObject;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * The Toggleable methods toggleEnabled, setActive and isActive all act on the same enabled flag
 * that setEnabled and getEnabled expose.
 */
public class BindingFilter implements Toggleable {
	/**
	 * Built once in the static initializer with priority 0, after initCaches has filled the member
	 * caches.
	 */
	public static BindingFilter defaultRule;
	private String name = "";
	private int priority;
	private boolean enabled = true;
	/**
	 * -1 means the name had no numeric suffix; matches then skips the flags check, and toJson
	 * writes the bare name.
	 */
	private int index = -1;

	public BindingFilter(int id) {
		// The id is turned into decimal text, so new BindingFilter(7) behaves like new
		// BindingFilter("7"): priority 1, and splitIndex runs.
		this(id + "");
	}

	@Override
	public void toggleEnabled() {
		this.enabled = !this.enabled;
	}

	public BindingFilter setIndex(int index) {
		this.index = index;
		return this;
	}

	public int getIndex() {
		return this.index;
	}

	public void setName(String text) {
		this.name = text;
	}

	public String getName() {
		return this.name;
	}

	public void setPriority(int value) {
		this.priority = value;
	}

	public int getPriority() {
		return this.priority;
	}

	@Override
	public void setActive(boolean value) {
		this.enabled = value;
	}

	@Override
	public boolean isActive() {
		return this.enabled;
	}

	public BindingFilter(String name) {
		// A rule created from a name alone gets priority 1.
		this(name, 1);
	}

	public BindingFilter(String name, int priority) {
		this.name = name;
		this.priority = priority;

		// splitIndex must run after name is assigned, because it reads name and may shorten it.
		splitIndex();
	}

	public void setEnabled(boolean value) {
		this.enabled = value;
	}

	public boolean getEnabled() {
		return this.enabled;
	}

	private void splitIndex() {
		// The split text is used as a regular expression. parts[0] always replaces name, even when
		// parsing parts[1] fails. A name that ends in the separator has no parts[1], because split
		// drops trailing empty strings; the resulting ArrayIndexOutOfBoundsException is caught, so
		// index keeps its earlier value.
		if (name.contains(textAt5(442, 307155420328003L))) {
			String[] parts = name.split(textAt6(443, 307155420328003L));
			name = parts[0];
			try {
				index = Integer.parseInt(parts[1]);
			} catch (Exception e) {
				// 忽略
			}
		}
	}

	/**
	 * Checks run in a fixed order, and the first one that succeeds returns true: the enabled flag,
	 * the prefixed selection-position rule, the shared name matcher, and finally the display name
	 * with the optional flags check. An exception thrown by any step makes the result false.
	 */
	public boolean matches(ObjectHandle entity) {
		try {
			if (!getEnabled())
				return false;

			// The text after the first four characters of the name is parsed as a number. If
			// parsing fails, targetEntity stays 0, and the >= 1 test skips this rule. A selection
			// position of 2 matches the number 3, because the position is compared after adding 1.
			// When the rule does not match, control falls through to the name checks.
			if (getName().toLowerCase().startsWith(textAt13(444, 307155420328003L))) {
				int targetEntity = 0;
				try {
					targetEntity = Integer.parseInt(getName().substring(4));
				} catch (Exception e) {
					// 忽略
				}

				if (targetEntity >= 1 && (((PlayerState.getSettings().getSelection().getPosition() + 1)) == targetEntity)) {
					return true;
				}
			}

			// The lowercased name is handed to the matcher held by AppController2.instance, so the
			// matching rules live there.
			if (matchesByName(entity)) {
				return true;
			}

			// The display-name path runs only when entity.isValid() is false and its dimensions
			// handle is not hidden.
			if (!entity.isValid()) {
				ComponentHandle player = entity.getDimensions();
				if (!player.isHidden() && matchesDisplayName(entity)) {
					boolean matched = true;
					// With a suffix present, entity.getFlags() must equal index exactly. Without
					// one, a display-name match is enough.
					if (index != -1) {
						int flags = entity.getFlags();
						if (index != flags) {
							matched = false;
						}
					}
					return matched;
				}
			}
		} catch (Exception e) {
			return false;
		}

		return false;
	}

	private boolean matchesByName(ObjectHandle entity) {
		return AppController2.instance.getNameMatcher().matches(getName().toLowerCase(), entity);
	}

	private boolean matchesDisplayName(ObjectHandle entity) {
		// The lowercased name matches either the decimal text of the handle or the lowercased
		// label. For example, the name "42" matches a handle of 42.
		String displayNameQuery = getName().toLowerCase();
		ComponentHandle player = entity.getDimensions();
		if (displayNameQuery.equals(String.valueOf(player.getHandle())))
			return true;

		return displayNameQuery.equals(player.getLabel(entity).toLowerCase());
	}

	public ComponentHandle toIdentity() {
		// Uses the name with any suffix already removed by splitIndex.
		return ComponentHandle.fromName(getName());
	}

	@Override
	public String toString() {
		return getName();
	}

	/**
	 * For each slot, cachedMembers holds either a String still to be decoded or an already
	 * resolved Class, Field or Method. memberNames holds the decoded text and stays null until
	 * decodeSlot runs for that slot.
	 */
	private static final Object[] cachedMembers = new Object[5];
	private static final String[] memberNames = new String[5];

	static {
		// The caches are filled first. defaultRule's constructor then runs splitIndex, which links
		// the textAt5 call site during class initialization.
		initCaches();
		defaultRule = new BindingFilter(textAt0(455, 307155420328003L), 0);
	}

	private static void initCaches() {
		cachedMembers[0] = "";
		// Slot 1 starts with a Class and a non-null name, so decodeSlot returns at once and
		// resolveClass hands back Integer.TYPE without calling Class.forName.
		cachedMembers[1] = Integer.TYPE;
		memberNames[1] = "java/lang/Integer";
		// The other slots start as Strings, so decodeSlot will decode them on first use.
		cachedMembers[2] = "";
		cachedMembers[3] = "";
		cachedMembers[4] = "";
	}

	/**
	 * 解码标记对应槽位中的字符串并缓存
	 */
	private static int decodeSlot(long token) {
		// The slot comes from the top bits of the token and must be 0 to 4, or the array access
		// throws. The method returns early when the slot already has decoded text or already holds
		// a resolved member.
		int slot = (int) (token >>> 46);
		if (memberNames[slot] != null)
			return slot;

		Object cached = cachedMembers[slot];
		if (!(cached instanceof String))
			return slot;

		// Six bits (42 to 47) of the token select an offset from the switch below. A value of 63
		// falls to the default.
		int keySlot = (int) ((token >>> 42) & 0x3Fl);
		int offset = 0;
		switch (keySlot) {
		case 0:
			offset = 7;
			break;
		case 1:
			offset = 43;
			break;
		case 2:
			offset = 42;
			break;
		case 3:
			offset = 8;
			break;
		case 4:
			offset = 55;
			break;
		case 5:
			offset = 25;
			break;
		case 6:
			offset = 2;
			break;
		case 7:
			offset = 29;
			break;
		case 8:
			offset = 11;
			break;
		case 9:
			offset = 14;
			break;
		case 10:
			offset = 39;
			break;
		case 11:
			offset = 26;
			break;
		case 12:
			offset = 41;
			break;
		case 13:
			offset = 17;
			break;
		case 14:
			offset = 21;
			break;
		case 15:
			offset = 4;
			break;
		case 16:
			offset = 61;
			break;
		case 17:
			offset = 52;
			break;
		case 18:
			offset = 58;
			break;
		case 19:
			offset = 60;
			break;
		case 20:
			offset = 36;
			break;
		case 21:
			offset = 9;
			break;
		case 22:
			offset = 62;
			break;
		case 23:
			offset = 57;
			break;
		case 24:
			offset = 27;
			break;
		case 25:
			offset = 59;
			break;
		case 26:
			offset = 3;
			break;
		case 27:
			offset = 23;
			break;
		case 28:
			offset = 53;
			break;
		case 29:
			offset = 47;
			break;
		case 30:
			offset = 40;
			break;
		case 31:
			offset = 16;
			break;
		case 32:
			offset = 20;
			break;
		case 33:
			offset = 31;
			break;
		case 34:
			offset = 28;
			break;
		case 35:
			offset = 32;
			break;
		case 36:
			offset = 51;
			break;
		case 37:
			offset = 24;
			break;
		case 38:
			offset = 22;
			break;
		case 39:
			offset = 19;
			break;
		case 40:
			offset = 15;
			break;
		case 41:
			offset = 38;
			break;
		case 42:
			offset = 50;
			break;
		case 43:
			offset = 63;
			break;
		case 44:
			offset = 37;
			break;
		case 45:
			offset = 13;
			break;
		case 46:
			offset = 33;
			break;
		case 47:
			offset = 54;
			break;
		case 48:
			offset = 46;
			break;
		case 49:
			offset = 56;
			break;
		case 50:
			offset = 44;
			break;
		case 51:
			offset = 18;
			break;
		case 52:
			offset = 30;
			break;
		case 53:
			offset = 12;
			break;
		case 54:
			offset = 0;
			break;
		case 55:
			offset = 5;
			break;
		case 56:
			offset = 35;
			break;
		case 57:
			offset = 45;
			break;
		case 58:
			offset = 1;
			break;
		case 59:
			offset = 6;
			break;
		case 60:
			offset = 49;
			break;
		case 61:
			offset = 34;
			break;
		case 62:
			offset = 10;
			break;
		default:
			offset = 48;
			break;
		}

		int[] keys = new int[6];
		for (int i = 0; i < 6; i++) {
			// Six 7-bit fields are taken from the low 42 bits, highest first, and the offset is
			// subtracted modulo 128. For example, a field of 5 with offset 7 gives -2, which
			// becomes 126.
			int k = (int) ((token >>> (7 * (5 - i))) & 0x7Fl);
			k -= offset;
			if (k < 0)
				k += 128;
			keys[i] = k;
		}

		char[] chars = ((String) cached).toCharArray();
		for (int i = 0; i < chars.length; i++) {
			// Keys repeat every six characters. A zero key stops the loop and leaves the remaining
			// characters unchanged, so keys 3, 9, 0 change only the first two characters.
			int k = keys[i % keys.length];
			if (k == 0)
				break;
			chars[i] = (char) (chars[i] ^ k);
		}
		memberNames[slot] = new String(chars);
		return slot;
	}

	/**
	 * 根据编码的标记解析类，并缓存结果
	 */
	private static Class resolveClass(long token) {
		// The first successful Class.forName replaces the cached String with the Class, so later
		// calls with a token for the same slot return the Class directly. A lookup failure is
		// rethrown as a RuntimeException that carries only the message text.
		Class clazz = null;
		int slot = decodeSlot(token);
		Object cached = cachedMembers[slot];
		try {
			if (cached instanceof String) {
				clazz = Class.forName(memberNames[slot]);
				cachedMembers[slot] = clazz;
				return clazz;
			}
		} catch (Exception e) {
			throw new RuntimeException(e.toString());
		}
		clazz = (Class) cached;
		return clazz;
	}

	/**
	 * A match needs the exact name and an identical field type, and only fields declared by this
	 * class are checked.
	 */
	private static Field findField(Class clazz, String name, Class type) {
		Field[] fields = clazz.getDeclaredFields();
		for (int i = 0; i < fields.length; i++) {
			if (fields[i].getName().equals(name))
				if (fields[i].getType() == type)
					return fields[i];
		}
		return null;
	}

	/**
	 * Searches the class, then its interfaces depth-first. Superclasses are left to the caller.
	 */
	private static Field findFieldRecursive(Class clazz, String name, Class type) {
		Field field = findField(clazz, name, type);
		if (field != null)
			return field;

		Class[] interfaces = clazz.getInterfaces();
		for (int i = 0; interfaces != null && i < interfaces.length; i++) {
			Field recursive = findFieldRecursive(interfaces[i], name, type);
			if (recursive != null)
				return recursive;
		}
		return null;
	}

	/**
	 * 根据编码的标记解析字段，依次在类、其接口和父类中查找，并缓存结果
	 */
	private static Field resolveField(long token) {
		int slot = decodeSlot(token);
		Object cached = cachedMembers[slot];
		if (cached instanceof String) {
			// The decoded text has three parts split by backspace characters: a base-36 class
			// token, the field name, and a base-36 type token. For example, "1z" parses to 1*36+35
			// = 71. Each token goes back through resolveClass, which may decode further slots.
			String encoded = memberNames[slot];
			int idx = encoded.indexOf('\b');
			Class clazz = resolveClass(Long.parseLong(encoded.substring(0, idx), 36));
			int beginIdx = idx + 1;
			idx = encoded.indexOf('\b', beginIdx);
			String name = encoded.substring(beginIdx, idx);
			beginIdx = idx + 1;
			Class type = resolveClass(Long.parseLong(encoded.substring(beginIdx), 36));
			Field field = null;
			Class owner = clazz;
			while ((field = findField(owner, name, type)) == null) {
				Class[] interfaces = owner.getInterfaces();
				for (int i = 0; interfaces != null && i < interfaces.length; i++) {
					Field recursive = findFieldRecursive(interfaces[i], name, type);
					if (recursive != null) {
						field = recursive;
						cachedMembers[slot] = field;
						return field;
					}
				}
				if (owner.getName().equals("java.lang.Object"))
					break;
				owner = owner.getSuperclass();
				// getSuperclass returns null for interfaces and primitive types. The search then
				// continues with the class resolved from the fixed token.
				if (owner == null)
					owner = resolveClass(230518249423845L);
			}

			// The Field is cached in place of the String, so the search runs at most once per slot
			// unless it fails.
			if (field != null) {
				cachedMembers[slot] = field;
				return field;
			}
			StringBuffer sb = new StringBuffer();
			sb.append("NoSuchFieldException in ").append(clazz.getName()).append(' ').append(type.getName())
					.append(' ').append(name);
			throw new RuntimeException(sb.toString());
		}
		return (Field) cached;
	}

	private static Method findMethod(Class clazz, String name, Class retType, int argCount, Class[] argTypes) {
		Method[] methods = clazz.getDeclaredMethods();
		for (int i = 0; i < methods.length; i++) {
			if (methods[i].getName().equals(name))
				if (methods[i].getReturnType() == retType) {
					Class[] params = methods[i].getParameterTypes();
					if (params.length == argCount) {
						int k;
						for (k = 0; k < argCount; k++) {
							if (params[k] != argTypes[k])
								break;
						}
						if (k == argCount)
							return methods[i];
					}
				}
		}
		return null;
	}

	private static Method findMethodRecursive(Class clazz, String name, Class retType, int argCount, Class[] argTypes) {
		Method method = findMethod(clazz, name, retType, argCount, argTypes);
		if (method != null)
			return method;

		Class[] interfaces = clazz.getInterfaces();
		for (int k = 0; interfaces != null && k < interfaces.length; k++) {
			Method recursive = findMethodRecursive(interfaces[k], name, retType, argCount, argTypes);
			if (recursive != null)
				return recursive;
		}
		return null;
	}

	private static Method resolveMethod(long token) {
		int slot = decodeSlot(token);
		Object cached = cachedMembers[slot];
		if (cached instanceof String) {
			String encoded = memberNames[slot];
			int idx = encoded.indexOf('\b');
			Class clazz = resolveClass(Long.parseLong(encoded.substring(0, idx), 36));
			int beginIdx = idx + 1;
			idx = encoded.indexOf('\b', beginIdx);
			String name = encoded.substring(beginIdx, idx);

			// Each type token, including the return type, must be followed by a separator. For
			// "C\bn\bA\bB\bR\b", three separators follow the name, so paramCount is 3, params
			// holds A and B, and retType is R. Without the trailing separator, indexOf returns -1
			// and substring throws.
			int paramCount = -1;
			int paramStart = idx;
			do {
				paramCount++;
				paramStart++;
			} while ((paramStart = encoded.indexOf('\b', paramStart)) > -1);

			// 解析参数列表，最后一项为返回类型
			Class[] params = new Class[paramCount - 1];
			Class retType = null;
			beginIdx = idx + 1;
			for (int i = 0; i < paramCount; i++) {
				idx = encoded.indexOf('\b', beginIdx);
				Class param = resolveClass(Long.parseLong(encoded.substring(beginIdx, idx), 36));
				if (i < params.length)
					params[i] = param;
				else
					retType = param;
				beginIdx = idx + 1;
			}

			// 先在类及其父类中查找，再在接口中查找；找不到时抛出 NoSuchMethodException
			Method method = null;
			Class owner = clazz;
			while ((method = findMethod(owner, name, retType, paramCount - 1, params)) == null) {
				if (owner.getName().equals("java.lang.Object"))
					break;
				owner = owner.getSuperclass();
				// Here the fixed-token class is resolved, but its result is not used; the
				// superclass walk simply ends.
				if (owner == null) {
					resolveClass(230518249423845L);
					break;
				}
			}

			if (method == null) {
				owner = clazz;
				while (true) {
					Class[] interfaces;
					if ((interfaces = owner.getInterfaces()) != null) {
						boolean found = false;
						for (int k = 0; k < interfaces.length; ++k) {
							// Each interface is searched with the same exact return and parameter
							// types as the class walk.
							Method recursive = findMethodRecursive(interfaces[k], name, retType, params.length, params);
							if (recursive != null) {
								method = recursive;
								cachedMembers[slot] = method;
								found = true;
								break;
							}
						}
						if (found)
							break;
					}
					if (owner.getName().equals("java.lang.Object"))
						break;

					owner = owner.getSuperclass();
					if (owner == null)
						owner = resolveClass(230518249423845L);
				}
			}

			if (method != null) {
				cachedMembers[slot] = method;
				return method;
			}
			// Lists the owner, the return type, the name and the exact parameter types that failed
			// to match.
			StringBuffer sb = new StringBuffer();
			sb.append("NoSuchMethodException in ").append(clazz.getName()).append(' ').append(retType.getName())
					.append(' ').append(name).append('(');
			for (int k = 0; k < params.length; k++) {
				sb.append(params[k].getName());
				if (k + 1 < params.length)
					sb.append(", ");
			}
			sb.append(')');
			throw new RuntimeException(sb.toString());
		}
		return (Method) cached;
	}

	/**
	 * The first character of the call-site name selects the kind of access. Four values select
	 * field getter, setter, static getter or static setter. Otherwise 119 selects virtual, 115
	 * selects static, and any other value selects findSpecial with the declaring class as the
	 * caller.
	 */
	private static MethodHandle createHandle(MethodHandles.Lookup lookup, MutableCallSite caller, String name,
			MethodType type, long token) {
		MethodHandle result = null;
		Method method = null;
		Field field = null;

		char kind = name.charAt(0);
		try {
			if (kind == 192 || kind == 76 || kind == 229 || kind == 85) {
				field = resolveField(token);
				Class clazz = field.getDeclaringClass();
				String fieldName = field.getName();
				Class fieldType = field.getType();

				if (kind == 192)
					result = lookup.findGetter(clazz, fieldName, fieldType);
				else if (kind == 76)
					result = lookup.findSetter(clazz, fieldName, fieldType);
				else if (kind == 229)
					result = lookup.findStaticGetter(clazz, fieldName, fieldType);
				else
					result = lookup.findStaticSetter(clazz, fieldName, fieldType);
			} else {
				method = resolveMethod(token);
				Class clazz = method.getDeclaringClass();
				String methodName = method.getName();
				MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());

				if (kind == 119)
					result = lookup.findVirtual(clazz, methodName, methodType);
				else if (kind == 115)
					result = lookup.findStatic(clazz, methodName, methodType);
				else
					result = lookup.findSpecial(clazz, methodName, methodType, clazz);
			}

			// Adds an ignored long parameter in last position, so the handle accepts the trailing
			// token that callers pass. For a site of type (Object,long)Object, insertIdx is 1, and
			// a getter (Object)Object becomes (Object,long)Object.
			int insertIdx = type.parameterCount() - 1;
			return MethodHandles.dropArguments(result, insertIdx, long.class);
		} catch (Exception e) {
			// The message names the exception class, then the resolved field or method if
			// resolution got that far, then the exception text.
			StringBuilder sb = new StringBuilder();
			sb.append(e.getClass().getName()).append(" : ")
					.append(field != null ? field.toString()
							: method != null ? method.toString() : " null ")
					.append(" : ").append(e.toString());
			throw new RuntimeException(sb.toString());
		}

	}

	/**
	 * 调用点首次被调用时执行的目标方法句柄
	 */
	private static MethodHandle bootstrapHandle1() {
		// Cell 8 caches the looked-up handle, or the LinkageError from the lookup. Later calls
		// rethrow the stored error instead of trying the lookup again.
		CallSiteLinker linkage = CallSiteLinker.cells.get(8);
		if (linkage == null) {
			try {
				linkage = CallSiteLinker.keep(8, MethodHandles.lookup().findStatic(BindingFilter.class,
						"", invokeType()), null);
			} catch (ReflectiveOperationException e) {
				linkage = CallSiteLinker.keep(8, null, CallSiteLinker.failure(e));
			} catch (LinkageError e) {
				linkage = CallSiteLinker.keep(8, null, e);
			}
		}
		return (MethodHandle) linkage.get();
	}

	/**
	 * The token is always the last argument. Once the handle is built, it becomes the call site's
	 * target, cast to the site's type, so later calls skip this method. The current call is then
	 * finished by spreading params into the new handle.
	 */
	private static Object invokeBootstrap(MethodHandles.Lookup lookup, MutableCallSite caller, String name,
			MethodType type, Object[] params) {
		try {
			long token = ((Long) params[params.length - 1]).longValue();
			MethodHandle target = createHandle(lookup, caller, name, type, token);
			caller.setTarget(MethodHandles.explicitCastArguments(target, type));
			return target.asSpreader(Object[].class, params.length).invoke(params);
		} catch (Throwable e) {
			// rethrow throws the original Throwable unchanged, checked ones included, instead of
			// wrapping it.
			throw rethrow(e);
		}
	}

	/**
	 * The handle bootstrapHandle1 looks up must have this type, which is the shape of
	 * invokeBootstrap.
	 */
	private static MethodType invokeType() {
		Class[] parameters = new Class[] { MethodHandles.Lookup.class, MutableCallSite.class, String.class,
				MethodType.class, Object[].class };
		return MethodType.methodType(Object.class, parameters);
	}

	/**
	 * 引导方法的类型
	 */
	private static MethodType bootstrapType0() {
		// The handle bootstrapHandle0 looks up must have this type: lookup, name and type in,
		// CallSite out.
		Class[] parameters = new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class };
		return MethodType.methodType(CallSite.class, parameters);
	}

	private static CallSite bootstrapCallSite(MethodHandles.Lookup lookup, String name, MethodType type) {
		// The first target collects every call argument into an Object[] and prepends lookup,
		// caller, name and type. The first call through the site therefore runs the linking
		// handle, which replaces this target.
		MutableCallSite caller = new MutableCallSite(type);
		try {
			MethodHandle boot = bootstrapHandle1().asCollector(Object[].class, type.parameterCount());
			MethodHandle init = MethodHandles.insertArguments(boot, 0, lookup, caller, name, type);
			caller.setTarget(MethodHandles.explicitCastArguments(init, type));
			return caller;
		} catch (Exception e) {
			throw new RuntimeException(
					"" + " : " + name + " : " + type.toString(), e);
		}
	}

	private static final class CallSiteLinker {
		/**
		 * Sixteen cells, each used by exactly one helper: 0 and 2 to 7 for textAt0 to textAt6, 9
		 * to 15 for textAt7 to textAt13, 1 for bootstrapHandle0 and 8 for bootstrapHandle1.
		 */
		static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(16);

		final Object value;

		final LinkageError error;

		CallSiteLinker(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		/**
		 * compareAndSet lets only the first writer fill a cell. Every caller, including the one
		 * whose value lost the race, gets back the stored holder, so all threads share one result.
		 */
		static CallSiteLinker keep(int cell, Object value, LinkageError error) {
			cells.compareAndSet(cell, null, new CallSiteLinker(value, error));
			return cells.get(cell);
		}

		Object get() {
			if (error != null) {
				throw error;
			} else {
				return value;
			}
		}

		/**
		 * The bootstrap result must be a CallSite whose target type equals arguments[2], the
		 * requested MethodType. Otherwise it fails with ClassCastException or
		 * WrongMethodTypeException, which are then wrapped in BootstrapMethodError.
		 */
		static Object site(MethodHandle bootstrap, Object... arguments) {
			try {
				Object made = bootstrap.invokeWithArguments(arguments);
				if (!(made instanceof CallSite)) {
					throw new ClassCastException();
				} else if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
					throw new WrongMethodTypeException();
				} else {
					return made;
				}
			} catch (Error e) {
				throw e;
			} catch (Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
		}

		static Object constant(MethodHandle bootstrap, Object... arguments) {
			try {
				// The bootstrap must take at least two parameters, with Lookup first. Its result
				// goes through an identity handle for the Class in arguments[2].
				if (bootstrap.type().parameterCount() < 2
						|| bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
					throw new BootstrapMethodError();
				return MethodHandles.identity((Class) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
			} catch (Error e) {
				throw e;
			} catch (Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
		}

		/**
		 * A LinkageError cause is returned as is. Otherwise the later checks override the earlier
		 * ones, so the most specific matching error wins, and IncompatibleClassChangeError is the
		 * fallback.
		 */
		static LinkageError failure(ReflectiveOperationException cause) {
			if (cause.getCause() instanceof LinkageError)
				return (LinkageError) cause.getCause();
			LinkageError error = new IncompatibleClassChangeError(cause.getMessage());
			if (cause instanceof IllegalAccessException)
				error = new IllegalAccessError(cause.getMessage());
			if (cause instanceof NoSuchMethodException)
				error = new NoSuchMethodError(cause.getMessage());
			if (cause instanceof NoSuchFieldException)
				error = new NoSuchFieldError(cause.getMessage());
			error.initCause(cause.getCause() == null ? cause : cause.getCause());
			return error;
		}

		/**
		 * The unchecked cast is erased, so the original Throwable is thrown as is. The
		 * RuntimeException return type only lets callers write throw pass(...).
		 */
		static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
			throw (T) thrown;
		}
	}

	/**
	 * Same erasure trick as CallSiteLinker.pass, used by invokeBootstrap.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
		throw (T) t; // rely on type erasure
	}

	public JsonObject toJson() {
		JsonObject json = new JsonObject();
		// With a suffix, the name is written as name, the textAt1 text and the index, so fromJson
		// can split it back out again.
		String exportedName = name + (index == -1 ? "" : textAt1(445, 307155420328003L) + index);
		json.addProperty(textAt2(446, 307155420328003L), exportedName);
		json.addProperty(textAt3(447, 307155420328003L), priority);
		json.addProperty(textAt4(448, 307155420328003L), enabled);
		return json;
	}

	/**
	 * Each property is read only when its key is present; a missing key keeps the current value.
	 * Reading a name reruns splitIndex, but a loaded name without a suffix leaves the earlier
	 * index in place.
	 */
	public void fromJson(JsonObject obj) {
		if (obj.get(textAt7(449, 307155420328003L)) != null) {
			name = obj.get(textAt8(450, 307155420328003L)).getAsString();
			splitIndex();
		}

		if (obj.get(textAt9(451, 307155420328003L)) != null) {
			priority = obj.get(textAt10(452, 307155420328003L)).getAsInt();
		}

		if (obj.get(textAt11(453, 307155420328003L)) != null) {
			enabled = obj.get(textAt12(454, 307155420328003L)).getAsBoolean();
		}
	}

	private static String textAt0(int moduleId, long key) {
		// Every textAt helper follows this pattern: link the call site into its cell once, then
		// call the site's target with invokeExact. That call needs the target type to be exactly
		// (int,long)String, which site checks against stringType.
		CallSiteLinker holder = CallSiteLinker.cells.get(0);
		if (holder == null) {
			try {
				holder = CallSiteLinker.keep(0,
						CallSiteLinker.site(BindingFilter.bootstrapHandle0(), MethodHandles.lookup(),
								"", BindingFilter.stringType()),
						null);
			} catch (LinkageError error) {
				holder = CallSiteLinker.keep(0, null, error);
			}
		}
		try {
			return (String) ((CallSite) holder.get()).getTarget().invokeExact(moduleId, key);
		} catch (Throwable thrown) {
			// Any Throwable from the target, checked or not, reaches the caller unwrapped.
			throw CallSiteLinker.pass(thrown);
		}
	}

	private static String textAt1(int moduleId, long key) {
		CallSiteLinker holder = CallSiteLinker.cells.get(2);
		if (holder == null) {
			try {
				holder = CallSiteLinker.keep(2,
						CallSiteLinker.site(BindingFilter.bootstrapHandle0(), MethodHandles.lookup(),
								"", BindingFilter.stringType()),
						null);
			} catch (LinkageError error) {
				holder = CallSiteLinker.keep(2, null, error);
			}
		}
		try {
			return (String) ((CallSite) holder.get()).getTarget().invokeExact(moduleId, key);
		} catch (Throwable thrown) {
			throw CallSiteLinker.pass(thrown);
		}
	}

	private static String textAt2(int moduleId, long key) {
		CallSiteLinker holder = CallSiteLinker.cells.get(3);
		if (holder == null) {
			try {
				holder = CallSiteLinker.keep(3,
						CallSiteLinker.site(BindingFilter.bootstrapHandle0(), MethodHandles.lookup(),
								"", BindingFilter.stringType()),
						null);
			} catch (LinkageError error) {
				holder = CallSiteLinker.keep(3, null, error);
			}
		}
		try {
			return (String) ((CallSite) holder.get()).getTarget().invokeExact(moduleId, key);
		} catch (Throwable thrown) {
			throw CallSiteLinker.pass(thrown);
		}
	}

	private static String textAt3(int moduleId, long key) {
		CallSiteLinker holder = CallSiteLinker.cells.get(4);
		if (holder == null) {
			try {
				holder = CallSiteLinker.keep(4,
						CallSiteLinker.site(BindingFilter.bootstrapHandle0(), MethodHandles.lookup(),
								"", BindingFilter.stringType()),
						null);
			} catch (LinkageError error) {
				holder = CallSiteLinker.keep(4, null, error);
			}
		}
		try {
			return (String) ((CallSite) holder.get()).getTarget().invokeExact(moduleId, key);
		} catch (Throwable thrown) {
			throw CallSiteLinker.pass(thrown);
		}
	}

	private static String textAt4(int moduleId, long key) {
		CallSiteLinker holder = CallSiteLinker.cells.get(5);
		if (holder == null) {
			try {
				holder = CallSiteLinker.keep(5,
						CallSiteLinker.site(BindingFilter.bootstrapHandle0(), MethodHandles.lookup(),
								"", BindingFilter.stringType()),
						null);
			} catch (LinkageError error) {
				holder = CallSiteLinker.keep(5, null, error);
			}
		}
		try {
			return (String) ((CallSite) holder.get()).getTarget().invokeExact(moduleId, key);
		} catch (Throwable thrown) {
			throw CallSiteLinker.pass(thrown);
		}
	}

	private static String textAt5(int moduleId, long key) {
		CallSiteLinker holder = CallSiteLinker.cells.get(6);
		if (holder == null) {
			try {
				holder = CallSiteLinker.keep(6,
						CallSiteLinker.site(BindingFilter.bootstrapHandle0(), MethodHandles.lookup(),
								"", BindingFilter.stringType()),
						null);
			} catch (LinkageError error) {
				holder = CallSiteLinker.keep(6, null, error);
			}
		}
		try {
			return (String) ((CallSite) holder.get()).getTarget().invokeExact(moduleId, key);
		} catch (Throwable thrown) {
			throw CallSiteLinker.pass(thrown);
		}
	}

	private static String textAt6(int moduleId, long key) {
		CallSiteLinker holder = CallSiteLinker.cells.get(7);
		if (holder == null) {
			try {
				holder = CallSiteLinker.keep(7,
						CallSiteLinker.site(BindingFilter.bootstrapHandle0(), MethodHandles.lookup(),
								"", BindingFilter.stringType()),
						null);
			} catch (LinkageError error) {
				holder = CallSiteLinker.keep(7, null, error);
			}
		}
		try {
			return (String) ((CallSite) holder.get()).getTarget().invokeExact(moduleId, key);
		} catch (Throwable thrown) {
			throw CallSiteLinker.pass(thrown);
		}
	}

	private static String textAt7(int moduleId, long key) {
		CallSiteLinker holder = CallSiteLinker.cells.get(9);
		if (holder == null) {
			try {
				holder = CallSiteLinker.keep(9,
						CallSiteLinker.site(BindingFilter.bootstrapHandle0(), MethodHandles.lookup(),
								"", BindingFilter.stringType()),
						null);
			} catch (LinkageError error) {
				holder = CallSiteLinker.keep(9, null, error);
			}
		}
		try {
			return (String) ((CallSite) holder.get()).getTarget().invokeExact(moduleId, key);
		} catch (Throwable thrown) {
			throw CallSiteLinker.pass(thrown);
		}
	}

	private static String textAt8(int moduleId, long key) {
		CallSiteLinker holder = CallSiteLinker.cells.get(10);
		if (holder == null) {
			try {
				holder = CallSiteLinker.keep(10,
						CallSiteLinker.site(BindingFilter.bootstrapHandle0(), MethodHandles.lookup(),
								"", BindingFilter.stringType()),
						null);
			} catch (LinkageError error) {
				holder = CallSiteLinker.keep(10, null, error);
			}
		}
		try {
			return (String) ((CallSite) holder.get()).getTarget().invokeExact(moduleId, key);
		} catch (Throwable thrown) {
			throw CallSiteLinker.pass(thrown);
		}
	}

	private static String textAt9(int moduleId, long key) {
		CallSiteLinker holder = CallSiteLinker.cells.get(11);
		if (holder == null) {
			try {
				holder = CallSiteLinker.keep(11,
						CallSiteLinker.site(BindingFilter.bootstrapHandle0(), MethodHandles.lookup(),
								"", BindingFilter.stringType()),
						null);
			} catch (LinkageError error) {
				holder = CallSiteLinker.keep(11, null, error);
			}
		}
		try {
			return (String) ((CallSite) holder.get()).getTarget().invokeExact(moduleId, key);
		} catch (Throwable thrown) {
			throw CallSiteLinker.pass(thrown);
		}
	}

	private static String textAt10(int moduleId, long key) {
		CallSiteLinker holder = CallSiteLinker.cells.get(12);
		if (holder == null) {
			try {
				holder = CallSiteLinker.keep(12,
						CallSiteLinker.site(BindingFilter.bootstrapHandle0(), MethodHandles.lookup(),
								"", BindingFilter.stringType()),
						null);
			} catch (LinkageError error) {
				holder = CallSiteLinker.keep(12, null, error);
			}
		}
		try {
			return (String) ((CallSite) holder.get()).getTarget().invokeExact(moduleId, key);
		} catch (Throwable thrown) {
			throw CallSiteLinker.pass(thrown);
		}
	}

	private static String textAt11(int moduleId, long key) {
		CallSiteLinker holder = CallSiteLinker.cells.get(13);
		if (holder == null) {
			try {
				holder = CallSiteLinker.keep(13,
						CallSiteLinker.site(BindingFilter.bootstrapHandle0(), MethodHandles.lookup(),
								"", BindingFilter.stringType()),
						null);
			} catch (LinkageError error) {
				holder = CallSiteLinker.keep(13, null, error);
			}
		}
		try {
			return (String) ((CallSite) holder.get()).getTarget().invokeExact(moduleId, key);
		} catch (Throwable thrown) {
			throw CallSiteLinker.pass(thrown);
		}
	}

	private static String textAt12(int moduleId, long key) {
		CallSiteLinker holder = CallSiteLinker.cells.get(14);
		if (holder == null) {
			try {
				holder = CallSiteLinker.keep(14,
						CallSiteLinker.site(BindingFilter.bootstrapHandle0(), MethodHandles.lookup(),
								"", BindingFilter.stringType()),
						null);
			} catch (LinkageError error) {
				holder = CallSiteLinker.keep(14, null, error);
			}
		}
		try {
			return (String) ((CallSite) holder.get()).getTarget().invokeExact(moduleId, key);
		} catch (Throwable thrown) {
			throw CallSiteLinker.pass(thrown);
		}
	}

	private static String textAt13(int moduleId, long key) {
		CallSiteLinker holder = CallSiteLinker.cells.get(15);
		if (holder == null) {
			try {
				holder = CallSiteLinker.keep(15,
						CallSiteLinker.site(BindingFilter.bootstrapHandle0(), MethodHandles.lookup(),
								"", BindingFilter.stringType()),
						null);
			} catch (LinkageError error) {
				holder = CallSiteLinker.keep(15, null, error);
			}
		}
		try {
			return (String) ((CallSite) holder.get()).getTarget().invokeExact(moduleId, key);
		} catch (Throwable thrown) {
			throw CallSiteLinker.pass(thrown);
		}
	}

	/**
	 * 字符串解码调用点的引导方法句柄
	 */
	private static MethodHandle bootstrapHandle0() {
		// Cell 1 caches the bootstrap handle shared by every textAt helper, or the LinkageError
		// from its lookup.
		CallSiteLinker linkage = CallSiteLinker.cells.get(1);
		if (linkage == null) {
			try {
				linkage = CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(BindingFilter.class,
						"", bootstrapType0()), null);
			} catch (ReflectiveOperationException e) {
				linkage = CallSiteLinker.keep(1, null, CallSiteLinker.failure(e));
			} catch (LinkageError e) {
				linkage = CallSiteLinker.keep(1, null, e);
			}
		}
		return (MethodHandle) linkage.get();
	}

	private static MethodType stringType() {
		// The exact type every string call site must have, matching the int and long arguments the
		// textAt helpers pass.
		Class[] parameters = new Class[] { int.class, long.class };
		return MethodType.methodType(String.class, parameters);
	}

}
