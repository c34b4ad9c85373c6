/*
 * Builds a closeable, scrollable options menu on a dark background, with content in this order: a
 * header row, one row for each game listener that supplies a component, four text buttons wired to
 * handlers, and a selector block. Button labels, tooltips and the selector title come from
 * decodeText helpers, and each helper lazily links a call site through a Linkage cell and invokes
 * its (int, long) to String target. The static part keeps two parallel five-slot tables. cache
 * holds packed text that resolveClass24, resolveMethod20 and resolveField21 replace with the
 * resolved Class, Method or Field, and strings holds the text decodeSlot unpacks. bootstrap
 * creates mutable call sites whose first target passes lookup, site, name, type and the collected
 * arguments to the handle from invokeHandle, the same shape as invokeLinked's parameters;
 * invokeLinked then resolves a handle through resolveHandle22 and rebinds the site.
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

public class OptionsPanel extends MenuItem{

	public OptionsPanel(){
		super(Strings.get(1358), 16, 16);
		setCloseable(true);

		GameHud h = AppController2.instance.getModules().getModule(GameHud.class);

		GridLayout2 gl = new GridLayout2(0.0, 1.0, 5000, 1, new Bounds2(0, 2, 2, 2));

		getContent().setLayout(gl);
		getContent().add(AppController2.instance.getUi().header.getComponent());

		// A listener whose isEnabled() yields null adds nothing. For any other listener,
		// isEnabled() is called a second time and that second result is what gets added as a row.
		for (ReflectiveNode lst : h.getListeners()) {
			if (lst.isEnabled() == null){
				continue;
			}
			getContent().add(lst.isEnabled());
		}

		// Each button takes its label from one index and its tooltip from the next index (1359 and
		// 1360 here), and every call passes the same long as its second argument.
		Panel2 center = buildButton(decodeText0(1359, 340996069086849L));
		center.setTooltip(decodeText1(1360, 340996069086849L));
		center.setHandler(new EntityRefresher(this));

		Panel2 reset = buildButton(decodeText2(1361, 340996069086849L));
		reset.setTooltip(decodeText3(1362, 340996069086849L));
		reset.setHandler(new ResetHandler2(this));

		Panel2 recalc = buildButton(decodeText4(1363, 340996069086849L));
		recalc.setTooltip(decodeText5(1364, 340996069086849L));
		recalc.setHandler(new LayoutHandler(this, h));

		Panel2 bindings = buildButton(decodeText6(1365, 340996069086849L));
		bindings.setTooltip(decodeText7(1366, 340996069086849L));
		bindings.setHandler(new ToggleBinding(this, h));

		GameHud hhh = AppController2.instance.getModules().getModule(GameHud.class);
		EventSource src = new EventSource(hhh);
		src.setTitle(decodeText8(1367, 340996069086849L));
		src.getSelector().setWeight(0.5);
		src.setPadding(10.0);
		src.setHeight(96.0);
		// The selector's options are emptied right after construction, so the block starts with no
		// choices until SelectListener or other code fills them.
		src.getOptions().clear();
		src.getSelector().addListener(new SelectListener(this, src));

		// The order of these add calls is the order the rows appear under the header and the
		// listener rows.
		getContent().add(center);
		getContent().add(reset);
		getContent().add(recalc);
		getContent().add(bindings);
		getContent().add(src);

		setScrollable(true);
		getContent().setBackground(new Color(45, 45, 45, 255));
	}

	/**
	 * Produces a uniform 80-high button with padding 10, half scale and 0.75 text scale, on a grey
	 * background with alpha 32 of 255. Its layout must be a GridLayout2, or the margin cast throws
	 * ClassCastException.
	 */
	private Panel2 buildButton(String text){
		final int height = 80;
		Panel2 btn = new Panel2(text, true);
		btn.getLabel().setSlot(SlotIndex.NONE);
		btn.setScale(0.5);
		btn.setFont(font);
		btn.getLabel().setTextScale(0.75);
		((GridLayout2)btn.getLayout()).getMargins().right = 2;
		btn.setPadding(10.0);
		btn.setHeight(height);
		btn.setBackground(new Color(128, 128, 128, 32));
		return btn;
	}
	
	/**
	 * cache is indexed by the slot taken from a key. An entry starts as packed text, or as an
	 * already-resolved Class such as Integer.TYPE, and is overwritten with the resolved Class,
	 * Method or Field on first use.
	 */
	private final static Object[] cache = new Object[5];
	/**
	 * strings runs parallel to cache and holds the decoded text of each slot. A non-null entry
	 * tells decodeSlot that the slot is done.
	 */
	private final static String[] strings = new String[5];
	
	static {
		OptionsPanel.initTables();
	}
	
	private static void initTables() {
		cache[0] = "\f##";
		// Slot 1 is preset as a resolved Class with its text already filled in, so decodeSlot
		// returns at once and resolveClass24 returns the Class without a lookup.
		cache[1] = Integer.TYPE;
		strings[1] = "java/lang/Integer";
		cache[2] = "";
		cache[3] = "";
		cache[4] = "";
	}
	
	// Decodes the packed text of the slot named by the key once and caches it in strings.
	private static int decodeSlot(final long enc) {
		// The top 18 bits give the slot, and it must be below 5 or the table access throws. Bits
		// 42 to 47 choose the key offset below; the selector value 63 has no case and keeps the
		// default of 15.
		final int slot = (int)(enc >>> 46);
		if (OptionsPanel.strings[slot] != null) return slot;
		final Object cv = OptionsPanel.cache[slot];
		// A slot already replaced by a Class, Method or Field has no text to decode, so it is
		// returned unchanged.
		if (!(cv instanceof String)) return slot;
		int base = 15;
		switch ((int)(enc >>> 42 & 63L)) {
			case 0: base = 31; break;
			case 1: base = 34; break;
			case 2: base = 11; break;
			case 3: base = 19; break;
			case 4: base = 61; break;
			case 5: base = 45; break;
			case 6: base = 28; break;
			case 7: base = 1; break;
			case 8: base = 24; break;
			case 9: base = 60; break;
			case 10: base = 43; break;
			case 11: base = 63; break;
			case 12: base = 12; break;
			case 13: base = 6; break;
			case 14: base = 62; break;
			case 15: base = 41; break;
			case 16: base = 33; break;
			case 17: base = 25; break;
			case 18: base = 10; break;
			case 19: base = 48; break;
			case 20: base = 16; break;
			case 21: base = 14; break;
			case 22: base = 8; break;
			case 23: base = 51; break;
			case 24: base = 7; break;
			case 25: base = 50; break;
			case 26: base = 27; break;
			case 27: base = 57; break;
			case 28: base = 22; break;
			case 29: base = 3; break;
			case 30: base = 21; break;
			case 31: base = 46; break;
			case 32: base = 20; break;
			case 33: base = 38; break;
			case 34: base = 58; break;
			case 35: base = 13; break;
			case 36: base = 4; break;
			case 37: base = 5; break;
			case 38: base = 42; break;
			case 39: base = 30; break;
			case 40: base = 37; break;
			case 41: base = 32; break;
			case 42: base = 0; break;
			case 43: base = 35; break;
			case 44: base = 9; break;
			case 45: base = 29; break;
			case 46: base = 55; break;
			case 47: base = 23; break;
			case 48: base = 54; break;
			case 49: base = 49; break;
			case 50: base = 36; break;
			case 51: base = 52; break;
			case 52: base = 39; break;
			case 53: base = 2; break;
			case 54: base = 44; break;
			case 55: base = 40; break;
			case 56: base = 59; break;
			case 57: base = 18; break;
			case 58: base = 47; break;
			case 59: base = 56; break;
			case 60: base = 53; break;
			case 61: base = 17; break;
			case 62: base = 26; break;
		}
		final int offset = base;
		final int[] kn = new int[6];
		// Six 7-bit groups are taken from bits 35 down to 0, and the offset is subtracted modulo
		// 128. For example, a group value of 5 with an offset of 31 gives -26, which wraps to 102.
		for (int i = 0; i < kn.length; i++) {
			int b = (int)(enc >>> 7 * (5 - i) & 127L) - offset;
			if (b < 0) b += 128;
			kn[i] = b;
		}
		final char[] ca = ((String)cv).toCharArray();
		for (int i = 0; i < ca.length; i++) {
			// The six key values repeat over the text. A zero key value ends decoding, so that
			// character and all later ones keep their packed form.
			final int k = kn[i % kn.length];
			if (k == 0) break;
			ca[i] ^= k;
		}
		OptionsPanel.strings[slot] = new String(ca);
		return slot;
	}
	
	/**
	 * Returns the first declared method, in reflection order, whose name, return type and every
	 * parameter type match exactly by identity. Inherited members are not searched, and the result
	 * is null when nothing matches.
	 */
	private static Method findDeclaredMethod(final Class c, final String name, final Class rtype, final int nparams, final Class[] params) {
		Method[] ms = c.getDeclaredMethods();
		label: for (Method m : ms) {
			if (!m.getName().equals(name) || m.getReturnType() != rtype) continue;
			final Class[] mparams = m.getParameterTypes();
			if (mparams.length != nparams) continue;
			// The labelled continue moves on to the next candidate method as soon as one parameter
			// type differs.
			for (int i = 0; i < nparams; i++) if (mparams[i] != params[i]) continue label;
			return m;
		}
		return null;
	}
	
	/**
	 * Matches name and exact field type among the fields declared directly on c, and returns null
	 * when neither matches.
	 */
	private static Field findDeclaredField(final Class c, final String name, final Class type) {
		final Field[] fs = c.getDeclaredFields();
		for (final Field f : fs) if (f.getName().equals(name) && f.getType() == type) return f;
		return null;
	}
	
	/**
	 * Searches c itself, then depth-first through its superinterfaces. Superclasses are left to
	 * the caller.
	 */
	private static Method findInheritedMethod(final Class c, final String name, final Class rtype, final int nparams, final Class[] params) {
		Method m = findDeclaredMethod(c, name, rtype, nparams, params);
		if (m != null) return m;
		final Class[] is = c.getInterfaces();
		if (is != null) for (int i = 0; i < is.length; i++) if ((m = findInheritedMethod(is[i], name, rtype, nparams, params)) != null) return m;
		return null;
	}
	
	private static Field findInheritedField(final Class c, final String name, final Class type) {
		Field f = findDeclaredField(c, name, type);
		if (f != null) return f;
		final Class[] is = c.getInterfaces();
		if (is != null) {
			for (int i = 0; i < is.length; i++) if ((f = findInheritedField(is[i], name, type)) != null) return f;
		}
		return null;
	}
	
	/**
	 * On first use this replaces the slot's text with the Class named by the decoded text, so
	 * later calls return the cached Class. Any lookup failure becomes a RuntimeException that
	 * carries only the message text.
	 */
	private static Class resolveClass24(final long l) {
		Class c = null;
		final int slot = decodeSlot(l);
		final Object cv = OptionsPanel.cache[slot];
		try {
			if (cv instanceof String) {
				final String tbs = OptionsPanel.strings[slot];
				c = Class.forName(tbs);
				OptionsPanel.cache[slot] = c;
				return c;
			}
		}
		catch (Exception e) {
			throw new RuntimeException(e.toString());
		}
		return (Class)cv;
	}
	
	// Entries are '\b'-separated: owner class key, name, parameter type keys, return type key.
	private static Method resolveMethod20(final long l) {
		final int slot = decodeSlot(l);
		final Object cv = OptionsPanel.cache[slot];
		if (cv instanceof String) {
			final String tbs = OptionsPanel.strings[slot];
			// Keys are base-36 longs that are themselves packed slot keys fed back through
			// decodeSlot.
			int ec = tbs.indexOf('\b');
			final Class c = resolveClass24(Long.parseLong(tbs.substring(0, ec), 36));
			int sc = ec + 1;
			ec = tbs.indexOf('\b', sc);
			final String name = tbs.substring(sc, ec);
			int apc = -1;
			int sc2 = ec;
			// Each type key must end with '\b', including the last one. Counting separators after
			// the name's end then gives the number of type keys. For example, "K\bn\bP\bR\b" gives
			// apc 2, nparams 1, parameter P and return type R.
			do {
				++apc;
			} while ((sc2 = tbs.indexOf('\b', sc2 + 1)) > -1);
			final int nparams = apc - 1;
			final Class[] ptypes = new Class[nparams];
			Class rtype = null;
			sc = ec + 1;
			for (int i = 0; i < apc; i++) {
				ec = tbs.indexOf('\b', sc);
				// Every key is resolved into rtype, so after the loop rtype holds the final key,
				// the return type.
				rtype = resolveClass24(Long.parseLong(tbs.substring(sc, ec), 36));
				if (i < nparams) {
					ptypes[i] = rtype;
				}
				sc = ec + 1;
			}
			Method m;
			Class cc;
			// First pass: declared methods up the superclass chain, stopping at java.lang.Object.
			// If there is no superclass, the class under a fixed key stands in and the pass ends.
			for (cc = c; (m = findDeclaredMethod(cc, name, rtype, nparams, ptypes)) == null; ) {
				if (cc.getName().equals("java.lang.Object")) {
					break;
				}
				cc = cc.getSuperclass();
				if (cc == null) {
					cc = resolveClass24(259879281753221L);
					break;
				}
			}
			if (m != null) {
				// Caching the Method over the text means later calls take the else branch without
				// any search.
				OptionsPanel.cache[slot] = m;
				return m;
			}
			// Second pass, again from c: at each level of the superclass chain it searches that
			// class's interface trees. It ends only when it reaches a class named
			// java.lang.Object.
			cc = c;
			Class[] its;
			while (true) {
				if ((its = cc.getInterfaces()) != null) {
					for (int i = 0; i < its.length; i++) {
						if ((m = findInheritedMethod(its[i], name, rtype, nparams, ptypes)) != null) {
							OptionsPanel.cache[slot] = m;
							return m;
						}
					}
				}
				if (cc.getName().equals("java.lang.Object")) {
					break;
				}
				cc = cc.getSuperclass();
				if (cc == null) {
					cc = resolveClass24(259879281753221L);
				}
			}
			// When neither pass finds the method, the exception message gives the owner, the
			// return type, the name and the parameter list.
			final StringBuffer eb = new StringBuffer();
			eb.append("NoSuchMethodException in ").append(c.getName()).append(' ').append(rtype.getName()).append(' ').append(name).append('(');
			int i = 0;
			while (i < nparams) {
				eb.append(ptypes[i].getName());
				if (++i < nparams) {
					eb.append(", ");
				}
			}
			eb.append(')');
			throw new RuntimeException(eb.toString());
		}
		else {
			return (Method)cv;
		}
	}
	
	// Entries are '\b'-separated: owner class key, name, field type key.
	private static Field resolveField21(final long l) {
		final int slot = decodeSlot(l);
		final Object cv = OptionsPanel.cache[slot];
		if (cv instanceof String) {
			final String tbs = OptionsPanel.strings[slot];
			int ec = tbs.indexOf('\b');
			final Class c = resolveClass24(Long.parseLong(tbs.substring(0, ec), 36));
			int sc = ec + 1;
			ec = tbs.indexOf('\b', sc);
			final String name = tbs.substring(sc, ec);
			// Unlike method entries, the field type key runs to the end of the text and needs no
			// trailing separator.
			final Class type = resolveClass24(Long.parseLong(tbs.substring(ec + 1), 36));
			Field f;
			Class cc;
			// At each class level, declared fields are checked before that class's interface
			// trees, and only then does the search move to the superclass. Reaching
			// java.lang.Object without a match throws.
			for (cc = c; (f = findDeclaredField(cc, name, type)) == null; ) {
				final Class[] its = cc.getInterfaces();
				if (its != null) {
					for (int i = 0; i < its.length; i++) {
						if ((f = findInheritedField(its[i], name, type)) != null) {
							OptionsPanel.cache[slot] = f;
							return f;
						}
					}
				}
				if (cc.getName().equals("java.lang.Object")) {
					final StringBuffer eb = new StringBuffer();
					eb.append("NoSuchFieldException in ").append(c.getName()).append(' ').append(type.getName()).append(' ').append(name);
					throw new RuntimeException(eb.toString());
				}
				cc = cc.getSuperclass();
				if (cc == null) {
					cc = resolveClass24(259879281753221L);
				}
			}
			OptionsPanel.cache[slot] = f;
			return f;
		}
		else {
			return (Field)cv;
		}
	}
	
	/**
	 * Runs the first call of a linked site. The trailing argument is the member key, and the
	 * handle built from it ignores that key. The site is retargeted with casts to its own type so
	 * later calls skip resolution, and this call is completed by spreading all arguments into the
	 * new handle.
	 */
	private static Object invokeLinked(final MethodHandles.Lookup lookup, final MutableCallSite site, final String name, final MethodType type, final Object[] args) {
		try {
			final MethodHandle target = resolveHandle22(lookup, site, name, type, (long)args[args.length - 1]);
			site.setTarget(MethodHandles.explicitCastArguments(target, type));
			return target.asSpreader((Class<?>)Object[].class, args.length).invoke(args);
		}
		catch (Throwable e) {
			throw rethrow(e);
		}
	}
	
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(final Throwable e) throws T {
		throw (T) e;
	}
	
	/**
	 * The site's first target binds lookup, site, name and type in front, then collects all call
	 * arguments into an Object[] for the handle from invokeHandle. explicitCastArguments adapts
	 * that target to the site's declared type. A failure is wrapped with the name and type in its
	 * message.
	 */
	private static CallSite bootstrap(final MethodHandles.Lookup lookup, final String name, final MethodType type) {
		final MutableCallSite site = new MutableCallSite(type);
		try {
			site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(invokeHandle().asCollector(Object[].class, type.parameterCount()), 0, lookup, site, name, type), type));
			return site;
		}
		catch (Exception e) {
			throw new RuntimeException("" + " : " + name + " : " + type.toString(), e);
		}
	}
	
	// The first char of name selects the access kind; the trailing long argument is the member key.
	private static MethodHandle resolveHandle22(final MethodHandles.Lookup lookup, final MutableCallSite site, final String name, final MethodType type, final long l) {
		final char c = name.charAt(0);
		Method rm = null;
		Field rf = null;
		try {
			MethodHandle handle;
			if (c != 'j' && c != 'F' && c != 'X' && c != '\u00c1') {
				rm = resolveMethod20(l);
				final Class rt = rm.getDeclaringClass();
				final String mn = rm.getName();
				final MethodType mt = MethodType.methodType(rm.getReturnType(), rm.getParameterTypes());
				if (c == '\u00e3') {
					handle = lookup.findVirtual(rt, mn, mt);
				}
				else if (c == 't') {
					handle = lookup.findStatic(rt, mn, mt);
				}
				else {
					handle = lookup.findSpecial(rt, mn, mt, rt);
				}
			}
			else {
				rf = resolveField21(l);
				final Class rt = rf.getDeclaringClass();
				final String fn = rf.getName();
				final Class ft = rf.getType();
				if (c == 'j') {
					handle = lookup.findGetter(rt, fn, ft);
				}
				else if (c == 'F') {
					handle = lookup.findSetter(rt, fn, ft);
				}
				else if (c == 'X') {
					handle = lookup.findStaticGetter(rt, fn, ft);
				}
				else {
					handle = lookup.findStaticSetter(rt, fn, ft);
				}
			}
			// Adds an ignored long parameter at the last position, so the handle accepts the
			// trailing key the call site passes. For a site type of (Object, long), parameterCount
			// is 2 and the long is inserted at index 1.
			return MethodHandles.dropArguments(handle, type.parameterCount() - 1, long.class);
		}
		catch (Exception e) {
			final StringBuilder eb = new StringBuilder();
			// The message names the exception class, the resolved member if one was reached, and
			// the exception text.
			eb.append(e.getClass().getName()).append(" : ").append((rf != null) ? rf.toString() : ((rm != null) ? rm.toString() : " null ")).append(" : ").append(e.toString());
			throw new RuntimeException(eb.toString());
		}
	}
	
	/**
	 * Links the bootstrap handle once, in cell 1. A reflective failure becomes a stored
	 * LinkageError that get() rethrows on every later use.
	 */
	private static MethodHandle bootstrapHandle() {
		Linkage linked = Linkage.cells.get(1);
		if (linked == null) {
			try {
				linked = Linkage.keep(1, MethodHandles.lookup().findStatic(OptionsPanel.class, "", bootstrapType()), null);
			}
			catch (ReflectiveOperationException e) {
				linked = Linkage.keep(1, null, Linkage.failure(e));
			}
			catch (LinkageError e2) {
				linked = Linkage.keep(1, null, e2);
			}
		}
		return (MethodHandle)linked.get();
	}
	
	private static MethodType bootstrapType() {
		final Class[] parameterTypes = { MethodHandles.Lookup.class, String.class, MethodType.class };
		return MethodType.methodType(CallSite.class, (Class<?>[])parameterTypes);
	}
	
	/**
	 * Matches the (int, long) to String signature of the decodeText helpers, so the invokeExact
	 * calls in them type-check exactly.
	 */
	private static MethodType decodeType() {
		final Class[] parameterTypes = { Integer.TYPE, Long.TYPE };
		return MethodType.methodType(String.class, (Class<?>[])parameterTypes);
	}
	
	/**
	 * Its parameter and return types match invokeLinked, which bootstrap's collector relies on.
	 */
	private static MethodType invokeType() {
		final Class[] parameterTypes = { MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class };
		return MethodType.methodType(Object.class, (Class<?>[])parameterTypes);
	}
	
	/**
	 * Same one-time linking as bootstrapHandle, kept in cell 10.
	 */
	private static MethodHandle invokeHandle() {
		Linkage linked = Linkage.cells.get(10);
		if (linked == null) {
			try {
				linked = Linkage.keep(10, MethodHandles.lookup().findStatic(OptionsPanel.class, "", invokeType()), null);
			}
			catch (ReflectiveOperationException e) {
				linked = Linkage.keep(10, null, Linkage.failure(e));
			}
			catch (LinkageError e2) {
				linked = Linkage.keep(10, null, e2);
			}
		}
		return (MethodHandle)linked.get();
	}
	
	/**
	 * Cell 0 holds this helper's call site. Each decodeText helper owns a distinct cell (0 and 2
	 * to 9), so their sites never overwrite each other.
	 */
	private static String decodeText0(final int index, final long nonce) {
		Linkage linked = Linkage.cells.get(0);
		if (linked == null) {
			try {
				linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
			}
			catch (LinkageError e) {
				linked = Linkage.keep(0, null, e);
			}
		}
		try {
			// invokeExact needs the exact (int, long) String type, which Linkage.site has already
			// checked against decodeType.
			return (String)((CallSite)linked.get()).getTarget().invokeExact(index, nonce);
		}
		catch (Throwable e2) {
			// Any throwable from the target passes through unchanged instead of being wrapped.
			throw Linkage.<RuntimeException>pass(e2);
		}
	}
	
	private static String decodeText1(final int index, final long nonce) {
		Linkage linked = Linkage.cells.get(2);
		if (linked == null) {
			try {
				linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
			}
			catch (LinkageError e) {
				linked = Linkage.keep(2, null, e);
			}
		}
		try {
			return (String)((CallSite)linked.get()).getTarget().invokeExact(index, nonce);
		}
		catch (Throwable e2) {
			throw Linkage.<RuntimeException>pass(e2);
		}
	}
	
	private static String decodeText2(final int index, final long nonce) {
		Linkage linked = Linkage.cells.get(3);
		if (linked == null) {
			try {
				linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
			}
			catch (LinkageError e) {
				linked = Linkage.keep(3, null, e);
			}
		}
		try {
			return (String)((CallSite)linked.get()).getTarget().invokeExact(index, nonce);
		}
		catch (Throwable e2) {
			throw Linkage.<RuntimeException>pass(e2);
		}
	}
	
	private static String decodeText3(final int index, final long nonce) {
		Linkage linked = Linkage.cells.get(4);
		if (linked == null) {
			try {
				linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
			}
			catch (LinkageError e) {
				linked = Linkage.keep(4, null, e);
			}
		}
		try {
			return (String)((CallSite)linked.get()).getTarget().invokeExact(index, nonce);
		}
		catch (Throwable e2) {
			throw Linkage.<RuntimeException>pass(e2);
		}
	}
	
	private static String decodeText4(final int index, final long nonce) {
		Linkage linked = Linkage.cells.get(5);
		if (linked == null) {
			try {
				linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
			}
			catch (LinkageError e) {
				linked = Linkage.keep(5, null, e);
			}
		}
		try {
			return (String)((CallSite)linked.get()).getTarget().invokeExact(index, nonce);
		}
		catch (Throwable e2) {
			throw Linkage.<RuntimeException>pass(e2);
		}
	}
	
	private static String decodeText5(final int index, final long nonce) {
		Linkage linked = Linkage.cells.get(6);
		if (linked == null) {
			try {
				linked = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
			}
			catch (LinkageError e) {
				linked = Linkage.keep(6, null, e);
			}
		}
		try {
			return (String)((CallSite)linked.get()).getTarget().invokeExact(index, nonce);
		}
		catch (Throwable e2) {
			throw Linkage.<RuntimeException>pass(e2);
		}
	}
	
	private static String decodeText6(final int index, final long nonce) {
		Linkage linked = Linkage.cells.get(7);
		if (linked == null) {
			try {
				linked = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
			}
			catch (LinkageError e) {
				linked = Linkage.keep(7, null, e);
			}
		}
		try {
			return (String)((CallSite)linked.get()).getTarget().invokeExact(index, nonce);
		}
		catch (Throwable e2) {
			throw Linkage.<RuntimeException>pass(e2);
		}
	}
	
	private static String decodeText7(final int index, final long nonce) {
		Linkage linked = Linkage.cells.get(8);
		if (linked == null) {
			try {
				linked = Linkage.keep(8, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
			}
			catch (LinkageError e) {
				linked = Linkage.keep(8, null, e);
			}
		}
		try {
			return (String)((CallSite)linked.get()).getTarget().invokeExact(index, nonce);
		}
		catch (Throwable e2) {
			throw Linkage.<RuntimeException>pass(e2);
		}
	}
	
	private static String decodeText8(final int index, final long nonce) {
		Linkage linked = Linkage.cells.get(9);
		if (linked == null) {
			try {
				linked = Linkage.keep(9, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
			}
			catch (LinkageError e) {
				linked = Linkage.keep(9, null, e);
			}
		}
		try {
			return (String)((CallSite)linked.get()).getTarget().invokeExact(index, nonce);
		}
		catch (Throwable e2) {
			throw Linkage.<RuntimeException>pass(e2);
		}
	}
	
	// Lazily linked call sites and handles, one cell each; a failed link is kept and rethrown on use.
	private static final class Linkage
	{
		/**
		 * Eleven cells, indexed 0 to 10, each written at most once.
		 */
		static final AtomicReferenceArray<Linkage> cells;
		final Object value;
		final LinkageError error;
		
		Linkage(final Object value, final LinkageError error) {
			this.value = value;
			this.error = error;
		}
		
		static Linkage keep(final int index, final Object value, final LinkageError error) {
			// compareAndSet keeps only the first value stored. A thread that loses the race gets
			// the winner's Linkage back, so all callers share one site or one error.
			Linkage.cells.compareAndSet(index, null, new Linkage(value, error));
			return Linkage.cells.get(index);
		}
		
		Object get() {
			// A stored link failure is thrown again on every access instead of retrying the link.
			if (this.error != null) throw this.error;
			return this.value;
		}
		
		static Object site(final MethodHandle bootstrap, final Object... args) {
			try {
				final Object callSite = bootstrap.invokeWithArguments(args);
				if (!(callSite instanceof CallSite)) throw new ClassCastException();
				// args[2] is the requested MethodType. A result that is not a CallSite, or whose
				// target type differs, is rejected. Errors pass through, and other throwables
				// become BootstrapMethodError.
				if (!((CallSite)callSite).getTarget().type().equals(args[2])) {
					throw new WrongMethodTypeException();
				}
				return callSite;
			}
			catch (Error e) {
				throw e;
			}
			catch (Throwable e2) {
				throw new BootstrapMethodError(e2);
			}
		}
		
		static Object constant(final MethodHandle bootstrap, final Object... args) {
			try {
				if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}
				return MethodHandles.identity((Class<?>)args[2]).invoke(bootstrap.invokeWithArguments(args));
			}
			catch (Error e) {
				throw e;
			}
			catch (Throwable e2) {
				throw new BootstrapMethodError(e2);
			}
		}
		
		static LinkageError failure(final ReflectiveOperationException e) {
			// A LinkageError cause is returned as is. Otherwise IllegalAccess, NoSuchMethod and
			// NoSuchField map to their Error counterparts, and anything else becomes
			// IncompatibleClassChangeError, with the original cause or the exception itself
			// attached.
			if (e.getCause() instanceof LinkageError) return (LinkageError)e.getCause();
			LinkageError error = new IncompatibleClassChangeError(e.getMessage());
			if (e instanceof IllegalAccessException) {
				error = new IllegalAccessError(e.getMessage());
			}
			if (e instanceof NoSuchMethodException) {
				error = new NoSuchMethodError(e.getMessage());
			}
			if (e instanceof NoSuchFieldException) {
				error = new NoSuchFieldError(e.getMessage());
			}
			error.initCause((e.getCause() == null) ? e : e.getCause());
			return error;
		}
		
		@SuppressWarnings("unchecked")
		static <T extends Throwable> RuntimeException pass(final Throwable e) throws T {
			throw (T) e;
		}
		
		static {
			cells = new AtomicReferenceArray<>(11);
		}
	}
}
