/*
 * Draws a score bar widget: a lead label with the score difference, the two scores right-aligned,
 * and a horizontal bar whose fill shows the difference as a share of the total. The label text
 * comes from string sites, each linked lazily through method handles. The static tables hold
 * encoded entries that decodeIndex turns into text on first use. loadClass, resolveField and
 * resolveMethod then turn that text into classes, fields or methods and cache them in the same
 * slot. CallLinkage stores each lazily built handle or call site in its own cell so that later
 * calls reuse it.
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

/**
 * Widget that keeps two integer scores, set through the setters, and paints them on render and in
 * preview.
 */
public class ScoreBar extends Widget {

	/**
	 * Per slot this holds either a String that is still unresolved or the Class, Field or Method
	 * already resolved from it, so one array serves as both input and cache.
	 */
	private static final Object[] cachedValues = new Object[5];
	/**
	 * Decoded text per slot; a non-null entry marks the slot as decoded, and decodeIndex skips it
	 * from then on.
	 */
	private static final String[] stringTable = new String[5];

	static {
		initTables();
	}

	/**
	 * Scores are stored as given, with no clamping, so they may be negative; drawScoreBar must
	 * cope with any int pair.
	 */
	private int leftScore;
	private int rightScore;

	public ScoreBar(String text) {
		super(text);
	}

	/**
	 * Left empty: the widget has no state of its own to advance, and it changes only through the
	 * two setters.
	 */
	@Override
	public void tick() {
	}

	public void setLeftScore(int score) {
		leftScore = score;
	}

	@Override
	public void onEvent(Event2 listener) {
	}

	public void setRightScore(int score) {
		rightScore = score;
	}

	@Override
	public void render() {
		// The same drawing is used for the live widget and for the preview.
		drawScoreBar();
	}

	// Decodes the table entry addressed by the key in place and returns its slot.
	private static int decodeIndex(long key) {
		// The top 18 bits of the key pick the slot, so they must name an index below 5, the table
		// length, or the array access throws.
		int index = (int) (key >>> 46);
		// Decoding happens at most once per slot; a later call with any key for the same slot
		// returns at once.
		if (stringTable[index] != null) {
			return index;
		}
		// A slot that already holds a resolved Class, Field or Method has nothing left to decode.
		Object name = cachedValues[index];
		if (!(name instanceof String)) {
			return index;
		}
		int shift;
		// Bits 42 to 47 (six bits, 0 to 63) select an offset from this fixed table; any selector
		// value gets an offset from 0 to 63.
		switch (((int) (key >>> 42) & 63)) {
			case 0:
				shift = 41;
				break;
			case 1:
				shift = 1;
				break;
			case 2:
				shift = 25;
				break;
			case 3:
				shift = 5;
				break;
			case 4:
				shift = 3;
				break;
			case 5:
				shift = 29;
				break;
			case 6:
				shift = 42;
				break;
			case 7:
				shift = 44;
				break;
			case 8:
				shift = 0;
				break;
			case 9:
				shift = 58;
				break;
			case 10:
				shift = 16;
				break;
			case 11:
				shift = 50;
				break;
			case 12:
				shift = 9;
				break;
			case 13:
				shift = 2;
				break;
			case 14:
				shift = 22;
				break;
			case 15:
				shift = 33;
				break;
			case 16:
				shift = 28;
				break;
			case 17:
				shift = 17;
				break;
			case 18:
				shift = 48;
				break;
			case 19:
				shift = 45;
				break;
			case 20:
				shift = 52;
				break;
			case 21:
				shift = 34;
				break;
			case 22:
				shift = 55;
				break;
			case 23:
				shift = 10;
				break;
			case 24:
				shift = 8;
				break;
			case 25:
				shift = 59;
				break;
			case 26:
				shift = 53;
				break;
			case 27:
				shift = 12;
				break;
			case 28:
				shift = 56;
				break;
			case 29:
				shift = 47;
				break;
			case 30:
				shift = 49;
				break;
			case 31:
				shift = 24;
				break;
			case 32:
				shift = 6;
				break;
			case 33:
				shift = 60;
				break;
			case 34:
				shift = 35;
				break;
			case 35:
				shift = 43;
				break;
			case 36:
				shift = 31;
				break;
			case 37:
				shift = 30;
				break;
			case 38:
				shift = 23;
				break;
			case 39:
				shift = 7;
				break;
			case 40:
				shift = 19;
				break;
			case 41:
				shift = 54;
				break;
			case 42:
				shift = 63;
				break;
			case 43:
				shift = 13;
				break;
			case 44:
				shift = 37;
				break;
			case 45:
				shift = 15;
				break;
			case 46:
				shift = 26;
				break;
			case 47:
				shift = 18;
				break;
			case 48:
				shift = 27;
				break;
			case 49:
				shift = 57;
				break;
			case 50:
				shift = 20;
				break;
			case 51:
				shift = 39;
				break;
			case 52:
				shift = 40;
				break;
			case 53:
				shift = 21;
				break;
			case 54:
				shift = 51;
				break;
			case 55:
				shift = 4;
				break;
			case 56:
				shift = 32;
				break;
			case 57:
				shift = 62;
				break;
			case 58:
				shift = 46;
				break;
			case 59:
				shift = 14;
				break;
			case 60:
				shift = 61;
				break;
			case 61:
				shift = 36;
				break;
			case 62:
				shift = 38;
				break;
			default:
				shift = 11;
				break;
		}
		int offset = shift;
		// The low 42 bits give six 7-bit groups, highest first; each one minus the offset, wrapped
		// into 0..127, becomes one part of a repeating XOR key.
		int[] keyParts = new int[6];
		for (int n = 0; n < 6; n++) {
			// Example: with selector 0 the offset is 41, so a group of 10 gives 10 - 41 = -31,
			// which wraps to -31 + 128 = 97.
			int part = ((int) (key >>> 7 * (5 - n)) & 127) - offset;
			if (part < 0) {
				part += 128;
			}
			keyParts[n] = part;
		}
		char[] chars = ((String) name).toCharArray();
		for (int n = 0; n < chars.length; n++) {
			int part = keyParts[n % keyParts.length];
			// A zero key part ends the loop, so every character from that position on keeps its
			// stored value.
			if (part == 0) {
				break;
			}
			chars[n] ^= part;
		}
		// Only the decoded copy is stored; cachedValues keeps the original String, which marks the
		// slot as not yet resolved for loadClass and the resolvers.
		stringTable[index] = new String(chars);
		return index;
	}

	/**
	 * Seeds every slot. Slot 1 is resolved in advance, with both the class and its text set, so
	 * decodeIndex and loadClass return it without any decoding or lookup.
	 */
	private static void initTables() {
		{
			cachedValues[0] = "";
		}
		{
			cachedValues[1] = int.class;

			stringTable[1] = "java/lang/Integer";
		}
		{
			cachedValues[2] = "";
		}
		{
			cachedValues[3] = "";
		}
		{
			cachedValues[4] = "";
		}
	}

	/**
	 * Decodes the slot, then loads the class named by the decoded text on first use and replaces
	 * the String with the Class, so later calls return the cached Class.
	 */
	private static Class loadClass(long key) {
		Object name;
		int idx = decodeIndex(key);

		name = cachedValues[idx];
		try {
			if (name instanceof String) {
				Class loaded = Class.forName(stringTable[idx]);
				cachedValues[idx] = loaded;
				return loaded;
			}
		} catch (Exception e) {
			// Any load failure becomes an unchecked exception that carries only the original
			// exception's text, not the original exception as its cause.
			throw new RuntimeException(e.toString());
		}
		return (Class) name;
	}

	/**
	 * Depth-first search over the class's own declared fields, then each super-interface in
	 * declaration order; superclasses are not visited here.
	 */
	private static Field findFieldInHierarchy(Class klass, String name, Class fieldType) {
		Field field = matchField(klass, name, fieldType);
		if (field != null) {
			return field;
		}
		Class[] interfaces = klass.getInterfaces();
		if (interfaces != null) {
			for (int n = 0; n < interfaces.length; n++) {
				Class iface = interfaces[n];
				field = findFieldInHierarchy(iface, name, fieldType);
				if (field != null) {
					return field;
				}
			}
		}
		return null;
	}

	/**
	 * Needs an exact match on both name and type (identity on Class); it returns the first match
	 * in getDeclaredFields order, or null.
	 */
	private static Field matchField(Class klass, String name, Class fieldType) {
		Field[] fields = klass.getDeclaredFields();
		for (Field field : fields) {
			if (field.getName().equals(name)) {
				if (field.getType() == fieldType) {
					return field;
				}
			}
		}
		return null;
	}

	/**
	 * Resolves a field from a descriptor of three backspace-separated segments: a base-36 class
	 * key, the field name and a base-36 type key. Each key goes back through loadClass, so it must
	 * address a slot of its own. The Field found is cached in the slot.
	 */
	private static Field resolveField(long key) {
		int idx = decodeIndex(key);
		Object spec = cachedValues[idx];
		if (spec instanceof String) {
			String name;
			Class klass;
			Class fieldType;
			Field field;

			String descriptor = stringTable[idx];
			int separator = descriptor.indexOf('\b');
			klass = loadClass(Long.parseLong(descriptor.substring(0, separator), 36));
			name = descriptor.substring(separator + 1, separator = descriptor.indexOf('\b', separator + 1));
			fieldType = loadClass(Long.parseLong(descriptor.substring(separator + 1), 36));
			// Walks the class, then its interfaces, then each superclass in turn up to
			// java.lang.Object, so the nearest declaration wins.
			Class it = klass;
			while (true) {
				field = matchField(it, name, fieldType);
				if (field != null) {
					cachedValues[idx] = field;
					return field;
				}
				Class[] interfaces = it.getInterfaces();
				if (interfaces != null) {
					for (int n = 0; n < interfaces.length; n++) {
						Class iface = interfaces[n];
						field = findFieldInHierarchy(iface, name, fieldType);
						if (field != null) {
							cachedValues[idx] = field;
							return field;
						}
					}
				}
				if (it.getName().equals("java.lang.Object")) {
					break;
				}
				// A null superclass (for example an interface) does not end the walk; it goes on
				// with the class that the fixed key resolves to.
				if ((it = it.getSuperclass()) == null) {
					it = loadClass(241522253698258L);
				}
			}
			// Reached only when the walk hits java.lang.Object without a match; the message names
			// the class, type and field, and nothing is cached.
			StringBuffer message = new StringBuffer();
			message.append("NoSuchFieldException in ").append(klass.getName()).append(' ').
					append(fieldType.getName()).append(' ').append(name);
			throw new RuntimeException(message.toString());
		} else {
			return (Field) spec;
		}
	}

	/**
	 * A method matches only on the same name, the identical return type and the identical
	 * parameter types in order; there is no widening or boxing, so the descriptor must name the
	 * exact declared types.
	 */
	private static Method matchMethod(Class klass, String name,
			Class returnType, int argCount, Class[] argTypes) {
		Method[] methods = klass.getDeclaredMethods();
		for (Method method : methods) {
			if (method.getName().equals(name)) {
				if (method.getReturnType() == returnType) {
					Class[] params = method.getParameterTypes();
					if (params.length == argCount) {
						int n = 0;
						for (; n < argCount; n++) {
							if (params[n] != argTypes[n]) {
								break;
							}
						}
						if (n >= argCount) {
							return method;
						}
					}
				}
			}
		}
		return null;
	}

	/**
	 * The same depth-first search as for fields: the class's declared methods first, then each
	 * super-interface, recursively.
	 */
	private static Method findMethodInHierarchy(Class klass, String name,
			Class returnType, int argCount, Class[] argTypes) {
		Method method = matchMethod(klass, name, returnType, argCount, argTypes);
		if (method != null) {
			return method;
		}
		Class[] interfaces = klass.getInterfaces();
		if (interfaces != null) {
			for (int n = 0; n < interfaces.length; n++) {
				Class iface = interfaces[n];
				method = findMethodInHierarchy(iface, name, returnType, argCount, argTypes);
				if (method != null) {
					return method;
				}
			}
		}
		return null;
	}

	/**
	 * Resolves a method from a descriptor holding the class key, the name, then one or more type
	 * keys, each ending in a backspace; the last type key is the return type. The Method found is
	 * cached in the slot.
	 */
	private static Method resolveMethod(long key) {
		int idx = decodeIndex(key);
		Object spec = cachedValues[idx];
		if (spec instanceof String) {
			String name;
			Class klass;
			Class returnType = null;
			Class[] argTypes;
			int argCount;
			int typeCount;
			int segmentStart;
			Method method;

			String descriptor = stringTable[idx];
			int separator = descriptor.indexOf('\b');
			klass = loadClass(Long.parseLong(descriptor.substring(0, separator), 36));
			name = descriptor.substring(separator + 1, separator = descriptor.indexOf('\b', separator + 1));
			int nameEnd = separator;
			// Count the type segments that follow the name; the last one is the return type.
			typeCount = -1;
			do {
				typeCount++;
				separator++;
			} while ((separator = descriptor.indexOf('\b', separator)) > -1);
			// Example: after the name, "A\bB\bR\b" holds three backspaces, so typeCount is 3,
			// argCount is 2 and R is the return type.
			argCount = typeCount - 1;
			argTypes = new Class[argCount];
			segmentStart = nameEnd + 1;
			// Every type is loaded into returnType in turn, so once the loop ends returnType holds
			// the last one; only the first argCount types are also kept as parameters.
			for (int n = 0; n < typeCount; n++) {
				separator = descriptor.indexOf('\b', segmentStart);
				returnType = loadClass(Long.parseLong(descriptor.substring(segmentStart, separator), 36));
				if (n < argCount) {
					argTypes[n] = returnType;
				}
				segmentStart = separator + 1;
			}
			Class it = klass;
			// First pass: declared methods of the class and then each superclass. A null
			// superclass loads the fixed-key class only for that call's effect and ends this pass.
			while (true) {
				method = matchMethod(it, name, returnType, argCount, argTypes);
				if (method != null) {
					cachedValues[idx] = method;
					return method;
				}
				if (it.getName().equals("java.lang.Object")) {
					break;
				}
				if ((it = it.getSuperclass()) == null) {
					loadClass(241522253698258L);
					break;
				}
			}
			// Second pass: the interfaces of each class in the chain, so a method declared on a
			// superclass is preferred over a default method found through an interface.
			it = klass;
			while (true) {
				Class[] interfaces = it.getInterfaces();
				if (interfaces != null) {
					for (int n = 0; n < interfaces.length; n++) {
						Class iface = interfaces[n];
						method = findMethodInHierarchy(iface, name, returnType, argCount, argTypes);
						if (method != null) {
							cachedValues[idx] = method;
							return method;
						}
					}
				}
				if (it.getName().equals("java.lang.Object")) {
					break;
				}
				if ((it = it.getSuperclass()) == null) {
					it = loadClass(241522253698258L);
				}
			}
			// The message lists the return type, name and parameter types; nothing is cached, so a
			// later call decodes nothing again but searches again.
			StringBuffer message = new StringBuffer();
			message.append("NoSuchMethodException in ").append(klass.getName()).append(' ').
					append(returnType.getName()).append(' ').append(name).append('(');
			for (int n = 0; n < argCount; ) {
				message.append(argTypes[n].getName());
				if (++n < argCount) {
					message.append(", ");
				}
			}
			message.append(')');
			throw new RuntimeException(message.toString());
		} else {
			return (Method) spec;
		}
	}

	/**
	 * Bootstrap that returns a mutable call site whose first target routes every call into the
	 * handle from invokeHandle, which relinks the site on that first call.
	 */
	private static CallSite bootstrapCallSite(MethodHandles.Lookup lookup,
			String name, MethodType type) {
		MutableCallSite cs = new MutableCallSite(type);
		try {
			// All call arguments are packed into one Object[], so a single linker serves any site
			// type.
			MethodHandle bootstrapper = invokeHandle().asCollector(Object[].class, type.parameterCount());
			// Pre-binds the lookup, the site itself, the name and the type, so the linker knows
			// which site to retarget.
			bootstrapper = MethodHandles.insertArguments(bootstrapper, 0, lookup, cs, name, type);
			// Casts the packed handle back to the site's exact type; without this, setTarget
			// rejects it for a type mismatch.
			bootstrapper = MethodHandles.explicitCastArguments(bootstrapper, type);
			cs.setTarget(bootstrapper);
			return cs;
		} catch (Exception e) {
			throw new RuntimeException("" + " : " + name + " : " + type.toString(), e);
		}
	}

	/**
	 * Runs on a site's first call: it builds the real target, installs it so later calls bypass
	 * this path, and completes the current call with the same arguments.
	 */
	private static Object invokeBootstrap(MethodHandles.Lookup lookup,
			MutableCallSite cs, String name, MethodType type, Object[] args) {
		MethodHandle target;
		try {
			// The last call argument must be a boxed long key; for the string sites this is the
			// second argument, after the int index.
			Long key = (Long) args[args.length - 1];
			target = createHandle(lookup, cs, name, type, key.longValue());
			cs.setTarget(MethodHandles.explicitCastArguments(target, type));
			// The real target still has the site's full parameter list, the trailing long
			// included, so the packed arguments are spread back unchanged.
			target = target.asSpreader(Object[].class, args.length);
			return target.invoke(args);
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	/**
	 * Throws the given throwable unchanged, checked ones included, without declaring them; the
	 * declared RuntimeException return lets callers write throw.
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
		throw (T) t;
	}

	/**
	 * Builds the target handle for a site: the first character of the site name selects a field
	 * getter or setter (instance or static), or a virtual, static or special method call; the key
	 * resolves the member.
	 */
	private static MethodHandle createHandle(MethodHandles.Lookup lookup,
			MutableCallSite cs, String name, MethodType type, long key) {
		MethodHandle target;
		Field field;
		Class fieldClass;
		Class fieldType;
		String fieldName;
		Method method;
		Class methodClass;
		MethodType methodType;
		String methodName;
		char opcode = name.charAt(0);
		field = null;
		method = null;
		try {
			if (opcode == 197 || opcode == 216 || opcode == 'U' || opcode == 'Q') {
				field = resolveField(key);
				fieldClass = field.getDeclaringClass();
				fieldName = field.getName();
				fieldType = field.getType();
				if (opcode == 197) {
					target = lookup.findGetter(fieldClass, fieldName, fieldType);
				} else if (opcode == 216) {
					target = lookup.findSetter(fieldClass, fieldName, fieldType);
				} else if (opcode == 'U') {
					target = lookup.findStaticGetter(fieldClass, fieldName, fieldType);
				} else {
					target = lookup.findStaticSetter(fieldClass, fieldName, fieldType);
				}
			} else {
				method = resolveMethod(key);
				methodClass = method.getDeclaringClass();
				methodName = method.getName();
				methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
				if (opcode == 'l') {
					target = lookup.findVirtual(methodClass, methodName, methodType);
				} else if (opcode == 238) {
					target = lookup.findStatic(methodClass, methodName, methodType);
				} else {
					// Any other character links a special (non-virtual) call, with the declaring
					// class used as the caller class.
					target = lookup.findSpecial(methodClass, methodName, methodType, methodClass);
				}
			}
			// Appends an ignored long parameter, so the handle accepts the trailing key that every
			// site call passes.
			target = MethodHandles.dropArguments(target, type.parameterCount() - 1, long.class);
			return target;
		} catch (Exception e) {
			// Wraps lookup failures with the resolved member, or " null " if resolution itself
			// failed, so the message shows what was being linked.
			StringBuilder message = new StringBuilder();
			message.append(e.getClass().getName()).append(" : ").
					append(field != null ? field.toString() : method != null ? method.toString() : " null ").
					append(" : ").append(e.toString());
			throw new RuntimeException(message.toString());
		}
	}

	/**
	 * Fixed size; drawScoreBar's layout (text near y + 7, bar at y + 22.5) fits in it.
	 */
	@Override
	public double getHeight() {
		return 30.0;
	}

	@Override
	public double getMinHeight() {
		return 20.0;
	}

	@Override
	public void renderPreview() {
		drawScoreBar();
	}

	@Override
	public void update() {
	}

	/**
	 * Paints the label box, name, scores and bar, using getGear() and getRpm() as the x and y
	 * origin and getWidth() as the width.
	 */
	private void drawScoreBar() {
		FontRenderer2 textRenderer = createScaledRenderer(0.85);

		// Example: left 7 and right 3 give diff 4, so rightLeading is true and the label ends in
		// "4".
		int diff = leftScore - rightScore;
		int absDiff = Math.abs(diff);

		boolean leftLeading = diff < 0;
		boolean rightLeading = diff > 0;

		String labelText;
		// The prefix is chosen by the sign of the difference; a tie gets no prefix and shows just
		// "0".
		if (rightLeading) {
			labelText = stringSite0(4927,
					309268466959228L);
		} else if (leftLeading) {
			labelText = stringSite1(4928,
					309268466959228L);
		} else {
			labelText = "";
		}
		labelText += absDiff;

		// 5 px of padding, with a floor of 10 so that a short label still gets a visible box.
		double labelWidth = textRenderer.getStringWidth(labelText) + 5;
		if (labelWidth < 10) {
			labelWidth = 10;
		}

		RenderUtil.drawRoundedRectSimple(getGear() + 5.0, getRpm() + 5.0,
				labelWidth, 10, Palette2.background);

		// Colour follows the same sign test as the prefix: positive when the left score is higher,
		// negative when it is lower, plain text on a tie.
		Color leadColor = rightLeading ? Palette2.positive : leftLeading ? Palette2.negative : Palette2.text;
		double textY = getRpm() + 5 + 2;
		textRenderer.drawCenteredString(labelText, getGear() + 5 + labelWidth / 2, textY, leadColor);

		textRenderer.drawString(getText(), getGear() + 10 + labelWidth,
				textY, Palette2.text);

		// Scores of 9 or less, negatives included, get a prefix string, presumably to keep the
		// column width steady.
		String leftStr = (leftScore > 9 ? "" : stringSite2(4929,
				309268466959228L)) + leftScore;

		String rightStr = (rightScore > 9 ? "" : stringSite3(4930,
				309268466959228L)) + rightScore;

		double leftWidth = textRenderer.getStringWidth(leftStr);
		double rightWidth = textRenderer.getStringWidth(rightStr);
		double dashWidth = textRenderer.getStringWidth(stringSite4(4931,
				309268466959228L));

		// The layout runs right to left: the right score ends 5 px from the right edge, the
		// separator sits 5 px to its left, and the left score 5 px further left.
		double scoreStartX = getGear() + getWidth() - 5 - rightWidth;

		textRenderer.drawString(rightStr, scoreStartX, textY,
				Palette2.secondaryText);

		// The separator is measured with stringSite4's text but drawn with stringSite5's.
		textRenderer.drawString(stringSite5(4932,
				309268466959228L), scoreStartX - 5 - dashWidth, textY,
				Palette2.secondaryText);

		textRenderer.drawString(leftStr, scoreStartX - 10 - dashWidth - leftWidth,
				textY, Palette2.text);

		double barY = getRpm() + 22.5;
		double barMaxLeft = getGear() + 5;
		// The track spans the width less 5 px on each side; example: width 200 gives barLength 190
		// and halfBar 89.
		double barLength = getWidth() - 5 - 5 + 0;
		double barHeight = 6;

		RenderUtil.drawSolidRect(barMaxLeft, barY - 0.5,
				barLength, 1, Palette2.background);

		// Half of the bar minus the gap kept free around the center marker.
		double halfBar = barLength / 2 - barHeight;

		int totalScore = leftScore + rightScore;
		// With no points on either side the ratio below would divide by zero, so only the centre
		// marker is drawn.
		if (totalScore == 0) {
			RenderUtil.drawStringScaled(
					stringSite6(4933,
							309268466959228L),
					getGear() + getWidth() / 2, barY, 20, 20, Color.WHITE);

		} else {
			// Example: 7 and 3 give ratio 4 / 10 = 0.4.
			double ratio = (double) absDiff / totalScore;

			double barEnd;
			if (leftScore >= rightScore) {
				// The left-ahead fill grows leftward from the centre; width 200, ratio 0.4: barEnd
				// = x + 5 + 89 - 35.6 = x + 58.4, and the fill runs to x + 100.
				barEnd = barMaxLeft + halfBar - halfBar * ratio;

			} else {
				// The right-ahead end skips the 12 px gap around the centre; 3 against 7: barEnd =
				// x + 5 + 89 + 12 + 35.6 = x + 141.6.
				barEnd = barMaxLeft + halfBar + barHeight * 2 + halfBar * ratio;

			}

			// A tie with a nonzero total takes this branch with ratio 0, drawing a short positive
			// fill from x + 94 to the centre.
			if (leftScore >= rightScore) {
				RenderUtil.drawSolidRect(
						barEnd, barY - 0.5,
						getGear() + getWidth() / 2 - barEnd, 1, Palette2.positive);

			} else {
				RenderUtil.drawSolidRect(
						getGear() + getWidth() / 2, barY - 0.5,
						barEnd - getGear() - getWidth() / 2, 1, Palette2.negative);

			}

			// A centre marker and an end marker follow, each with its text chosen by which side is
			// ahead.
			RenderUtil.drawStringScaled(
					leftScore >= rightScore ? stringSite7(4934,
							309268466959228L) : stringSite8(4935,
							309268466959228L),
					getGear() + getWidth() / 2, barY, 20, 20, Color.WHITE);

			RenderUtil.drawStringScaled(
					leftScore >= rightScore ? stringSite9(4936,
							309268466959228L) : stringSite10(4937,
							309268466959228L),
					barEnd, barY, 20, 20, Color.WHITE);
		}
	}

	/**
	 * Lazily looks up, in cell 0, the static method with invokeType's signature that
	 * bootstrapCallSite binds as the first target; a failed lookup is stored and rethrown on every
	 * later call.
	 */
	private static MethodHandle invokeHandle() {
		CallLinkage linkage = CallLinkage.cells.get(0);
		if (linkage == null) {
			try {
				linkage = CallLinkage.keep(0, MethodHandles.lookup().findStatic(ScoreBar.class,
						"", invokeType()), null);
			} catch (
					ReflectiveOperationException e) {
				linkage = CallLinkage.keep(0, null, CallLinkage.failure(e));
			} catch (LinkageError e) {
				linkage = CallLinkage.keep(0, null, e);
			}
		}
		return (MethodHandle) linkage.get();
	}

	/**
	 * Matches invokeBootstrap's parameters, so the bound handle lines up with the arguments that
	 * bootstrapCallSite inserts.
	 */
	private static MethodType invokeType() {
		Class<?>[] parameters = {
				MethodHandles.Lookup.class,
				MutableCallSite.class, (String.class),
				MethodType.class, (Object[].class)};
		MethodType method = MethodType.methodType(Object.class,
				parameters);
		return method;
	}

	/**
	 * Each stringSite method owns one cell. On first use it builds a call site of type (int, long)
	 * String through siteHandle, then invokes the site's current target. This one is cell 1.
	 */
	private static String stringSite0(int index, long args) {
		CallLinkage linkage = CallLinkage.cells.get(1);
		if (linkage == null) {
			try {
				linkage = CallLinkage.keep(1,
						CallLinkage.site(siteHandle(), MethodHandles.lookup(), "", stringSiteType()),
						null);
			} catch (LinkageError e) {
				linkage = CallLinkage.keep(1, null, e);
			}
		}
		try {
			// invokeExact needs the exact site type: the int and long arguments and the String
			// cast must stay as written, or the call throws WrongMethodTypeException.
			return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, args);
		} catch (Throwable t) {
			throw CallLinkage.pass(t);
		}
	}

	/**
	 * Shared bootstrap handle, kept in cell 2, that every string site passes to CallLinkage.site;
	 * its signature is that of bootstrapCallSite.
	 */
	private static MethodHandle siteHandle() {
		CallLinkage linkage = CallLinkage.cells.get(2);
		if (linkage == null) {
			try {
				linkage = CallLinkage.keep(2, MethodHandles.lookup().findStatic(ScoreBar.class,
						"", siteType()), null);
			} catch (
					ReflectiveOperationException e) {
				linkage = CallLinkage.keep(2, null, CallLinkage.failure(e));
			} catch (LinkageError e) {
				linkage = CallLinkage.keep(2, null, e);
			}
		}
		return (MethodHandle) linkage.get();
	}

	private static MethodType siteType() {
		Class<?>[] parameters = {
				MethodHandles.Lookup.class, (String.class),
				MethodType.class};
		MethodType method = MethodType.methodType(CallSite.class,
				parameters);
		return method;
	}

	/**
	 * Same as stringSite0, for cell 3; used for the prefix when the left score is lower.
	 */
	private static String stringSite1(int index, long args) {
		CallLinkage linkage = CallLinkage.cells.get(3);
		if (linkage == null) {
			try {
				linkage = CallLinkage.keep(3,
						CallLinkage.site(siteHandle(), MethodHandles.lookup(), "", stringSiteType()),
						null);
			} catch (LinkageError e) {
				linkage = CallLinkage.keep(3, null, e);
			}
		}
		try {
			return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, args);
		} catch (Throwable t) {
			throw CallLinkage.pass(t);
		}
	}

	/**
	 * Type shared by all string sites; site() checks each returned target against it.
	 */
	private static MethodType stringSiteType() {
		Class<?>[] parameters = {
				int.class, long.class};
		MethodType method = MethodType.methodType(String.class,
				parameters);
		return method;
	}

	/**
	 * Cell 12; supplies the end-marker text when the right score is higher.
	 */
	private static String stringSite10(int index, long args) {
		CallLinkage linkage = CallLinkage.cells.get(12);
		if (linkage == null) {
			try {
				linkage = CallLinkage.keep(12,
						CallLinkage.site(siteHandle(), MethodHandles.lookup(), "", stringSiteType()),
						null);
			} catch (LinkageError e) {
				linkage = CallLinkage.keep(12, null, e);
			}
		}
		try {
			return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, args);
		} catch (Throwable t) {
			throw CallLinkage.pass(t);
		}
	}

	/**
	 * Cell 4; supplies the prefix for a left score of 9 or less.
	 */
	private static String stringSite2(int index, long args) {
		CallLinkage linkage = CallLinkage.cells.get(4);
		if (linkage == null) {
			try {
				linkage = CallLinkage.keep(4,
						CallLinkage.site(siteHandle(), MethodHandles.lookup(), "", stringSiteType()),
						null);
			} catch (LinkageError e) {
				linkage = CallLinkage.keep(4, null, e);
			}
		}
		try {
			return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, args);
		} catch (Throwable t) {
			throw CallLinkage.pass(t);
		}
	}

	/**
	 * Cell 5; supplies the prefix for a right score of 9 or less.
	 */
	private static String stringSite3(int index, long args) {
		CallLinkage linkage = CallLinkage.cells.get(5);
		if (linkage == null) {
			try {
				linkage = CallLinkage.keep(5,
						CallLinkage.site(siteHandle(), MethodHandles.lookup(), "", stringSiteType()),
						null);
			} catch (LinkageError e) {
				linkage = CallLinkage.keep(5, null, e);
			}
		}
		try {
			return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, args);
		} catch (Throwable t) {
			throw CallLinkage.pass(t);
		}
	}

	/**
	 * Cell 6; its text is only measured, to place the separator.
	 */
	private static String stringSite4(int index, long args) {
		CallLinkage linkage = CallLinkage.cells.get(6);
		if (linkage == null) {
			try {
				linkage = CallLinkage.keep(6,
						CallLinkage.site(siteHandle(), MethodHandles.lookup(), "", stringSiteType()),
						null);
			} catch (LinkageError e) {
				linkage = CallLinkage.keep(6, null, e);
			}
		}
		try {
			return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, args);
		} catch (Throwable t) {
			throw CallLinkage.pass(t);
		}
	}

	/**
	 * Cell 7; supplies the separator text that is drawn.
	 */
	private static String stringSite5(int index, long args) {
		CallLinkage linkage = CallLinkage.cells.get(7);
		if (linkage == null) {
			try {
				linkage = CallLinkage.keep(7,
						CallLinkage.site(siteHandle(), MethodHandles.lookup(), "", stringSiteType()),
						null);
			} catch (LinkageError e) {
				linkage = CallLinkage.keep(7, null, e);
			}
		}
		try {
			return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, args);
		} catch (Throwable t) {
			throw CallLinkage.pass(t);
		}
	}

	/**
	 * Cell 8; supplies the marker shown when both scores are zero.
	 */
	private static String stringSite6(int index, long args) {
		CallLinkage linkage = CallLinkage.cells.get(8);
		if (linkage == null) {
			try {
				linkage = CallLinkage.keep(8,
						CallLinkage.site(siteHandle(), MethodHandles.lookup(), "", stringSiteType()),
						null);
			} catch (LinkageError e) {
				linkage = CallLinkage.keep(8, null, e);
			}
		}
		try {
			return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, args);
		} catch (Throwable t) {
			throw CallLinkage.pass(t);
		}
	}

	/**
	 * Cell 9; supplies the centre-marker text when the left score is ahead or tied.
	 */
	private static String stringSite7(int index, long args) {
		CallLinkage linkage = CallLinkage.cells.get(9);
		if (linkage == null) {
			try {
				linkage = CallLinkage.keep(9,
						CallLinkage.site(siteHandle(), MethodHandles.lookup(), "", stringSiteType()),
						null);
			} catch (LinkageError e) {
				linkage = CallLinkage.keep(9, null, e);
			}
		}
		try {
			return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, args);
		} catch (Throwable t) {
			throw CallLinkage.pass(t);
		}
	}

	/**
	 * Cell 10; supplies the centre-marker text when the right score is higher.
	 */
	private static String stringSite8(int index, long args) {
		CallLinkage linkage = CallLinkage.cells.get(10);
		if (linkage == null) {
			try {
				linkage = CallLinkage.keep(10,
						CallLinkage.site(siteHandle(), MethodHandles.lookup(), "", stringSiteType()),
						null);
			} catch (LinkageError e) {
				linkage = CallLinkage.keep(10, null, e);
			}
		}
		try {
			return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, args);
		} catch (Throwable t) {
			throw CallLinkage.pass(t);
		}
	}

	/**
	 * Cell 11; supplies the end-marker text when the left score is ahead or tied.
	 */
	private static String stringSite9(int index, long args) {
		CallLinkage linkage = CallLinkage.cells.get(11);
		if (linkage == null) {
			try {
				linkage = CallLinkage.keep(11,
						CallLinkage.site(siteHandle(), MethodHandles.lookup(), "", stringSiteType()),
						null);
			} catch (LinkageError e) {
				linkage = CallLinkage.keep(11, null, e);
			}
		}
		try {
			return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, args);
		} catch (Throwable t) {
			throw CallLinkage.pass(t);
		}
	}

	/**
	 * Holds either a linked value or the LinkageError raised while linking it, so a failure is
	 * remembered instead of retried.
	 */
	private static final class CallLinkage {
		/**
		 * 13 cells: 0 holds the linker handle, 2 the site bootstrap, and 1 and 3 to 12 the eleven
		 * string sites.
		 */
		static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray<>(13);
		final Object value;
		final LinkageError error;

		CallLinkage(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		/**
		 * Only the first value stored in a cell is kept; if threads race, each one gets back the
		 * winner, so all callers share one handle or site.
		 */
		static CallLinkage keep(int cell, Object value, LinkageError error) {
			cells.compareAndSet(cell, null, new CallLinkage(value, error));
			return cells.get(cell);
		}

		/**
		 * Rethrows a stored failure on each access, so a site that failed to link fails the same
		 * way every time.
		 */
		Object get() {
			if (error != null) {
				throw error;
			}
			return value;
		}

		/**
		 * Calls the bootstrap with (lookup, name, type) and requires a CallSite whose target type
		 * equals the requested type; any non-Error failure becomes a BootstrapMethodError.
		 */
		static Object site(MethodHandle bs, Object... args) {
			try {
				Object out = bs.invokeWithArguments(args);
				if (!(out instanceof CallSite)) {
					throw new ClassCastException();
				}
				if (!((CallSite) out).getTarget().type().equals(args[2])) {
					throw new WrongMethodTypeException();
				}
				return out;
			} catch (Error e) {
				throw e;
			} catch (Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}

		/**
		 * Calls a bootstrap whose first parameter is a Lookup and converts its result to the class
		 * given in args[2]; non-Error failures become a BootstrapMethodError.
		 */
		static Object constant(MethodHandle bs, Object... args) {
			try {
				if (bs.type().parameterCount() < 2
						|| bs.type().parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}
				return MethodHandles.identity((Class<?>) args[2]).invoke(bs.invokeWithArguments(args));
			} catch (Error e) {
				throw e;
			} catch (Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}

		/**
		 * Turns a reflective failure into the matching LinkageError: a LinkageError cause is
		 * returned as is, otherwise an access, method or field error, or
		 * IncompatibleClassChangeError for anything else.
		 */
		static LinkageError failure(ReflectiveOperationException e) {
			if (e.getCause() instanceof LinkageError) {
				return (LinkageError) e.getCause();
			}
			LinkageError out = new IncompatibleClassChangeError(e.getMessage());
			if (e instanceof IllegalAccessException) {
				out = new IllegalAccessError(e.getMessage());
			}
			if (e instanceof NoSuchMethodException) {
				out = new NoSuchMethodError(e.getMessage());
			}
			if (e instanceof NoSuchFieldException) {
				out = new NoSuchFieldError(e.getMessage());
			}
			// The new error's cause is the original cause if there is one, otherwise the
			// reflective exception itself.
			out.initCause(e.getCause() == null ? e : e.getCause());
			return out;
		}

		/**
		 * Rethrows any throwable unchanged, like rethrow above, so the string sites pass checked
		 * exceptions through without wrapping.
		 */
		static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
			throw (T) t;
		}
	}
}
