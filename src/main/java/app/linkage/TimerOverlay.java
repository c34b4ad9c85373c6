/*
 * Draws a HUD panel with one row per timed entry from the player settings: a ring gauge, an icon,
 * a formatted label and an mm:ss time, stacked 30 units apart. The static maxValues map remembers
 * the largest value seen per entry id, which serves as 100% for the gauge and the time colour, and
 * render keeps it in step with the entries currently present. The same class holds a reflective
 * linkage layer: encoded entries in resolvedCache are decoded by decodeIndex into classNameCache
 * and then resolved to classes, methods, fields and method handles. bootstrapCallSite and
 * bootstrapInvoke install those handles into mutable call sites on first use, and the decodeString
 * methods lazily build and cache their call sites in CallSiteLinkage cells.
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
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class TimerOverlay extends BaseScreen {

    /**
     * Largest value seen per entry id. It is static, so every instance shares it; render adds or
     * raises entries, removes ids that vanished or whose label is disabled, and clears the map
     * when no entries remain.
     */
    private static Map<Integer, Integer> maxValues;
    private String formatTime(int ticks) {
        // Ticks are converted at 20 per second with integer division. For example, 1234 ticks
        // gives 61 seconds, which is 1 minute and 1 second.
        int totalSeconds = ticks / 20;
        int minutes = totalSeconds / 60;
        int seconds = totalSeconds - minutes * 60;

        String minuteText = String.valueOf(minutes);
        String secondText = String.valueOf(seconds);

        // A single-digit minute or second part gets a decoded prefix, so both parts keep the same
        // width.
        if (minutes < 10) {
            minuteText = decodeString0(5347, 349262160230813L) + minuteText;
        }

        if (seconds < 10) {
            secondText = decodeString1(5348, 349262160230813L) + secondText;
        }

        return minuteText + decodeString2(5349, 349262160230813L) + secondText;
    }
    /**
     * Parallel to classNameCache and indexed by decodeIndex. A slot starts as an encoded String
     * and is later replaced by the Class, Method or Field resolved from it, so a non-String value
     * means the slot is already resolved.
     */
    private static final Object[] resolvedCache = new Object[5];
    /**
     * Decoded text for each slot of resolvedCache, filled at most once per slot.
     */
    private static final String[] classNameCache = new String[5];

    // Decodes the table entry selected by the key into classNameCache and returns its index.
    private static int decodeIndex(long key) {
        // The top bits of the key select the slot. Only values 0 to 4 fit the arrays of length 5;
        // any other index throws ArrayIndexOutOfBoundsException.
        int index = (int) (key >>> 46);

        if (classNameCache[index] != null) {
            return index;
        }

        Object value = resolvedCache[index];

        // A slot that already holds a resolved object needs no decoding, so its index is returned
        // unchanged.
        if (!(value instanceof String)) {
            return index;
        }

        int t;

        // Six bits starting at bit 42 pick a shift value from this fixed table. Selector 63 falls
        // through to the default.
        switch ((int) (key >>> 42 & 0x3FL)) {
            case 0:
                t = 31;
                break;

            case 1:
                t = 24;
                break;

            case 2:
                t = 13;
                break;

            case 3:
                t = 55;
                break;

            case 4:
                t = 9;
                break;

            case 5:
                t = 1;
                break;

            case 6:
                t = 36;
                break;

            case 7:
                t = 43;
                break;

            case 8:
                t = 25;
                break;

            case 9:
                t = 6;
                break;

            case 10:
                t = 16;
                break;

            case 11:
                t = 18;
                break;

            case 12:
                t = 44;
                break;

            case 13:
                t = 14;
                break;

            case 14:
                t = 50;
                break;

            case 15:
                t = 54;
                break;

            case 16:
                t = 11;
                break;

            case 17:
                t = 10;
                break;

            case 18:
                t = 34;
                break;

            case 19:
                t = 19;
                break;

            case 20:
                t = 15;
                break;

            case 21:
                t = 27;
                break;

            case 22:
                t = 35;
                break;

            case 23:
                t = 32;
                break;

            case 24:
                t = 26;
                break;

            case 25:
                t = 45;
                break;

            case 26:
                t = 63;
                break;

            case 27:
                t = 5;
                break;

            case 28:
                t = 46;
                break;

            case 29:
                t = 57;
                break;

            case 30:
                t = 23;
                break;

            case 31:
                t = 51;
                break;

            case 32:
                t = 4;
                break;

            case 33:
                t = 48;
                break;

            case 34:
                t = 42;
                break;

            case 35:
                t = 38;
                break;

            case 36:
                t = 30;
                break;

            case 37:
                t = 21;
                break;

            case 38:
                t = 37;
                break;

            case 39:
                t = 53;
                break;

            case 40:
                t = 62;
                break;

            case 41:
                t = 49;
                break;

            case 42:
                t = 59;
                break;

            case 43:
                t = 39;
                break;

            case 44:
                t = 52;
                break;

            case 45:
                t = 29;
                break;

            case 46:
                t = 12;
                break;

            case 47:
                t = 3;
                break;

            case 48:
                t = 60;
                break;

            case 49:
                t = 41;
                break;

            case 50:
                t = 7;
                break;

            case 51:
                t = 56;
                break;

            case 52:
                t = 8;
                break;

            case 53:
                t = 0;
                break;

            case 54:
                t = 33;
                break;

            case 55:
                t = 2;
                break;

            case 56:
                t = 20;
                break;

            case 57:
                t = 61;
                break;

            case 58:
                t = 17;
                break;

            case 59:
                t = 47;
                break;

            case 60:
                t = 58;
                break;

            case 61:
                t = 22;
                break;

            case 62:
                t = 40;
                break;

            default:
                t = 28;
        }

        int shift = t;
        int[] keys = new int[6];

        // The low 42 bits are read as six 7-bit groups, most significant first, and each is
        // reduced by the shift modulo 128. For example, a group of 5 with a shift of 9 gives -4,
        // which wraps to 124.
        for (int k = 0; k < 6; k++) {
            int part = (int) (key >>> 7 * (5 - k) & 0x7FL);
            int part2 = part - shift;

            if (part2 < 0) {
                part2 += 128;
            }

            keys[k] = part2;
        }

        char[] chars = ((String) value).toCharArray();

        // Characters are XORed with the six values in turn. A zero value stops the loop, leaving
        // the rest of the text as stored.
        for (int j = 0; j < chars.length; j++) {
            int k = keys[j % keys.length];

            if (k == 0) {
                break;
            }

            chars[j] ^= k;
        }

        classNameCache[index] = new String(chars);

        return index;
    }

    static
    {
        // Slot 1 is preset to the primitive int class with its name already filled in, so
        // decodeIndex returns at once for it and resolveClass returns Integer.TYPE directly. The
        // other slots hold strings that are decoded on demand.
        Object[] table = resolvedCache;

        table[0] = "";
        table[1] = Integer.TYPE;
        classNameCache[1] = "java/lang/Integer";
        table[2] = "";
        table[3] = "";
        table[4] = "";
    }
    /**
     * Settings object of this screen, obtained by casting the module the base class returns.
     * render reads its two label toggles.
     */
    private DynamicLinker6 settings = (DynamicLinker6) this.getModule();
    /**
     * Width of the widest label drawn in the last render. getWidth adds it to the fixed 40 units,
     * and render resets it to 0 before measuring.
     */
    int maxLabelWidth;

    // Resolves a method from an entry of the form owner, name, parameter types and return type, separated by char 8.
    private static Method resolveMethod(long key) {
        int index = decodeIndex(key);
        Object value = resolvedCache[index];

        if (value instanceof String) {
            String string = classNameCache[index];
            int delim;
            Class mclass;

            delim = string.indexOf((char) 8);
            // The first field is a base-36 number that is itself a key, resolved to the declaring
            // class through resolveClass.
            mclass = resolveClass(Long.parseLong(string.substring(0, delim), 36));

            int lastdelim = delim + 1;

            delim = string.indexOf((char) 8, lastdelim);

            String mname = string.substring(lastdelim, delim);
            int paramStringStart = delim + 1;
            int paramCount;

            int tmp1 = -1;

            // tmp1 counts the separators from the name onward. One less than that count is used as
            // the parameter count.
            do {
                ++tmp1;
            } while ((delim = string.indexOf((char) 8, delim + 1)) > -1);

            paramCount = tmp1 - 1;

            Class[] paramTypes = new Class[paramCount];
            Class returnType = null;
            int i;

            delim = paramStringStart;

            // Each type field is resolved in order and written to paramTypes while i is below
            // paramCount. The type read last is kept as returnType.
            for (i = 0; i < tmp1; i++, ++delim) {
                lastdelim = delim;

                delim = string.indexOf((char) 8, delim);
                returnType = resolveClass(Long.parseLong(string.substring(lastdelim, delim), 36));

                if (i < paramCount) {
                    paramTypes[i] = returnType;
                }
            }

            Class tmp4 = mclass;

            Method matched;

            // The superclass chain is walked, checking only each class's declared methods. When
            // getSuperclass yields null, the search falls back to the class resolved from a fixed
            // key.
            while ((matched = findMethod(tmp4, mname, returnType, paramCount, paramTypes)) == null) {
                if (tmp4.getName().equals("java.lang.Object")) {
                    break;
                }

                tmp4 = tmp4.getSuperclass();

                if (tmp4 == null) {
                    resolveClass(243453548522141L);
                    break;
                }
            }

            // If no class declares the method, the interfaces of each class in the chain are
            // searched depth-first. A signature-style RuntimeException is thrown if that search
            // also fails.
            if (matched == null) {
                tmp4 = mclass;

                Class[] interfaces;

                out:
                while (true) {
                    if ((interfaces = tmp4.getInterfaces()) != null) {
                        for (i = 0; i < interfaces.length; i++) {
                            matched = findMethodInInterfaces(interfaces[i], mname, returnType, paramCount, paramTypes);

                            if (matched != null) {
                                break out;
                            }
                        }
                    }

                    if (tmp4.getName().equals("java.lang.Object")) {
                        break;
                    }

                    tmp4 = tmp4.getSuperclass();

                    if (tmp4 == null) {
                        tmp4 = resolveClass(243453548522141L);
                    }
                }

                if (matched == null) {
                    StringBuffer tmp5 = new StringBuffer();

                    tmp5.append("NoSuchMethodException in ");
                    tmp5.append(mclass.getName());
                    tmp5.append(' ');
                    tmp5.append(returnType.getName());
                    tmp5.append(' ');
                    tmp5.append(mname);
                    tmp5.append('(');

                    for (i = 0; i < paramCount; i++) {
                        tmp5.append(paramTypes[i].getName());

                        if (i + 1 < paramCount) {
                            tmp5.append(", ");
                        }
                    }

                    tmp5.append(')');

                    throw new RuntimeException(tmp5.toString());
                }
            }

            // The resolved Method replaces the encoded String in the slot, so later calls return
            // it without decoding or searching.
            resolvedCache[index] = matched;

            return matched;
        }

        return (Method) value;
    }
    /**
     * Returns the first declared method, in reflection order, whose name, return type and
     * parameter types match. Types are compared with ==, so a subtype or boxed type never counts
     * as a match.
     */
    private static Method findMethod(Class mclass, String mname, Class returnType, int paramCount, Class[] paramTypes) {
        Method[] methods = mclass.getDeclaredMethods();

        for (Method mthd : methods) {
            if (mthd.getName().equals(mname) && mthd.getReturnType() == returnType) {
                Class[] mparams = mthd.getParameterTypes();

                if (mparams.length == paramCount) {
                    for (int j = 0; ; j++) {
                        if (j >= paramCount) {
                            return mthd;
                        }

                        if (mparams[j] != paramTypes[j]) {
                            break;
                        }
                    }
                }
            }
        }

        return null;
    }
    /**
     * Only fields declared directly on mclass are checked. Both the name and the exact field type
     * must match.
     */
    private static Field findField(Class mclass, String name, Class returnType) {
        Field[] fields = mclass.getDeclaredFields();

        for (Field f : fields) {
            if (f.getName().equals(name) && f.getType() == returnType) {
                return f;
            }
        }

        return null;
    }
    /**
     * Searches depth-first: the class's own declared fields first, then each superinterface
     * recursively in getInterfaces order.
     */
    private static Field findFieldInInterfaces(Class mclass, String name, Class returnType) {
        Field f = findField(mclass, name, returnType);

        if (f != null) {
            return f;
        }

        Class[] classes = mclass.getInterfaces();

        if (classes != null) {
            for (int i = 0; i < classes.length; i++) {
                f = findFieldInInterfaces(classes[i], name, returnType);

                if (f != null) {
                    return f;
                }
            }
        }

        return null;
    }
    /**
     * Uses the same depth-first order as findFieldInInterfaces, but applies the full signature
     * match of findMethod.
     */
    private static Method findMethodInInterfaces(Class mclass, String name, Class returnType, int paramCount, Class[] paramTypes) {
        Method mthd = findMethod(mclass, name, returnType, paramCount, paramTypes);

        if (mthd != null) {
            return mthd;
        }

        Class[] classes = mclass.getInterfaces();

        if (classes != null) {
            for (int i = 0; i < classes.length; i++) {
                mthd = findMethodInInterfaces(classes[i], name, returnType, paramCount, paramTypes);

                if (mthd != null) {
                    return mthd;
                }
            }
        }

        return null;
    }

    // The first char of the name selects the handle kind: field getters and setters or virtual, static and special methods.
    private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, long key) {
        char kind = name.charAt(0);
        Field field = null;
        Method method = null;

        try {
            MethodHandle handle;

            if (kind != 'B' && kind != '\u00dc' && kind != '\u00f0' && kind != '\u00fd') {
                method = resolveMethod(key);
                Class owner = method.getDeclaringClass();
                String memberName = method.getName();
                MethodType memberType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());

                if (kind == '\u00c0') {
                    handle = lookup.findVirtual(owner, memberName, memberType);
                } else if (kind == '\u00a2') {
                    handle = lookup.findStatic(owner, memberName, memberType);
                } else {
                    handle = lookup.findSpecial(owner, memberName, memberType, owner);
                }
            } else {
                field = resolveField(key);
                Class owner = field.getDeclaringClass();
                String memberName = field.getName();
                Class fieldType = field.getType();

                if (kind == 'B') {
                    handle = lookup.findGetter(owner, memberName, fieldType);
                } else if (kind == '\u00dc') {
                    handle = lookup.findSetter(owner, memberName, fieldType);
                } else if (kind == '\u00f0') {
                    handle = lookup.findStaticGetter(owner, memberName, fieldType);
                } else {
                    handle = lookup.findStaticSetter(owner, memberName, fieldType);
                }
            }

            // Call sites pass the lookup key as a trailing long. The resolved handle does not take
            // it, so a dropped long parameter is added at the last position to make the arities
            // match.
            return MethodHandles.dropArguments(handle, type.parameterCount() - 1, long.class);
        } catch (Exception e) {
            // Any lookup or resolution failure becomes a RuntimeException naming the exception
            // class, the member if one was found, and the original message.
            StringBuilder message = new StringBuilder();

            message.append(e.getClass().getName()).append(" : ")
                    .append(field != null ? field.toString() : method != null ? method.toString() : " null ")
                    .append(" : ").append(e.toString());

            throw new RuntimeException(message.toString());
        }
    }

    /**
     * Runs on the first call through a site. It reads the key from the last argument, links the
     * real member as the site's new target so later calls bypass this method, and then completes
     * the current call by spreading args into the handle.
     */
    private static Object bootstrapInvoke(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, Object[] args) {
        try {
            MethodHandle handle = resolveHandle(lookup, site, name, type, ((Long) args[args.length - 1]).longValue());

            site.setTarget(MethodHandles.explicitCastArguments(handle, type));

            return (Object) handle.asSpreader(Object[].class, args.length).invoke(args);
        } catch (Throwable t) {
            // rethrowUnchecked throws t itself, so checked throwables from the target reach the
            // caller unwrapped.
            throw rethrowUnchecked(t);
        }
    }

    /**
     * Creates a site whose first target is bootstrapInvoke with lookup, site, name and type bound
     * in front. All call arguments are gathered into one Object[], and explicitCastArguments
     * adapts the Object result to the site type.
     */
    private static CallSite bootstrapCallSite(MethodHandles.Lookup lookup, String name, MethodType type) {
        MutableCallSite site = new MutableCallSite(type);

        try {
            site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(lookupInvokeBootstrap()
                    .asCollector(Object[].class, type.parameterCount()), 0, lookup, site, name, type), type));

            return site;
        } catch (Exception e) {
            throw new RuntimeException(new StringBuilder().append("").append(" : ").append(name).append(" : ")
                    .append(type.toString()).toString(), e);
        }
    }


    public TimerOverlay() {
        super(DynamicLinker6.class);
    }

    @Override
    public double getWidth() {
        // 40 units cover the gauge, the divider and the margin before the label, which starts at x
        // + 35.
        return 40 + maxLabelWidth;
    }
    /**
     * The result is a float percentage, so b = 0 gives Infinity or NaN instead of throwing. For
     * example, 50 of 200 gives 25.
     */
    private float toPercent(float a, float b) {
        return a / b * 100f;
    }
    private void drawProgress(float x, float y, ColorHandle handle) {
        // The maximum recorded for the entry's id serves as 100%.
        float percent = toPercent(handle.getRgbValue(), maxValues.get(handle.getColor()));
        Color color = Palette2.success;

        // The colour depends on the share left: above 50 is success, above 25 up to 50 is warning,
        // and 25 or less is danger. For example, 30% picks warning and sweeps 108 degrees.
        if (percent > 25f && percent <= 50f) {
            color = Palette2.warning;
        } else if (percent <= 25f) {
            color = Palette2.danger;
        }

        float fraction = percent / 100f;
        float angle = 360f * fraction;

        // A dark background ring is drawn first, so the coloured gauge is painted over it.
        RenderUtil.drawRing(x - 0.5f, y - 0.5f, 21.25f, 1.8f, 1.0f, applyAlpha(new Color(0, 0, 0, 200)));

        // A full share is drawn as a closed ring. Any other share becomes an arc that starts at
        // 270 degrees and sweeps by the negative angle.
        if (angle == 360f) {
            RenderUtil.drawRing(x - 1f, y - 1f, 22f, 2.5f, 1.0f, applyAlpha(color));

        } else {
            RenderUtil.drawArc(x - 1f, y - 1f, 22f, 1f, 0.5f, 270f, -angle, applyAlpha(color));
        }
    }

    // Resolves a field from an entry of the form owner, name and type, separated by char 8.
    private static Field resolveField(long key) {
        int index = decodeIndex(key);
        Object value = resolvedCache[index];

        if (value instanceof String) {
            Class fclass;
            String string = classNameCache[index];
            int delim = string.indexOf((char) 8);

            fclass = resolveClass(Long.parseLong(string.substring(0, delim), 36));

            // Java evaluates arguments left to right. The name therefore starts just after the
            // first separator and ends at the next one, and the following ++delim skips that
            // separator so the rest is the type key.
            String fname = string.substring(++delim, delim = string.indexOf((char) 8, delim));
            Class ftype = resolveClass(Long.parseLong(string.substring(++delim), 36));
            Class tmp2 = fclass;
            Field matched;

            // Each class in the chain is checked for its own declared fields, then its interfaces.
            // Reaching java.lang.Object without a match throws; a null superclass falls back to
            // the class resolved from a fixed key.
            while ((matched = findField(tmp2, fname, ftype)) == null) {
                Class[] interfaces;

                if ((interfaces = tmp2.getInterfaces()) != null) {
                    for (int i = 0; i < interfaces.length; i++) {
                        matched = findFieldInInterfaces(interfaces[i], fname, ftype);

                        if (matched != null) {
                            resolvedCache[index] = matched;

                            return matched;
                        }
                    }
                }

                if (tmp2.getName().equals("java.lang.Object")) {
                    StringBuffer tmp3 = new StringBuffer();

                    tmp3.append("NoSuchFieldException in ");
                    tmp3.append(fclass.getName());
                    tmp3.append(' ');
                    tmp3.append(ftype.getName());
                    tmp3.append(' ');
                    tmp3.append(fname);

                    throw new RuntimeException(tmp3.toString());
                }

                tmp2 = tmp2.getSuperclass();

                if (tmp2 == null) {
                    tmp2 = resolveClass(243453548522141L);
                }
            }

            // The resolved Field replaces the encoded String, so the slot is searched only once.
            resolvedCache[index] = matched;

            return matched;
        }

        return (Field) value;
    }
    private static Class resolveClass(long key) {
        Class klass = null;
        int index = decodeIndex(key);
        Object keyOrClass = resolvedCache[index];

        try {
            if (keyOrClass instanceof String) {
                // Class.forName loads the decoded name, and the Class replaces the String in the
                // slot. Any failure is rethrown as a RuntimeException whose message is only the
                // original's toString.
                klass = Class.forName(classNameCache[index]);
                resolvedCache[index] = klass;

                return klass;
            }
        } catch (Exception e) {
            RuntimeException re;

            re = new RuntimeException(e.toString());

            throw re;
        }

        klass = (Class) keyOrClass;

        return klass;
    }



    @Override
    public String getDisplayName() {
        return decodeString3(5350, 349262160230813L);
    }

    @Override
    public double getHeight() {
        // Height follows the number of tracked maxima rather than the entry list. render removes
        // ids that are not present, so after a render the two counts match. For example, 3 entries
        // give 2 + 90 = 92.
        int nrOfEntries = maxValues.size();

        if (nrOfEntries == 0) {
            // With nothing to show, the panel collapses to 0 in game but keeps 20 units outside
            // the game so it stays visible.
            return GameHud.instance.inGame ? 0 : 20;
        }

        return 2 + (nrOfEntries * 30);
    }
    private ArrayList<ColorHandle> collectEntries() {
        Collection c = PlayerState.getSettings().getEntries();
        ArrayList<ColorHandle> rv = new ArrayList<>();

        for (Object cc : c) {
            rv.add(new ColorHandle(cc));
        }

        // Outside the game, an empty list is replaced by three sample entries.
        if (rv.isEmpty() && !GameHud.instance.inGame) {
            rv.add(ColorHandle.ofRgb(1, 6500, 0));
            rv.add(ColorHandle.ofRgb(2, 5000, 0));
            rv.add(ColorHandle.ofRgb(12, 1000, 0));

            // If any sample id lacks a maximum, all three are set to 10000, so the samples get a
            // fixed scale.
            if (!maxValues.containsKey(1)
                    || !maxValues.containsKey(2)
                    || !maxValues.containsKey(12)) {
                maxValues.put(1, 10000);
                maxValues.put(2, 10000);
                maxValues.put(12, 10000);
            }
        }

        return rv;
    }

    static {
        TimerOverlay.maxValues = new HashMap<>();
    }

    @Override
    public void render() {
        ArrayList<ColorHandle> handles = collectEntries();

        // With no entries, all stored maxima are dropped, and getHeight then reports the collapsed
        // size.
        if (handles.isEmpty()) {
            if (!maxValues.isEmpty()) {
                maxValues.clear();
            }

            return;
        }

        double y = getY();
        double inc = 30;
        int color;

        maxLabelWidth = 0;

        FontRenderer2 font = GameApp.instance.getFontManager().getFont(0.85, true);
        NodeInfo info;

        Color el2;

        for (ColorHandle h : handles) {
            info = NodeInfo.child(h.getColor());

            color = 0;

            List<Integer> srcColors = new LinkedList<>();

            // An entry whose primary or secondary label toggle is off is marked to be skipped, and
            // its maximum is queued for removal.
            if (!info.isSecondary() && !settings.primaryLabel.isEnabled())
            {
                srcColors.add(info.getId());

                color = 1;
            }

            if (info.isSecondary() && !settings.secondaryLabel.isEnabled())
            {
                srcColors.add(info.getId());

                color = 1;
            }

            // The maximum only grows, so the share is at most 100 and falls as the value counts
            // down. The first sighting of an id records its current value as 100%.
            if(!maxValues.containsKey(h.getColor()) || maxValues.get(h.getColor()) < h.getRgbValue()) {
                maxValues.put(h.getColor(), h.getRgbValue());
            }

            // Collects the ids of all current entries. Any stored maximum whose id is missing here
            // is queued for removal below.
            ArrayList<Integer> testCloss = new ArrayList<>();

            for (Object targets : handles) {
                testCloss.add(new ColorHandle(targets).getColor());
            }

            for(Integer target : maxValues.keySet()) {
                if(!testCloss.contains(target)) {
                    srcColors.add(target);
                }
            }

            for (Integer ar : srcColors)
            {
                maxValues.remove(ar);
            }

            // A row marked as hidden is skipped after its maximum is removed, so it adds nothing
            // to the height or the label width.
            if (color != 0) {
                continue;
            }

            float percent = toPercent(h.getRgbValue(), maxValues.get(h.getColor()));
            Color el = Palette2.accent;

            // These thresholds match drawProgress. accent remains only when the share is not a
            // number, for example when the value and the maximum are both 0.
            if (percent <= 100f && percent > 50f) {
                el = Palette2.success;
            } else if (percent <= 50f && percent > 25f) {
                el = Palette2.warning;
            } else if (percent <= 25f) {
                el = Palette2.danger;
            }

            // Row layout, measured from the panel origin: the gauge at x + 6, the divider at x +
            // 30, the label and time at x + 35, and the icon at x + 9 with size 14 by 14. The y
            // step of 30 matches getHeight.
            drawProgress((float) (getX() + 6), (float) (y + 6), h);

            el2 = ColorUtils.withAlpha(Color.WHITE, 51);
            RenderUtil.drawVerticalLine(getX() + 30, y + 10, 11.5, 2.0F, el2);

            String id = TextFormatter.format(info.getName());
            int width = (int) font.getWidth(id);

            // Only drawn rows are measured, so hidden rows never widen the panel.
            if (width > maxLabelWidth) {
                maxLabelWidth = width;
            }

            font.drawString(id, getX() + 35, y + 9, getTextColor());
            font.drawStringWithShadow(formatTime(h.getRgbValue()), getX() + 35, y + 17, applyAlpha(el), applyAlpha(new Color(50, 50, 50, 150)));
            DrawHelper.drawIcon(h, (int) ((getX() + 9)), (int) (y + 10), 14, 14, getAlpha());
            y += inc;
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable throwable) throws T {
        throw (T) throwable;
    }

    private static String decodeString0(int index, long key) {
        // Cell 0 is filled on the first call with a call site made by the bootstrap from
        // lookupBootstrap. A LinkageError is stored in its place, so every later call rethrows
        // that same error.
        CallSiteLinkage entry = CallSiteLinkage.cells.get(0);

        if (entry == null) {
            try {
                entry = CallSiteLinkage.keep(0, CallSiteLinkage.site(lookupBootstrap(), MethodHandles.lookup(), "", stringDecodeType()), null);
            } catch (LinkageError e) {
                entry = CallSiteLinkage.keep(0, null, e);
            }
        }
        try {
            // invokeExact needs the site type to be (int, long) String exactly. stringDecodeType
            // provides that type, and CallSiteLinkage.site verifies it.
            return (String) ((CallSite) entry.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static MethodHandle lookupBootstrap() {
        // Cell 1 caches the handle of this class's static call-site bootstrap. Reflection failures
        // are stored as matching LinkageErrors through failure.
        CallSiteLinkage entry = CallSiteLinkage.cells.get(1);

        if (entry == null) {
            try {
                entry = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(TimerOverlay.class, "", callSiteBootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                entry = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(e));
            } catch (LinkageError e2) {
                entry = CallSiteLinkage.keep(1, null, e2);
            }
        }
        return (MethodHandle) entry.get();
    }

    /**
     * The standard bootstrap shape: lookup, name and requested type in, CallSite out.
     */
    private static MethodType callSiteBootstrapType() {
        return MethodType.methodType(CallSite.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    private static MethodType stringDecodeType() {
        return MethodType.methodType(String.class, new Class[]{Integer.TYPE, Long.TYPE});
    }

    private static String decodeString1(int index, long key) {
        // Works like decodeString0, but uses its own cell 2, so each call site is linked and
        // cached separately.
        CallSiteLinkage entry = CallSiteLinkage.cells.get(2);

        if (entry == null) {
            try {
                entry = CallSiteLinkage.keep(2, CallSiteLinkage.site(lookupBootstrap(), MethodHandles.lookup(), "", stringDecodeType()), null);
            } catch (LinkageError e) {
                entry = CallSiteLinkage.keep(2, null, e);
            }
        }
        try {
            return (String) ((CallSite) entry.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static String decodeString2(int index, long key) {
        // Works like decodeString0, but uses cell 3.
        CallSiteLinkage entry = CallSiteLinkage.cells.get(3);

        if (entry == null) {
            try {
                entry = CallSiteLinkage.keep(3, CallSiteLinkage.site(lookupBootstrap(), MethodHandles.lookup(), "", stringDecodeType()), null);
            } catch (LinkageError e) {
                entry = CallSiteLinkage.keep(3, null, e);
            }
        }
        try {
            return (String) ((CallSite) entry.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static MethodHandle lookupInvokeBootstrap() {
        // Cell 4 caches the static handle bootstrapCallSite uses as the first target of every
        // mutable site. Its type must match invokeBootstrapType for the collector and the bound
        // arguments to line up.
        CallSiteLinkage entry = CallSiteLinkage.cells.get(4);

        if (entry == null) {
            try {
                entry = CallSiteLinkage.keep(4, MethodHandles.lookup().findStatic(TimerOverlay.class, "", invokeBootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                entry = CallSiteLinkage.keep(4, null, CallSiteLinkage.failure(e));
            } catch (LinkageError e2) {
                entry = CallSiteLinkage.keep(4, null, e2);
            }
        }
        return (MethodHandle) entry.get();
    }

    /**
     * Matches bootstrapInvoke: lookup, site, name and type, which are bound by bootstrapCallSite,
     * followed by the collected call arguments.
     */
    private static MethodType invokeBootstrapType() {
        return MethodType.methodType(Object.class, new Class[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class});
    }

    private static String decodeString3(int index, long key) {
        // Works like decodeString0, but uses cell 5. getDisplayName reads through it.
        CallSiteLinkage entry = CallSiteLinkage.cells.get(5);

        if (entry == null) {
            try {
                entry = CallSiteLinkage.keep(5, CallSiteLinkage.site(lookupBootstrap(), MethodHandles.lookup(), "", stringDecodeType()), null);
            } catch (LinkageError e) {
                entry = CallSiteLinkage.keep(5, null, e);
            }
        }
        try {
            return (String) ((CallSite) entry.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    // Caches each linked call site or handle, or the linkage error it failed with, once per cell.
    private static final class CallSiteLinkage {
        /**
         * Six cells, numbered 0 to 5 and matching the indices used by the lookup and decode
         * methods.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(6);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int index, Object value, LinkageError error) {
            // compareAndSet stores only into an empty cell. If threads race, the first entry wins,
            // and every caller gets that stored entry back rather than its own.
            cells.compareAndSet(index, null, new CallSiteLinkage(value, error));
            return cells.get(index);
        }

        Object get() {
            if (this.error != null) {
                // A cached failure is rethrown on every access, so a site that could not be linked
                // keeps failing the same way.
                throw this.error;
            }
            return this.value;
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object site = bootstrap.invokeWithArguments(args);
                // args[2] is the requested MethodType, because the arguments are lookup, name and
                // type. A result that is not a CallSite, or whose target type differs, is
                // rejected.
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (((CallSite) site).getTarget().type().equals(args[2])) {
                    return site;
                } else {
                    throw new WrongMethodTypeException();
                }
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                Object decoded = bootstrap.invokeWithArguments(args);
                return MethodHandles.identity((Class) args[2]).invoke(decoded);
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException e) {
            // A LinkageError cause is returned as is. Otherwise the reflective exception is mapped
            // to the matching error, with IncompatibleClassChangeError as the default, and its
            // cause is kept.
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
            out.initCause(e.getCause() == null ? e : e.getCause());
            return out;
        }

        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            // Casting to the type variable T lets a checked Throwable be thrown from a method that
            // declares none.
            throw (T) t;
        }
    }
}
