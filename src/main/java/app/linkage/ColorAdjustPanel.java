/*
 * A collapsible panel of color sliders bound to one ColorProperty. The constructor builds a title
 * button, a HeartWidget toggle and four ColorSlider3 children, one per ColorMode, and start
 * positions them on each call, showing the lower three sliders only while collapsed is false.
 * Pressing the title flips collapsed through ChangeHandler, which changes both the title text
 * chosen in start and the value getThrottle returns. The title text and the texture argument come
 * from linkSite methods, which build a MutableCallSite once per cell, and on the first call
 * resolve a field or method from an encoded long before re-targeting the site. Resolved classes,
 * fields and methods live in the shared static arrays resolvedCache and nameCache, indexed by the
 * top bits of that long.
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

public class ColorAdjustPanel extends Widget3 {
	
	
	/**
	 * Starts true, so at first only the header row and the rainbow slider are shown; ChangeHandler
	 * is the only code that flips it.
	 */
	private boolean collapsed = true;
	
	/**
	 * Kept so start can pass the property's effective enabled state to the texture draw.
	 */
	private ColorProperty context;
	private ColorSlider3 rainbowSlider;
	private ColorSlider3 saturationSlider;
	private ColorSlider3 vibranceSlider;
	private ColorSlider3 opacitySlider;
	
	/**
	 * Created with empty text; start sets its text on every call.
	 */
	private Button title = new Button("", 0.3);
	
	private final HeartWidget toggle;
	
	public ColorAdjustPanel(ColorProperty setting) {
		context = setting;
		
		bindSetting(setting);
		
		rainbowSlider = new ColorSlider3(ColorMode.RAINBOW, setting);
		// Only the rainbow slider gets this panel as owner.
		rainbowSlider.setOwner(this);
		
		saturationSlider = new ColorSlider3(ColorMode.SATURATION, setting);
		vibranceSlider = new ColorSlider3(ColorMode.VIBRANCE, setting);
		opacitySlider = new ColorSlider3(ColorMode.OPACITY, setting);
		
		toggle = new HeartWidget(setting);
		
		rainbowSlider.withColor(Color.WHITE);
		saturationSlider.withColor(Palette2.secondary);
		vibranceSlider.withColor(Palette2.secondary);
		opacitySlider.withColor(Palette2.secondary);

		// The cast fixes which setOwner overload receives the null.
		saturationSlider.setOwner((TooltipBox) null);
		vibranceSlider.setOwner((TooltipBox) null);
		opacitySlider.setOwner((TooltipBox) null);

		// The handler holds this panel so a press on the title can flip collapsed.
		title.addChangeHandler(new ChangeHandler(this));
		
		addChildren(title, toggle, rainbowSlider, saturationSlider, vibranceSlider, opacitySlider);
	}
	
	@Override
	public void reset()  {
	}

	@Override
	public void start() {
		// draw runs before any child is positioned in this call.
		draw();

		rainbowSlider.setX(getGear());
		rainbowSlider.setY(getRpm());
		
		
		// Puts the title right of the rainbow slider's text, with a 5-unit gap. For example,
		// getGear() 100 and a text width of 40 give x = 145; the y offset works out to getRpm() +
		// 0.5.
		title.setX(getGear() + rainbowSlider.getTextWidth() + 5);
		title.setY(getRpm() + 2.5 - 2);
		// The title spans half of the rainbow slider's total width.
		title.setWidth(rainbowSlider.getTotalWidth() / 2.0D);
		// Both calls pass the same long, but each uses its own call-site cell (0 and 2), so the
		// two texts link independently.
		title.setText(collapsed ? linkSite0(3870, 315702331754649L) : linkSite1(3871, 315702331754649L));
		

		// A 6 by 6 texture drawn 11 units in from the right edge and 5 down; its first argument is
		// the property's effective enabled state.
		TextureRenderer.drawTextureScaled(context.isEffectivelyEnabled(), (float)(getGear() + getWidth() - 5.0d - 6.0d), (float)getRpm() + 5, linkSite2(3872, 315702331754649L), 6.0f, 6.0f, false);
		
		// The toggle sits 21 units in from the right edge, 10 left of the texture. With getWidth()
		// 110 and getGear() 0 the toggle is at x 89 and the texture at x 99.
		toggle.setX(getGear() + getWidth() - 10 - 5 - 6);
		toggle.setY(getRpm() + 5);
		
		// Hidden sliders are only made invisible and not repositioned. When expanded they stack
		// below the rainbow slider at offsets 25, 50 and 75, one step of 25 each.
		if (collapsed) {
			saturationSlider.setVisible(false);
			vibranceSlider.setVisible(false);
			opacitySlider.setVisible(false);
		} else {
			saturationSlider.setVisible(true);
			saturationSlider.setX(getGear());
			saturationSlider.setY(getRpm() + 20 + 5);
			
			vibranceSlider.setVisible(true);
			vibranceSlider.setX(getGear());
			vibranceSlider.setY(getRpm() + 40 + 10);
			
			opacitySlider.setVisible(true);
			opacitySlider.setX(getGear());
			opacitySlider.setY(getRpm() + 60 + 15);
		}
		
	}

	@Override
	public void stop() {
		// Stopping only resets shared render state through RenderUtil; the children are left as
		// they are.
		RenderUtil.reset();
	}

	@Override
	public void pause() {
	}

	@Override
	public void addListener(Event2 event) {
	}

	@Override
	public void handleEvent(Event2 event) {
		// Only a child that is running and under the mouse gets the event. A child that is a
		// BaseWidget lets the event pass on to later children; any other child that takes it ends
		// the walk.
		for (Widget3 w : getChildren()) {
			if (w.isRunning() && w.containsMouse()) {
				w.handleEvent(event);
				if (!(w instanceof BaseWidget)) {
					return;
				}
			}
		}
	}

	@Override
	public double getSpeed() {
		// A fixed value, the same in both states.
		return 110.0d;
	}

	@Override
	public double getThrottle() {
		// 25 while collapsed, 104 when expanded; the lowest slider then starts 75 below the top.
		return collapsed ? 25 : 104;
	}

	/**
	 * Each slot holds either a String, meaning not yet resolved, or the resolved Class, Field or
	 * Method. nameCache holds the text produced by decodeIndex for the same slot.
	 */
	private static final Object[] resolvedCache = new Object[5];
	private static final String[] nameCache = new String[5];
	/**
	 * Reads the slot's text as three parts split by char code 8: the owner class key in base 36,
	 * the field name, and the field type key in base 36. It checks each class's declared fields
	 * and then its interfaces, walking up the superclass chain. The result is cached in
	 * resolvedCache, so later calls return it at once.
	 */
	private static final Field resolveField(long offsetAndKey) {
		int offset = decodeIndex(offsetAndKey);
		Object o = resolvedCache[offset];
		if (o instanceof String) {
			String s = nameCache[offset];
			// The int 8 is taken as a char code, the part separator.
			int index = s.indexOf(8);
			Class c = resolveClass(Long.parseLong(s.substring(0, index), 36));
			int index2 = s.indexOf(8, ++index);
			String name = s.substring(index, index2);
			Class c2 = resolveClass(Long.parseLong(s.substring(index2 + 1), 36));
	        Field f = null;
			// A class with no superclass continues with the class resolved from the fixed key. The
			// loop ends only on a match or by throwing once java.lang.Object has been checked.
			for (Class cls = c; true; cls = cls.getSuperclass() != null ? cls.getSuperclass() : resolveClass(241244754457902l)) {
				f = findDeclaredField(cls, name, c2);
				if (f != null) {
					resolvedCache[offset] = f;
					return f;
				}
				final Class[] c3 = cls.getInterfaces();
				if (c3 != null) {
					for (int i = 0; i < c3.length; ++i) {
						f = findField(c3[i], name, c2);
						if (f != null) {
							resolvedCache[offset] = f;
							return f;
						}
					}
				}
				if (cls.getName().equals("java.lang.Object")) {
					StringBuffer buf = new StringBuffer();
					buf.append("NoSuchFieldException in ").append(c.getName()).append(' ').append(c2.getName()).append(' ').append(name);
					throw new RuntimeException(buf.toString());
				}
			}
		}
		return (Field) o;
	}

	/**
	 * Depth-first: the class's own declared fields first, then each interface and its
	 * superinterfaces in getInterfaces order; null if none match.
	 */
	private static final Field findField(Class cls, String name, Class type) {
		Field result = findDeclaredField(cls, name, type);
		if (result != null) {
			return result;
		}
		final Class[] interfaces = cls.getInterfaces();
		if (interfaces != null) {
			for (int i = 0; i < interfaces.length; ++i) {
				result = findField(interfaces[i], name, type);
				if (result != null) {
					return result;
				}
			}
		}
		return null;
	}

	/**
	 * A field matches only if both its name and its exact declared type match; the first such
	 * field in getDeclaredFields order wins.
	 */
	private static final Field findDeclaredField(Class cls, String name, Class type) {
		Field[] fields = cls.getDeclaredFields();
		for (Field f : fields) {
			if (f.getName().equals(name)) {
				if (f.getType() == type) {
					return f;
				}
			}
		}
		return null;
	}

	/**
	 * After the owner key and the name, the text holds n class keys, each followed by char code 8.
	 * The first n - 1 are the parameter types and the last is the return type. For example, with
	 * "A", 8, "m", 8, "B", 8, "C", 8, n is 2, c2 is {B} and c3 is C. At least one key must follow
	 * the name.
	 */
	private static final Method resolveMethod(long offsetAndKey) {
		int offset = decodeIndex(offsetAndKey);
		Object o = resolvedCache[offset];
		if (o instanceof String) {
			String s = nameCache[offset];
			int index = s.indexOf(8);
			Class c = resolveClass(Long.parseLong(s.substring(0, index), 36));
			int index2 = s.indexOf(8, ++index);
			String name = s.substring(index, index2);
			index = index2;
			int n = -1;
			do {
				++n;
				++index;
			} while ((index = s.indexOf(8, index)) > -1);
			Class[] c2 = new Class[n - 1];
			Class c3 = null;
			index = index2 + 1;
			for (int i = 0; i < n; ++i) {
				index2 = s.indexOf(8, index);
				c3 = resolveClass(Long.parseLong(s.substring(index, index2), 36));
				if (i < c2.length) {
					c2[i] = c3;
				}
				index = index2 + 1;
			}
			// The first pass searches declared methods up the superclass chain. The second pass
			// searches each chain class's interfaces, so a superclass method is found before an
			// interface method.
			Method m = null;
			Class cls = c;
			do {
				m = findDeclaredMethod(cls, name, c3, c2.length, c2);
				if (m != null) {
					resolvedCache[offset] = m;
					return m;
				}
				if (cls.getName().equals("java.lang.Object")) {
					break;
				}
				if (cls.getSuperclass() != null) {
					cls = cls.getSuperclass();
				} else {
					resolveClass(241244754457902l);
					break;
				}
			} while (true);

			cls = c;
			do {
				final Class[] c4 = cls.getInterfaces();
				if (c4 != null) {
					for (int j = 0; j < c4.length; ++j) {
						m = findMethod(c4[j], name, c3, c2.length, c2);
						if (m != null) {
							resolvedCache[offset] = m;
							return m;
						}
					}
				}

				if (cls.getName().equals("java.lang.Object")) {
					break;
				}
				if (cls.getSuperclass() != null) {
					cls = cls.getSuperclass();
				} else {
					cls = resolveClass(241244754457902l);
				}
			} while (true);
			// The message lists the owner, the return type, the name and the parameter types in
			// order.
			StringBuffer buf = new StringBuffer();
			buf.append("NoSuchMethodException in ").append(c.getName()).append(' ').append(c3.getName()).append(' ').append(name).append('(');
			for (int i = 0; i < c2.length; ++i) {
				buf.append(c2[i].getName());
				if (i + 1 < c2.length) {
					buf.append(", ");
				}
			}
			buf.append(')');
			throw new RuntimeException(buf.toString());
		}
		return (Method) o;
	}

	private static final Method findMethod(Class cls, String name, Class returnType, int numParams, Class[] paramTypes) {
		Method result = findDeclaredMethod(cls, name, returnType, numParams, paramTypes);
		if (result != null) {
			return result;
		}

		final Class[] interfaces = cls.getInterfaces();
		if (interfaces != null) {
			for (int i = 0; i < interfaces.length; ++i) {
				result = findMethod(interfaces[i], name, returnType, numParams, paramTypes);
				if (result != null) {
					return result;
				}
			}
		}
		return null;
	}

	/**
	 * A method matches only on name, exact return type, parameter count and each exact parameter
	 * type; a mismatch in any parameter moves on to the next method through the label.
	 */
	private static final Method findDeclaredMethod(Class cls, String name, Class returnType, int numParams, Class[] paramTypes) {loop:
		for (Method m : cls.getDeclaredMethods()) {
			if (m.getName().equals(name)) {
				if (m.getReturnType() == returnType) {
					Class[] params = m.getParameterTypes();
					if (params.length == numParams) {
						for (int i = 0; i < numParams; ++i) {
							if (params[i] != paramTypes[i]) {
								continue loop;
							}
						}
						return m;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Only a String slot is loaded through Class.forName, using that slot's nameCache text; any
	 * failure becomes a RuntimeException carrying the exception's text.
	 */
	private static final Class resolveClass(long offsetAndKey) {
		int offset = decodeIndex(offsetAndKey);
		Object o = resolvedCache[offset];
		try {
			if (o instanceof String) {
				Class c = Class.forName(nameCache[offset]);
				resolvedCache[offset] = c;
				return c;
			}
		} catch (Exception e) {
			throw new RuntimeException(e.toString());
		}
		return (Class) o;
	}

	/**
	 * The slot is bits 46 and up. If nameCache already has text, or the slot is no longer a
	 * String, the slot is returned unchanged, so each slot is processed at most once. Otherwise
	 * bits 42 to 47 pick a base value b from the switch.
	 */
	private static final int decodeIndex(long offsetAndKey) {
		int offset = (int) (offsetAndKey >>> 46);
		if (nameCache[offset] != null) {
			return offset;
		}
		Object o = resolvedCache[offset];
		if (!(o instanceof String)) {
			return offset;
		}
		String name = (String) o;
		int key = (int) (offsetAndKey >>> 42 & 0x3FL);
		int f = 0;
		switch (key) {
			case 0: f = 8; break;
			case 1: f = 54; break;
			case 2: f = 41; break;
			case 3: f = 9; break;
			case 4: f = 10; break;
			case 5: f = 14; break;
			case 6: f = 7; break;
			case 7: f = 42; break;
			case 8: f = 34; break;
			case 9: f = 2; break;
			case 10: f = 27; break;
			case 11: f = 44; break;
			case 12: f = 47; break;
			case 13: f = 50; break;
			case 14: f = 39; break;
			case 15: f = 28; break;
			case 16: f = 62; break;
			case 17: f = 60; break;
			case 18: f = 32; break;
			case 19: f = 12; break;
			case 20: f = 37; break;
			case 21: f = 19; break;
			case 22: f = 3; break;
			case 23: f = 45; break;
			case 24: f = 31; break;
			case 25: f = 56; break;
			case 26: f = 49; break;
			case 27: f = 46; break;
			case 28: f = 18; break;
			case 29: f = 20; break;
			case 30: f = 61; break;
			case 31: f = 53; break;
			case 32: f = 35; break;
			case 33: f = 16; break;
			case 34: f = 40; break;
			case 35: f = 52; break;
			case 36: f = 63; break;
			case 37: f = 48; break;
			case 38: f = 1; break;
			case 39: f = 26; break;
			case 40: f = 13; break;
			case 41: f = 30; break;
			case 42: f = 0; break;
			case 43: f = 24; break;
			case 44: f = 57; break;
			case 45: f = 36; break;
			case 46: f = 22; break;
			case 47: f = 58; break;
			case 48: f = 33; break;
			case 49: f = 29; break;
			case 50: f = 59; break;
			case 51: f = 55; break;
			case 52: f = 11; break;
			case 53: f = 6; break;
			case 54: f = 43; break;
			case 55: f = 38; break;
			case 56: f = 4; break;
			case 57: f = 15; break;
			case 58: f = 23; break;
			case 59: f = 17; break;
			case 60: f = 5; break;
			case 61: f = 25; break;
			case 62: f = 51; break;
			default: f = 21; break;
		}
		int b = f;
		int[] keys = new int[6];
		// Six 7-bit groups, from bits 35 to 41 down to bits 0 to 6, each minus b modulo 128, give
		// the six keys. For example, b = 8 and a group value of 5 give 5 - 8 + 128 = 125.
		for (int i = 0; i < keys.length; ++i) {
			// key bit mask
			int k = (int) (offsetAndKey >>> 7 * (5 - i) & 0x7FL) - b;
			if (k < 0) {
				k += 128;
			}
			keys[i] = k;
		}
		char[] chars = name.toCharArray();
		for (int i = 0; i < chars.length; ++i) {
			int k = keys[i % keys.length];
			// A zero key stops the XOR, so the remaining chars are kept as they are.
			if (k == 0) {
				break;
			}
			// Keys repeat every six chars, through i % 6.
			chars[i] = (char)(chars[i] ^ k);
		}
		nameCache[offset] = new String(chars);
		return offset;
	}
	static {
		initCache();
	}

	/**
	 * Seeds the slots before any lookup. Slot 1 already holds int.class, so resolveClass returns
	 * it without calling forName.
	 */
	private static final void initCache() {
		Object[] objs = resolvedCache;
		objs[0] = "053";
		objs[1] = int.class;
		String[] strs = nameCache;
		strs[1] = "java/lang/Integer";
		objs[2] = "";
		objs[3] = "";
		objs[4] = "";
	}

	/**
	 * Each cell stores either a linked value or the LinkageError from trying to link it. keep uses
	 * compareAndSet, so under a race the first stored result wins and every thread reads that same
	 * cell afterward.
	 */
	private static final class CallSiteLinker {
		static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray(5);
		final Object value;
		final LinkageError error;

		CallSiteLinker(final Object value, final LinkageError error) {
			this.value = value;
			this.error = error;
		}

		static CallSiteLinker keep(final int pk, final Object value, final LinkageError error) {
			cells.compareAndSet(pk, null, new CallSiteLinker(value, error));
			return cells.get(pk);
		}

		/**
		 * A stored error is thrown again on every call, so a failed link fails the same way each
		 * time.
		 */
		Object get() {
			if (error != null) throw error;
			return value;
		}

		/**
		 * Calls the bootstrap handle with lookup, name and type. The result must be a CallSite
		 * whose target type equals arguments[2]; Errors pass through and other throwables become
		 * BootstrapMethodError.
		 */
		static Object site(final MethodHandle mh, final Object... arguments) {
			try {
				final Object obj = mh.invokeWithArguments(arguments);
				if (!(obj instanceof CallSite)) throw new ClassCastException();
				if (! ((CallSite) obj).getTarget().type().equals(arguments[2])) {
					throw new WrongMethodTypeException();
				}
				return obj;
			} catch (final Error e) {
				throw e;
			} catch (final Throwable e) {
				throw new BootstrapMethodError(e);
			}
		}

		/**
		 * The handle must take at least two parameters with a Lookup first. Its result then goes
		 * through an identity handle of the class in arguments[2], which checks it against that
		 * type.
		 */
		static Object constant(final MethodHandle mh, final Object... arguments) {
			try {
				if (mh.type().parameterCount() < 2) {
					throw new BootstrapMethodError();
				}
				if (mh.type().parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}
				return MethodHandles.identity((Class<?>) arguments[2]).invoke(mh.invokeWithArguments(arguments));
			} catch (final Error e) {
				throw e;
			} catch (final Throwable e) {
				throw new BootstrapMethodError(e);
			}
		}

		/**
		 * If the cause is already a LinkageError it is returned as is. Otherwise the exception
		 * maps to the matching error: IllegalAccessError, NoSuchMethodError or NoSuchFieldError,
		 * with IncompatibleClassChangeError as the default. The original cause, or the exception
		 * itself, is set as the cause.
		 */
		static LinkageError failure(final ReflectiveOperationException e) {
			if (e.getCause() instanceof LinkageError) {
				return (LinkageError) e.getCause();
			}
			LinkageError tw = new IncompatibleClassChangeError(e.getMessage());
			if (e instanceof IllegalAccessException) tw = new IllegalAccessError(e.getMessage());
			if (e instanceof NoSuchMethodException) tw = new NoSuchMethodError(e.getMessage());
			if (e instanceof NoSuchFieldException) tw = new NoSuchFieldError(e.getMessage());
			tw.initCause(e.getCause() == null ? e : e.getCause());
			return tw;
		}

		/**
		 * The generic cast lets any Throwable escape without a throws clause. It never returns, so
		 * callers write throw pass(e).
		 */
		static <T extends Throwable> RuntimeException pass(final Throwable throwable) throws T {
			throw (T) throwable;
		}
	}

	private static String linkSite0(final int idx, final long index) {
		// Uses cell 0; a LinkageError raised while linking is stored, so later calls rethrow it
		// instead of linking again.
		CallSiteLinker linker = CallSiteLinker.cells.get(0);
		if (linker == null) {
			try {
				linker = CallSiteLinker.keep(
						0,
						CallSiteLinker.site(
								linkHandle0(),
						MethodHandles.lookup(),
						"",
						linkType1()
									),
						null)
				;
			} catch (final LinkageError e) {
				linker = CallSiteLinker.keep(0, null, e);
			}
		}
		String root = null;
		try {
			// invokeExact needs the call type to be exactly (int, long) returning String, matching
			// linkType1; any other arity or type would throw WrongMethodTypeException.
			root = (String) ((CallSite)linker.get()).getTarget().invokeExact(idx, index);
			return root;
		} catch (final Throwable e) {
			throw CallSiteLinker.pass(e);
		}
	}

	/**
	 * Cell 1 is shared by all three linkSite methods. It holds a static method handle of this
	 * class with the type (Lookup, String, MethodType) returning CallSite.
	 */
	private static MethodHandle linkHandle0() {
		CallSiteLinker linker = CallSiteLinker.cells.get(1);
		if (linker == null) {
			try {
				linker = CallSiteLinker.keep(
						1,
						MethodHandles.lookup().findStatic(
								ColorAdjustPanel.class,
						"",
						linkType0()
						),
						null
				);
			} catch (final ReflectiveOperationException e) {
				linker = CallSiteLinker.keep(1, null, CallSiteLinker.failure(e));
			} catch (final LinkageError er) {
				linker = CallSiteLinker.keep(1, null, er);
			}
		}
		return (MethodHandle) linker.get();
	}

	private static MethodType linkType0() {
		return MethodType.methodType(CallSite.class, new Class[] {
				MethodHandles.Lookup.class,
				String.class,
				MethodType.class
		});
	}

	private static MethodType linkType1() {
		return MethodType.methodType(String.class, new Class[] {
				int.class,
				long.class
		});
	}

	/**
	 * The same as linkSite0 but on cell 2, so this call site is created and re-targeted
	 * separately.
	 */
	private static String linkSite1(final int idx, final long index) {
		CallSiteLinker linker = CallSiteLinker.cells.get(2);
		if (linker == null) {
			try {
				linker = CallSiteLinker.keep(
						2,
						CallSiteLinker.site(
								linkHandle0(),
						MethodHandles.lookup(),
						"",
						linkType1()
									),
						null)
				;
			} catch (final LinkageError e) {
				linker = CallSiteLinker.keep(2, null, e);
			}
		}
		String root = null;
		try {
			root = (String) ((CallSite)linker.get()).getTarget().invokeExact(idx, index);
			return root;
		} catch (final Throwable e) {
			throw CallSiteLinker.pass(e);
		}
	}

	/**
	 * The same pattern on cell 3.
	 */
	private static String linkSite2(final int idx, final long index) {
		CallSiteLinker linker = CallSiteLinker.cells.get(3);
		if (linker == null) {
			try {
				linker = CallSiteLinker.keep(
						3,
						CallSiteLinker.site(
								linkHandle0(),
								MethodHandles.lookup(),
								"",
								linkType1()
									),
						null)
				;
			} catch (final LinkageError e) {
				linker = CallSiteLinker.keep(3, null, e);
			}
		}
		String root = null;
		try {
			root = (String) ((CallSite)linker.get()).getTarget().invokeExact(idx, index);
			return root;
		} catch (final Throwable e) {
			throw CallSiteLinker.pass(e);
		}
	}

	/**
	 * Cell 4 holds a static handle whose type matches invokeLinked's parameters, as given by
	 * linkType2.
	 */
	private static MethodHandle linkHandle1() {
		CallSiteLinker linker = CallSiteLinker.cells.get(4);
		if (linker == null) {
			try {
				linker = CallSiteLinker.keep(
						4,
						MethodHandles.lookup().findStatic(
								ColorAdjustPanel.class,
						"",
						linkType2()
						),
						null
				);
			} catch (final ReflectiveOperationException e) {
				linker = CallSiteLinker.keep(4, null, CallSiteLinker.failure(e));
			} catch (final LinkageError er) {
				linker = CallSiteLinker.keep(4, null, er);
			}
		}
		return (MethodHandle) linker.get();
	}

	private static MethodType linkType2() {
		return MethodType.methodType(Object.class, new Class[] {
				MethodHandles.Lookup.class,
				MutableCallSite.class,
				String.class,
				MethodType.class,
				Object[].class
		});
	}

	/**
	 * The site's first target collects every call argument into an Object[] and puts lookup, the
	 * site, name and type before it, then is cast to the requested type. The first call therefore
	 * runs through the handle from linkHandle1.
	 */
	private static CallSite bootstrap(final MethodHandles.Lookup lookup, final String name, final MethodType type) {
		final MutableCallSite ms = new MutableCallSite(type);

		try {
			ms.setTarget(MethodHandles.explicitCastArguments(
						MethodHandles.insertArguments(
							linkHandle1().asCollector(Object[].class, type.parameterCount()),
							0, lookup, ms, name, type),
						type)
			);
		} catch (final Exception th) {
			throw new RuntimeException("" + " : " + name + " : " + type.toString(), th);
		}

		return ms;
	}

	/**
	 * The last argument must be a boxed Long key. The site is re-targeted before the call, so
	 * later calls go straight to the resolved member; this first call spreads its own arguments
	 * into the handle.
	 */
	private static Object invokeLinked(final MethodHandles.Lookup lookup, final MutableCallSite ms, final String name, final MethodType type, final Object[] args) {
		try {
			final MethodHandle mh = findTargetHandle(lookup, ms, name, type, (Long) args[args.length - 1]);
			ms.setTarget(MethodHandles.explicitCastArguments(mh, type));

			return mh.asSpreader(Object[].class, args.length).invoke(args);
		} catch (final Throwable th) {
			throw rethrow(th);
		}
	}

	/**
	 * The first char of name picks the handle kind. Four chars select a getter, setter, static
	 * getter or static setter. Among methods, 'Ù' selects virtual and 'H' static, and any other
	 * char selects findSpecial with the declaring class as caller.
	 */
	private static MethodHandle findTargetHandle(final MethodHandles.Lookup lookup, final MutableCallSite ms,final String name, final MethodType type, final long index) {
		final char kind = name.charAt(0);
		Field field = null;
		Method method = null;
		MethodHandle mh;

		try {
			if (kind == 'í' || kind == 'Í' || kind == 'Æ' || kind == 'V') {
				field = resolveField(index);

				Class<?> c = field.getDeclaringClass();
				String fieldName = field.getName();
				Class<?> fieldType = field.getType();

				if (kind == 'í') {
					mh = lookup.findGetter(c, fieldName, fieldType);
				} else if (kind == 'Í') {
					mh = lookup.findSetter(c, fieldName, fieldType);
				} else if (kind == 'Æ') {
					mh = lookup.findStaticGetter(c, fieldName, fieldType);
				} else {
					mh = lookup.findStaticSetter(c, fieldName, fieldType);
				}
			} else {
				method = resolveMethod(index);

				Class<?> c = method.getDeclaringClass();
				String methodName = method.getName();
				MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());

				if (kind == 'Ù') {
					mh = lookup.findVirtual(c, methodName, methodType);
				} else if (kind == 'H') {
					mh = lookup.findStatic(c, methodName, methodType);
				} else {
					mh = lookup.findSpecial(c, methodName, methodType, c);
				}
			}

			// Drops a trailing long so the handle fits a call type that carries the key last. For
			// type (int, long) returning String, a long is dropped at position 1.
			return MethodHandles.dropArguments(mh, type.parameterCount() - 1, long.class);
		} catch (final Exception e) {
			// The message holds the exception class, the resolved member if any, and the exception
			// text.
			StringBuilder sb = new StringBuilder();
			sb.append(e.getClass().getName()).append(" : ").append(field != null ? field.toString() : method != null ? method.toString() : " null ").append(" : ").append(e.toString());
			throw new RuntimeException(sb.toString());
		}
	}

	/**
	 * Works like CallSiteLinker.pass and never returns.
	 */
	private static <T extends Throwable> RuntimeException rethrow(final Throwable t) throws T {
		throw (T) t;
	}

	// Toggles the collapsed state of the panel it was created for
	private static class ChangeHandler implements EventHandler {
		/**
		 * The panel whose collapsed flag this handler flips.
		 */
		private ColorAdjustPanel parent;
		ChangeHandler(ColorAdjustPanel setting) {
			this.parent = setting;
		}
		
		@Override
		public void onEvent(Event2 event) {
			// Only an EventPress flips the flag, once per press; other events are ignored.
			if (event instanceof EventPress) {
				parent.collapsed = !parent.collapsed;
			}
		}
	}
}
