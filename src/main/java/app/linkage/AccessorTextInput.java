/*
 * A text input bound to an Accessor: text changes are pushed to the host's name, and start() draws
 * a bordered box, the host's label, the text (scrolled left when too wide) and a caret while
 * focused. When the field is empty and unfocused, the shown string comes from callSiteTarget,
 * which links a call site once and caches it in Linkage cells. The static part resolves classes,
 * fields and methods from a packed long key: decodeIndex picks a slot and fills names,
 * resolveClass/Field/Method replace the slot's string with the reflective object, and
 * resolveHandle turns it into a method handle. bootstrap installs a call-site target that, on
 * first call, goes through a handle typed like invokeBootstrap, which resolves the real handle and
 * retargets the site so later calls skip resolution.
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

import org.lwjgl.opengl.GL11;

public class AccessorTextInput extends TextInput {
	/**
	 * Receives every text change through setName and supplies the label and angle text on each
	 * draw.
	 */
	private final Accessor host;

	public AccessorTextInput(Accessor context) {
		super("");
		this.host = context;
		attach(context);
	}

	@Override
	public void onInit() {
		setup();
	}

	@Override
	public double getThrottle() {
		return 25;
	}

	@Override
	public double getSpeed() {
		return 110;
	}

	@Override
	public void setText(String text) {
		// Reads back getText() rather than using the argument, so the host gets the value the base
		// class actually stored.
		super.setText(text);
		host.setName(getText());
	}

	@Override
	public void setContainer(Container container) {
		super.setContainer(container);
		// The container's string form becomes the text and, through setText, also the host's name.
		setText(container.toString());
	}

	@Override
	public double getInnerRight() {
		// Used as the visible text width in the scroll check in start(); for a width of 120 it
		// gives 100.
		return getWidth() - 20;
	}

	/**
	 * Draws the widget; it also refreshes label and text from the host before drawing.
	 */
	@Override
	public void start() {
		onShowHook();
		setLabel(host.getLabel());
		// Host text is not copied in while focused, so what the user is typing is not overwritten
		// on each draw.
		if (!isFocused()) {
			setText(host.getAngle());
		}
		double y = getY() + 10;
		double height = 14;

		// The inner rectangle is inset by 0.5 on every side and drawn over the outer one, leaving
		// a 0.5-wide border in the animator's color.
		RenderUtil.drawRoundedRectSimple(getX() + 5, y, getWidth() - 10,
				height, animator.getColor());
		RenderUtil
				.drawRoundedRectSimple(getX() + 5 + 0.5, y + 0.5,
						getWidth() - 10 - 1, height - 1, AccessorTextInput.palette.inputBackground);

		getFont(0.8).drawString(this.host.getLabel(), getX() + 5, getY() + 2, AccessorTextInput.palette.labelColor);

		FontRenderer2 fontRenderer2 = getFont(0.9);

		// Centers the text vertically in the 14-high box: with a string height of 8, textY = y + 7
		// - 4 = y + 3.
		double textY = y + height / 2 - fontRenderer2.getStringHeight(getPlaceholder()) / 2;

		String text = getText();
		boolean focused = isFocused();
		boolean x = false;
		// Real text is kept when non-empty or when focused; only an empty, unfocused field shows
		// the string from callSiteTarget.
		if (getText() != null && getText().length() >= 1 || focused) {
		} else {
			text = callSiteTarget(4113, 293156377211295L);
		}

		// Guards the substring and width calls below against a null from getText() or
		// callSiteTarget.
		if (text == null) {
			text = "";
		}

		// scroll the text left when it is wider than the inner area
		double v = fontRenderer2.getStringWidth(getText()) - getInnerRight();
		if (v > 0) {
			x = true;
			RenderUtil.startScissor(getX() + 5 + 3, getY() + 2 + 0.5, getWidth() - 10,
					getHeight() - 5);
		}

		double offsetText = x ? -v : 0;
		fontRenderer2.drawString(text, getX() + 10 + offsetText, textY,
				AccessorTextInput.palette.textColor);
		if (x) {
			// The scissor test is switched off only when it was enabled above, right after the
			// text is drawn.
			GL11.glDisable(GL11.GL_SCISSOR_TEST);
		}

		if (focused) {
			// The cursor is clamped into 0..text.length() and written back, so substring cannot
			// throw after the text shrank.
			int caret = cursor;
			if (caret > text.length()) {
				caret = cursor = text.length();
			}
			if (caret < 0) {
				caret = cursor = 0;
			}
			String beforeCaret = text.substring(0, caret);
			double d = fontRenderer2.getStringWidth(beforeCaret);
			FontRenderer2 fr2 = getFont(1.2);
			// The caret sits at the text start plus the prefix width plus the same scroll offset,
			// so it follows the shifted text.
			drawCursor(fr2, getX() + 10 + d + offsetText, textY - 1);
		}

		if (focused) {
			if (SoundGate.isPlayable(8)) {
				// The blink timer is reset once 100 has elapsed, and only while
				// SoundGate.isPlayable(8) is true.
				if (getBlinkTimer().hasElapsed(100)) {
					getBlinkTimer().reset();
				}
			}
		}

	}
	/**
	 * Holds one link result, either a value or the LinkageError that producing it raised. cells
	 * has three slots: 0 for the bootstrap handle, 1 for the call site and 2 for the site
	 * bootstrap handle.
	 */
	private static final class Linkage {
		static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(3);
		final Object value;
		final LinkageError error;

		Linkage(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		static Linkage keep(int slot, Object value, LinkageError error) {
			// compareAndSet from null lets only the first writer win under a race; the returned
			// cell is whatever was stored, possibly another thread's result.
			cells.compareAndSet(slot, null, new Linkage(value, error));
			return cells.get(slot);
		}

		Object get() {
			if (error != null) {
				// A cached failure is rethrown on each later get, so a failed link fails the same
				// way every time without being retried.
				throw error;
			}
			return value;
		}

		/**
		 * Runs a bootstrap handle and checks that it returned a CallSite whose target type equals
		 * arguments[2]. Errors pass through unchanged; any other Throwable is wrapped in
		 * BootstrapMethodError.
		 */
		static Object site(MethodHandle bootstrap, Object... arguments) {
			try {
				Object value = bootstrap.invokeWithArguments(arguments);
				if (!(value instanceof CallSite)) {
					throw new ClassCastException();
				}
				if (!((CallSite) value).getTarget().type().equals(arguments[2])) {
					throw new WrongMethodTypeException();
				}
				return value;
			} catch (Error error) {
				throw error;
			} catch (Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
		}

		/**
		 * Requires a bootstrap taking at least two parameters with a Lookup first, then casts its
		 * result through an identity handle of the class in arguments[2].
		 */
		static Object constant(MethodHandle bootstrap, Object... arguments) {
			try {
				if (bootstrap.type().parameterCount() < 2
						|| bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}
				return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
			} catch (Error error) {
				throw error;
			} catch (Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
		}

		/**
		 * Maps a reflective exception to the matching LinkageError; a cause that already is a
		 * LinkageError is returned as is. The default IncompatibleClassChangeError is replaced by
		 * the later type checks.
		 */
		static LinkageError failure(ReflectiveOperationException thrown) {
			if (thrown.getCause() instanceof LinkageError) {
				return (LinkageError) thrown.getCause();
			}
			LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
			if (thrown instanceof IllegalAccessException) {
				error = new IllegalAccessError(thrown.getMessage());
			}
			if (thrown instanceof NoSuchMethodException) {
				error = new NoSuchMethodError(thrown.getMessage());
			}
			if (thrown instanceof NoSuchFieldException) {
				error = new NoSuchFieldError(thrown.getMessage());
			}
			// The cause is the exception's own cause when present, otherwise the exception itself.
			error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
			return error;
		}

		/**
		 * The unchecked cast to T lets a checked Throwable be thrown without a throws clause; the
		 * RuntimeException return type lets callers write throw pass(...).
		 */
		static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
			throw (T) thrown;
		}
	}

	/**
	 * Each entries slot holds either a pending String or, once resolved, the Class, Field or
	 * Method that replaces it; names holds the text derived for that slot.
	 */
	private static final Object[] entries = new Object[5];
	private static final String[] names = new String[5];

	static {
		initTables();
	}

	private static void initTables() {
		entries[0] = "";
		// Slot 1 is filled in advance with both a Class and a name, so decodeIndex and
		// resolveClass return at once for it.
		entries[1] = int.class;
		names[1] = "java/lang/Integer";
		entries[2] = "";
		entries[3] = "";
		entries[4] = "";
	}

	// Decodes the entry's name once and caches it in names
	private static int decodeIndex(long packed) {
		// The bits from 46 up select the slot; a packed value with 2 there uses slot 2.
		int slot = (int) (packed >>> 46);
		if (names[slot] != null) {
			return slot;
		}
		Object cell = entries[slot];
		// A slot already holding a resolved object is returned without deriving any name.
		if (!(cell instanceof String)) {
			return slot;
		}
		int seed;
		// Bits 42 to 47 choose one of 64 seeds: cases 0 to 62 plus the default for 63.
		switch ((int) (packed >>> 42 & 0x3f)) {
		case 0:
			seed = 1;
			break;
		case 1:
			seed = 0;
			break;
		case 2:
			seed = 12;
			break;
		case 3:
			seed = 35;
			break;
		case 4:
			seed = 38;
			break;
		case 5:
			seed = 23;
			break;
		case 6:
			seed = 40;
			break;
		case 7:
			seed = 42;
			break;
		case 8:
			seed = 20;
			break;
		case 9:
			seed = 43;
			break;
		case 10:
			seed = 9;
			break;
		case 11:
			seed = 61;
			break;
		case 12:
			seed = 6;
			break;
		case 13:
			seed = 14;
			break;
		case 14:
			seed = 47;
			break;
		case 15:
			seed = 49;
			break;
		case 16:
			seed = 24;
			break;
		case 17:
			seed = 10;
			break;
		case 18:
			seed = 8;
			break;
		case 19:
			seed = 21;
			break;
		case 20:
			seed = 55;
			break;
		case 21:
			seed = 30;
			break;
		case 22:
			seed = 50;
			break;
		case 23:
			seed = 62;
			break;
		case 24:
			seed = 63;
			break;
		case 25:
			seed = 7;
			break;
		case 26:
			seed = 56;
			break;
		case 27:
			seed = 32;
			break;
		case 28:
			seed = 19;
			break;
		case 29:
			seed = 58;
			break;
		case 30:
			seed = 16;
			break;
		case 31:
			seed = 25;
			break;
		case 32:
			seed = 52;
			break;
		case 33:
			seed = 18;
			break;
		case 34:
			seed = 27;
			break;
		case 35:
			seed = 60;
			break;
		case 36:
			seed = 44;
			break;
		case 37:
			seed = 45;
			break;
		case 38:
			seed = 11;
			break;
		case 39:
			seed = 3;
			break;
		case 40:
			seed = 54;
			break;
		case 41:
			seed = 57;
			break;
		case 42:
			seed = 13;
			break;
		case 43:
			seed = 15;
			break;
		case 44:
			seed = 34;
			break;
		case 45:
			seed = 39;
			break;
		case 46:
			seed = 51;
			break;
		case 47:
			seed = 36;
			break;
		case 48:
			seed = 41;
			break;
		case 49:
			seed = 2;
			break;
		case 50:
			seed = 48;
			break;
		case 51:
			seed = 31;
			break;
		case 52:
			seed = 53;
			break;
		case 53:
			seed = 33;
			break;
		case 54:
			seed = 17;
			break;
		case 55:
			seed = 26;
			break;
		case 56:
			seed = 5;
			break;
		case 57:
			seed = 22;
			break;
		case 58:
			seed = 59;
			break;
		case 59:
			seed = 29;
			break;
		case 60:
			seed = 37;
			break;
		case 61:
			seed = 46;
			break;
		case 62:
			seed = 4;
			break;
		default:
			seed = 28;
			break;
		}
		int[] keys = new int[6];
		for (int i = 0; i < keys.length; i++) {
			// Each of six 7-bit fields, from bits 35-41 down to 0-6, has the seed subtracted and
			// is wrapped into 0..127; a field of 5 with seed 12 gives -7, then 121.
			int dK = (int) (packed >>> 7 * (5 - i) & 0x7f) - seed;
			if (dK < 0) {
				dK += 128;
			}
			keys[i] = dK;
		}
		char[] chars = ((String) cell).toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int mask = keys[i % keys.length];
			// Keys repeat every six characters; a zero key stops the pass and leaves the remaining
			// characters unchanged.
			if (mask == 0) {
				break;
			}
			chars[i] ^= mask;
		}
		names[slot] = new String(chars);
		return slot;
	}

	/**
	 * Loads the class named by the slot's derived name and stores it in the slot so later calls
	 * return the Class directly; load failures become a RuntimeException carrying only the
	 * message.
	 */
	private static Class resolveClass(long packed) {
		int slot = decodeIndex(packed);
		Object cell = entries[slot];
		try {
			if (cell instanceof String) {
				Class value = Class.forName(names[slot]);
				entries[slot] = value;
				return value;
			}
		} catch (Exception ex) {
			throw new RuntimeException(ex.toString());
		}
		return (Class) cell;
	}

	/**
	 * The derived spec is three parts separated by char 8: a base-36 owner key, the field name and
	 * a base-36 type key, each key resolved through resolveClass. The search checks the class's
	 * declared fields, then its interfaces recursively, then moves to the superclass until Object.
	 */
	private static Field resolveField(long packed) {
		int slot = decodeIndex(packed);
		Class c = null;
		Field f = null;
		Object cell = entries[slot];
		if (cell instanceof String) {
			String spec = (String) names[slot];
			int pos = spec.indexOf(8);
			c = resolveClass(Long.parseLong(spec.substring(0, pos), 36));
			Class owner = c;
			int next = pos + 1;
			int end = spec.indexOf(8, next);
			String fieldName = spec.substring(next, end);
			next = end + 1;
			Class typeC = resolveClass(Long.parseLong(spec.substring(next), 36));
			while (true) {
				if ((f = findDeclaredField(c, fieldName, typeC)) != null) {
					entries[slot] = f;
					return f;
				}
				Class[] interfaceC = c.getInterfaces();
				if (interfaceC != null) {
					for (int i = 0; i < interfaceC.length; i++) {
						if ((f = findFieldRecursive(interfaceC[i], fieldName, typeC)) != null) {
							entries[slot] = f;
							return f;
						}
					}
				}
				if (c.getName().equals("java.lang.Object")) {
					break;
				}
				if ((c = c.getSuperclass()) == null) {
					// A class with no superclass continues from the class resolved by a fixed key.
					c = resolveClass(228130408736596L);
				}
			}
			StringBuffer buf = new StringBuffer();
			buf.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(typeC.getName()).append(' ')
					.append(fieldName);
			// Reaching Object without a match fails with the owner, type and field name.
			throw new RuntimeException(buf.toString());
		}
		return (Field) cell;
	}

	/**
	 * The spec is an owner key, the method name, then type keys each ended by char 8, the last
	 * being the return type. For owner, name, A, B, R there are three separators after the name,
	 * so argc is 3, argCs holds A and B, and typeC ends as R.
	 */
	private static Method resolveMethod(long packed) {
		int slot = decodeIndex(packed);
		Class c = null;
		Method m = null;
		Object cell = entries[slot];
		if (cell instanceof String) {
			String spec = (String) names[slot];
			int pos = spec.indexOf(8);
			c = resolveClass(Long.parseLong(spec.substring(0, pos), 36));
			Class owner = c;
			int next = pos + 1;
			int end = spec.indexOf(8, next);
			String methodName = spec.substring(next, end);
			// count the type entries after the name; the last one is the return type
			int argc = -1;
			int last = end;
			do {
				argc++;
				last++;
			} while ((last = spec.indexOf(8, last)) > -1);
			Class[] argCs = new Class[argc - 1];
			Class typeC = null;
			next = end + 1;
			for (int i = 0; i < argc; i++) {
				end = spec.indexOf(8, next);
				String argType = spec.substring(next, end);
				typeC = resolveClass(Long.parseLong(argType, 36));
				if (i < argCs.length) {
					argCs[i] = typeC;
				}
				next = end + 1;
			}
			// The first walk checks declared methods up the superclass chain; a second walk from
			// the owner then searches the interfaces of each class in that chain.
			while (true) {
				if ((m = findDeclaredMethod(c, methodName, typeC, argCs.length, argCs)) != null) {
					entries[slot] = m;
					return m;
				}
				if (c.getName().equals("java.lang.Object")) {
					break;
				}
				if ((c = c.getSuperclass()) == null) {
					resolveClass(228130408736596L);
					break;
				}
			}
			c = owner;
			while (true) {
				Class[] interfaceC;
				if ((interfaceC = c.getInterfaces()) != null) {
					for (int i = 0; i < interfaceC.length; i++) {
						if ((m = findMethodRecursive(interfaceC[i], methodName, typeC, argCs.length, argCs)) != null) {
							entries[slot] = m;
							return m;
						}
					}
				}
				if (c.getName().equals("java.lang.Object")) {
					break;
				}
				if ((c = c.getSuperclass()) == null) {
					c = resolveClass(228130408736596L);
				}
			}
			StringBuffer buf = new StringBuffer();
			buf.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(typeC.getName()).append(' ')
					.append(methodName).append('(');
			int i = 0;
			while (i < argCs.length) {
				buf.append(argCs[i].getName());
				if (++i < argCs.length) {
					buf.append(", ");
				}
			}
			buf.append(')');
			throw new RuntimeException(buf.toString());
		}
		return (Method) cell;
	}

	/**
	 * The first character of spec picks the kind: 'ï', 'ñ', 'Î' and 'Þ' give instance getter,
	 * instance setter, static getter and static setter; 'B' gives findVirtual, 'Ø' findStatic, and
	 * any other findSpecial with the declaring class as caller.
	 */
	private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite callSite, String spec,
			MethodType type, long packed) {
		char op = spec.charAt(0);
		MethodHandle handle = null;
		Field f = null;
		Method m = null;
		try {
			if (op == 'ï' || op == 'ñ' || op == 'Î' || op == 'Þ') {
				f = resolveField(packed);
				Class declaringClass = f.getDeclaringClass();
				String name = f.getName();
				Class descriptorType = f.getType();
				if (op == 'ï') {
					handle = lookup.findGetter(declaringClass, name, descriptorType);
				} else if (op == 'ñ') {
					handle = lookup.findSetter(declaringClass, name, descriptorType);
				} else if (op == 'Î') {
					handle = lookup.findStaticGetter(declaringClass, name, descriptorType);
				} else {
					handle = lookup.findStaticSetter(declaringClass, name, descriptorType);
				}
			} else {
				m = resolveMethod(packed);
				Class declaringClass = m.getDeclaringClass();
				String name = m.getName();
				MethodType descriptorMethodType = MethodType.methodType(m.getReturnType(), m.getParameterTypes());
				if (op == 'B') {
					handle = lookup.findVirtual(declaringClass, name, descriptorMethodType);
				} else if (op == 'Ø') {
					handle = lookup.findStatic(declaringClass, name, descriptorMethodType);
				} else {
					handle = lookup.findSpecial(declaringClass, name, descriptorMethodType, declaringClass);
				}
			}
			// Adds an ignored long parameter at the last position of the call-site type, so the
			// handle accepts the packed key each call carries.
			return MethodHandles.dropArguments(handle, type.parameterCount() - 1, long.class);
		} catch (Exception ex) {
			// Any lookup failure becomes a RuntimeException naming the exception class, the
			// resolved member if any, and the exception text.
			StringBuilder builder = new StringBuilder();
			builder.append(ex.getClass().getName()).append(" : ")
					.append(f != null ? f.toString() : m != null ? m.toString() : " null ").append(" : ")
					.append(ex.toString());
			throw new RuntimeException(builder.toString());
		}
	}

	/**
	 * Types are compared with ==, so a field of a subtype or supertype does not match.
	 */
	private static Field findDeclaredField(Class owner, String name, Class declaredType) {
		for (Field candidate : owner.getDeclaredFields()) {
			if (candidate.getName().equals(name) && candidate.getType() == declaredType)
				return candidate;
		}
		return null;
	}

	/**
	 * Matches name, exact return type and each parameter type by identity; the first declared
	 * method passing all checks wins.
	 */
	private static Method findDeclaredMethod(Class owner, String name, Class returnType, int argCount,
			Class[] parameterTypes) {
		for (Method candidate : owner.getDeclaredMethods()) {
			if (!candidate.getName().equals(name) || candidate.getReturnType() != returnType) {
				continue;
			}
			Class[] declared = candidate.getParameterTypes();
			if (declared.length != argCount) {
				continue;
			}
			boolean matches = true;
			for (int i = 0; i < argCount; i++) {
				if (declared[i] != parameterTypes[i]) {
					matches = false;
					break;
				}
			}
			if (matches) {
				return candidate;
			}
		}
		return null;
	}

	/**
	 * Depth-first search through the class's own fields and then each superinterface in
	 * declaration order.
	 */
	private static Field findFieldRecursive(Class c, String fieldName, Class typeC) {
		Field found = findDeclaredField(c, fieldName, typeC);
		if (found != null) {
			return found;
		}
		Class[] interfaceC = c.getInterfaces();
		if (interfaceC != null) {
			for (int i = 0; i < interfaceC.length; i++) {
				if ((found = findFieldRecursive(interfaceC[i], fieldName, typeC)) != null) {
					return found;
				}
			}
		}
		return null;
	}

	/**
	 * Same depth-first order as findFieldRecursive, applied to methods.
	 */
	private static Method findMethodRecursive(Class c, String methodName, Class typeC, int argCs, Class[] cs) {
		Method found = findDeclaredMethod(c, methodName, typeC, argCs, cs);
		if (found != null) {
			return found;
		}
		Class[] interfaceC = c.getInterfaces();
		if (interfaceC != null) {
			for (int i = 0; i < interfaceC.length; i++) {
				if ((found = findMethodRecursive(interfaceC[i], methodName, typeC, argCs, cs)) != null) {
					return found;
				}
			}
		}
		return null;
	}

	/**
	 * The site's first target is the bootstrapHandle0 handle with lookup, site, spec and type
	 * bound in front and all call arguments collected into one Object[], then cast to the site
	 * type.
	 */
	private static CallSite bootstrap(MethodHandles.Lookup lookup, String spec, MethodType type) {
		MutableCallSite callSite = null;
		callSite = new MutableCallSite(type);
		try {
			MethodHandle bootstrap = bootstrapHandle0().asCollector(Object[].class, type.parameterCount());
			callSite.setTarget(
					MethodHandles.explicitCastArguments(MethodHandles.insertArguments(bootstrap, 0, lookup, callSite, spec,
							type), type));
			return callSite;
		} catch (Exception ex) {
			StringBuilder builder = new StringBuilder();
			builder.append("").append(" : ").append(spec).append(" : ").append(type.toString());
			throw new RuntimeException(builder.toString(), ex);
		}
	}

	/**
	 * The last argument must be the boxed packed key. After resolving, the site is retargeted so
	 * later calls go straight to the member, and this first call is completed by spreading its own
	 * arguments into the new handle.
	 */
	private static Object invokeBootstrap(MethodHandles.Lookup lookup, MutableCallSite callSite, String spec,
			MethodType type, Object[] arguments) {
		try {
			long packed = ((Long) arguments[arguments.length - 1]).longValue();
			MethodHandle handle = resolveHandle(lookup, callSite, spec, type, packed);
			callSite.setTarget(MethodHandles.explicitCastArguments(handle, type));
			return (Object) handle.asSpreader(Object[].class, arguments.length).invoke(arguments);
		} catch (Throwable thrown) {
			// Any Throwable, checked or not, is rethrown unchanged through rethrow instead of
			// being wrapped.
			throw rethrow(thrown);
		}
	}
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
			throw (T) thrown;
		}

	/**
	 * The handle is looked up once and kept in cell 0; a lookup failure is cached there as a
	 * LinkageError.
	 */
	private static MethodHandle bootstrapHandle0() {
		Linkage linked = Linkage.cells.get(0);
		if (linked == null) {
			try {
				linked = Linkage.keep(0, MethodHandles.lookup().findStatic(AccessorTextInput.class, "",
						bootstrapType0()), null);
			} catch (ReflectiveOperationException error) {
				linked = Linkage.keep(0, null, Linkage.failure(error));
			} catch (LinkageError error) {
				linked = Linkage.keep(0, null, error);
			}
		}
		return (MethodHandle) linked.get();
	}

	private static MethodType bootstrapType0() {
		Class<?>[] parameters = { MethodHandles.Lookup.class, MutableCallSite.class, String.class,
				MethodType.class, Object[].class };
		return MethodType.methodType(Object.class, parameters);
	}

	/**
	 * Links the call site once into cell 1, then calls its target; invokeExact needs the (int,
	 * long) arguments and the String cast to match siteTargetType exactly.
	 */
	private static String callSiteTarget(int arg0, long arg1) {
		Linkage linked = Linkage.cells.get(1);
		if (linked == null) {
			try {
				linked = Linkage.keep(1, Linkage.site(siteBootstrapHandle(), MethodHandles.lookup(), "",
						siteTargetType()), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(1, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1);
		} catch (Throwable thrown) {
			// Target exceptions propagate unchanged, checked ones included, through Linkage.pass.
			throw Linkage.pass(thrown);
		}
	}

	/**
	 * Same one-time lookup pattern as bootstrapHandle0, cached in cell 2.
	 */
	private static MethodHandle siteBootstrapHandle() {
		Linkage linked = Linkage.cells.get(2);
		if (linked == null) {
			try {
				linked = Linkage.keep(2, MethodHandles.lookup().findStatic(AccessorTextInput.class, "",
						siteBootstrapType()), null);
			} catch (ReflectiveOperationException error) {
				linked = Linkage.keep(2, null, Linkage.failure(error));
			} catch (LinkageError error) {
				linked = Linkage.keep(2, null, error);
			}
		}
		return (MethodHandle) linked.get();
	}

	private static MethodType siteBootstrapType() {
		Class<?>[] parameters = { MethodHandles.Lookup.class, String.class,
				MethodType.class };
		return MethodType.methodType(CallSite.class, parameters);
	}

	/**
	 * site() compares the linked target's type against this (int, long) to String type.
	 */
	private static MethodType siteTargetType() {
		Class<?>[] parameters = { int.class, long.class };
		return MethodType.methodType(String.class, parameters);
	}

}
