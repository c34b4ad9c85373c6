/*
 * Runs a small scene that draws one line of text with two boxes around it, and gets its text from
 * calls that are linked lazily through method handles. Each loadString method links its own
 * MutableCallSite on first use, through a static bootstrap found by reflection. The site first
 * routes to bootstrapInvoke, which decodes a keyed descriptor, finds the target Field or Method by
 * walking the class hierarchy, swaps in a direct handle and calls it. resolvedCache and
 * descriptors share slot indices, and Linkage keeps each linked handle or its failure in a fixed
 * cell so that later calls reuse it.
 */
package app.linkage;

import java.awt.Color;
import java.io.IOException;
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
 * Scene callbacks init, render and update share the root glyph object; the rest of the class is
 * the linking machinery the string loaders depend on.
 */
public class DemoWindow extends BaseScene
{
/**
 * Created in init and dereferenced by render and update, so init must run before either of them.
 */
private GlyphSettings root;
    /**
     * Per slot, holds the still-encoded String until first use, then the resolved Class, Field or
     * Method. An instanceof String check is how every resolver tells "not yet resolved" apart from
     * "cached".
     */
    private static final Object[] resolvedCache = new Object[5];
    /**
     * Decoded descriptor text per slot; a non-null entry means decodeIndex has already run for
     * that slot and must not XOR it again.
     */
    private static final String[] descriptors = new String[5];

    static {
        // Fills the slots before any loader or resolver can read them, since decodeIndex casts an
        // unresolved slot to String.
        initStrings();
    }

    public DemoWindow()
    {
        // The base scene receives text looked up by number through Strings.get.
        super(Strings.get(5030));
    }

    public static void main(String[] args) throws GameException, IOException
    {
        InputEvent2.configure();
        GameWindow2 w = new GameWindow2(new DemoWindow());
        // Window of 512 by 600 pixels, not full screen.
        w.setDisplayMode(512, 600, false);
        w.setTargetFrameRate(20);
        w.start();
    }

    @Override
    public void	init(GameContext game) throws GameException
    {
        game.setStatsVisible(false);
        // Text size 48; the string comes through the lazily linked loader, so the first call here
        // also pays for linking and resolution.
        root = new GlyphSettings(loadString0(5031, 290164009044376L), 48, false, false);
        root.getProperties().add(new ColorProperty2(Color.white));
        game.getGraphics().setBackground(Color2.background);
    }

    @Override
    public void	render(GameContext game, Graphics canvas)
    {
        canvas.setColor(Color2.foreground);
        // The key argument is the same for all three loaders; each loader still relinks its own
        // call site on first use.
        String txt = loadString1(5032, 290164009044376L);
        root.drawString(10.0F, 33.0F, txt);
        canvas.setColor(Color2.highlight);
        // Outline one: width of the text by one line height, anchored at the same point the text
        // is drawn.
        canvas.drawRect(10.0F, 33.0F, root.getWidth(txt), root.getLineHeight());
        canvas.setColor(Color2.accent);
        int offsetY = root.getYOffset(txt);
        // Outline two starts lower by the y offset and shrinks by it, so its bottom edge matches
        // height. With offset 8 and height 40 it spans y 41 to 73.
        canvas.drawRect(10.0F, 33 + offsetY, root.getWidth(txt), root.getHeight(txt) - offsetY);
        // Runs on every frame, so the same glyph request is repeated each render.
        root.addGlyphs(loadString2(5033, 290164009044376L));
    }

    @Override
    public void	update(GameContext game, int dt) throws GameException
    {
        // Called every tick with 1, so glyph loading is spread over updates rather than done at
        // once.
        root.loadGlyphs(1);
    }

    // Decodes the descriptor selected by the key once and returns its slot index.
    private static final int decodeIndex(long n) { int idx = (int)(n>>>46); if (descriptors[idx] != null) return idx; Object id = resolvedCache[idx]; if (!(id instanceof String)) return idx; int shift; switch ((int)((n>>>42) & 63)) { case 0: shift = 41; break; case 1: shift = 44; break; case 2: shift = 18; break; case 3: shift = 36; break; case 4: shift = 23; break; case 5: shift = 55; break; case 6: shift = 4; break; case 7: shift = 54; break; case 8: shift = 43; break; case 9: shift = 30; break; case 10: shift = 57; break; case 11: shift = 38; break; case 12: shift = 63; break; case 13: shift = 19; break; case 14: shift = 16; break; case 15: shift = 49; break; case 16: shift = 45; break; case 17: shift = 32; break; case 18: shift = 34; break; case 19: shift = 13; break; case 20: shift = 20; break; case 21: shift = 33; break; case 22: shift = 1; break; case 23: shift = 29; break; case 24: shift = 56; break; case 25: shift = 2; break; case 26: shift = 62; break; case 27: shift = 15; break; case 28: shift = 14; break; case 29: shift = 6; break; case 30: shift = 10; break; case 31: shift = 46; break; case 32: shift = 26; break; case 33: shift = 0; break; case 34: shift = 37; break; case 35: shift = 40; break; case 36: shift = 59; break; case 37: shift = 39; break; case 38: shift = 5; break; case 39: shift = 7; break; case 40: shift = 42; break; case 41: shift = 47; break; case 42: shift = 58; break; case 43: shift = 60; break; case 44: shift = 52; break; case 45: shift = 8; break; case 46: shift = 28; break; case 47: shift = 27; break; case 48: shift = 25; break; case 49: shift = 11; break; case 50: shift = 31; break; case 51: shift = 24; break; case 52: shift = 50; break; case 53: shift = 35; break; case 54: shift = 17; break; case 55: shift = 12; break; case 56: shift = 9; break; case 57: shift = 22; break; case 58: shift = 53; break; case 59: shift = 51; break; case 60: shift = 61; break; case 61: shift = 3; break; case 62: shift = 21; break; default: shift = 48; break; }
        // shift was picked from bits 42 to 47 of the key by the table above; value 63 falls to the
        // default of 48.
        int shift2 = shift;
        int[] keys = new int[6];
        for (int ki = 0; ki < 6; ki++) {
            // Key ki is the ki-th 7-bit group from bits 41 down to 0, minus shift, wrapped into
            // 0..127. Example: group 5 with shift 41 gives -36, then 92.
            int r = (int)((n) >>> 7*(5 - ki) & 0x7F) - (shift2);
            if (r < 0) r += 128;
            keys[ki] = r;
        }
        char[] ca = ((String)id).toCharArray();
        for (int i = 0; i < ca.length; i++) {
            int k = keys[i % keys.length];
            // A zero key ends decoding early, leaving the remaining characters unchanged.
            if (k == 0) break;
            // Character i uses key i mod 6, so the six keys repeat across longer text.
            ca[i] ^= k;
        }
        // Caching here is what makes later calls with the same slot return at the early check.
        descriptors[idx] = new String(ca);
        return idx;
    }

    // Descriptor layout: owner class key, field name, field type key, separated by '\b'.
    private static final Field resolveField(long n) { int idx = decodeIndex(n); Object id = resolvedCache[idx]; if (!(id instanceof String)) return (Field)id; String s = descriptors[idx]; int start = 0; int end = s.indexOf(8); Class<?> clz = resolveClass(Long.parseLong(s.substring(start, end), 36)); start = end + 1; end = s.indexOf(8, start); String fname = s.substring(start, end); start = end + 1; Class<?> type = resolveClass(Long.parseLong(s.substring(start), 36)); Class<?> owner = clz; do { Field field = findDeclaredField(owner, fname, type); if (field != null) { resolvedCache[idx] = field; return field; } Class<?>[] ifaces = owner.getInterfaces(); if (ifaces != null) { for (int i = 0; i < ifaces.length; i++) { field = findFieldInHierarchy(ifaces[i], fname, type); if (field != null) { resolvedCache[idx] = field; return field; } } } String cname; if (!(cname = owner.getName()).equals("java.lang.Object")) { if (null == (owner = owner.getSuperclass())) owner = resolveClass(229004154816704L); } else { StringBuffer help = new StringBuffer(); help.append("NoSuchFieldException").append(" in ").append(clz.getName()).append(' ').append(type.getName()).append(' ').append(fname); throw new RuntimeException(help.toString()); } } while (true); }

    // The first character of invocationType selects getter, setter, static getter, static setter, virtual, static or special access.
    private static final MethodHandle createMethodHandle(MethodHandles.Lookup lookup, MutableCallSite callSite, String invocationType, MethodType type, long m) { char invType = invocationType.charAt(0); Method m2 = null; Field f = null; try { MethodHandle mh; if ((invType == 0xC6) || (invType == 0xF6) || (invType == 0x4C) || (invType == 0x4F)) { f = resolveField(m); Class<?> cl = f.getDeclaringClass(); String name = f.getName(); Class<?> fieldType = f.getType(); if (invType == 0xC6) mh = lookup.findGetter(cl, name, fieldType); else if (invType == 0xF6) mh = lookup.findSetter(cl, name, fieldType); else if (invType == 0x4C) mh = lookup.findStaticGetter(cl, name, fieldType); else mh = lookup.findStaticSetter(cl, name, fieldType); } else { m2 = resolveMethod(m); Class<?> cl = m2.getDeclaringClass(); String name = m2.getName(); MethodType mt = MethodType.methodType(m2.getReturnType(), m2.getParameterTypes()); if (invType == 0xE3) mh = lookup.findVirtual(cl, name, mt); else if (invType == 0xFC) mh = lookup.findStatic(cl, name, mt); else mh = lookup.findSpecial(cl, name, mt, cl); } return MethodHandles.dropArguments(mh, type.parameterCount() - 1, long.class); } catch (Exception e) { final StringBuilder sb = new StringBuilder(); sb.append(e.getClass().getName()).append(" : "); if (f != null) sb.append(f.toString()); else if (m2 != null) sb.append(m2.toString()); else sb.append(" null "); sb.append(" : ").append(e.toString()); throw new RuntimeException(sb.toString()); }}

    /**
     * Matches the name first, then requires the exact same Class object for the type; a field of
     * that name with another type is skipped, and null means no match in this class only.
     * resolveField calls this per class, then searches interfaces, then moves to the superclass
     * until it reaches Object.
     */
    private static final Field findDeclaredField(Class<?> clz, String fname, Class<?> type) { Field[] fields = clz.getDeclaredFields(); for (Field f : fields) { String fn; if (!(fn = f.getName()).equals(fname)) continue; Class<?> c; if ((c = f.getType()) == type) return f; } return null; }

    /**
     * Requires an exact return type and identical parameter classes in order, with no subtype
     * matching. resolveMethod builds len and ptypes by counting separators after the method name:
     * every type key, the last included, ends in one, so three keys give ptypes of length 2 and
     * the third key becomes the return type.
     */
    private static final Method findDeclaredMethod(Class<?> clz, String mname, Class<?> type, int len, Class<?>[] ptypes) { for (Method method : clz.getDeclaredMethods()) { if (method.getName().equals(mname) && method.getReturnType() == type) { Class<?>[] params = method.getParameterTypes(); if (params.length == len) { int i = 0; while (true) { if (i >= len) return method; if (params[i] != ptypes[i]) break; i++; } } } } return null; }

    // Descriptor layout: owner class key, method name, parameter type keys, return type key, separated by '\b'.
    private static final Method resolveMethod(long n) { int idx = decodeIndex(n); Object id = resolvedCache[idx]; if (!(id instanceof String)) return (Method)id; String s = descriptors[idx]; int start = 0; int end = s.indexOf(8); Class<?> clz = resolveClass(Long.parseLong(s.substring(start, end), 36)); start = end + 1; end = s.indexOf(8, start); String mname = s.substring(start, end); int parenPos = -1; int pos = end; do { parenPos++; pos++; } while ((pos = s.indexOf(8, pos)) > -1); Class<?>[] ptypes = new Class[parenPos - 1]; Class<?> rtype = null; pos = end + 1; for (int i = 0; i < parenPos; i++) { end = s.indexOf(8, pos); rtype = resolveClass(Long.parseLong(s.substring(pos, end), 36)); if (i < ptypes.length) ptypes[i] = rtype; pos = end + 1; } Class<?> owner = clz; do { Method method = findDeclaredMethod(owner, mname, rtype, ptypes.length, ptypes); if (method != null) { resolvedCache[idx] = method; return method; } if (!(owner.getName()).equals("java.lang.Object")) { if (null == (owner = owner.getSuperclass())) { resolveClass(229004154816704L); break; } } else break; } while (true); Class<?> obj = clz; do { Class<?>[] ifaces = obj.getInterfaces(); if (ifaces != null) { for (int i = 0; i < ifaces.length; i++) { Method method = findMethodInHierarchy(ifaces[i], mname, rtype, ptypes.length, ptypes); if (method != null) { resolvedCache[idx] = method; return method; } } } if ((obj.getName()).equals("java.lang.Object")) break; if (null == (obj = obj.getSuperclass())) obj = resolveClass(229004154816704L); } while (true); StringBuffer help = new StringBuffer(); help.append("NoSuchMethodException").append(" in ").append(clz.getName()).append(' ').append(rtype.getName()).append(' ').append(mname).append('('); for (int i = 0; i < ptypes.length;) { help.append(ptypes[i].getName()); if (++i < ptypes.length) help.append(", "); } help.append(')'); throw new RuntimeException(help.toString()); }

    /**
     * Searches depth first: the class itself, then each superinterface recursively in declared
     * order, returning the first hit.
     */
    private static final Method findMethodInHierarchy(Class<?> clz, String mname, Class<?> type, int len, Class<?>[] ptypes) { Method method = findDeclaredMethod(clz, mname, type, len, ptypes); if (method != null) return method; Class<?>[] ifaces = clz.getInterfaces(); if (ifaces != null) { for (int i = 0; i < ifaces.length; i++) { method = findMethodInHierarchy(ifaces[i], mname, type, len, ptypes); if (method != null) return method; } } return null; }

    /**
     * Same depth-first order as the method search, used by resolveField for the interfaces of each
     * class it visits.
     */
    private static final Field findFieldInHierarchy(Class<?> clz, String fname, Class<?> type) { Field field = findDeclaredField(clz, fname, type); if (field != null) return field; Class<?>[] interfaces = clz.getInterfaces(); if (interfaces != null) { for (int i = 0; i < interfaces.length; i++) { field = findFieldInHierarchy(interfaces[i], fname, type); if (field != null) return field; } } return null; }

    /**
     * Loads by name through Class.forName and caches the Class in the slot; any load failure
     * becomes a RuntimeException carrying only the message text, not the original exception.
     */
    private static final Class<?> resolveClass(long n) { Class<?> z = null; int idx = decodeIndex(n); Object id = resolvedCache[idx]; try { if (id instanceof String) { resolvedCache[idx] = z = Class.forName(descriptors[idx]); return z; } } catch (Exception e) { throw new RuntimeException(e.toString()); } return (Class<?>)id; }

    // Call sites start out bound to bootstrapInvoke, which resolves the real target on first use and relinks the site.
    private static final CallSite bootstrapCallSite(MethodHandles.Lookup lookup, String invocationType, MethodType type) { MutableCallSite callSite = new MutableCallSite(type); try { callSite.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(bootstrapInvokeHandle().asCollector(Object[].class, type.parameterCount()), 0, lookup, callSite, invocationType, type), type)); return callSite; } catch (Exception e) { throw new RuntimeException(new StringBuilder().append("").append(" : ").append(invocationType).append(" : ").append(type.toString()).toString(), e); } }

    /**
     * Because T is erased, the cast does nothing at run time, so the original throwable, checked
     * or not, propagates unchanged. The RuntimeException return type only lets callers write
     * throw.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow$(Throwable t) throws T { throw (T)t; }
    /**
     * Runs only until the site is relinked. The last collected argument is the boxed long key;
     * createMethodHandle drops that trailing long from the handle it builds, so the handle matches
     * the site type. setTarget sends later calls straight to the resolved member, and this first
     * call spreads args into the same handle.
     */
    private static Object bootstrapInvoke(MethodHandles.Lookup lookup, MutableCallSite callSite, String invocationType, MethodType type, Object[] args) { try { MethodHandle mh = createMethodHandle(lookup, callSite, invocationType, type, (Long)args[args.length - 1]); callSite.setTarget(MethodHandles.explicitCastArguments(mh, type)); return mh.asSpreader(Object[].class, args.length).invoke(args); } catch (Throwable t) { throw rethrow$(t); } }
    /**
     * Slot 1 is pre-resolved to int.class with its descriptor already set, so decodeIndex returns
     * early and resolveClass returns the class without loading anything. The other slots start as
     * Strings to decode on first use.
     */
    private static void initStrings() { resolvedCache[0] = ""; resolvedCache[1] = int.class; descriptors[1] = "java/lang/Integer"; resolvedCache[2] = ""; resolvedCache[3] = ""; resolvedCache[4] = ""; }

    /**
     * Cell 0 holds this handle. A reflective lookup failure is stored as the matching LinkageError
     * and rethrown by get on this and every later call.
     */
    private static final MethodHandle bootstrapInvokeHandle() { Linkage linked = Linkage.cells.get(0); if (linked == null) { try { linked = Linkage.keep(0, MethodHandles.lookup().findStatic(DemoWindow.class, "", bootstrapInvokeType()), null); } catch (ReflectiveOperationException error) { linked = Linkage.keep(0, null, Linkage.failure(error)); } catch (LinkageError error) { linked = Linkage.keep(0, null, error); } } return (MethodHandle) linked.get(); }
    /**
     * Parameter list and Object return type line up with bootstrapInvoke's signature, which is
     * what lets asCollector and insertArguments prebind the first four arguments.
     */
    private static final MethodType bootstrapInvokeType() { Class<?>[] parameters = { MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class }; return MethodType.methodType(Object.class, parameters); }

    /**
     * Cell 2 holds this handle, with the same failure caching as cell 0.
     */
    private static final MethodHandle bootstrapCallSiteHandle() { Linkage linked = Linkage.cells.get(2); if (linked == null) { try { linked = Linkage.keep(2, MethodHandles.lookup().findStatic(DemoWindow.class, "", bootstrapCallSiteType()), null); } catch (ReflectiveOperationException error) { linked = Linkage.keep(2, null, Linkage.failure(error)); } catch (LinkageError error) { linked = Linkage.keep(2, null, error); } } return (MethodHandle) linked.get(); }
    /**
     * Lookup, String and MethodType returning CallSite line up with bootstrapCallSite's signature.
     */
    private static final MethodType bootstrapCallSiteType() { Class<?>[] parameters = { MethodHandles.Lookup.class, String.class, MethodType.class }; return MethodType.methodType(CallSite.class, parameters); }
    /**
     * Linkage.site compares the linked target's type with this exact type, which invokeExact in
     * the loaders requires.
     */
    private static final MethodType loadStringType() { Class<?>[] parameters = { int.class, long.class }; return MethodType.methodType(String.class, parameters); }

    /**
     * Cell 1 holds this loader's call site; a LinkageError while linking is cached and rethrown on
     * every later call.
     */
    private static final String loadString0(int a, long b) { Linkage linked = Linkage.cells.get(1); if (linked == null) { try { linked = Linkage.keep(1, Linkage.site(bootstrapCallSiteHandle(), MethodHandles.lookup(), "", loadStringType()), null); } catch (LinkageError error) { linked = Linkage.keep(1, null, error); } } try { return (String) ((CallSite) linked.get()).getTarget().invokeExact(a, b); } catch (Throwable thrown) { throw Linkage.pass(thrown); } }
    /**
     * Same as loadString0, but with cell 3, so it owns a separate call site.
     */
    private static final String loadString1(int a, long b) { Linkage linked = Linkage.cells.get(3); if (linked == null) { try { linked = Linkage.keep(3, Linkage.site(bootstrapCallSiteHandle(), MethodHandles.lookup(), "", loadStringType()), null); } catch (LinkageError error) { linked = Linkage.keep(3, null, error); } } try { return (String) ((CallSite) linked.get()).getTarget().invokeExact(a, b); } catch (Throwable thrown) { throw Linkage.pass(thrown); } }
    /**
     * Same again with cell 4.
     */
    private static final String loadString2(int a, long b) { Linkage linked = Linkage.cells.get(4); if (linked == null) { try { linked = Linkage.keep(4, Linkage.site(bootstrapCallSiteHandle(), MethodHandles.lookup(), "", loadStringType()), null); } catch (LinkageError error) { linked = Linkage.keep(4, null, error); } } try { return (String) ((CallSite) linked.get()).getTarget().invokeExact(a, b); } catch (Throwable thrown) { throw Linkage.pass(thrown); } }

    // Holds a lazily linked handle or call site, or the error raised while linking it.
    private static final class Linkage
    {
        /**
         * Five cells: 0 and 2 hold bootstrap handles, and 1, 3 and 4 hold the three loader call
         * sites.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(5);
        /**
         * Handle or call site on success; null when error is set.
         */
        final Object value;
        /**
         * Non-null means linking failed.
         */
        final LinkageError error;

        Linkage(Object value, LinkageError error) { this.value = value; this.error = error; }

        /**
         * compareAndSet keeps only the first value stored in a cell, so under a race every caller
         * gets the same Linkage even if linking ran twice.
         */
        static Linkage keep(int cell, Object value, LinkageError error) { cells.compareAndSet(cell, null, new Linkage(value, error)); return cells.get(cell); }

        /**
         * A failed link throws the same stored error object on every call.
         */
        Object get() { if (error != null) throw error; return value; }

        /**
         * arguments[2] is the requested MethodType; the result must be a CallSite whose target has
         * exactly that type. Errors pass through unchanged, and anything else is wrapped in
         * BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) { try { Object made = bootstrap.invokeWithArguments(arguments); if (!(made instanceof CallSite)) throw new ClassCastException(); if (!((CallSite) made).getTarget().type().equals(arguments[2])) throw new WrongMethodTypeException(); return made; } catch (Error error) { throw error; } catch (Throwable thrown) { throw new BootstrapMethodError(thrown); } }

        /**
         * Requires a bootstrap that takes at least two parameters with a Lookup first. The
         * identity handle on the class in arguments[2] casts the bootstrap's result to that class.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) { try { if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError(); return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments)); } catch (Error error) { throw error; } catch (Throwable thrown) { throw new BootstrapMethodError(thrown); } }

        /**
         * A LinkageError cause is returned as is. Otherwise the exception type picks the error:
         * IllegalAccessException, NoSuchMethodException and NoSuchFieldException each map to their
         * own error, and anything else gives IncompatibleClassChangeError. The cause is kept.
         */
        static LinkageError failure(ReflectiveOperationException thrown) { if (thrown.getCause() instanceof LinkageError) return (LinkageError) thrown.getCause(); LinkageError error = new IncompatibleClassChangeError(thrown.getMessage()); if (thrown instanceof IllegalAccessException) error = new IllegalAccessError(thrown.getMessage()); if (thrown instanceof NoSuchMethodException) error = new NoSuchMethodError(thrown.getMessage()); if (thrown instanceof NoSuchFieldException) error = new NoSuchFieldError(thrown.getMessage()); error.initCause(thrown.getCause() == null ? thrown : thrown.getCause()); return error; }

        /**
         * Same erased-cast rethrow as rethrow$, used by the loaders so that invokeExact's
         * Throwable escapes without wrapping.
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T { throw (T) thrown; }
    }
}
