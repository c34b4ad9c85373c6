/*
 * Draws a small slot widget and links its member lookups at run time. start renders either a text
 * badge sized to the model's display string, or an icon whose colour depends on the highlighted
 * flag, completion and the controller's running state. The rest of the class backs this drawing.
 * Encoded descriptors in linkedObjects are decoded into stringTable, then resolved to Class, Field
 * or Method objects by searching owner, interfaces and superclasses, and cached in place. Those
 * members become method handles behind MutableCallSite objects. The decodeText methods obtain
 * lazily bootstrapped call sites kept in the shared CallSiteCell array, where the first stored
 * value or error wins.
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

public class SlotWidget extends ClickableWidget {

    /**
     * Built in the constructor from this widget and the same id holder. Its running state sets the
     * width, tooltip and icon in start, and isActive reports it.
     */
    private final TaskRunner2 controller;
    /**
     * Supplies the display text and the completion flag that choose the colours and alpha in
     * start.
     */
    private IdListHolder model;
    /**
     * When true, the highlighted palette colours take precedence over both the completion colour
     * and the muted colour for text, background and icon.
     */
    private boolean highlighted;
    private Color tint = new Color(255, 255, 255, 100);

    /**
     * One slot per linked member. A slot starts as a String placeholder (slot 1 as int.class) and
     * is replaced by the resolved Class, Field or Method on first lookup, so later lookups return
     * the cached object.
     */
    private static final Object[] linkedObjects;
    /**
     * Parallel to linkedObjects. It holds the decoded descriptor text for each slot, or null until
     * decodeStringEntry fills it.
     */
    private static final String[] stringTable;

    static {
        // Both arrays must exist before initTables writes into them, so allocation comes first in
        // the initializer.
        linkedObjects = new Object[5];
        stringTable = new String[5];
        initTables();
    }

    public SlotWidget(IdListHolder ids) {
        this.model = ids;
        // The click handler receives this widget before controller is assigned, so the handler
        // must not read controller during construction.
        setClickHandler(new SlotClickHandler(this));
        this.controller = new SlotTask(this, ids, null);
    }

    /**
     * Descriptor layout is owner key in base 36, backspace, field name, backspace, type key in
     * base 36. For example, "a\bcount\bb" gives owner key 10, name "count" and type key 11. The
     * search checks each class's declared fields, then its interfaces recursively, then moves to
     * its superclass.
     */
    private static Field resolveField(final long siteKey) {
        int index = decodeStringEntry(siteKey);
        Object cached = linkedObjects[index];
        if (cached instanceof String) {
            String raw = stringTable[index];
            int a = raw.indexOf('\b');
            Class<?> owner = resolveClass(Long.parseLong(raw.substring(0, a), 36));
            int b = raw.indexOf('\b', a + 1);
            String name = raw.substring(a + 1, b);
            Class<?> fieldType = resolveClass(Long.parseLong(raw.substring(b + 1), 36));
            Class<?> current = owner;
            for (;;) {
                Field f = findDeclaredField(current, name, fieldType);
                if (f != null) {
                    linkedObjects[index] = f;
                    return f;
                }
                Class<?>[] ifaces = current.getInterfaces();
                if (ifaces != null) {
                    for (int i = 0; i < ifaces.length; i++) {
                        Field g = findFieldInHierarchy(ifaces[i], name, fieldType);
                        if (g != null) {
                            linkedObjects[index] = g;
                            return g;
                        }
                    }
                }
                // The walk ends once java.lang.Object has been searched. If getSuperclass returns
                // null (for example when the owner is an interface), the search continues from the
                // class resolved for a fixed key instead.
                if (current.getName().equals("java.lang.Object")) break;
                current = current.getSuperclass();
                if (current == null) current = resolveClass(235892036479457L);
            }
            StringBuffer sb = new StringBuffer();
            sb.append("NoSuchFieldException in ").append(owner.getName())
              .append(' ').append(fieldType.getName()).append(' ').append(name);
            throw new RuntimeException(sb.toString());
        }
        // The slot already holds a Field from an earlier call, so no decoding or search is
        // repeated.
        return (Field) cached;
    }

    @Override
    public void reset() {

    }

    @Override
    public double getThrottle() {
        // A fixed value that does not depend on the widget's state.
        return 10.0;
    }

    /**
     * Matches declared methods first, then recurses depth-first through superinterfaces only.
     * Callers walk superclasses themselves.
     */
    private static Method findMethodInHierarchy(Class<?> owner, String name, Class<?> ret, int count, Class<?>[] params) {
        Method m = findDeclaredMethod(owner, name, ret, count, params);
        if (m != null) return m;
        Class<?>[] ifaces = owner.getInterfaces();
        if (ifaces != null) {
            for (int i = 0; i < ifaces.length; i++) {
                m = findMethodInHierarchy(ifaces[i], name, ret, count, params);
                if (m != null) return m;
            }
        }
        return null;
    }

    /**
     * Decodes the slot's name and, while the slot still holds a String, loads it with
     * Class.forName and caches the Class. Any failure becomes a RuntimeException that carries only
     * the message text.
     */
    private static Class resolveClass(final long siteKey) {
        int index = decodeStringEntry(siteKey);
        Object cached = linkedObjects[index];
        Class resolved = null;
        try {
            if (cached instanceof String) {
                resolved = Class.forName(stringTable[index]);
                linkedObjects[index] = resolved;
                return resolved;
            }
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
        return (Class) cached;
    }

    /**
     * Same order as findMethodInHierarchy: declared fields, then superinterfaces depth-first, with
     * no superclass step.
     */
    private static Field findFieldInHierarchy(Class<?> owner, String name, Class<?> type) {
        Field f = findDeclaredField(owner, name, type);
        if (f != null) return f;
        Class<?>[] ifaces = owner.getInterfaces();
        if (ifaces != null) {
            for (int i = 0; i < ifaces.length; i++) {
                f = findFieldInHierarchy(ifaces[i], name, type);
                if (f != null) return f;
            }
        }
        return null;
    }

    @Override
    public double getSpeed() {
        return 10.0;
    }

    public TaskRunner2 getController() {
        return controller;
    }

    /**
     * Renders one frame. Colours and metrics are computed first. A running controller forces width
     * 10 and picks the tooltip. Hover or running draws an icon and returns early. Otherwise
     * non-empty text draws a sized badge, and empty or null text draws an icon.
     */
    @Override
    public void start() {
        String text = model.toDisplayString();

        FontRenderer2 fr = getFont(0.9);

        double fontH = fr.getStringHeight(text);
        double fontW = fr.getStringWidth(text);

        Color C = ColorUtils.getThemeColor();

        // Precedence is highlighted, then complete (theme colour), then muted.
        Color textColor = highlighted ? palette.highlightedText :
                model.isComplete() ? C :
                        palette.mutedColor;


        // Evaluates to 4. Icons are drawn at 1.5 times this size, which is 6 by 6.
        float iconSize = 8 / 2f;
        // When the width is not 10, the icon's horizontal span is the width minus 6. For example,
        // width 30 gives 24, so the icon sits at x + 12. At width 10 it falls back to iconSize,
        // giving x + 2.
        float configW = getWidth() != 10 ? (float) getWidth() - 6.0F : iconSize;

        if (controller.isRunning()) {
            // Setting the width before any drawing means the background below uses the narrowed
            // width in the same frame.
            setWidth(10);
            setTooltip(decodeText0(2376, 308117603826242L));
        } else setTooltip(decodeText1(2377, 308117603826242L));

        if (isHovered() || controller.isRunning()) {
            // Alpha 51 of 255 (20%) marks a complete model; 17 (about 7%) marks an incomplete one.
            Color bg = new Color(255, 255, 255, model.isComplete() ? 51 : 17);
            RenderUtil.drawRoundedRectSimple(getX(), getY(), getWidth(), getHeight(), bg);

            Color ic = model.isComplete() ? C : palette.inactiveIcon;
            // The decoded text passed here selects the icon, and which one is picked depends only
            // on whether the controller is running.
            TextureRenderer.drawTextureScaled(ic, (float) getX() + configW / 2, (float) getY() + iconSize / 2, controller.isRunning() ?
                            decodeText3(2378, 308117603826242L) :
                            decodeText4(2379, 308117603826242L),
                    iconSize * 1.5f, iconSize * 1.5f, false);
            // Returning here skips text rendering while hovered or running, so only the icon
            // shows.
            return;
        }

        if (text != null && text.length() >= 1) {
            Color bg = highlighted ? palette.highlightedBackground : new Color(255, 255, 255, model.isComplete() ? 51 : 17);


            // A single character gets the fixed width 10. Longer text gets its measured width plus
            // 5, so a 20-wide string yields a width of 25.
            if (text.length() == 1) {
                setWidth(10);
                RenderUtil.drawRoundedRectSimple(getX(), getY(), getWidth(), getHeight(), bg);
            } else {
                setWidth(fontW + 5);
                RenderUtil.drawRoundedRectSimple(getX(), getY(), getWidth(), getHeight(), bg);
            }

            // Centred horizontally at the midpoint. The vertical position is the middle minus half
            // the font height, so the text block is centred.
            fr.drawCenteredString(text, getX() +  getWidth() / 2, getY() +  getHeight() / 2 - fontH / 2, textColor);
        } else {
            // With null or empty text, the icon path runs, using the highlighted background when
            // highlighted.
            Color bg = new Color(255, 255, 255, model.isComplete() ? 51 : 17);
            RenderUtil.drawRoundedRectSimple(getX(), getY(), getWidth(), getHeight(), highlighted ? palette.highlightedBackground : bg);

            // Same precedence as the text colour, but with the highlighted icon colour.
            Color ic = highlighted ? palette.highlightedIcon :
                    model.isComplete() ? C : palette.mutedColor;

            TextureRenderer.drawTextureScaled(ic, (float) getX() + configW / 2, (float) getY() + iconSize / 2, decodeText2(2380, 308117603826242L), iconSize * 1.5f, iconSize * 1.5f, false);
        }

    }

    @Override
    public void stop() {

    }

    /**
     * Descriptor layout is owner key, backspace, name, backspace, then each type key in base 36
     * followed by a backspace. The last type is the return type. For example, "a\brun\bb\bc\b"
     * gives owner key 10, name "run", count 2, one parameter with key 11 and return key 12.
     */
    private static Method resolveMethod(final long siteKey) {
        int index = decodeStringEntry(siteKey);
        Object cached = linkedObjects[index];
        if (cached instanceof String) {
            final String raw = stringTable[index];
            int parts = raw.indexOf(8);
            final Class<?> owner = resolveClass(Long.parseLong(raw.substring(0, parts), 36));
            int i = parts + 1;
            int j = raw.indexOf(8, i);
            final String name = raw.substring(i, j);
            int count = 0;
            // The loop has an empty body; it only counts the backspaces after the name, which
            // equals the number of type keys.
            for (i = j; (i = raw.indexOf(8, i + 1)) > -1; ++count) {
            }
            // the last listed type is the return type, the others are the parameters
            final Class<?>[] params = new Class[count - 1];
            i = j + 1;
            Class<?> returnType = null;
            // Each key is resolved in order. Those within params.length fill the parameters, and
            // the one resolved last stays in returnType.
            for (int l = 0; l < count; ++l) {
                j = raw.indexOf(8, i);
                returnType = resolveClass(Long.parseLong(raw.substring(i, j), 36));
                if (l < params.length) {
                    params[l] = returnType;
                }

                i = j + 1;
            }

            Class<?> current = owner;
            Method found;
            // First pass: the owner's own declared methods and those of each superclass up to
            // java.lang.Object. Interfaces are left to the second pass, so a class method is
            // preferred over an interface method with the same signature.
            do {
                found = findDeclaredMethod(current, name, returnType, params.length, params);
                if (found != null) {
                    linkedObjects[index] = found;
                    return found;
                }

                if (current.getName().equals("java.lang.Object")) {
                    break;
                }

                current = current.getSuperclass();
                if (current == null) {
                    current = resolveClass(235892036479457L);
                    break;
                }
            } while (true);

            // Second pass: the superinterfaces of the owner and of each superclass, searched
            // recursively. The first match is cached.
            current = owner;
            while (true) {
                Class[] faces = current.getInterfaces();
                if (faces != null) {
                    for (int k = 0; k < faces.length; ++k) {
                        found = findMethodInHierarchy(faces[k], name, returnType, params.length, params);
                        if (found != null) {
                            linkedObjects[index] = found;
                            return found;
                        }
                    }
                }
                if (current.getName().equals("java.lang.Object")) {
                    break;
                }
                current = current.getSuperclass();
                if (current == null) {
                    current = resolveClass(235892036479457L);
                }
            }

            // The message lists owner, return type, name and comma-separated parameter types
            // before the exception is thrown.
            StringBuffer sb = new StringBuffer();
            sb.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(name).append('(');

            for (int k = 0; k < params.length; ++k) {
                sb.append(params[k].getName());
                if (k + 1 < params.length) {
                    sb.append(", ");
                }
            }

            sb.append(')');
            throw new RuntimeException(sb.toString());
        } else {
            return (Method) cached;
        }
    }

    /**
     * Requires an identical name and an identical type (==). A subtype or supertype does not
     * match.
     */
    private static Field findDeclaredField(Class<?> owner, String name, Class<?> type) {
        for (Field f : owner.getDeclaredFields()) {
            if (f.getName().equals(name) && f.getType() == type) return f;
        }
        return null;
    }

    /**
     * Accepts the first declared method whose name, return type, parameter count and each
     * parameter type are identical. getDeclaredMethods returns no guaranteed order.
     */
    private static Method findDeclaredMethod(Class<?> owner, String name, Class<?> ret, int count, Class<?>[] params) {
        for (Method m : owner.getDeclaredMethods()) {
            if (!m.getName().equals(name) || m.getReturnType() != ret) continue;
            Class<?>[] mp = m.getParameterTypes();
            if (mp.length != count) continue;
            int p = 0;
            for (; p < count; p++) {
                if (mp[p] != params[p]) break;
            }
            if (p == count) return m;
        }
        return null;
    }

    /**
     * Handles the first call through a site. The trailing argument must be the boxed long key.
     * Once the handle is resolved, the site is relinked, so later calls skip this method, and this
     * first call is completed by spreading args.
     */
    private static Object bootstrapInvoke(MethodHandles.Lookup lookup, MutableCallSite cs, final String datas, MethodType mt, Object[] args) {
        try {
            MethodHandle mh = resolveHandle(lookup, cs, datas, mt, (Long) args[args.length - 1]);
            cs.setTarget(MethodHandles.explicitCastArguments(mh, mt));
            return (Object) mh.asSpreader(Object[].class, args.length).invoke(args);
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    private static MethodHandle resolveHandle(MethodHandles.Lookup root, MutableCallSite csTemp, final String datas, MethodType mt, long siteKey) {
        // The first character picks the member kind. Codes 240, 193, 225 and 'l' mean a getter,
        // setter, static getter or static setter field handle. Any other code means a method: 70
        // is virtual, 66 is static, and anything else is special with the declaring class as
        // caller.
        char type = datas.charAt(0);
        Object found = null;
        Field fd = null;
        Method md = null;

        try {
            MethodHandle mh;
            if (type != 240 && type != 193 && type != 225 && type != 'l') {
                md = resolveMethod(siteKey);
                Class<?> clazz = md.getDeclaringClass();
                String name = md.getName();
                MethodType ft = MethodType.methodType(md.getReturnType(), md.getParameterTypes());
                if (type == 70) {
                    mh = root.findVirtual(clazz, name, ft);
                } else if (type == 66) {
                    mh = root.findStatic(clazz, name, ft);
                } else {
                    mh = root.findSpecial(clazz, name, ft, clazz);
                }
            } else {
                fd = resolveField(siteKey);
                Class<?> clazz = fd.getDeclaringClass();
                String name = fd.getName();
                Class<?> ft = fd.getType();
                if (type == 240) {
                    mh = root.findGetter(clazz, name, ft);
                } else if (type == 193) {
                    mh = root.findSetter(clazz, name, ft);
                } else if (type == 225) {
                    mh = root.findStaticGetter(clazz, name, ft);
                } else {
                    mh = root.findStaticSetter(clazz, name, ft);
                }
            }

            // Appends an ignored long parameter so the handle matches the site type, whose last
            // parameter is the key. For example, (Object,int)String becomes
            // (Object,int,long)String.
            return MethodHandles.dropArguments(mh, mt.parameterCount() - 1, Long.TYPE);
        } catch (Exception e) {
            // The rethrown message joins the exception class, the resolved member (or " null ")
            // and the exception text. The original exception is not chained as a cause.
            StringBuilder sb = new StringBuilder();
            sb.append(e.getClass().getName())
                    .append(" : ")
                    .append(fd != null ? fd.toString() : (md != null ? md.toString() : " null "))
                    .append(" : ").append(e.toString());
            throw new RuntimeException(sb.toString());
        }
    }

    // Decodes the XOR-masked table entry selected by the key and caches it in stringTable
    private static int decodeStringEntry(long descriptor) {
        // The top 18 bits select the slot.
        int slot = (int) (descriptor >>> 46);
        // A decoded entry is reused as is.
        if (stringTable[slot] != null) {
            return slot;
        }
        Object encoded = linkedObjects[slot];
        // The slot already holds a resolved object, so there is nothing to decode.
        if (!(encoded instanceof String)) {
            return slot;
        }
        // Bits 42 to 47 select one of 64 shifts. Selector 63 falls to the default of 12.
        int selector = (int) (descriptor >>> 42 & 63);
        int shift;
        switch (selector) {
            case 0:
                shift = 31;
                break;
            case 1:
                shift = 33;
                break;
            case 2:
                shift = 47;
                break;
            case 3:
                shift = 24;
                break;
            case 4:
                shift = 4;
                break;
            case 5:
                shift = 50;
                break;
            case 6:
                shift = 59;
                break;
            case 7:
                shift = 61;
                break;
            case 8:
                shift = 43;
                break;
            case 9:
                shift = 0;
                break;
            case 10:
                shift = 42;
                break;
            case 11:
                shift = 53;
                break;
            case 12:
                shift = 19;
                break;
            case 13:
                shift = 14;
                break;
            case 14:
                shift = 49;
                break;
            case 15:
                shift = 1;
                break;
            case 16:
                shift = 55;
                break;
            case 17:
                shift = 60;
                break;
            case 18:
                shift = 39;
                break;
            case 19:
                shift = 37;
                break;
            case 20:
                shift = 58;
                break;
            case 21:
                shift = 51;
                break;
            case 22:
                shift = 23;
                break;
            case 23:
                shift = 13;
                break;
            case 24:
                shift = 46;
                break;
            case 25:
                shift = 22;
                break;
            case 26:
                shift = 28;
                break;
            case 27:
                shift = 6;
                break;
            case 28:
                shift = 48;
                break;
            case 29:
                shift = 9;
                break;
            case 30:
                shift = 21;
                break;
            case 31:
                shift = 54;
                break;
            case 32:
                shift = 5;
                break;
            case 33:
                shift = 41;
                break;
            case 34:
                shift = 57;
                break;
            case 35:
                shift = 29;
                break;
            case 36:
                shift = 16;
                break;
            case 37:
                shift = 56;
                break;
            case 38:
                shift = 62;
                break;
            case 39:
                shift = 34;
                break;
            case 40:
                shift = 18;
                break;
            case 41:
                shift = 7;
                break;
            case 42:
                shift = 25;
                break;
            case 43:
                shift = 52;
                break;
            case 44:
                shift = 44;
                break;
            case 45:
                shift = 11;
                break;
            case 46:
                shift = 3;
                break;
            case 47:
                shift = 2;
                break;
            case 48:
                shift = 36;
                break;
            case 49:
                shift = 40;
                break;
            case 50:
                shift = 27;
                break;
            case 51:
                shift = 8;
                break;
            case 52:
                shift = 38;
                break;
            case 53:
                shift = 30;
                break;
            case 54:
                shift = 10;
                break;
            case 55:
                shift = 35;
                break;
            case 56:
                shift = 32;
                break;
            case 57:
                shift = 26;
                break;
            case 58:
                shift = 17;
                break;
            case 59:
                shift = 63;
                break;
            case 60:
                shift = 15;
                break;
            case 61:
                shift = 20;
                break;
            case 62:
                shift = 45;
                break;
            default:
                shift = 12;
        }

        int offset = shift;
        int keyLength = 6;
        int[] keys = new int[keyLength];

        int adjusted;
        // Six 7-bit groups are taken from bits 35 down to 0, most significant first. Each is
        // reduced by the shift and wrapped into 0 to 127. For example, group 5 with shift 31 gives
        // -26, which wraps to 102.
        for (int k = 0; k < keyLength; ++k) {
            int value = (int) (descriptor >>> 7 * (5 - k) & 127) - offset;
            adjusted = value < 0 ? value + 128 : value;
            keys[k] = adjusted;
        }

        char[] chars = ((String) encoded).toCharArray();
        // Characters are XORed with the six keys in rotation. A zero key stops the loop, leaving
        // the remaining characters unchanged.
        for (int pos = 0; pos < chars.length; ++pos) {
            int key = keys[pos % keys.length];
            if (key == 0) {
                break;
            }
            adjusted = chars[pos];
            chars[pos] = (char) (adjusted ^ key);
        }
        stringTable[slot] = new String(chars);
        return slot;
    }

    /**
     * The site's initial target is the invokeHandle method with lookup, site, name and type bound
     * in front. All call arguments are collected into an Object[], so the first call runs the
     * linking code, which can then retarget the site.
     */
    private static CallSite makeCallSite(MethodHandles.Lookup lookup, String name, MethodType type) {
        MutableCallSite site = new MutableCallSite(type);
        try {
            MethodHandle handle = invokeHandle()
                    .asCollector(Object[].class, type.parameterCount());
            handle = MethodHandles.insertArguments(handle, 0, new Object[]{lookup, site, name, type});
            site.setTarget(MethodHandles.explicitCastArguments(handle, type));
            return site;
        } catch (Exception e) {
            // The message gives the site name and type, and the cause is kept.
            throw new RuntimeException("" + " : " + name + " : " + type.toString(), e);
        }
    }

    /**
     * Static package-level access to a widget's controller, avoiding the instance getter.
     */
    static TaskRunner2 controllerOf(SlotWidget s) {
        return s.controller;
    }

    public boolean isActive() {
        return controller.isRunning();
    }

    /**
     * Slot 1 is pre-resolved to int.class with its text already set, so decodeStringEntry returns
     * early and resolveClass returns it directly. The other four slots stay String placeholders
     * until they are resolved.
     */
    private static void initTables() {
        Object[] entries = linkedObjects;
        entries[0] = "";
        entries[1] = int.class;
        stringTable[1] = "java/lang/Integer";
        entries[2] = "";
        entries[3] = "";
        entries[4] = "";
    }

    @Override
    public void pause() {

    }

    public void setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
    }

    public boolean isHighlighted() {
        return highlighted;
    }

    /**
     * The unchecked generic cast lets a checked throwable escape without being declared. The
     * RuntimeException return type lets callers write throw rethrow(x).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable x) throws T {
        throw (T) x;
    }

    /**
     * Uses cell 0. On first use it bootstraps an (int,long)String site and stores it, or stores
     * the LinkageError so every later call rethrows the same error. invokeExact needs the exact
     * int and long arguments and the String cast.
     */
    private static String decodeText0(final int index, final long k) {
        CallSiteCell cell = CallSiteCell.cells.get(0);
        if (cell == null) {
            try {
                final MethodHandles.Lookup lk = MethodHandles.lookup();
                final MethodType mt = stringSiteType();
                cell = CallSiteCell.keep(0, CallSiteCell.bootstrapSite(bootstrapHandle(), lk, "", mt), null);
            } catch (LinkageError le) {
                cell = CallSiteCell.keep(0, null, le);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, k);
        } catch (Throwable t) {
            throw CallSiteCell.passThrough(t);
        }
    }

    /**
     * Uses cell 1. It looks up a static method of this class with bootstrapType. Reflective
     * failures are turned into a LinkageError by failure and cached, so the lookup is never
     * retried.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteCell cell = CallSiteCell.cells.get(1);
        if (cell == null) {
            try {
                final MethodHandle lookup = MethodHandles.lookup()
                        .findStatic(SlotWidget.class, "", bootstrapType());
                cell = CallSiteCell.keep(1, lookup, null);
            } catch (ReflectiveOperationException e) {
                cell = CallSiteCell.keep(1, null, CallSiteCell.failure(e));
            } catch (LinkageError le) {
                cell = CallSiteCell.keep(1, null, le);
            }
        }
        return (MethodHandle) cell.get();
    }

    /**
     * The type is (Lookup, String, MethodType) returning CallSite, which is the shape
     * bootstrapSite checks the result against.
     */
    private static MethodType bootstrapType() {
        final Class<?>[] p = new Class<?>[]{
                MethodHandles.Lookup.class, String.class, MethodType.class
        };
        return MethodType.methodType(CallSite.class, p);
    }

    /**
     * The type is (int, long) returning String, which every decodeText site must match exactly.
     */
    private static MethodType stringSiteType() {
        final Class<?>[] p = new Class<?>[]{int.class, long.class};
        return MethodType.methodType(String.class, p);
    }

    /**
     * Same as decodeText0 but with cell 2, so this caller has its own site.
     */
    private static String decodeText1(final int index, final long k) {
        CallSiteCell cell = CallSiteCell.cells.get(2);
        if (cell == null) {
            try {
                final MethodHandles.Lookup lk = MethodHandles.lookup();
                final MethodType mt = stringSiteType();
                cell = CallSiteCell.keep(2, CallSiteCell.bootstrapSite(bootstrapHandle(), lk, "", mt), null);
            } catch (LinkageError le) {
                cell = CallSiteCell.keep(2, null, le);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, k);
        } catch (Throwable t) {
            throw CallSiteCell.passThrough(t);
        }
    }

    /**
     * Same as decodeText0, using cell 3.
     */
    private static String decodeText2(final int index, final long k) {
        CallSiteCell cell = CallSiteCell.cells.get(3);
        if (cell == null) {
            try {
                final MethodHandles.Lookup lk = MethodHandles.lookup();
                final MethodType mt = stringSiteType();
                cell = CallSiteCell.keep(3, CallSiteCell.bootstrapSite(bootstrapHandle(), lk, "", mt), null);
            } catch (LinkageError le) {
                cell = CallSiteCell.keep(3, null, le);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, k);
        } catch (Throwable t) {
            throw CallSiteCell.passThrough(t);
        }
    }

    /**
     * Same as decodeText0, using cell 4.
     */
    private static String decodeText3(final int index, final long k) {
        CallSiteCell cell = CallSiteCell.cells.get(4);
        if (cell == null) {
            try {
                final MethodHandles.Lookup lk = MethodHandles.lookup();
                final MethodType mt = stringSiteType();
                cell = CallSiteCell.keep(4, CallSiteCell.bootstrapSite(bootstrapHandle(), lk, "", mt), null);
            } catch (LinkageError le) {
                cell = CallSiteCell.keep(4, null, le);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, k);
        } catch (Throwable t) {
            throw CallSiteCell.passThrough(t);
        }
    }

    /**
     * Same as decodeText0, using cell 5.
     */
    private static String decodeText4(final int index, final long k) {
        CallSiteCell cell = CallSiteCell.cells.get(5);
        if (cell == null) {
            try {
                final MethodHandles.Lookup lk = MethodHandles.lookup();
                final MethodType mt = stringSiteType();
                cell = CallSiteCell.keep(5, CallSiteCell.bootstrapSite(bootstrapHandle(), lk, "", mt), null);
            } catch (LinkageError le) {
                cell = CallSiteCell.keep(5, null, le);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, k);
        } catch (Throwable t) {
            throw CallSiteCell.passThrough(t);
        }
    }

    /**
     * Uses cell 6. It looks up a static method of type invokeType, which makeCallSite binds as the
     * first target of each site.
     */
    private static MethodHandle invokeHandle() {
        CallSiteCell cell = CallSiteCell.cells.get(6);
        if (cell == null) {
            try {
                final MethodHandle lookup = MethodHandles.lookup()
                        .findStatic(SlotWidget.class, "", invokeType());
                cell = CallSiteCell.keep(6, lookup, null);
            } catch (ReflectiveOperationException e) {
                cell = CallSiteCell.keep(6, null, CallSiteCell.failure(e));
            } catch (LinkageError le) {
                cell = CallSiteCell.keep(6, null, le);
            }
        }
        return (MethodHandle) cell.get();
    }

    /**
     * The type is (Lookup, MutableCallSite, String, MethodType, Object[]) returning Object, which
     * matches bootstrapInvoke's parameter list.
     */
    private static MethodType invokeType() {
        final Class<?>[] p = new Class<?>[]{
                MethodHandles.Lookup.class, MutableCallSite.class, String.class,
                MethodType.class, Object[].class
        };
        return MethodType.methodType(Object.class, p);
    }

    /**
     * Holds either a value or a LinkageError for one of seven slots. Slot 0 and slots 2 to 5 hold
     * call sites, slot 1 the bootstrap handle and slot 6 the invoke handle.
     */
    private static final class CallSiteCell {
        static final AtomicReferenceArray<CallSiteCell> cells = new AtomicReferenceArray<>(7);
        final Object value;
        final LinkageError error;

        CallSiteCell(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteCell keep(final int cell, final Object value, final LinkageError error) {
            // compareAndSet lets only the first writer store a cell. Reading the slot back makes
            // every racing thread use that same cell.
            cells.compareAndSet(cell, null, new CallSiteCell(value, error));
            return cells.get(cell);
        }

        /**
         * Rethrows a stored error on every access, so a failed link fails each time.
         */
        Object get() {
            if (error != null) throw error;
            return value;
        }

        /**
         * Calls bootstrap with (lookup, name, type). The result must be a CallSite whose target
         * type equals args[2]. Errors pass through unchanged, and other throwables become
         * BootstrapMethodError.
         */
        static Object bootstrapSite(final MethodHandle bootstrap, final Object... args) {
            try {
                final Object r = bootstrap.invokeWithArguments(args);
                if (!(r instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) r).getTarget().type().equals(args[2]))
                    throw new WrongMethodTypeException();
                return r;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Requires at least two parameters with Lookup first. args[2] must be a Class, and the
         * bootstrap result is passed through an identity handle of that type.
         */
        static Object constant(final MethodHandle bootstrap, final Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 ||
                        bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                final Class<?> tgt = (Class<?>) args[2];
                final MethodHandle id = MethodHandles.identity(tgt);
                return id.invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * A LinkageError cause is returned directly. Otherwise the exception maps to the matching
         * error type, defaulting to IncompatibleClassChangeError, with the cause preserved.
         */
        static LinkageError failure(final ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError le = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) le = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException) le = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException) le = new NoSuchFieldError(e.getMessage());
            le.initCause(e.getCause() == null ? e : e.getCause());
            return le;
        }

        /**
         * Rethrows any throwable unchecked, in the same way as rethrow.
         */
        static <T extends Throwable> RuntimeException passThrough(final Throwable t) throws T {
            throw (T) t;
        }
    }
}
