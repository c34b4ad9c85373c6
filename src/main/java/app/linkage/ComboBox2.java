/*
 * Draws and handles a drop-down selector widget that keeps a list of entries, a selected entry and
 * an optional owning ChoiceGroup that is told about each pick. The drawing pass (start), the click
 * handler (addListener) and the per-frame reset share the expanded flag and one row layout, so
 * rows drawn on screen are the same rows that are hit-tested. A few flags and strings the widget
 * needs are fetched through lazily built MutableCallSites: the first call on a site resolves a
 * packed long key into a Field or Method by reflection, relinks the site to a direct handle, and
 * later calls skip resolution. The resolved names, classes and members are cached per slot in two
 * static tables and a nine-cell atomic array.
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
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class ComboBox2<T extends CategoryEntry> extends Widget3 {

	/**
	 * Live backing list; getItems hands it out directly, so callers' changes show up on the next
	 * draw and click.
	 */
	private List<T> items = new ArrayList<T>();

	/**
	 * Notified in insertion order after each pick, but only when an owner is set; the owner
	 * constructor adds the owner itself here.
	 */
	private List<Updatable> listeners = new ArrayList<Updatable>();
	private T selected;
	private String label;
	/**
	 * Set by stop and cleared by reset, so the animator is played once on each transition rather
	 * than every frame.
	 */
	private boolean animating;
	private Animator animator = new Animator(0.15, Palette2.accent, Palette2.background);
	private boolean expanded = false;
	private float arrowSize = 2f;
	private ChoiceGroup owner;
	private static String message;

	/**
	 * One entry per slot: a String until the slot is resolved, then the Class, Field or Method it
	 * names.
	 */
	private static final Object[] linkCache = new Object[7];
	/**
	 * Text for each slot after decodeSlot has run; a non-null entry means the slot needs no
	 * further decoding.
	 */
	private static final String[] linkNames = new String[7];

	static {
    	// Must run before anything reads the tables, since every resolve path reads linkCache.
    	initTables();
		// Keeps the shared message non-null for callers of getMessage.
		if (ComboBox2.getMessage() == null) {
			setMessage("");
		}
	}

	public ComboBox2(String label, T... items) {
		this.label = label;
		Collections.addAll(this.items, items);
	}

	public ComboBox2(ChoiceGroup owner) {
		// The owner's item array is cast to T[], so it must really hold T entries or later reads
		// of selected can fail with a ClassCastException.
		this(owner.describe(), (T[]) owner.getItems());
		this.owner = owner;
		// Registering the owner as a listener means owner.update() runs after every pick made
		// through addListener.
		addUpdatable(owner);
	}

	public boolean isExpanded() {
		return expanded;
	}

	/**
	 * Resolves a slot whose text holds three parts split by char 8: owner-class key, field name
	 * and field-type key, both keys in base 36. At each level of the superclass chain it checks
	 * declared fields first and then the superinterfaces; the Object check comes after Object
	 * itself has been searched. The found Field replaces the String in linkCache, so each slot is
	 * searched once.
	 */
	private static Field resolveField(long pack) {
		int slot = decodeSlot(pack);
		Object pointer = linkCache[slot];
		if (pointer instanceof String) {
			String flat = linkNames[slot];
			int first = flat.indexOf(8);
			Class<?> type = resolveClass(Long.parseLong(flat.substring(0, first), 36));
			int second = flat.indexOf(8, first + 1);
			String name = flat.substring(first + 1, second);
			Class<?> result = resolveClass(Long.parseLong(flat.substring(second + 1), 36));
			Field field = null;
			Class<?> current = type;
			do {
				field = findDeclaredField(current, name, result);
				if (field != null)
					break;
				Class<?>[] interfaces = current.getInterfaces();
				if (interfaces != null) {
					for (int i = 0; i < interfaces.length; i++) {
						if ((field = findFieldIn(interfaces[i], name, result)) != null) {
							linkCache[slot] = field;
							return field;
						}
					}
				}
				if (current.getName().equals("java.lang.Object")) {
					StringBuffer b = new StringBuffer();
					b.append("NoSuchFieldException in ").append(type.getName()).append(' ').append(result.getName())
							.append(' ').append(name);
					throw new RuntimeException(b.toString());
				}
				// getSuperclass yields null for interfaces, so the walk jumps to a fixed class
				// slot instead of stopping.
				if ((current = current.getSuperclass()) == null) {
					current = resolveClass(306950598525370L);
				}
			} while (true);
			linkCache[slot] = field;
			return field;
		}
		return (Field) pointer;
	}

	@Override
	public void reset() {
		// Plays the fade back only once the pointer has left and the list is closed, pairing with
		// the play in stop.
		if (animating && (!containsMouse() && !expanded)) {
			animator.play();
			animating = false;
		}
		// When the linked flag is false and the owner's angle is enabled, the owner is moved to
		// its first unfinished entry each reset; a null result leaves the selection alone.
		if (!checkFlag(411774789923256L) && owner.getAngle().isEnabled()) {
			CategoryEntry entry = owner.getFirstUnfinished();
			if (entry != null) {
				owner.setSelected(entry);
			}
		}
	}

	public T getSelected() {
		return selected;
	}

	/**
	 * Depth-first search through a class and then each superinterface in declaration order,
	 * returning the first exact match.
	 */
	private static Method findMethodIn(Class<?> startingClass, String name, Class<?> result, int argLength,
			Class<?>[] arguments) {
		Method method = findDeclaredMethod(startingClass, name, result, argLength, arguments);
		if (method != null)
			return method;
		Class<?>[] interfaces = startingClass.getInterfaces();
		if (interfaces != null) {
			for (int i = 0; i < interfaces.length; i++) {
				if ((method = findMethodIn(interfaces[i], name, result, argLength, arguments)) != null)
					return method;
			}
		}
		return null;
	}

	@Override
	public double getThrottle() {
		return 20d;
	}

	/**
	 * Loads the class named by the slot's text and caches the Class object; slots already holding
	 * a Class, such as the primitive ones set in initTables, return it directly. Any load failure
	 * becomes a RuntimeException carrying only the original exception's text.
	 */
	private static Class<?> resolveClass(long pack) {
		int slot = decodeSlot(pack);
		Object pointer = linkCache[slot];
		try {
			if (pointer instanceof String) {
				Class<?> type = Class.forName(linkNames[slot]);
				linkCache[slot] = type;
				return type;
			}
		} catch (Exception ex) {
			throw new RuntimeException(ex.toString());
		}
		return (Class<?>) pointer;
	}

	/**
	 * Field counterpart of findMethodIn: the class's own declared fields first, then the
	 * superinterfaces depth-first.
	 */
	private static Field findFieldIn(Class<?> startingClass, String name, Class<?> result) {
		Field field = findDeclaredField(startingClass, name, result);
		if (field != null)
			return field;
		Class<?>[] interfaces = startingClass.getInterfaces();
		if (interfaces != null) {
			for (int i = 0; i < interfaces.length; i++) {
				if ((field = findFieldIn(interfaces[i], name, result)) != null)
					return field;
			}
		}
		return null;
	}

	@Override
	public double getSpeed() {
		return 110d;
	}

	@Override
	public void start() {
		draw();

		// The label width measured here also serves as the row pitch base, so rows grow with the
		// label's measured width.
		FontRenderer2 labelRenderer = createScaledRenderer(0.9);
		double labelWidth = labelRenderer.measureWidth(label);
		double labelY = getRpm() + getHeight() / 2.0 - labelWidth / 2;
		double arrowY = getRpm() + getHeight() / 2.0 - arrowSize / 2f;
		Color bgColor = Palette2.panelColor;
		if (expanded) {
			// Open height adds one row of labelWidth + 5 per item to the closed box; with
			// getHeight 20, labelWidth 10 and 3 items it is 15 + 15 * 3 = 60.
			double height = (getHeight() - 5) + (labelWidth + 5) * items.size();
			RenderUtil.drawDefaultShadowRect(getGear() + 5 + 0.5, getRpm() + 2.5 + 0.5, getWidth() - 10 - 1, height - 1, bgColor, false, 3f, 1f);
			RenderUtil.drawRoundedBorder(getGear() + 5, getRpm() + 2.5, getWidth() - 10, height, animator.getColor(), 3f, 0.75f, 1f);

			Size windowScale = RenderUtil.getViewport();
			for (int i = 0; i < items.size(); i++) {
				CategoryEntry item = items.get(i);
				boolean hiddenEntry = false;
				// Entries are marked hidden only for SettingsModule items whose isHidden is true
				// while the linked check is false.
				if (item instanceof SettingsModule) {
					hiddenEntry = ((SettingsModule) item).isHidden() && !checkHidden(411774789923256L);
				}
				// Row i sits one pitch below the label for each step, so with labelY 30 and pitch
				// 15 row 0 is at 45 and row 2 at 75.
				double itemY = labelY + (labelWidth + 5) * (i + 1);
				// The same bounds are rebuilt in addListener for hit testing, so the two formulas
				// must change together.
				Rect3 stickyBounds = new Rect3(getGear() + 5 + 0.5, itemY - 2.5, getWidth() - 10 - 1, labelWidth + 5);
				// Hidden rows never get the highlight fill.
				if (stickyBounds.containsPoint(windowScale) && !hiddenEntry) {
					RenderUtil.drawSolidRect(stickyBounds.getX(), stickyBounds.getY(), stickyBounds.getWidth(), stickyBounds.getHeight(), Palette2.selectedColor);
				}
				double itemX = getGear() + 10;

				if (hiddenEntry) {
					TextureRenderer.drawTextureScaled(Palette2.textColor.darker(), (float) itemX, (float) itemY - 1f, ComboBox2.checkmarkTexture(3294, 433807742117922L), 6f, 6f, false);
					// Hidden rows get a small 6 by 6 marker and their text shifts right by 8 to
					// clear it.
					itemX += 8;
				}

				// LocaleBundle entries draw with their own renderer at the same 0.9 scale; others
				// use the label renderer, dimmed when hidden.
				if (item instanceof LocaleBundle) {
					((LocaleBundle) item).toHandle(0.9F).drawText(item.toString(), itemX, itemY, Palette2.textColor);
				} else {
					labelRenderer.drawText(item.toString(), itemX, itemY, hiddenEntry ? Palette2.textColor.darker() : Palette2.textColor);
				}
			}
		} else {
			RenderUtil.drawDefaultShadowRect(getGear() + 5 + 0.5, getRpm() + 2.5 + 0.5, getWidth() - 10 - 1, getHeight() - 5 - 1, bgColor, false, 3f, 1f);
			RenderUtil.drawRoundedBorder(getGear() + 5, getRpm() + 2.5, getWidth() - 10, getHeight() - 5, animator.getColor(), 3f, 0.75f, 1f);
		}
		// The header line joins the label, a linked separator string and the owner's current
		// angle.
		labelRenderer.drawText(label + ComboBox2.labelSeparator(3295, 433807742117922L) + owner.getAngle().toString(), getGear() + 10, labelY, Palette2.textColor);

		// The arrow texture follows the expanded flag and sits 15 units in from the right edge.
		TextureRenderer.drawTextureScaled(Palette2.iconColor, (float) (getGear() + getWidth()) - 15f, (float) arrowY, expanded ? ComboBox2.expandedArrowTexture(3296, 433807742117922L) : ComboBox2.collapsedArrowTexture(3297, 433807742117922L), arrowSize, arrowSize, false);
	}

	@Override
	public void stop() {
		// Only the first stop after a reset starts the animator; repeated calls just keep
		// animating true.
		if (!animating)
			animator.play();
		animating = true;
	}

	public static void setMessage(String message) {
		ComboBox2.message = message;
	}

	/**
	 * Slot text for methods is owner key, name, then one base-36 key per parameter followed by the
	 * return-type key, each ended by char 8. Counting separators after the name sizes the
	 * parameter array: with two parameters there are three more separators, so i ends at 3 and
	 * arguments gets length 2. The superclass chain's declared methods are searched first, then
	 * the interfaces at every level, and a miss ends in a RuntimeException listing the full
	 * signature.
	 */
	private static Method resolveMethod(long pack) {
		int slot = decodeSlot(pack);
		Object pointer = linkCache[slot];
		if (pointer instanceof String) {
			String flat = linkNames[slot];
			int first = flat.indexOf(8);
			Class<?> type = resolveClass(Long.parseLong(flat.substring(0, first), 36));
			int second = flat.indexOf(8, first + 1);
			String name = flat.substring(first + 1, second);
			Class<?>[] arguments = null;
			Class<?> result = null;
			Method method = null;
			int last = second;
			int i = -1;
			// Counts the separators after the name; i starts at -1 so it ends equal to that count.
			do {
				++i;
			} while ((last = flat.indexOf(8, last + 1)) > -1);
			arguments = new Class<?>[i - 1];
			last = second + 1;
			// the last listed type is the return type, the ones before it are the parameters
			for (i = 0; i < arguments.length + 1; i++) {
				int next = flat.indexOf(8, last);
				result = resolveClass(Long.parseLong(flat.substring(last, next), 36));
				if (i < arguments.length) {
					arguments[i] = result;
				}
				last = next + 1;
			}
			Class<?> current = type;
			do {
				if ((method = ComboBox2.findDeclaredMethod(current, name, result, arguments.length, arguments)) != null) {
					linkCache[slot] = method;
					return method;
				}
				if (current.getName().equals("java.lang.Object"))
					break;
				// A null superclass ends this first pass; the resolved class is not used here.
				if ((current = current.getSuperclass()) == null) {
					resolveClass(306950598525370L);
					break;
				}
			} while (true);
			current = type;
			do {
				Class<?>[] interfaces;
				if ((interfaces = current.getInterfaces()) != null) {
					for (i = 0; i < interfaces.length; i++) {
						if ((method = ComboBox2.findMethodIn(interfaces[i], name, result, arguments.length, arguments)) != null) {
							linkCache[slot] = method;
							return method;
						}
					}
				}
				if (current.getName().equals("java.lang.Object"))
					break;
				if ((current = current.getSuperclass()) == null) {
					current = resolveClass(306950598525370L);
				}
			} while (true);
			StringBuffer b = new StringBuffer();
			b.append("NoSuchMethodException in ").append(type.getName()).append(' ').append(result.getName())
					.append(' ').append(name).append('(');
			for (i = 0; i < arguments.length;) {
				b.append(arguments[i].getName());
				if (++i < arguments.length) {
					b.append(", ");
				}
			}
			b.append(')');
			throw new RuntimeException(b.toString());
		}
		return (Method) pointer;
	}

	// Deciphers the name entry of the slot packed into the key, once per slot.
	private static int decodeSlot(long pack) {
		// The top 18 bits give the slot index, which must be below the table size of 7.
		int slot = (int) (pack >>> 46);
		if (linkNames[slot] != null)
			return slot;
		Object pointer = linkCache[slot];
		if (!(pointer instanceof String))
			return slot;
		int cipher = 0;
		// Six bits just below the slot pick the starting key from this fixed table.
		switch ((int) (pack >>> 42 & 63l)) {
		case 0:
			cipher = 27;
			break;
		case 1:
			cipher = 38;
			break;
		case 2:
			cipher = 5;
			break;
		case 3:
			cipher = 22;
			break;
		case 4:
			cipher = 6;
			break;
		case 5:
			cipher = 60;
			break;
		case 6:
			cipher = 31;
			break;
		case 7:
			cipher = 45;
			break;
		case 8:
			cipher = 9;
			break;
		case 9:
			cipher = 42;
			break;
		case 10:
			cipher = 55;
			break;
		case 11:
			cipher = 53;
			break;
		case 12:
			cipher = 18;
			break;
		case 13:
			cipher = 14;
			break;
		case 14:
			cipher = 63;
			break;
		case 15:
			cipher = 12;
			break;
		case 16:
			cipher = 10;
			break;
		case 17:
			cipher = 3;
			break;
		case 18:
			cipher = 58;
			break;
		case 19:
			cipher = 32;
			break;
		case 20:
			cipher = 39;
			break;
		case 21:
			cipher = 48;
			break;
		case 22:
			cipher = 62;
			break;
		case 23:
			cipher = 54;
			break;
		case 24:
			cipher = 30;
			break;
		case 25:
			cipher = 24;
			break;
		case 26:
			cipher = 2;
			break;
		case 27:
			cipher = 28;
			break;
		case 28:
			cipher = 35;
			break;
		case 29:
			cipher = 20;
			break;
		case 30:
			cipher = 57;
			break;
		case 31:
			cipher = 56;
			break;
		case 32:
			cipher = 23;
			break;
		case 33:
			cipher = 52;
			break;
		case 34:
			cipher = 51;
			break;
		case 35:
			cipher = 25;
			break;
		case 36:
			cipher = 11;
			break;
		case 37:
			cipher = 40;
			break;
		case 38:
			cipher = 17;
			break;
		case 39:
			cipher = 33;
			break;
		case 40:
			cipher = 7;
			break;
		case 41:
			cipher = 4;
			break;
		case 42:
			cipher = 0;
			break;
		case 43:
			cipher = 36;
			break;
		case 44:
			cipher = 13;
			break;
		case 45:
			cipher = 29;
			break;
		case 46:
			cipher = 44;
			break;
		case 47:
			cipher = 49;
			break;
		case 48:
			cipher = 19;
			break;
		case 49:
			cipher = 43;
			break;
		case 50:
			cipher = 1;
			break;
		case 51:
			cipher = 34;
			break;
		case 52:
			cipher = 8;
			break;
		case 53:
			cipher = 21;
			break;
		case 54:
			cipher = 15;
			break;
		case 55:
			cipher = 46;
			break;
		case 56:
			cipher = 61;
			break;
		case 57:
			cipher = 47;
			break;
		case 58:
			cipher = 41;
			break;
		case 59:
			cipher = 59;
			break;
		case 60:
			cipher = 16;
			break;
		case 61:
			cipher = 37;
			break;
		case 62:
			cipher = 50;
			break;
		default:
			cipher = 26;
			break;
		}
		int key = cipher;
		int step = key;
		int[] words = new int[6];
		for (int i = 0; i < 6; i++) {
			// Each of the six 7-bit fields in the low 42 bits, read from the high end, has the key
			// subtracted and wraps into 0..127; a field of 10 with key 27 gives 10 - 27 + 128 =
			// 111.
			words[i] = (int) (pack >>> 7 * (6 - (i + 1)) & 127l) - step;
			if (words[i] < 0) {
				words[i] += 128;
			}
		}

		char[] chars = ((String)pointer).toCharArray();
		for (int i = 0; i < chars.length; i++) {
			// The six words are applied cyclically, and a zero word stops the XOR, leaving the
			// rest of the text unchanged.
			if ((step = words[i % words.length]) == 0)
				break;
			chars[i] = (char) (chars[i] ^ step);
		}
		linkNames[slot] = new String(chars);
		return slot;
	}

	/**
	 * Runs on the first call through a site: the trailing long argument is the key, the site is
	 * relinked to a direct handle cast to its type, and this first call is completed by spreading
	 * the collected arguments into that handle.
	 */
	private static Object bootstrapCall(MethodHandles.Lookup lookup, MutableCallSite caller, String name, MethodType type, Object[] args) {
		try {
			MethodHandle pointer = resolveHandle(lookup, caller, name, type, (long) args[args.length - 1]);
			caller.setTarget(MethodHandles.explicitCastArguments(pointer, type));
			return pointer.asSpreader(Object[].class, args.length).invoke(args);
		} catch (Throwable ex) {
			// Rethrows the original throwable unchanged, checked or not, instead of wrapping it.
			throw rethrow(ex);
		}
	}

	private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite caller, String name, MethodType type, long pack) {
		// The first character of the site name selects the access kind: 'a', 254, 246 and 225 are
		// instance get, instance set, static get and static set of a field; 232 is a virtual call,
		// 226 a static call, and any other value a special call with the declaring class as
		// caller.
		char op = name.charAt(0);
		Field field = null;
		Method method = null;
		MethodHandle handle = null;
		try {
			if ((op == 'a') || op == 254 || op == 246 || op == 225) {
				field = resolveField(pack);
				Class<?> result = field.getDeclaringClass();
				name = field.getName();
				Class<?> value = field.getType();
				if (op == 'a') {
					handle = lookup.findGetter(result, name, value);
				} else if (op == 254) {
					handle = lookup.findSetter(result, name, value);
				} else if (op == 246) {
					handle = lookup.findStaticGetter(result, name, value);
				} else {
					handle = lookup.findStaticSetter(result, name, value);
				}
			} else {
				method = resolveMethod(pack);
				Class<?> result = method.getDeclaringClass();
				name = method.getName();
				MethodType req = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
				if (op == 232) {
					handle = lookup.findVirtual(result, name, req);
				} else if (op == 226) {
					handle = lookup.findStatic(result, name, req);
				} else {
					handle = lookup.findSpecial(result, name, req, result);
				}
			}
			// Drops the trailing long key so the target accepts the site's full argument list
			// while the member never sees the key.
			return MethodHandles.dropArguments(handle, type.parameterCount() - 1, long.class);
		} catch (Exception ex) {
			StringBuilder b = new StringBuilder();
			// The message names whichever of field or method was resolved before the failure.
			b.append(ex.getClass().getName()).append(" : ").append(field != null ? field.toString() : (method != null ? method.toString() : " null ")).append(" : ").append(ex.toString());
			throw new RuntimeException(b.toString());
		}
	}

	/**
	 * Matching is exact: name, return type and each parameter type are compared by identity, so a
	 * subtype or boxed type never matches.
	 */
	private static Method findDeclaredMethod(Class<?> startingClass, String name, Class<?> result, int argLength, Class<?>[] arguments) {
		Class<?> current = startingClass;
		for (Method method : current.getDeclaredMethods()) {
			if (!method.getName().equals(name) || method.getReturnType() != result)
				continue;
			Class<?>[] declaredArguments = method.getParameterTypes();
			if (declaredArguments.length != argLength)
				continue;
			for (int i = 0; i < argLength; i++) {
				if (declaredArguments[i] != arguments[i]) {
					method = null;
					break;
				}
			}
			if (method == null)
				continue;
			return method;
		}
		return null;
	}

	/**
	 * Returns the first declared field with this name and exactly this type, or null.
	 */
	private static Field findDeclaredField(Class<?> startingClass, String name, Class<?> result) {
		Class<?> current = startingClass;
		Field cache = null;
		for (Field field : current.getDeclaredFields()) {
			if (!field.getName().equals(name) || field.getType() != result)
				continue;
			cache = field;
			break;
		}
		return cache;
	}

	public ComboBox2<T> addUpdatable(Updatable ev) {
		listeners.add(ev);
		return this;
	}

	/**
	 * Goes through getItems, so a subclass overriding it redirects where items are added.
	 */
	public void addItem(T item) {
		this.getItems().add(item);
	}

	@Override
	public void addListener(DynamicLinker10 ev) {
		// Each click toggles the list; only a click that closes it is hit-tested against the rows.
		expanded = !expanded;
		if (expanded) {
			// Marks this box as the open one; it is cleared again below when the list closes.
			GameHud.activeComboBox = this;
		} else {
			FontRenderer2 labelRenderer = createScaledRenderer(0.9);
			double labelWidth = labelRenderer.measureWidth(label);
			double labelY = getRpm() + getHeight() / 2.0 - labelWidth / 2;
			for (int i = 0; i < items.size(); i++) {
				CategoryEntry item = items.get(i);
				boolean hiddenEntry = false;
				if (item instanceof SettingsModule) {
					hiddenEntry = ((SettingsModule) item).isHidden() && !checkHiddenOnClick(411774789923256L);
				}
				double itemY = labelY + (labelWidth + 5) * (i + 1);
				Rect3 bounds = new Rect3(getGear() + 5 + 0.5, itemY - 2.5, getWidth() - 10 - 1, labelWidth + 5);
				// A click that is not on any row just closes the list without changing the
				// selection.
				if (bounds.contains(ev.getRow(), ev.getColumn())) {
					if (hiddenEntry) {
						// Clicking a hidden row reopens the list and returns early, so
						// activeComboBox keeps pointing at this box.
						expanded = !expanded;
						return;
					}
					selected = (T) item;
					onSelect();
					if (owner != null) {
						// With an owner, the pick is committed, a fresh SettingsModule for the
						// selected entry becomes the owner's selection, every listener is updated,
						// and the parent refreshes only when the owner's object cache is not
						// empty.
						owner.commit();
						owner.setSelected(SettingsModule.createFor(owner, selected.describe2()));
						for (Iterator<Updatable> iterator = listeners.iterator(); iterator.hasNext();) {
							Updatable l = iterator.next();
							l.update();
						}
						if (owner.getObjectCache().size() > 0) {
							getParent().refresh();
						}
					}
				}
			}
			GameHud.activeComboBox = null;
		}
	}

	/**
	 * The new site's first target collects all call arguments into an Object[] and feeds them,
	 * with lookup, site, name and type prepended, to the dispatch method, which relinks the site
	 * on that first call.
	 */
	private static CallSite bootstrapSite(MethodHandles.Lookup lookup, String name, MethodType type) {
		MutableCallSite callSite = new MutableCallSite(type);
		try {
			callSite.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(bootstrapDispatch().asCollector(Object[].class, type.parameterCount()), 0, lookup, callSite, name, type), type));
		} catch (Exception ex) {
			throw new RuntimeException(new StringBuilder().append("").append(" : ").append(name).append(" : ").append(type.toString()).toString(), ex);
		}
		return callSite;
	}

	public void addItems(T... items) {
		Collections.addAll(getItems(), items);
	}

	public List<T> getItems() {
		return items;
	}

	public static String getMessage() {
		return message;
	}

	/**
	 * Hook run after selected is set and before the owner is told; empty here.
	 */
	public void onSelect() {
	}

	public String getLabel7() {
		return label;
	}

	@Override
	public void pause() {
    }

	/**
	 * Slots 1 and 2 start already resolved to primitive classes with their text filled in, so
	 * decodeSlot and resolveClass return them without loading anything; the other slots start as
	 * Strings to be decoded on first use.
	 */
	private static void initTables() {
		linkCache[0] = "";
		linkCache[1] = boolean.class;
		linkNames[1] = "java/lang/Boolean";
		linkCache[2] = int.class;
		linkNames[2] = "java/lang/Integer";
		linkCache[3] = "";
		linkCache[4] = "";
		linkCache[5] = "";
		linkCache[6] = "";
	}

	/**
	 * Generic erasure lets any Throwable leave without a throws clause; the return type only lets
	 * callers write throw in front.
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable x) throws T {
		throw (T) x;
	}

	/**
	 * Cell 0 holds this flag's call site, built on first use; a LinkageError while building is
	 * stored so every later call throws that same error.
	 */
	private static boolean checkFlag(long pack) {
		CallLinkage linkage = CallLinkage.cells.get(0);
		if (linkage == null) {
			try {
				linkage =
				CallLinkage
					.keep(0, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", flagType()), null);
			} catch (LinkageError error) {
				linkage = CallLinkage.keep(0, null, error);
			}
		}
		try {
			return ((boolean) ((CallSite) linkage.get()).getTarget().invokeExact(pack));
		} catch (Throwable thrown) {
			throw CallLinkage.pass(thrown);
		}
	}

	/**
	 * Looks up, once, a static method of this class with the (Lookup, String, MethodType) to
	 * CallSite shape; reflective failures are turned into LinkageErrors by failure and kept in
	 * cell 1.
	 */
	private static MethodHandle bootstrapHandle() {
		CallLinkage linkage = CallLinkage.cells.get(1);
		if (linkage == null) {
			try {
				linkage =
				CallLinkage
					.keep(
							1,
							MethodHandles.lookup(
)
									.findStatic(ComboBox2.class, "", callSiteType()),
							null);
			} catch (ReflectiveOperationException error) {
				linkage = CallLinkage.keep(1, null, CallLinkage.failure(error));
			} catch (LinkageError error) {
				linkage = CallLinkage.keep(1, null, error);
			}
		}
		return (MethodHandle) linkage.get();
	}

	private static MethodType callSiteType() {
		return MethodType
				.methodType(CallSite.class, new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class });
	}

	private static MethodType flagType() {
		return MethodType.methodType(boolean.class, new Class<?>[] { long.class });
	}

	/**
	 * Same pattern as checkFlag on cell 2, used by the drawing pass to decide whether hidden
	 * entries stay hidden.
	 */
	private static boolean checkHidden(long pack) {
		CallLinkage linkage = CallLinkage.cells.get(2);
		if (linkage == null) {
			try {
				linkage =
				CallLinkage
					.keep(2, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", flagType()), null);
			} catch (LinkageError error) {
				linkage = CallLinkage.keep(2, null, error);
			}
		}
		try {
			return ((boolean) ((CallSite) linkage.get()).getTarget().invokeExact(pack));
		} catch (Throwable thrown) {
			throw CallLinkage.pass(thrown);
		}
	}

	/**
	 * Cells 3 to 6 each hold a site of type (int, long) to String built the same way; the int and
	 * the long key pass straight to the site.
	 */
	private static String checkmarkTexture(int arg, long pack) {
		CallLinkage linkage = CallLinkage.cells.get(3);
		if (linkage == null) {
			try {
				linkage =
				CallLinkage
					.keep(3, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
			} catch (LinkageError error) {
				linkage = CallLinkage.keep(3, null, error);
			}
		}
		try {
			return ((String) ((CallSite) linkage.get()).getTarget().invokeExact(arg, pack));
		} catch (Throwable thrown) {
			throw CallLinkage.pass(thrown);
		}
	}

	private static MethodType stringType() {
		return MethodType.methodType(String.class, new Class<?>[] { int.class, long.class });
	}

	private static String labelSeparator(int arg, long pack) {
		CallLinkage linkage = CallLinkage.cells.get(4);
		if (linkage == null) {
			try {
				linkage =
				CallLinkage
					.keep(4, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
			} catch (LinkageError error) {
				linkage = CallLinkage.keep(4, null, error);
			}
		}
		try {
			return ((String) ((CallSite) linkage.get()).getTarget().invokeExact(arg, pack));
		} catch (Throwable thrown) {
			throw CallLinkage.pass(thrown);
		}
	}

	private static String expandedArrowTexture(int arg, long pack) {
		CallLinkage linkage = CallLinkage.cells.get(5);
		if (linkage == null) {
			try {
				linkage =
				CallLinkage
					.keep(5, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
			} catch (LinkageError error) {
				linkage = CallLinkage.keep(5, null, error);
			}
		}
		try {
			return ((String) ((CallSite) linkage.get()).getTarget().invokeExact(arg, pack));
		} catch (Throwable thrown) {
			throw CallLinkage.pass(thrown);
		}
	}

	private static String collapsedArrowTexture(int arg, long pack) {
		CallLinkage linkage = CallLinkage.cells.get(6);
		if (linkage == null) {
			try {
				linkage =
				CallLinkage
					.keep(6, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
			} catch (LinkageError error) {
				linkage = CallLinkage.keep(6, null, error);
			}
		}
		try {
			return ((String) ((CallSite) linkage.get()).getTarget().invokeExact(arg, pack));
		} catch (Throwable thrown) {
			throw CallLinkage.pass(thrown);
		}
	}

	/**
	 * Cell 7 gives the click handler its own site for the hidden check, separate from the one used
	 * while drawing.
	 */
	private static boolean checkHiddenOnClick(long pack) {
		CallLinkage linkage = CallLinkage.cells.get(7);
		if (linkage == null) {
			try {
				linkage =
				CallLinkage
					.keep(7, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", flagType()), null);
			} catch (LinkageError error) {
				linkage = CallLinkage.keep(7, null, error);
			}
		}
		try {
			return ((boolean) ((CallSite) linkage.get()).getTarget().invokeExact(pack));
		} catch (Throwable thrown) {
			throw CallLinkage.pass(thrown);
		}
	}

	/**
	 * Cell 8 caches the handle for the dispatch method with the shape given by dispatchType, which
	 * bootstrapSite binds into each new call site.
	 */
	private static MethodHandle bootstrapDispatch() {
		CallLinkage linkage = CallLinkage.cells.get(8);
		if (linkage == null) {
			try {
				linkage =
				CallLinkage
					.keep(8, MethodHandles.lookup().findStatic(ComboBox2.class, "", dispatchType()), null);
			} catch (ReflectiveOperationException error) {
				linkage = CallLinkage.keep(8, null, CallLinkage.failure(error));
			} catch (LinkageError error) {
				linkage = CallLinkage.keep(8, null, error);
			}
		}
		return (MethodHandle) linkage.get();
	}

	private static MethodType dispatchType() {
		return MethodType
				.methodType(
						Object.class,
						new Class<?>[] { MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class });
	}

	/**
	 * One immutable cell per lazily built link: either the value or the LinkageError met while
	 * building it.
	 */
	private static final class CallLinkage {
		/**
		 * Nine cells, indexed 0 to 8 by the accessor methods above.
		 */
		static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray<>(9);

		final Object value;
		final LinkageError error;

		CallLinkage(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		static CallLinkage keep(int index, Object value, LinkageError error) {
			// compareAndSet lets only the first writer store a cell; racing threads all read back
			// and share that one result.
			cells.compareAndSet(index, null, new CallLinkage(value, error));
			return cells.get(index);
		}

		Object get() {
			if (error != null) {
				// A stored failure is rethrown on every access, so a broken link never retries.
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
				// The returned site must have exactly the requested MethodType, passed as the
				// third argument.
				if (!((CallSite) result).getTarget().type().equals(args[2])) {
					throw new WrongMethodTypeException();
				}
				return result;
			} catch (Error error) {
				throw error;
			} catch (Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
		}

		static Object constant(MethodHandle bootstrap, Object... args) {
			try {
				if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}
				return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
			} catch (Error error) {
				throw error;
			} catch (Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
		}

		static LinkageError failure(ReflectiveOperationException error) {
			// A LinkageError cause is returned as is; otherwise the exception type is mapped, with
			// later checks overriding earlier ones, so NoSuchField wins over the
			// IncompatibleClassChange default.
			if (error.getCause() instanceof LinkageError) {
				return (LinkageError) error.getCause();
			}
			LinkageError converted = new IncompatibleClassChangeError(error.getMessage());
			if (error instanceof IllegalAccessException) {
				converted = new IllegalAccessError(error.getMessage());
			}
			if ((error instanceof NoSuchMethodException)) {
				converted = new NoSuchMethodError(error.getMessage());
			}
			if ((error instanceof NoSuchFieldException)) {
				converted = new NoSuchFieldError(error.getMessage());
			}
			// The cause chain keeps the original exception's own cause when it has one, or else
			// the exception itself.
			converted.initCause(error.getCause() == null ? error : error.getCause());
			return converted;
		}

		/**
		 * Same unchecked rethrow as rethrow, used to pass failures from invokeExact out unchanged.
		 */
		static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
			throw (T) thrown;
		}
	}
}
