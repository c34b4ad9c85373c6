/*
 * Fills a glyph's outline with a vertical two-colour gradient and exposes its five settings as an
 * editable list. `getItems` builds that list and `setItems` reads edited entries back by key. The
 * strings for labels, keys and `toString` come from numbered string sites. Each site links once
 * through a `MutableCallSite`, caches the result in a shared `AtomicReferenceArray`, and then
 * calls its target with an `(int, long)` pair. On the first call to a target, the long is decoded
 * through the `resolved` and `names` tables into a field or method handle, which then replaces
 * that site's target.
 */
package app.linkage;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class GradientFill implements ListHolder {

	/**
	 * Defaults used by the no-argument constructor: a cyan-to-blue gradient spanning the full line
	 * height, with no shift and no repetition.
	 */
	private Color startColor = Color.cyan;
	private Color endColor = Color.blue;
	private int offset = 0;
	private float scale = 1f;
	private boolean cyclic = false;

	public GradientFill() {

	}

	/**
	 * Leaves `offset` at 0 and `cyclic` at false; only the two colours and the scale are taken
	 * from the caller.
	 */
	public GradientFill(Color startColor, Color endColor, float scale) {
		this.startColor = startColor;
		this.endColor = endColor;
		this.scale = scale;
	}

	@Override
	public String toString() {
		// The text comes from string site 0, which is linked on the first call and reused from
		// cell 0 afterwards.
		return stringSite0(496, 296551238958205L);
	}

	public int getOffset() {
		return offset;
	}

	public boolean isCyclic() {
		return cyclic;
	}

	public void setScale(float scale) {
		this.scale = scale;
	}

	public void setOffset(int offset) {
		this.offset = offset;
	}

	public void setStartColor(Color startColor) {
		this.startColor = startColor;
	}

	public Color getStartColor() {
		return startColor;
	}

	public Color getEndColor() {
		return endColor;
	}

	@Override
	public List getItems() {
		// Builds the five entries in a fixed order: start colour, end colour, offset, scale and
		// cyclic flag. Each label and extra text comes from its own string site (sites 1 to 8).
		List list = new ArrayList();
		list.add(ToggleSwatch2.create(stringSite1(497, 296551238958205L), startColor));

		list.add(ToggleSwatch2.create(stringSite2(498, 296551238958205L), endColor));
		list.add(ToggleSwatch2.create(stringSite3(499, 296551238958205L), offset, stringSite4(500, 296551238958205L)));
		// The scale entry is passed the bounds 0.0F and 1.0F along with the current value. Nothing
		// here checks that `scale` lies in that range.
		list.add(ToggleSwatch2.create(stringSite5(501, 296551238958205L), scale, 0.0F, 1.0F, stringSite6(502, 296551238958205L)));
		list.add(ToggleSwatch2.create(stringSite7(503, 296551238958205L), cyclic, stringSite8(504, 296551238958205L)));

		return list;
	}

	public void setCyclic(boolean cyclic) {
		this.cyclic = cyclic;
	}

	public void setEndColor(Color endColor) {
		this.endColor = endColor;
	}

	@Override
	public void render(BufferedImage im, Graphics2D g2, GlyphSettings gs, Glyph2 glyph) {

		// Centres a band of height `lineHeight * scale` on the line's middle, shifted by `offset`
		// and measured relative to the glyph's own y offset. Example: `lineHeight` 20, `scale`
		// 0.5, baseline 15, `yOffset` 3, `offset` 0 gives h = 10 and y = -3 + 15 + 0 + 10 - 5 =
		// 17. The gradient then runs from y = 17 to y = 27.
		int lineHeight = gs.getLineHeight();

		float h = lineHeight * scale;
		// `lineHeight / 2` is integer division, so an odd height such as 21 contributes 10 rather
		// than 10.5.
		float y = -glyph.getYOffset() + gs.getBaseline() + offset + lineHeight / 2 - h / 2f;

		// Both x coordinates are 0, so the colour varies only vertically. With `cyclic` false,
		// `GradientPaint` holds the end colours beyond the band; with `cyclic` true it repeats the
		// ramp back and forth.
		g2.setPaint(new GradientPaint(0, y, startColor, 0, y + h, endColor,
				cyclic));

		g2.fill(glyph.getShape());
	}

	@Override
	public void setItems(List list) {
		// Matches each entry's key against the key strings from sites 9 to 13. Unknown keys are
		// skipped, and a later entry with the same key overwrites an earlier one. A value of the
		// wrong type throws `ClassCastException`. A null value for offset, scale or cyclic throws
		// `NullPointerException` on unboxing, and a null key throws on `equals`.
		for (Session x : (List<Session>) list) {
			if (x.getKey().equals(stringSite9(505, 296551238958205L)))
				startColor = (Color) x.getValue();
			else if (x.getKey().equals(stringSite10(506, 296551238958205L)))
				endColor = (Color) x.getValue();
			else if (x.getKey().equals(stringSite11(507, 296551238958205L)))
				offset = (Integer) x.getValue();
			else if (x.getKey().equals(stringSite12(508, 296551238958205L)))
				scale = (Float) x.getValue();
			else if (x.getKey().equals(stringSite13(509, 296551238958205L)))
				cyclic = (Boolean) x.getValue();

		}

	}

	public float getScale() {
		return scale;
	}

	/**
	 * Throws any `Throwable`, checked ones included, without declaring it. `T` is inferred as an
	 * unchecked type at the call site, so callers can write `throw rethrow(ex)`.
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable ex) throws T {
		throw (T)ex;
	}

	/**
	 * Holds the result of one lazy link step, either a value or the `LinkageError` it failed with.
	 * A failure is therefore cached and rethrown on every later call instead of being retried.
	 */
	private static final class CallLinkage {
		/**
		 * There are 16 cells: 0 for site 0, 1 for the bootstrap handle, 2 for the invoker handle,
		 * and 3 to 15 for sites 1 to 13.
		 */
		static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray<>(16);
		private final Object value;
		private final LinkageError error;
		CallLinkage(Object value, LinkageError error) { this.value = value; this.error = error; }
		/**
		 * `compareAndSet` lets only the first thread store a cell. A thread that loses the race
		 * discards its own result and returns the stored one, so every caller sees the same
		 * linkage.
		 */
		static CallLinkage keep(int c, Object v, LinkageError e) { cells.compareAndSet(c, null, new CallLinkage(v, e)); return cells.get(c); }
		Object get() { if (error != null) { throw error; } return value; }
		/**
		 * Turns a reflective exception into the matching `LinkageError` subtype.
		 * `IllegalAccessException` becomes `IllegalAccessError`, `NoSuchMethodException` becomes
		 * `NoSuchMethodError`, `NoSuchFieldException` becomes `NoSuchFieldError`, and anything
		 * else becomes `IncompatibleClassChangeError`. A `LinkageError` cause is returned
		 * unchanged.
		 */
		private static LinkageError failure(ReflectiveOperationException e) {
			if (e.getCause() instanceof LinkageError) return (LinkageError)e.getCause();
			LinkageError r = new IncompatibleClassChangeError(e.getMessage());
			if (e instanceof IllegalAccessException) r = new IllegalAccessError(e.getMessage());
			if (e instanceof NoSuchMethodException) r = new NoSuchMethodError(e.getMessage());
			if (e instanceof NoSuchFieldException) r = new NoSuchFieldError(e.getMessage());
			r.initCause(e.getCause() == null ? e : e.getCause());
			return r;
		}
		static Object constant(MethodHandle mh, Object... a) {
			try {
				// Accepts only handles whose first parameter is a `Lookup` and that take at least
				// two parameters; any other handle gets `BootstrapMethodError`. The result is
				// passed through an identity handle for the class in `a[2]`, so a value of the
				// wrong type fails with a cast error.
				if (mh.type().parameterCount() >= 2 && mh.type().parameterType(0) == MethodHandles.Lookup.class) return MethodHandles.identity((Class)a[2]).invoke(mh.invokeWithArguments(a));
				throw new BootstrapMethodError();
			} catch (Error e) { throw e; } catch (Throwable ex) { throw new BootstrapMethodError(ex); }
		}
		/**
		 * Calls a bootstrap handle and checks that it returned a `CallSite` whose target type
		 * equals the requested type in `a[2]`. Errors pass through; any other throwable is wrapped
		 * in `BootstrapMethodError`.
		 */
		static Object site(MethodHandle mh, Object... a) {
			try {
				Object r = mh.invokeWithArguments(a);
				if (!(r instanceof CallSite)) throw new ClassCastException();
				if (!((CallSite)r).getTarget().type().equals(a[2])) throw new WrongMethodTypeException();
				return r;
			} catch (Error e) { throw e; } catch (Throwable ex) { throw new BootstrapMethodError(ex); }
		}
		static <T extends Throwable> RuntimeException pass(Throwable ex) throws T { throw (T)ex; }
	}

	/**
	 * Every string site follows the same pattern, differing only in its cell. On first use it
	 * links a call site through the bootstrap handle, storing either the site or the
	 * `LinkageError`. It then calls the site's current target.
	 */
	private static String stringSite0(int arg0, long arg1) {
		CallLinkage linkage = CallLinkage.cells.get(0);
		if (linkage == null) {
			try { linkage = CallLinkage.keep(0, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null); }
			catch (LinkageError error) { linkage = CallLinkage.keep(0, null, error); }
		}
		// `invokeExact` needs the exact `(int, long)String` shape from `siteType()`, which is why
		// the result is cast to `String` right at the call.
		try { return (String)((CallSite)linkage.get()).getTarget().invokeExact(arg0, arg1); }
		catch (Throwable ex) { throw CallLinkage.pass(ex); }
	}
	/**
	 * Caches in cell 1 a static method of this class with the `bootstrapType()` signature. A
	 * lookup failure is stored as a `LinkageError`.
	 */
	private static MethodHandle bootstrapHandle() {
		CallLinkage linkage = CallLinkage.cells.get(1);
		if (linkage == null) {
			try { linkage = CallLinkage.keep(1, MethodHandles.lookup().findStatic(GradientFill.class, "", bootstrapType()), null); }
			catch (ReflectiveOperationException error) { linkage = CallLinkage.keep(1, null, CallLinkage.failure(error)); }
			catch (LinkageError error) { linkage = CallLinkage.keep(1, null, error); }
		}
		return (MethodHandle)linkage.get();
	}
	private static MethodType bootstrapType() { return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class); }
	private static MethodType siteType() { return MethodType.methodType(String.class, int.class, long.class); }
	/**
	 * Works like `bootstrapHandle`, but uses cell 2 and the `invokerType()` signature that
	 * `bootstrap` needs for its collector.
	 */
	private static MethodHandle invokerHandle() {
		CallLinkage linkage = CallLinkage.cells.get(2);
		if (linkage == null) {
			try { linkage = CallLinkage.keep(2, MethodHandles.lookup().findStatic(GradientFill.class, "", invokerType()), null); }
			catch (ReflectiveOperationException error) { linkage = CallLinkage.keep(2, null, CallLinkage.failure(error)); }
			catch (LinkageError error) { linkage = CallLinkage.keep(2, null, error); }
		}
		return (MethodHandle)linkage.get();
	}
	private static MethodType invokerType() { return MethodType.methodType(Object.class, MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class); }
	private static String stringSite1(int arg0, long arg1) {
		CallLinkage linkage = CallLinkage.cells.get(3);
		if (linkage == null) {
			try { linkage = CallLinkage.keep(3, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null); }
			catch (LinkageError error) { linkage = CallLinkage.keep(3, null, error); }
		}
		try { return (String)((CallSite)linkage.get()).getTarget().invokeExact(arg0, arg1); }
		catch (Throwable ex) { throw CallLinkage.pass(ex); }
	}
	private static String stringSite2(int arg0, long arg1) {
		CallLinkage linkage = CallLinkage.cells.get(4);
		if (linkage == null) {
			try { linkage = CallLinkage.keep(4, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null); }
			catch (LinkageError error) { linkage = CallLinkage.keep(4, null, error); }
		}
		try { return (String)((CallSite)linkage.get()).getTarget().invokeExact(arg0, arg1); }
		catch (Throwable ex) { throw CallLinkage.pass(ex); }
	}
	private static String stringSite3(int arg0, long arg1) {
		CallLinkage linkage = CallLinkage.cells.get(5);
		if (linkage == null) {
			try { linkage = CallLinkage.keep(5, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null); }
			catch (LinkageError error) { linkage = CallLinkage.keep(5, null, error); }
		}
		try { return (String)((CallSite)linkage.get()).getTarget().invokeExact(arg0, arg1); }
		catch (Throwable ex) { throw CallLinkage.pass(ex); }
	}
	private static String stringSite4(int arg0, long arg1) {
		CallLinkage linkage = CallLinkage.cells.get(6);
		if (linkage == null) {
			try { linkage = CallLinkage.keep(6, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null); }
			catch (LinkageError error) { linkage = CallLinkage.keep(6, null, error); }
		}
		try { return (String)((CallSite)linkage.get()).getTarget().invokeExact(arg0, arg1); }
		catch (Throwable ex) { throw CallLinkage.pass(ex); }
	}
	private static String stringSite5(int arg0, long arg1) {
		CallLinkage linkage = CallLinkage.cells.get(7);
		if (linkage == null) {
			try { linkage = CallLinkage.keep(7, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null); }
			catch (LinkageError error) { linkage = CallLinkage.keep(7, null, error); }
		}
		try { return (String)((CallSite)linkage.get()).getTarget().invokeExact(arg0, arg1); }
		catch (Throwable ex) { throw CallLinkage.pass(ex); }
	}
	private static String stringSite6(int arg0, long arg1) {
		CallLinkage linkage = CallLinkage.cells.get(8);
		if (linkage == null) {
			try { linkage = CallLinkage.keep(8, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null); }
			catch (LinkageError error) { linkage = CallLinkage.keep(8, null, error); }
		}
		try { return (String)((CallSite)linkage.get()).getTarget().invokeExact(arg0, arg1); }
		catch (Throwable ex) { throw CallLinkage.pass(ex); }
	}
	private static String stringSite7(int arg0, long arg1) {
		CallLinkage linkage = CallLinkage.cells.get(9);
		if (linkage == null) {
			try { linkage = CallLinkage.keep(9, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null); }
			catch (LinkageError error) { linkage = CallLinkage.keep(9, null, error); }
		}
		try { return (String)((CallSite)linkage.get()).getTarget().invokeExact(arg0, arg1); }
		catch (Throwable ex) { throw CallLinkage.pass(ex); }
	}
	private static String stringSite8(int arg0, long arg1) {
		CallLinkage linkage = CallLinkage.cells.get(10);
		if (linkage == null) {
			try { linkage = CallLinkage.keep(10, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null); }
			catch (LinkageError error) { linkage = CallLinkage.keep(10, null, error); }
		}
		try { return (String)((CallSite)linkage.get()).getTarget().invokeExact(arg0, arg1); }
		catch (Throwable ex) { throw CallLinkage.pass(ex); }
	}
	private static String stringSite9(int arg0, long arg1) {
		CallLinkage linkage = CallLinkage.cells.get(11);
		if (linkage == null) {
			try { linkage = CallLinkage.keep(11, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null); }
			catch (LinkageError error) { linkage = CallLinkage.keep(11, null, error); }
		}
		try { return (String)((CallSite)linkage.get()).getTarget().invokeExact(arg0, arg1); }
		catch (Throwable ex) { throw CallLinkage.pass(ex); }
	}
	private static String stringSite10(int arg0, long arg1) {
		CallLinkage linkage = CallLinkage.cells.get(12);
		if (linkage == null) {
			try { linkage = CallLinkage.keep(12, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null); }
			catch (LinkageError error) { linkage = CallLinkage.keep(12, null, error); }
		}
		try { return (String)((CallSite)linkage.get()).getTarget().invokeExact(arg0, arg1); }
		catch (Throwable ex) { throw CallLinkage.pass(ex); }
	}
	private static String stringSite11(int arg0, long arg1) {
		CallLinkage linkage = CallLinkage.cells.get(13);
		if (linkage == null) {
			try { linkage = CallLinkage.keep(13, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null); }
			catch (LinkageError error) { linkage = CallLinkage.keep(13, null, error); }
		}
		try { return (String)((CallSite)linkage.get()).getTarget().invokeExact(arg0, arg1); }
		catch (Throwable ex) { throw CallLinkage.pass(ex); }
	}
	private static String stringSite12(int arg0, long arg1) {
		CallLinkage linkage = CallLinkage.cells.get(14);
		if (linkage == null) {
			try { linkage = CallLinkage.keep(14, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null); }
			catch (LinkageError error) { linkage = CallLinkage.keep(14, null, error); }
		}
		try { return (String)((CallSite)linkage.get()).getTarget().invokeExact(arg0, arg1); }
		catch (Throwable ex) { throw CallLinkage.pass(ex); }
	}
	private static String stringSite13(int arg0, long arg1) {
		CallLinkage linkage = CallLinkage.cells.get(15);
		if (linkage == null) {
			try { linkage = CallLinkage.keep(15, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null); }
			catch (LinkageError error) { linkage = CallLinkage.keep(15, null, error); }
		}
		try { return (String)((CallSite)linkage.get()).getTarget().invokeExact(arg0, arg1); }
		catch (Throwable ex) { throw CallLinkage.pass(ex); }
	}

	/**
	 * Runs on a site's first call. It resolves the real handle from the trailing long, installs it
	 * as the site's target so later calls skip resolution, and then answers the current call by
	 * spreading the collected arguments into that handle.
	 */
	private static Object invokeLinked(MethodHandles.Lookup lkup, MutableCallSite cs, String unused, MethodType mtyp, Object[] a) {
		try {
			// the last argument carries the encoded member reference
			long typeInfo = (long)a[a.length - 1];

			MethodHandle smh = resolveHandle(lkup, cs, unused, mtyp, typeInfo);
			// `explicitCastArguments` adapts the resolved handle to the site's exact type. Without
			// it, `setTarget` would reject a handle whose types differ.
			cs.setTarget(MethodHandles.explicitCastArguments(smh, mtyp));
			return smh.asSpreader(Object[].class, a.length).invoke(a);
		} catch (Throwable ex) {
			throw rethrow(ex);
		}
	}

	private static MethodHandle resolveHandle(MethodHandles.Lookup lkup, MutableCallSite cs, String unused, MethodType mtyp, long typeInfo) {
		char code = unused.charAt(0);
		MethodHandle smh = null;
		Field fld = null;
		java.lang.reflect.Method meth = null;
		try {
			if (code == 'u' || code == 'v' || code == 'N' || code == '\u00c3') {
				fld = resolveField(typeInfo);
				Class cls = fld.getDeclaringClass();
				String name = fld.getName();
				Class type = fld.getType();
				if (code == 'u') {
					smh = lkup.findGetter(cls, name, type);
				} else if (code == 'v') {
					smh = lkup.findSetter(cls, name, type);
				} else if (code == 'N') {
					smh = lkup.findStaticGetter(cls, name, type);
				} else {
					smh = lkup.findStaticSetter(cls, name, type);
				}
			} else {
				meth = resolveMethod(typeInfo);
				Class cls = meth.getDeclaringClass();
				String name = meth.getName();
				MethodType mtype = MethodType.methodType(meth.getReturnType(), meth.getParameterTypes());
				if (code == '\u00a5') {
					smh = lkup.findVirtual(cls, name, mtype);
				} else if (code == 'h') {
					smh = lkup.findStatic(cls, name, mtype);
				} else {
					smh = lkup.findSpecial(cls, name, mtype, cls);
				}
			}
			// Adds an ignored long parameter in last place. The resolved handle then accepts the
			// trailing key that every site call passes, and the argument count still matches the
			// site type.
			return MethodHandles.dropArguments(smh, mtyp.parameterCount() - 1, long.class);
		} catch (Exception e) {
			StringBuilder sb = new StringBuilder();
			sb.append(e.getClass().getName()).append(" : ");
			sb.append(fld != null ? fld.toString() : (meth != null ? meth.toString() : " null ")).append(" : ");
			sb.append(e.toString());
			throw new RuntimeException(sb.toString());
		}
	}

	/**
	 * For each slot, `resolved` holds either still-encoded `String` data or a cached `Class`,
	 * `Field` or `Method`. `names` holds the decoded text for a slot once `decodeIndex` has filled
	 * it.
	 */
	private static final Object[] resolved = new Object[5];

	private static final String[] names = new String[5];

	static {
		initTables();
	}

	private static void initTables() {
		Object[] resolved = GradientFill.resolved;
		resolved[0] = "";
		resolved[1] = int.class;
		names[1] = "java/lang/Integer";
		resolved[2] = "";
		resolved[3] = "";
		resolved[4] = "";
	}

	/**
	 * Returns the cached `Class` if the slot has one. Otherwise it loads the class named by the
	 * decoded text and caches it, so `Class.forName` runs at most once per slot that succeeds.
	 * Load failures become `RuntimeException`.
	 */
	private static Class resolveClass(long typeInfo) {
		int tableIndex = decodeIndex(typeInfo);
		Object val = resolved[tableIndex];
		if (!(val instanceof String)) {
			return (Class) val;
		} else {
			try {
				Class cls = Class.forName(names[tableIndex]);
				resolved[tableIndex] = cls;
				return cls;
			} catch (Exception e) {
				throw new RuntimeException(e.toString());
			}
		}
	}

	/**
	 * Requires both the name and the exact declared type (compared with `==`) to match. It
	 * searches only fields declared by `cls` itself, and returns null when none match.
	 */
	private static java.lang.reflect.Field findDeclaredField(Class cls, String name, Class type) {
		java.lang.reflect.Field[] flds = cls.getDeclaredFields();
		for (java.lang.reflect.Field fld : flds) {
			if (fld.getName().equals(name) && fld.getType() == type) {
				return fld;
			}
		}
		return null;
	}

	/**
	 * Searches `cls` first, then each of its interfaces recursively in declaration order, depth
	 * first, and returns the first match.
	 */
	private static java.lang.reflect.Field findInheritedField(Class cls, String name, Class type) {
		java.lang.reflect.Field fld = findDeclaredField(cls, name, type);
		if (fld != null) return fld;
		Class[] ifc = cls.getInterfaces();
		if (ifc != null) {
			for (int i = 0; i < ifc.length; i++) {
				fld = findInheritedField(ifc[i], name, type);
				if (fld != null) return fld;
			}
		}
		return null;
	}

	/**
	 * The decoded text has three parts separated by `'\b'`: a class key in base 36, the field
	 * name, and a type key in base 36 that runs to the end of the text.
	 */
	private static java.lang.reflect.Field resolveField(long typeInfo) {
		int tableIndex = decodeIndex(typeInfo);
		Object val = resolved[tableIndex];
		if (val instanceof String) {
			String str0 = names[tableIndex];
			int c0, c1;
			c0 = str0.indexOf('\b');
			Class clOrg = resolveClass(Long.parseLong(str0.substring(0, c0), Character.MAX_RADIX));
			c1 = str0.indexOf('\b', ++c0);
			String name = str0.substring(c0, c1);
			Class type = resolveClass(Long.parseLong(str0.substring(++c1), Character.MAX_RADIX));
			Class cl = clOrg;
			java.lang.reflect.Field fld = null;
			// At each class up the chain, checks its declared fields first and then its interfaces
			// before moving to the superclass. The search stops after `java.lang.Object` has been
			// checked.
			while(true) {
				fld = findDeclaredField(cl, name, type);
				if (fld != null) {
					resolved[tableIndex] = fld;
					return fld;
				}
				Class[] ifc = cl.getInterfaces();
				if (ifc != null) {
					for (int i = 0; i < ifc.length; i++) {
						fld = findInheritedField(ifc[i], name, type);
						if (fld != null) {
							resolved[tableIndex] = fld;
							return fld;
						}
					}
				}
				if (cl.getName().equals("java.lang.Object")) {
					break;
				} else {
					cl = cl.getSuperclass();
					// When there is no superclass, the walk continues from the class that a fixed
					// key resolves to.
					if (cl == null) cl = resolveClass(226457391869323L);
				}
			}
			StringBuffer sb = new StringBuffer();
			sb.append("NoSuchFieldException in ").append(clOrg.getName()).append(' ').append(type.getName()).append(' ').append(name);
			throw new RuntimeException(sb.toString());
		} else {
			return (java.lang.reflect.Field) val;
		}
	}

	/**
	 * A method matches only on name, exact return type and an exact parameter list of length `sz`.
	 * Only methods declared by `cls` itself are checked.
	 */
	private static java.lang.reflect.Method findDeclaredMethod(Class cls, String name, Class ret, int sz, Class[] args) {
		java.lang.reflect.Method[] mths = cls.getDeclaredMethods();
		for (java.lang.reflect.Method mth : mths) {
			if (mth.getName().equals(name) && mth.getReturnType() == ret) {
				Class[] tpar = mth.getParameterTypes();
				if (tpar.length == sz) {
					boolean match = true;
					for (int i = 0; i < sz; i++) {
						if (tpar[i] != args[i]) {
							match = false;
							break;
						}
					}
					if (match) return mth;
				}
			}
		}
		return null;
	}

	private static java.lang.reflect.Method findInheritedMethod(Class cls, String name, Class ret, int sz, Class[] args) {
		java.lang.reflect.Method meth = findDeclaredMethod(cls, name, ret, sz, args);
		if (meth != null) return meth;
		Class[] ifc = cls.getInterfaces();
		if (ifc != null) {
			for (int i = 0; i < ifc.length; i++) {
				meth = findInheritedMethod(ifc[i], name, ret, sz, args);
				if (meth != null) return meth;
			}
		}
		return null;
	}

	/**
	 * The decoded text holds a class key, the method name, then one base-36 type key per
	 * parameter, followed by the return type key. Each type key ends with `'\b'`.
	 */
	private static java.lang.reflect.Method resolveMethod(long typeInfo) {
		int tableIndex = decodeIndex(typeInfo);
		Object val = resolved[tableIndex];
		if (val instanceof String) {
			String str0 = names[tableIndex];
			int c0, c1;
			c0 = str0.indexOf('\b');
			Class clOrg = resolveClass(Long.parseLong(str0.substring(0, c0), Character.MAX_RADIX));
			c1 = str0.indexOf('\b', ++c0);
			String name = str0.substring(c0, c1);
			int len = -1;
			int i, o, sz, cnt;
			Class tp;
			i = c1;
			// Counts the `'\b'` characters after the name's terminator, one per type key. For
			// "A\bname\bP1\bP2\bR\b" the loop ends with `len` 3, so `sz` is 2 parameters and the
			// last key is the return type.
			do {
				len++;
				i++;
			} while ((i = str0.indexOf('\b', i)) > -1);
			sz = len - 1;
			Class[] tpar = new Class[sz];
			Class tret = null;
			o = ++c1;
			// parameter types first, the return type last
			for (i = 0; i < len; i++) {
				c1 = str0.indexOf('\b', o);
				tp = resolveClass(Long.parseLong(str0.substring(o, c1), Character.MAX_RADIX));
				if (i < sz) {
					tpar[i] = tp;
				} else if (i == sz) {
					tret = tp;
				}
				o = ++c1;
			}

			Class cl = clOrg;
			java.lang.reflect.Method meth = null;
			// First pass: walks the superclass chain, checking only methods each class declares. A
			// null superclass ends this pass.
			while(true) {
				meth = findDeclaredMethod(cl, name, tret, sz, tpar);
				if (meth != null) {
					resolved[tableIndex] = meth;
					return meth;
				} else if (cl.getName().equals("java.lang.Object")) {
					break;
				} else {
					cl = cl.getSuperclass();
					if (cl == null) {
						resolveClass(226457391869323L);
						break;
					}
				}
			}

			// inherited check
			cl = clOrg;
			// Second pass: walks the same chain again, this time searching each class's interfaces
			// and their superinterfaces.
			while(true) {
				Class[] ifc = cl.getInterfaces();
				if (ifc != null) {
					for (i = 0; i < ifc.length; i++) {
						meth = findInheritedMethod(ifc[i], name, tret, sz, tpar);
						if (meth != null) {
							resolved[tableIndex] = meth;
							return meth;
						}
					}
				}
				if (cl.getName().equals("java.lang.Object")) {
					break;
				} else {
					cl = cl.getSuperclass();
					if (cl == null) cl = resolveClass(226457391869323L);
				}
			}

			// Builds a message giving the class, return type, name and comma-separated parameter
			// types, then throws it as `RuntimeException`.
			StringBuffer sb = new StringBuffer();
			sb.append("NoSuchMethodException in ").append(clOrg.getName()).append(' ').append(tret.getName()).append(' ').append(name).append('(');
			for (i = 0; i < sz;) {
				sb.append(tpar[i].getName());
				if (++i < sz) {
					sb.append(", ");
				}
			}
			sb.append(')');
			throw new RuntimeException(sb.toString());
		} else {
			return (java.lang.reflect.Method) val;
		}
	}

	// Decodes the table entry selected by the key in place and returns its index.
	private static int decodeIndex(long typeInfo) {
		// The top 18 bits of the key select the slot. A slot that already has text in `names`, or
		// whose `resolved` entry is no longer a `String`, is returned straight away, so each slot
		// is decoded at most once.
		int key, tableIndex, off, rs;
		tableIndex = (int)(typeInfo >>> 46);
		if (names[tableIndex] != null) return tableIndex;
		Object val = resolved[tableIndex];
		if (!(val instanceof String)) return tableIndex;

		// Bits 42 to 47 give a 6-bit selector that picks a fixed offset from the switch below.
		// Selector 63 falls to the default.
		key = (int)(typeInfo >>> 42) & 63;
		switch (key) {
			case 0:  off = 56; break;
			case 1:  off = 18; break;
			case 2:  off = 2; break;
			case 3:  off = 33; break;
			case 4:  off = 7; break;
			case 5:  off = 21; break;
			case 6:  off = 24; break;
			case 7:  off = 29; break;
			case 8:  off = 44; break;
			case 9:  off = 57; break;
			case 10: off = 1; break;
			case 11: off = 10; break;
			case 12: off = 31; break;
			case 13: off = 36; break;
			case 14: off = 22; break;
			case 15: off = 3; break;
			case 16: off = 58; break;
			case 17: off = 34; break;
			case 18: off = 62; break;
			case 19: off = 4; break;
			case 20: off = 30; break;
			case 21: off = 59; break;
			case 22: off = 46; break;
			case 23: off = 37; break;
			case 24: off = 52; break;
			case 25: off = 53; break;
			case 26: off = 32; break;
			case 27: off = 6; break;
			case 28: off = 23; break;
			case 29: off = 11; break;
			case 30: off = 50; break;
			case 31: off = 8; break;
			case 32: off = 14; break;
			case 33: off = 27; break;
			case 34: off = 51; break;
			case 35: off = 45; break;
			case 36: off = 47; break;
			case 37: off = 42; break;
			case 38: off = 19; break;
			case 39: off = 49; break;
			case 40: off = 63; break;
			case 41: off = 38; break;
			case 42: off = 43; break;
			case 43: off = 54; break;
			case 44: off = 0; break;
			case 45: off = 28; break;
			case 46: off = 60; break;
			case 47: off = 39; break;
			case 48: off = 5; break;
			case 49: off = 9; break;
			case 50: off = 55; break;
			case 51: off = 17; break;
			case 52: off = 26; break;
			case 53: off = 61; break;
			case 54: off = 13; break;
			case 55: off = 48; break;
			case 56: off = 15; break;
			case 57: off = 25; break;
			case 58: off = 20; break;
			case 59: off = 12; break;
			case 60: off = 16; break;
			case 61: off = 40; break;
			case 62: off = 35; break;
			default: off = 41; break;
		}

		// Splits the low 42 bits into six 7-bit values, highest first, and subtracts the offset
		// modulo 128 from each. For example, a group of 10 with offset 18 gives -8 + 128 = 120.
		rs = 6;
		int[] key0 = new int[rs];
		for (int i = 0; i < rs; i++) {
			int k2 = (int)(typeInfo >>> 7 * (rs - 1 - i)) & 127;
			k2 -= off;
			if (k2 < 0) k2 += 128;
			key0[i] = k2;
		}

		// XORs each character with the six values in rotation and stops early at the first value
		// that is 0. The characters after that point keep their encoded value.
		char[] chars = ((String) val).toCharArray();
		for (int k = 0; k < chars.length; k++) {
			int i = key0[k % key0.length];
			if (i == 0) break;
			chars[k] ^= i;
		}
		names[tableIndex] = new String(chars);

		return tableIndex;
	}

	// Bootstrap for the string sites; each call is linked through invokeLinked.
	private static CallSite bootstrap(MethodHandles.Lookup lkup, String unused, MethodType mtyp) {
		// Returns a mutable site whose first target is the invoker handle. That handle collects
		// the site's arguments into an `Object[]` and has the lookup, the site itself, the name
		// and the type bound in front, so the first call reaches `invokeLinked`, which swaps in
		// the resolved handle.
		MutableCallSite cs = new MutableCallSite(mtyp);
		try {
			MethodHandle mh0 = invokerHandle();
			MethodHandle mh1 = mh0.asCollector(Object[].class, mtyp.parameterCount());
			mh1 = MethodHandles.insertArguments(mh1, 0, lkup, cs, unused, mtyp);
			mh1 = MethodHandles.explicitCastArguments(mh1, mtyp);
			cs.setTarget(mh1);
		} catch (Exception e) {
			StringBuilder sb = new StringBuilder();
			sb.append("");
			sb.append(" : ").append(unused);
			sb.append(" : ").append(mtyp.toString());
			throw new RuntimeException(sb.toString(), e);
		}
		return cs;
	}
}
