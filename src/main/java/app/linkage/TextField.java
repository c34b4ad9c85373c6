/*
 * Single-line text input widget that edits a string at a cursor, handles paste, single-step undo,
 * key repeat and a horizontally scrolling render, plus a static linkage layer that resolves call
 * sites, classes, fields and methods from long tokens. Keys arrive through handleKey, which edits
 * text and cursorPos. render both draws the field and, while a key stays down, replays it through
 * handleKey on a timer. The linkage helpers share linkCache and linkNames, where string entries
 * are replaced by resolved Class, Field or Method objects on first use, and CallLinkage.cells
 * holds the lazily created handles and call sites.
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

import org.lwjgl.Sys;
import org.lwjgl.input.Keyboard;

public class TextField extends Widget {
	/**
	 * Field size in pixels; render clips, fills and borders to this box and uses width to decide
	 * when to scroll.
	 */
	private int width, height;
	protected int x, y;
	private int maxLength = 10000;
	private String text = "";
	private TextRenderer font;
	private Color2 borderColor = Color2.DEFAULT;
	private Color2 textColor = Color2.DEFAULT;
	private Color2 backgroundColor = new Color2(0.0f, 0.0f, 0.0f, 0.5f);
	/**
	 * Insertion point as an index into text, from 0 to text.length(); every setter below clamps it
	 * to the text length.
	 */
	private int cursorPos;
	private boolean cursorVisible = true;
	/**
	 * Key code being auto-repeated, or -1 when none; paste calls also pass -1, so pasted
	 * characters never start a repeat.
	 */
	private int heldKey = -1;
	private char heldChar = 0;
	/**
	 * Absolute time in milliseconds after which render replays heldKey.
	 */
	private long nextRepeatTime;
	/**
	 * Text and cursor recorded by saveState and restored by Ctrl+Z; null until saveState first
	 * runs, so undo does nothing before then.
	 */
	private String savedText;
	private int savedCursor;
	/**
	 * When true, every handled edit or navigation key consumes the input event so no other widget
	 * sees it.
	 */
	private boolean notifyOnChange = true;
	/**
	 * First repeat fires 400 ms after the press, later repeats every 50 ms.
	 */
	private static final int REPEAT_DELAY = 400;
	private static final int REPEAT_INTERVAL = 50;

	public TextField(GameContext mouseInput, TextRenderer font, int x,
			int y, int width, int height, EntryVisitor visitor) {
		// Chains to the other constructor, then registers the visitor as a listener.
		this(mouseInput, font, x, y, width, height);
		addListener(visitor);
	}

	public TextField(GameContext mouseInput, TextRenderer font, int x,
			int y, int width, int height) {
		super(mouseInput);
		this.font = font;
		setPosition(x, y);
		this.width = width;
		this.height = height;
	}

	public void setBorderColor(Color2 c) {
		this.borderColor = c;
	}

	public void setNotifyOnChange(boolean b) {
		notifyOnChange = b;
	}

	public void releaseKeys() {
		// Runs the focus-change path with false, which clears heldKey so render stops repeating.
		onFocusChanged(false);
	}

	public void setBackgroundColor(Color2 color) {
		backgroundColor = color;
	}

	@Override
	public void onFocusChanged(boolean focus) {
		// Cleared before delegating so a key held across a focus change cannot keep repeating.
		heldKey = -1;
		super.onFocusChanged(focus);
	}

	public void setText(String text) {
		this.text = text;
		// Only lowers the cursor when it would lie past the new end; a shorter text with the
		// cursor inside keeps its index.
		if (cursorPos > text.length()) {
			cursorPos = text.length();
		}
	}

	@Override
	public int getX() {
		return x;
	}

	protected void pasteText(String t) {
		// Records state once before all characters, so one Ctrl+Z undoes the whole paste, not just
		// its last character.
		saveState();
		for (int k = 0; k < t.length(); k++) {
			// Key -1 skips the Ctrl and Alt checks in handleKey, so each character reaches the
			// printable-character branch; control characters such as newlines are dropped there.
			handleKey(-1, t.charAt(k));
		}
	}

	public void setCursorVisible(boolean b) {
		cursorVisible = b;
	}

	@Override
	public void setPosition(int x, int y) {
		this.x = x;
		this.y = y;
	}

	@Override
	public int getWidth() {
		return width;
	}

	@Override
	public void handleKey(int key, char ch) {
		// Unfocused fields ignore all input, including paste and undo.
		if (isFocused()) {
			// Shortcut checks run only for real key codes; paste supplies -1 to reach the
			// insertion branches directly.
			if (key != -1) {
				if (key == Keyboard.KEY_V
						&& (input.isKeyDown(Keyboard.KEY_LCONTROL) || input.isKeyDown(Keyboard.KEY_RCONTROL))) {
					String s = Sys.getClipboard();
					if (s != null) {
						pasteText(s);
					}
					return;
				} else if (key == Keyboard.KEY_Z
						&& (input.isKeyDown(Keyboard.KEY_LCONTROL) || input.isKeyDown(Keyboard.KEY_RCONTROL))) {
					// Restores the text and cursor from the last saveState; within this class only
					// pasteText calls saveState.
					if (savedText != null) {
						setTextAndCursor(savedCursor, savedText);
					}
					return;
				} else if (input.isKeyDown(Keyboard.KEY_LCONTROL)
						|| input.isKeyDown(Keyboard.KEY_RCONTROL)) {
					// Any other key with Ctrl held is swallowed without editing, so shortcuts
					// never insert letters.
					return;
				} else if (input.isKeyDown(Keyboard.KEY_LMENU)
						|| input.isKeyDown(Keyboard.KEY_RMENU)) {
					return; // Ignore key input while alt is held
				}
			}
			// A new key schedules its first repeat after REPEAT_DELAY; the same key again, as from
			// render's replay, schedules the next one after REPEAT_INTERVAL.
			if (heldKey != key) {
				heldKey = key;
				nextRepeatTime = System.currentTimeMillis() + REPEAT_DELAY;
			} else {
				nextRepeatTime = System.currentTimeMillis() + REPEAT_INTERVAL;
			}
			// Kept so render can replay the same character on repeat.
			heldChar = ch;
			if (key == Keyboard.KEY_LEFT) {
				if (cursorPos > 0) {
					cursorPos--;
				}
				if (notifyOnChange)
					input.consumeEvent();
			} else if (key == Keyboard.KEY_RIGHT) {
				if (cursorPos < text.length()) {
					cursorPos++;
				}
				if (notifyOnChange)
					input.consumeEvent();
			} else if (key == Keyboard.KEY_BACK) {
				// Removes the character left of the cursor; with "abc" and cursor 3 the text
				// becomes "ab" and the cursor 2.
				if (cursorPos > 0 && text.length() > 0) {
					if (cursorPos < text.length()) {
						text = text.substring(0, cursorPos - 1)
								+ text.substring(cursorPos);
					} else {
						text = text.substring(0, cursorPos - 1);
					}
					cursorPos--;
				}
				if (notifyOnChange)
					input.consumeEvent();
			} else if (key == Keyboard.KEY_DELETE) {
				// Removes the character right of the cursor without moving it; with "abc" and
				// cursor 1 the text becomes "ac".
				if (text.length() > cursorPos) {
					text = text.substring(0, cursorPos)
							+ text.substring(cursorPos + 1);
				}
				if (notifyOnChange)
					input.consumeEvent();
			} else if (ch < 127 && ch > 31 && text.length() < maxLength) {
				// Inserts at the cursor; with "ac", cursor 1 and 'b', the text becomes "abc" and
				// the cursor 2.
				if (cursorPos < text.length()) {
					text = text.substring(0, cursorPos) + ch
							+ text.substring(cursorPos);
				} else {
					text = text.substring(0, cursorPos) + ch;
				}
				cursorPos++;
				if (notifyOnChange)
					input.consumeEvent();
			} else if (key == Keyboard.KEY_RETURN) {
				// Notifies the registered listeners; the text is left unchanged.
				fireAction();
				if (notifyOnChange)
					input.consumeEvent();
			}
		}
	}

	public void setTextColor(Color2 c) {
		textColor = c;
	}

	@Override
	public void render(GameContext mouseInput, Graphics g) {
		// Key repeat for a held key
		if (heldKey != -1) {
			// Replays heldKey while it stays down and its timer has passed; once it is released,
			// repeating stops until the next press.
			if (input.isKeyDown(heldKey)) {
				if (nextRepeatTime < System.currentTimeMillis()) {
					// Rescheduled before the replay; handleKey then sets the same value again
					// because the key is unchanged.
					nextRepeatTime = System.currentTimeMillis() + REPEAT_INTERVAL;
					handleKey(heldKey, heldChar);
				}
			} else {
				heldKey = -1;
			}
		}
		// Saved so the original clip can be restored at the end, after drawing inside the field's
		// box.
		Rectangle2 clip = g.getClip();
		g.clipRect(x, y, width, height);
		Color2 color = g.getColor();
		if (backgroundColor != null) {
			// Colors are multiplied by the current graphics color, so a parent's tint or fade
			// applies to the field.
			g.setColor(backgroundColor.multiply(color));
			g.fillRect(x, y, width, height);
		}
		g.setColor(textColor.multiply(color));
		TextRenderer f = g.getFont();
		// Pixel width of the text before the cursor; this local hides the field of the same name,
		// so the field is read as this.width below.
		int width = font.getTextWidth(text.substring(0, cursorPos));
		int xOffset = 0;
		// Scroll the text so that the cursor stays visible
		if (width > this.width) {
			// Shifts the text left so the cursor stays inside the box: with this.width 100 and
			// cursor text width 130, xOffset is 100 - 130 = -30, less the width of the string
			// linkedString0 returns.
			xOffset = (this.width - width)
					- font.getTextWidth(linkedString0(94, 309638509899088L));
		}
		// The 2 pixel inset and the scroll are undone by the opposite translate after drawing.
		g.translate(xOffset + 2, 0.0f);
		g.setFont(font);
		g.drawString(text, x + 1, y + 1);
		if (isFocused() && cursorVisible) {
			// The cursor string is drawn just after the text before the cursor, in the same
			// translated space, and only while focused.
			g.drawString(linkedString1(95, 309638509899088L), x + 1 + width + 2, y + 1);
		}
		g.translate(-xOffset - 2, 0.0f);
		if (borderColor != null) {
			g.setColor(borderColor.multiply(color));
			g.drawRect(x, y, this.width, height);
		}
		g.setColor(color);
		// Restores the previous color and font so later widgets draw unchanged.
		g.setFont(f);
		g.flush();
		g.setClip(clip);
	}

	protected void setTextAndCursor(int cursor, String t) {
		// A null text leaves the field untouched; the cursor is set after the text so its clamp
		// uses the new length.
		if (t != null) {
			setText(t);
			setCursorPos(cursor);
		}
	}

	protected void saveState() {
		savedText = getText();
		savedCursor = cursorPos;
	}

	@Override
	public int getY() {
		return y;
	}

	public String getText() {
		return text;
	}

	public void setCursorPos(int pos) {
		cursorPos = pos;
		// Only the upper bound is clamped; the value is stored as given otherwise.
		if (cursorPos > text.length()) {
			cursorPos = text.length();
		}
	}

	@Override
	public int getHeight() {
		return height;
	}

	public void setMaxLength(int max) {
		maxLength = max;
		// Shortening the limit cuts the existing text and pulls a cursor past the new end back to
		// it; raising it changes nothing.
		if (text.length() > maxLength) {
			text = text.substring(0, maxLength);
			if (cursorPos > text.length()) {
				cursorPos = text.length();
			}
		}
	}

	// Reference table for the dynamically linked call sites; string entries are decoded on first use
	private static final Object[] linkCache = new Object[5];
	/**
	 * Resolved names for the linkCache slots with the same index; a non-null entry marks that slot
	 * as already decoded.
	 */
	private static final String[] linkNames = new String[5];

	/**
	 * Holds one lazily computed linkage result, either a value or the LinkageError raised while
	 * computing it, in one of four shared cells.
	 */
	private static final class CallLinkage {
		static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray<>(4);

		final Object value;
		final LinkageError error;

		CallLinkage(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		static CallLinkage keep(int cell, Object value, LinkageError error) {
			// compareAndSet keeps the first result stored in a cell, so racing threads all return
			// that same result and later stores are dropped.
			cells.compareAndSet(cell, null, new CallLinkage(value, error));
			return cells.get(cell);
		}

		Object get() {
			if (error != null) {
				// A stored failure is rethrown on every use, so a call that failed to link keeps
				// failing the same way.
				throw error;
			}
			return value;
		}

		static Object site(MethodHandle bootstrap, Object... args) {
			try {
				Object result = bootstrap.invokeWithArguments(args);
				if (!(result instanceof CallSite)) {
					throw new ClassCastException();
				}
				// args[2] is the requested MethodType; a call site whose target has any other type
				// is rejected.
				if (!((CallSite) result).getTarget().type().equals(args[2])) {
					throw new WrongMethodTypeException();
				}
				return result;
			} catch (Error e) {
				// Errors pass through unchanged; any other throwable is wrapped in
				// BootstrapMethodError.
				throw e;
			} catch (Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}

		static Object constant(MethodHandle bootstrap, Object... args) {
			try {
				// Requires a bootstrap whose first parameter is a Lookup and that takes at least
				// two parameters; the result is then cast through identity to the class in
				// args[2].
				if (bootstrap.type().parameterCount() < 2
						|| bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}
				return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
			} catch (Error e) {
				throw e;
			} catch (Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}

		static LinkageError failure(ReflectiveOperationException e) {
			// A LinkageError cause is returned as it is; otherwise the reflective exception type
			// picks the matching LinkageError subclass, defaulting to
			// IncompatibleClassChangeError.
			if (e.getCause() instanceof LinkageError) {
				return (LinkageError) e.getCause();
			}
			LinkageError result = new IncompatibleClassChangeError(e.getMessage());
			if (e instanceof IllegalAccessException) {
				result = new IllegalAccessError(e.getMessage());
			}
			if (e instanceof NoSuchMethodException) {
				result = new NoSuchMethodError(e.getMessage());
			}
			if (e instanceof NoSuchFieldException) {
				result = new NoSuchFieldError(e.getMessage());
			}
			result.initCause(e.getCause() == null ? e : e.getCause());
			return result;
		}

		static <T extends Throwable> RuntimeException pass(Throwable e) throws T {
			// Throws any throwable, checked ones included, without declaring it, because T is
			// inferred as an unchecked type at the call site.
			throw (T) e;
		}
	}

	private static void initLinkCaches() {
		Object[] linkCache = TextField.linkCache;
		linkCache[0] = "";
		// Slot 1 starts as a Class with its name preset in linkNames, so decodeIndex and
		// resolveClass skip it; the other slots hold strings resolved on first use.
		linkCache[1] = Integer.TYPE;
		linkNames[1] = "java/lang/Integer";
		linkCache[2] = "";
		linkCache[3] = "";
		linkCache[4] = "";
	}

	static {
		initLinkCaches();
	}

	private static Object invokeLinked(MethodHandles.Lookup lookup, MutableCallSite site, String name,
			MethodType type, Object[] args) {
		try {
			// The last argument of every linked call is the long token that selects the member.
			MethodHandle target = resolveHandle(lookup, site, name, type, ((Long) args[(args.length - 1)]).longValue());
			// Relinks the call site to the resolved member so later calls go straight to it; only
			// this first call pays for resolution.
			site.setTarget(MethodHandles.explicitCastArguments(target, type));
			return target.asSpreader(Object[].class, args.length).invoke(args);
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	private static MethodHandle invokeLinkedHandle() {
		// Cell 0 caches the handle to the static method that invokeLinked-style dispatch targets,
		// found once by name and type.
		CallLinkage linked = CallLinkage.cells.get(0);
		if (linked == null) {
			try {
				linked = CallLinkage.keep(0,
						MethodHandles.lookup().findStatic(TextField.class, "", invokeLinkedType()),
						null);
			} catch (ReflectiveOperationException e) {
				linked = CallLinkage.keep(0, null, CallLinkage.failure(e));
			} catch (LinkageError e) {
				linked = CallLinkage.keep(0, null, e);
			}
		}
		return (MethodHandle) linked.get();
	}

	private static MethodType invokeLinkedType() {
		Class<?>[] parameters = {MethodHandles.Lookup.class, MutableCallSite.class, String.class,
				MethodType.class, Object[].class};
		return MethodType.methodType(Object.class, parameters);
	}

	private static CallSite bootstrap(MethodHandles.Lookup caller, String name, MethodType type) {
		MutableCallSite cs = new MutableCallSite(type);
		try {
			// Each call site starts pointing at the handle from invokeLinkedHandle, with the
			// caller, site, name and type bound in front and the call's own arguments collected
			// into an Object array.
			MethodHandle mh = invokeLinkedHandle().asCollector(Object[].class, type.parameterCount());
			mh = MethodHandles.insertArguments(mh, 0, caller, cs, name, type);
			cs.setTarget(MethodHandles.explicitCastArguments(mh, type));
		} catch (Exception e) {
			throw new RuntimeException(" : " + name + " : " + type.toString(), e);
		}
		return cs;
	}

	private static MethodHandle bootstrapHandle() {
		// Cell 2 caches the bootstrap handle the same way cell 0 caches the dispatch handle.
		CallLinkage linked = CallLinkage.cells.get(2);
		if (linked == null) {
			try {
				linked = CallLinkage.keep(2,
						MethodHandles.lookup().findStatic(TextField.class, "", bootstrapType()), null);
			} catch (ReflectiveOperationException e) {
				linked = CallLinkage.keep(2, null, CallLinkage.failure(e));
			} catch (LinkageError e) {
				linked = CallLinkage.keep(2, null, e);
			}
		}
		return (MethodHandle) linked.get();
	}

	private static MethodType bootstrapType() {
		Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
		return MethodType.methodType(CallSite.class, parameters);
	}

	// The first character of the call site name selects the kind of member handle
	private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite site, String name,
			MethodType type, long tok) {
		char invtype = name.charAt(0);
		Method method = null;
		Field field = null;
		try {
			MethodHandle mh;
			// These four character codes select a field access, in order getter, setter, static
			// getter and static setter; every other code resolves a method.
			if (invtype == 218 || invtype == 243 || invtype == 193 || invtype == 223) {
				field = resolveField(tok);
				Class<?> owner = field.getDeclaringClass();
				String fieldName = field.getName();
				Class<?> fieldType = field.getType();
				if (invtype == 218) {
					mh = lookup.findGetter(owner, fieldName, fieldType);
				} else if (invtype == 243) {
					mh = lookup.findSetter(owner, fieldName, fieldType);
				} else if (invtype == 193) {
					mh = lookup.findStaticGetter(owner, fieldName, fieldType);
				} else {
					mh = lookup.findStaticSetter(owner, fieldName, fieldType);
				}
			} else {
				method = resolveMethod(tok);
				Class<?> owner = method.getDeclaringClass();
				String methodName = method.getName();
				MethodType mtype = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
				// Code 118 gives a virtual call and 214 a static call; any other method code gives
				// a special call with the owner as caller.
				if (invtype == 118) {
					mh = lookup.findVirtual(owner, methodName, mtype);
				} else if (invtype == 214) {
					mh = lookup.findStatic(owner, methodName, mtype);
				} else {
					mh = lookup.findSpecial(owner, methodName, mtype, owner);
				}
			}
			// Drops the trailing long token, which the member does not take; for a call type (int,
			// long)String the long is ignored at index 1.
			return MethodHandles.dropArguments(mh, type.parameterCount() - 1, long.class);
		} catch (Exception e) {
			throw new RuntimeException(
					e.getClass().getName() + " : " + (field != null ? field.toString()
							: (method != null ? method.toString() : " null ")) + " : " + e.toString());
		}
	}

	private static String linkedString0(int token, long tok) {
		// Cell 1 holds this helper's call site; it is built once by the bootstrap handle and
		// shared by every later call.
		CallLinkage linked = CallLinkage.cells.get(1);
		if (linked == null) {
			try {
				linked = CallLinkage.keep(1,
						CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", linkedStringType()),
						null);
			} catch (LinkageError e) {
				linked = CallLinkage.keep(1, null, e);
			}
		}
		try {
			// The token pair is passed as the call's arguments; the site's target decides what
			// string comes back.
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(token, tok);
		} catch (Throwable t) {
			throw CallLinkage.pass(t);
		}
	}

	private static MethodType linkedStringType() {
		Class<?>[] parameters = {int.class, long.class};
		return MethodType.methodType(String.class, parameters);
	}

	private static String linkedString1(int token, long tok) {
		// Same as linkedString0 but with its own call site in cell 3, so the two helpers link
		// independently.
		CallLinkage linked = CallLinkage.cells.get(3);
		if (linked == null) {
			try {
				linked = CallLinkage.keep(3,
						CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", linkedStringType()),
						null);
			} catch (LinkageError e) {
				linked = CallLinkage.keep(3, null, e);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(token, tok);
		} catch (Throwable t) {
			throw CallLinkage.pass(t);
		}
	}

	private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
		throw (T) t;
	}

	// Decodes the table entry addressed by the token once and returns its index
	private static int decodeIndex(long tok) {
		// The top 18 bits of the token give the slot index; bits 42 to 47 choose a key from the
		// table below.
		int idx = (int) (tok >>> 46);
		// A slot with a name already decoded, or one whose entry is no longer a string, is
		// returned as it is.
		if (linkNames[idx] != null) {
			return idx;
		}
		Object entry = linkCache[idx];
		if (!(entry instanceof String)) {
			return idx;
		}
		int index;
		switch ((int) ((tok >>> 42) & 0x3F)) {
			case 0 :
				index = 44;
				break;
			case 1 :
				index = 45;
				break;
			case 2 :
				index = 33;
				break;
			case 3 :
				index = 30;
				break;
			case 4 :
				index = 21;
				break;
			case 5 :
				index = 39;
				break;
			case 6 :
				index = 1;
				break;
			case 7 :
				index = 49;
				break;
			case 8 :
				index = 22;
				break;
			case 9 :
				index = 4;
				break;
			case 10 :
				index = 53;
				break;
			case 11 :
				index = 19;
				break;
			case 12 :
				index = 2;
				break;
			case 13 :
				index = 60;
				break;
			case 14 :
				index = 51;
				break;
			case 15 :
				index = 5;
				break;
			case 16 :
				index = 26;
				break;
			case 17 :
				index = 34;
				break;
			case 18 :
				index = 35;
				break;
			case 19 :
				index = 43;
				break;
			case 20 :
				index = 42;
				break;
			case 21 :
				index = 62;
				break;
			case 22 :
				index = 9;
				break;
			case 23 :
				index = 41;
				break;
			case 24 :
				index = 52;
				break;
			case 25 :
				index = 28;
				break;
			case 26 :
				index = 56;
				break;
			case 27 :
				index = 0;
				break;
			case 28 :
				index = 7;
				break;
			case 29 :
				index = 31;
				break;
			case 30 :
				index = 14;
				break;
			case 31 :
				index = 16;
				break;
			case 32 :
				index = 13;
				break;
			case 33 :
				index = 12;
				break;
			case 34 :
				index = 6;
				break;
			case 35 :
				index = 3;
				break;
			case 36 :
				index = 24;
				break;
			case 37 :
				index = 15;
				break;
			case 38 :
				index = 61;
				break;
			case 39 :
				index = 11;
				break;
			case 40 :
				index = 38;
				break;
			case 41 :
				index = 55;
				break;
			case 42 :
				index = 47;
				break;
			case 43 :
				index = 58;
				break;
			case 44 :
				index = 36;
				break;
			case 45 :
				index = 8;
				break;
			case 46 :
				index = 10;
				break;
			case 47 :
				index = 25;
				break;
			case 48 :
				index = 59;
				break;
			case 49 :
				index = 29;
				break;
			case 50 :
				index = 23;
				break;
			case 51 :
				index = 48;
				break;
			case 52 :
				index = 63;
				break;
			case 53 :
				index = 32;
				break;
			case 54 :
				index = 17;
				break;
			case 55 :
				index = 57;
				break;
			case 56 :
				index = 46;
				break;
			case 57 :
				index = 40;
				break;
			case 58 :
				index = 50;
				break;
			case 59 :
				index = 54;
				break;
			case 60 :
				index = 37;
				break;
			case 61 :
				index = 27;
				break;
			case 62 :
				index = 20;
				break;
			default :
				index = 18;
				break;
		}
		int xor = index;
		int[] order = new int[6];
		for (int i = 0; i < order.length; i++) {
			// Six 7-bit groups from the low 42 bits, each reduced by the key modulo 128, form a
			// repeating XOR sequence; a group of 10 with key 20 gives 10 - 20 + 128 = 118.
			int shift = (int) ((tok >>> (7 * (5 - i))) & 127);
			shift -= xor;
			if (shift < 0) {
				shift += 128;
			}
			order[i] = shift;
		}
		char[] encoded = ((String) entry).toCharArray();
		for (int i = 0; i < encoded.length; i++) {
			int xorValue = order[(i % order.length)];
			// A zero value in the sequence ends decoding there, leaving the remaining characters
			// as they are.
			if (xorValue == 0) {
				break;
			}
			encoded[i] ^= xorValue;
		}
		// Stored by slot so later calls return early at the check above.
		linkNames[idx] = new String(encoded);
		return idx;
	}

	private static Class resolveClass(long tok) {
		Object result = null;
		int idx = decodeIndex(tok);
		Object ent = linkCache[idx];
		Class cls;
		try {
			if (ent instanceof String) {
				// The decoded name is loaded and the Class replaces the string in linkCache, so
				// later calls skip both decoding and loading.
				cls = Class.forName(linkNames[idx]);
				linkCache[idx] = cls;
				return cls;
			}
		} catch (Exception e) {
			// Failures keep only the message text of the original exception.
			throw new RuntimeException(e.toString());
		}
		cls = (Class) ent;
		return cls;
	}

	private static Field findField(Class from, String name, Class type) {
		// Checks the class's own fields, then each interface depth first; superclasses are left to
		// the caller.
		Field result = findDeclaredField(from, name, type);
		if (result != null) {
			return result;
		}
		Class[] ifaces = from.getInterfaces();
		if (ifaces != null) {
			for (int i = 0; i < ifaces.length; i++) {
				result = findField(ifaces[i], name, type);
				if (result != null) {
					return result;
				}
			}
		}
		return null;
	}

	private static Field resolveField(long tok) {
		int idx = decodeIndex(tok);
		Object ent = linkCache[idx];
		if (ent instanceof String) {
			String nameType = linkNames[idx];
			// The decoded entry has three parts separated by character 8: a base-36 token for the
			// owner class, the field name, and a base-36 token for the field type.
			int pos = nameType.indexOf(8);
			long l = Long.parseLong(nameType.substring(0, pos), 36);
			Class owner = resolveClass(l);
			pos++;
			int pos2 = nameType.indexOf(8, pos);
			String fieldName = nameType.substring(pos, pos2);
			pos2++;
			l = Long.parseLong(nameType.substring(pos2), 36);
			Class type = resolveClass(l);
			Class lookup = owner;
			// Searches the owner, its interfaces, then each superclass in turn, matching name and
			// exact type, until java.lang.Object has been checked.
			for (;;) {
				Field result = findDeclaredField(lookup, fieldName, type);
				if (result != null) {
					// The Field replaces the string entry, so the search runs once per slot.
					linkCache[idx] = result;
					return result;
				}
				Class[] ifaces = lookup.getInterfaces();
				if (ifaces != null) {
					for (int i = 0; i < ifaces.length; i++) {
						result = findField(ifaces[i], fieldName, type);
						if (result != null) {
							linkCache[idx] = result;
							return result;
						}
					}
				}
				if (lookup.getName().equals("java.lang.Object")) {
					break;
				}
				lookup = lookup.getSuperclass();
				if (null == lookup) {
					// A class with no superclass continues the walk from the class resolved from
					// this fixed token.
					lookup = resolveClass(241391937312846L);
				}
			}
			StringBuffer sb = new StringBuffer();
			sb.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(type.getName()).append(' ')
					.append(fieldName);
			throw new RuntimeException(sb.toString());
		}
		return (Field) ent;
	}

	private static Method findMethod(Class from, String name, Class type, int ptypeCount, Class[] ptypes) {
		Method result = findDeclaredMethod(from, name, type, ptypeCount, ptypes);
		if (result != null) {
			return result;
		}
		Class[] ifaces = from.getInterfaces();
		if (ifaces != null) {
			for (int i = 0; i < ifaces.length; i++) {
				result = findMethod(ifaces[i], name, type, ptypeCount, ptypes);
				if (result != null) {
					return result;
				}
			}
		}
		return null;
	}

	private static Method resolveMethod(long tok) {
		int idx = decodeIndex(tok);
		Object ent = linkCache[idx];
		if (ent instanceof String) {
			String cnameType = linkNames[idx];
			// The entry holds the owner token, the method name, then each type token followed by
			// character 8; the last type is the return type and the ones before it are parameters.
			int pos = cnameType.indexOf(8);
			Class owner = resolveClass(Long.parseLong(cnameType.substring(0, pos), 36));
			pos++;
			int pos2 = cnameType.indexOf(8, pos);
			String methodName = cnameType.substring(pos, pos2);
			// split ret and ptypes
			int num = -1;
			int pos3 = pos2;
			// Counts separators after the name; with "O, name, P, R" and a separator after each,
			// num is 2, giving one parameter type and a return type.
			do {
				num++;
				pos3++;
			} while ((pos3 = cnameType.indexOf(8, pos3)) > -1);
			Class[] ptypes = new Class[num - 1];
			Class lookup = owner;
			pos2++;
			Class ret = null;
			for (int i = 0; i < num; i++) {
				pos3 = cnameType.indexOf(8, pos2);
				long l = Long.parseLong(cnameType.substring(pos2, pos3), 36);
				// Each type is resolved in order, so ret ends as the last one, the return type.
				ret = resolveClass(l);
				if (i < ptypes.length) {
					ptypes[i] = ret;
				}
				pos2 = pos3 + 1;
			}
			// First pass looks only at declared methods of the owner and its superclasses.
			for (;;) {
				Method result = findDeclaredMethod(lookup, methodName, ret, ptypes.length, ptypes);
				if (result != null) {
					linkCache[idx] = result;
					return result;
				}
				if (lookup.getName().equals("java.lang.Object")) {
					break;
				}
				lookup = lookup.getSuperclass();
				if (null == lookup) {
					// Resolves the fixed-token class and ends this pass when a type has no
					// superclass.
					resolveClass(241391937312846L);
					break;
				}
			}
			// Second pass walks the same chain and searches each class's interfaces depth first.
			for (lookup = owner;;) {
				Class[] ifaces = lookup.getInterfaces();
				if (ifaces != null) {
					for (int i = 0; i < ifaces.length; i++) {
						Method result = findMethod(ifaces[i], methodName, ret, ptypes.length, ptypes);
						if (result != null) {
							linkCache[idx] = result;
							return result;
						}
					}
				}
				if (lookup.getName().equals("java.lang.Object")) {
					break;
				}
				lookup = lookup.getSuperclass();
				if (null == lookup) {
					lookup = resolveClass(241391937312846L);
				}
			}
			// No match anywhere ends in a RuntimeException naming the owner, return type, method
			// and parameter types.
			StringBuffer sb = new StringBuffer();
			sb.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(ret.getName())
					.append(' ').append(methodName).append('(');
			for (int i = 0; i < ptypes.length; i++) {
				sb.append(ptypes[i].getName());
				if (i + 1 < ptypes.length) {
					sb.append(", ");
				}
			}
			sb.append(')');
			throw new RuntimeException(sb.toString());
		}
		return (Method) ent;
	}

	private static Field findDeclaredField(Class from, String name, Class type) {
		Field[] fields = from.getDeclaredFields();
		for (Field field : fields) {
			// Types are compared by identity, so a field of a subtype or wrapper type does not
			// match.
			if (field.getName().equals(name) && field.getType() == type) {
				return field;
			}
		}
		return null;
	}

	private static Method findDeclaredMethod(Class from, String name, Class type, int ptypesCount, Class[] ptypes) {
		Method[] methods = from.getDeclaredMethods();
		for (Method method : methods) {
			if (method.getName().equals(name) && method.getReturnType() == type) {
				Class[] lptypes = method.getParameterTypes();
				// Matches on name, identical return type, parameter count and each parameter type
				// by identity; the first declared method that fits is returned.
				if (lptypes.length == ptypesCount) {
					int i = 0;
					while (true) {
						if (i >= ptypesCount) {
							return method;
						}
						if (lptypes[i] != ptypes[i]) {
							break;
						}
						i++;
					}
				}
			}
		}
		return null;
	}
}
