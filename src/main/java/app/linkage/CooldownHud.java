/*
 * Draws one HUD cell for an inventory slot's item, showing its icon, the percentage of durability
 * left (max damage minus damage) and a colour bar, and turning red as that share drops under 10
 * percent. When the item vanishes from a valid state while at or below 2 percent, the cell shows
 * an expired look for 4 seconds and then hides. The text it draws comes from lazily linked call
 * sites: LinkCell caches each bootstrapped site or its LinkageError. A bootstrapped site can
 * relink itself through invokeBootstrap and buildHandle, which turn XOR-masked descriptors in the
 * static tables into a Class, Field or Method via decodeString and the resolve methods.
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

public class CooldownHud extends Widget3
{
	/**
	 * Supplies size, tint, text colour and icon alpha; getHeight and getWidth delegate to it.
	 */
	private ButtonRow renderer;
	/**
	 * Item shown instead of the live slot contents while cached is true; set once by the
	 * constructor.
	 */
	private ObjectHandle cachedEntry;
	private boolean cached = false;
	/**
	 * Index passed to the settings' slot list by lookupEntry and lookupSlot.
	 */
	private int slot;
	/**
	 * Chooses drawCompact when true, otherwise drawActive inside a try that logs failures.
	 */
	private boolean simple;
	/**
	 * When false, drawCompact adds a short faint horizontal line under the bar.
	 */
	private boolean showBar;
	/**
	 * Reset on every frame where the item is valid or cached, so once expired it measures time
	 * since the item went away.
	 */
	private Stopwatch2 timer = new Stopwatch2();
	/**
	 * True from the frame the item disappeared while pending until it is valid or cached again;
	 * drives the red expired drawing.
	 */
	private boolean expired;
	/**
	 * Set while the item is present and at or below 2 percent; only a pending item can become
	 * expired.
	 */
	private boolean pending;
	/**
	 * Per-slot cache: holds the raw masked descriptor String until resolution replaces it with the
	 * Class, Field or Method it names.
	 */
	private static final Object[] resolved = new Object[5];
	/**
	 * Per-slot decoded descriptor text, filled once by decodeString and reused afterwards.
	 */
	private static final String[] decoded = new String[5];
	
	public CooldownHud(final ButtonRow renderer, final int slot, final ObjectHandle primary) {
		this.renderer = renderer;
		this.slot = slot;
		this.cachedEntry = primary;
	}
	
	public boolean getExpired() {
		return this.expired;
	}
	
	/**
	 * Returns the cached Field for key n, or decodes the descriptor owner, name and type
	 * (separated by char code 8, class keys in base 36) and searches for it. Each level of the
	 * superclass chain is checked for a declared field with that exact name and type, then through
	 * its interfaces recursively. Reaching java.lang.Object without a match throws a
	 * RuntimeException naming owner, type and field.
	 */
	private static Field resolveField(final long n) {
		final int decodeString = decodeString(n);
		final Object o = CooldownHud.resolved[decodeString];
		Field field;
		if (o instanceof String) {
			final String s = CooldownHud.decoded[decodeString];
			final int index = s.indexOf(8);
			Class resolveClass = resolveClass(Long.parseLong(s.substring(0, index), 36));
			final int n2 = index + 1;
			final int index2 = s.indexOf(8, n2);
			final String substring = s.substring(n2, index2);
			Class resolveClass2 = resolveClass(Long.parseLong(s.substring(index2 + 1), 36));
			Class superclass = resolveClass;
			while (true) {
				// Type must match exactly; a field of the right name but a subtype or supertype is
				// skipped.
				field = findDeclaredField(superclass, substring, resolveClass2);
				if (field != null) {
					break;
				}
				final Class[] interfaces = superclass.getInterfaces();
				if (interfaces != null) {
					for (int i = 0; i < interfaces.length; i++) {
						final Field inInterfaces = findFieldInHierarchy(interfaces[i], substring, resolveClass2);
						if (inInterfaces != null) {
							field = inInterfaces;
							// Caching here and at the end means each slot is searched only once
							// per run.
							CooldownHud.resolved[decodeString] = field;
							return field;
						}
					}
				}
				if (superclass.getName().equals("java.lang.Object")) {
					final StringBuffer sb = new StringBuffer();
					sb.append("NoSuchFieldException in ").append(resolveClass.getName()).append(' ').append(resolveClass2.getName()).append(' ').append(substring);
					throw new RuntimeException(sb.toString());
				}
				superclass = superclass.getSuperclass();
				if (superclass != null) {
					continue;
				}
				// getSuperclass is null for interfaces and primitives, so the search continues
				// from a fixed class resolved from a constant key instead of ending.
				superclass = resolveClass(212266605774714L);
			}
			CooldownHud.resolved[decodeString] = field;
		}
		else {
			field = (Field)o;
		}
		return field;
	}

	@Override
	public void init() {
	}
	
	@Override
	public double getOffsetX() {
		return 0.0;
	}
	
	/**
	 * Depth-first search: the class's own declared methods first, then each interface and its
	 * super-interfaces in declaration order; null when nothing matches.
	 */
	private static Method findMethodInHierarchy(final Class clazz, final String name, final Class type, final int n, final Class[] array) {
		final Method declaredMethod = findDeclaredMethod(clazz, name, type, n, array);
		if (declaredMethod != null) {
			return declaredMethod;
		}
		final Class[] interfaces = clazz.getInterfaces();
		if (interfaces != null) {
			for (int i = 0; i < interfaces.length; i++) {
				final Method inInterfaces = findMethodInHierarchy(interfaces[i], name, type, n, array);
				if (inInterfaces != null) {
					return inInterfaces;
				}
			}
		}
		return null;
	}

	/**
	 * Same depth-first order as findMethodInHierarchy, but matching a field by name and exact
	 * type.
	 */
	private static Field findFieldInHierarchy(final Class clazz, final String s, final Class clazz2) {
		final Field declaredField = findDeclaredField(clazz, s, clazz2);
		if (declaredField != null) {
			return declaredField;
		}
		final Class[] interfaces = clazz.getInterfaces();
		if (interfaces != null) {
			for (int i = 0; i < interfaces.length; i++) {
				final Field inInterfaces = findFieldInHierarchy(interfaces[i], s, clazz2);
				if (inInterfaces != null) {
					return inInterfaces;
				}
			}
		}
		return null;
	}

	/**
	 * Loads the class named by the decoded text with Class.forName on first use and caches the
	 * Class; any load failure becomes a RuntimeException carrying the exception's text.
	 */
	private static Class resolveClass(final long n) {
		final int decodeString = decodeString(n);
		final Object o = CooldownHud.resolved[decodeString];
		Class<?> field;
		try {
			if (o instanceof String) {
				field = (Class<?>)Class.forName(CooldownHud.decoded[decodeString]);
				CooldownHud.resolved[decodeString] = field;
				return field;
			}
		}
		catch (Exception ex) {
			throw new RuntimeException(ex.toString());
		}
		// Reached when the slot already holds a resolved value, such as the primitive int type
		// placed by initTables.
		field = (Class<?>)o;
		return field;
	}

	@Override
	public double getOffsetY() {
		return 0.0;
	}
	
	public void setSimple(final boolean simple) {
		this.simple = simple;
	}

	@Override
	public void render() {
		// A valid or cached item keeps the cell live and re-arms pending; percentLeft also returns
		// -1 for an empty entry, which counts as at or below 2.
		if (this.currentEntry().isValid() || this.cached) {
			this.timer.reset();
			this.expired = false;
			// Example: max damage 100 and damage 99 gives 1 percent, so pending becomes true; at
			// damage 90 it is 10 percent and pending clears.
			this.pending = (this.percentLeft() <= 2);
		}
		else if (this.pending) {
			this.expired = true;
			this.pending = false;
		}
		// The timer was last reset on the final valid frame, so the expired cell stays visible for
		// 4000 ms after the item went away.
		if (this.expired && this.timer.hasElapsed(4000L)) {
			this.setVisible(false);
		}
		// An empty slot hides at once unless it is in the expired grace period.
		if (this.currentEntry().isEmpty() && !this.expired) {
			this.setVisible(false);
		}
		if (this.simple) {
			this.drawCompact();
		}
		else {
			try {
				this.drawActive();
			}
			catch (Exception ex) {
				AppController2.logException(ex);
			}
		}
	}

	@Override
	public void dispose() {
	}
	
	public void setShowBar(final boolean showBar) {
		this.showBar = showBar;
	}
	
	/**
	 * Decodes owner, name and a list of type keys, where the last key is the return type, then
	 * finds a method matching name, return type and every parameter type exactly. Declared methods
	 * on the whole superclass chain are tried first; only then is the chain walked again checking
	 * each level's interfaces recursively. The result is cached in resolved; no match throws a
	 * RuntimeException spelling out the signature.
	 */
	private static Method resolveMethod(final long n) {
		final int decodeString = decodeString(n);
		final Object o = CooldownHud.resolved[decodeString];
		Method field;
		if (o instanceof String) {
			final String s = CooldownHud.decoded[decodeString];
			final int index = s.indexOf(8);
			Class resolveClass = resolveClass(Long.parseLong(s.substring(0, index), 36));
			final int n2 = index + 1;
			final int index2 = s.indexOf(8, n2);
			final String substring = s.substring(n2, index2);
			int index3 = -1;
			int n3 = index2;
			// Counts entries after the name by hopping from one code-8 separator to the next.
			do {
				++index3;
				++n3;
			} while ((n3 = s.indexOf(8, n3)) > -1);
			// the last descriptor entry is the return type, the others are parameter types
			final Class[] array = new Class[index3 - 1];
			Class resolveClass2 = null;
			int n4 = index2 + 1;
			// Each iteration overwrites resolveClass2, so after the loop it holds the final entry,
			// used as the return type.
			for (int i = 0; i < index3; ++i) {
				final int index4 = s.indexOf(8, n4);
				resolveClass2 = (Class)resolveClass(Long.parseLong(s.substring(n4, index4), 36));
				if (i < array.length) {
					array[i] = resolveClass2;
				}
				n4 = index4 + 1;
			}
			Class superclass = resolveClass;
			while (true) {
				field = findDeclaredMethod(superclass, substring, resolveClass2, array.length, array);
				if (field != null) {
					CooldownHud.resolved[decodeString] = field;
					return field;
				}
				if (superclass.getName().equals("java.lang.Object")) {
					break;
				}
				superclass = superclass.getSuperclass();
				if (superclass != null) {
					continue;
				}
				resolveClass(212266605774714L);
				break;
			}
			// Second pass over the same chain, this time only through interfaces, so a class
			// method always wins over an interface method of the same signature.
			Class superclass2 = resolveClass;
			while (true) {
				final Class[] interfaces;
				if ((interfaces = superclass2.getInterfaces()) != null) {
					for (int j = 0; j < interfaces.length; ++j) {
						final Method inInterfaces = findMethodInHierarchy(interfaces[j], substring, resolveClass2, array.length, array);
						if (inInterfaces != null) {
							field = inInterfaces;
							CooldownHud.resolved[decodeString] = field;
							return field;
						}
					}
				}
				if (superclass2.getName().equals("java.lang.Object")) {
					break;
				}
				superclass2 = superclass2.getSuperclass();
				if (superclass2 != null) {
					continue;
				}
				superclass2 = resolveClass(212266605774714L);
			}
			{
				final StringBuffer sb = new StringBuffer();
				sb.append("NoSuchMethodException in ").append(resolveClass.getName()).append(' ').append(resolveClass2.getName()).append(' ').append(substring).append('(');
				for (int k = 0; k < array.length; ++k) {
					sb.append(array[k].getName());
					if (k + 1 < array.length) {
						sb.append(", ");
					}
				}
				sb.append(')');
				throw new RuntimeException(sb.toString());
			}
		}
		else {
			field = (Method)o;
		}
		return field;
	}

	@Override
	public double getHeight() {
		return this.renderer.getHeight();
	}
	
	/**
	 * Linear scan of the class's own fields only; inherited ones are found by the callers' walks.
	 */
	private static Field findDeclaredField(final Class clazz, final String s, final Class clazz2) {
		final Field[] declaredFields = clazz.getDeclaredFields();
		for (int n = 0; n < declaredFields.length; ++n) {
			final Field field = declaredFields[n];
			if (field.getName().equals(s) && field.getType() == clazz2) {
				return field;
			}
		}
		return null;
	}

	// Decodes the masked descriptor stored in the slot given by the top bits of n and caches the result
	private static int decodeString(final long n) {
		// Bits 46 and up choose the table slot; the same slot index is returned for resolved and
		// decoded lookups.
		int n2 = (int)(n >>> 46);
		if (CooldownHud.decoded[n2] != null) {
			return n2;
		}
		final Object o = CooldownHud.resolved[n2];
		// A slot already resolved to a Class, Field or Method needs no text, so nothing is
		// decoded.
		if (!(o instanceof String)) {
			return n2;
		}
		final String s = (String)o;
		// The 6 bits at 42 to 47 select an offset from the table below; values 0 to 62 each have a
		// case and 63 falls to default.
		final int n3 = (int)(n >>> 42 & 0x3FL);
		int shift = 0;
		switch (n3) {
			case 0: {
				shift = 43;
				break;
			}
			case 1: {
				shift = 58;
				break;
			}
			case 2: {
				shift = 21;
				break;
			}
			case 3: {
				shift = 54;
				break;
			}
			case 4: {
				shift = 9;
				break;
			}
			case 5: {
				shift = 47;
				break;
			}
			case 6: {
				shift = 56;
				break;
			}
			case 7: {
				shift = 0;
				break;
			}
			case 8: {
				shift = 26;
				break;
			}
			case 9: {
				shift = 53;
				break;
			}
			case 10: {
				shift = 2;
				break;
			}
			case 11: {
				shift = 15;
				break;
			}
			case 12: {
				shift = 27;
				break;
			}
			case 13: {
				shift = 44;
				break;
			}
			case 14: {
				shift = 42;
				break;
			}
			case 15: {
				shift = 36;
				break;
			}
			case 16: {
				shift = 30;
				break;
			}
			case 17: {
				shift = 20;
				break;
			}
			case 18: {
				shift = 5;
				break;
			}
			case 19: {
				shift = 46;
				break;
			}
			case 20: {
				shift = 55;
				break;
			}
			case 21: {
				shift = 8;
				break;
			}
			case 22: {
				shift = 48;
				break;
			}
			case 23: {
				shift = 34;
				break;
			}
			case 24: {
				shift = 57;
				break;
			}
			case 25: {
				shift = 6;
				break;
			}
			case 26: {
				shift = 39;
				break;
			}
			case 27: {
				shift = 3;
				break;
			}
			case 28: {
				shift = 31;
				break;
			}
			case 29: {
				shift = 1;
				break;
			}
			case 30: {
				shift = 23;
				break;
			}
			case 31: {
				shift = 10;
				break;
			}
			case 32: {
				shift = 52;
				break;
			}
			case 33: {
				shift = 22;
				break;
			}
			case 34: {
				shift = 19;
				break;
			}
			case 35: {
				shift = 18;
				break;
			}
			case 36: {
				shift = 37;
				break;
			}
			case 37: {
				shift = 63;
				break;
			}
			case 38: {
				shift = 49;
				break;
			}
			case 39: {
				shift = 7;
				break;
			}
			case 40: {
				shift = 51;
				break;
			}
			case 41: {
				shift = 40;
				break;
			}
			case 42: {
				shift = 59;
				break;
			}
			case 43: {
				shift = 24;
				break;
			}
			case 44: {
				shift = 28;
				break;
			}
			case 45: {
				shift = 4;
				break;
			}
			case 46: {
				shift = 29;
				break;
			}
			case 47: {
				shift = 50;
				break;
			}
			case 48: {
				shift = 35;
				break;
			}
			case 49: {
				shift = 41;
				break;
			}
			case 50: {
				shift = 32;
				break;
			}
			case 51: {
				shift = 13;
				break;
			}
			case 52: {
				shift = 16;
				break;
			}
			case 53: {
				shift = 60;
				break;
			}
			case 54: {
				shift = 14;
				break;
			}
			case 55: {
				shift = 11;
				break;
			}
			case 56: {
				shift = 33;
				break;
			}
			case 57: {
				shift = 61;
				break;
			}
			case 58: {
				shift = 38;
				break;
			}
			case 59: {
				shift = 17;
				break;
			}
			case 60: {
				shift = 45;
				break;
			}
			case 61: {
				shift = 25;
				break;
			}
			case 62: {
				shift = 12;
				break;
			}
			default: {
				shift = 62;
				break;
			}
		}
		final int n4 = shift;
		final int[] array = new int[6];
		for (int i = 0; i < 6; ++i) {
			// Six 7-bit groups from bit 35 down to bit 0 become key values, each minus the offset
			// and wrapped into 0 to 127. Example: group value 10 with offset 43 gives -33, plus
			// 128 is 95.
			int n5 = (int)(n >>> 7 * (5 - i) & 0x7FL) - n4;
			if (n5 < 0) {
				n5 += 128;
			}
			array[i] = n5;
		}
		final char[] charArray = s.toCharArray();
		for (int j = 0; j < charArray.length; ++j) {
			final int n6 = array[j % array.length];
			// A key value of 0 stops decoding, leaving all later characters unchanged.
			if (n6 == 0) {
				break;
			}
			final char[] array2 = charArray;
			final int n7 = j;
			// Characters are XORed with the six key values in turn, so character 6 reuses the
			// first key value.
			array2[n7] ^= (char)n6;
		}
		CooldownHud.decoded[n2] = new String(charArray);
		return n2;
	}
	
	/**
	 * First call through a site: builds the real handle from the key carried as the last argument,
	 * installs it as the site's target so later calls skip this step, then runs it once now with
	 * the collected arguments.
	 */
	private static Object invokeBootstrap(final MethodHandles.Lookup lookup, final MutableCallSite mutableCallSite, final String s, final MethodType methodType, final Object[] array) {
		try {
			final MethodHandle buildHandle = buildHandle(lookup, mutableCallSite, s, methodType, (long)array[array.length - 1]);
			// explicitCastArguments adapts the built handle to the site's exact type, which a
			// MutableCallSite target must match.
			mutableCallSite.setTarget(MethodHandles.explicitCastArguments(buildHandle, methodType));
			return buildHandle.asSpreader(Object[].class, array.length).invoke(array);
		}
		catch (Throwable t) {
			throw rethrow(t);
		}
	}

	/**
	 * The first character of s picks the access kind: four marker characters give instance or
	 * static field getters and setters, 'Z' a virtual call, the pound sign a static call, and
	 * anything else a special call with the declaring class as caller. Any lookup failure becomes
	 * a RuntimeException naming the exception, the member found and its message.
	 */
	private static MethodHandle buildHandle(final MethodHandles.Lookup lookup, final MutableCallSite mutableCallSite, final String s, final MethodType methodType, final long n) {
		final char char1 = s.charAt(0);
		Field field = null;
		Method method = null;
		try {
			MethodHandle methodHandle;
			if (char1 == '\u00dd' || char1 == 'r' || char1 == 'o' || char1 == '\u00e5') {
				field = resolveField(n);
				final Class<?> declaringClass = field.getDeclaringClass();
				final String name = field.getName();
				final Class<?> type = field.getType();
				if (char1 == '\u00dd') {
					methodHandle = lookup.findGetter(declaringClass, name, type);
				}
				else if (char1 == 'r') {
					methodHandle = lookup.findSetter(declaringClass, name, type);
				}
				else if (char1 == 'o') {
					methodHandle = lookup.findStaticGetter(declaringClass, name, type);
				}
				else {
					methodHandle = lookup.findStaticSetter(declaringClass, name, type);
				}
			}
			else {
				method = resolveMethod(n);
				final Class<?> declaringClass = method.getDeclaringClass();
				final String name = method.getName();
				final MethodType methodType2 = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
				if (char1 == 'Z') {
					methodHandle = lookup.findVirtual(declaringClass, name, methodType2);
				}
				else if (char1 == '\u00a3') {
					methodHandle = lookup.findStatic(declaringClass, name, methodType2);
				}
				else {
					methodHandle = lookup.findSpecial(declaringClass, name, methodType2, declaringClass);
				}
			}
			// The site passes the key as its last argument; dropping a long at that position makes
			// the handle accept and ignore it.
			return MethodHandles.dropArguments(methodHandle, methodType.parameterCount() - 1, long.class);
		}
		catch (Exception ex) {
			final StringBuilder sb = new StringBuilder();
			sb.append(ex.getClass().getName()).append(" : ").append((field != null) ? field.toString() : ((method != null) ? method.toString() : " null ")).append(" : ").append(ex.toString());
			throw new RuntimeException(sb.toString());
		}
	}

	/**
	 * Needs the same name, identical return type, the same parameter count n and each parameter
	 * type identical in order; overloads differing in any of these are skipped.
	 */
	private static Method findDeclaredMethod(final Class clazz, final String name, final Class type, final int n, final Class[] array) {
		for (final Method method : clazz.getDeclaredMethods()) {
			if (method.getName().equals(name) && method.getReturnType() == type) {
				final Class[] parameterTypes = method.getParameterTypes();
				if (parameterTypes.length != n) {
					continue;
				}
				boolean b = true;
				for (int j = 0; j < n; ++j) {
					if (parameterTypes[j] != array[j]) {
						b = false;
						break;
					}
				}
				if (b) {
					return method;
				}
			}
		}
		return null;
	}
	
	/**
	 * Creates a mutable site whose first target collects all call arguments into an array and
	 * forwards them with lookup, site, name and type already bound. That first call can relink the
	 * site, so the bootstrap work happens once per site.
	 */
	private static CallSite bootstrapCallSite(final MethodHandles.Lookup lookup, final String s, final MethodType methodType) {
		final MutableCallSite mutableCallSite = new MutableCallSite(methodType);
		try {
			mutableCallSite.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(bootstrapHandle1().asCollector(Object[].class, methodType.parameterCount()), 0, new Object[] { lookup, mutableCallSite, s, methodType }), methodType));
			return mutableCallSite;
		}
		catch (Exception ex) {
			// The cause is kept; the message holds the name and requested type.
			throw new RuntimeException("" + " : " + s + " : " + methodType.toString(), ex);
		}
	}

	@Override
	public void handleEvent(final DynamicLinker10 event) {
	}

	/**
	 * Returns the percentage of durability left rounded up, or -1 when there is no item or its
	 * kind reports empty.
	 */
	private int percentLeft() {
		if (this.currentEntry() != null && !this.currentEntry().isEmpty()) {
			if (this.currentEntry().getKind().isEmpty()) {
				return -1;
			}
			final float g = this.currentEntry().getKind().getMaxDamage();
			final float n = g - this.currentEntry().getDamage();
			// A fully used item reports 1 rather than 0, so it still draws a sliver of bar.
			// Example: max 250, damage 250 gives 1.
			if (n == 0.0f) {
				return 1;
			}
			// Damage above the maximum reports 100.
			if (n < 0.0f) {
				return 100;
			}
			// Example: max 250, damage 200 leaves 50; 50 / 250 * 100 = 20.
			return (int)Math.ceil(n / g * 100.0f);
		}
		else {
			return -1;
		}
	}
	
	/**
	 * Every call re-reads the slot when not cached, so the several calls per frame can see
	 * different items if the slot changes mid-frame.
	 */
	public ObjectHandle currentEntry() {
		if (this.cached) {
			return this.cachedEntry;
		}
		return this.lookupEntry();
	}

	public ObjectHandle lookupEntry() {
		return PlayerState.getSettings().getSlots().getSlot(this.slot).getItem();
	}

	public InventoryHandle lookupSlot() {
		return PlayerState.getSettings().getSlots().getSlot(this.slot);
	}

	@Override
	public double getWidth() {
		return this.renderer.getButtonSize();
	}

	@Override
	public void update() {
		this.render();
	}
	
	public void setCached(final boolean cached) {
		this.cached = cached;
	}

	/**
	 * Compact layout: a red block with two textures when expired, otherwise the icon and a
	 * 20-pixel bar under it scaled to the durability share.
	 */
	private void drawCompact() {
		if (this.expired) {
			RenderUtil.drawSolidRect((float)this.getStart() - 2.0f, (float)this.getY(), this.renderer.getHeight(), this.getWidth(), this.renderer.tint(new Color(250, 50, 57, 120)));
			TextureRenderer.drawTexture(this.renderer.tint(Palette2.ACCENT), (float)this.getStart() + 4.0f, (float)this.getY() + 3.0f, stringSite0(291, 332540945773527L), 0.45f);
			TextureRenderer.drawTexture(this.renderer.tint(Palette2.ACCENT), (float)(this.getStart() + 1.0), (float)this.getY() + 15.0f, stringSite1(292, 332540945773527L), 0.15f);
			return;
		}
		if (this.currentEntry().isEmpty()) {
			return;
		}
		// -1 from percentLeft becomes -0.01, which falls below 0.1 and draws the warning tint.
		final float n = this.percentLeft() / 100.0f;
		if (n < 0.1f) {
			// Alpha grows as the share falls: at 0.05 it is 30 + 30 * 0.5 = 45, at 0 it reaches
			// 60.
			final Color b = this.renderer.tint(new Color(250, 50, 57, (int)(30.0f + 30.0f * ((0.1f - n) / 0.1f))));
			final double width = this.getWidth();
			RenderUtil.drawSolidRect(this.getStart() - 2.0, this.getY(), this.renderer.getHeight(), width, b);
		}
		SpriteCache.renderEntry(this.currentEntry(), (float)(this.getStart() + 3.0), (float)this.getY(), 16, 16, this.renderer.getIconAlpha());
		RenderUtil.drawDefaultShadowRect(this.getStart() + 1.0, this.getY() + 17.0, 20.0, 1.5, this.renderer.tint(new Color(0, 0, 0, 153)), false, 1.0f, 1.0f);
		// Filled length is 20 times the share, so 0.5 fills 10 pixels; the colour comes from the
		// same share.
		RenderUtil.drawRoundedRectShadowed(this.getStart() + 1.0, this.getY() + 17.0, 20.0f * n, 1.5, this.renderer.tint(RenderUtil.fractionColor(n, true)), true, 1.0f, 1.0f, 4.0f, this.renderer.tint(new Color(0, 0, 0, 75)));
		if (!this.showBar) {
			final Color withAlpha = ColorUtils.withAlpha(Color.WHITE, 51);
			RenderUtil.drawHorizontalLine(this.getStart() + 7.0, this.getY() + 23.0, 8.0, 2.0f, withAlpha);
		}
	}
	
	/**
	 * Full layout: icon, divider line, numeric percentage with a suffix from a linked call site,
	 * and a bar beside the text. Expired shows textures, the divider in accent colour and a fixed
	 * linked label instead.
	 */
	private void drawActive() {
		final FontRenderer2 mh = AppController2.instance.getPhysicsEngine().getFont(0.85, true);
		if (this.expired) {
			RenderUtil.drawSolidRect((float)this.getStart() - 2.0f, (float)this.getY(), this.renderer.getHeight(), this.getWidth(), this.renderer.tint(new Color(250, 50, 57, 120)));
			TextureRenderer.drawTexture(this.renderer.tint(Palette2.ACCENT), (float)this.getStart() + 2.0f, (float)this.getY() + 3.0f, stringSite2(293, 332540945773527L), 0.45f);
			TextureRenderer.drawTexture(this.renderer.tint(Palette2.ACCENT), (float)this.getStart() + 23.0f, (float)this.getY() + 11.0f, stringSite3(294, 332540945773527L), 0.2f);
			RenderUtil.drawVerticalLine(this.getStart() + 20.0, this.getY() + 4.0, 12.0, 2.0f, this.renderer.tint(Palette2.ACCENT));
			mh.drawString(stringSite4(295, 332540945773527L), this.getStart() + 26.0, this.getY() + 5.0, this.renderer.getTextColor());
			return;
		}
		if (this.currentEntry().isEmpty()) {
			return;
		}
		final float n = this.percentLeft() / 100.0f;
		if (n < 0.1f) {
			final Color b = this.renderer.tint(new Color(250, 50, 57, (int)(30.0f + 30.0f * ((0.1f - n) / 0.1f))));
			RenderUtil.drawSolidRect(this.getStart() - 2.0, this.getY(), this.renderer.getHeight(), this.getWidth(), b);
		}
		final Color withAlpha = ColorUtils.withAlpha(Color.WHITE, 51);
		RenderUtil.drawVerticalLine(this.getStart() + 20.0, this.getY() + 4.0, 12.0, 2.0f, this.renderer.tint(withAlpha));
		SpriteCache.renderEntry(this.currentEntry(), (float)(this.getStart() + 2.0), (float)(this.getY() + 2.0), 16, 16, this.renderer.getIconAlpha());
		// Items whose kind reports empty draw only the icon and divider, no number or bar.
		if (this.percentLeft() == -1) {
			return;
		}
		final String string = String.valueOf(this.percentLeft());
		mh.drawString(string + stringSite5(296, 332540945773527L), this.getStart() + 26.0, this.getY() + 5.0, this.renderer.getTextColor());
		RenderUtil.drawDefaultShadowRect(this.getStart() + 26.0, this.getY() + 13.0, 20.0, 1.5, this.renderer.tint(new Color(0, 0, 0, 153)), false, 1.0f, 1.0f);
		RenderUtil.drawRoundedRectShadowed(this.getStart() + 26.0, this.getY() + 13.0, 20.0f * n, 1.5, this.renderer.tint(RenderUtil.fractionColor(n, true)), true, 1.0f, 1.0f, 4.0f, this.renderer.tint(new Color(0, 0, 0, 75)));
	}
	
	/**
	 * The unchecked cast to T is erased, so the throwable leaves unwrapped even when checked; the
	 * RuntimeException return type lets callers write throw.
	 */
	private static <T extends Throwable> RuntimeException rethrow(final Throwable t) throws T {
		throw (T)t;
	}

	/**
	 * Links cell 0 on first use by running the shared bootstrap with a (int, long) to String type,
	 * then calls its target with both arguments each time. A LinkageError during linking is
	 * stored, so every later call rethrows that same error.
	 */
	private static String stringSite0(final int n, final long n2) {
		LinkCell cell = app.linkage.CooldownHud.LinkCell.cells.get(0);
		if (cell == null) {
			try {
				cell = app.linkage.CooldownHud.LinkCell.keep(0, app.linkage.CooldownHud.LinkCell.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringSiteType()), null);
			} catch (LinkageError ex) {
				cell = app.linkage.CooldownHud.LinkCell.keep(0, null, ex);
			}
		}
		try {
			return (String)((CallSite)cell.get()).getTarget().invokeExact(n, n2);
		} catch (Throwable t) {
			throw app.linkage.CooldownHud.LinkCell.pass(t);
		}
	}

	/**
	 * Caches in cell 1 a static method handle of bootstrapType0's shape; a reflective failure is
	 * mapped to a LinkageError and kept so it recurs on each call.
	 */
	private static MethodHandle bootstrapHandle0() {
		LinkCell cell = app.linkage.CooldownHud.LinkCell.cells.get(1);
		if (cell == null) {
			try {
				cell = app.linkage.CooldownHud.LinkCell.keep(1, MethodHandles.lookup().findStatic(app.linkage.CooldownHud.class, "", bootstrapType0()), null);
			} catch (ReflectiveOperationException ex) {
				cell = app.linkage.CooldownHud.LinkCell.keep(1, null, app.linkage.CooldownHud.LinkCell.failure(ex));
			} catch (LinkageError ex2) {
				cell = app.linkage.CooldownHud.LinkCell.keep(1, null, ex2);
			}
		}
		return (MethodHandle)cell.get();
	}

	private static MethodType bootstrapType0() {
		return MethodType.methodType(CallSite.class, new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class });
	}

	private static MethodType stringSiteType() {
		return MethodType.methodType(String.class, new Class[] { int.class, long.class });
	}
	
	/**
	 * Same as stringSite0 but on cell 2, so each call site links and fails independently.
	 */
	private static String stringSite1(final int n, final long n2) {
		LinkCell cell = app.linkage.CooldownHud.LinkCell.cells.get(2);
		if (cell == null) {
			try {
				cell = app.linkage.CooldownHud.LinkCell.keep(2, app.linkage.CooldownHud.LinkCell.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringSiteType()), null);
			} catch (LinkageError ex) {
				cell = app.linkage.CooldownHud.LinkCell.keep(2, null, ex);
			}
		}
		try {
			return (String)((CallSite)cell.get()).getTarget().invokeExact(n, n2);
		} catch (Throwable t) {
			throw app.linkage.CooldownHud.LinkCell.pass(t);
		}
	}
	
	/**
	 * Caches in cell 3 the handle that bootstrapCallSite makes each site's first target; its type
	 * matches invokeBootstrap's parameter list.
	 */
	private static MethodHandle bootstrapHandle1() {
		LinkCell cell = app.linkage.CooldownHud.LinkCell.cells.get(3);
		if (cell == null) {
			try {
				cell = app.linkage.CooldownHud.LinkCell.keep(3, MethodHandles.lookup().findStatic(app.linkage.CooldownHud.class, "", bootstrapType1()), null);
			} catch (ReflectiveOperationException ex) {
				cell = app.linkage.CooldownHud.LinkCell.keep(3, null, app.linkage.CooldownHud.LinkCell.failure(ex));
			} catch (LinkageError ex2) {
				cell = app.linkage.CooldownHud.LinkCell.keep(3, null, ex2);
			}
		}
		return (MethodHandle)cell.get();
	}

	private static MethodType bootstrapType1() {
		return MethodType.methodType(Object.class, new Class[] { MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class });
	}

	/**
	 * Holds one lazily linked value or the LinkageError raised while linking it, in a shared array
	 * of eight cells indexed per use.
	 */
	private static final class LinkCell {
		static final AtomicReferenceArray<LinkCell> cells = new AtomicReferenceArray<>(8);
		final Object value;
		final LinkageError error;

		LinkCell(final Object value, final LinkageError error) {
			this.value = value;
			this.error = error;
		}

		/**
		 * compareAndSet keeps whichever cell was stored first; a thread that loses the race
		 * returns the winner's cell.
		 */
		static LinkCell keep(final int index, final Object value, final LinkageError ex) {
			CooldownHud.LinkCell.cells.compareAndSet(index, null, new CooldownHud.LinkCell(value, ex));
			return CooldownHud.LinkCell.cells.get(index);
		}

		/**
		 * Rethrows the stored error on every access, so a failed link never retries.
		 */
		Object get() {
			if (this.error != null) {
				throw this.error;
			}
			return this.value;
		}

		/**
		 * Runs a bootstrap handle and accepts only a CallSite whose target type equals the type in
		 * the third argument; Errors pass through and anything else is wrapped in
		 * BootstrapMethodError.
		 */
		static Object site(final MethodHandle methodHandle, final Object... array) {
			try {
				final Object invokeWithArguments = methodHandle.invokeWithArguments(array);
				if (!(invokeWithArguments instanceof CallSite)) {
					throw new ClassCastException();
				}
				if (!((CallSite)invokeWithArguments).getTarget().type().equals((MethodType)array[2])) {
					throw new WrongMethodTypeException();
				}
				return invokeWithArguments;
			}
			catch (Error error) {
				throw error;
			}
			catch (Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}

		/**
		 * Requires a handle taking a Lookup first and at least two parameters, runs it, and passes
		 * the result through an identity handle of the class in the third argument.
		 */
		static Object constant(final MethodHandle methodHandle, final Object... array) {
			try {
				if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}
				return MethodHandles.identity((Class)array[2]).invoke(methodHandle.invokeWithArguments(array));
			}
			catch (Error error) {
				throw error;
			}
			catch (Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}

		/**
		 * Maps reflective exceptions to matching LinkageErrors, with later checks taking
		 * precedence; a LinkageError cause is returned as is, otherwise the cause or the exception
		 * itself is attached.
		 */
		static LinkageError failure(final ReflectiveOperationException ex) {
			if (ex.getCause() instanceof LinkageError) {
				return (LinkageError)ex.getCause();
			}
			LinkageError ex2 = new IncompatibleClassChangeError(ex.getMessage());
			if (ex instanceof IllegalAccessException) {
				ex2 = new IllegalAccessError(ex.getMessage());
			}
			if (ex instanceof NoSuchMethodException) {
				ex2 = new NoSuchMethodError(ex.getMessage());
			}
			if (ex instanceof NoSuchFieldException) {
				ex2 = new NoSuchFieldError(ex.getMessage());
			}
			ex2.initCause((ex.getCause() == null) ? ex : ex.getCause());
			return ex2;
		}

		/**
		 * Same unchecked rethrow as rethrow, so invokeExact's Throwable reaches callers unwrapped.
		 */
		static <T extends Throwable> RuntimeException pass(final Throwable t) throws T {
			throw (T)t;
		}
	}
	
	/**
	 * Same lazy link and call as stringSite0, using cell 4.
	 */
	private static String stringSite2(final int n, final long n2) {
		LinkCell cell = app.linkage.CooldownHud.LinkCell.cells.get(4);
		if (cell == null) {
			try {
				cell = app.linkage.CooldownHud.LinkCell.keep(4, app.linkage.CooldownHud.LinkCell.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringSiteType()), null);
			} catch (LinkageError ex) {
				cell = app.linkage.CooldownHud.LinkCell.keep(4, null, ex);
			}
		}
		try {
			return (String)((CallSite)cell.get()).getTarget().invokeExact(n, n2);
		} catch (Throwable t) {
			throw app.linkage.CooldownHud.LinkCell.pass(t);
		}
	}

	/**
	 * Same lazy link and call as stringSite0, using cell 5.
	 */
	private static String stringSite3(final int n, final long n2) {
		LinkCell cell = app.linkage.CooldownHud.LinkCell.cells.get(5);
		if (cell == null) {
			try {
				cell = app.linkage.CooldownHud.LinkCell.keep(5, app.linkage.CooldownHud.LinkCell.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringSiteType()), null);
			} catch (LinkageError ex) {
				cell = app.linkage.CooldownHud.LinkCell.keep(5, null, ex);
			}
		}
		try {
			return (String)((CallSite)cell.get()).getTarget().invokeExact(n, n2);
		} catch (Throwable t) {
			throw app.linkage.CooldownHud.LinkCell.pass(t);
		}
	}

	/**
	 * Same lazy link and call as stringSite0, using cell 6.
	 */
	private static String stringSite4(final int n, final long n2) {
		LinkCell cell = app.linkage.CooldownHud.LinkCell.cells.get(6);
		if (cell == null) {
			try {
				cell = app.linkage.CooldownHud.LinkCell.keep(6, app.linkage.CooldownHud.LinkCell.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringSiteType()), null);
			} catch (LinkageError ex) {
				cell = app.linkage.CooldownHud.LinkCell.keep(6, null, ex);
			}
		}
		try {
			return (String)((CallSite)cell.get()).getTarget().invokeExact(n, n2);
		} catch (Throwable t) {
			throw app.linkage.CooldownHud.LinkCell.pass(t);
		}
	}

	/**
	 * Same lazy link and call as stringSite0, using cell 7.
	 */
	private static String stringSite5(final int n, final long n2) {
		LinkCell cell = app.linkage.CooldownHud.LinkCell.cells.get(7);
		if (cell == null) {
			try {
				cell = app.linkage.CooldownHud.LinkCell.keep(7, app.linkage.CooldownHud.LinkCell.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringSiteType()), null);
			} catch (LinkageError ex) {
				cell = app.linkage.CooldownHud.LinkCell.keep(7, null, ex);
			}
		}
		try {
			return (String)((CallSite)cell.get()).getTarget().invokeExact(n, n2);
		} catch (Throwable t) {
			throw app.linkage.CooldownHud.LinkCell.pass(t);
		}
	}

	static {
		// Tables must be filled before any decode or resolve call reads them.
		initTables();
	}
	
	/**
	 * Seeds each slot of resolved; slot 1 starts already resolved, so its text is never loaded by
	 * name.
	 */
	private static void initTables() {
		CooldownHud.resolved[0] = "";
		CooldownHud.resolved[1] = Integer.TYPE;
		CooldownHud.decoded[1] = "java/lang/Integer";
		CooldownHud.resolved[2] = "";
		CooldownHud.resolved[3] = "";
		CooldownHud.resolved[4] = "";
	}
	
}
