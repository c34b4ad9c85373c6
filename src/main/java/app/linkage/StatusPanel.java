/*
 * Draws a framed status panel with a title, the number of enabled colour filters from the
 * controller's entry list, and their keys joined and clipped to the panel width. Its display
 * strings come from linkStringN calls, each of which lazily builds a MutableCallSite through a
 * bootstrap handle kept in a CallLinkage slot. On a call site's first call, a member is resolved
 * from an encoded descriptor through decodeTable and resolveClass, resolveField or resolveMethod,
 * and a direct handle is swapped in for later calls. resolvedCache and stringCache are shared per
 * index: a slot moves from an encoded String to decoded descriptor text, then to a resolved Class,
 * Field or Method.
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
 * Panel that shows a title, the number of enabled filters and a clipped list of their keys.
 */
public class StatusPanel extends Actor
{
    /**
     * Title drawn on the left, set once by the instance initializer through linkString0.
     */
    private String text;
    /**
     * Taken from the controller singleton at construction; fitLabel and countEntries reread its
     * filters on every frame, so enabling or disabling a filter shows up on the next render.
     */
    EntryList entries = AppController2.instance.getInput();

    {
        // Runs after the entries initializer and before any constructor body; handler is declared
        // below with no initializer, so the value assigned here is not overwritten.
        setAction(new StatusPanelAction(this));
        text = linkString0(1869, 340733834563174L);
        // The same handler object goes into the HUD widget list and into this panel's field, which
        // render then refreshes on each frame.
        GameHud.getWidgets().add(handler = new ReflectiveLinkageRegistry(this));
    }
    private ReflectiveLinkageRegistry handler;

    public String getText() { return text; }

    /**
     * Package-private static accessor, so code in this package can reach the panel's registry
     * without an instance method.
     */
    static ReflectiveLinkageRegistry getHandler(StatusPanel panel)
    {
        return panel.handler;
    }

    /**
     * Updates layout first so that getX, getY, getWidth and getHeight reflect the current bounds
     * before anything is measured, then refreshes the handler and draws the frame, texts and icon
     * in back-to-front order.
     */
    @Override public void render()
    {
        updateLayout();
        handler.refresh();
        FontRenderer2 statusFr = getFont(0.9);
        FontRenderer2 bodyFr   = getFont(0.75);
        Color borderHot   = palette.background;
        // Hovered and active both give the highlight colour; only a panel that is neither uses the
        // foreground colour.
        Color label_color = this.isHovered() ? palette.highlight : this.isActive() ? palette.highlight : palette.foreground;
        Color bodyHot     = palette.muted;

        // Vertical centre minus 3, half the 6-pixel icon height, so the icon is centred; for y 100
        // and height 20 this gives 107.
        float logo_y = (float) (this.getY() + this.getHeight() / 2.0) - 3.0F;
        // Centres the title on the panel and lifts it 2.5 pixels; the body line sits 7.5 below.
        // For y 100, height 20 and a text height of 9: 100 + 10 − 4.5 − 2.5 = 103, and the body is
        // at 110.5.
        double font_y = this.getY() + this.getHeight() / 2.0 - statusFr.getHeight(text) / 2.0 - 2.5;
        double font_y2 =  font_y + 7.5;

        // Outer frame followed by the inner background
        RenderUtil.drawRoundedRectSimple(getX() + 5,
                                            getY() + 2.5,
                                            getWidth() - 10,
                                            getHeight() - 5,
                this.isActive() ? palette.getAccent() : getStyle().getBorderColor());

        // Inset by 0.5 and made 1 smaller in each dimension, so a half-pixel ring of the outer
        // colour stays visible; for width 120 the outer rectangle is 110 wide and this one 109. It
        // must be drawn second to cover the outer fill.
        RenderUtil.drawRoundedRectSimple(getX() + 5 + 0.5,
                                            getY() + 2.5 + 0.5,
                                            getWidth() - 10 - 1,
                                            getHeight() - 5 - 1,
                                            borderHot);

        // Title on the left
        statusFr.drawString(text, getX() + 15.0 + 8.0, font_y, label_color);
        // Number of enabled filters on the right
        statusFr.drawString("" + countEntries(), getX() + getWidth() - 10 - statusFr.getWidth(linkString1(1870, 340733834563174L)), font_y, label_color);

        // Keys of the enabled filters, clipped to the available width
        bodyFr.drawString(fitLabel(bodyFr, getWidth() - 35), getX() + 15.0 + 8.0, font_y2, bodyHot);

        // The 6 by 6 icon sits at x + 10.5, left of the title at x + 23, and is tinted with the
        // same colour as the label so it follows hover and active state.
        TextureRenderer.drawTextureScaled(label_color, (float) getX() + 10 + 0.5f, logo_y, linkString2(1871, 340733834563174L), 6, 6, false);
        // Drawn after the first texture at the same position and size, so this overlay lies on top
        // of it.
        TextureRenderer.drawTextureScaled(palette.overlay, (float) getX() + 10 + 0.5f, logo_y, linkString3(1872, 340733834563174L), 6, 6, false);
    }

    /**
     * Joins the keys of enabled filters in list order, adding each key only while the measured
     * line stays narrower than maxW; render passes the panel width minus 35.
     */
    private String fitLabel(FontRenderer2 fr, double maxW)
    {
        StringBuilder b = new StringBuilder();
        for (ColorFilter bk : entries.getFilters())
        {
            if (!bk.isEnabled()) continue;
            // The first enabled key is appended without any width check, so one long key can
            // exceed maxW on its own.
            if (b.toString().length() < 1)
            { b.append(bk.getKey()); }
            else
            {
                // Each later key is prefixed with a separator string, and the width test measures
                // the whole line as it would look with that candidate added.
                String candidate =  linkString4(1873, 340733834563174L) + bk.getKey();
                if (fr.getWidth(b + candidate) < maxW)
                    b.append(candidate);
                else
                {
                    b.append(linkString5(1874, 340733834563174L));
                    break;
                }
            }
        }
        // Fallback text when no filter is enabled, so the body line is never drawn empty.
        if (b.length() < 1) b.append(linkString6(1875, 340733834563174L));
        return b.toString();
    }

    /**
     * Counts the filters whose isEnabled is true, rereading the list on each call; zero when none
     * are enabled.
     */
    private int countEntries()
    {
        int i = 0;
        for (ColorFilter bk : entries.getFilters())
        {
            if (!bk.isEnabled()) continue;
            i++;
        }
        return i;
    }
    /**
     * Per-index resolution state, five slots addressed by the top bits of a key: a String means
     * not yet resolved, otherwise the slot holds the resolved Class, Field or Method.
     */
    private static final Object[] resolvedCache = new Object[5];
    /**
     * Decoded descriptor text per index; a non-null entry tells decodeTable the slot needs no
     * further decoding.
     */
    private static final String[] stringCache = new String[5];

    /**
     * Fills the tables when the class initializes, before any link call can read them.
     */
    static
    {
        initTables();
    }

    /**
     * Slot 1 is preloaded with the primitive int class and given descriptor text, so decodeTable
     * returns early for it and resolveClass returns the Class without calling forName. The other
     * slots hold Strings, which marks them unresolved.
     */
    private static void initTables()
    {
        Object[] os = resolvedCache;
        os[0] = "";
        os[1] = Integer.TYPE;
        stringCache[1] = "java/lang/Integer";
        os[2] = "";
        os[3] = "";
        os[4] = "";
    }

    /**
     * Returns the cached Field if the slot already holds one; otherwise it decodes the slot's
     * descriptor, searches for the field, and replaces the String in resolvedCache with the Field
     * found.
     */
    private static Field resolveField(final long key)
    {
        int index = decodeTable(key);
        Object cached = resolvedCache[index];
        if (cached instanceof String)
        {
            final String info = stringCache[index];
            int start = 0;
            // The descriptor has three parts split by backspace characters: the declaring class
            // key in base 36, the field name, and the field type key in base 36. For example, "1a"
            // in base 36 is 1 × 36 + 10 = 46.
            int end = info.indexOf('\b');
            Class<?> declaring = resolveClass(Long.parseLong(info.substring(start, end), 36));
            int nameStart = end + 1;
            end = info.indexOf('\b', nameStart);
            String name = info.substring(nameStart, end);
            Class<?> fieldType = resolveClass(Long
                    .parseLong(info.substring(end + 1), 36));
            // At each level it checks that class's declared fields, then its interfaces
            // depth-first, and only then moves to the superclass; the first exact match is cached.
            Class<?> search = declaring;
            while (true)
            {
                Field field = findDeclaredField(search, name, fieldType);
                if (field != null)
                {
                    resolvedCache[index] = field;
                    return field;
                }
                Class<?>[] ifaces = search.getInterfaces();
                if (ifaces != null)
                {
                    for (int i1 = 0; i1 < ifaces.length; i1++)
                    {
                        Field iface = findFieldInInterfaces(ifaces[i1], name, fieldType);
                        if (iface != null)
                        {
                            resolvedCache[index] = iface;
                            return iface;
                        }
                    }
                }
                // Reaching java.lang.Object without a match throws, and the message names the
                // declaring class, the field type and the name.
                if (search.getName().equals("java.lang.Object"))
                {
                    StringBuffer msg = new StringBuffer();
                    msg.append("NoSuchFieldException in ")
                            .append(declaring.getName())
                            .append(' ')
                            .append(fieldType.getName())
                            .append(' ')
                            .append(name);
                    throw new RuntimeException(msg.toString());
                }
                // When getSuperclass returns null, as it does for interfaces, the walk continues
                // from the class that resolveClass gives for a fixed key.
                search = search.getSuperclass();
                if (search == null)
                    search = resolveClass(280836817330289L);
            }
        }
        return (Field) cached;
    }

    /**
     * Depth-first search: the interface's own fields first, then each superinterface in the order
     * getInterfaces returns them.
     */
    private static Field findFieldInInterfaces(Class<?> iface, String name, Class<?> fieldType)
    {
        Field field = findDeclaredField(iface, name, fieldType);
        if (field != null)
            return field;
        Class<?>[] ifaces = iface.getInterfaces();
        if (ifaces != null)
        {
            for (int i1 = 0; i1 < ifaces.length; i1++)
            {
                Field nested = findFieldInInterfaces(ifaces[i1], name, fieldType);
                if (nested != null)
                    return nested;
            }
        }
        return null;
    }

    /**
     * Matches only fields declared directly on the class, and the type must be the identical Class
     * object; a subtype or supertype does not match.
     */
    private static Field findDeclaredField(Class<?> search, String name, Class<?> fieldType)
    {
        Field[] fields = search.getDeclaredFields();
        for (int i = 0; i < fields.length; i++)
        {
            Field candidate = fields[i];
            if (candidate.getName().equals(name)
                    && candidate.getType() == fieldType)
                return candidate;
        }
        return null;
    }

    /**
     * Resolves a class descriptor on first use with Class.forName and caches the Class; later
     * calls return the cached Class.
     */
    private static Class<?> resolveClass(final long key)
    {
        Class<?> resolved = null;
        int index = decodeTable(key);
        Object cached = resolvedCache[index];
        try
        {
            if (cached instanceof String)
            {
                resolved = Class.forName(stringCache[index]);
                resolvedCache[index] = resolved;
                return resolved;
            }
        }
        catch (Exception failure)
        {
            // The wrapped exception carries only the failure's toString text, not the failure as
            // its cause.
            throw new RuntimeException(failure.toString());
        }
        // The slot is expected to hold a Class by now, so callers must only pass keys whose slot
        // holds a class descriptor or a Class.
        resolved = (Class<?>) cached;
        return resolved;
    }

    // Decodes the descriptor stored at the key's index once and caches the result
    private static int decodeTable(long key)
    {
        // The slot index is the key's bits 46 and up, so keys must keep this in 0 to 4 for the
        // five-slot tables.
        int index = (int) (key >>> 46);
        // Returns early if the slot was already decoded or already resolved to a non-String
        // object, so each descriptor is decoded at most once.
        if (stringCache[index] != null)
            return index;
        Object cached = resolvedCache[index];
        if (!(cached instanceof String))
            return index;
        final String encoded = (String) cached;
        final int[] table = new int[6];
        int shift;
        // Bits 42 to 47 of the key, a value from 0 to 63, select the base subtracted from each
        // table entry below.
        switch ((int) (key >>> 42 & 63L))
        {
            case 0:
                shift = 38;
                break;
            case 1:
                shift = 18;
                break;
            case 2:
                shift = 4;
                break;
            case 3:
                shift = 0;
                break;
            case 4:
                shift = 7;
                break;
            case 5:
                shift = 51;
                break;
            case 6:
                shift = 28;
                break;
            case 7:
                shift = 34;
                break;
            case 8:
                shift = 9;
                break;
            case 9:
                shift = 6;
                break;
            case 10:
                shift = 19;
                break;
            case 11:
                shift = 3;
                break;
            case 12:
                shift = 35;
                break;
            case 13:
                shift = 55;
                break;
            case 14:
                shift = 5;
                break;
            case 15:
                shift = 37;
                break;
            case 16:
                shift = 40;
                break;
            case 17:
                shift = 58;
                break;
            case 18:
                shift = 13;
                break;
            case 19:
                shift = 29;
                break;
            case 20:
                shift = 22;
                break;
            case 21:
                shift = 27;
                break;
            case 22:
                shift = 43;
                break;
            case 23:
                shift = 48;
                break;
            case 24:
                shift = 46;
                break;
            case 25:
                shift = 42;
                break;
            case 26:
                shift = 23;
                break;
            case 27:
                shift = 45;
                break;
            case 28:
                shift = 61;
                break;
            case 29:
                shift = 49;
                break;
            case 30:
                shift = 26;
                break;
            case 31:
                shift = 41;
                break;
            case 32:
                shift = 60;
                break;
            case 33:
                shift = 44;
                break;
            case 34:
                shift = 20;
                break;
            case 35:
                shift = 31;
                break;
            case 36:
                shift = 33;
                break;
            case 37:
                shift = 39;
                break;
            case 38:
                shift = 47;
                break;
            case 39:
                shift = 63;
                break;
            case 40:
                shift = 36;
                break;
            case 41:
                shift = 24;
                break;
            case 42:
                shift = 2;
                break;
            case 43:
                shift = 50;
                break;
            case 44:
                shift = 14;
                break;
            case 45:
                shift = 30;
                break;
            case 46:
                shift = 53;
                break;
            case 47:
                shift = 1;
                break;
            case 48:
                shift = 25;
                break;
            case 49:
                shift = 17;
                break;
            case 50:
                shift = 62;
                break;
            case 51:
                shift = 16;
                break;
            case 52:
                shift = 10;
                break;
            case 53:
                shift = 56;
                break;
            case 54:
                shift = 8;
                break;
            case 55:
                shift = 57;
                break;
            case 56:
                shift = 15;
                break;
            case 57:
                shift = 21;
                break;
            case 58:
                shift = 11;
                break;
            case 59:
                shift = 32;
                break;
            case 60:
                shift = 54;
                break;
            case 61:
                shift = 12;
                break;
            case 62:
                shift = 59;
                break;
            default:
                shift = 52;
                break;
        }
        final int base = shift;
        // Takes six 7-bit groups of the key, from bits 35–41 down to bits 0–6, and subtracts the
        // base modulo 128. For example, a raw 5 with base 7 gives −2, stored as 126; a raw 40 with
        // base 3 gives 37.
        for (int i = 0; i < 6; i++)
        {
            int raw = (int) (key >>> 7 * (5 - i) & 127L);
            int value = raw - base;
            table[i] = value < 0 ? value + 128 : value;
        }
        char[] chars = encoded.toCharArray();
        // XORs each character with the table entries in turn, cycling every six characters, so
        // index 7 uses table[1]. A zero entry stops the loop and leaves the remaining characters
        // unchanged.
        for (int i = 0; i < chars.length; i++)
        {
            int delta = table[i % table.length];
            if (delta == 0)
            {
                break;
            }
            chars[i] = (char) (chars[i] ^ delta);
        }
        // Only the decoded text is stored here; resolvedCache still holds the String until a
        // resolver replaces it with the resolved object.
        stringCache[index] = new String(chars);
        return index;
    }

    /**
     * Uses CallLinkage slot 0. The first call builds a call site of type (int, long) → String
     * through bootstrapHandle0. A LinkageError is stored in the slot, so every later call rethrows
     * it instead of retrying, and anything the target throws passes through unwrapped.
     */
    private static String linkString0(int index, long key)
    {
        CallLinkage linkage = CallLinkage.cells.get(0);
        if (linkage == null)
            try
            {
                linkage = CallLinkage.keep(0,
                        CallLinkage.site(bootstrapHandle0(), MethodHandles.lookup(),
                                "", linkStringType()),
                        null);
            }
            catch (LinkageError error)
            {
                linkage = CallLinkage.keep(0, null, error);
            }
        try
        {
            // invokeExact needs the argument types and the String cast to match the call site type
            // exactly, which is why the int and long parameters and the cast are kept as they are.
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index,
                    key);
        }
        catch (Throwable thrown)
        {
            throw CallLinkage.pass(thrown);
        }
    }

    /**
     * Same linking as linkString0 but stored in slot 2; render uses its result only to measure the
     * width that places the count column.
     */
    private static String linkString1(int index, long key)
    {
        CallLinkage linkage = CallLinkage.cells.get(2);
        if (linkage == null)
            try
            {
                linkage = CallLinkage.keep(2,
                        CallLinkage.site(bootstrapHandle0(), MethodHandles.lookup(),
                                "", linkStringType()),
                        null);
            }
            catch (LinkageError error)
            {
                linkage = CallLinkage.keep(2, null, error);
            }
        try
        {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index,
                    key);
        }
        catch (Throwable thrown)
        {
            throw CallLinkage.pass(thrown);
        }
    }

    /**
     * Same linking pattern, stored in slot 3; it supplies the first icon texture drawn in render.
     */
    private static String linkString2(int index, long key)
    {
        CallLinkage linkage = CallLinkage.cells.get(3);
        if (linkage == null)
            try
            {
                linkage = CallLinkage.keep(3,
                        CallLinkage.site(bootstrapHandle0(), MethodHandles.lookup(),
                                "", linkStringType()),
                        null);
            }
            catch (LinkageError error)
            {
                linkage = CallLinkage.keep(3, null, error);
            }
        try
        {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index,
                    key);
        }
        catch (Throwable thrown)
        {
            throw CallLinkage.pass(thrown);
        }
    }

    /**
     * Same linking pattern, stored in slot 4; it supplies the overlay texture drawn over the icon.
     */
    private static String linkString3(int index, long key)
    {
        CallLinkage linkage = CallLinkage.cells.get(4);
        if (linkage == null)
            try
            {
                linkage = CallLinkage.keep(4,
                        CallLinkage.site(bootstrapHandle0(), MethodHandles.lookup(),
                                "", linkStringType()),
                        null);
            }
            catch (LinkageError error)
            {
                linkage = CallLinkage.keep(4, null, error);
            }
        try
        {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index,
                    key);
        }
        catch (Throwable thrown)
        {
            throw CallLinkage.pass(thrown);
        }
    }

    /**
     * Same linking pattern, stored in slot 6; it supplies the separator that fitLabel puts before
     * each key after the first.
     */
    private static String linkString4(int index, long key)
    {
        CallLinkage linkage = CallLinkage.cells.get(6);
        if (linkage == null)
            try
            {
                linkage = CallLinkage.keep(6,
                        CallLinkage.site(bootstrapHandle0(), MethodHandles.lookup(),
                                "", linkStringType()),
                        null);
            }
            catch (LinkageError error)
            {
                linkage = CallLinkage.keep(6, null, error);
            }
        try
        {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index,
                    key);
        }
        catch (Throwable thrown)
        {
            throw CallLinkage.pass(thrown);
        }
    }

    /**
     * Same linking pattern, stored in slot 7; it supplies the ending fitLabel appends once a key
     * no longer fits.
     */
    private static String linkString5(int index, long key)
    {
        CallLinkage linkage = CallLinkage.cells.get(7);
        if (linkage == null)
            try
            {
                linkage = CallLinkage.keep(7,
                        CallLinkage.site(bootstrapHandle0(), MethodHandles.lookup(),
                                "", linkStringType()),
                        null);
            }
            catch (LinkageError error)
            {
                linkage = CallLinkage.keep(7, null, error);
            }
        try
        {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index,
                    key);
        }
        catch (Throwable thrown)
        {
            throw CallLinkage.pass(thrown);
        }
    }

    /**
     * Same linking pattern, stored in slot 8; it supplies the text shown when no filter is
     * enabled.
     */
    private static String linkString6(int index, long key)
    {
        CallLinkage linkage = CallLinkage.cells.get(8);
        if (linkage == null)
            try
            {
                linkage = CallLinkage.keep(8,
                        CallLinkage.site(bootstrapHandle0(), MethodHandles.lookup(),
                                "", linkStringType()),
                        null);
            }
            catch (LinkageError error)
            {
                linkage = CallLinkage.keep(8, null, error);
            }
        try
        {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index,
                    key);
        }
        catch (Throwable thrown)
        {
            throw CallLinkage.pass(thrown);
        }
    }

    /**
     * Builds a mutable call site of the requested type. Its initial target collects all call
     * arguments into an Object[] and passes them, after the prefixed lookup, site, tail and type,
     * to the handle from bootstrapHandle1, so the first call does the linking.
     */
    private static CallSite makeCallSite(MethodHandles.Lookup lookup, String tail, MethodType type)
    {
        MutableCallSite site = new MutableCallSite(type);
        try {
            // explicitCastArguments adapts the collector's Object-typed shape back to the exact
            // call site type, which setTarget requires.
            site.setTarget(MethodHandles.explicitCastArguments(MethodHandles
                    .insertArguments(bootstrapHandle1().asCollector(Object[].class,
                            type.parameterCount()), 0, new Object[]{lookup, site, tail, type}), type));
            return site;
        } catch (Exception e) {
            throw new RuntimeException("" + " : "
                    + tail + " : " + type.toString(),
                    e);
        }
    }

    /**
     * The first character of tail selects the handle kind: four codes make instance or static
     * field getters and setters from resolveField, one makes a virtual and one a static method
     * handle from resolveMethod, and any other code gives findSpecial.
     */
    private static MethodHandle makeHandle(MethodHandles.Lookup lookup, MutableCallSite site, String tail, MethodType type, long key)
    {
        char kind = tail.charAt(0);
        Field field = null;
        Method method = null;
        try
        {
            MethodHandle handle;
            if (kind == 244 || kind == 122 || kind == 86 || kind == 238)
            {
                field = resolveField(key);
                Class<?> owner = field.getDeclaringClass();
                String name = field.getName();
                Class<?> fieldType = field.getType();
                if (kind == 244)
                    handle = lookup.findGetter(owner, name, fieldType);
                else if (kind == 122)
                    handle = lookup.findSetter(owner, name, fieldType);
                else if (kind == 86)
                    handle = lookup.findStaticGetter(owner, name, fieldType);
                else
                    handle = lookup.findStaticSetter(owner, name, fieldType);
            }
            else
            {
                method = resolveMethod(key);
                Class<?> owner = method.getDeclaringClass();
                String name = method.getName();
                MethodType methodType = MethodType.methodType(method
                        .getReturnType(), method.getParameterTypes());
                if (kind == 89)
                {
                    handle = lookup.findVirtual(owner, name, methodType);
                }
                else if (kind == 232)
                {
                    handle = lookup.findStatic(owner, name, methodType);
                }
                else
                {
                    handle = lookup.findSpecial(owner, name, methodType,
                            owner);
                }
            }
            // Inserts an ignored long parameter at the last position of the call site type, so the
            // resolved handle accepts the trailing key every call passes. For type (int, long) the
            // drop position is 1.
            handle = MethodHandles.dropArguments(handle, type
                    .parameterCount() - 1, new Class[]{Long.TYPE});
            return handle;
        }
        catch (Exception failure)
        {
            // The message gives the failure class, the field or method being linked if one was
            // resolved (otherwise " null "), and the failure text.
            StringBuilder msg = new StringBuilder();
            msg.append(failure.getClass().getName()).append(" : ").append(
                    field != null ? field.toString()
                            : method != null ? method.toString() : " null ")
                    .append(" : ").append(failure.toString());
            throw new RuntimeException(msg.toString());
        }
    }

    /**
     * The key is the last argument unboxed from Long. The site is retargeted before the first
     * invocation, so later calls go straight to the resolved handle; this first call is then
     * completed by spreading args into that handle.
     */
    private static Object linkAndInvoke(MethodHandles.Lookup lookup, MutableCallSite site, String tail, MethodType type, Object[] args)
    {
        try
        {
            MethodHandle handle = makeHandle(lookup, site, tail, type, ((Long) args[args.length - 1]).longValue());
            site.setTarget(MethodHandles.explicitCastArguments(handle, type));
            return (Object) handle.asSpreader(Object[].class, args.length).invoke(args);
        }
        catch (Throwable thrown)
        {
            throw rethrow(thrown);
        }
    }

    /**
     * Throws any Throwable, checked or not, without wrapping, because the cast to T is erased; the
     * RuntimeException return type only lets callers write throw rethrow(...).
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
    {
        throw (T) thrown;
    }

    /**
     * Caches a Method per slot like resolveField does. The descriptor holds the declaring class
     * key and the name, followed by class keys of which the last is the return type and the
     * earlier ones are parameter types.
     */
    private static Method resolveMethod(final long key)
    {
        int index = decodeTable(key);
        Object cached = resolvedCache[index];
        if (cached instanceof String)
        {
            final String info = stringCache[index];
            int start = 0;
            int end = info.indexOf('\b');
            Class<?> declaring = resolveClass(Long.parseLong(info.substring(start, end), 36));
            int nameStart = end + 1;
            end = info.indexOf('\b', nameStart);
            String name = info.substring(nameStart, end);
            // paramCount ends as the number of backspace separators found from the one that ends
            // the name onward.
            int paramCount = -1;
            int scan = end;
            do
            {
                paramCount++;
                scan++;
            }
            while ((scan = info.indexOf('\b', scan)) > -1);
            // params takes all keys but the last, and the last key read becomes resultType.
            final Class<?>[] params = new Class[paramCount - 1];
            Class<?> resultType = null;
            int cursor = end + 1;
            for (int i = 0; i < paramCount; i++)
            {
                int mark = info.indexOf('\b', cursor);
                Class<?> paramType = resolveClass(Long.parseLong(info.substring(
                        cursor, mark), 36));
                if (i < params.length)
                    params[i] = paramType;
                resultType = paramType;
                cursor = mark + 1;
            }
            // The superclass chain is searched for a declared method first; only if none matches
            // are interfaces tried.
            Class<?> search = declaring;
            while (true)
            {
                Method method = findDeclaredMethod(search, name, resultType, params.length, params);
                if (method != null)
                {
                    resolvedCache[index] = method;
                    return method;
                }
                if (search.getName().equals("java.lang.Object"))
                {
                    break;
                }
                search = search.getSuperclass();
                if (search == null)
                {
                    resolveClass(280836817330289L);
                    break;
                }
            }
            // Then, at each level from the declaring class up to Object, the interfaces of that
            // level are searched depth-first.
            Class<?> current = declaring;
            while (true)
            {
                Class<?>[] ifaces;
                if ((ifaces = current.getInterfaces()) != null)
                {
                    for (int i = 0; i < ifaces.length; i++)
                    {
                        Method iface = findMethodInInterfaces(ifaces[i], name, resultType, params.length, params);
                        if (iface != null)
                        {
                            resolvedCache[index] = iface;
                            return iface;
                        }
                    }
                }
                if (current.getName().equals("java.lang.Object"))
                {
                    break;
                }
                current = current.getSuperclass();
                if (current == null)
                    current = resolveClass(280836817330289L);
            }
            // When nothing matches, the message lists the declaring class, return type, name and
            // parameter types in order.
            StringBuffer msg = new StringBuffer();
            msg.append("NoSuchMethodException in ")
                    .append(declaring.getName())
                    .append(' ')
                    .append(resultType.getName())
                    .append(' ')
                    .append(name)
                    .append('(');
            for (int i = 0; i < params.length; i++)
            {
                msg.append(params[i].getName());
                if (i + 1 < params.length)
                    msg.append(", ");
            }
            msg.append(')');
            throw new RuntimeException(msg.toString());
        }
        return (Method) cached;
    }

    /**
     * Depth-first, like findFieldInInterfaces: the interface's own methods first, then each
     * superinterface in getInterfaces order.
     */
    private static Method findMethodInInterfaces(Class<?> iface, String name, Class<?> resultType, int paramCount, Class<?>[] params)
    {
        Method method = findDeclaredMethod(iface, name, resultType, paramCount,
                params);
        if (method != null)
            return method;
        Class<?>[] ifaces = iface.getInterfaces();
        if (ifaces != null)
        {
            for (int i1 = 0; i1 < ifaces.length; i1++)
            {
                Method nested = findMethodInInterfaces(
                        ifaces[i1], name, resultType, paramCount, params);
                if (nested != null)
                    return nested;
            }
        }
        return null;
    }

    /**
     * Requires the same name, the identical return type and identical parameter classes at each
     * position, with no boxing or subtype matching; it returns the first match in
     * getDeclaredMethods order.
     */
    private static Method findDeclaredMethod(Class<?> owner, String name, Class<?> resultType, int paramCount, Class<?>[] params)
    {
        Method[] methods = owner.getDeclaredMethods();
        for (int j = 0; j < methods.length; j++)
        {
            Method candidate = methods[j];
            if (candidate.getName().equals(name)
                    && candidate.getReturnType() == resultType)
            {
                final Class<?>[] actual = candidate.getParameterTypes();
                // The length check comes before the element loop so actual[i] is never read past
                // the end of a shorter array.
                if (actual.length != paramCount)
                {
                    continue;
                }
                int i = 0;
                while (true)
                {
                    if (i >= paramCount)
                        return candidate;
                    if (actual[i] != params[i])
                        break;
                    i++;
                }
            }
        }
        return null;
    }

    /**
     * (Lookup, String, MethodType) → CallSite, the same shape as makeCallSite and the argument
     * order CallLinkage.site passes.
     */
    private static MethodType bootstrapType0()
    {
        return MethodType.methodType(CallSite.class, new Class<?>[]{
                MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    /**
     * (Lookup, MutableCallSite, String, MethodType, Object[]) → Object, matching linkAndInvoke and
     * the prefix makeCallSite inserts.
     */
    private static MethodType bootstrapType1()
    {
        return MethodType.methodType(Object.class, new Class<?>[]{
                MethodHandles.Lookup.class, MutableCallSite.class, String.class,
                MethodType.class, Object[].class});
    }

    /**
     * (int, long) → String, matching every linkStringN signature so their invokeExact calls line
     * up.
     */
    private static MethodType linkStringType()
    {
        return MethodType.methodType(String.class, new Class<?>[]{
                Integer.TYPE, Long.TYPE});
    }

    /**
     * Looks up a static StatusPanel method with bootstrapType0 once and keeps it in slot 1;
     * reflective failures are turned into a LinkageError so that a failure is stored and rethrown
     * the same way as a success is returned.
     */
    private static MethodHandle bootstrapHandle0()
    {
        CallLinkage linkage = CallLinkage.cells.get(1);
        if (linkage == null)
            try
            {
                linkage = CallLinkage.keep(1,
                        MethodHandles.lookup().findStatic(StatusPanel.class,
                                "", bootstrapType0()),
                        null);
            }
            catch (ReflectiveOperationException failure)
            {
                linkage = CallLinkage.keep(1, null,
                        CallLinkage.failure(failure));
            }
            catch (LinkageError error)
            {
                linkage = CallLinkage.keep(1, null, error);
            }
        return (MethodHandle) linkage.get();
    }

    /**
     * Same as bootstrapHandle0 for the bootstrapType1 handle, kept in slot 5.
     */
    private static MethodHandle bootstrapHandle1()
    {
        CallLinkage linkage = CallLinkage.cells.get(5);
        if (linkage == null)
            try
            {
                linkage = CallLinkage.keep(5,
                        MethodHandles.lookup().findStatic(StatusPanel.class,
                                "", bootstrapType1()),
                        null);
            }
            catch (ReflectiveOperationException failure)
            {
                linkage = CallLinkage.keep(5, null,
                        CallLinkage.failure(failure));
            }
            catch (LinkageError error)
            {
                linkage = CallLinkage.keep(5, null, error);
            }
        return (MethodHandle) linkage.get();
    }

    /**
     * Immutable result of one linking attempt: either a value or the LinkageError to rethrow.
     */
    private static final class CallLinkage
    {
        /**
         * Nine slots: 0, 2, 3, 4, 6, 7 and 8 for linkString0 to linkString6, and 1 and 5 for the
         * two bootstrap handles.
         */
        static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray<CallLinkage>(
                9);

        final Object value;

        final LinkageError error;

        CallLinkage(Object value, LinkageError error)
        {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet keeps the first stored result, so when two threads link the same slot at
         * once, both return the same entry.
         */
        static CallLinkage keep(int index, Object value,
                                LinkageError error)
        {
            cells.compareAndSet(index, null, new CallLinkage(
                    value, error));
            return cells.get(index);
        }

        /**
         * Rethrows the stored error on every call, so a failed link never silently yields null.
         */
        Object get()
        {
            if (error != null)
                throw error;
            return value;
        }

        /**
         * Runs the bootstrap handle and checks that the result is a CallSite whose target type
         * equals args[2], the requested MethodType; errors pass through and other throwables
         * become BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args)
        {
            try
            {
                Object value = bootstrap.invokeWithArguments(args);
                if (!(value instanceof CallSite))
                    throw new ClassCastException();
                if (!((CallSite) value).getTarget().type().equals(
                        args[2]))
                    throw new WrongMethodTypeException();
                return value;
            }
            catch (Error error)
            {
                throw error;
            }
            catch (Throwable thrown)
            {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Requires a bootstrap with at least two parameters and Lookup first, then passes its
         * result through an identity handle for the class in args[2], which casts it to that
         * class.
         */
        static Object constant(MethodHandle bootstrap, Object... args)
        {
            try
            {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) args[2]).invoke(
                        bootstrap.invokeWithArguments(args));
            }
            catch (Error error)
            {
                throw error;
            }
            catch (Throwable thrown)
            {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Maps each reflective exception to the matching LinkageError, with
         * IncompatibleClassChangeError as the default, and reuses the cause directly when it is
         * already a LinkageError.
         */
        static LinkageError failure(ReflectiveOperationException failure)
        {
            if (failure.getCause() instanceof LinkageError)
                return (LinkageError) failure.getCause();
            LinkageError error = new IncompatibleClassChangeError(
                    failure.getMessage());
            if (failure instanceof IllegalAccessException)
                error = new IllegalAccessError(failure.getMessage());
            if (failure instanceof NoSuchMethodException)
                error = new NoSuchMethodError(failure.getMessage());
            if (failure instanceof NoSuchFieldException)
                error = new NoSuchFieldError(failure.getMessage());
            // The cause is set to the exception's own cause when one exists, otherwise to the
            // exception itself.
            error.initCause(failure.getCause() == null ? failure : failure.getCause());
            return error;
        }

        /**
         * Same unchecked rethrow as the outer rethrow, used by the linkString methods to pass the
         * target's throwables out unchanged.
         */
        @SuppressWarnings("unchecked")
		static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T
        {
            throw (T) thrown;
        }
    }
}
