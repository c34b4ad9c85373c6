/*
 * Draws a badge-style row, positions a child ProgressBar at its right edge, and at runtime
 * resolves classes, methods and fields from encoded table entries to link method-handle call
 * sites. Drawing covers a background panel, an inset fill while active, a status dot, a label, and
 * a count badge when count is positive. Toggled state comes from an attached Hoverable when one is
 * set, otherwise from a flag that handleEvent flips. The static tables resolved and names are
 * shared by every lookup; each slot is decoded once and then replaced by its resolved Class,
 * Method or Field. The indicator's label is produced by siteString, which links a call site
 * through CallSiteCache on first use and invokes it on each call.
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

public class BadgeWidget extends Component2 {

	/**
	 * Fill colour of the status dot outline while toggled; it is set only by the constructor.
	 */
	private Color color8;
	private String text;
	/**
	 * The badge is drawn only when count is above zero, so the -1 from the two-argument
	 * constructor means no badge.
	 */
	private int count;
	/**
	 * Used for the dot size and, through integer division 5 / 2 = 2, for the vertical offset that
	 * centres the dot.
	 */
	private int dotSize = 5;
	/**
	 * Set by stop() and cleared by reset() only while the mouse is outside; together with
	 * isToggled() it picks the label colour and whether the inset fill is drawn.
	 */
	private boolean active;
	/**
	 * Starts true; while a listener is attached, reads go to the listener instead, though
	 * setToggled and handleEvent still write this field.
	 */
	private boolean toggled = true;

	/**
	 * Initialised before the constructor body runs, so the first BadgeWidget built also triggers
	 * the linking inside siteString.
	 */
	private ProgressBar indicator = new ProgressBar(siteString(3595, 295569681592729L));

	/**
	 * When non-null it supplies isToggled() and is notified after every handleEvent; addListener
	 * keeps only the most recent one.
	 */
	private Hoverable listener;

	public BadgeWidget(Color color, String text) {
		// A count of -1 suppresses the count badge.
		this(color, text, -1);
	}

	public BadgeWidget(Color color, String text, int count) {
		this.color8 = color;
		this.text = text;
		this.count = count;
		// Registers the indicator as a child so the parent component manages it alongside this
		// widget.
		addChildren(new Component2[]{indicator});
	}

	public boolean isActive() {
		return active;
	}

	public boolean isToggled() {
		// An attached listener's hover state takes precedence over the stored flag.
		return listener != null ? listener.isHovered() : toggled;
	}

	public void setToggled(boolean toggled) {
		this.toggled = toggled;
	}

	public void setText(String text) {
		this.text = text;
	}

	public ProgressBar getIndicator() {
		return indicator;
	}

	/**
	 * Forwards the style to the indicator and returns this so calls can be chained.
	 */
	public BadgeWidget setStyle(Action action) {
		indicator.setStyle(action);
		return this;
	}

	/**
	 * Replaces any previously attached listener and returns this for chaining.
	 */
	public BadgeWidget addListener(Hoverable listener) {
		this.listener = listener;
		return this;
	}

	@Override
	public void start() {
		// One renderer scaled to 0.9 is used both to measure and to draw the label and the count,
		// so both use the same metrics.
		FontRenderer2 text = createScaledRenderer(0.9);
		double textH = text.measureHeight(this.text);

		// Both active and toggled give textHighlight, either one alone gives textPrimary, and
		// neither gives textMuted.
		Color color = active ?
				isToggled() ? Palette2.textHighlight : Palette2.textPrimary :
				isToggled() ? Palette2.textPrimary : Palette2.textMuted;
		// background
		RenderUtil.drawSolidRect(
				getGear() + 5, getRpm() + 1,
				getWidth() - 10, getHeight() - 2,
				Palette2.background
		);

		// inner border while active
		if (active) {
			// Inset by half a unit on every side and drawn over the background, so it covers
			// nearly the whole panel while active.
			RenderUtil.drawSolidRect(
					getGear() + 5 + 0.5, getRpm() + 1 + 0.5,
					getWidth() - 10 - 1, getHeight() - 2 - 1,
					Palette2.borderColor
			);
		}

		// status dot
		if (isToggled()) {
			// When toggled, the dot is an outline in color8; otherwise it is a rounded rect in
			// dotInactive. Both share the same position and size.
			RenderUtil.drawRectOutline(
					(float)(getGear() + 10),
					(float)(getRpm() + (double) getHeight() / 2 - dotSize / 2),
					dotSize,
					0.5,
					color8
			);
		} else {
			RenderUtil.drawRoundedRect(
					(float)(getGear() + 10),
					(float)(getRpm() + (double) getHeight() / 2 - dotSize / 2),
					dotSize,
					1f,
					0.5f,
					Palette2.dotInactive
			);
		}

		// label
		text.drawText(this.text, getGear() + 15 + 8,
				getRpm() + (double) getHeight() / 2 - textH / 2,
				color
		);

		// indicator placement at the right edge
		indicator.setThrottle(getGear() + getWidth() - 10 - 8);
		// The indicator's placement is recomputed on every start() call, so it follows changes to
		// this widget's size and position.
		indicator.setBrake(getRpm());
		indicator.setSteering(getHeight());

		// count badge
		if (count > 0) {
			// Adds 5 units of padding to the measured width. For example, if "12" measures 10,
			// then textW is 15, the badge spans from getWidth()-40 to getWidth()-25 past
			// getGear(), and the digits start at getWidth()-37.5.
			double textW = text.measureWidth("" + count) + 5;
			RenderUtil.drawRoundedRectSimple(
					getGear() + getWidth() - 25 - textW,
					getRpm() + 1,
					textW + 5,
					getHeight() - 2,
					Palette2.badgeBackground
			);
			text.drawText(
					"" + count,
					getGear() + getWidth() - 22.5 - textW,
					getRpm() + (double) getHeight() / 2 - textH / 2,
					Palette2.textPrimary
			);
		}
	}

	@Override
	public void reset() {
		// Clears active only when the mouse has left, so a reset with the mouse still inside keeps
		// the active look.
		if (active && !containsMouse()) {
			active = false;
		}
	}

	@Override
	public void pause() {
	}

	@Override
	public void stop() {
		// Sets active; it stays set until a reset() occurs with the mouse outside.
		active = true;
	}

	@Override
	public double getSpeed() {
		return 110;
	}

	@Override
	public void handleEvent(Event2 action) {
		// The flag flips first and the listener is notified afterwards.
		toggled = !toggled;
		if (listener != null) listener.notifyChanged();
	}

	@Override
	public double getThrottle() {
		return 17.5;
	}

	// ---- Linkage bootstrap ----

	private static void initTables() {
		// Slot 1 gets both a name and a resolved class up front, so loadString skips decoding it
		// and resolveClass returns int.class directly. The other slots keep strings that are
		// decoded on first use.
		resolved[0] = "";
		resolved[1] = int.class;
		names[1] = "java/lang/Integer";
		resolved[2] = "";
		resolved[3] = "";
		resolved[4] = "";
	}

	/**
	 * T is inferred as an unchecked type at each call site, so a checked Throwable can be thrown
	 * without being declared. The method never returns, and its return type lets callers write
	 * throw.
	 */
	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable throwable) throws T {
		throw (T) throwable;
	}

	// decodes the table entry selected by the upper bits of the operand, once
	private static int loadString(long operand) {
		// The top 18 bits select the table slot; an index of 5 or more fails with
		// ArrayIndexOutOfBoundsException.
		int index = (int) (operand >>> 46);
		// A slot that already has a decoded name is returned without decoding it again.
		if (names[index] != null) return index;
		Object entry = resolved[index];
		// A slot whose entry is no longer a String has already been resolved, so there is nothing
		// to decode.
		if (!(entry instanceof String)) return index;
		int cipherIndex = 0;
		// Bits 42 to 47 select a subtraction value from this fixed table; cases 0 to 62 are
		// listed, and 63 falls to the default.
		cipherIndex = switch ((int) (operand >>> 42 & 0x3FL)) {
            case 0 -> 5;
            case 1 -> 18;
            case 2 -> 34;
            case 3 -> 0;
            case 4 -> 58;
            case 5 -> 12;
            case 6 -> 46;
            case 7 -> 1;
            case 8 -> 54;
            case 9 -> 14;
            case 10 -> 48;
            case 11 -> 44;
            case 12 -> 43;
            case 13 -> 33;
            case 14 -> 8;
            case 15 -> 40;
            case 16 -> 13;
            case 17 -> 47;
            case 18 -> 19;
            case 19 -> 57;
            case 20 -> 42;
            case 21 -> 49;
            case 22 -> 50;
            case 23 -> 31;
            case 24 -> 37;
            case 25 -> 6;
            case 26 -> 15;
            case 27 -> 4;
            case 28 -> 24;
            case 29 -> 17;
            case 30 -> 61;
            case 31 -> 59;
            case 32 -> 56;
            case 33 -> 11;
            case 34 -> 41;
            case 35 -> 52;
            case 36 -> 28;
            case 37 -> 62;
            case 38 -> 2;
            case 39 -> 39;
            case 40 -> 51;
            case 41 -> 55;
            case 42 -> 20;
            case 43 -> 22;
            case 44 -> 36;
            case 45 -> 16;
            case 46 -> 30;
            case 47 -> 63;
            case 48 -> 26;
            case 49 -> 10;
            case 50 -> 7;
            case 51 -> 32;
            case 52 -> 25;
            case 53 -> 23;
            case 54 -> 21;
            case 55 -> 29;
            case 56 -> 60;
            case 57 -> 3;
            case 58 -> 27;
            case 59 -> 53;
            case 60 -> 45;
            case 61 -> 38;
            case 62 -> 35;
            default -> 9;
        };
		int[] keys = new int[6];
		for (int i = 0; i < 6; i++) {
			// Takes six 7-bit fields of the operand, from bits 35 to 41 down to bits 0 to 6,
			// subtracts the table value, and wraps into 0 to 127. For example, a field of 3 minus
			// 5 gives -2, which becomes 126.
			int value = (int) (operand >>> (5 - i) * 7 & 0x7FL) - cipherIndex;
			if (value < 0) value += 128;
			keys[i] = value;
		}
		char[] chars = ((String) entry).toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key = keys[i % keys.length];
			// A zero key ends decoding, and the remaining characters are kept as stored.
			if (key == 0) break;
			chars[i] = (char) (chars[i] ^ key);
		}
		names[index] = new String(chars);
		return index;
	}

	/**
	 * Decodes the slot's name, loads the class with Class.forName, and caches the Class in the
	 * slot. A load failure becomes a RuntimeException that carries only the exception's text.
	 */
	private static Class resolveClass(long entry) {
		Class resolved;
		int index = loadString(entry);
		Object cached = BadgeWidget.resolved[index];
		try {
			if (cached instanceof String) {
				BadgeWidget.resolved[index] = resolved = Class.forName(names[index]);
				return resolved;
			}
		}
		catch(Exception exception) {
			throw new RuntimeException(exception.toString());
		}
		resolved = (Class)cached;
		return resolved;
	}

	/**
	 * Checks the class's own declared methods first, then searches its interfaces depth-first,
	 * recursing into their superinterfaces.
	 */
	private static Method findMethod(Class clazz, String name, Class returnType, int paramCount, Class[] paramTypes) {
		Method m = findDeclaredMethod(clazz, name, returnType, paramCount, paramTypes);
		if (m != null) return m;
		Class[] ifaces = clazz.getInterfaces();
		if (ifaces != null) for (int i = 0; i < ifaces.length; i++) {
			m = findMethod(ifaces[i], name, returnType, paramCount, paramTypes);
			if (m != null) return m;
		}
		return null;
	}

	/**
	 * Returns the first declared method whose name, return type and every parameter type match
	 * exactly by identity, so subtypes never match.
	 */
	private static Method findDeclaredMethod(Class clazz, String name, Class returnType, int paramCount, Class[] paramTypes) {
		for (Method m : clazz.getDeclaredMethods()) {
			if (!m.getName().equals(name) || m.getReturnType() != returnType) continue;
			Class[] params = m.getParameterTypes();
			if (params.length != paramCount) continue;
			boolean match = true;
			for (int i = 0; i < paramCount; i++) {
				if (params[i] != paramTypes[i]) {
					match = false; break;
				}
			}
			if (match) return m;
		}
		return null;
	}

	/**
	 * Looks for the field among the class's declared fields first, then recursively among its
	 * interfaces.
	 */
	private static Field findField(Class clazz, String name, Class type) {
		Field f = findDeclaredField(clazz, name, type);
		if (f != null) return f;
		Class[] ifaces = clazz.getInterfaces();
		if (ifaces != null) for (int i = 0; i < ifaces.length; i++) {
			f = findField(ifaces[i], name, type);
			if (f != null) return f;
		}
		return null;
	}

	/**
	 * Requires both the name and the exact field type to match.
	 */
	private static Field findDeclaredField(Class clazz, String name, Class type) {
		for (Field f : clazz.getDeclaredFields()) {
			if (f.getName().equals(name) && f.getType() == type) return f;
		}
		return null;
	}

	/**
	 * The decoded descriptor is separated by char 8: a base-36 owner-class key, the member name,
	 * then type keys each followed by a separator. The last type key is the return type and the
	 * earlier ones are parameters.
	 */
	private static Method resolveMethod(long key) {
		int entryIndex = BadgeWidget.loadString(key);
		Object object = BadgeWidget.resolved[entryIndex];
		Method method;
		if (object instanceof String) {
			String descriptor = BadgeWidget.names[entryIndex];
			int end = descriptor.indexOf(8);
			Class clazz = BadgeWidget.resolveClass(Long.parseLong(descriptor.substring(0, end), 36));
			int start = end + 1;
			end = descriptor.indexOf(8, start);
			String name = descriptor.substring(start, end);
			// count the separator-terminated type entries after the name
			int length = -1;
			int scan = end;
			do {
				length++;
				scan++;
			} while ((scan = descriptor.indexOf(8, scan)) > -1);
			Class[] params = new Class[length - 1];
			Class returnType = null;
			int cursor = end + 1;
			for (int i = 0; i < length; cursor = ++end) {
				end = descriptor.indexOf(8, cursor);
				returnType = BadgeWidget.resolveClass(Long.parseLong(descriptor.substring(cursor, end), 36));
				if (i < params.length) params[i] = returnType;
				++i;
			}
			int paramCount = params.length;
			Class current = clazz;
			// Searches declared methods, private ones included, up the superclass chain and stops
			// after java.lang.Object. The resolved Method replaces the descriptor string in the
			// slot.
			while (true) {
				method = BadgeWidget.findDeclaredMethod(current, name, returnType, paramCount, params);
				if (method != null) {
					BadgeWidget.resolved[entryIndex] = method;
					return method;
				}
				if (current.getName().equals("java.lang.Object")) break;
				if ((current = current.getSuperclass()) == null) {
					BadgeWidget.resolveClass(269111956776762L);
					break;
				}
			}
			// If no class in the chain declares the method, the interfaces of each class in the
			// chain are searched next.
			current = clazz;
			while (true) {
				Class[] ifaces = current.getInterfaces();
				if (ifaces != null) {
					for (int i = 0; i < ifaces.length; i++) {
						method = BadgeWidget.findMethod(ifaces[i], name, returnType, paramCount, params);
						if (method != null) {
							BadgeWidget.resolved[entryIndex] = method;
							return method;
						}
					}
				}
				if (current.getName().equals("java.lang.Object")) break;
				if ((current = current.getSuperclass()) == null) current = BadgeWidget.resolveClass(269111956776762L);
			}
			// When nothing matches, the error message lists the owner, return type, name and
			// parameter types.
			StringBuffer stringBuffer = new StringBuffer();
			stringBuffer.append("NoSuchMethodException in ").append(clazz.getName()).append(' ').append(returnType.getName()).append(' ').append(name).append('(');
			int pi = 0;
			while (pi < paramCount) {
				stringBuffer.append(params[pi].getName());
				if (++pi < paramCount) {
					stringBuffer.append(", ");
				}
			}
			stringBuffer.append(')');
			throw new RuntimeException(stringBuffer.toString());
		}
		method = (Method)object;
		return method;
	}

	/**
	 * The field descriptor has the owner key, the name, and a type key that runs to the end of the
	 * string. For each class, the search checks declared fields, then interfaces, then moves to
	 * the superclass, and fails at java.lang.Object.
	 */
	private static Field resolveField(long key) {
		int entryIndex = BadgeWidget.loadString(key);
		Object object = BadgeWidget.resolved[entryIndex];
		Field field;
		if (object instanceof String) {
			int end;
			String descriptor = BadgeWidget.names[entryIndex];
			int start = descriptor.indexOf(8);
			Class clazz = BadgeWidget.resolveClass(Long.parseLong(descriptor.substring(0, start), 36));
			end = descriptor.indexOf(8, ++start);
			String name = descriptor.substring(start, end);
			Class type = BadgeWidget.resolveClass(Long.parseLong(descriptor.substring(++end), 36));
			Class current = clazz;
			do {
				if ((field = BadgeWidget.findDeclaredField(current, name, type)) != null) {
					BadgeWidget.resolved[entryIndex] = field;
					return field;
				}
				Class[] ifaces = current.getInterfaces();
				if (ifaces != null) {
					for (int i = 0; i < ifaces.length; i++) {
						field = BadgeWidget.findField(ifaces[i], name, type);
						if (field == null) continue;
						BadgeWidget.resolved[entryIndex] = field;
						return field;
					}
				}
				if (current.getName().equals("java.lang.Object"))
					throw new RuntimeException("NoSuchFieldException in " + clazz.getName() + " " + type.getName() + " " + name);
				if ((current = current.getSuperclass()) == null) current = BadgeWidget.resolveClass(269111956776762L);
			} while (true);
		}
		field = (Field)object;
		return field;
	}

	/**
	 * The first character of mode decides the handle kind: four values select field getters or
	 * setters, two select virtual or static methods, and any other value uses findSpecial.
	 */
	private static MethodHandle createHandle(MethodHandles.Lookup lookup, MutableCallSite callSite, String mode, MethodType type, long entry) {
		Method m = null;
		Field field = null;
		try {
			MethodHandle mh;
			if (mode.charAt(0) != 222 && mode.charAt(0) != 79 && mode.charAt(0) != 205 && mode.charAt(0) != 219) {
				m = BadgeWidget.resolveMethod(entry);
				Class clazz = m.getDeclaringClass();
				String name = m.getName();
				MethodType mt = MethodType.methodType((Class)m.getReturnType(), (Class[])m.getParameterTypes());
				// the first character of the mode selects the lookup kind
				if (mode.charAt(0) == 88) {
					mh = lookup.findVirtual(clazz, name, mt);
				} else if (mode.charAt(0) == 186) {
					mh = lookup.findStatic(clazz, name, mt);
				} else mh = lookup.findSpecial(clazz, name, mt, clazz);
			} else {
				Field f = BadgeWidget.resolveField(entry);
				field = f;
				Class clazz = f.getDeclaringClass();
				String name = f.getName();
				Class fieldType = f.getType();
				if (mode.charAt(0) == 222) {
					mh = lookup.findGetter(clazz, name, fieldType);
				} else if (mode.charAt(0) == 79) {
					mh = lookup.findSetter(clazz, name, fieldType);
				} else if (mode.charAt(0) == 205) {
					mh = lookup.findStaticGetter(clazz, name, fieldType);
				} else {
					mh = lookup.findStaticSetter(clazz, name, fieldType);
				}
			}
			// The call site's last parameter is the long key that selects the member. Dropping it
			// makes the resolved handle accept the same arguments as the site while ignoring the
			// key.
			return MethodHandles.dropArguments((MethodHandle)mh, (int)(type.parameterCount() - 1), (Class<?>[])new Class[]{Long.TYPE});
		}
		catch (Exception exception) {
			// The message names the exception class, the member if one was resolved, and the
			// exception text.
			StringBuilder sb = new StringBuilder();
			sb.append(exception.getClass().getName()).append(" : ").append(field != null ? field.toString() : m != null ? m.toString() : " null ").append(" : ").append(exception.toString());
			throw new RuntimeException(sb.toString());
		}
	}

	/**
	 * The site starts with a target that gathers all arguments into an Object[] and calls
	 * invokeHandle with the lookup, site, mode and type already bound. explicitCastArguments
	 * adapts that target to the site's declared type.
	 */
	private static CallSite bootstrap(MethodHandles.Lookup lookup, String mode, MethodType type) {
		MutableCallSite callSite = new MutableCallSite(type);
		try {
			MethodHandle handle = MethodHandles.insertArguments(BadgeWidget.invokeHandle().asCollector(Object[].class, type.parameterCount()), 0, lookup, callSite, mode, type);
			callSite.setTarget(MethodHandles.explicitCastArguments((MethodHandle)handle, type));
			return callSite;
		}
		catch (Exception exception) {
			throw new RuntimeException("" + " : " + mode + " : " + type.toString(), exception);
		}
	}

	private static final Object[] resolved = new Object[5];
	private static final String[] names = new String[5];

	static {
		BadgeWidget.initTables();
	}

	/**
	 * On the first call, builds the direct handle from the trailing Long key and installs it as
	 * the site's target, so later calls bypass this method. The current call is served by
	 * spreading args into the new handle.
	 */
	private static Object invokeBootstrap(MethodHandles.Lookup lookup, MutableCallSite callSite, String mode, MethodType type, Object[] args) {
		try {
			MethodHandle target = BadgeWidget.createHandle(lookup, callSite, mode, type, (Long)args[args.length - 1]);
			callSite.setTarget(MethodHandles.explicitCastArguments((MethodHandle)target, type));
			target = target.asSpreader(Object[].class, args.length);
			return Object.class.cast(target.invoke(args));
		}
		catch (Throwable thrown) {
            throw BadgeWidget.rethrowUnchecked(thrown);
        }
	}

	/**
	 * Cell 0 holds the linked string CallSite, cell 1 the bootstrap handle, and cell 2 the invoke
	 * handle. Failures are cached as well, so each later get() rethrows the same error.
	 */
	private static final class CallSiteCache {
		private static final AtomicReferenceArray<CallSiteCache> cells =
				new AtomicReferenceArray<>(3);
		private final Object value;
		private final LinkageError error;
		CallSiteCache(Object value, LinkageError error) { this.value = value; this.error = error; }
		static CallSiteCache store(int index, Object value, LinkageError error) {
			CallSiteCache fresh = new CallSiteCache(value, error);
			// compareAndSet lets the first stored result win a race, and reading the cell back
			// gives every caller that same object.
			cells.compareAndSet(index, null, fresh);
			return cells.get(index);
		}
		Object get() {
			if (error != null) throw error;
			return value;
		}
		/**
		 * Rejects a bootstrap result that is not a CallSite or whose target type differs from the
		 * requested type in arguments[2]. Errors pass through unchanged, and other throwables are
		 * wrapped in BootstrapMethodError.
		 */
		static Object link(MethodHandle bootstrap, Object... arguments) {
			try {
				Object result = bootstrap.invokeWithArguments(arguments);
				if (!(result instanceof CallSite)) throw new ClassCastException();
				if (!((CallSite) result).getTarget().type().equals(arguments[2])) throw new WrongMethodTypeException();
				return result;
			} catch (Error thrown) {
				throw thrown;
			} catch (Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
		}
		/**
		 * Requires at least two parameters with a Lookup first, and converts the bootstrap result
		 * to the class in arguments[2] through an identity handle.
		 */
		static Object linkConstant(MethodHandle bootstrap, Object... arguments) {
			try {
				if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}
				return MethodHandles.identity((Class<?>) arguments[2])
						.invoke(bootstrap.invokeWithArguments(arguments));
			} catch (Error thrown) {
				throw thrown;
			} catch (Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
		}
		/**
		 * A LinkageError cause is returned as is. Otherwise IllegalAccess, NoSuchMethod and
		 * NoSuchField exceptions map to their matching errors, and anything else maps to
		 * IncompatibleClassChangeError.
		 */
		static LinkageError toLinkageError(ReflectiveOperationException thrown) {
			if (thrown.getCause() instanceof LinkageError) {
				return (LinkageError) thrown.getCause();
			}
			LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
			if (thrown instanceof IllegalAccessException) error = new IllegalAccessError(thrown.getMessage());
			if (thrown instanceof NoSuchMethodException) error = new NoSuchMethodError(thrown.getMessage());
			if (thrown instanceof NoSuchFieldException) error = new NoSuchFieldError(thrown.getMessage());
			error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
			return error;
		}
		static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T { throw (T) thrown; }
	}

	/**
	 * Links cell 0 once and then calls the site's target with invokeExact. That requires exactly
	 * an int and a long in and a String out, matching stringSiteType.
	 */
	private static String siteString(int invocation, long token) {
		CallSiteCache cache = CallSiteCache.cells.get(0);
		if (cache == null) {
			try {
				cache = CallSiteCache.store(0, CallSiteCache.link(stringBootstrap(),
						MethodHandles.lookup(), "", stringSiteType()), null);
			} catch (LinkageError thrown) {
				cache = CallSiteCache.store(0, null, thrown);
			}
		}
		try {
			return (String) ((CallSite) cache.get()).getTarget().invokeExact(invocation, token);
		} catch (Throwable thrown) {
			throw CallSiteCache.rethrow(thrown);
		}
	}

	/**
	 * Looks up the bootstrap handle once with callSiteType and caches either the handle or the
	 * linkage error in cell 1.
	 */
	private static MethodHandle stringBootstrap() {
		CallSiteCache cache = CallSiteCache.cells.get(1);
		if (cache == null) {
			try {
				cache = CallSiteCache.store(1, MethodHandles.lookup().findStatic(BadgeWidget.class,
						"", callSiteType()), null);
			} catch (ReflectiveOperationException thrown) {
				cache = CallSiteCache.store(1, null, CallSiteCache.toLinkageError(thrown));
			} catch (LinkageError thrown) {
				cache = CallSiteCache.store(1, null, thrown);
			}
		}
		return (MethodHandle) cache.get();
	}

	private static MethodType stringSiteType() {
		Class<?>[] types = {int.class, long.class};
		return MethodType.methodType(String.class, types);
	}

	private static MethodType callSiteType() {
		Class<?>[] types = {MethodHandles.Lookup.class, String.class, MethodType.class};
		return MethodType.methodType(CallSite.class, types);
	}
	private static MethodType invokeType() {
		Class<?>[] types = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
		return MethodType.methodType(Object.class, types);
	}
	/**
	 * Caches the handle that the bootstrap targets call into in cell 2; its type must match
	 * invokeType for asCollector in bootstrap to fit.
	 */
	private static MethodHandle invokeHandle() {
		CallSiteCache cache = CallSiteCache.cells.get(2);
		if (cache == null) {
			try {
				cache = CallSiteCache.store(2, MethodHandles.lookup().findStatic(BadgeWidget.class,
						"", invokeType()), null);
			} catch (ReflectiveOperationException thrown) {
				cache = CallSiteCache.store(2, null, CallSiteCache.toLinkageError(thrown));
			} catch (LinkageError thrown) {
				cache = CallSiteCache.store(2, null, thrown);
			}
		}
		return (MethodHandle) cache.get();
	}
}
