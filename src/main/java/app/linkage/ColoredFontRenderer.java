/*
 * Draws and measures text through a GlyphSettings instance, turning color-code characters into RGB
 * triples and drawing each colored run at an x offset that grows by the width of the runs before
 * it. The constructor loads glyphs with a white color effect and stores half the width of a
 * looked-up string. Alongside sits a static linkage layer: lookupString links a call site once and
 * invokes it. bootstrap gives each MutableCallSite a target that collects its arguments for a
 * static handler shaped like dispatch. dispatch resolves a field or method from a long key,
 * installs a handle for it on the site and calls it. Resolved classes and members replace their
 * entries in memberCache.
 */
package app.linkage;

import java.awt.Color;
import java.awt.Font;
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

public class ColoredFontRenderer {

	/**
	 * Does all glyph loading, measuring and drawing; every width and draw method here delegates to
	 * it.
	 */
	private final GlyphSettings settings;

	/**
	 * Integer division rounds down, so a measured width of 13 gives 6; set once in the
	 * constructor.
	 */
	int halfWidth;

	// Encoded descriptors, replaced by the resolved class, field or method once looked up
	private static final Object[] memberCache = new Object[5];
	// Decoded descriptors, indexed like memberCache
	private static final String[] decodedStrings = new String[5];

	static {
		// Must run before any resolve call, because decodeIndex and the resolvers read both
		// tables.
		initTables();
	}

	/**
	 * addGlyphs and the white effect are set up before loadGlyphs, which is the order the width
	 * measurement below relies on; GameException is rethrown unchecked.
	 */
	public ColoredFontRenderer(Font font) {
		settings = new GlyphSettings(font);
		settings.addGlyphs();
		settings.getEffects().add(new ColorProperty2(Color.WHITE));

		try {
			settings.loadGlyphs();
		} catch (GameException e) {
			throw new RuntimeException(e);
		}
		halfWidth = settings
				.getWidth(lookupString(285, 304313299837976L)) / 2;
	}

	/**
	 * Shifts the green byte down and masks it, then scales it to 0..1; for 0xFF8040C0 the byte is
	 * 0x40 = 64, giving about 0.251.
	 */
	public static double green(int color) {
		return (color >> 8 & 255) / 255.0F;
	}

	/**
	 * Descriptor layout is owner key, name and field-type key, separated by '\b', with both keys
	 * in base 36. The search tries the current class's declared fields, then its interfaces
	 * depth-first, then moves to the superclass. Once found, the Field replaces the String in
	 * memberCache, so later calls take the else branch at once.
	 */
	private static Field resolveField(long l) {
		Object found = null;
		int j = decodeIndex(l);
		Object cached = memberCache[j];
		if (cached instanceof String) {
			String descriptor = decodedStrings[j];
			int k = descriptor.indexOf('\b');
			// Owner and type keys resolve through resolveClass, which shares the same cache and
			// decoding.
			Class<?> owner = resolveClass(Long.parseLong(descriptor
					.substring(0, k), 36));
			int i1 = k + 1;
			k = descriptor.indexOf('\b', i1);
			String name = descriptor.substring(i1, k);
			Class<?> fieldType = resolveClass(Long.parseLong(descriptor
					.substring(k + 1), 36));
			Class<?> current = owner;
			do {
				found = findDeclaredField(current, name, fieldType);
				if (found != null) {
					memberCache[j] = found;
					return (Field) found;
				}
				Class<?>[] interfaces = current.getInterfaces();
				if (interfaces != null) {
					for (int l1 = 0; l1 < interfaces.length; l1++) {
						found = findInterfaceField(interfaces[l1], name, fieldType);
						if (found != null) {
							memberCache[j] = found;
							return (Field) found;
						}
					}
				}
				// Tested after Object itself has been searched, so fields declared on Object can
				// still match.
				if (current.getName().equals("java.lang.Object")) {
					StringBuffer message = new StringBuffer();
					message
							.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(fieldType.getName()).append(' ').append(name);
					throw new RuntimeException(message
							.toString());
				}
				// getSuperclass is null for interfaces and primitives; the walk then continues
				// from the class bound to a fixed key.
				if ((current = current.getSuperclass()) == null)
					current = resolveClass(235648858936183L);
			} while (true);
		} else {
			return (Field) cached;
		}
	}

	/**
	 * Depth-first over the interface graph; the first match wins, and null means no interface in
	 * this branch declares it.
	 */
	private static Field findInterfaceField(Class<?> owner, String name,
			Class<?> fieldType) {
		Field field = findDeclaredField(owner, name, fieldType);
		if (field != null)
			return field;
		Class<?>[] interfaces = owner.getInterfaces();
		if (interfaces != null) {
			for (int i = 0; i < interfaces.length; i++) {
				field = findInterfaceField(interfaces[i], name, fieldType);
				if (field != null)
					return field;
			}

		}
		return null;
	}

	/**
	 * Measures the raw string, color codes included, unlike getColoredStringWidth.
	 */
	public int getStringWidth(String text) {
		return settings.getWidth(text);
	}

	/**
	 * pos must be 0..length-1 or substring throws; ("abc", 1) gives "ac".
	 */
	public static String removeCharAt(String s, int pos) {
		return s.substring(0, pos) + s.substring(pos + 1);
	}

	/**
	 * Same depth-first interface walk as findInterfaceField, with matching delegated to
	 * findDeclaredMethod.
	 */
	private static Method findInterfaceMethod(Class<?> owner, String name,
			Class<?> returnType, int i, Class<?>[] parameterTypes) {
		Method method = findDeclaredMethod(owner, name, returnType, i, parameterTypes);
		if (method != null)
			return method;
		Class<?>[] interfaces = owner.getInterfaces();
		if (interfaces != null) {
			for (int j = 0; j < interfaces.length; j++) {
				method = findInterfaceMethod(interfaces[j], name, returnType, i, parameterTypes);
				if (method != null)
					return method;
			}

		}
		return null;
	}

	/**
	 * Loads the class named by the decoded entry with Class.forName and caches it. A load failure
	 * becomes a RuntimeException that carries only the cause's text.
	 */
	private static Class<?> resolveClass(long l) {
		Object found = null;
		int j = decodeIndex(l);
		Object cached = memberCache[j];
		try {
			if (cached instanceof String) {
				found = Class.forName(decodedStrings[j]);
				memberCache[j] = found;
				return (Class<?>) found;
			}
		} catch (Exception exception) {
			throw new RuntimeException(exception.toString());
		}
		// A non-String entry is taken as an already resolved Class; initTables pre-sets index 1 to
		// int.class this way.
		found = (Class<?>) cached;
		return (Class<?>) found;
	}

	/**
	 * Masking after >> drops sign extension; 0x80FFFFFF gives 128/255, about 0.502.
	 */
	public static double alpha(int color) {
		return (color >> 24 & 255) / 255.0F;
	}

	/**
	 * Low byte scaled to 0..1; 0x...FF gives 1.0.
	 */
	public static double blue(int color) {
		return (color & 255) / 255.0F;
	}

	/**
	 * Descriptor layout is owner key, then name, then one base-36 key per parameter and a last key
	 * for the return type. Each type key ends with '\b'. A class method found anywhere in the
	 * superclass chain is preferred to an interface method. A miss throws a RuntimeException
	 * listing the wanted signature.
	 */
	private static Method resolveMethod(long l) {
		Object found = null;
		int j = decodeIndex(l);
		Object cached = memberCache[j];
		if (cached instanceof String) {
			String descriptor = decodedStrings[j];
			int k = descriptor.indexOf('\b');
			Class<?> owner = resolveClass(Long.parseLong(descriptor
					.substring(0, k), 36));
			int i1 = k + 1;
			k = descriptor.indexOf('\b', i1);
			String name = descriptor.substring(i1, k);
			int nameEnd = k;
			// Counts the type entries after the name; the last one is the return type
			int j1 = -1;
			do {
				j1++;
				i1 = k + 1;
				k = descriptor.indexOf('\b', i1);
			} while (k > -1);
			// Trace "O\bN\bP\bR\b": the loop finds separators after P and R, then -1, so j1 = 2
			// and there is one parameter slot.
			Class<?>[] parameterTypes = new Class<?>[j1 - 1];
			Class<?> returnType = null;
			i1 = nameEnd + 1;
			// Each parsed key is first held as returnType, so after the loop it holds the last
			// entry while earlier ones fill parameterTypes.
			for (int l1 = 0; l1 < j1; l1++) {
				k = descriptor.indexOf('\b', i1);
				returnType = resolveClass(Long.parseLong(descriptor
						.substring(i1, k), 36));
				if (l1 < parameterTypes.length)
					parameterTypes[l1] = returnType;
				i1 = k + 1;
			}

			Class<?> current = owner;
			do {
				found = findDeclaredMethod(current, name, returnType,
						parameterTypes.length, parameterTypes);
				if (found != null) {
					memberCache[j] = found;
					return (Method) found;
				}
				if (current.getName().equals("java.lang.Object"))
					break;
				// In this pass a null superclass ends the search after resolving the fixed-key
				// class, whose result is unused here.
				if ((current = current.getSuperclass()) == null) {
					resolveClass(235648858936183L);
					break;
				}
			} while (true);
			// Second pass: the interfaces of each class in the chain, starting again from the
			// owner.
			current = owner;
			do {
				Class<?>[] interfaces;
				if ((interfaces = current.getInterfaces()) != null) {
					for (int n = 0; n < interfaces.length; n++) {
						found = findInterfaceMethod(interfaces[n], name,
								returnType, parameterTypes.length, parameterTypes);
						if (found != null) {
							memberCache[j] = found;
							return (Method) found;
						}
					}

				}
				if (current.getName().equals("java.lang.Object"))
					break;
				if ((current = current.getSuperclass()) == null) {
					// Unlike the first pass, the walk continues from the fixed-key class instead
					// of stopping.
					current = resolveClass(235648858936183L);
				}
			} while (true);
			StringBuffer message = new StringBuffer();
			message
					.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(name).append('(');
			for (int j2 = 0; j2 < parameterTypes.length; j2++) {
				message.append(parameterTypes[j2].getName());
				if (j2 + 1 < parameterTypes.length)
					message.append(", ");
			}

			message.append(')');
			throw new RuntimeException(message
					.toString());
		} else {
			return (Method) cached;
		}
	}

	/**
	 * Third byte from the bottom; 0x00FF0000 gives 1.0.
	 */
	public static double red(int color) {
		return (color >> 16 & 255) / 255.0F;
	}

	/**
	 * Each '§' is skipped together with the character after it, and the other characters are
	 * measured one by one and summed. So "§cAB" gives width("A") + width("B"), and a lone "§"
	 * gives 0.
	 */
	public int getColoredStringWidth(String txt) {
		if (txt.contains("")) {
			char[] stripped = txt.toCharArray();
			int chunkW = 0;
			for (int k = 0; k < stripped.length; k++) {
				char z = stripped[k];
				if (z == '§') {
					k++;
				} else {
					chunkW += settings.getTextWidth(String.valueOf(z));
				}
			}
			return chunkW;
		}
		return settings.getTextWidth(txt);
	}

	/**
	 * The first character of s picks the handle kind. For fields, 'Y' is an instance getter, 205
	 * an instance setter, 'Q' a static getter and 'w' a static setter. For methods, 248 is
	 * virtual, 110 is static and any other character uses findSpecial with the owner as caller.
	 * Any failure is rethrown with the exception class, the member and the cause text.
	 */
	private static MethodHandle resolveHandle(
			MethodHandles.Lookup lookup, MutableCallSite site,
			String s, MethodType type, long l) {
		char c = s.charAt(0);
		MethodHandle handle = null;
		Field field = null;
		Method method = null;
		try {
			if (c == 'Y' || c == 205 || c == 'Q' || c == 'w') {
				field = resolveField(l);
				Class<?> owner = field.getDeclaringClass();
				String name = field.getName();
				Class<?> fieldType = field.getType();
				if (c == 'Y')
					handle = lookup.findGetter(owner, name,
							fieldType);
				else if (c == 205)
					handle = lookup.findSetter(owner, name,
							fieldType);
				else if (c == 'Q')
					handle = lookup.findStaticGetter(owner,
							name, fieldType);
				else
					handle = lookup.findStaticSetter(owner,
							name, fieldType);
			} else {
				method = resolveMethod(l);
				Class<?> owner = method.getDeclaringClass();
				String name = method.getName();
				MethodType methodType = MethodType.methodType(
						method.getReturnType(), method
								.getParameterTypes());
				if (c == 248)
					handle = lookup.findVirtual(owner, name,
							methodType);
				else if (c == 110)
					handle = lookup.findStatic(owner, name,
							methodType);
				else
					handle = lookup.findSpecial(owner, name,
							methodType, owner);
			}
			// Adds an ignored long as the last parameter of the call type, so the handle accepts
			// the trailing key every call passes.
			MethodHandle dropped = MethodHandles
					.dropArguments(handle, type
							.parameterCount() - 1, long.class);
			return dropped;
		} catch (Exception exception) {
			StringBuilder message = new StringBuilder();
			message.append(exception.getClass().getName()).append(" : ").append(field != null ? field
					.toString() : method != null ? method.toString() : " null ").append(" : ").append(exception
					.toString());
			throw new RuntimeException(message
					.toString());
		}
	}

	/**
	 * The last argument is always the long key. The site is retargeted before the member is
	 * invoked, so later calls through it reach the member directly and never come back here. This
	 * first call is then made by spreading args into the handle.
	 */
	private static Object dispatch(
			MethodHandles.Lookup lookup, MutableCallSite site,
			String s, MethodType type, Object args[]) {
		try {
			long l = (Long) args[args.length - 1];
			MethodHandle handle = resolveHandle(lookup,
					site, s, type, l);
			site.setTarget(MethodHandles
					.explicitCastArguments(handle,
							type));
			Object result = handle.asSpreader(Object[].class,
					args.length).invoke(args);
			return result;
		} catch (Throwable throwable) {
			// Passes the original throwable through unchanged, checked or not, instead of wrapping
			// it.
			throw rethrow(throwable);
		}
	}

	/**
	 * The site starts with the handler returned by invokeHandle, with lookup, site, name and type
	 * bound in front and the call's own arguments collected into an Object[].
	 * explicitCastArguments adapts the Object return and boxed arguments to the site type.
	 */
	private static CallSite bootstrap(
			MethodHandles.Lookup lookup, String s, MethodType type) {
		MutableCallSite site = new MutableCallSite(
				type);
		try {
			MethodHandle handle = invokeHandle()
					.asCollector(Object[].class, type
							.parameterCount());
			handle = MethodHandles.insertArguments(handle,
					0, new Object[]{lookup, site, s, type});
			handle = MethodHandles.explicitCastArguments(
					handle, type);
			site.setTarget(handle);
		} catch (Exception exception) {
			throw new RuntimeException(new StringBuilder()
					.append("")
					.append(" : ").append(s).append(" : ").append(type.toString())
					.toString(), exception);
		}
		return site;
	}

	/**
	 * Name, return type, parameter count and every parameter type must match exactly by identity,
	 * with no subtype matching. Only declared methods are checked, which is why callers walk the
	 * hierarchy themselves.
	 */
	private static Method findDeclaredMethod(Class<?> owner, String name,
			Class<?> returnType, int i, Class<?>[] parameterTypes) {
		Method methods[] = owner.getDeclaredMethods();
		search:
		for (Method method : methods) {
			if (!method.getName().equals(name)
					|| method.getReturnType() != returnType)
				continue;
			Class<?> declaredTypes[] = method.getParameterTypes();
			if (declaredTypes.length != i)
				continue;
			for (int k = 0; k < i; k++)
				if (declaredTypes[k] != parameterTypes[k])
					continue search;

			return method;
		}

		return null;
	}

	/**
	 * Goes through the color-aware measure, so charWidth('§') is 0.
	 */
	public int charWidth(char c) {
		return getColoredStringWidth(Character.toString(c));
	}

	/**
	 * Draws the specified string.
	 */
	public float drawString(String text, int x, int y, int color) {
		// The return value is the x argument, not the width drawn.
		return drawTextWithGlState(text, x, y, color);
	}

	/**
	 * Any text before the first separator is drawn in textColor. Each later non-empty segment uses
	 * its first character as a color code, drops that character and draws the rest at x + chunkW.
	 * 'r' restores textColor. Unknown codes leave rgb at zero and draw black. Exceptions are
	 * printed and drawing stops at that point.
	 */
	public void drawColoredText(String txt, float x, float y, PenColor textColor) {
		try {
			float r, g, b;
			char colorCode;
			boolean skip = false;

			int chunkW = 0;
			if (txt.contains("")) {
				String[] split = txt.split("");
				if (!txt.startsWith("")) {
					settings.drawString(x, y, split[0], textColor);
					chunkW += settings.getTextWidth(split[0]);
					skip = true;
				}
				for (int i = 0; i != split.length; i++) {
					if (i != 0 || !skip) {
						if (split[i].length() != 0) {
							colorCode = 'f';
							try {
								colorCode = split[i]
										.charAt(0);
							} catch (Exception e) {
								e.printStackTrace();
							}
							// A fresh zeroed array per segment means an unmatched code yields 0,
							// 0, 0.
							float[] rgb = new float[3];
							setColorFromCode(colorCode, rgb);
							r = rgb[0];
							g = rgb[1];
							b = rgb[2];
							PenColor yes = new PenColor(r,
									g, b);

							split[i] = removeCharAt(
									split[i], 0);
							if (colorCode == 'r') {
								yes = textColor;
							}
							settings.drawString(x + chunkW, y,
									split[i], yes);
							chunkW += settings.getTextWidth(split[i]);
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Only lowercase a-f and digits 0-9 match, with channel levels 0, 0.33, 0.66 and 1; any other
	 * character leaves rgb untouched. The ifs are independent, but at most one can match a given
	 * character.
	 */
	void setColorFromCode(char ColorCode, float[] rgb) {
		if (ColorCode == '4') {
			rgb[0] = 1;
			rgb[1] = 0;
			rgb[2] = 0;
		}
		if (ColorCode == 'c') {
			rgb[0] = 1;
			rgb[1] = 0.33f;
			rgb[2] = 0.33f;
		}
		if (ColorCode == '6') {
			rgb[0] = 1;
			rgb[1] = 0.66f;
			rgb[2] = 0;
		}
		if (ColorCode == 'e') {
			rgb[0] = 1;
			rgb[1] = 1;
			rgb[2] = 0.33f;
		}
		if (ColorCode == '2') {
			rgb[0] = 0;
			rgb[1] = 0.66f;
			rgb[2] = 0;
		}
		if (ColorCode == 'a') {
			rgb[0] = 0.33f;
			rgb[1] = 1;
			rgb[2] = 0.33f;
		}
		if (ColorCode == 'b') {
			rgb[0] = 0.33f;
			rgb[1] = 1;
			rgb[2] = 1;
		}
		if (ColorCode == '3') {
			rgb[0] = 0;
			rgb[1] = 0.66f;
			rgb[2] = 0.66f;
		}
		if (ColorCode == '1') {
			rgb[0] = 0;
			rgb[1] = 0;
			rgb[2] = 0.66f;
		}
		if (ColorCode == '9') {
			rgb[0] = 0.33f;
			rgb[1] = 0.33f;
			rgb[2] = 1;
		}
		if (ColorCode == 'd') {
			rgb[0] = 1;
			rgb[1] = 0.33f;
			rgb[2] = 1;
		}
		if (ColorCode == '5') {
			rgb[0] = 0.66f;
			rgb[1] = 0;
			rgb[2] = 0.66f;
		}
		if (ColorCode == 'f') {
			rgb[0] = 1;
			rgb[1] = 1;
			rgb[2] = 1;
		}
		if (ColorCode == '7') {
			rgb[0] = 0.66f;
			rgb[1] = 0.66f;
			rgb[2] = 0.66f;
		}
		if (ColorCode == '8') {
			rgb[0] = 0.33f;
			rgb[1] = 0.33f;
			rgb[2] = 0.33f;
		}
		if (ColorCode == '0') {
			rgb[0] = 0;
			rgb[1] = 0;
			rgb[2] = 0;
		}
	}

	/**
	 * Type is compared by identity, and only fields declared directly on owner are checked.
	 */
	private static Field findDeclaredField(Class<?> owner, String name,
			Class<?> fieldType) {
		Field fields[] = owner.getDeclaredFields();
		for (Field field : fields)
			if (field.getName().equals(name)
					&& field.getType() == fieldType)
				return field;

		return null;
	}

	/**
	 * Index 1 holds int.class already, so decodeIndex returns early for it and resolveClass never
	 * passes it to Class.forName. Entries 0, 2, 3 and 4 hold Strings that decodeIndex decodes when
	 * first used.
	 */
	private static void initTables() {
		memberCache[0] = "";
		memberCache[1] = Integer.TYPE;
		decodedStrings[1] = "java/lang/Integer";
		memberCache[2] = "";
		memberCache[3] = "";
		memberCache[4] = "";
	}

	// Decodes the table entry selected by the key in place and returns its index
	private static int decodeIndex(long l) {
		// The top 18 bits are the table index and must be below 5. Bits 42-47 pick an offset from
		// the switch below, and the six 7-bit groups in bits 0-41, each minus that offset mod 128,
		// form a repeating XOR key. A key value of 0 stops the XOR early.
		int i = (int) (l >>> 46);
		if (decodedStrings[i] != null)
			return i;
		Object cached = memberCache[i];
		if (!(cached instanceof String))
			return i;
		int i1 = 0;
		switch ((int) (l >>> 42 & 63L)) {
			case 0:
				i1 = 9;
				break;

			case 1:
				i1 = 11;
				break;

			case 2:
				i1 = 52;
				break;

			case 3:
				i1 = 33;
				break;

			case 4:
				i1 = 30;
				break;

			case 5:
				i1 = 60;
				break;

			case 6:
				i1 = 0;
				break;

			case 7:
				i1 = 20;
				break;

			case 8:
				i1 = 53;
				break;

			case 9:
				i1 = 58;
				break;

			case 10:
				i1 = 18;
				break;

			case 11:
				i1 = 56;
				break;

			case 12:
				i1 = 2;
				break;

			case 13:
				i1 = 3;
				break;

			case 14:
				i1 = 45;
				break;

			case 15:
				i1 = 8;
				break;

			case 16:
				i1 = 24;
				break;

			case 17:
				i1 = 4;
				break;

			case 18:
				i1 = 54;
				break;

			case 19:
				i1 = 12;
				break;

			case 20:
				i1 = 21;
				break;

			case 21:
				i1 = 19;
				break;

			case 22:
				i1 = 10;
				break;

			case 23:
				i1 = 59;
				break;

			case 24:
				i1 = 22;
				break;

			case 25:
				i1 = 27;
				break;

			case 26:
				i1 = 13;
				break;

			case 27:
				i1 = 63;
				break;

			case 28:
				i1 = 32;
				break;

			case 29:
				i1 = 38;
				break;

			case 30:
				i1 = 14;
				break;

			case 31:
				i1 = 29;
				break;

			case 32:
				i1 = 35;
				break;

			case 33:
				i1 = 16;
				break;

			case 34:
				i1 = 7;
				break;

			case 35:
				i1 = 46;
				break;

			case 36:
				i1 = 37;
				break;

			case 37:
				i1 = 41;
				break;

			case 38:
				i1 = 39;
				break;

			case 39:
				i1 = 31;
				break;

			case 40:
				i1 = 43;
				break;

			case 41:
				i1 = 26;
				break;

			case 42:
				i1 = 34;
				break;

			case 43:
				i1 = 6;
				break;

			case 44:
				i1 = 51;
				break;

			case 45:
				i1 = 15;
				break;

			case 46:
				i1 = 49;
				break;

			case 47:
				i1 = 17;
				break;

			case 48:
				i1 = 36;
				break;

			case 49:
				i1 = 61;
				break;

			case 50:
				i1 = 5;
				break;

			case 51:
				i1 = 62;
				break;

			case 52:
				i1 = 1;
				break;

			case 53:
				i1 = 25;
				break;

			case 54:
				i1 = 50;
				break;

			case 55:
				i1 = 44;
				break;

			case 56:
				i1 = 48;
				break;

			case 57:
				i1 = 40;
				break;

			case 58:
				i1 = 55;
				break;

			case 59:
				i1 = 57;
				break;

			case 60:
				i1 = 42;
				break;

			case 61:
				i1 = 28;
				break;

			case 62:
				i1 = 47;
				break;

			default:
				i1 = 23;
				break;
		}
		int j = i1;
		int keys[] = new int[6];
		for (int l1 = 0; l1 < 6; l1++) {
			// Wraps into 0..127; a 7-bit group of 5 with offset 9 gives -4 + 128 = 124.
			int k1 = (int) (l >>> 7 * (5 - l1) & 127L) - j;
			if (k1 < 0)
				k1 += 128;
			keys[l1] = k1;
		}

		char chars[] = ((String) cached).toCharArray();
		for (int i2 = 0; i2 < chars.length; i2++) {
			int j2 = keys[i2 % keys.length];
			if (j2 == 0)
				break;
			chars[i2] ^= j2;
		}

		// Storing the result makes later calls for this index return before decoding, while
		// memberCache keeps the String until a resolver replaces it.
		decodedStrings[i] = new String(chars);
		return i;
	}

	/**
	 * Returns 0 for null, otherwise the x argument. Coordinates are truncated to int and y is
	 * raised by 1. The GL_TEXTURE_2D state read before drawing is restored through GlState
	 * afterwards.
	 */
	public float drawTextWithGlState(String s, float x, float y, int color) {
		float r = x;
		if (s == null) {
			return 0.0F;
		}
		boolean texture2dEnabled = GL11.glIsEnabled(GL11.GL_TEXTURE_2D);
		y -= 1.0F;
		PenColor penColor = new PenColor(color);
		if (s.contains("")) {
			drawColoredText(s, (int) (x), (int) (y), penColor);
		} else {
			settings.drawString((int) (x), (int) (y), s,
					penColor);
		}
		if (texture2dEnabled) {
			GlState.enableTexture();
		} else
			GlState.disableTexture();
		return r;
	}

	/**
	 * The cast to T is erased at run time, so the throwable propagates unwrapped; the return type
	 * only lets callers write throw rethrow(t).
	 */
	private static <T extends Throwable> RuntimeException rethrow(
			Throwable throwable) throws T {
		throw (T) throwable;
	}

	/**
	 * Links on first use into cell 0 and caches either the CallSite or the LinkageError. A cached
	 * error is rethrown on every later call. invokeExact needs the target type to be exactly (int,
	 * long)String, which is stringType.
	 */
	private static String lookupString(int code, long localKey) {
		final int cacheIndex = 0;
		CallLinkage cachedLinkage = CallLinkage.cells.get(cacheIndex);
		if (cachedLinkage == null) {
			try {
				MethodHandle bootstrapMethod = bootstrapHandle();
				MethodHandles.Lookup caller = MethodHandles.lookup();
				MethodType stringSignature = stringType();
				CallSite callSite = (CallSite) CallLinkage.site(bootstrapMethod, caller, "", stringSignature);
				// keep uses compareAndSet, so if threads race, the first stored linkage is the one
				// every caller gets.
				cachedLinkage = CallLinkage.keep(cacheIndex, callSite, null);
			} catch (LinkageError linkageError) {
				cachedLinkage = CallLinkage.keep(cacheIndex, null, linkageError);
			}
		}
		try {
			CallSite callSite = (CallSite) cachedLinkage.get();
			MethodHandle callTarget = callSite.getTarget();
			return (String) callTarget.invokeExact(code, localKey);
		} catch (Throwable throwable) {
			throw CallLinkage.pass(throwable);
		}
	}

	/**
	 * Cell 1. Reflective failures are turned into LinkageErrors by failure and cached like a
	 * success.
	 */
	private static MethodHandle bootstrapHandle() {
		final int cacheIndex = 1;
		CallLinkage cachedLinkage = CallLinkage.cells.get(cacheIndex);
		if (cachedLinkage == null) {
			try {
				MethodHandles.Lookup lookup = MethodHandles.lookup();
				Class<?> ownerClass = ColoredFontRenderer.class;
				MethodHandle bootstrapHandle = lookup.findStatic(ownerClass, "", bootstrapType());
				cachedLinkage = CallLinkage.keep(cacheIndex, bootstrapHandle, null);
			} catch (ReflectiveOperationException reflectiveFailure) {
				LinkageError linkageError = CallLinkage.failure(reflectiveFailure);
				cachedLinkage = CallLinkage.keep(cacheIndex, null, linkageError);
			} catch (LinkageError linkageError) {
				cachedLinkage = CallLinkage.keep(cacheIndex, null, linkageError);
			}
		}
		return (MethodHandle) cachedLinkage.get();
	}

	/**
	 * (Lookup, String, MethodType)CallSite, the same shape as bootstrap.
	 */
	private static MethodType bootstrapType() {
		Class<?> returnType = CallSite.class;
		Class<?> anLookup = MethodHandles.Lookup.class;
		Class<?> name = String.class;
		Class<?> anType = MethodType.class;
		Class<?>[] anArgs = new Class<?>[3];
		anArgs[0] = anLookup;
		anArgs[1] = name;
		anArgs[2] = anType;
		return MethodType.methodType(returnType, anArgs);
	}

	private static MethodType stringType() {
		Class<?>[] anArgs = new Class<?>[2];
		anArgs[0] = int.class;
		anArgs[1] = long.class;
		return MethodType.methodType(String.class, anArgs);
	}

	/**
	 * Cell 2, holding a handle typed by invokeType, which is the parameter list dispatch takes.
	 */
	private static MethodHandle invokeHandle() {
		final int cacheIndex = 2;
		CallLinkage cachedLinkage = CallLinkage.cells.get(cacheIndex);
		if (cachedLinkage == null) {
			try {
				MethodHandles.Lookup lookup = MethodHandles.lookup();
				Class<?> ownerClass = ColoredFontRenderer.class;
				MethodHandle invokeHandle = lookup.findStatic(ownerClass, "", invokeType());
				cachedLinkage = CallLinkage.keep(cacheIndex, invokeHandle, null);
			} catch (ReflectiveOperationException reflectiveFailure) {
				LinkageError linkageError = CallLinkage.failure(reflectiveFailure);
				cachedLinkage = CallLinkage.keep(cacheIndex, null, linkageError);
			} catch (LinkageError linkageError) {
				cachedLinkage = CallLinkage.keep(cacheIndex, null, linkageError);
			}
		}
		return (MethodHandle) cachedLinkage.get();
	}

	private static MethodType invokeType() {
		Class<?> returnType = Object.class;
		Class<?> anLookup = MethodHandles.Lookup.class;
		Class<?> anType = MethodType.class;
		Class<?> name = String.class;
		Class<?> siteType = MutableCallSite.class;
		Class<?> argsType = Object[].class;
		Class<?>[] anArgs = new Class<?>[5];
		anArgs[0] = anLookup;
		anArgs[1] = siteType;
		anArgs[2] = name;
		anArgs[3] = anType;
		anArgs[4] = argsType;
		return MethodType.methodType(returnType, anArgs);
	}

	/**
	 * Write-once holder of either a linked value or the LinkageError from linking; cells has three
	 * slots, filled by lookupString, bootstrapHandle and invokeHandle.
	 */
	private static final class CallLinkage {

		static final AtomicReferenceArray<CallLinkage> cells = new
				AtomicReferenceArray<CallLinkage>(3);

		final Object value;
		final LinkageError error;

		CallLinkage(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		/**
		 * Returns whatever the cell holds after the compareAndSet, which may be another thread's
		 * linkage.
		 */
		static CallLinkage keep(int index, Object value, LinkageError error) {
			cells.compareAndSet(index, null, new CallLinkage(value, error));
			return cells.get(index);
		}

		Object get() {
			if (error != null) {
				throw error;
			}
			return value;
		}

		/**
		 * Calls the bootstrap with (lookup, name, type) and requires a CallSite whose target type
		 * equals args[2]. Errors pass through unchanged; other throwables become
		 * BootstrapMethodError.
		 */
		static Object site(MethodHandle target, Object... args) {
			try {
				Object result = target.invokeWithArguments(args);
				if (!(result instanceof CallSite)) {
					throw new ClassCastException();
				}
				CallSite site = (CallSite) result;
				MethodHandle handle = site.getTarget();
				MethodType expected = handle.type();
				Object actual = args[2];
				if (!expected.equals(actual)) {
					throw new WrongMethodTypeException();
				}
				return site;
			} catch (Error error) {
				throw error;
			} catch (Throwable throwable) {
				throw new BootstrapMethodError(throwable);
			}
		}

		/**
		 * Requires at least two bootstrap parameters with Lookup first. The result goes through an
		 * identity handle of the class in args[2], which casts it to that type.
		 */
		static Object constant(MethodHandle target, Object... args) {
			try {
				MethodType bootstrapType = target.type();
				int count = bootstrapType.parameterCount();
				if (count < 2 || bootstrapType.parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}
				MethodHandle identity = MethodHandles.identity((Class<?>) args[2]);
				Object built = target.invokeWithArguments(args);
				return identity.invoke(built);
			} catch (Error error) {
				throw error;
			} catch (Throwable throwable) {
				throw new BootstrapMethodError(throwable);
			}
		}

		/**
		 * An existing LinkageError cause is returned as is. Otherwise the exception type is mapped
		 * to the matching error, with IncompatibleClassChangeError as the fallback, and chained to
		 * the underlying cause or to the exception itself.
		 */
		static LinkageError failure(ReflectiveOperationException cause) {
			Throwable thrown = cause.getCause();
			if (thrown instanceof LinkageError) {
				return (LinkageError) thrown;
			}
			IncompatibleClassChangeError linkageError = new
					IncompatibleClassChangeError(cause.getMessage());
			if (cause instanceof IllegalAccessException) {
				linkageError = new IllegalAccessError(cause.getMessage());
			}
			if (cause instanceof NoSuchMethodException) {
				linkageError = new NoSuchMethodError(cause.getMessage());
			}
			if (cause instanceof NoSuchFieldException) {
				linkageError = new NoSuchFieldError(cause.getMessage());
			}
			Throwable chained = cause.getCause() == null ? cause : cause.getCause();
			linkageError.initCause(chained);
			return linkageError;
		}

		/**
		 * Same unchecked pass-through as rethrow.
		 */
		static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
			throw (T) throwable;
		}
	}

}
