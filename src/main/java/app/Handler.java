/*
 * Implements a single-line text input widget: handleKey appends printable characters up to
 * maxLength, pastes clipboard text and drops focus on key 27, and reset handles held-backspace
 * repeat, an alternating hint label and the input's width. setVisible paints a background, a
 * border that turns errorColor when the text fails the pattern, and a grey placeholder. Static
 * helpers resolve members lazily: a key's top bits pick a slot in the shared cache and names
 * arrays, reflection turns the decoded name into a Class, Field or Method, and the result replaces
 * the slot's raw string. Call sites built by bootstrap link themselves on first use through
 * bootstrapCall and resolveHandle. CallLinkage cells keep each linked handle or linking error so
 * later calls reuse it.
 */
package app;

import app.linkage.*;

import java.awt.Color;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.regex.Pattern;

import org.lwjgl.opengl.GL11;

public class Handler extends Widget
		implements Interactive, Togglable {
	private static final int VERSION = 2;

	/**
	 * Border colour used by setVisible whenever isValid() is false.
	 */
	private final Color errorColor = new Color(250, 50, 56);
	private final TextLabel inputField = new TextLabel("", SlotIndex.NONE, 1.0);
	/**
	 * Initialised through decodeText0, so building any instance first links call cell 0; the
	 * static tables are already filled because class initialisation completes before any
	 * constructor runs.
	 */
	private final TextLabel hintField = new TextLabel(decodeText0(715, 350899818927214L), SlotIndex.NONE, 1.0);

	/**
	 * deleteTimer paces the hint swap in reset; repeatTimer restarts whenever backspace is
	 * released and gates auto-repeat; holdTimer restarts after each deletion and spaces repeated
	 * deletions.
	 */
	private final Stopwatch2 deleteTimer = new Stopwatch2();
	private final Stopwatch2 repeatTimer = new Stopwatch2();
	private final Stopwatch2 holdTimer = new Stopwatch2();

	/**
	 * Backspace state seen on the previous reset call, so the first press deletes at once and
	 * later calls wait for the timers.
	 */
	private boolean backspaceHeld = false;

	/**
	 * Optional; null makes isValid accept any text.
	 */
	private Pattern pattern;
	/**
	 * Placeholder drawn in light grey when the field is empty and unfocused; set and read through
	 * setPlaceholder and getPlaceholder.
	 */
	private String text = "";
	/**
	 * Caps typed characters only; pasted text replaces the field without being clipped.
	 */
	private int maxLength;
	/**
	 * Stored by setValue and passed to RenderUtil.drawBorder on every draw.
	 */
	private double value;
	private boolean focused;

	/**
	 * Each slot starts as a raw String and is replaced by its resolved Class, Field or Method, so
	 * instanceof String means not yet resolved.
	 */
	private static final Object[] cache = new Object[5];

	/**
	 * Decoded text per slot, parallel to cache; a non-null entry tells decodeIndex the slot is
	 * already decoded.
	 */
	private static final String[] names = new String[5];

	static {
		// Runs after both arrays above exist because static initialisers execute in textual order.
		initTables();
	}

	/**
	 * Defaults the typed-character cap to 1000.
	 */
	public Handler() {
		this(1000);
	}

	public Handler(int length) {
		value = 0.0;
		focused = false;
		maxLength = length;
		// The layout is added before the labels are attached; the hint label's width is fixed from
		// the width of a decoded string, so it does not resize with its text.
		GridLayout layout = new GridLayout(0.0, 0.0, 1, 3, new Bounds(0, 2, 0, 2));
		layout.disableHorizontal();
		addChild(layout);
		inputField.setAutoSize(false);
		attachChild(inputField);
		hintField.setWidth(getTool().getStringWidth(decodeText1(716, 350899818927214L)));
		hintField.setAutoSize(false);
		attachChild(hintField);
		attach(null, new TextInputListener(this));
	}

	public String getPlaceholder() {
		return text;
	}

	public TextLabel getInputField() {
		return inputField;
	}

	/**
	 * Slot 1 is prefilled with int.class and a names entry, so decodeIndex returns it without
	 * decoding and resolveClass hands back int.class directly; the other slots hold empty raw
	 * strings.
	 */
	private static void initTables() {
		cache[0] = "";
		cache[1] = int.class;
		names[1] = "java/lang/Integer";
		cache[2] = "";
		cache[3] = "";
		cache[4] = "";
	}

	/**
	 * Searches only fields declared on owner itself and requires the exact type; walking
	 * supertypes is left to resolveField and findFieldInHierarchy. Returns null when nothing
	 * matches.
	 */
	private static Field findField(final Class owner, final String name, final Class type) {
		for (final Field field : owner.getDeclaredFields()) {
			if (field.getName().equals(name) && field.getType() == type) {
				return field;
			}
		}

		return null;
	}

	/**
	 * Matches declared methods of owner only, by name, identical return type and identical
	 * parameter classes in order; the first match in getDeclaredMethods order wins and null means
	 * none. Example: length 2 with paramTypes {int, String} rejects a method taking (int, Object).
	 */
	private static Method findMethod(final Class owner, final String name, final Class returnType, final int length, final Class[] paramTypes) {
		for (final Method method : owner.getDeclaredMethods()) {
			if (method.getName().equals(name) && method.getReturnType() == returnType) {
				final Class[] params = method.getParameterTypes();
				if (params.length == length) {
					boolean matches = true;
					for (int i = 0; i < length; i++) {
						if (params[i] != paramTypes[i]) {
							matches = false;
							break;
						}
					}

					if (matches) {
						return method;
					}
				}
			}
		}

		return null;
	}

	/**
	 * Returns the value set by setValue; setVisible also passes it to the border drawing.
	 */
	@Override
	public double getValue() {
		return value;
	}

	// first call through a call site: resolves the real target, relinks the site and invokes it
	private static Object bootstrapCall(
			final MethodHandles.Lookup lookup,
			final MutableCallSite site,
			final String name,
			final MethodType type,
			final Object[] args
	) {
		// The trailing argument is the boxed long index that every linked call carries. The
		// resolved handle, cast to the site type, becomes the site's permanent target, so only
		// this first call passes through here and it completes by spreading args into the handle.
		// Any throwable is rethrown unchanged.
		try {
			final long index = (long) args[args.length - 1];
			final MethodHandle handle = resolveHandle(lookup, site, name, type, index);
			site.setTarget(MethodHandles.explicitCastArguments(handle, type));
			return (Object) handle.asSpreader(Object[].class, args.length).invoke(args);
		} catch (Throwable ex) {
			throw rethrow(ex);
		}
	}

	// creates a call site whose initial target links it on the first call
	private static CallSite bootstrap(final MethodHandles.Lookup lookup, final String name, final MethodType type) {
		// The initial target is bootstrapCall with lookup, site, name and type bound in front and
		// the call's own arguments gathered into an Object array; for a site of type
		// (Object,long)Object both arguments arrive as a two-element array.
		final MutableCallSite site = new MutableCallSite(type);
		try {
			final MethodHandle binder = MethodHandles.insertArguments(
					invokeBootstrapHandle().asCollector(Object[].class, type.parameterCount()), 0, lookup, site, name, type
			);
			site.setTarget(MethodHandles.explicitCastArguments(binder, type));
		} catch (Exception ex) {
			throw new RuntimeException("" + " : " + name + " : " + type.toString(), ex);
		}
		return site;
	}

	public void setMaxLength(final int length) {
		maxLength = length;
	}

	public void setPlaceholder(final String text) {
		this.text = text;
	}

	// resolves the field or method behind the index and adapts it to the call site's type
	private static final MethodHandle resolveHandle(final MethodHandles.Lookup lookup, final MutableCallSite site, final String name, final MethodType type, final long index) {
		// The first character of name selects the access kind: four characters mean field getter,
		// setter, static getter or static setter, one means virtual, one static, and any other
		// character a special call with owner as the caller class.
		final char accessKind = name.charAt(0);
		Field field = null;
		Method method = null;
		try {
			MethodHandle handle = null;
			if (accessKind == 'y' || accessKind == '\u00e9' || accessKind == '\u00f9' || accessKind == '\u00f1') {
				field = resolveField(index);
				final Class owner = field.getDeclaringClass();
				final String fName = field.getName();
				final Class fType = field.getType();

				if (accessKind == 'y') {
					// getter
					handle = lookup.findGetter(owner, fName, fType);
				} else if (accessKind == '\u00e9') {
					// setter
					handle = lookup.findSetter(owner, fName, fType);
				} else if (accessKind == '\u00f9') {
					// static getter
					handle = lookup.findStaticGetter(owner, fName, fType);
				} else {
					// static setter
					handle = lookup.findStaticSetter(owner, fName, fType);
				}
			} else {
				method = resolveMethod(index);
				final Class owner = method.getDeclaringClass();
				final String mName = method.getName();
				final MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());

				if (accessKind == '\u00e2') {
					// virtual
					handle = lookup.findVirtual(owner, mName, methodType);
				} else if (accessKind == '\u00fe') {
					// static
					handle = lookup.findStatic(owner, mName, methodType);
				} else {
					// special
					handle = lookup.findSpecial(owner, mName, methodType, owner);
				}
			}

			// Every call site passes the index as its last argument; dropping a long parameter
			// there lets the member's handle ignore it. Example: a getter (Owner)Type becomes
			// (Owner,long)Type, which explicitCastArguments then fits to the site type.
			return MethodHandles.dropArguments(handle, type.parameterCount() - 1, long.class);
		} catch (final Exception ex) {
			// The message names the exception class, then the field or method found so far (or
			// null), then the exception text.
			throw new RuntimeException(ex.getClass().getName() + " : " + ((field != null) ? field.toString() : (method != null) ? method.toString() : " null ") + " : " + ex.toString());
		}
	}

	/**
	 * Passes opacity on to both labels so they fade with the widget.
	 */
	@Override
	public void setOpacity(final double opacity) {
		super.setOpacity(opacity);
		this.inputField.setOpacity(opacity);
		this.hintField.setOpacity(opacity);
	}

	/**
	 * Null or empty text and an absent pattern all count as valid; otherwise matches() needs the
	 * whole text to match. Example: pattern \d+ with text 12a fails, and the border turns
	 * errorColor.
	 */
	public boolean isValid() {
		final String text = this.getInputField().getText();
		return text == null || text.equals("") || pattern == null || pattern.matcher(this.getInputField().getText()).matches();
	}

	// decodes the name stored in the slot selected by the key, once
	private static int decodeIndex(long key) {
		// The slot is the key's top 18 bits and must be 0 to 4, or the array access throws; slots
		// that already have a names entry return at once.
		int slot = (int) (key >>> 46);

		if (names[slot] != null) {
			return slot;
		}

		final Object rawName = cache[slot];
		if (rawName instanceof String) {
			// Bits 42 to 47 pick one of 64 cases below; each maps to a shift between 0 and 63, and
			// case 63 falls to the default.
			int idx = (((int) (key >>> 42)) >> 0) & 63;

			final int shift;
			switch (idx) {
				case 0:
					shift = 20;
					break;
				case 1:
					shift = 4;
					break;
				case 2:
					shift = 38;
					break;
				case 3:
					shift = 2;
					break;
				case 4:
					shift = 12;
					break;
				case 5:
					shift = 34;
					break;
				case 6:
					shift = 52;
					break;
				case 7:
					shift = 32;
					break;
				case 8:
					shift = 25;
					break;
				case 9:
					shift = 62;
					break;
				case 10:
					shift = 54;
					break;
				case 11:
					shift = 53;
					break;
				case 12:
					shift = 1;
					break;
				case 13:
					shift = 40;
					break;
				case 14:
					shift = 33;
					break;
				case 15:
					shift = 55;
					break;
				case 16:
					shift = 35;
					break;
				case 17:
					shift = 9;
					break;
				case 18:
					shift = 36;
					break;
				case 19:
					shift = 28;
					break;
				case 20:
					shift = 49;
					break;
				case 21:
					shift = 57;
					break;
				case 22:
					shift = 29;
					break;
				case 23:
					shift = 46;
					break;
				case 24:
					shift = 18;
					break;
				case 25:
					shift = 45;
					break;
				case 26:
					shift = 15;
					break;
				case 27:
					shift = 16;
					break;
				case 28:
					shift = 31;
					break;
				case 29:
					shift = 42;
					break;
				case 30:
					shift = 47;
					break;
				case 31:
					shift = 17;
					break;
				case 32:
					shift = 13;
					break;
				case 33:
					shift = 61;
					break;
				case 34:
					shift = 8;
					break;
				case 35:
					shift = 14;
					break;
				case 36:
					shift = 26;
					break;
				case 37:
					shift = 22;
					break;
				case 38:
					shift = 27;
					break;
				case 39:
					shift = 0;
					break;
				case 40:
					shift = 51;
					break;
				case 41:
					shift = 37;
					break;
				case 42:
					shift = 48;
					break;
				case 43:
					shift = 24;
					break;
				case 44:
					shift = 39;
					break;
				case 45:
					shift = 6;
					break;
				case 46:
					shift = 5;
					break;
				case 47:
					shift = 3;
					break;
				case 48:
					shift = 21;
					break;
				case 49:
					shift = 30;
					break;
				case 50:
					shift = 58;
					break;
				case 51:
					shift = 7;
					break;
				case 52:
					shift = 11;
					break;
				case 53:
					shift = 44;
					break;
				case 54:
					shift = 60;
					break;
				case 55:
					shift = 43;
					break;
				case 56:
					shift = 41;
					break;
				case 57:
					shift = 63;
					break;
				case 58:
					shift = 56;
					break;
				case 59:
					shift = 10;
					break;
				case 60:
					shift = 59;
					break;
				case 61:
					shift = 19;
					break;
				case 62:
					shift = 50;
					break;
				default:
					shift = 23;
					break;
			}

			// Builds six 7-bit values from bits 41 down to 0, highest group first, each reduced by
			// shift modulo 128. Example with made-up numbers: a group of 10 and shift 20 give -10,
			// which wraps to 118.
			final int[] xorKeys = new int[6];
			for (int i = 0; i < 6; i++) {
				xorKeys[i] = (int) (key >>> ((5 - i) * 7) & 127) - shift;
				if (xorKeys[i] < 0) {
					xorKeys[i] += 128;
				}
			}

			// Characters are XORed with the six values in turn, restarting after the sixth; a zero
			// value ends the loop and leaves the remaining characters as they are.
			final char[] chars = ((String) rawName).toCharArray();
			for (int i = 0; i < chars.length; i++) {
				final int xorVal = xorKeys[i % xorKeys.length];
				if (xorVal == 0) {
					break;
				}
				chars[i] ^= xorVal;
			}

			// cache keeps the raw string, so the resolve methods still see an unresolved slot and
			// run their reflective lookup.
			names[slot] = new String(chars);
		}
		return slot;
	}

	/**
	 * Per-call upkeep; does nothing beyond super.reset() while isVisible() is true.
	 */
	@Override
	public void reset() {
		super.reset();

		if (this.isVisible()) {
			return;
		}

		if (this.isFocused()) {
			// Each time deleteTimer.hasElapsed(600L) holds, the hint swaps between empty and a
			// decoded string, so the hint alternates.
			if (deleteTimer.hasElapsed(600L)) {
				deleteTimer.reset();

				final String hint = this.hintField.getText();
				this.hintField.setText(hint.equals(decodeText2(717, 350899818927214L)) ? "" : decodeText3(718, 350899818927214L));
			}

			// key code 8: backspace
			if (SoundGate.isPlayable(8)) {
				// The first press deletes one character at once; while the key stays held, another
				// goes only after repeatTimer passes 500 and holdTimer passes 25 since the last
				// deletion. An empty field is left untouched.
				if (!this.backspaceHeld || holdTimer.hasElapsed(25L) && repeatTimer.hasElapsed(500L)) {
					this.hintField.setText(decodeText4(719, 350899818927214L));
					holdTimer.reset();
					final String current = this.inputField.getText();
					if (current.length() > 0) {
						this.inputField.setText(current.substring(0, current.length() - 1));
					}
				}

				this.backspaceHeld = true;
			} else {
				// Releasing restarts the initial repeat delay for the next press.
				this.backspaceHeld = false;
				repeatTimer.reset();
			}
		} else {
			this.hintField.setText("");
		}

		// Width follows the rendered text width times the text scale; when the label's getAngle
		// exceeds this widget's, the excess is taken off the scale. Example: 120 against 100 gives
		// overflow 20, so the scale becomes getScale() minus 20.
		this.inputField.setWidth(getTool().getStringWidth(this.inputField.getText()) * this.inputField.getTextScale() * 1);
		final double overflow = this.inputField.getAngle() - this.getAngle();

		if (overflow > 0.0) {
			this.inputField.setScale(this.getScale() - overflow);
		}
	}

	/**
	 * Stores focus and reports it to the GameHud module and to GameHud.instance, so both must
	 * exist before the first call.
	 */
	@Override
	public void setFocused(final boolean status) {
		this.focused = status;
		AppController2.instance.getModules().getModule(GameHud.class).setInputFocused(this.focused);
		GameHud.instance.onInputFocus(this, this.focused);
	}

	@Override
	public boolean isFocused() {
		return this.focused;
	}

	/**
	 * Field names hold owner key, field name and type key, separated by character 8, with both
	 * keys in base 36; each key is resolved through resolveClass. Example: a key text of 10 parses
	 * to 36 and z to 35.
	 */
	private static Field resolveField(final long key) {
		final int idx = decodeIndex(key);

		final Object rawName = cache[idx];
		if (rawName instanceof String) {
			final String str = names[idx];
			int foundIdx = str.indexOf(8);
			final String className = str.substring(0, foundIdx);

			final long classNameLong = Long.parseLong(className, 36);

			final Class owner = resolveClass(classNameLong);

			String fName = str.substring(foundIdx += 1, foundIdx = str.indexOf(8, foundIdx));

			final String fType = str.substring(foundIdx += 1);

			final long fTypeLong = Long.parseLong(fType, 36);

			final Class fieldType = resolveClass(fTypeLong);

			// Checks each class's declared fields, then its interfaces depth-first, then moves to
			// the superclass; Object itself is searched before the loop throws. The found field
			// replaces the cache slot, so later calls skip the search.
			Class currentType = owner;
			while (true) {
				final Field field = findField(currentType, fName, fieldType);

				if (field != null) {
					cache[idx] = field;
					return field;
				}

				Field foundField = null;
				final Class[] interfaces = currentType.getInterfaces();
				if (interfaces != null) {
					for (int i = 0; i < interfaces.length; i++) {
						foundField = findFieldInHierarchy(interfaces[i], fName, fieldType);
						if (foundField != null) {
							cache[idx] = foundField;
							return foundField;
						}
					}
				}

				if (currentType.getName().equals("" + "java." + "lang." + "Object")) {
					final StringBuffer message = new StringBuffer();
					message.append("NoSuchFieldException" + " " + "in" + " ").append(owner.getName()).append(' ').append(fieldType.getName()).append(' ').append(fName);
					throw new RuntimeException(message.toString());
				}

				currentType = currentType.getSuperclass();

				// An owner without a superclass, such as an interface, continues from the class
				// resolved from a fixed key.
				if (currentType == null) {
					currentType = resolveClass(230065955256949L);
				}
			}
		}
		return (Field) rawName;
	}

	/**
	 * Method names hold owner key, method name, then each parameter type key and finally the
	 * return type key, each followed by character 8.
	 */
	private static Method resolveMethod(final long key) {
		final int idx = decodeIndex(key);

		final Object rawName = cache[idx];
		if (rawName instanceof String) {
			final String str = names[idx];
			int strIdx = -1;
			int foundIdx = str.indexOf('\b');

			final String className = str.substring(0, foundIdx);

			final long classNameLong = Long.parseLong(className, 36);

			final Class owner = resolveClass(classNameLong);

			final String mName = str.substring(foundIdx += 1, foundIdx = str.indexOf('\b', foundIdx));

			final int nameEnd = foundIdx;

			Class retType = null;

			// counts the type entries that follow the method name
			do {
				++strIdx;
				foundIdx += 1;
			}
			while ((foundIdx = str.indexOf('\b', foundIdx)) > -1);

			// The loop ends with strIdx equal to the number of separators after the name; the last
			// type is the return type, so one less is the parameter count. Example: A, B and R,
			// each followed by a separator, give strIdx 3 and length 2.
			final int length = --strIdx;

			final Class[] paramTypes = new Class[length];

			int prevIdx = nameEnd + 1;

			// Reads length parameter types into paramTypes and leaves the final one in retType.
			for (int i = 0; i < length + 1; i++) {
				foundIdx = str.indexOf('\b', prevIdx);
				final String mType = str.substring(prevIdx, foundIdx);

				final long mTypeLong = Long.parseLong(mType, 36);

				retType = resolveClass(mTypeLong);

				if (i < length) {
					paramTypes[i] = retType;
				}

				prevIdx = foundIdx += 1;
			}

			// The first pass walks the superclass chain with findMethod; an owner without a
			// superclass resolves a fixed-key class and ends this pass.
			Class currentType = owner;
			while (true) {
				final Method method = findMethod(currentType, mName, retType, length, paramTypes);

				if (method != null) {
					cache[idx] = method;
					return method;
				}

				if (currentType.getName().equals("" + "java." + "lang." + "Object")) {
					break;
				}

				currentType = currentType.getSuperclass();

				if (currentType == null) {
					resolveClass(230065955256949L);
					break;
				}
			}

			// The second pass checks the interfaces of every class in the chain, depth-first; if
			// it also fails, the exception lists owner, return type, name and parameter types.
			currentType = owner;
			while (true) {
				final Class[] interfaces = currentType.getInterfaces();

				Method foundMethod = null;
				if (interfaces != null) {
					for (int i = 0; i < interfaces.length; i++) {
						foundMethod = findMethodInHierarchy(interfaces[i], mName, retType, length, paramTypes);
						if (foundMethod != null) {
							cache[idx] = foundMethod;
							return foundMethod;
						}
					}
				}

				if (currentType.getName().equals("" + "java." + "lang." + "Object")) {
					break;
				}

				currentType = currentType.getSuperclass();

				if (currentType == null) {
					currentType = resolveClass(230065955256949L);
				}
			}

			final StringBuffer signature = new StringBuffer();
			signature.append("NoSuchMethodException" + " " + "in" + " ").append(owner.getName()).append(' ').append(retType.getName()).append(' ').append(mName).append('(');

			int i = 0;
			while (i < length) {
				signature.append(paramTypes[i].getName());
				if (++i < length) {
					signature.append(", ");
				}
			}
			signature.append(')');
			throw new RuntimeException(signature.toString());
		}
		return (Method) rawName;
	}

	/**
	 * Depth-first: owner's own declared fields, then each interface and its superinterfaces in
	 * getInterfaces order; the first hit wins, null if none.
	 */
	private static Field findFieldInHierarchy(final Class owner, final String name, final Class type) {

		final Field field = findField(owner, name, type);
		if (field != null) {
			return field;
		}

		final Class[] interfaces = owner.getInterfaces();

		Field foundField = null;
		if (interfaces != null) {
			for (int i = 0; i < interfaces.length; i++) {
				foundField = findFieldInHierarchy(interfaces[i], name, type);
				if (foundField != null) {
					return foundField;
				}
			}
		}
		return null;
	}

	/**
	 * Same depth-first order as findFieldInHierarchy, applied to methods.
	 */
	private static Method findMethodInHierarchy(final Class owner, final String name, final Class returnType, final int length, final Class[] paramTypes) {

		final Method method = findMethod(owner, name, returnType, length, paramTypes);
		if (method != null) {
			return method;
		}

		final Class[] interfaces = owner.getInterfaces();

		Method foundMethod = null;
		if (interfaces != null) {
			for (int i = 0; i < interfaces.length; i++) {
				foundMethod = findMethodInHierarchy(interfaces[i], name, returnType, length, paramTypes);
				if (foundMethod != null) {
					return foundMethod;
				}
			}
		}
		return null;
	}

	public int getMaxLength() {
		return maxLength;
	}

	/**
	 * Draws only while isEnabled(). Clipping is switched on first and the scissor test off last,
	 * so the background, the border, the children drawn by super.setVisible and the placeholder
	 * all stay within the widget.
	 */
	@Override
	public void setVisible(final boolean v) {
		if (this.isEnabled()) {
			RenderUtil.enableScissor(this.getScale(), this.getX(), this.getAngle(), this.getY());
			GL11.glEnable(GL11.GL_BLEND);
			GL11.glDisable(GL11.GL_TEXTURE_2D);

			GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);

			// Focused fields darken the base colour and unfocused ones brighten it three times;
			// the border prefers errorColor, then the highlight colour, then the fill colour.
			RenderUtil.fillRect(this.isFocused() ? baseColor.darker() : baseColor.brighter().brighter().brighter(), this);
			RenderUtil.drawBorder(!this.isValid() ? errorColor :
					(this.getHighlightColor() != null
							? this.getHighlightColor()
							: this.getFillColor()), getValue(), this, new Integer[]{4});

			GL11.glEnable(GL11.GL_TEXTURE_2D);
			GL11.glDisable(GL11.GL_BLEND);
			super.setVisible(v);

			// The placeholder shows only when it is set, the field is unfocused and its text is
			// empty, and it draws after the children so it sits on top.
			if (!this.text.isEmpty() && !this.isFocused() && this.inputField.getText().isEmpty()) {
				this.inputField.drawText(this.text, this.inputField.getScale(), this.inputField.getX(), Color.LIGHT_GRAY);
			}
			GL11.glDisable(GL11.GL_SCISSOR_TEST);
		}
	}

	/**
	 * Returns false while isVisible() is true. A hit that is not dirty drops focus; a dirty hit
	 * with button 1 clears the text; then the base class decides.
	 */
	@Override
	public boolean hitTest(final int x, final int y, final int button) {
		if (this.isVisible()) {
			return false;
		}

		if (!this.isDirty()) {
			this.setFocused(false);
		}

		if (this.isDirty()) {
			if (button == 1) {
				this.inputField.setText("");
			}
		}

		return super.hitTest(x, y, button);
	}

	public void setPattern(final Pattern pattern) {
		this.pattern = pattern;
	}

	/**
	 * While focused, every key is consumed and true returned, even rejected ones.
	 */
	@Override
	public boolean handleKey(final char c, final int key) {
		if (this.isVisible()) {
			return false;
		}

		if (this.isFocused()) {
			// key code 27: escape
			if (key == 27) {
				this.setFocused(false);
				return true;
			}

			// Ctrl+V: paste from the system clipboard
			if (c == 22) {
				// Pasting also needs SoundGate.isPlayable(162); the clipboard text replaces the
				// whole field, and a failed read is printed and otherwise ignored.
				if (SoundGate.isPlayable(162)) {
					final Transferable contents = Toolkit.getDefaultToolkit().getSystemClipboard().getContents(null);

					if (contents != null) {
						if (contents.isDataFlavorSupported(DataFlavor.stringFlavor)) {
							try {
								this.inputField.setText((String) contents.getTransferData(DataFlavor.stringFlavor));
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						}
					}
				}
			}

			// Accepts characters from 32 upward except 127 and 167, or any key code 0. Example:
			// with maxLength 3 and text abc, typing d is dropped but still reported as handled.
			if (c != 167 && c >= 32 && c != 127 || key == 0) {
				final String current = this.inputField.getText();

				// key code 8: backspace
				if (current.length() < this.maxLength && key != 8 && c != 0) {
					this.inputField.setText(current + c);
				}

				return true;
			}

			return true;
		}

		return super.handleKey(c, key);
	}

	public TextLabel getInput() {
		return inputField;
	}

	/**
	 * Loads the decoded name with Class.forName the first time and caches the Class in the slot; a
	 * failed load becomes a RuntimeException carrying the exception's text.
	 */
	private static Class resolveClass(final long val) {
		Class cls;
		Object rawName;
		final int idx = decodeIndex(val);

		rawName = cache[idx];
		try {
			if (rawName instanceof String) {
				cls = Class.forName(names[idx]);
				cache[idx] = cls;
				return cls;
			}
		} catch (Exception ex) {
			throw new RuntimeException(ex.toString());
		}

		return (Class) rawName;
	}

	@Override
	public void setValue(final double var) {
		this.value = var;
	}

	// throws an unchecked exception without declaring it to the compiler
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(final Throwable ex) throws T {
		// The unchecked cast lets the compiler treat any throwable as unchecked; the
		// RuntimeException return type only lets callers write throw rethrow(ex).
		throw (T) ex;
	}

	/**
	 * Links call cell 0 once, then calls the site with (id, key); a linking error is stored and
	 * rethrown on every later call rather than retried.
	 */
	private static String decodeText0(int id, long key) {
		CallLinkage linked = CallLinkage.cells.get(0);
		if (linked == null) {
			try {
				linked =
						CallLinkage.keep(
								0,
								CallLinkage.site(
										bootstrapHandle(),
										MethodHandles.lookup(),
										"",
										decodeSignature()
								),
								null
						);
			} catch (LinkageError error) {
				linked = CallLinkage.keep(0, null, error);
			}
		}

		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
		} catch (Throwable thrown) {
			throw CallLinkage.pass(thrown);
		}
	}

	/**
	 * Cell 1 holds a handle to a static method of this class with bootstrapSignature; lookup
	 * failures become the matching LinkageError and are kept.
	 */
	private static MethodHandle bootstrapHandle() {
		CallLinkage linked = CallLinkage.cells.get(1);
		if (linked == null) {
			try {
				linked =
						CallLinkage.keep(
								1,
								MethodHandles.lookup()
										.findStatic(
												Handler.class,
												"",
												bootstrapSignature()
										),
								null
						);
			} catch (ReflectiveOperationException error) {
				linked = CallLinkage.keep(1, null, CallLinkage.failure(error));
			} catch (LinkageError error) {
				linked = CallLinkage.keep(1, null, error);
			}
		}

		return (MethodHandle) linked.get();
	}

	/**
	 * Matches the parameter list of bootstrap.
	 */
	private static MethodType bootstrapSignature() {
		Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
		return MethodType.methodType(CallSite.class, parameters);
	}

	/**
	 * Type of every decodeText call site: (int, long) returning String.
	 */
	private static MethodType decodeSignature() {
		Class<?>[] parameters = new Class<?>[]{int.class, long.class};
		return MethodType.methodType(String.class, parameters);
	}

	/**
	 * Same steps as decodeText0, using cell 2.
	 */
	private static String decodeText1(int id, long key) {
		CallLinkage linked = CallLinkage.cells.get(2);
		if (linked == null) {
			try {
				linked =
						CallLinkage.keep(
								2,
								CallLinkage.site(
										bootstrapHandle(),
										MethodHandles.lookup(),
										"",
										decodeSignature()
								),
								null
						);
			} catch (LinkageError error) {
				linked = CallLinkage.keep(2, null, error);
			}
		}

		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
		} catch (Throwable thrown) {
			throw CallLinkage.pass(thrown);
		}
	}

	/**
	 * Cell 3 holds a handle with invokeSignature, the shape of bootstrapCall, which bootstrap
	 * binds as each site's first target.
	 */
	private static MethodHandle invokeBootstrapHandle() {
		CallLinkage linked = CallLinkage.cells.get(3);
		if (linked == null) {
			try {
				linked =
						CallLinkage.keep(
								3,
								MethodHandles.lookup()
										.findStatic(
												Handler.class,
												"",
												invokeSignature()
										),
								null
						);
			} catch (ReflectiveOperationException error) {
				linked = CallLinkage.keep(3, null, CallLinkage.failure(error));
			} catch (LinkageError error) {
				linked = CallLinkage.keep(3, null, error);
			}
		}

		return (MethodHandle) linked.get();
	}

	private static MethodType invokeSignature() {
		Class<?>[] parameters = new Class<?>[]{
				MethodHandles.Lookup.class,
				MutableCallSite.class,
				String.class,
				MethodType.class,
				Object[].class
		};
		return MethodType.methodType(Object.class, parameters);
	}

	/**
	 * Cell 4 variant; reset compares the hint against its result.
	 */
	private static String decodeText2(int id, long key) {
		CallLinkage linked = CallLinkage.cells.get(4);
		if (linked == null) {
			try {
				linked =
						CallLinkage.keep(
								4,
								CallLinkage.site(
										bootstrapHandle(),
										MethodHandles.lookup(),
										"",
										decodeSignature()
								),
								null
						);
			} catch (LinkageError error) {
				linked = CallLinkage.keep(4, null, error);
			}
		}

		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
		} catch (Throwable thrown) {
			throw CallLinkage.pass(thrown);
		}
	}

	/**
	 * Cell 5 variant; reset shows its result when the hint differs from the cell 4 text.
	 */
	private static String decodeText3(int id, long key) {
		CallLinkage linked = CallLinkage.cells.get(5);
		if (linked == null) {
			try {
				linked =
						CallLinkage.keep(
								5,
								CallLinkage.site(
										bootstrapHandle(),
										MethodHandles.lookup(),
										"",
										decodeSignature()
								),
								null
						);
			} catch (LinkageError error) {
				linked = CallLinkage.keep(5, null, error);
			}
		}

		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
		} catch (Throwable thrown) {
			throw CallLinkage.pass(thrown);
		}
	}

	/**
	 * Cell 6 variant; its result replaces the hint on each backspace deletion.
	 */
	private static String decodeText4(int id, long key) {
		CallLinkage linked = CallLinkage.cells.get(6);
		if (linked == null) {
			try {
				linked =
						CallLinkage.keep(
								6,
								CallLinkage.site(
										bootstrapHandle(),
										MethodHandles.lookup(),
										"",
										decodeSignature()
								),
								null
						);
			} catch (LinkageError error) {
				linked = CallLinkage.keep(6, null, error);
			}
		}

		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
		} catch (Throwable thrown) {
			throw CallLinkage.pass(thrown);
		}
	}

	// holds either a linked value or the error raised while linking it
	private static final class CallLinkage {
		/**
		 * One cell per linked item, indices 0 to 6; an empty cell means not yet linked.
		 */
		final static AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray<>(7);

		final Object value;
		final LinkageError error;

		CallLinkage(final Object value, final LinkageError error) {
			this.value = value;
			this.error = error;
		}

		/**
		 * compareAndSet keeps only the first stored result when threads race, and every caller
		 * returns what the cell holds, so all see the same handle or error.
		 */
		static CallLinkage keep(final int cell, final Object value, final LinkageError error) {
			cells.compareAndSet(cell, null, new CallLinkage(value, error));
			return cells.get(cell);
		}

		/**
		 * Rethrows the stored linking error on each call.
		 */
		Object get() {
			if (error != null) {
				throw error;
			}
			return value;
		}

		/**
		 * Runs the bootstrap with lookup, name and type, then checks that the result is a CallSite
		 * whose target type equals arguments[2]; Errors pass through and anything else becomes a
		 * BootstrapMethodError.
		 */
		static Object site(final MethodHandle bootstrap, final Object... arguments) {
			try {
				Object made = bootstrap.invokeWithArguments(arguments);
				if (!(made instanceof CallSite)) {
					throw new ClassCastException();
				} else if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
					throw new WrongMethodTypeException();
				}
				return made;
			} catch (Error error) {
				throw error;
			} catch (Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
		}

		/**
		 * Needs a bootstrap with at least two parameters and a Lookup first; its result passes
		 * through an identity handle for the class in arguments[2], which casts it to that type.
		 */
		static Object constant(final MethodHandle bootstrap, final Object... arguments) {
			try {
				if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
					MethodHandle identity = MethodHandles.identity((Class<?>) arguments[2]);
					return identity.invoke(bootstrap.invokeWithArguments(arguments));
				} else {
					throw new BootstrapMethodError();
				}
			} catch (Error error) {
				throw error;
			} catch (Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
		}

		/**
		 * Returns an existing LinkageError cause directly; otherwise picks the error matching the
		 * exception kind, defaulting to IncompatibleClassChangeError, and attaches the original
		 * cause or the exception itself.
		 */
		static LinkageError failure(final ReflectiveOperationException thrown) {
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
			error.initCause((thrown.getCause() != null) ? thrown.getCause() : thrown);

			return error;
		}

		/**
		 * Same unchecked rethrow as Handler.rethrow.
		 */
		@SuppressWarnings("unchecked")
		static <T extends Throwable> RuntimeException pass(final Throwable thrown) throws T {
			throw (T) thrown;
		}
	}
}
