/*
 * Runs a particle demo scene in an 800x600 window and obtains some of its text through lazily
 * linked call sites. init builds a sprite and three particle spawners, then update and onRender
 * drive the scene, and onKeyHook exits or toggles the scene mode. Each decode helper caches its
 * own call site in a Linkage cell. The bootstrap path installs a MutableCallSite bound to a handle
 * of invokeLinked's shape, which resolves a Field or Method from a packed long and retargets the
 * site. Resolution shares the static cache and names arrays, which initNames fills in the static
 * initializer before any of this runs.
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

public class SampleGame extends BaseScene {

    /**
     * Built in init; update and onRender assume init has run, otherwise they dereference a null
     * scene.
     */
    private Scene scene;
    /**
     * Only ever 1 or 2, and pushed to the scene on each toggle from key 57.
     */
    private int mode = 2; // start mode
    /**
     * Per-cell slots indexed by the top bits of a packed long. Each starts as an encoded string or
     * a ready Class, and is replaced by the resolved Class, Field or Method on first use.
     */
    private static final Object[] cache = new Object[5];
    /**
     * Decoded text for each cache cell; a non-null entry tells decodeIndex the cell is already
     * decoded.
     */
    private static final String[] names = new String[5];

    public SampleGame() {
        super(Strings.get(5046));
    }

    public static void main(String[] args) {
        try {
            GameWindow2 win = new GameWindow2(new SampleGame());
            win.setDisplayMode(800, 600, false);
            win.start();
        } catch (FlaggedException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void init(GameContext ctx) throws FlaggedException {
        // The sprite name comes from decodeSprite, whose first call links its call site, so a
        // linkage failure surfaces here as an unchecked throwable.
        Sprite sprite = new Sprite(decodeSprite(5047, 300456257240698L), true);
        scene = new Scene(sprite);
        // The three spawners share y 300 at x 200, 400 and 600, each with its own float argument
        // (60, 45 and 30).
        scene.add(new ParticleSpawner(400, 300, 45.0F));
        scene.add(new ParticleSpawner(200, 300, 60.0F));
        scene.add(new ParticleSpawner(600, 300, 30.0F));
    }

    @Override
    public void update(GameContext ctx, int delta) {
        // delta is forwarded unchanged; the scene does all timing.
        scene.update(delta);
    }

    @Override
    public void onRender(GameContext ctx, Graphics g) {
        for (int i = 0; i < 100; i++) {
            g.scale(1.0F, 1.0F);
            scene.render();
        }
        g.restore();
        g.drawText(decodeLabel(5048, 300456257240698L), 200.0F, 500.0F);
        // The shown count is scene.getCount() times 100, so a count of 3 is displayed as 300.
        g.drawText(decodeCount(5049, 300456257240698L) + (scene.getCount() * 100), 200.0F, 520.0F);
    }

    @Override
    public void onKeyHook(int keycode, char keyChar) {
        // Key code 1 ends the JVM at once with status 0.
        if (keycode == 1) {
            System.exit(0);
        }
        if (keycode == 57) {
            // toggles between mode 1 and mode 2
            mode = (mode == 1) ? 2 : 1;
            // The new mode is pushed right after the toggle so the field and the scene stay in
            // step; starting from 2, the first press gives 1.
            scene.setMode(mode);
        }
    }

    private static void initNames() {
        // Cells 0, 2, 3 and 4 start as encoded strings awaiting decodeIndex. Cell 1 already holds
        // int.class, so loadClass returns it directly, and names[1] is preset so decodeIndex skips
        // it.
        cache[0] = "";
        cache[1] = int.class;
        names[1] = "java/lang/Integer";
        cache[2] = "";
        cache[3] = "";
        cache[4] = "";
    }

    static {
        // Class initialization runs this before any static method, so the resolvers always see
        // filled cells.
        initNames();
    }

    // decodes the name held in the packed cell once and returns the cell's index
    private static int decodeIndex(long packed) {
        // The top 18 bits pick the cell, bits 42 to 47 pick a key, and the low 42 bits hold six
        // 7-bit values.
        int cellIndex = (int) (packed >>> 46);
        // Decoded cells return at once, and so do cells already resolved to a non-string, so each
        // cell is decoded at most once.
        if (names[cellIndex] != null) return cellIndex;
        Object cell = cache[cellIndex];
        if (!(cell instanceof String)) return cellIndex;
        int keySelector = (int) ((packed >>> 42) & 0x3FL) % 64;
        int key = KEY_SELECTORS[keySelector];
        int[] keys = new int[6];
        // The 7-bit values are read from the high end first, and each is reduced by the key modulo
        // 128; for example, 5 with key 9 gives -4, which wraps to 124.
        for (int k = 0; k < 6; k++) {
            int b = (int) ((packed >>> (7 * (5 - k))) & 0x7FL);
            int d = b - key;
            if (d < 0) d += 128;
            keys[k] = d;
        }
        char[] data = ((String) cell).toCharArray();
        // Chars are XORed with the six values in turn; a zero value ends decoding and leaves the
        // rest of the text as stored.
        for (int d = 0; d < data.length; d++) {
            int ks = keys[d % keys.length];
            if (ks == 0) break;
            data[d] = (char) (data[d] ^ ks);
        }
        // cache keeps the encoded string, so the resolvers can still tell that the cell is
        // unresolved.
        names[cellIndex] = new String(data);
        return cellIndex;
    }

    /**
     * 64 entries, one per 6-bit selector, so every selector value indexes in range.
     */
    private static final int[] KEY_SELECTORS = {
        0x02, 0x1F, 0x04, 0x37, 0x03, 0x2F, 0x1D, 0x0F,
        0x1B, 0x00, 0x38, 0x13, 0x31, 0x16, 0x21, 0x19,
        0x2B, 0x23, 0x34, 0x0B, 0x11, 0x32, 0x2E, 0x2D,
        0x15, 0x07, 0x14, 0x20, 0x01, 0x33, 0x0A, 0x3E,
        0x3D, 0x30, 0x1C, 0x1E, 0x10, 0x22, 0x18, 0x24,
        0x36, 0x39, 0x3C, 0x3A, 0x08, 0x06, 0x12, 0x2C,
        0x3B, 0x28, 0x2A, 0x0D, 0x0C, 0x0E, 0x05, 0x29,
        0x3F, 0x25, 0x35, 0x09, 0x17, 0x1A, 0x27, 0x26
    };

    /**
     * Returns the cell's Class, loading it by decoded name on first use and caching the Class in
     * place of the string. A load failure becomes a RuntimeException that carries only the
     * message.
     */
    private static Class loadClass(long packed) {
        int cellIndex = decodeIndex(packed);
        Object cell = cache[cellIndex];
        try {
            if (cell instanceof String) {
                Class resolved = Class.forName(names[cellIndex]);
                cache[cellIndex] = resolved;
                return resolved;
            }
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
        return (Class) cell;
    }

    /**
     * Looks only at fields declared by targetClass itself and needs both the exact name and the
     * exact type; returns null if none matches.
     */
    private static Field getMatchingField(Class targetClass, String name, Class type) {
        Field[] fields = targetClass.getDeclaredFields();
        for (Field f : fields) {
            if (f.getName().equals(name)) {
                if (f.getType() == type) {
                    return f;
                }
            }
        }
        return null;
    }

    /**
     * Searches ctype, then its interfaces depth-first in declaration order, and returns the first
     * match or null.
     */
    private static Field findField(Class ctype, String name, Class type) {
        Field f = getMatchingField(ctype, name, type);
        if (f != null) {
            return f;
        }
        Class[] tface = ctype.getInterfaces();
        if (tface != null) {
            for (int x = 0; x < tface.length; x++) {
                f = findField(tface[x], name, type);
                if (f != null) {
                    return f;
                }
            }
        }
        return null;
    }

    /**
     * The decoded text holds three parts separated by char code 8: a base-36 packed value for the
     * owner class, the field name, and a base-36 packed value for the field type.
     */
    private static Field resolveField(long packed) {
        int cellIndex = decodeIndex(packed);
        Object cell = cache[cellIndex];
        if (cell instanceof String) {
            String packed_ = names[cellIndex];
            StringBuffer b = new StringBuffer();
            int dot1 = packed_.indexOf(8, 0);
            // Each base-36 part is itself a packed long, so class names resolve through other
            // cells.
            Class ctype = loadClass(Long.parseLong(packed_.substring(0, dot1), 36));
            int dot2 = packed_.indexOf(8, dot1 + 1);
            String fname = packed_.substring(dot1 + 1, dot2);
            Class ftype = loadClass(Long.parseLong(packed_.substring(dot2 + 1), 36));
            Class tMatch = ctype;
            Field f = null;
            // Walks up the superclass chain, checking each class's declared fields and then its
            // interfaces, until java.lang.Object has been checked.
            while (true) {
                f = getMatchingField(tMatch, fname, ftype);
                if (f != null) {
                    cache[cellIndex] = f;
                    return f;
                }
                Class[] tface = tMatch.getInterfaces();
                if (tface != null) {
                    for (int x = 0; x < tface.length; x++) {
                        f = findField(tface[x], fname, ftype);
                        if (f != null) {
                            cache[cellIndex] = f;
                            return f;
                        }
                    }
                }
                if (tMatch.getName().equals("java.lang.Object")) break;
                tMatch = tMatch.getSuperclass();
                // A class with no superclass continues the walk from the class loaded by a fixed
                // packed value.
                if (tMatch == null) {
                    tMatch = loadClass(271577151896900L);
                }
            }
            // Reached only after the walk ends without a match; the message names the owner class,
            // the field type and the field name.
            b.append("NoSuchFieldException").append(" in ").append(ctype.getName()).append(' ');
            b.append(ftype.getName()).append(' ').append(fname);
            throw new RuntimeException(b.toString());
        }
        return (Field) cell;
    }

    /**
     * Matches declared methods on name, exact return type and exact parameter types; p_length must
     * not exceed params.length.
     */
    private static Method getMatchingMethod(Class targetClass, String name, Class rtype, int p_length, Class[] params) {
        Method[] methods = targetClass.getDeclaredMethods();
        for (Method m : methods) {
            if (m.getName().equals(name)) {
                if (m.getReturnType() == rtype) {
                    Class[] t = m.getParameterTypes();
                    if (t.length == p_length) {
                        boolean found = true;
                        for (int j = 0; j < p_length; j++) {
                            if (t[j] != params[j]) {
                                found = false;
                                break;
                            }
                        }
                        if (found) return m;
                    }
                }
            }
        }
        return null;
    }

    private static Method findMethod(Class ctype, String name, Class rtype, int p_length, Class[] params) {
        Method m = getMatchingMethod(ctype, name, rtype, p_length, params);
        if (m != null) {
            return m;
        }
        Class[] tface = ctype.getInterfaces();
        if (tface != null) {
            for (int x = 0; x < tface.length; x++) {
                m = findMethod(tface[x], name, rtype, p_length, params);
                if (m != null) {
                    return m;
                }
            }
        }
        return null;
    }

    /**
     * The decoded text holds the owner class part and the method name, then a run of base-36
     * packed classes, each terminated by char code 8: the parameter types, with the return type
     * last.
     */
    private static Method resolveMethod(long packed) {
        int cellIndex = decodeIndex(packed);
        Object cell = cache[cellIndex];
        if (cell instanceof String) {
            String packed_ = names[cellIndex];
            StringBuffer b = new StringBuffer();
            int dot1 = packed_.indexOf(8, 0);
            Class ctype = loadClass(Long.parseLong(packed_.substring(0, dot1), 36));
            int dot2 = packed_.indexOf(8, dot1 + 1);
            String mname = packed_.substring(dot1 + 1, dot2);
            Class rtype = null;
            int slen = -1;
            int dItr = dot2;
            // Counts the terminated parts after the name. With two parameters and a return type
            // there are three parts, so slen is 3 and params holds 2.
            while (true) { slen++; dItr++; if ((dItr = packed_.indexOf(8, dItr)) <= -1) break; }
            Class[] params = new Class[(slen - 1)];
            for (int i = 0, dot = dot2 + 1; i < slen; i++) {
                int dot3 = packed_.indexOf(8, dot);
                String s = packed_.substring(dot, dot3);
                // rtype is overwritten on each pass, so after the loop it holds the last part, the
                // return type.
                rtype = loadClass(Long.parseLong(s, 36));
                if (i < params.length) {
                    params[i] = rtype;
                }
                dot = dot3 + 1;
            }
            Class tMatch = ctype;
            Method m = null;
            // First pass: declared methods along the superclass chain only.
            while (true) {
                m = getMatchingMethod(tMatch, mname, rtype, (slen - 1), params);
                if (m != null) {
                    cache[cellIndex] = m;
                    return m;
                }
                if (tMatch.getName().equals("java.lang.Object")) break;
                tMatch = tMatch.getSuperclass();
                if (tMatch == null) {
                    tMatch = loadClass(271577151896900L);
                    break;
                }
            }
            // Second pass: restarts from ctype and searches the interfaces of each class in the
            // chain.
            tMatch = ctype;
            while (true) {
                Class[] tface = tMatch.getInterfaces();
                if (tface != null) {
                    for (int x = 0; x < tface.length; x++) {
                        m = findMethod(tface[x], mname, rtype, (slen - 1), params);
                        if (m != null) {
                            cache[cellIndex] = m;
                            return m;
                        }
                    }
                }
                if (tMatch.getName().equals("java.lang.Object")) break;
                tMatch = tMatch.getSuperclass();
                if (tMatch == null) {
                    tMatch = loadClass(271577151896900L);
                }
            }
            // The message spells out the missing signature, for example Owner R name(A, B).
            b.append("NoSuchMethodException").append(" in ").append(ctype.getName()).append(' ');
            b.append(rtype.getName()).append(' ').append(mname).append('(');
            int i = 0;
            while (i < (slen - 1)) {
                b.append(params[i].getName());
                i++;
                if (i < (slen - 1)) {
                    b.append(", ");
                }
            }
            b.append(')');
            throw new RuntimeException(b.toString());
        }
        return (Method) cell;
    }

    /**
     * Builds a MutableCallSite of the requested type. Its initial target collects every call
     * argument into an Object[] and passes that array to the handle from linkHandleA, after the
     * lookup, site, name and type.
     */
    private static CallSite bootstrap(MethodHandles.Lookup lookup, String opname, MethodType types) {
        MutableCallSite mcs = new MutableCallSite(types);
        try {
            Object bootstrapObject = linkHandleA();
            MethodType type = types;
            // asCollector gathers all types.parameterCount() arguments, and insertArguments then
            // fixes the first four parameters of the handle's Lookup, MutableCallSite, String,
            // MethodType, Object[] shape.
            MethodHandle delegate = MethodHandles.insertArguments(((MethodHandle) bootstrapObject).asCollector(Object[].class, types.parameterCount()), 0, lookup, mcs, opname, types);
            // explicitCastArguments adapts the Object-typed handle to the exact site type, boxing
            // and unboxing as needed.
            mcs.setTarget(MethodHandles.explicitCastArguments(delegate, type));
            return mcs;
        } catch (Exception e) {
            throw new RuntimeException("" + " : " + opname + " : " + types.toString(), e);
        }
    }

    /**
     * The first char of opname picks the kind of access, and the packed value names the cell to
     * resolve.
     */
    private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite callsite, String opname, MethodType types, long packed) {
        char op = opname.charAt(0);
        Field f = null;
        Method m = null;
        try {
            MethodHandle methodhandle = null;
            // Four op chars request field access: instance getter, instance setter, static getter
            // and static setter, in that order. Every other char resolves a method.
            if (op == 'o' || op == '\u00f4' || op == 'z' || op == '\u00e0') {
                f = resolveField(packed);
                Class fclass = f.getDeclaringClass();
                String fname = f.getName();
                Class ftype = f.getType();
                if (op == 'o') {
                    methodhandle = lookup.findGetter(fclass, fname, ftype);
                } else if (op == '\u00f4') {
                    methodhandle = lookup.findSetter(fclass, fname, ftype);
                } else if (op == 'z') {
                    methodhandle = lookup.findStaticGetter(fclass, fname, ftype);
                } else {
                    methodhandle = lookup.findStaticSetter(fclass, fname, ftype);
                }
            } else {
                m = resolveMethod(packed);
                Class mclass = m.getDeclaringClass();
                String mname = m.getName();
                MethodType mtype = MethodType.methodType(m.getReturnType(), m.getParameterTypes());
                // For methods, one char asks for a virtual handle and another for a static handle;
                // any other char gives a special handle with the declaring class as caller.
                if (op == '\u00cb') {
                    methodhandle = lookup.findVirtual(mclass, mname, mtype);
                } else if (op == '\u00e2') {
                    methodhandle = lookup.findStatic(mclass, mname, mtype);
                } else {
                    methodhandle = lookup.findSpecial(mclass, mname, mtype, mclass);
                }
            }
            // The site type ends with the packed long, so that trailing argument is dropped and
            // the real target never sees it.
            return MethodHandles.dropArguments(methodhandle, types.parameterCount() - 1, long.class);
        } catch (Exception e) {
            StringBuilder b = new StringBuilder();
            // The message names the exception class, the resolved member if there is one, and the
            // cause.
            b.append(e.getClass().getName()).append(" : ").append(f != null ? f.toString() : m != null ? m.toString() : " null ").append(" : ").append(e.toString());
            throw new RuntimeException(b.toString());
        }
    }

    /**
     * Runs on the first call through a site. It resolves the real handle and retargets the site so
     * later calls skip this method, then performs the current call itself.
     */
    private static Object invokeLinked(MethodHandles.Lookup lookup, MutableCallSite callsite, String opname, MethodType type, Object[] args) {
        Object result = null;
        try {
            // The packed long must be the final call argument; any other last argument fails the
            // cast.
            long packed = ((Long) args[args.length - 1]).longValue();
            MethodHandle h = resolveHandle(lookup, callsite, opname, type, packed);
            callsite.setTarget(MethodHandles.explicitCastArguments(h, type));
            result = h.asSpreader(Object[].class, args.length).invoke(args);
        } catch (Throwable e) {
            // Throwables, checked or not, are rethrown unchanged through sneakyThrow.
            throw sneakyThrow(e);
        }
        return result;
    }

    /**
     * Holds one resolved value or one linkage error per index in cells, so a failure is remembered
     * and rethrown on every later use.
     */
    private static final class Linkage {

        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(5);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int index, Object value, LinkageError error) {
            // compareAndSet keeps whichever entry landed first when threads race, so the returned
            // cell may differ from the one just built.
            cells.compareAndSet(index, null, new Linkage(value, error));
            return cells.get(index);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Calls a bootstrap handle and checks that it returned a CallSite whose target type equals
         * args[2]. Errors pass through; other throwables become BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object site = bootstrap.invokeWithArguments(args);
                if (!(site instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite)site).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
                return site;
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        /**
         * Requires a bootstrap with at least two parameters, the first a Lookup, and casts its
         * result to the class in args[2] through an identity handle.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>)args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        /**
         * Prefers an existing LinkageError cause. Otherwise it maps access, missing-method and
         * missing-field exceptions to the matching Error, with IncompatibleClassChangeError for
         * everything else.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) return (LinkageError)e.getCause();
            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) error = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException) error = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException) error = new NoSuchFieldError(e.getMessage());
            error.initCause((e.getCause() == null) ? e : e.getCause());
            return error;
        }

        /**
         * Erasure makes the cast a no-op, so any throwable leaves without a throws clause.
         */
        static <T extends Throwable> RuntimeException pass(Throwable e) throws T {
            throw (T)e;
        }
    }

    /**
     * Looks up a static handle of linkTypeA's shape once and keeps it in cell 0. Success or
     * failure is cached, and get rethrows a cached failure.
     */
    private static MethodHandle linkHandleA() {
        Linkage linkage = Linkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(0, MethodHandles.lookup().findStatic(SampleGame.class, "", linkTypeA()), null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(0, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linkage = Linkage.keep(0, null, e);
            }
        }
        return (MethodHandle)linkage.get();
    }

    private static MethodType linkTypeA() {
        Class<?>[] types = { MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class };
        return MethodType.methodType(Object.class, types);
    }

    /**
     * Cell 1 holds this helper's own call site, built through linkHandleB with type (int,
     * long)String. invokeExact then needs exactly an int, a long and a String result, which the
     * cast supplies.
     */
    private static String decodeSprite(int index, long key) {
        Linkage linkage = Linkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(1, Linkage.site(linkHandleB(), MethodHandles.lookup(), "", linkTypeC()), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(1, null, e);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }

    /**
     * Same caching as linkHandleA, in cell 2, for a handle of linkTypeB's shape, which is also
     * bootstrap's shape.
     */
    private static MethodHandle linkHandleB() {
        Linkage linkage = Linkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(2, MethodHandles.lookup().findStatic(SampleGame.class, "", linkTypeB()), null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(2, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linkage = Linkage.keep(2, null, e);
            }
        }
        return (MethodHandle)linkage.get();
    }

    private static MethodType linkTypeB() {
        Class<?>[] types = { MethodHandles.Lookup.class, String.class, MethodType.class };
        return MethodType.methodType(CallSite.class, types);
    }

    /**
     * The type that every decode helper's call site must have; Linkage.site rejects any other
     * target type.
     */
    private static MethodType linkTypeC() {
        Class<?>[] types = { int.class, long.class };
        return MethodType.methodType(String.class, types);
    }

    /**
     * Same pattern as decodeSprite with its own cell 3, so each helper links independently.
     */
    private static String decodeLabel(int index, long key) {
        Linkage linkage = Linkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(3, Linkage.site(linkHandleB(), MethodHandles.lookup(), "", linkTypeC()), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(3, null, e);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }

    /**
     * Same pattern again, in cell 4.
     */
    private static String decodeCount(int index, long key) {
        Linkage linkage = Linkage.cells.get(4);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(4, Linkage.site(linkHandleB(), MethodHandles.lookup(), "", linkTypeC()), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(4, null, e);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }

    /**
     * Rethrows t unchecked; callers write throw sneakyThrow(t) so the compiler sees the method end
     * there.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }


}
