/*
 * Holds the settings for stroking a glyph outline: width, color, line join and an optional
 * explicit Stroke. render draws the outline with them, and getItems/setItems expose them as
 * editable entries. The strings passed to the option factories, the keys compared in setItems and
 * the result of toString are not literals: each textN helper links a call site once through
 * CallSiteLink and returns the string that site produces. Below that, a static bridge resolves
 * classes, fields and methods from packed long references. decodeCacheIndex maps a reference to a
 * slot of resolvedCache/nameCache, resolveClass/resolveField/resolveMethod replace the slot's
 * String with the reflected member, and bootstrap/dispatch/resolveHandle bind a MutableCallSite to
 * a MethodHandle for that member on its first call. The caches and the CallSiteLink cells are
 * static, so they are shared by all instances and filled lazily.
 */
package app.linkage;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.image.BufferedImage;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Implements ListHolder, so an editor can read and write the settings as a list of Session entries
 * and ask the style to render a glyph with them.
 */
public class LineStyle implements ListHolder {

    /**
     * Float stroke width, default 2. getItems offers it as a float option bounded from 0.1 to 999,
     * and setItems writes it back by unboxing a Float.
     */
    private float width = 2;
    private Color color = Color.black;

    /**
     * Join style passed to BasicStroke. It is kept as an int, and setItems parses it back from the
     * string option.
     */
    private int join = BasicStroke.JOIN_BEVEL;

    /**
     * Optional explicit stroke. While it is null, getStroke builds one from width and join; once
     * set, render uses it and ignores width and join.
     */
    private Stroke stroke;

    public LineStyle() {
    }

    /**
     * The int width is widened to float. The color is stored as given, without a null check.
     */
    public LineStyle(int width, Color color) {
        this.width = width;
        this.color = color;
    }

    @Override
    public String toString() {return text0(72, 347697781428449L);
    }

    public Color getColor() {
        return color;
    }

    /**
     * Takes an int, so fractional widths can only arrive through setItems or the float default.
     */
    public void setWidth(int width) {
        this.width = width;
    }

    public void setJoin(int join) {
        this.join = join;
    }

    public int getJoin() {
        return join;
    }

    /**
     * While no explicit stroke is set, this builds a fresh BasicStroke on every call, so changes
     * to width or join show up at once. Caps are always square.
     */
    public Stroke getStroke() {
        if (stroke == null) {
            return new BasicStroke(width, BasicStroke.CAP_SQUARE, join);
        }

        return stroke;
    }

    public float getWidth() {
        return width;
    }

    public void setStroke(Stroke stroke) {
        this.stroke = stroke;
    }

    public void setColor(Color color) {
        this.color = color;
    }

    @Override
    public void render(BufferedImage image, Graphics2D rootGraphics, GlyphSettings settings, Glyph2 glyph) {
        // Draws on a copy of the caller's context so the stroke and color set here do not leak
        // back. The dispose at the end releases only that copy.
        Graphics2D g = (Graphics2D)rootGraphics.create();

        // Gives the same result as calling getStroke directly: the explicit stroke wins whenever
        // one is set.
        if(stroke != null)
            g.setStroke(stroke);
        else
            g.setStroke(getStroke());

        g.setColor(color);
        g.draw(glyph.getOutline());

        g.dispose();
    }

    @Override
    public List getItems() {
        // Builds a new list on each call in a fixed order: color, width, join. setItems matches
        // entries by key, not by position.
        List sessionList = new ArrayList();

        sessionList.add(ReflectionBridge2.createColorOption(text1(73, 347697781428449L), color));


        sessionList.add(ReflectionBridge2.createFloatOption(text2(74, 347697781428449L), width, 0.1f, 999f, text3(75, 347697781428449L)));
        // Join is offered as a string choice. The current value is String.valueOf(join) and the
        // table holds three pairs of strings, so setItems has to turn the chosen value back into
        // an int with Integer.parseInt.
        sessionList.add(
                ReflectionBridge2.createStringOption(text4(76, 347697781428449L),
                String.valueOf(join),
                new String[][]{
                        {text5(77, 347697781428449L), text6(78, 347697781428449L)},
                        {text7(79, 347697781428449L), text8(80, 347697781428449L)},
                        {text9(81, 347697781428449L), text10(82, 347697781428449L)}
                },
                text11(83, 347697781428449L))
        );

        return sessionList;
    }

    @Override
    public void setItems(List list) {
        // Walks every entry. Unknown keys are skipped, and if a key repeats, the last value wins.
        // Each element must be a Session or the cast throws ClassCastException.
        for(Iterator i = list.iterator(); i.hasNext();){
            Session entry = (Session)i.next();

            if(entry.getKey().equals(text12(84, 347697781428449L))) {
                // The value type must fit its key: a Color for the first key, a Float for the
                // second and a numeric String for the third. Otherwise the cast or parseInt
                // throws, and any fields set by earlier entries stay changed.
                color = (Color) entry.getValue();
            } else if(entry.getKey().equals(text13(85, 347697781428449L))) {
                width = (Float) entry.getValue();
            } else if(entry.getKey().equals(text14(86, 347697781428449L))) {
                join = Integer.parseInt((String)entry.getValue());
            }
        }
    }

    /* ── Generated linkage bridge ── */
    private static final Object[] resolvedCache = new Object[5];
    /**
     * resolvedCache holds, per slot, either a String still waiting to be resolved or the resolved
     * Class, Field or Method. nameCache holds the slot's decoded spec text; a non-null entry means
     * decoding has run for that slot.
     */
    private static final String[] nameCache = new String[5];
    /**
     * Maps a packed reference to its cache slot and, the first time, decodes the slot's stored
     * String into nameCache. Bits 46 and up give the slot, the six bits from bit 42 give a seed,
     * and the low 42 bits give six 7-bit mask groups.
     */
    private static int decodeCacheIndex(long refs) {
        int tableIndex = (int) (refs >>> 46);  // top 18 bits as index

        // Already decoded, so the slot is returned without decoding again.
        if (nameCache[tableIndex] != null) {
            return tableIndex;
        }

        Object stored = resolvedCache[tableIndex];
        // Slots that already hold a resolved Class, Field or Method have nothing to decode.
        if (!(stored instanceof String)) {
            return tableIndex;
        }

        // The seed picks an offset from the fixed table below. Seeds run from 0 to 63, and 63
        // falls to the default.
        int seed = (int) ((refs >>> 42) & 0x3F);
        int xorLen;
        switch (seed) {
            case 0: xorLen = 59; break; case 1: xorLen = 45; break; case 2: xorLen = 54; break;
            case 3: xorLen = 14; break; case 4: xorLen = 61; break; case 5: xorLen = 8; break;
            case 6: xorLen = 36; break; case 7: xorLen = 2; break; case 8: xorLen = 51; break;
            case 9: xorLen = 42; break; case 10: xorLen = 17; break; case 11: xorLen = 29; break;
            case 12: xorLen = 25; break; case 13: xorLen = 55; break; case 14: xorLen = 41; break;
            case 15: xorLen = 11; break; case 16: xorLen = 23; break; case 17: xorLen = 40; break;
            case 18: xorLen = 33; break; case 19: xorLen = 58; break; case 20: xorLen = 18; break;
            case 21: xorLen = 27; break; case 22: xorLen = 56; break; case 23: xorLen = 43; break;
            case 24: xorLen = 31; break; case 25: xorLen = 1; break; case 26: xorLen = 30; break;
            case 27: xorLen = 10; break; case 28: xorLen = 46; break; case 29: xorLen = 16; break;
            case 30: xorLen = 38; break; case 31: xorLen = 50; break; case 32: xorLen = 24; break;
            case 33: xorLen = 37; break; case 34: xorLen = 13; break; case 35: xorLen = 5; break;
            case 36: xorLen = 19; break; case 37: xorLen = 47; break; case 38: xorLen = 32; break;
            case 39: xorLen = 49; break; case 40: xorLen = 26; break; case 41: xorLen = 22; break;
            case 42: xorLen = 3; break; case 43: xorLen = 52; break; case 44: xorLen = 48; break;
            case 45: xorLen = 0; break; case 46: xorLen = 34; break; case 47: xorLen = 63; break;
            case 48: xorLen = 9; break; case 49: xorLen = 35; break; case 50: xorLen = 6; break;
            case 51: xorLen = 20; break; case 52: xorLen = 7; break; case 53: xorLen = 12; break;
            case 54: xorLen = 62; break; case 55: xorLen = 44; break; case 56: xorLen = 39; break;
            case 57: xorLen = 4; break; case 58: xorLen = 21; break; case 59: xorLen = 57; break;
            case 60: xorLen = 60; break; case 61: xorLen = 15; break; case 62: xorLen = 28; break;
            default: xorLen = 53; break;
        }

        // Each mask value comes from one 7-bit group of refs, most significant group first, minus
        // the offset modulo 128. Example: a group of 100 with offset 30 gives 70; a group of 10
        // with offset 30 gives -20, which is corrected to 108.
        int[] mask = new int[6];
        for (int i = 0; i < 6; i++) {
            mask[i] = ((int) ((refs >>> (7 * (5 - i))) & 0x7FL)) - xorLen;
            if (mask[i] < 0) mask[i] += 128;
        }

        char[] chars = ((String) stored).toCharArray();
        // The six masks are applied cyclically, so character 6 reuses mask 0. A zero mask ends
        // decoding early and leaves the remaining characters unchanged.
        for (int i = 0; i < chars.length; i++) {
            int m = mask[i % mask.length];
            if (m == 0) break;
            chars[i] ^= m;
        }

        // Only nameCache is written here. resolvedCache keeps its String until a resolve method
        // replaces it.
        nameCache[tableIndex] = new String(chars);
        return tableIndex;
    }

    /**
     * Turns a reference into a Class using Class.forName on the decoded name, then stores the
     * Class in the slot so later calls skip forName. A slot seeded with a Class, such as slot 1,
     * is returned directly.
     */
    private static Class resolveClass(long refs) {
        int idx = decodeCacheIndex(refs);

        Object stored = resolvedCache[idx];
        try {
            if (stored instanceof String) {
                Class cls = Class.forName(nameCache[idx]);
                resolvedCache[idx] = cls; // cache
                return cls;
            }
        } catch (Exception e) {
            // Any lookup failure, including ClassNotFoundException, becomes an unchecked exception
            // that carries only the original's toString, not the exception itself.
            throw new RuntimeException(e.toString());
        }

        Class cls = (Class)stored;
        return cls;
    }

    /**
     * Searches cls, then its superinterfaces depth-first in declaration order, and returns the
     * first field whose name and exact type match. It does not climb superclasses.
     */
    private static Field findFieldInHierarchy(Class cls, String fieldName, Class fieldType) {
        Field found = matchField(cls, fieldName, fieldType);
        if (found != null) return found;

        Class[] interfaces = cls.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                found = findFieldInHierarchy(interfaces[i], fieldName, fieldType);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Same depth-first interface search as findFieldInHierarchy, matching methods on name, return
     * type and parameter types.
     */
    private static Method findMethodInHierarchy(Class cls, String methodName, Class retType, int paramCount, Class[] paramTypes) {
        Method found = matchMethod(cls, methodName, retType, paramCount, paramTypes);
        if (found != null) return found;

        Class[] interfaces = cls.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                found = findMethodInHierarchy(interfaces[i], methodName, retType, paramCount, paramTypes);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Resolves a slot whose decoded text reads owner, 0x08, field name, 0x08, type. Owner and type
     * are base-36 references resolved through resolveClass. The Field found replaces the slot's
     * String, so the search runs once per slot.
     */
    private static Field resolveField(long fieldRef) {
        int idx = decodeCacheIndex(fieldRef);

        Object stored = resolvedCache[idx];
        if (stored instanceof String) {
            String lazySpec = nameCache[idx];
            int p1 = lazySpec.indexOf(0x08);
            Class ownerClass = resolveClass(Long.parseLong(lazySpec.substring(0, p1), 36));
            int p2 = lazySpec.indexOf(0x08, p1 + 1);
            String fieldName = lazySpec.substring(p1 + 1, p2);
            Class fieldType = resolveClass(Long.parseLong(lazySpec.substring(p2 + 1), 36));
            Class searchClass = ownerClass;
            // At each level the search checks fields declared on the class itself, then everything
            // reachable through its interfaces, and only then moves up to the superclass.
            while (true) {
                Field found = matchField(searchClass, fieldName, fieldType);
                if (found != null) {
                    resolvedCache[idx] = found;
                    return found;
                }
                Class[] interfaces = searchClass.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; i++) {
                        found = findFieldInHierarchy(interfaces[i], fieldName, fieldType);
                        if (found != null) {
                            resolvedCache[idx] = found;
                            return found;
                        }
                    }
                }
                String clsName = searchClass.getName();
                // Reaching java.lang.Object without a match ends the search with an unchecked
                // exception naming the owner, the type and the field.
                if (clsName.equals("java.lang.Object")) {
                    StringBuffer sb = new StringBuffer();
                    sb.append("NoSuchFieldException in ").append(ownerClass.getName()).append(' ').append(fieldType.getName()).append(' ').append(fieldName);
                    throw new RuntimeException(sb.toString());
                }
                searchClass = searchClass.getSuperclass();
                // getSuperclass returns null for interfaces and primitives; the search then
                // continues from a fixed class reference instead of stopping.
                if (searchClass == null) {
                    searchClass = resolveClass(230335579980016L);
                }
            }
        }

        return (Field)stored;
    }

    /**
     * Uses the same slot and spec scheme as resolveField, but after the name come type references,
     * each ending in 0x08. All but the last are parameter types, and the last is the return type.
     */
    private static Method resolveMethod(long methodRef) {
        int idx = decodeCacheIndex(methodRef);

        Object stored = resolvedCache[idx];
        if (stored instanceof String) {
            String lazySpec = nameCache[idx];
            int p1 = lazySpec.indexOf(0x08);
            Class ownerClass = resolveClass(Long.parseLong(lazySpec.substring(0, p1), 36));
            int p2 = lazySpec.indexOf(0x08, p1 + 1);
            String methodName = lazySpec.substring(p1 + 1, p2);
            int segments = -1;
            int scan = p2;
            // Counts the separators after the name; each one closes a type segment. Example: three
            // separator-terminated types after the name give segments 3, paramCount 2, and the
            // third type as the return type.
            do {
                segments++;
                scan++;
                scan = lazySpec.indexOf(0x08, scan);
            } while (scan > -1);

            int paramCount = segments - 1;
            Class[] paramTypes = new Class[paramCount];
            int pos = p2 + 1;
            Class retType = null;
            // Each pass resolves one segment. retType ends up as the last segment, and the first
            // paramCount segments also fill paramTypes.
            for (int i = 0; i < segments; i++) {
                int next = lazySpec.indexOf(0x08, pos);
                retType = resolveClass(Long.parseLong(lazySpec.substring(pos, next), 36));
                if (i < paramCount) paramTypes[i] = retType;
                pos = next + 1;
            }
            Class searchClass = ownerClass;
            // First pass: methods declared on owner and on each superclass, up to
            // java.lang.Object.
            while (true) {
                Method found = matchMethod(searchClass, methodName, retType, paramCount, paramTypes);
                if (found != null) {
                    resolvedCache[idx] = found;
                    return found;
                }
                String clsName = searchClass.getName();
                if (clsName.equals("java.lang.Object")) break;
                searchClass = searchClass.getSuperclass();
                // A null superclass means the current class was an interface, so the first pass
                // stops there.
                if (searchClass == null) {
                    searchClass = resolveClass(230335579980016L);
                    break;
                }
            }
            // Second pass: the interfaces of owner and of every superclass, each searched
            // depth-first. A matching method declared on a class is therefore found before any
            // interface method with the same signature.
            searchClass = ownerClass;
            while (true) {
                Class[] interfaces = searchClass.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; i++) {
                        Method found = findMethodInHierarchy(interfaces[i], methodName, retType, paramCount, paramTypes);
                        if (found != null) {
                            resolvedCache[idx] = found;
                            return found;
                        }
                    }
                }
                String clsName = searchClass.getName();
                if (clsName.equals("java.lang.Object")) break;
                searchClass = searchClass.getSuperclass();
                if (searchClass == null) {
                    searchClass = resolveClass(230335579980016L);
                }
            }
            // No match in either pass: throws with the full signature, parameter type names
            // separated by commas.
            StringBuffer sb = new StringBuffer();
            sb.append("NoSuchMethodException in ").append(ownerClass.getName()).append(' ').append(retType.getName()).append(' ').append(methodName).append('(');
            for (int i = 0; i < paramCount; i++) {
                sb.append(paramTypes[i].getName());
                if (i + 1 < paramCount) sb.append(", ");
            }
            sb.append(')');
            throw new RuntimeException(sb.toString());
        }

        return (Method)stored;
    }

    // Links the call site to the resolved member on first use, then runs the call.
    private static Object dispatch(MethodHandles.Lookup caller, MutableCallSite site, String mode, MethodType type, Object[] args) {
        try {
            // The last call argument is the packed reference. resolveHandle returns a handle that
            // also accepts and drops it, so the whole array fits. Retargeting the site lets later
            // calls bypass dispatch, and this first call runs by spreading args back into
            // positional arguments.
            MethodHandle handle = resolveHandle(caller, site, mode, type, ((Long) args[args.length - 1]).longValue());
            site.setTarget(MethodHandles.explicitCastArguments(handle, type));
            return (Object) handle.asSpreader(Object[].class, args.length).invoke(args);
        } catch (Throwable thrown) {
            // rethrow throws the original Throwable unchanged, checked ones included.
            throw rethrow(thrown);
        }
    }

    // Creates a call site whose initial target collects its arguments into dispatch.
    private static CallSite bootstrap(MethodHandles.Lookup caller, String mode, MethodType type) {
        // The initial target is invokeHandle collecting every call argument into an Object[], with
        // caller, site, mode and type bound in front. explicitCastArguments adapts its Object
        // return to the site's type.
        MutableCallSite site = new MutableCallSite(type);
        try {
            site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(invokeHandle()
                    .asCollector(Object[].class, type.parameterCount()), 0, caller, site, mode, type), type));
            return site;
        } catch (Exception e) {
            // Failures are wrapped with the mode and type added for context.
            throw new RuntimeException(new StringBuilder().append("").append(" : ").append(mode).append(" : ")
                    .append(type.toString()).toString(), e);
        }
    }

    private static MethodHandle resolveHandle(MethodHandles.Lookup caller, MutableCallSite site, String mode, MethodType type, long ref) {
        // The first character of mode picks the member kind. 0x58, 0x7a, 0xe4 and 0x53 mean
        // instance getter, instance setter, static getter and static setter. Anything else is a
        // method: virtual for 0x43, static for 0xaa, special otherwise.
        char mode0 = mode.charAt(0);
        Field f = null; Method m = null;
        try {
            if (mode0 != 0x58 && mode0 != 0x7a && mode0 != 0xe4 && mode0 != 0x53) {
                m = resolveMethod(ref);
                Class owner = m.getDeclaringClass(); String name = m.getName();
                MethodType mt = MethodType.methodType(m.getReturnType(), m.getParameterTypes());
                MethodHandle h;
                if (mode0 == 0x43) { h = caller.findVirtual(owner, name, mt); }
                else if (mode0 == 0xaa) { h = caller.findStatic(owner, name, mt); }
                else { h = caller.findSpecial(owner, name, mt, owner); }
                // The member's handle lacks the trailing long reference that the site passes, so a
                // long parameter is inserted at the last position and ignored. Example: for a site
                // typed (Object, long)Object, a virtual getter (Owner)T becomes (Owner, long)T,
                // which dispatch then casts to the site type.
                return MethodHandles.dropArguments(h, type.parameterCount() - 1, long.class);
            }
            f = resolveField(ref);
            Class owner = f.getDeclaringClass(); String name = f.getName(); Class ft = f.getType();
            MethodHandle h;
            if (mode0 == 0x58) { h = caller.findGetter(owner, name, ft); }
            else if (mode0 == 0x7a) { h = caller.findSetter(owner, name, ft); }
            else if (mode0 == 0xe4) { h = caller.findStaticGetter(owner, name, ft); }
            else { h = caller.findStaticSetter(owner, name, ft); }
            return MethodHandles.dropArguments(h, type.parameterCount() - 1, long.class);
        } catch (Exception e) {
            StringBuilder sb = new StringBuilder();
            // The message names the resolved field or method if resolution got that far, and "
            // null " otherwise.
            sb.append(e.getClass().getName()).append(" : ").append(f != null ? f.toString() : (m != null ? m.toString() : " null ")).append(" : ").append(e.toString());
            throw new RuntimeException(sb.toString());
        }
    }

    /**
     * Scans only the methods declared on owner itself. Name, return type and every parameter type
     * must be identical, so at most one declared method can match.
     */
    private static Method matchMethod(Class owner, String name, Class retType, int pc, Class[] pt) {
        for (Method m : owner.getDeclaredMethods()) {
            if (!m.getName().equals(name) || m.getReturnType() != retType) continue;
            Class[] mt = m.getParameterTypes();
            if (mt.length != pc) continue;
            boolean match = true;
            for (int j = 0; j < pc; j++) { if (mt[j] != pt[j]) { match = false; break; } }
            if (match) return m;
        }
        return null;
    }

    /**
     * Matches on name and identical type, among fields declared on owner only.
     */
    private static Field matchField(Class owner, String name, Class type) {
        for (Field f : owner.getDeclaredFields()) {
            if (f.getName().equals(name) && f.getType() == type) return f;
        }
        return null;
    }

    /**
     * Throws the given Throwable as is. The unchecked generic cast lets checked exceptions pass
     * without a throws clause, and the return type lets callers write throw rethrow(t).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Seeds every slot. Slot 1 starts resolved to int.class, with its nameCache entry set so
     * decodeCacheIndex returns early for it. The other slots hold Strings that the resolve methods
     * treat as pending.
     */
    private static void initCaches() {
        resolvedCache[0] = "";
        resolvedCache[1] = int.class;
        nameCache[1] = "java/lang/Integer";
        resolvedCache[2] = ""; resolvedCache[3] = ""; resolvedCache[4] = "";
    }
    static { initCaches(); }

    /**
     * Looks up, once, a static method of this class with the bootstrap shape (Lookup, String,
     * MethodType) returning CallSite, and keeps it in cell 1. A reflective failure is stored as
     * the matching LinkageError, so later calls rethrow it rather than retry.
     */
    private static MethodHandle siteHandle() {
        CallSiteLink link = CallSiteLink.cells.get(1);
        if (link == null) {
            try {
                link = CallSiteLink.keep(1, MethodHandles.lookup().findStatic(LineStyle.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                link = CallSiteLink.keep(1, null, CallSiteLink.failure(e));
            } catch (LinkageError e) {
                link = CallSiteLink.keep(1, null, e);
            }
        }
        return (MethodHandle) link.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class);
    }

    /**
     * Type of each string call site: (int, long) returning String. It matches the textN parameters
     * exactly, as invokeExact requires.
     */
    private static MethodType stringSiteType() {
        return MethodType.methodType(String.class, int.class, long.class);
    }

    /**
     * On first use, links a call site in cell 0 by running the handle from siteHandle, then
     * invokes the site's current target with tableIndex and entropy. A LinkageError raised while
     * linking is cached, so this helper keeps failing the same way afterwards.
     */
    private static String text0(int tableIndex, long entropy)  {
        CallSiteLink link = CallSiteLink.cells.get(0);
        if (link == null) {
            try {
                link = CallSiteLink.keep(0,
                        CallSiteLink.site(siteHandle(), MethodHandles.lookup(),
                                "", stringSiteType()),
                        null);
            } catch (LinkageError e) {
                link = CallSiteLink.keep(0, null, e);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(tableIndex, entropy);
        } catch (Throwable t) {
            // pass rethrows whatever the target throws, without wrapping.
            throw CallSiteLink.pass(t);
        }
    }

    /**
     * Uses the same caching scheme as siteHandle, in cell 2, for a static handle of
     * invokeSiteType's shape. bootstrap feeds it the collected call arguments.
     */
    private static MethodHandle invokeHandle() {
        CallSiteLink link = CallSiteLink.cells.get(2);
        if (link == null) {
            try {
                link = CallSiteLink.keep(2, MethodHandles.lookup().findStatic(LineStyle.class, "", invokeSiteType()), null);
            } catch (ReflectiveOperationException e) {
                link = CallSiteLink.keep(2, null, CallSiteLink.failure(e));
            } catch (LinkageError e) {
                link = CallSiteLink.keep(2, null, e);
            }
        }
        return (MethodHandle) link.get();
    }

    /**
     * Matches dispatch's parameter list: lookup, site, mode, type and the argument array.
     */
    private static MethodType invokeSiteType() {
        return MethodType.methodType(Object.class, MethodHandles.Lookup.class,
                MutableCallSite.class, String.class, MethodType.class, Object[].class);
    }

    /**
     * Identical to text0 but with its own cell 3, so each helper links and caches a separate call
     * site. text2 to text14 follow the same pattern with cells 4 to 16.
     */
    private static String text1(int tableIndex, long entropy)  {
        CallSiteLink link = CallSiteLink.cells.get(3);
        if (link == null) {
            try {
                link = CallSiteLink.keep(3,
                        CallSiteLink.site(siteHandle(), MethodHandles.lookup(),
                                "", stringSiteType()),
                        null);
            } catch (LinkageError e) {
                link = CallSiteLink.keep(3, null, e);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(tableIndex, entropy);
        } catch (Throwable t) {
            throw CallSiteLink.pass(t);
        }
    }

    private static String text2(int tableIndex, long entropy)  {
        CallSiteLink link = CallSiteLink.cells.get(4);
        if (link == null) {
            try {
                link = CallSiteLink.keep(4,
                        CallSiteLink.site(siteHandle(), MethodHandles.lookup(),
                                "", stringSiteType()),
                        null);
            } catch (LinkageError e) {
                link = CallSiteLink.keep(4, null, e);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(tableIndex, entropy);
        } catch (Throwable t) {
            throw CallSiteLink.pass(t);
        }
    }

    private static String text3(int tableIndex, long entropy)  {
        CallSiteLink link = CallSiteLink.cells.get(5);
        if (link == null) {
            try {
                link = CallSiteLink.keep(5,
                        CallSiteLink.site(siteHandle(), MethodHandles.lookup(),
                                "", stringSiteType()),
                        null);
            } catch (LinkageError e) {
                link = CallSiteLink.keep(5, null, e);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(tableIndex, entropy);
        } catch (Throwable t) {
            throw CallSiteLink.pass(t);
        }
    }

    private static String text4(int tableIndex, long entropy)  {
        CallSiteLink link = CallSiteLink.cells.get(6);
        if (link == null) {
            try {
                link = CallSiteLink.keep(6,
                        CallSiteLink.site(siteHandle(), MethodHandles.lookup(),
                                "", stringSiteType()),
                        null);
            } catch (LinkageError e) {
                link = CallSiteLink.keep(6, null, e);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(tableIndex, entropy);
        } catch (Throwable t) {
            throw CallSiteLink.pass(t);
        }
    }

    private static String text5(int tableIndex, long entropy)  {
        CallSiteLink link = CallSiteLink.cells.get(7);
        if (link == null) {
            try {
                link = CallSiteLink.keep(7,
                        CallSiteLink.site(siteHandle(), MethodHandles.lookup(),
                                "", stringSiteType()),
                        null);
            } catch (LinkageError e) {
                link = CallSiteLink.keep(7, null, e);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(tableIndex, entropy);
        } catch (Throwable t) {
            throw CallSiteLink.pass(t);
        }
    }

    private static String text6(int tableIndex, long entropy)  {
        CallSiteLink link = CallSiteLink.cells.get(8);
        if (link == null) {
            try {
                link = CallSiteLink.keep(8,
                        CallSiteLink.site(siteHandle(), MethodHandles.lookup(),
                                "", stringSiteType()),
                        null);
            } catch (LinkageError e) {
                link = CallSiteLink.keep(8, null, e);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(tableIndex, entropy);
        } catch (Throwable t) {
            throw CallSiteLink.pass(t);
        }
    }

    private static String text7(int tableIndex, long entropy)  {
        CallSiteLink link = CallSiteLink.cells.get(9);
        if (link == null) {
            try {
                link = CallSiteLink.keep(9,
                        CallSiteLink.site(siteHandle(), MethodHandles.lookup(),
                                "", stringSiteType()),
                        null);
            } catch (LinkageError e) {
                link = CallSiteLink.keep(9, null, e);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(tableIndex, entropy);
        } catch (Throwable t) {
            throw CallSiteLink.pass(t);
        }
    }

    private static String text8(int tableIndex, long entropy)  {
        CallSiteLink link = CallSiteLink.cells.get(10);
        if (link == null) {
            try {
                link = CallSiteLink.keep(10,
                        CallSiteLink.site(siteHandle(), MethodHandles.lookup(),
                                "", stringSiteType()),
                        null);
            } catch (LinkageError e) {
                link = CallSiteLink.keep(10, null, e);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(tableIndex, entropy);
        } catch (Throwable t) {
            throw CallSiteLink.pass(t);
        }
    }

    private static String text9(int tableIndex, long entropy)  {
        CallSiteLink link = CallSiteLink.cells.get(11);
        if (link == null) {
            try {
                link = CallSiteLink.keep(11,
                        CallSiteLink.site(siteHandle(), MethodHandles.lookup(),
                                "", stringSiteType()),
                        null);
            } catch (LinkageError e) {
                link = CallSiteLink.keep(11, null, e);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(tableIndex, entropy);
        } catch (Throwable t) {
            throw CallSiteLink.pass(t);
        }
    }

    private static String text10(int tableIndex, long entropy)  {
        CallSiteLink link = CallSiteLink.cells.get(12);
        if (link == null) {
            try {
                link = CallSiteLink.keep(12,
                        CallSiteLink.site(siteHandle(), MethodHandles.lookup(),
                                "", stringSiteType()),
                        null);
            } catch (LinkageError e) {
                link = CallSiteLink.keep(12, null, e);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(tableIndex, entropy);
        } catch (Throwable t) {
            throw CallSiteLink.pass(t);
        }
    }

    private static String text11(int tableIndex, long entropy)  {
        CallSiteLink link = CallSiteLink.cells.get(13);
        if (link == null) {
            try {
                link = CallSiteLink.keep(13,
                        CallSiteLink.site(siteHandle(), MethodHandles.lookup(),
                                "", stringSiteType()),
                        null);
            } catch (LinkageError e) {
                link = CallSiteLink.keep(13, null, e);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(tableIndex, entropy);
        } catch (Throwable t) {
            throw CallSiteLink.pass(t);
        }
    }

    private static String text12(int tableIndex, long entropy)  {
        CallSiteLink link = CallSiteLink.cells.get(14);
        if (link == null) {
            try {
                link = CallSiteLink.keep(14,
                        CallSiteLink.site(siteHandle(), MethodHandles.lookup(),
                                "", stringSiteType()),
                        null);
            } catch (LinkageError e) {
                link = CallSiteLink.keep(14, null, e);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(tableIndex, entropy);
        } catch (Throwable t) {
            throw CallSiteLink.pass(t);
        }
    }

    private static String text13(int tableIndex, long entropy)  {
        CallSiteLink link = CallSiteLink.cells.get(15);
        if (link == null) {
            try {
                link = CallSiteLink.keep(15,
                        CallSiteLink.site(siteHandle(), MethodHandles.lookup(),
                                "", stringSiteType()),
                        null);
            } catch (LinkageError e) {
                link = CallSiteLink.keep(15, null, e);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(tableIndex, entropy);
        } catch (Throwable t) {
            throw CallSiteLink.pass(t);
        }
    }

    /**
     * Uses cell 16, the last of the 17 cells.
     */
    private static String text14(int tableIndex, long entropy)  {
        CallSiteLink link = CallSiteLink.cells.get(16);
        if (link == null) {
            try {
                link = CallSiteLink.keep(16,
                        CallSiteLink.site(siteHandle(), MethodHandles.lookup(),
                                "", stringSiteType()),
                        null);
            } catch (LinkageError e) {
                link = CallSiteLink.keep(16, null, e);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(tableIndex, entropy);
        } catch (Throwable t) {
            throw CallSiteLink.pass(t);
        }
    }

    /**
     * Holds one lazily linked value, or the LinkageError that linking raised. cells stores these
     * by fixed index: 0 and 3 to 16 for the textN call sites, 1 for siteHandle and 2 for
     * invokeHandle.
     */
    private static final class CallSiteLink {
        static final AtomicReferenceArray<CallSiteLink> cells = new AtomicReferenceArray<>(17);

        final Object value; final LinkageError error;
        CallSiteLink(Object value, LinkageError error) { this.value = value; this.error = error; }

        static CallSiteLink keep(int index, Object value, LinkageError error) {
            // compareAndSet from null means the first link stored wins. A thread that lost the
            // race gets the winner's link, so every caller shares one value.
            cells.compareAndSet(index, null, new CallSiteLink(value, error));
            return cells.get(index);
        }

        Object get() {
            // A cached error is thrown again on every access.
            if (error != null) throw error;
            return value;
        }

        /**
         * Runs a bootstrap handle with the given arguments and checks that it returned a CallSite
         * whose target type equals args[2], the requested MethodType. Errors pass through
         * unchanged; any other throwable is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bsm, Object... args) {
            try {
                Object result = bsm.invokeWithArguments(args);
                if (!(result instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) result).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
                return result;
            } catch (Error e) { throw e; } catch (Throwable t) { throw new BootstrapMethodError(t); }
        }

        /**
         * Requires a handle taking at least two parameters with a Lookup first. It invokes the
         * handle and passes the result through an identity handle of class args[2], which converts
         * the result to that type or throws.
         */
        static Object constant(MethodHandle bsm, Object... args) {
            try {
                if (bsm.type().parameterCount() < 2 || bsm.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) args[2]).invoke(bsm.invokeWithArguments(args));
            } catch (Error e) { throw e; } catch (Throwable t) { throw new BootstrapMethodError(t); }
        }

        /**
         * Maps a reflective exception to the LinkageError of the same kind, defaulting to
         * IncompatibleClassChangeError; a cause that already is a LinkageError is returned as is.
         * Example: NoSuchMethodException becomes NoSuchMethodError with the same message, and its
         * cause, or the exception itself if it has none, as the cause.
         */
        static LinkageError failure(ReflectiveOperationException error) {
            if (error.getCause() instanceof LinkageError) return (LinkageError) error.getCause();
            LinkageError linkage = new IncompatibleClassChangeError(error.getMessage());
            if (error instanceof IllegalAccessException) linkage = new IllegalAccessError(error.getMessage());
            if (error instanceof NoSuchMethodException) linkage = new NoSuchMethodError(error.getMessage());
            if (error instanceof NoSuchFieldException) linkage = new NoSuchFieldError(error.getMessage());
            linkage.initCause(error.getCause() == null ? error : error.getCause());
            return linkage;
        }

        /**
         * Performs the same unchecked rethrow as rethrow, for use by the textN helpers.
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T { throw (T) throwable; }
    }
}
