/*
 * Draws a narrow panel with two clickable bars and a right-to-left row of labels, one for each
 * listed module that is currently enabled. The panel's text comes from the decodeText methods.
 * Each of these lazily builds a MutableCallSite through bootstrap and caches it in a
 * CallSiteLinker cell, then calls the site with an (int, long) pair. On its first call a site's
 * target runs invokeLinked. That resolves a Field or Method from a descriptor held in the shared
 * resolvedCache and encodedStrings tables, swaps in a direct handle for later calls, and then
 * invokes it. Descriptors are decoded in place by decodeStringIndex, and each slot changes from a
 * String to the resolved object once looked up.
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
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class Owner2 extends Component2 {

    /**
     * Built in a field initializer, so its label text is fetched before the constructor body runs.
     * The class's static initializer, including initTables, has already run by then.
     */
    private IconButton primaryBar = new IconButton(decodeText0(3432, 298414512100314L), 0.8);
    /**
     * Assigned in the constructor because SmoothBar takes this panel as an argument.
     */
    private IconButton secondaryBar;
    /**
     * Kept in insertion order; render draws the enabled entries in that order, from right to left.
     */
    private List<StatusEntry> entries = new ArrayList<>();

    /**
     * Wires both bars' click tasks and labels and adds them as children. It then registers five
     * status entries, each pairing a label, a module looked up by class and a draw size.
     */
    public Owner2() {
        super();
        this.withColor(Palette2.panelColor);

        secondaryBar = new SmoothBar(this, decodeText1(3433, 298414512100314L), 0.6);
        secondaryBar.setOnClick(new ToggleComponentTask(this));
        secondaryBar.setLabel(decodeText2(3434, 298414512100314L));

        primaryBar.setOnClick(new VendorListener(this));
        primaryBar.setLabel(decodeText3(3435, 298414512100314L));
        addChildren(primaryBar, secondaryBar);

        // getModule may return null here; render skips such entries instead of failing.
        entries.add(new StatusEntry(decodeText4(3436, 298414512100314L), AppController2.instance.getModules().getModule(LinkedComponent.class), 5));
        entries.add(new StatusEntry(decodeText5(3437, 298414512100314L), AppController2.instance.getModules().getModule(CachedLinkPanel.class), 6));
        entries.add(new StatusEntry(decodeText6(3438, 298414512100314L), AppController2.instance.getModules().getModule(ItemTracker.class), 6));
        entries.add(new StatusEntry(decodeText7(3439, 298414512100314L), AppController2.instance.getModules().getModule(CallSiteBootstrap2.class), 7));
        entries.add(new StatusEntry(decodeText8(3440, 298414512100314L), AppController2.instance.getModules().getModule(ReflectBridge5.class), 7));
    }

    @Override
    public void onAttach() {

    }

    /**
     * Resolves a descriptor of the form class-code, separator, field name, separator, type-code,
     * where the separator is character 8 and both codes are base-36 numbers passed to
     * resolveClass. Unlike method descriptors, the type code runs to the end of the string with no
     * trailing separator. The result replaces the descriptor in resolvedCache, so a second call
     * with the same code returns the cached Field directly.
     */
    private static Field resolveField(long code) {
        int slot = decodeStringIndex(code);
        Object o = resolvedCache[slot];
        if (o instanceof String) {
            String k = encodedStrings[slot];
            int sep1 = k.indexOf((byte) 8);

            Class<?> cls = resolveClass(Long.parseLong(k.substring(0, sep1), 36));

            int sep2 = k.indexOf((byte) 8, sep1 + 1);
            String fn = k.substring(sep1 + 1, sep2);

            Class<?> ft = resolveClass(Long.parseLong(k.substring(sep2 + 1), 36));

            Class<?> curClass = cls;
            Field f;
            // At each class, its own declared fields are checked first, then its interfaces
            // recursively, then the walk moves to the superclass. The name and the exact declared
            // type must both match.
            while (true) {
                /* try to get the field */
                f = findDeclaredField(curClass, fn, ft);
                if (f != null) break;

                /* recurse interfaces */
                Class<?>[] interfaces = curClass.getInterfaces();
                if (interfaces != null) {
                    f = null;
                    for (int i = 0; i < interfaces.length; i++) {
                        f = findFieldInHierarchy(interfaces[i], fn, ft);
                        if (f != null) break;
                    }

                    if (f != null) {
                        break;
                    }
                }

                // Reaching Object without a match ends the search with an unchecked exception
                // naming the start class, the type and the field name.
                if (curClass.getName().equals("java.lang.Object")) {
                    StringBuffer sb = new StringBuffer();
                    sb.append("NoSuchFieldException in ")
                            .append(cls.getName()).append(' ')
                            .append(ft.getName()).append(' ').append(fn);
                    throw new RuntimeException(sb.toString());
                }

                curClass = curClass.getSuperclass();
                // getSuperclass returns null for interfaces and primitives, so the walk continues
                // from the class resolved from a fixed code instead of stopping.
                if (curClass == null) {
                    curClass = resolveClass(250466688444998L);
                }
            }
            resolvedCache[slot] = f;
            return f;
        } else {
            return (Field) o;
        }
    }

    /**
     * Depth-first search through an interface and its superinterfaces; the first match in
     * declaration order wins, and null means not found at any depth.
     */
    private static Field findFieldInHierarchy(Class<?> cls, String n, Class<?> t) {
        Field f = findDeclaredField(cls, n, t);
        if (f != null) {
            return f;
        } else {
            /* recurse interfaces */
            Class<?>[] interfaces = cls.getInterfaces();
            if (interfaces != null) {
                for (int i = 0; i < interfaces.length; i++) {
                    f = findFieldInHierarchy(interfaces[i], n, t);
                    if (f != null) {
                        return f;
                    }
                }
            }
            return null;
        }
    }

    /**
     * Same depth-first interface search as findFieldInHierarchy, applied to methods; the matching
     * rules are those of findDeclaredMethod.
     */
    private static Method findMethodInHierarchy(Class<?> cls, String n, Class<?> rt, int np, Class<?>[] pt) {
        Method m = findDeclaredMethod(cls, n, rt, np, pt);
        if (m != null) {
            return m;
        } else {
            /* recurse interfaces */
            Class<?>[] interfaces = cls.getInterfaces();
            if (interfaces != null) {
                for (int i = 0; i < interfaces.length; i++) {
                    m = findMethodInHierarchy(interfaces[i], n, rt, np, pt);
                    if (m != null) {
                        return m;
                    }
                }
            }
            return null;
        }
    }

    /**
     * decodeStringIndex turns the slot's entry into a class name in encodedStrings, which
     * Class.forName loads and caches. Load failures become an unchecked exception carrying only
     * the original message text.
     */
    private static Class<?> resolveClass(long code) {
        Class<?> cls = null;
        int slot = decodeStringIndex(code);
        Object o = resolvedCache[slot];

        try {
            if (o instanceof String) {
                cls = Class.forName(encodedStrings[slot]);
                resolvedCache[slot] = cls;
                return cls;
            }
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }

        // The slot already holds a resolved Class, as slot 1 does from initTables, so no name
        // lookup happens.
        cls = (Class<?>) o;
        return cls;
    }

    /**
     * Fixed size of 20 by 110; render uses the actual width and height, not these values.
     */
    @Override
    public double getPreferredWidth() {
        return 20;
    }

    @Override
    public double getPreferredHeight() {
        return 110;
    }

    /**
     * getGear() is used as the left edge and getRpm() as the top throughout. The background is
     * drawn first so the bars and labels placed afterwards appear over it.
     */
    @Override
    public void render() {
        RenderUtil.drawSolidRect(getGear(), getRpm(), getWidth(), getHeight(), getColor());

        primaryBar.setX(getGear() + 5);
        primaryBar.setY(getRpm());
        primaryBar.setHeight(getHeight());
        // A null colour is chosen whenever the RegistryEntry module is disabled; otherwise the
        // colour follows the hover state.
        primaryBar.setColor(AppController2.instance.getModules().getModule(RegistryEntry.class).isEnabled() ? primaryBar.isHovered() ? Palette2.hoverColor : Palette2.idleColor : null);

        secondaryBar.setX(getGear() + getWidth() - 7.5 - 8);
        secondaryBar.setY(getRpm());
        secondaryBar.setHeight(getHeight());

        // Tracks whether any label was drawn, which decides the secondary bar's colour after the
        // loop.
        boolean hasEnabledEntry = false;
        double yOffset = getRpm() + getHeight() / 2.0;
        // Starts 25.5 left of the right edge and moves left per drawn entry. Example: enabled
        // entries of size 5 then 6 are drawn at x+w-25.5 and x+w-35.5; a disabled entry takes no
        // space.
        double xOffset = (float) (getGear() + getWidth() - 17.5 - 8);
        for (StatusEntry e : entries) {
            if (e.module == null || !e.module.isEnabled()) continue;

            RenderUtil.drawStringScaled(e.label, xOffset, yOffset, e.width, e.width, Palette2.accentColor);
            xOffset -= 5 + e.width;
            hasEnabledEntry = true;
        }
        // Uses the same null-when-idle rule as the primary bar, but keyed on whether any status
        // entry is enabled; hover raises the base colour's brightness by 10.
        secondaryBar.setColor(hasEnabledEntry ? secondaryBar.isHovered() ? ColorUtils.shiftBrightness(Palette2.baseColor(), 10) : Palette2.baseColor() : null);
    }

    @Override
    public void onDetach() {

    }

    /**
     * Decodes a descriptor made of class code, separator, method name, separator, then one or more
     * type codes, each followed by a separator; all type codes except the last are parameters.
     * Superclasses are searched before any interface, and the first Method found is cached in
     * resolvedCache.
     */
    private static Method resolveMethod(long code) {
        int slot = decodeStringIndex(code);
        Object o = resolvedCache[slot];
        Method m;
        if (o instanceof String) {
            String k = encodedStrings[slot];
            int sep1 = k.indexOf((byte) 8);

            Class<?> cls = resolveClass(Long.parseLong(k.substring(0, sep1), 36));

            int sep2 = k.indexOf((byte) 8, sep1 + 1);
            String mn = k.substring(sep1 + 1, sep2);

            // Counts the separators after the name, which is the number of type codes. Example:
            // three separators after the name give c = 3, so there are two parameter types and one
            // return type.
            int c = -1;
            int pos = sep2;
            do {
                c++;
                pos++;
            } while ((pos = k.indexOf((byte) 8, pos)) > -1);
            // A descriptor with no type after the name gives c = 0 and a negative array size, so
            // at least the return type must be present.
            Class<?>[] pt = new Class<?>[c - 1];

            /* the last listed type is the return type */
            Class<?> rt = null;
            int s = sep2 + 1;
            // Each token runs from s to the next separator, so every type code, including the
            // last, needs a trailing separator.
            for (int i = 0; i < c; i++) {
                int e = k.indexOf((byte) 8, s);
                Class<?> t = resolveClass(Long.parseLong(k.substring(s, e), 36));
                if (i < pt.length) {
                    pt[i] = t;
                } else {
                    rt = t;
                }
                s = e + 1;
            }

            Class<?> curClass = cls;

            // First pass: declared methods only, walking up the superclass chain from the named
            // class.
            do {
                /* try to get the method */
                m = findDeclaredMethod(curClass, mn, rt, pt.length, pt);
                if (m != null) {
                    resolvedCache[slot] = m;
                    return m;
                }
                // Object's own declared methods are checked before this exit, so methods declared
                // there can still be found.
                if (curClass.getName().equals("java.lang.Object")) break;
                curClass = curClass.getSuperclass();
                if (curClass == null) {
                    curClass = resolveClass(250466688444998L);
                    break;
                }
            } while (true);

            // Second pass restarts at the named class and searches each class's interfaces, so an
            // interface method is chosen only when no class in the chain declares a match.
            curClass = cls;

            while (true) {
                Class<?>[] interfaces = curClass.getInterfaces();
                if (interfaces != null) {
                    m = null;
                    for (int i = 0; i < interfaces.length; i++) {
                        m = findMethodInHierarchy(interfaces[i], mn, rt, pt.length, pt);
                        if (m != null) break;
                    }
                    if (m != null) {
                        resolvedCache[slot] = m;
                        return m;
                    }
                }

                if (curClass.getName().equals("java.lang.Object")) {
                    break;
                }

                curClass = curClass.getSuperclass();
                if (curClass == null) {
                    curClass = resolveClass(250466688444998L);
                }
            }

            // No match in either pass: the message lists the class, return type, name and
            // parameter types in descriptor order.
            StringBuffer sb = new StringBuffer();
            sb.append("NoSuchMethodException in ")
                    .append(cls.getName()).append(' ')
                    .append(rt.getName()).append(' ').append(mn)
                    .append('(');
            for (int i = 0; i < pt.length; i++) {
                Class<?> t = pt[i];
                sb.append(t.getName());
                if (i + 1 < pt.length) {
                    sb.append(", ");
                }
            }
            sb.append(')');

            throw new RuntimeException(sb.toString());
        } else {
            return (Method) o;
        }
    }

    /**
     * Builds the direct handle for one linked call site. Field kinds use the resolved Field's
     * declaring class, name and type. Method kinds rebuild a MethodType from the resolved Method.
     * Any failure becomes an unchecked exception naming the member that was resolved, if any.
     */
    private static MethodHandle resolveHandle(MethodHandles.Lookup l, MutableCallSite s, String n, MethodType t, long code) {
        /* the first character of the name selects the kind of handle */
        char type = n.charAt(0);
        Method m = null;
        Field f = null;
        MethodHandle h = null;

        try {
            // 0xDF gives an instance getter, 'M' an instance setter, 0xFE a static getter and 0xCC
            // a static setter; every other first character is treated as a method.
            if (type == 0xCC || type == 0xDF || type == 0xFE || type == 'M') {
                f = resolveField(code);
                Class<?> cls = f.getDeclaringClass();
                String fn = f.getName();
                Class<?> ft = f.getType();

                if (type == 0xDF) {
                    h = l.findGetter(cls, fn, ft);
                } else if (type == 'M') {
                    h = l.findSetter(cls, fn, ft);
                } else if (type == 0xFE) {
                    h = l.findStaticGetter(cls, fn, ft);
                } else {
                    h = l.findStaticSetter(cls, fn, ft);
                }
            } else {
                m = resolveMethod(code);
                Class<?> cls = m.getDeclaringClass();
                String mn = m.getName();
                MethodType mt = MethodType.methodType(m.getReturnType(), m.getParameterTypes());

                if (type == 'X') {
                    h = l.findVirtual(cls, mn, mt);
                } else if (type == 0xF2) {
                    h = l.findStatic(cls, mn, mt);
                } else {
                    // Any character other than 'X' or 0xF2 gives findSpecial with the declaring
                    // class as the special caller. This needs the lookup to have private access to
                    // that class.
                    h = l.findSpecial(cls, mn, mt, cls);
                }
            }

            // The call site's last parameter is the long code. Dropping it there lets the handle
            // take the site's full argument list while the member never sees the code.
            h = MethodHandles.dropArguments(h, t.parameterCount() - 1, long.class);
        } catch (Exception e) {
            StringBuilder sb = new StringBuilder();
            sb.append(e.getClass().getName()).append(" : ")
                    .append(f != null ? f.toString() : m != null ? m.toString() : " null ")
                    .append(" : ").append(e.toString());
            throw new RuntimeException(sb.toString());
        }
        return h;
    }

    /**
     * Runs on a site's first call. The trailing argument must be a boxed long, since it is unboxed
     * for the resolution code.
     */
    private static Object invokeLinked(MethodHandles.Lookup l, MutableCallSite s, String n, MethodType t, Object[] args) {
        try {
            MethodHandle mtarget = resolveHandle(l, s, n, t, (long) args[args.length-1]);
            // Relinks the site so later calls go straight to the member without resolving again.
            // explicitCastArguments adapts the handle's exact types to the site's type.
            s.setTarget(MethodHandles.explicitCastArguments(mtarget, t));
            // The current call still completes by spreading the collected arguments into the new
            // handle.
            return mtarget.asSpreader(Object[].class, args.length).invoke(args);
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    /**
     * Scans only the class's own declared methods, of any access. Return and parameter types must
     * be the identical Class objects, so boxing, widening and subtypes do not match. pt must hold
     * at least np entries.
     */
    private static Method findDeclaredMethod(Class<?> cls, String n, Class<?> rt, int np, Class<?>[] pt) {
        Method[] methods = cls.getDeclaredMethods();
        for (Method m : methods) {
            if (m.getName().equals(n) && m.getReturnType() == rt) {
                Class<?>[] mp = m.getParameterTypes();
                if (mp.length == np) {
                    boolean match = true;
                    for (int i = 0; i < np; i++) {
                        if (mp[i] != pt[i]) {
                            match = false;
                            break;
                        }
                    }
                    if (match) {
                        return m;
                    }
                }
            }
        }
        return null;
    }

    @Override
    public void handleEvent(Event2 event) {

    }

    /**
     * Maps a code to a table slot and makes sure encodedStrings holds that slot's decoded text. It
     * returns at once if the text is already present or if the cache entry is no longer a String.
     */
    private static int decodeStringIndex(long code) {
        // The slot is every bit from 46 upward. A code whose slot is 5 or more fails with an index
        // error, because both tables have five entries.
        int slot = (int)(code >>> 46);
        if (encodedStrings[slot] != null) {
            return slot;
        }
        Object o = resolvedCache[slot];
        if (!(o instanceof String)) {
            return slot;
        }
        String name = (String) o;

        int shift;
        // Bits 42 to 47 pick a shift between 0 and 63; the switch maps each selector value to a
        // distinct shift.
        switch ((int) ((code >>> 42) & 63)) {
            case 0:
                shift = 5;
                break;
            case 1:
                shift = 18;
                break;
            case 2:
                shift = 46;
                break;
            case 3:
                shift = 20;
                break;
            case 4:
                shift = 1;
                break;
            case 5:
                shift = 4;
                break;
            case 6:
                shift = 51;
                break;
            case 7:
                shift = 27;
                break;
            case 8:
                shift = 41;
                break;
            case 9:
                shift = 0;
                break;
            case 10:
                shift = 37;
                break;
            case 11:
                shift = 28;
                break;
            case 12:
                shift = 26;
                break;
            case 13:
                shift = 35;
                break;
            case 14:
                shift = 32;
                break;
            case 15:
                shift = 30;
                break;
            case 16:
                shift = 39;
                break;
            case 17:
                shift = 12;
                break;
            case 18:
                shift = 17;
                break;
            case 19:
                shift = 45;
                break;
            case 20:
                shift = 14;
                break;
            case 21:
                shift = 50;
                break;
            case 22:
                shift = 25;
                break;
            case 23:
                shift = 2;
                break;
            case 24:
                shift = 22;
                break;
            case 25:
                shift = 58;
                break;
            case 26:
                shift = 8;
                break;
            case 27:
                shift = 55;
                break;
            case 28:
                shift = 6;
                break;
            case 29:
                shift = 21;
                break;
            case 30:
                shift = 63;
                break;
            case 31:
                shift = 61;
                break;
            case 32:
                shift = 7;
                break;
            case 33:
                shift = 34;
                break;
            case 34:
                shift = 11;
                break;
            case 35:
                shift = 40;
                break;
            case 36:
                shift = 36;
                break;
            case 37:
                shift = 31;
                break;
            case 38:
                shift = 62;
                break;
            case 39:
                shift = 10;
                break;
            case 40:
                shift = 16;
                break;
            case 41:
                shift = 44;
                break;
            case 42:
                shift = 52;
                break;
            case 43:
                shift = 48;
                break;
            case 44:
                shift = 33;
                break;
            case 45:
                shift = 60;
                break;
            case 46:
                shift = 15;
                break;
            case 47:
                shift = 9;
                break;
            case 48:
                shift = 42;
                break;
            case 49:
                shift = 57;
                break;
            case 50:
                shift = 54;
                break;
            case 51:
                shift = 59;
                break;
            case 52:
                shift = 43;
                break;
            case 53:
                shift = 13;
                break;
            case 54:
                shift = 47;
                break;
            case 55:
                shift = 24;
                break;
            case 56:
                shift = 29;
                break;
            case 57:
                shift = 49;
                break;
            case 58:
                shift = 3;
                break;
            case 59:
                shift = 38;
                break;
            case 60:
                shift = 53;
                break;
            case 61:
                shift = 19;
                break;
            case 62:
                shift = 56;
                break;
            default:
                shift = 23;
                break;
        }

        /* six 7-bit key values taken from the low bits of the code */
        final int[] keys = new int[6];
        // Key 0 comes from bits 35 to 41 and key 5 from bits 0 to 6. The shift is subtracted and
        // negative results wrap by adding 128. Example: a 7-bit group of 10 with shift 1 gives key
        // 9, while a group of 0 with shift 1 gives 127.
        for (int i = 0; i < 6; i++) {
            int ck = (int) ((code >>> (7 * (5 - i))) & 127) - shift;
            keys[i] = ck < 0 ? 128 + ck : ck;
        }
        final char[] c = name.toCharArray();
        for (int i = 0; i < c.length; i++) {
            int k = keys[i % keys.length];
            // A zero key stops decoding at that position, leaving the rest of the text unchanged.
            // Otherwise keys repeat every six characters.
            if (k == 0) {
                break;
            }
            c[i] ^= k;
        }

        // The decoded text is stored in encodedStrings while resolvedCache keeps its String entry,
        // so the resolve methods still see the slot as unresolved.
        encodedStrings[slot] = new String(c);
        return slot;
    }

    /**
     * Fills both lookup tables before any resolution can run. A String entry in resolvedCache
     * marks a slot as not yet resolved.
     */
    private static void initTables() {
        resolvedCache[0] = "";
        // Slot 1 is pre-resolved: resolveClass returns int.class directly, and its name is already
        // in encodedStrings, so no decoding happens for it.
        resolvedCache[1] = int.class;
        encodedStrings[1] = "java/lang/Integer";
        resolvedCache[2] = "";
        resolvedCache[3] = "";
        resolvedCache[4] = "";
    }

    /**
     * Creates a site whose first target collects every call argument into an Object[]. With the
     * lookup, site, name and type bound in front, it calls the handle from invokeHandle, whose
     * type matches invokeLinked's parameters.
     */
    private static CallSite bootstrap(MethodHandles.Lookup l, String n, MethodType t) {
        MutableCallSite s = new MutableCallSite(t);
        try {
            MethodHandle invoker = invokeHandle().asCollector(Object[].class, t.parameterCount());
            MethodHandle handle = MethodHandles.insertArguments(invoker, 0, l, s, n, t);
            MethodHandle mhCast = MethodHandles.explicitCastArguments(handle, t);

            s.setTarget(mhCast);
            return s;
        } catch (Exception e) {
            throw new RuntimeException(new StringBuilder().append("").append(" : ").append(n).append(" : ").append(t.toString()).toString(), e);
        }
    }

    @Override
    public void onUpdate() {
    }

    /**
     * Throws any Throwable, checked or not, without declaring it. The RuntimeException return type
     * only lets callers write throw rethrow(e).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Returns the first declared field, of any access, whose name matches and whose type is the
     * identical Class; inherited fields are left to the callers' hierarchy walks.
     */
    private static Field findDeclaredField(Class<?> cls, String n, Class<?> t) {
        Field[] fields = cls.getDeclaredFields();
        for (Field f : fields) {
            if (f.getName().equals(n) && f.getType() == t) {
                return f;
            }
        }
        return null;
    }

    /**
     * Both tables are indexed by the slot from decodeStringIndex. They are declared before the
     * static block so they exist when initTables fills them.
     */
    private static final Object[] resolvedCache = new Object[5];
    private static final String[] encodedStrings = new String[5];

    static {
        initTables();
    }

    /* Call sites are linked lazily and kept in the CallSiteLinker cells. */
    private static String decodeText0(int id, long code) {
        CallSiteLinker linked = CallSiteLinker.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(0, CallSiteLinker.site(linkerHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                linked = CallSiteLinker.keep(0, null, e);
            }
        }
        try {
            // invokeExact requires the site's type to be exactly (int, long)String, which the
            // casts and argument types here provide. A LinkageError cached in the cell is rethrown
            // on every call.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, code);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    /**
     * Caches in cell 1 a static handle with linkerType's shape, which matches bootstrap's
     * parameters. A lookup failure is turned into a LinkageError and cached, so each later call
     * throws it again.
     */
    private static MethodHandle linkerHandle() {
        CallSiteLinker linked = CallSiteLinker.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(Owner2.class, "", linkerType()), null);
            } catch (ReflectiveOperationException e) {
                linked = CallSiteLinker.keep(1, null, CallSiteLinker.failure(e));
            } catch (LinkageError e) {
                linked = CallSiteLinker.keep(1, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Shape of a call-site bootstrap: lookup, name and requested type in, CallSite out.
     */
    private static MethodType linkerType() {
        return MethodType.methodType(CallSite.class, new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    /**
     * Shape shared by every decodeText site; CallSiteLinker.site rejects a built site whose target
     * has any other type.
     */
    private static MethodType stringSiteType() {
        return MethodType.methodType(String.class, new Class<?>[]{int.class, long.class});
    }

    /**
     * Same pattern as decodeText0, using cell 2; each decodeText method owns one cell, so each of
     * the nine has its own independently linked site.
     */
    private static String decodeText1(int id, long code) {
        CallSiteLinker linked = CallSiteLinker.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(2, CallSiteLinker.site(linkerHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                linked = CallSiteLinker.keep(2, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, code);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    private static String decodeText2(int id, long code) {
        CallSiteLinker linked = CallSiteLinker.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(3, CallSiteLinker.site(linkerHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                linked = CallSiteLinker.keep(3, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, code);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    private static String decodeText3(int id, long code) {
        CallSiteLinker linked = CallSiteLinker.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(4, CallSiteLinker.site(linkerHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                linked = CallSiteLinker.keep(4, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, code);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    private static String decodeText4(int id, long code) {
        CallSiteLinker linked = CallSiteLinker.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(5, CallSiteLinker.site(linkerHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                linked = CallSiteLinker.keep(5, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, code);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    private static String decodeText5(int id, long code) {
        CallSiteLinker linked = CallSiteLinker.cells.get(6);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(6, CallSiteLinker.site(linkerHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                linked = CallSiteLinker.keep(6, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, code);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    private static String decodeText6(int id, long code) {
        CallSiteLinker linked = CallSiteLinker.cells.get(7);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(7, CallSiteLinker.site(linkerHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                linked = CallSiteLinker.keep(7, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, code);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    private static String decodeText7(int id, long code) {
        CallSiteLinker linked = CallSiteLinker.cells.get(8);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(8, CallSiteLinker.site(linkerHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                linked = CallSiteLinker.keep(8, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, code);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    private static String decodeText8(int id, long code) {
        CallSiteLinker linked = CallSiteLinker.cells.get(9);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(9, CallSiteLinker.site(linkerHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                linked = CallSiteLinker.keep(9, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, code);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    /**
     * Caches in cell 10 the static handle that bootstrap puts behind each new site, typed by
     * invokerType; failures are cached the same way as in linkerHandle.
     */
    private static MethodHandle invokeHandle() {
        CallSiteLinker linked = CallSiteLinker.cells.get(10);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(10, MethodHandles.lookup().findStatic(Owner2.class, "", invokerType()), null);
            } catch (ReflectiveOperationException e) {
                linked = CallSiteLinker.keep(10, null, CallSiteLinker.failure(e));
            } catch (LinkageError e) {
                linked = CallSiteLinker.keep(10, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Matches invokeLinked's parameters, with all call arguments collected into the trailing
     * Object[].
     */
    private static MethodType invokerType() {
        return MethodType.methodType(Object.class, new Class<?>[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class});
    }

    /**
     * Single-assignment cells that hold either a linked value or the LinkageError raised while
     * linking it. Cells 0 and 2 to 9 are used by the decodeText methods, cell 1 by linkerHandle
     * and cell 10 by invokeHandle.
     */
    private static final class CallSiteLinker {
        static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<CallSiteLinker>(11);
        final Object value;
        final LinkageError error;

        CallSiteLinker(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinker keep(int key, Object value, LinkageError error) {
            // compareAndSet lets only the first result for a key be stored. Racing callers all get
            // that stored cell back, not necessarily the one they built.
            cells.compareAndSet(key, null, new CallSiteLinker(value, error));
            return cells.get(key);
        }

        /**
         * A failed link stays failed: the same error object is thrown on every call.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Runs a bootstrap handle with the given arguments, where args[2] is the requested
         * MethodType. Errors pass through unchanged; any other throwable, including the type
         * checks below, is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle strap, Object... args) {
            try {
                Object built = strap.invokeWithArguments(args);
                if (!(built instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // A site whose target type differs from the requested type would break exact
                // invocation later, so it is rejected here.
                if (!((CallSite) built).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return built;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Requires at least two parameters with a Lookup first, then passes the bootstrap's result
         * through an identity handle for the class in args[2], which casts it to that type.
         */
        static Object constant(MethodHandle strap, Object... args) {
            try {
                if (strap.type().parameterCount() < 2 || strap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(strap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Converts a reflective lookup exception into the matching LinkageError. An existing
         * LinkageError cause is returned as is. Otherwise the checks run in turn and the last
         * matching one decides the type, with IncompatibleClassChangeError as the default.
         */
        static LinkageError failure(ReflectiveOperationException error) {
            if (error.getCause() instanceof LinkageError) {
                return (LinkageError) error.getCause();
            }
            LinkageError linkageError = new IncompatibleClassChangeError(error.getMessage());
            if (error instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(error.getMessage());
            }
            if (error instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(error.getMessage());
            }
            if (error instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(error.getMessage());
            }
            // The cause is the original exception's own cause when present, else the exception
            // itself.
            linkageError.initCause(error.getCause() == null ? error : error.getCause());
            return linkageError;
        }

        /**
         * Same unchecked rethrow as the outer rethrow, kept on the nested class for the decodeText
         * methods.
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }

}
