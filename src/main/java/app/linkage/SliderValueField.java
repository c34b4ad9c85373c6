/*
 * A text field that edits the value bound to a ValueSlider. On activation it loads the bound value
 * as text, and on commit it parses the text as a double and writes it back. On each draw it
 * renders either the typed text or the formatted value, right-aligned, with a cursor and an
 * underline. The string drawn between value and unit comes from a dynamic call site built by hand:
 * invokeSite links a MutableCallSite through bootstrap. The site's first call runs
 * bootstrapInvoke, which decodes a table entry, resolves a class, field or method reflectively,
 * relinks the site and invokes the target. Resolved members are cached in resolved, decoded text
 * in names, and linkage results or errors in LinkCell.cells.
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

/**
 * Every read and write of the edited value goes through slider.getBinding(), so the field holds no
 * copy of the value itself.
 */
public class SliderValueField extends AnimatedColorModule {
	
	/**
	 * Set once by the constructor and dereferenced in every override, so a null slider fails on
	 * the first draw or activation.
	 */
	private ValueSlider slider;
	/**
	 * Per-index cache for the linkage tables: an entry that is still a String is pending, and the
	 * resolvers replace it with the Class, Field or Method they find; the instanceof String test
	 * is how each resolver tells the two states apart.
	 */
	private static final Object[] resolved = new Object[5];
	/**
	 * Decoded text per index; a non-null entry tells decodeIndex that the index was already
	 * handled, so no entry is decoded twice.
	 */
	private static final String[] names = new String[5];
	
	public SliderValueField(ValueSlider vs) {
		slider = vs;
		// A static call made on every construction, so it is not tied to this field instance.
		KeyInput.setRepeatEvents(false);
	}

	/*
	 * (non-Javadoc)
	 * Takes input to change related values
	 */
	@Override
	public void commit() {
		double val = 0;
		try {
			// Any exception, such as a NumberFormatException for non-numeric or empty text, is
			// swallowed below, leaving the binding unchanged; parseDouble also accepts forms such
			// as "1e3", which becomes 1000.0.
			val = Double.parseDouble(getText());
			slider.getBinding().setValue(val);
		} catch (Exception e) {
		}
		// Cleared whether or not the parse succeeded.
		GameHud.pending = null;
	}

	/*
	 * (non-Javadoc)
	 * Fills the field with the current value of the slider
	 */
	@Override
	public void onActivate() {
		// Seeds the editable text with the unformatted toString of the bound value, not with
		// slider.getFormat(), so editing starts from the raw value.
		setText(slider.getBinding().getValue().toString());
		
	}

	@Override
	public void start() {
		// Font at 0.75 scale; its width and height drive both the alignment and the underline
		// position below.
		FontRenderer2 m = getFont(0.75);
		String display;
		// Three cases: while editing, show the typed text; when hovered, show the formatted value
		// without a unit; otherwise show the formatted value, the site string and the unit.
		if (isActive()) {
			display = getText();
		} else if (hovered) {

			display = slider.getFormat().format(slider.getBinding().getValue());
		} else {
			display = slider.getFormat().format(slider.getBinding().getValue())+ invokeSite(828, 295571421349844L)+slider.getUnit();
		}
		// Overrides the third case: when the unit has at most one character (for example "%" or
		// empty), both the site string and the unit are dropped, so a value of 50 shows as "50".
		if (!isActive()&&!hovered&&slider.getUnit().length()<=1)
			display = slider.getFormat().format(slider.getBinding().getValue());
		
		// Right-aligned: the text starts at x + contentWidth - textWidth, so with x 10, content
		// width 80 and text width 30 it is drawn at 70.
		m.drawString(display, (this.getX() + (this.getContentWidth()-m.getStringWidth(display))), getY(),Palette2.text);
		if(isFocused()) {
			// The cursor is forced to the end of the displayed text on each frame and drawn at the
			// right edge, matching the right alignment.
			cursorPosition = display.length();
			drawCursor(m,this.getX()+getContentWidth(), getY());
		}
		// The underline is one unit tall, sits two units below the text height and spans the full
		// width, in the field's current color.
		RenderUtil.drawSolidRect(getX(),getY()+m.getStringHeight(display)+2.0, getWidth(), 1.0, getColor());
	}
	
	/**
	 * Searches only the fields declared by this exact class and requires identity of the field
	 * type; it returns the first match or null, and the callers walk superclasses and interfaces.
	 */
	private static Field findField(Class type, String name, Class fieldType) {
        for (Field field: type.getDeclaredFields()) {
            if (! field.getName().equals(name))
                continue;
            if (field.getType() != fieldType)
                continue;
            return field;
        }
        return null;
    }

    /**
     * Matches the name, the identity of the return type, the parameter count and each parameter
     * class by identity; a parameter mismatch continues the outer loop at label a. Only declared
     * methods are searched, and paramTypes must hold at least params entries.
     */
    private static Method findMethod(Class type, String name, Class returnType, int params, Class[] paramTypes) {
        a: for (Method method: type.getDeclaredMethods()) {
            if (! method.getName().equals(name))
                continue;
            if (method.getReturnType() != returnType)
                continue;
            Class[] types = method.getParameterTypes();
            if (types.length != params)
                continue;
            for (int i = 0; i < params; i++) {
                if (types[i] != paramTypes[i])
                    continue a;
            }
            return method;
        }
        return null;
    }

    /**
     * Entries set to a String are marked pending for decodeIndex and the resolvers; entry 1 is
     * preset to int.class with its name already filled, so it is returned without any decoding.
     */
    private static void initTables() {
        resolved[0] = "";
        resolved[1] = int.class;
        names  [1] = "java/lang/Integer";
        resolved[2] = "";
        resolved[3] = "";
        resolved[4] = "";
    }

    // Decodes the table entry addressed by the upper bits of mref on first use and returns its index.
    private static int decodeIndex(long mref) {
        int  i;
        // The index is the top 18 bits of mref, so every caller must supply a value whose upper
        // bits address one of the five table slots.
        i = (int)(mref >>> 46);
        // An index decoded earlier returns at once.
        if (names[i]      != null)              return i;
        if (resolved[i] instanceof String) {
            int base;
            int rot;
            int[] weights;
            int  mix;
            // Bits 42 to 47 pick a base from a fixed permutation of 0 to 63; the value 63 has no
            // case and falls to the default of 0.
            switch ((int)((mref >>> 42)&63)) {
            case 0:  base = 41; break;            case 1:  base = 62; break;
            case 2:  base =  3; break;            case 3:  base = 55; break;
            case 4:  base =  2; break;            case 5:  base = 52; break;
            case 6:  base = 43; break;            case 7:  base = 57; break;
            case 8:  base =  5; break;            case 9:  base = 50; break;
            case 10: base =  1; break;            case 11: base = 63; break;
            case 12: base = 44; break;            case 13: base = 30; break;
            case 14: base = 22; break;            case 15: base = 29; break;
            case 16: base = 16; break;            case 17: base =  7; break;
            case 18: base = 15; break;            case 19: base = 53; break;
            case 20: base = 47; break;            case 21: base = 32; break;
            case 22: base = 23; break;            case 23: base = 54; break;
            case 24: base = 10; break;            case 25: base = 12; break;
            case 26: base = 13; break;            case 27: base = 27; break;
            case 28: base = 61; break;            case 29: base = 42; break;
            case 30: base =  8; break;            case 31: base = 36; break;
            case 32: base = 39; break;            case 33: base = 20; break;
            case 34: base = 28; break;            case 35: base = 51; break;
            case 36: base = 14; break;            case 37: base = 17; break;
            case 38: base = 18; break;            case 39: base =  4; break;
            case 40: base = 38; break;            case 41: base = 49; break;
            case 42: base =  6; break;            case 43: base =  9; break;
            case 44: base = 58; break;            case 45: base = 11; break;
            case 46: base = 48; break;            case 47: base = 24; break;
            case 48: base = 21; break;            case 49: base = 25; break;
            case 50: base = 46; break;            case 51: base = 33; break;
            case 52: base = 45; break;            case 53: base = 19; break;
            case 54: base = 60; break;            case 55: base = 40; break;
            case 56: base = 56; break;            case 57: base = 34; break;
            case 58: base = 59; break;            case 59: base = 37; break;
            case 60: base = 26; break;            case 61: base = 31; break;
            case 62: base = 35; break;
            default: base =  0;   break;
            }
            // Splits the low 42 bits into six 7-bit chunks and subtracts base from each modulo
            // 128; rot 5 (bits 35 to 41) fills weights[0] and rot 0 (bits 0 to 6) fills
            // weights[5]. With a chunk of 10 and a base of 41, 10 - 41 = -31, which becomes 97.
            weights = new int[6];
            for (rot = 6; --rot >= 0; ) {
                mix   = (int)(mref >>> (7*(rot)))&127;
                   mix -= base;
                if (mix < 0) mix += 128;
                weights[weights.length-1-rot] = mix;
            }
            char[] cipher = ((String)resolved[i]).toCharArray();
            // XORs each character with the weights, cycling every six characters; a zero weight
            // stops the loop and leaves the remaining characters unchanged.
            for (int k = 0; k < cipher.length; k++) {
                mix = weights[k % weights.length];
                if (mix == 0)
                    break;
                cipher[k] ^= mix;
            }
            // Only String entries are decoded; for other entries names stays null, so they are
            // checked again on each call but returned directly.
            names[i]     = new String(cipher);
            return i;
        } else {
            return i;
        }
    }

    /**
     * Loads a pending entry with Class.forName on its decoded name and caches the Class; a failure
     * is rethrown as a RuntimeException carrying only the exception's text. A cached entry is cast
     * to Class, so the mref must point at a class entry.
     */
    private static Class resolveClass(long mref) {
        Class  type;
        int  i;
        i  = decodeIndex(mref);
        Object inlineType  = resolved[i];
        try {
            if (inlineType instanceof String) {
                type         = Class.forName(names[i]);
                resolved[i]  = type;
                return type;
            }
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
        type  = (Class)inlineType;
        return type;
    }

    private static Field resolveField(long mref) {
        int  i;
        int sep, sep2;
        i  = decodeIndex(mref);
        Object inlineType  = resolved[i];
        if (inlineType instanceof String) {
            String fieldRef = names[i];
            // The decoded text has three parts split by character code 8: a base-36 mref for the
            // declaring class, the field name, and a base-36 mref for the field type.
            sep             = fieldRef.indexOf(8);
            Class declaringClass = resolveClass(Long.parseLong(fieldRef.substring(0, sep), 36));
            sep++;
            sep2  = fieldRef.indexOf(8, sep);
            String fieldName = fieldRef.substring(sep, sep2);
            sep2++;
            Class fieldType = resolveClass(Long.parseLong(fieldRef.substring(sep2), 36));
            Class type = declaringClass;
            // Checks the declared fields of each class, then its interfaces recursively, then
            // moves to the superclass; reaching java.lang.Object without a match throws. A null
            // superclass is replaced by a fixed class entry so the walk can go on.
            for (;;) {
                Field field = findField(type, fieldName, fieldType);
                if (field != null) {
                    resolved[i]  = field;
                    return field;
                }
                Class[] interfaces = type.getInterfaces();
                if (interfaces != null) {
                    for (int index2 = 0; index2 < interfaces.length; index2++) {
                        Field field2 = findFieldInInterfaces(interfaces[index2], fieldName, fieldType);
                        if (field2 != null) {
                            resolved[i]  = field2;
                            return field2;
                        }
                    }
                }
                if (type.getName().equals("java.lang.Object")) {
                    StringBuffer sb = new StringBuffer();
                    sb.append("NoSuchFieldException in ");
                    sb.append(declaringClass.getName());
                    sb.append(' ');
                    sb.append(fieldType.getName());
                    sb.append(' ');
                    sb.append(fieldName);
                    throw new RuntimeException(sb.toString());
                }
                type  = type.getSuperclass();
                if (type == null)
                    type  = resolveClass(257564289038359L);
            }
        }
        // On later calls the cached Field is returned without any search.
        return (Field)inlineType;
    }

    private static Method resolveMethod(long mref) {
        int  i;
        i  = decodeIndex(mref);
        Object inlineType  = resolved[i];
        if (inlineType instanceof String) {
            // Uses the same layout as field references: a class mref, the name, then one base-36
            // type mref per parameter plus a last one for the return type, each followed by a
            // separator.
            String methodRef = names[i];
            int sep             = methodRef.indexOf(8);
            Class  declaringClass = resolveClass(Long.parseLong(methodRef.substring(0, sep), 36));
            sep++;
            int sep2  = methodRef.indexOf(8, sep);
            String methodName = methodRef.substring(sep, sep2);
            // counts the separators after the name: one per parameter type plus the return type
            int params     = -1;
            // Traced with three type entries after the name: the loop ends with params equal to 3,
            // giving two parameter types and a return type. This count relies on the trailing
            // separator after the last entry.
            int pos = sep2;
            do {
                params++;
                pos++;
            } while ((pos = methodRef.indexOf(8, pos)) > -1);
            Class returnType = null;
            Class[] paramTypes = new Class[params-1];
            // Each resolved type is assigned to returnType, so after the loop it holds the last
            // entry; only the first params-1 entries are also stored as parameter types.
            for (int k = 0, off = sep2+1; k < params; k++) {
                int end  = methodRef.indexOf(8, off);
                returnType   = resolveClass(Long.parseLong(methodRef.substring(off, end), 36));
                if (k < paramTypes.length)
                    paramTypes[k] = returnType;
                off = end+1;
            }
            // First pass: the class itself and its superclasses up to Object. A null superclass
            // only resolves the fixed class entry into the cache and ends the pass.
            Class type = declaringClass;
            for (;;) {
                Method method = findMethod(type, methodName, returnType, paramTypes.length, paramTypes);
                if (method != null) {
                    resolved[i]  = method;
                    return method;
                }
                if (type.getName().equals("java.lang.Object"))
                    break;
                type = type.getSuperclass();
                if (type == null) {
                    resolveClass(257564289038359L);
                    break;
                }
            }
            // Second pass: the interfaces of the class and of each superclass, searched
            // recursively. The search fails only after both passes.
            type = declaringClass;
            for (;;) {
                Class[] interfaces = type.getInterfaces();
                if (interfaces != null) {
                    for (int index2 = 0; index2 < interfaces.length; index2++) {
                        Method method2 = findMethodInInterfaces(interfaces[index2], methodName, returnType, paramTypes.length, paramTypes);
                        if (method2 != null) {
                            resolved[i]  = method2;
                            return method2;
                        }
                    }
                }
                if (type.getName().equals("java.lang.Object"))
                    break;
                type = type.getSuperclass();
                if (type == null)
                    type = resolveClass(257564289038359L);
            }
            // Builds an error message that names the declaring class, the return type, the method
            // name and the parameter types separated by commas.
            StringBuffer sb = new StringBuffer();
            sb.append("NoSuchMethodException in ");
            sb.append(declaringClass.getName());
            sb.append(' ');
            sb.append(returnType.getName());
            sb.append(' ');
            sb.append(methodName);
            sb.append('(');
            int k = 0;
            while (k < paramTypes.length) {
                sb.append(paramTypes[k].getName());
                k++;
                if (k < paramTypes.length)
                    sb.append(", ");
            }
            sb.append(')');
            throw new RuntimeException(sb.toString());
        }
        // On later calls the cached Method is returned.
        return (Method)inlineType;
    }

    /**
     * Searches depth-first, the interface itself before its superinterfaces in declaration order,
     * and the first match wins.
     */
    private static Field findFieldInInterfaces(Class type, String name, Class fieldType) {
        Field field = findField(type, name, fieldType);
        if (field != null)
            return field;
        Class[] interfaces = type.getInterfaces();
        if (interfaces == null)
            return null;
        for (int i = 0; i < interfaces.length; i++) {
            Field field2 = findFieldInInterfaces(interfaces[i], name, fieldType);
            if (field2 == null)
                continue;
            return field2;
        }
        return null;
    }

    /**
     * Uses the same depth-first order as findFieldInInterfaces, applied to methods.
     */
    private static Method findMethodInInterfaces(Class type, String name, Class returnType, int params, Class[] paramTypes) {
        Method ctor = findMethod(type, name, returnType, params, paramTypes);
        if (ctor != null)
            return ctor;
        Class[] interfaces = type.getInterfaces();
        if (interfaces == null)
            return null;
        for (int i = 0; i < interfaces.length; i++) {
            Method method2 = findMethodInInterfaces(interfaces[i], name, returnType, params, paramTypes);
            if (method2 == null)
                continue;
            return method2;
        }
        return null;
    }

    // Resolves the member on first call, relinks the call site to it and invokes it.
    private static Object bootstrapInvoke(java.lang.invoke.MethodHandles.Lookup caller, java.lang.invoke.MutableCallSite site, String name, MethodType type, Object[] args) {
        try {
            // The last argument is the long clue passed by invokeSite, which serves as the mref
            // for resolution.
            MethodHandle target = resolveTarget(caller, site, name, type, ((Long)args[args.length-1]).longValue());
            // Relinks the site so that later calls go straight to the resolved handle, cast to the
            // site's type.
            site.setTarget(java.lang.invoke.MethodHandles.explicitCastArguments(target, type));
            // This first call is completed here by spreading the collected argument array into the
            // target, which still accepts the trailing clue.
            return (Object)target.asSpreader(Object[].class, args.length).invoke(args);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * The unchecked cast is erased, so t is thrown unchanged, including checked exceptions,
     * without being declared.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T { throw (T) t; }

    /**
     * Caches in slot 0 the handle found by findStatic with bootstrapInvokeType. A lookup failure
     * is converted into a LinkageError and cached too, so later calls rethrow the same error
     * instead of retrying.
     */
    private static MethodHandle bootstrapInvokeHandle() {
        LinkCell cell = LinkCell.cells.get(0);
        if (cell == null) {
            try {
                cell = LinkCell.keep(0, MethodHandles.lookup().findStatic(SliderValueField.class, "", bootstrapInvokeType()), null);
            } catch (ReflectiveOperationException e) {
                cell = LinkCell.keep(0, null, LinkCell.failure(e));
            } catch (LinkageError e) {
                cell = LinkCell.keep(0, null, e);
            }
        }
        return (MethodHandle)cell.get();
    }

    private static MethodType bootstrapInvokeType() {
        // Must match the parameter list of bootstrapInvoke exactly, or findStatic in
        // bootstrapInvokeHandle fails.
        return MethodType.methodType(Object.class, java.lang.invoke.MethodHandles.Lookup.class, java.lang.invoke.MutableCallSite.class, String.class, MethodType.class, Object[].class);
    }

    /**
     * Links the call site once into slot 1, then calls its current target with id and clue: the
     * first call goes through bootstrapInvoke, and later calls go to the relinked target.
     * Throwables pass through unwrapped.
     */
    private static String invokeSite(int id, long clue) {
        LinkCell cell = LinkCell.cells.get(1);
        if (cell == null) {
            try {
                cell = LinkCell.keep(1, LinkCell.site(bootstrapHandle(), MethodHandles.lookup(), "", invokeSiteType()), null);
            } catch (LinkageError e) {
                cell = LinkCell.keep(1, null, e);
            }
        }
        try {
            return (String)((CallSite)cell.get()).getTarget().invokeExact(id, clue);
        } catch (Throwable t) {
            throw LinkCell.pass(t);
        }
    }

    /**
     * Follows the same caching pattern as bootstrapInvokeHandle, using slot 2 and the bootstrap
     * signature.
     */
    private static MethodHandle bootstrapHandle() {
        LinkCell cell = LinkCell.cells.get(2);
        if (cell == null) {
            try {
                cell = LinkCell.keep(2, MethodHandles.lookup().findStatic(SliderValueField.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                cell = LinkCell.keep(2, null, LinkCell.failure(e));
            } catch (LinkageError e) {
                cell = LinkCell.keep(2, null, e);
            }
        }
        return (MethodHandle)cell.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(CallSite.class, java.lang.invoke.MethodHandles.Lookup.class, String.class, MethodType.class);
    }

    private static MethodType invokeSiteType() {
        // This type becomes the call site's type, so every target must take an int and a long and
        // return a String.
        return MethodType.methodType(String.class, int.class, long.class);
    }

    /**
     * The initial target collects all call arguments into an Object[], puts caller, site, name and
     * type in front of them, and calls bootstrapInvoke. For example, invokeSite(828, clue) arrives
     * as an array holding 828 and clue.
     */
    private static CallSite bootstrap(MethodHandles.Lookup caller, String name, MethodType type) {
        MutableCallSite site;
        site = new MutableCallSite(type);
        try {
            MethodHandle  handle;
            handle = MethodHandles.explicitCastArguments(
                MethodHandles.insertArguments(bootstrapInvokeHandle()
                    .asCollector(Object[].class, type.parameterCount()),
                    0, caller, site, name, type), type);
            site.setTarget(handle);
            return site;
        } catch (Exception e) {
            // On failure, the message names the call name and the site type, and the original
            // exception is kept as the cause.
            StringBuilder sb = new StringBuilder();
            sb.append("");
            sb.append(" : ");
            sb.append(name);
            sb.append(" : ");
            sb.append(type.toString());
            String message = sb.toString();
            throw new RuntimeException(message, e);
        }
    }

    // The first character of the call name selects the kind of member access.
    private static MethodHandle resolveTarget(MethodHandles.Lookup caller, MutableCallSite site, String name, MethodType type, long info) {
        char                    t;
        Field                   field;
        Method                  method;
        MethodHandle            target;
        t      = name.charAt(0);
        field  = null;
        method = null;
        try {
            // The first four characters choose field access (instance getter, instance setter,
            // static getter, static setter). Every other character resolves a method: one
            // character selects virtual lookup, another selects static lookup, and the rest use
            // findSpecial with the declaring class as caller.
            if (t == '\u00f3' || t == '\u00ff' || t == '\u00d5' || t == 'b') {
                field = resolveField(info);
                Class clazz             = field.getDeclaringClass();
                String name2               = field.getName();
                Class fieldType           = field.getType();
                switch (t) {
                case '\u00f3':  target = caller.findGetter      (clazz, name2, fieldType); break;
                case '\u00ff':  target = caller.findSetter      (clazz, name2, fieldType); break;
                case '\u00d5':  target = caller.findStaticGetter(clazz, name2, fieldType); break;
                default:                  target = caller.findStaticSetter(clazz, name2, fieldType);
                }
            } else {
                method        = resolveMethod(info);
                Class clazz                  = method.getDeclaringClass();
                String name2                     = method.getName();
                MethodType type2 = MethodType.methodType
                    (method.getReturnType(),
                     method.getParameterTypes());
                if (t == '\u00c9')
                    target = caller.findVirtual
                        (clazz, name2, type2);
                else if (t == '\u00f5')
                    target = caller.findStatic
                        (clazz, name2, type2);
                else
                    target = caller.findSpecial
                        (clazz, name2, type2, clazz);
            }
            // Inserts an ignored long just before the last position. A method of type (int)String
            // becomes (int,long)String, which matches the site type that still carries the clue.
            return MethodHandles
                .dropArguments(target, type.parameterCount()-1, long.class);
        } catch (Exception e) {
            // The message names the exception class, the member found so far (or " null ") and the
            // exception text; the original is not kept as the cause.
            StringBuilder sb = new StringBuilder();
            sb.append(e.getClass().getName());
            sb.append(" : ");
            sb.append(field != null
                          ? field.toString()
                          : method != null
                          ? method.toString()
                          : " null ");
            sb.append(" : ");
            sb.append(e.toString());
            String message = sb.toString();
            throw new RuntimeException(message);
        }
    }

    static {
        // Runs at class initialization, so the tables are filled before any decode.
        initTables();
    }

    /**
     * An immutable holder of either a value or a LinkageError. The three slots in cells hold the
     * bootstrapInvoke handle, the call site and the bootstrap handle.
     */
    private static final class LinkCell {
        static final AtomicReferenceArray<LinkCell> cells = new AtomicReferenceArray<>(3);
        final Object value;
        final LinkageError error;

        LinkCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static LinkCell keep(int cell, Object value, LinkageError error) {
            // Installs a cell only if the slot is empty, so under a race the first stored cell
            // wins and every thread gets that same cell back.
            cells.compareAndSet(cell, null, new LinkCell(value, error));
            return cells.get(cell);
        }

        /**
         * A cached error is rethrown on each access, so a failed link never retries.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Invokes bootstrap, then checks that the result is a CallSite whose target type equals
         * arguments[2], the requested type. Errors pass through, and other throwables are wrapped
         * in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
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
         * Requires a bootstrap with at least two parameters whose first is Lookup, and casts its
         * result to the class given in arguments[2] through an identity handle.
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
         * A LinkageError cause is returned as it is. Otherwise the default
         * IncompatibleClassChangeError is replaced by the error matching the exception type, and
         * its cause is set to the original cause or the exception itself.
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
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Applies the same erased-cast trick as rethrow, so invokeSite can pass any throwable
         * without wrapping it.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
