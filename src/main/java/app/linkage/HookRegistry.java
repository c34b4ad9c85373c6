/*
 * Keeps a list of ReflectiveNode entries and moves their settings to and from Gson arrays.
 * addEntry fills the list, collectJson gathers each eligible entry's toJson output, applyEntries
 * matches incoming objects to entries by a case-insensitive root name and calls applyJson, and
 * filterJson returns the objects that would match. The JSON member names come from linkedString
 * helpers; each builds a call site once, keeps it in a LinkageCell slot and invokes it with an id
 * and seed. Separately, a static cell table holds strings that decodeIndex turns into class, field
 * or method specs. resolveClass, resolveField and resolveMethod cache the reflected result in the
 * same cell, and resolveHandle, bootstrapInvoke and bootstrapSite link those results to
 * MutableCallSite targets.
 */
package app.linkage;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class HookRegistry {

	/**
	 * A target whose exact class is listed here is left out of collect, apply and filter passes.
	 * In applyEntries and filterJson, a target whose superclass is listed is also skipped, unless
	 * its class or superclass is in trackedTypes.
	 */
	private final List<Class<? extends Object>> skippedTypes = Arrays.asList(Module.class, HiddenModule.class, ModuleConfig.class,
			ChatPanel.class);
	/**
	 * A listed class or superclass overrides the superclass-based skip, but not a skip on the
	 * exact class.
	 */
	private final List<Class<? extends Object>> trackedTypes = Arrays.asList(GameHud.class);
	/**
	 * Keeps registration order: collectJson writes entries in this order, and the apply and filter
	 * passes test them in this order for each JSON object.
	 */
	private final List<ReflectiveNode> entries = new ArrayList<>();
	/**
	 * Each cell holds a String until it is resolved, then the Class, Field or Method found for it;
	 * the resolvers use the instanceof String test to tell an unresolved cell from a cached one.
	 */
	private final static Object[] resolved = new Object[0x05];
	/**
	 * A non-null slot holds the decoded spec and tells decodeIndex the cell needs no more work.
	 */
	private final static String[] encodedStrings = new String[0x05];
	static {
		// Must run before any resolver call, because decodeIndex and the resolvers read the arrays
		// it fills.
		initTable();
	}

	/**
	 * Resolves a cell to a Field and caches it. The spec is an owner id, a field name and a type
	 * id, split by '\b'; the ids are base 36. The search walks from the owner up the superclass
	 * chain, checking declared fields and then each interface tree at every level. Reaching Object
	 * without a match throws a RuntimeException.
	 */
	private static Field resolveField(final long encoded) {
		int index = decodeIndex(encoded);
		Object cached = resolved[index];
		if (cached instanceof String) {
			// layout: owner class id, field name, field type id, separated by '\b'
			String spec = encodedStrings[index];
			// Example: for a spec "a\bname\bb", i is 1 and becomes 2 and j is 6, so the name is
			// substring(2, 6) = "name"; j then becomes 7 and the type id is "b".
			int i = spec.indexOf('\b');
			Class owner = resolveClass(Long.parseLong(spec.substring(0, i), 36));
			i++;
			int j = spec.indexOf('\b', i);
			String fieldName = spec.substring(i, j);
			j++;
			Class fieldType = resolveClass(Long.parseLong(spec.substring(j), 36));
			Class current = owner;
			// Each pass checks one class: first its own declared fields, then its interfaces
			// depth-first.
			while (true) {
				Field field = findDeclaredField(current, fieldName, fieldType);
				if (field != null) {
					resolved[index] = field;
					return field;
				}
				Class[] interfaces = current.getInterfaces();
				if (interfaces != null) {
					for (int k = 0; k < interfaces.length; k++) {
						Field inherited = findFieldInInterfaces(interfaces[k], fieldName, fieldType);
						if (inherited != null) {
							resolved[index] = inherited;
							return inherited;
						}
					}
				}
				// Object is the last class searched, so a failed match there ends the walk with an
				// exception.
				if (current.getName().equals("java.lang.Object")) {
					StringBuffer buffer = new StringBuffer();
					buffer.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(fieldType.getName())
							.append(' ').append(fieldName);
					throw new RuntimeException(buffer.toString());
				}
				current = current.getSuperclass();
				// getSuperclass gives null for interfaces and primitive types; the walk then
				// continues from the class that resolveClass returns for a fixed id.
				if (current == null) {
					current = resolveClass(245635360800837L);
				}
			}
		}

		return (Field) cached;
	}

	/**
	 * Cell 1 is preset to int.class and its spec is already set, so decodeIndex returns it at once
	 * and resolveClass returns int.class unchanged. The other cells hold Strings, which marks them
	 * as unresolved.
	 */
	private static void initTable() {
		Object[] table = resolved;
		table[0x00] = "";
		table[0x01] = int.class;
		encodedStrings[0x01] = "java/lang/Integer";
		table[0x02] = "";
		table[0x03] = "";
		table[0x04] = "";
	}

	/**
	 * Searches an interface and the interfaces it extends, depth-first, and returns the first
	 * declared field matching both name and exact type, or null.
	 */
	private static Field findFieldInInterfaces(final Class owner, final String name, final Class type) {
		Field field;
		Class[] interfaces;
		if ((field = findDeclaredField(owner, name, type)) != null) {
			return field;
		}
		if ((interfaces = owner.getInterfaces()) != null) {
			for (int i = 0; i < interfaces.length; ++i) {
				if ((field = findFieldInInterfaces(interfaces[i], name, type)) != null) {
					return field;
				}
			}

		}
		return null;
	}

	/**
	 * On first use, loads the class named by the cell's decoded string with Class.forName and
	 * caches it; later calls return the cached Class. A load failure becomes a RuntimeException
	 * whose message is the original exception's text and which has no cause attached.
	 */
	private static Class resolveClass(final long encoded) {
		int index = decodeIndex(encoded);
		Object cached = resolved[index];
		Class dc;
		try {
			if (cached instanceof String) {
				dc = Class.forName(encodedStrings[index]);
				resolved[index] = dc;
				return dc;
			}
		} catch (Exception e) {
			throw new RuntimeException(e.toString());
		}
		dc = (Class) cached;
		return dc;
	}

	/**
	 * Works like findFieldInInterfaces for methods: depth-first through the extended interfaces,
	 * with the first exact signature match winning.
	 */
	private static Method findMethodInInterfaces(final Class owner, final String name, final Class returnType,
			final int paramCount, final Class[] paramTypes) {
		Method method;
		Class[] interfaces;
		if ((method = findDeclaredMethod(owner, name, returnType, paramCount, paramTypes)) != null) {
			return method;
		}
		if ((interfaces = owner.getInterfaces()) != null) {
			for (int i = 0; i < interfaces.length; ++i) {
				if ((method = findMethodInInterfaces(interfaces[i], name, returnType, paramCount, paramTypes)) != null) {
					return method;
				}
			}

		}
		return null;
	}

	/**
	 * For each JSON object, hands the object to applyJson on every registered entry whose root
	 * equals the object's name value. An entry is applied at most once per call, so when two
	 * objects share a root, only the first reaches it. Elements that are not objects are skipped.
	 */
	public void applyEntries(final JsonArray entries) {
		final ArrayList processed = new ArrayList();
		for (int i = 0; i < entries.size(); i++) {
			final JsonElement entryElement = entries.get(i);
			if (!(entryElement.isJsonObject()) || (entryElement.isJsonNull()))
				continue;

			final JsonObject entry = entryElement.getAsJsonObject();
			// The object is skipped when the member named by the first helper is absent or the one
			// named by the second is JSON null, so the getAsString below never runs for it.
			if (entry.get(linkedString0(6325, 294836849296633L)) == null
					|| entry.get(linkedString1(6326, 294836849296633L)).isJsonNull()) {
				continue;
			}
			for (final ReflectiveNode listener : getEntries()) {
				// Skips an entry that was already applied, or one whose superclass is in
				// skippedTypes while neither its class nor its superclass is tracked. A target
				// class extending Module is skipped here; one extending GameHud passes.
				if (processed.contains(listener)
						|| (!trackedTypes.contains(listener.getTarget().getClass().getSuperclass())
								&& !trackedTypes.contains(listener.getTarget().getClass())
								&& skippedTypes.contains(listener.getTarget().getClass().getSuperclass())))
					continue;
				// An exact class match in skippedTypes skips the entry whatever trackedTypes
				// holds.
				if (skippedTypes.contains(listener.getTarget().getClass()))
					continue;
				// The comparison ignores case, so a root of "Alpha" matches a JSON value of
				// "alpha".
				if (listener.getRoot().equalsIgnoreCase(entry.get(linkedString2(6327, 294836849296633L)).getAsString())) {
					// Recording the entry stops later objects in this call from applying to it
					// again.
					processed.add(listener);
					listener.applyJson(entry);
				}
			}
		}

	}

	/**
	 * Returns the live list rather than a copy, so a caller's changes show up in every later pass.
	 */
	public List<ReflectiveNode> getEntries() {
		return this.entries;
	}

	/**
	 * Resolves a cell to a Method and caches it. The spec is an owner id, a method name, one type
	 * id per parameter and a final id for the return type, each followed by '\b'. Declared methods
	 * up the superclass chain are searched before any interface. If nothing matches, a
	 * RuntimeException with the full signature is thrown.
	 */
	private static Method resolveMethod(final long encoded) {
		int index = decodeIndex(encoded);
		Object cached = resolved[index];
		if (cached instanceof String) {
			// layout: owner class id, method name, parameter type ids, return type id, separated by '\b'
			String spec = encodedStrings[index];
			int j = spec.indexOf('\b');
			Class owner = resolveClass(Long.parseLong(spec.substring(0, j), 36));
			j++;
			int k = spec.indexOf('\b', j);
			String methodName = spec.substring(j, k);
			int count = -1;
			int pos = k;
			// Counts the separators after the name, and each one ends a type id. Example:
			// "o\bm\bA\bB\bR\b" gives count 3, so paramCount is 2, A and B are the parameters and
			// R is the return type.
			do {
				count++;
				pos++;
			} while ((pos = spec.indexOf('\b', pos)) > -1);
			int paramCount;
			Class[] paramTypes = new Class[paramCount = count - 1];
			Class returnType = null;
			int start = k + 1;
			for (int n = 0; n < count; n++) {
				int end = spec.indexOf('\b', start);
				// Every id is parsed into returnType. Earlier passes also copy it into paramTypes,
				// and the last pass leaves the return type in place.
				returnType = resolveClass(Long.parseLong(spec.substring(start, end), 36));
				if (n < paramCount) {
					paramTypes[n] = returnType;
				}
				start = end + 1;
			}

			Class current = owner;
			// First pass covers declared methods only, going from the owner toward Object.
			while (true) {
				Method method = findDeclaredMethod(current, methodName, returnType, paramCount, paramTypes);
				if (method != null) {
					resolved[index] = method;
					return method;
				}
				if (current.getName().equals("java.lang.Object")) {
					break;
				}
				if ((current = current.getSuperclass()) == null) {
					resolveClass(245635360800837L);
					break;
				}
			}
			Class searched = owner;
			// Second pass goes through the interfaces of each class from the owner upward, each
			// searched depth-first. A method declared in any superclass therefore wins over one
			// from an interface.
			while (true) {
				Class[] interfaces;
				if ((interfaces = searched.getInterfaces()) != null) {
					for (int i = 0; i < interfaces.length; i++) {
						Method method = findMethodInInterfaces(interfaces[i], methodName, returnType, paramCount,
								paramTypes);
						if (method != null) {
							resolved[index] = method;
							return method;
						}
					}
				}
				if (searched.getName().equals("java.lang.Object")) {
					break;
				}
				if ((searched = searched.getSuperclass()) == null) {
					searched = resolveClass(245635360800837L);
				}
			}
			// The message has the form "NoSuchMethodException in Owner int name(A, B)".
			StringBuffer buffer = new StringBuffer();
			buffer.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ')
					.append(methodName).append('(');
			int i = 0;
			while (i < paramCount) {
				buffer.append(paramTypes[i].getName());
				if (++i < paramCount) {
					buffer.append(", ");
				}
			}
			buffer.append(')');
			throw new RuntimeException(buffer.toString());

		}

		return (Method) cached;
	}


	/**
	 * Appends without checking for duplicates, so an entry added twice is written twice by
	 * collectJson.
	 */
	public void addEntry(final ReflectiveNode entry) {
		this.entries.add(entry);
	}

	/**
	 * Builds a MethodHandle through the given lookup, chosen by the first character of kind. For
	 * methods, 'L' uses findVirtual, 211 uses findStatic, and any other code uses findSpecial with
	 * the owner as caller. A failure becomes a RuntimeException naming the field or method
	 * resolved so far.
	 */
	private static MethodHandle resolveHandle(final MethodHandles.Lookup lookup, final MutableCallSite site,
			final String kind, final MethodType type, final long encoded) {
		char c = kind.charAt(0);
		MethodHandle handle = null;
		Field field = null;
		Method method = null;
		try {
			// 'j', 200, 218 and 'y' link field accessors, everything else links methods
			if (c == 'j' || c == 200 || c == 218 || c == 'y') {
				field = resolveField(encoded);
				Class owner = field.getDeclaringClass();
				String name = field.getName();
				Class fieldType = field.getType();
				if (c == 'j') {
					handle = lookup.findGetter(owner, name, fieldType);
				} else if (c == 200) {
					handle = lookup.findSetter(owner, name, fieldType);
				} else if (c == 218) {
					handle = lookup.findStaticGetter(owner, name, fieldType);
				} else {
					handle = lookup.findStaticSetter(owner, name, fieldType);
				}
			} else {
				method = resolveMethod(encoded);
				Class owner = method.getDeclaringClass();
				String name = method.getName();
				MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
				if (c == 'L') {
					handle = lookup.findVirtual(owner, name, methodType);
				} else if (c == 211) {
					handle = lookup.findStatic(owner, name, methodType);
				} else {
					handle = lookup.findSpecial(owner, name, methodType, owner);
				}
			}
			// Inserts an ignored long as the last parameter, so the handle's arity matches the
			// site type, which passes the encoded id as its final argument.
			return MethodHandles.dropArguments(handle, type.parameterCount() - 1, long.class);
		} catch (Exception ex) {
			StringBuilder trace = new StringBuilder();
			trace.append(ex.getClass().getName()).append(" : ")
					.append(field != null ? field.toString() : (method != null ? method.toString() : " null "))
					.append(" : ").append(ex.toString());
			throw new RuntimeException(trace.toString());
		}
	}

	/**
	 * Runs on the first call through a site. It resolves the handle from the id in the last
	 * argument, retargets the site so later calls go straight to that handle, then completes this
	 * call by spreading the collected arguments. Checked exceptions leave unwrapped through
	 * rethrow.
	 */
	private static Object bootstrapInvoke(final MethodHandles.Lookup lookup, final MutableCallSite site,
			final String kind, final MethodType type, final Object[] args) {
		try {
			MethodHandle target = resolveHandle(lookup, site, kind, type, (long) args[args.length - 1]);
			// explicitCastArguments adapts the handle's exact types to the site type, allowing
			// casts and unboxing that asType would reject.
			site.setTarget(MethodHandles.explicitCastArguments(target, type));
			return target.asSpreader(Object[].class, args.length).invoke(args);
		} catch (Throwable ex) {
			throw rethrow(ex);
		}
	}

	/**
	 * The first target collects every argument into an Object[] and calls the invoker with the
	 * lookup, site, kind and type bound in front. That first call replaces the target with the
	 * resolved handle.
	 */
	private static CallSite bootstrapSite(final MethodHandles.Lookup lookup, final String kind, final MethodType type) {
		MutableCallSite site = new MutableCallSite(type);
		try {
			MethodHandle invoker = MethodHandles.insertArguments(linkedInvoker().asCollector(Object[].class,
					type.parameterCount()), 0, lookup, site, kind, type);
			site.setTarget(MethodHandles.explicitCastArguments(invoker, type));
		} catch (Exception ex) {
			throw new RuntimeException("" + " : " + kind + " : " + type.toString(), ex);
		}
		return site;
	}

	// Decodes the cell's string in place on first use and returns the cell index.
	private static int decodeIndex(final long encoded) {

		// The top 18 bits pick the cell. Bits 42 to 47 pick a base from the switch, and the low 42
		// bits give six 7-bit key groups.
		final int cellIndex = (int) (encoded >>> 46);
		// The string was decoded earlier, so repeat calls do no work.
		if (encodedStrings[cellIndex] != null) {
			return cellIndex;
		}
		final Object raw = resolved[cellIndex];
		// A cell that already holds a resolved object has nothing to decode.
		if (!(raw instanceof String)) {
			return cellIndex;
		}
		int base;

		switch ((int) (encoded >>> 42 & 63)) {
		case 0 -> base = 53;
		case 1 -> base = 60;
		case 2 -> base = 15;
		case 3 -> base = 41;
		case 4 -> base = 4;
		case 5 -> base = 49;
		case 6 -> base = 48;
		case 7 -> base = 2;
		case 8 -> base = 7;
		case 9 -> base = 37;
		case 10 -> base = 46;
		case 11 -> base = 1;
		case 12 -> base = 22;
		case 13 -> base = 12;
		case 14 -> base = 6;
		case 15 -> base = 59;
		case 16 -> base = 18;
		case 17 -> base = 21;
		case 18 -> base = 5;
		case 19 -> base = 3;
		case 20 -> base = 40;
		case 21 -> base = 17;
		case 22 -> base = 10;
		case 23 -> base = 25;
		case 24 -> base = 14;
		case 25 -> base = 16;
		case 26 -> base = 26;
		case 27 -> base = 61;
		case 28 -> base = 8;
		case 29 -> base = 28;
		case 30 -> base = 57;
		case 31 -> base = 30;
		case 32 -> base = 19;
		case 33 -> base = 56;
		case 34 -> base = 42;
		case 35 -> base = 44;
		case 36 -> base = 62;
		case 37 -> base = 58;
		case 38 -> base = 43;
		case 39 -> base = 20;
		case 40 -> base = 52;
		case 41 -> base = 63;
		case 42 -> base = 0;
		case 43 -> base = 29;
		case 44 -> base = 38;
		case 45 -> base = 34;
		case 46 -> base = 33;
		case 47 -> base = 35;
		case 48 -> base = 45;
		case 49 -> base = 51;
		case 50 -> base = 36;
		case 51 -> base = 13;
		case 52 -> base = 55;
		case 53 -> base = 32;
		case 54 -> base = 31;
		case 55 -> base = 50;
		case 56 -> base = 9;
		case 57 -> base = 11;
		case 58 -> base = 24;
		case 59 -> base = 23;
		case 60 -> base = 39;
		case 61 -> base = 54;
		case 62 -> base = 47;
		default -> base = 27;
		}
		final int[] key = new int[6];
		for (int i = 0; i < 6; i++) {
			final int shift = 7 * (5 - i);
			// Subtracts the base and wraps the result into 0 to 127. For example, a group of 10
			// with base 53 gives 10 - 53 + 128 = 85.
			int value = (int) (encoded >>> shift & 127) - base;
			if (value < 0)
				value += 128;
			key[i] = value;
		}
		final char[] decoded = ((String) raw).toCharArray();
		// Characters are XORed with the key in turn, position i using key[i % 6]. A zero key value
		// stops decoding and leaves the remaining characters unchanged.
		for (int i = 0; i < decoded.length; i++) {
			final int keyValue = key[i % key.length];
			if (keyValue == 0)
				break;
			decoded[i] ^= keyValue;
		}
		encodedStrings[cellIndex] = new String(decoded);
		return cellIndex;
	}

	/**
	 * Collects toJson output for entries whose target class is not in skippedTypes and whose
	 * getFillColor returns true. Unlike the apply pass, it does not look at superclasses or
	 * trackedTypes.
	 */
	public JsonArray collectJson() {
		final JsonArray entries = new JsonArray();
		for (final ReflectiveNode listener : getEntries()) {
			if (skippedTypes.contains(listener.getTarget().getClass()))
				continue;
			if (!listener.getFillColor())
				continue;
			final JsonObject json = listener.toJson();
			entries.add(json);
		}
		return entries;
	}

	/**
	 * Matches the name and the exact type by identity, among the fields this class itself
	 * declares; inherited fields are handled by the callers' walks.
	 */
	private static Field findDeclaredField(final Class owner, final String name, final Class type) {
		for (Field field : owner.getDeclaredFields()) {
			if (field.getName().equals(name) && field.getType() == type) {
				return field;
			}
		}
		return null;
	}

	/**
	 * Returns the objects applyEntries would apply, using the same skip rules and root match but
	 * without calling applyJson. An object is added once per matching entry, so one whose root
	 * matches two entries appears twice.
	 */
	public JsonArray filterJson(final JsonArray origin) {
		final JsonArray filtered = new JsonArray();
		final ArrayList processed = new ArrayList();
		for (int i = 0; i < origin.size(); i++) {
			final JsonElement element = origin.get(i);
			if (!(element.isJsonObject()) || (element.isJsonNull()))
				continue;

			final JsonObject payload = element.getAsJsonObject();
			if (payload.get(linkedString3(6322, 294836849296633L)) == null
					|| payload.get(linkedString4(6323, 294836849296633L)).isJsonNull()) {
				continue;
			}
			for (final ReflectiveNode entry : getEntries()) {
				if (processed.contains(entry)
						|| (!trackedTypes.contains(entry.getTarget().getClass().getSuperclass())
								&& !trackedTypes.contains(entry.getTarget().getClass())
								&& skippedTypes.contains(entry.getTarget().getClass().getSuperclass())))
					continue;
				if (skippedTypes.contains(entry.getTarget().getClass()))
					continue;
				if (entry.getRoot().equalsIgnoreCase(payload.get(linkedString5(6324, 294836849296633L)).getAsString())) {
					processed.add(entry);
					filtered.add(payload);
				}
			}
		}
		return filtered;
	}

	/**
	 * Requires the name, the exact return type and every parameter type to match by identity. The
	 * loop returns once k passes the last parameter, so a zero-parameter method matches at once.
	 */
	private static Method findDeclaredMethod(final Class owner, final String name, final Class returnType,
			final int paramCount, final Class[] paramTypes) {
		for (Method method : owner.getDeclaredMethods()) {
			if (method.getName().equals(name) && method.getReturnType() == returnType) {
				Class[] parameterTypes = method.getParameterTypes();
				if (parameterTypes.length != paramCount)
					continue;
				int k = 0;
				while (true) {
					if (k >= paramCount) {
						return method;
					}
					if (parameterTypes[k] != paramTypes[k]) {
						break;
					}
					++k;
				}
			}
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(final Throwable t) throws T {
		throw (T) t;
	}

	/**
	 * The first caller invokes the bootstrap handle and stores the site or its LinkageError in
	 * slot 0. Later calls reuse the slot and pass the id and seed to the site's target.
	 * linkedString1 to linkedString5 follow the same pattern with slots 2, 3, 5, 6 and 7.
	 */
	private static String linkedString0(int id, long seed) {
		LinkageCell linked = LinkageCell.cells.get(0);
		if (linked == null)
			try {
				linked = LinkageCell.keep(0,
						LinkageCell.site(linkedBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
			} catch (LinkageError error) {
				linked = LinkageCell.keep(0, null, error);
			}
		try {
			// invokeExact needs the target to be exactly (int, long)String, which LinkageCell.site
			// checks before the site is stored.
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, seed);
		} catch (Throwable thrown) {
			throw LinkageCell.pass(thrown);
		}
	}

	/**
	 * Looks up a static method of this class with the bootstrapType signature and caches the
	 * handle in slot 1. A reflective failure is stored as the matching LinkageError, so each later
	 * call throws that same error.
	 */
	private static MethodHandle linkedBootstrap() {
		LinkageCell linked = LinkageCell.cells.get(1);
		if (linked == null)
			try {
				linked = LinkageCell.keep(1,
						MethodHandles.lookup().findStatic(HookRegistry.class, "", bootstrapType()), null);
			} catch (ReflectiveOperationException error) {
				linked = LinkageCell.keep(1, null, LinkageCell.failure(error));
			} catch (LinkageError error) {
				linked = LinkageCell.keep(1, null, error);
			}
		return (MethodHandle) linked.get();
	}

	private static MethodType bootstrapType() {
		Class<?>[] parameter = { MethodHandles.Lookup.class, String.class, MethodType.class };
		return MethodType.methodType(CallSite.class, parameter);
	}

	private static MethodType stringSiteType() {
		Class<?>[] parameter = { int.class, long.class };
		return MethodType.methodType(String.class, parameter);
	}

	/**
	 * Same pattern as linkedString0, using slot 2.
	 */
	private static String linkedString1(int id, long seed) {
		LinkageCell linked = LinkageCell.cells.get(2);
		if (linked == null)
			try {
				linked = LinkageCell.keep(2,
						LinkageCell.site(linkedBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
			} catch (LinkageError error) {
				linked = LinkageCell.keep(2, null, error);
			}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, seed);
		} catch (Throwable thrown) {
			throw LinkageCell.pass(thrown);
		}
	}

	/**
	 * Same pattern, using slot 3.
	 */
	private static String linkedString2(int id, long seed) {
		LinkageCell linked = LinkageCell.cells.get(3);
		if (linked == null)
			try {
				linked = LinkageCell.keep(3,
						LinkageCell.site(linkedBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
			} catch (LinkageError error) {
				linked = LinkageCell.keep(3, null, error);
			}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, seed);
		} catch (Throwable thrown) {
			throw LinkageCell.pass(thrown);
		}
	}

	/**
	 * Caches in slot 4 a handle to a static method with the signature of bootstrapInvoke,
	 * converting failures as linkedBootstrap does.
	 */
	private static MethodHandle linkedInvoker() {
		LinkageCell linked = LinkageCell.cells.get(4);
		if (linked == null)
			try {
				linked = LinkageCell.keep(4,
						MethodHandles.lookup().findStatic(HookRegistry.class, "", invokerType()), null);
			} catch (ReflectiveOperationException error) {
				linked = LinkageCell.keep(4, null, LinkageCell.failure(error));
			} catch (LinkageError error) {
				linked = LinkageCell.keep(4, null, error);
			}
		return (MethodHandle) linked.get();
	}

	private static MethodType invokerType() {
		Class<?>[] parameter = { MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class,
				Object[].class };
		return MethodType.methodType(Object.class, parameter);
	}

	/**
	 * Same pattern, using slot 5.
	 */
	private static String linkedString3(int id, long seed) {
		LinkageCell linked = LinkageCell.cells.get(5);
		if (linked == null)
			try {
				linked = LinkageCell.keep(5,
						LinkageCell.site(linkedBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
			} catch (LinkageError error) {
				linked = LinkageCell.keep(5, null, error);
			}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, seed);
		} catch (Throwable thrown) {
			throw LinkageCell.pass(thrown);
		}
	}

	/**
	 * Same pattern, using slot 6.
	 */
	private static String linkedString4(int id, long seed) {
		LinkageCell linked = LinkageCell.cells.get(6);
		if (linked == null)
			try {
				linked = LinkageCell.keep(6,
						LinkageCell.site(linkedBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
			} catch (LinkageError error) {
				linked = LinkageCell.keep(6, null, error);
			}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, seed);
		} catch (Throwable thrown) {
			throw LinkageCell.pass(thrown);
		}
	}

	/**
	 * Same pattern, using slot 7.
	 */
	private static String linkedString5(int id, long seed) {
		LinkageCell linked = LinkageCell.cells.get(7);
		if (linked == null)
			try {
				linked = LinkageCell.keep(7,
						LinkageCell.site(linkedBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
			} catch (LinkageError error) {
				linked = LinkageCell.keep(7, null, error);
			}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, seed);
		} catch (Throwable thrown) {
			throw LinkageCell.pass(thrown);
		}
	}

	/**
	 * Immutable holder for either a linked value or the LinkageError from linking it. The shared
	 * array gives each helper its own slot, eight in all.
	 */
	private static final class LinkageCell {
		static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<>(8);
		final Object value;
		final LinkageError error;

		LinkageCell(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		/**
		 * compareAndSet lets only the first stored cell win a race; each caller reads back the
		 * winner, so all callers see the same value or error.
		 */
		static LinkageCell keep(int cell, Object value, LinkageError error) {
			cells.compareAndSet(cell, null, new LinkageCell(value, error));
			return cells.get(cell);
		}

		/**
		 * Throws the stored error on every call, so one failed link fails each later use the same
		 * way.
		 */
		Object get() {
			if (error != null)
				throw error;
			return value;
		}

		/**
		 * Checks that the bootstrap returned a CallSite whose target type equals the third
		 * argument. Errors pass through, and any other Throwable is wrapped in a
		 * BootstrapMethodError.
		 */
		static Object site(MethodHandle bootstrap, Object... arguments) {
			Object result;
			try {
				result = bootstrap.invokeWithArguments(arguments);
				if (!(result instanceof CallSite)) {
					throw new ClassCastException();
				}
				if (!((CallSite) result).getTarget().type().equals(arguments[2])) {
					throw new WrongMethodTypeException();
				}
			} catch (Error e) {
				throw e;
			} catch (Throwable t) {
				throw new BootstrapMethodError(t);
			}
			return result;
		}

		/**
		 * Requires a bootstrap with at least two parameters and a Lookup first, and converts its
		 * result through an identity handle for the class given as the third argument.
		 */
		static Object constant(MethodHandle bootstrap, Object... arguments) {
			Object result;
			try {
				if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}
				result = MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
			} catch (Error e) {
				throw e;
			} catch (Throwable t) {
				throw new BootstrapMethodError(t);
			}
			return result;
		}

		/**
		 * Maps a reflective exception to a LinkageError. A LinkageError cause is returned as it
		 * is. Otherwise the later checks win, and the original exception, or its cause when
		 * present, becomes the new error's cause.
		 */
		static LinkageError failure(ReflectiveOperationException thrown) {
			if (thrown.getCause() instanceof LinkageError) {
				return (LinkageError) thrown.getCause();
			}
			LinkageError e = new IncompatibleClassChangeError(thrown.getMessage());
			if (thrown instanceof IllegalAccessException) {
				e = new IllegalAccessError(thrown.getMessage());
			}
			if (thrown instanceof NoSuchMethodException) {
				e = new NoSuchMethodError(thrown.getMessage());
			}
			if (thrown instanceof NoSuchFieldException) {
				e = new NoSuchFieldError(thrown.getMessage());
			}
			e.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
			return e;
		}

		@SuppressWarnings("unchecked")
		static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
			throw (T) throwable;
		}
	}

}
