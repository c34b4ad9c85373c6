/*
 * Provides a stroke style that adds a thickness and a scale to LineStyle and exposes both through
 * the item list that getItems builds and setItems reads. Its labels and member accesses go through
 * lazily linked call sites. A label call looks up a bootstrap handle, builds a MutableCallSite
 * whose first target packs the arguments into an array and hands them to a resolver. The resolver
 * decodes a long key into an entry of the shared cache and classNames tables, resolves a class,
 * field or method by reflection, and installs a matching handle. Resolved entries replace their
 * strings in cache, so each key is decoded and looked up once.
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
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class StrokeStyle extends LineStyle {
    /**
     * Defaults to 3, which lies inside the 1 to 100 range that getItems offers for this value.
     */
    private float thickness = 3f;
    /**
     * Defaults to 1, inside the 0.5 to 50 range that getItems offers.
     */
    private float scale = 1f;
    /**
     * Slot per key index: a String marks an entry not yet resolved, and a Class, Field or Method
     * is a resolved one that replaces it.
     */
    private static final Object[] cache;
    /**
     * Decoded text for each slot of cache, filled by decodeIndex; both arrays are indexed by the
     * same idx taken from the top bits of a key.
     */
    private static final String[] classNames;
    static {
        cache = new Object[5];
        classNames = new String[5];

        // Must run before any key is decoded, because decodeIndex reads both tables and would
        // otherwise see null slots.
        initTables();
    }

    /**
     * Unlike the no-argument constructor, this one does not call initListener.
     */
    public StrokeStyle(int color, Color background) {
        super(color, background);
    }

    /**
     * Sets up the base style, then registers a PropertyListener built from this instance.
     */
    public StrokeStyle() {
        super();
        initListener(new PropertyListener(this, null));
    }

    @Override
    public String toString() {
        // Takes its text from a linked call site rather than from the fields, so it does not show
        // thickness or scale.
        return labelSite0(841, 319161294307296L);
    }

    /**
     * Searches only the fields declared directly on cls, private ones included, and needs an exact
     * type match by identity; returns the first match, or null so callers can go on to interfaces
     * and superclasses.
     */
    private static Field findField(Class cls, String name, Class type) {
        for (Field f : cls.getDeclaredFields()) {
            if (f.getName().equals(name) && f.getType() == type) {
                return f;
            }
        }

        return null;
    }

    /**
     * Stores the value with no range check; the 1 to 100 bounds go only into the option that
     * getItems builds.
     */
    public void setThickness(float thickness) {
        this.thickness = thickness;
    }

    /**
     * Matches a declared method by name, identical return type and identical parameter types in
     * order; inherited methods are not seen here, and with argc 0 any no-argument method with that
     * name and return type matches.
     */
    private static Method findMethod(Class cls, String name, Class r, int argc, Class[] argv) {
        for (Method m : cls.getDeclaredMethods()) {
            if (!m.getName().equals(name))
                continue;

            if (m.getReturnType() == r) {
                Class[] args = m.getParameterTypes();
                if (args.length == argc) {
                    int i;
                    for (i = 0; i < argc; i++) {
                        if (args[i] != argv[i])
                            break;
                    }

                    // The loop only reaches argc when no parameter broke the match; with two
                    // parameters and a mismatch on the second, i stays 1 and the search goes on.
                    if (i == argc)
                        return m;
                }
            }
        }

        return null;
    }

    /**
     * Package-level read access to the scale field without going through an instance getter.
     */
    static float scaleOf(StrokeStyle d) {
        return d.scale;
    }

    /**
     * Links a call site whose first target collects every argument into an Object[] and prepends
     * caller, site, name and type, so the first call runs the resolver with all of them.
     */
    private static CallSite bootstrap(MethodHandles.Lookup caller, String name, MethodType type) {
        MutableCallSite site = new MutableCallSite(type);
        try {
            MethodHandle target = MethodHandles.insertArguments(
                    collectorHandle().asCollector(Object[].class, type.parameterCount()),
                    0, caller, site, name, type);
            // Casts the collector's generic Object signature back to the exact type of the call
            // site, which setTarget requires.
            target = MethodHandles.explicitCastArguments(target, type);
            site.setTarget(target);
            return site;
        } catch (Exception e) {
            throw new RuntimeException("" + " : " + name + " : " + type.toString(), e);
        }
    }

    /**
     * Runs on the first call through a site: resolves the real handle, installs it, and then
     * completes this first call by spreading the collected arguments into it.
     */
    private static Object bootstrapInvoke(
            MethodHandles.Lookup caller,
            MutableCallSite site,
            String name,
            MethodType type,
            Object[] args) {
        try {
            String ss = name;
            // The key always travels as the last argument, boxed as a Long by the collector.
            long l = (long)args[args.length - 1];
            MethodHandle target = resolveHandle(caller, site, ss, type, l);
            // install the resolved target so later calls skip resolution
            site.setTarget(MethodHandles.explicitCastArguments(target, type));
            Object[] realArgs = args;
            // The resolved handle still takes the trailing key, which it then ignores, so all
            // collected arguments including the key are spread into it.
            return target.asSpreader(Object[].class, realArgs.length).invoke(realArgs);
        } catch (Throwable e) {
            // Rethrows the original throwable unwrapped, checked or not, so callers see the same
            // exception the target raised.
            throw StrokeStyle.rethrow(e);
        }
    }

    // the first character of the name selects the kind of member handle to build
    private static MethodHandle resolveHandle(
            MethodHandles.Lookup caller,
            MutableCallSite site,
            String id,
            MethodType type,
            long m) {
        // Lower-case z and f and the two symbol characters select field access; every other
        // character selects a method.
        char op = id.charAt(0);
        Field f = null;
        Method method = null;
        try {
            MethodHandle mh;
            if (op != 'z' && op != 'f' && op != 'µ' && op != '£') {
                method = StrokeStyle.resolveMethod(m);
                Class cls = method.getDeclaringClass();
                String name = method.getName();
                MethodType mt = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                // Z gives a virtual call and x a static one; any other character falls through to
                // findSpecial with cls as its own special caller, which needs the caller's lookup
                // to have private access to cls.
                if (op == 'Z') {
                    mh = caller.findVirtual(cls, name, mt);
                } else if (op == 'x') {
                    mh = caller.findStatic(cls, name, mt);
                } else {
                    mh = caller.findSpecial(cls, name, mt, cls);
                }
            } else {
                f = StrokeStyle.resolveField(m);
                Class cls = f.getDeclaringClass();
                String name = f.getName();
                Class fType = f.getType();
                if (op == 'z') {
                    mh = caller.findGetter(cls, name, fType);
                } else if (op == 'f') {
                    mh = caller.findSetter(cls, name, fType);
                } else if (op == 'µ') {
                    mh = caller.findStaticGetter(cls, name, fType);
                } else {
                    mh = caller.findStaticSetter(cls, name, fType);
                }
            }

            // Appends an ignored long parameter at the last position so the handle's type lines up
            // with the call site, whose last argument is the key.
            return MethodHandles.dropArguments(
                    mh,
                    type.parameterCount() - 1,
                    long.class
            );

        } catch (Exception e) {
            // The message names the member that was found before the failure, so a lookup error
            // can be told apart from a failed decode, which reports null.
            throw new RuntimeException(e.getClass().getName() + " : "
                    + ((f != null) ? f.toString() : (method != null) ? method.toString() : " null ")
                    + " : " + e.toString());
        }
    }

    /**
     * Stores the value with no range check; the 0.5 to 50 bounds apply only to the option built in
     * getItems.
     */
    public void setScale(float scale) {
        this.scale = scale;
    }

    // the top bits hold the table index, the remaining bits the key used to decode its string
    private static int decodeIndex(long m) {
        int idx = (int)(m >>> 46);
        // A slot whose text is already decoded is returned at once, so the decode below runs at
        // most once per index.
        if (classNames[idx] != null)
            return idx;

        // Only a pending String is decoded; a slot that already holds a resolved object such as a
        // Class is returned as is.
        Object o = cache[idx];
        if (!(o instanceof String))
            return idx;

        // Six bits starting at bit 42 pick the offset n that is subtracted from every key byte
        // below.
        int m2 = (int)(m >>> 42 & 63);
        int n;
        switch (m2) {
            case 0: n = 30; break;
            case 1: n = 60; break;
            case 2: n = 18; break;
            case 3: n = 41; break;
            case 4: n = 7; break;
            case 5: n = 3; break;
            case 6: n = 53; break;
            case 7: n = 1; break;
            case 8: n = 13; break;
            case 9: n = 51; break;
            case 10: n = 12; break;
            case 11: n = 48; break;
            case 12: n = 47; break;
            case 13: n = 59; break;
            case 14: n = 42; break;
            case 15: n = 62; break;
            case 16: n = 33; break;
            case 17: n = 57; break;
            case 18: n = 17; break;
            case 19: n = 27; break;
            case 20: n = 28; break;
            case 21: n = 26; break;
            case 22: n = 43; break;
            case 23: n = 6; break;
            case 24: n = 44; break;
            case 25: n = 2; break;
            case 26: n = 23; break;
            case 27: n = 19; break;
            case 28: n = 37; break;
            case 29: n = 11; break;
            case 30: n = 63; break;
            case 31: n = 52; break;
            case 32: n = 39; break;
            case 33: n = 24; break;
            case 34: n = 5; break;
            case 35: n = 9; break;
            case 36: n = 14; break;
            case 37: n = 50; break;
            case 38: n = 16; break;
            case 39: n = 29; break;
            case 40: n = 22; break;
            case 41: n = 34; break;
            case 42: n = 35; break;
            case 43: n = 61; break;
            case 44: n = 56; break;
            case 45: n = 55; break;
            case 46: n = 31; break;
            case 47: n = 8; break;
            case 48: n = 0; break;
            case 49: n = 21; break;
            case 50: n = 40; break;
            case 51: n = 45; break;
            case 52: n = 4; break;
            case 53: n = 46; break;
            case 54: n = 20; break;
            case 55: n = 38; break;
            case 56: n = 10; break;
            case 57: n = 15; break;
            case 58: n = 58; break;
            case 59: n = 25; break;
            case 60: n = 36; break;
            case 61: n = 54; break;
            case 62: n = 49; break;
            default: n = 32; break;
        }

        // Splits the low 42 bits into six 7-bit values, most significant first: b[0] comes from
        // bits 35 to 41 and b[5] from bits 0 to 6.
        int k = 6;
        int[] b = new int[k];
        for (int i = 0; i < k; i++) {
            int t = (int)(m >>> 7 * ((k - 1) - i) & 127) - n;
            // Wraps the subtraction modulo 128; a 7-bit value of 5 with n = 7 gives -2, which
            // becomes 126.
            if (t < 0) t += 128;
            b[i] = t;
        }

        char[] chars = ((String)o).toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask = b[i % b.length];
            // A zero mask ends the pass, so every later character is left as stored.
            if (mask == 0) break;
            chars[i] ^= mask;
        }

        String className = new String(chars);
        // The decoded text goes into classNames while cache keeps the original String, which tells
        // the resolve methods that this slot is still pending.
        classNames[idx] = className;
        return idx;
    }

    public float getThickness() {
        return this.thickness;
    }

    /**
     * Turns a key into a Field, decoding the slot's text on the first call and caching the Field
     * in the same slot so later calls return it directly.
     */
    private static Field resolveField(long m) {
        int idx = decodeIndex(m);
        Object o = cache[idx];
        // A slot that already holds its Field is returned without parsing.
        if (!(o instanceof String))
            return (Field) o;

        String raw = classNames[idx];
        // raw format: owner class key + SEP + field name + SEP + field type key (keys in base 36)
        final char SEP = (char) 8;
        // The owner and the field type are resolved from base-36 keys through resolveClass, so
        // they can come from other slots of the same tables.
        int p1 = raw.indexOf(SEP);
        Class cls = resolveClass(Long.parseLong(raw.substring(0, p1), 36));

        int p2 = raw.indexOf(SEP, p1 + 1);
        String name = raw.substring(p1 + 1, p2);

        Class fType = resolveClass(Long.parseLong(raw.substring(p2 + 1), 36));
        // Searches the class, then the interfaces of each level depth-first, then moves up the
        // superclass chain, so a field declared nearer to cls is found first.
        Class current = cls;

        while (true) {
            Field f = findField(current, name, fType);
            if (f != null) {
                cache[idx] = f;
                return f;
            }

            Class[] interfaces = current.getInterfaces();
            if (interfaces != null) {
                for(int i = 0; i < interfaces.length; i++) {
                    Field h = findFieldInInterfaces(interfaces[i], name, fType);
                    if (h != null) {
                        cache[idx] = h;
                        return h;
                    }
                }
            }

            // The search ends with an exception once java.lang.Object itself has been searched and
            // nothing matched.
            if (current.getName().equals("java.lang.Object")) {
                StringBuffer sb = new StringBuffer();
                sb.append("NoSuchFieldException in ").append(cls.getName()).append(' ').append(fType.getName()).append(' ').append(name);
                throw new RuntimeException(sb.toString());
            }

            current = current.getSuperclass();
            // A class with no superclass, such as an interface, continues the walk from the class
            // that a fixed key resolves to.
            if (current == null) {
                current = resolveClass(273697158635368L);
            }
        }
    }

    /**
     * Resolves a key to a Method in the same two-step way as resolveField, caching the result in
     * the key's slot.
     */
    private static Method resolveMethod(long m) {
        int idx = decodeIndex(m);
        Object o = cache[idx];
        if (!(o instanceof String))
            return (Method) o;

        String rawMethod = classNames[idx];
        // Format: owner SEP name SEP param1 SEP ... paramN SEP returnType SEP (class keys in base 36)
        final char SEP = (char) 8;
        int p1 = rawMethod.indexOf(SEP);
        Class cls = resolveClass(Long.parseLong(rawMethod.substring(0, p1), 36));
        int p2 = rawMethod.indexOf(SEP, p1 + 1);
        String name = rawMethod.substring(p1 + 1, p2);

        // every separator after the name closes one type
        int typeCount = -1;
        int pos = p2;
        // With one parameter type A and return type R after the name, the text after the name
        // reads A, separator, R, separator; the loop finds two more separators and ends with
        // typeCount 2, so paramCount is 1. The return type must be followed by a separator, or the
        // parse below fails.
        do {
            typeCount++;
            pos++;
        } while ((pos = rawMethod.indexOf(SEP, pos)) > -1);

        int paramCount = typeCount - 1;
        Class[] argv = new Class[paramCount];
        // the last type read is the return type
        Class returnType = null;
        int start = p2 + 1;
        // Every type is read into returnType in turn, and only the first paramCount are kept as
        // parameters, which leaves the last one as the return type.
        for (int i = 0; i < typeCount; i++) {
            int end = rawMethod.indexOf(SEP, start);
            returnType = resolveClass(Long.parseLong(rawMethod.substring(start, end), 36));
            if (i < paramCount) {
                argv[i] = returnType;
            }
            start = end + 1;
        }

        Class current = cls;

        // First pass checks declared methods up the superclass chain only; interfaces are searched
        // by the second pass so that a class method wins over an interface method.
        while (true) {
            Method found = findMethod(current, name, returnType, paramCount, argv);
            if (found != null) {
                cache[idx] = found;
                return found;
            }

            if (current.getName().equals("java.lang.Object")) {
                break;
            }

            // When the chain runs out before reaching Object, the class from the fixed key is
            // resolved, its result is not used, and the pass ends.
            if ((current = current.getSuperclass()) == null) {
                resolveClass(273697158635368L);
                break;
            }
        }

        // Second pass restarts at cls and checks the interfaces at each level of the chain,
        // depth-first, before moving up.
        current = cls;

        while (true) {
            Class[] interfaces = current.getInterfaces();
            if (interfaces != null) {
                for(int i = 0; i < interfaces.length; i++) {
                    Method h = findMethodInInterfaces(interfaces[i], name, returnType, paramCount, argv);
                    if (h != null) {
                        cache[idx] = h;
                        return h;
                    }
                }
            }

            if (current.getName().equals("java.lang.Object")) {
                break;
            }

            if ((current = current.getSuperclass()) == null) {
                current = resolveClass(273697158635368L);
            }
        }

        // Reached only after both passes fail; the message lists the owner, the return type, the
        // name and the parameter types separated by commas.
        StringBuffer sb = new StringBuffer();
        sb.append("NoSuchMethodException in ").append(cls.getName()).append(' ').append(returnType.getName()).append(' ').append(name).append('(');

        int i = 0;
        while (i < paramCount) {
            sb.append(argv[i].getName());
            if (++i < paramCount) {
                sb.append(", ");
            }
        }

        sb.append(')');
        throw new RuntimeException(sb.toString());
    }

    /**
     * Depth-first search of an interface and the interfaces it extends, returning the first match
     * or null.
     */
    private static Method findMethodInInterfaces(Class cls, String name, Class r, int argc,
                                                 Class[] argv) {
        Method m = findMethod(cls, name, r, argc, argv);
        if (m != null) {
            return m;
        }

        Class[] interfaces = cls.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                Method h = findMethodInInterfaces(interfaces[i], name, r, argc, argv);
                if (h != null) {
                    m = h;
                    break;
                }
            }
        }

        return m;
    }

    /**
     * Same depth-first search as findMethodInInterfaces, applied to fields such as interface
     * constants.
     */
    private static Field findFieldInInterfaces(Class cls, String name, Class type) {
        Field f = findField(cls, name, type);
        if (f != null) {
            return f;
        }

        Class[] interfaces = cls.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                Field h = findFieldInInterfaces(interfaces[i], name, type);
                if (h != null) {
                    f = h;
                    break;
                }
            }
        }

        return f;
    }

    /**
     * The base class reads its own items first; this override then looks for two keys whose labels
     * come from linked call sites.
     */
    @Override
    public void setItems(List opts) {
        super.setItems(opts);
        // Items whose key matches neither label are skipped, and a matching item must carry a
        // Float value or the cast fails.
        for (Session o : (List<Session>) opts) {
            if (o.getKey().equals(labelSite1(846, 319161294307296L))) {
                this.thickness = ((Float) o.getValue()).floatValue();
            } else if (o.getKey().equals(labelSite2(847, 319161294307296L))) {
                this.scale = ((Float) o.getValue()).floatValue();
            }
        }
    }

    /**
     * Package-level read access to the thickness field, paired with scaleOf.
     */
    static float thicknessOf(StrokeStyle d) {
        return d.thickness;
    }

    /**
     * Adds two float options to the base list: thickness within 1 to 100 and scale within 0.5 to
     * 50, each with a label and a second text taken from call sites.
     */
    @Override
    public List getItems() {
        List opts = super.getItems();
        opts.add(ReflectionBridge2.createFloatOption(labelSite3(842, 319161294307296L), this.thickness, 1f, 100f, labelSite4(843, 319161294307296L)));
        opts.add(ReflectionBridge2.createFloatOption(labelSite5(844, 319161294307296L), this.scale, 0.5f, 50f, labelSite6(845, 319161294307296L)));
        return opts;
    }

    /**
     * Slot 1 is preset with int.class and its text, so it needs no decode and no class lookup; the
     * other slots start as pending Strings.
     */
    private static void initTables() {
        cache[0] = "";
        cache[1] = int.class;
        classNames[1] = "java/lang/Integer";
        cache[2] = "";
        cache[3] = "";
        cache[4] = "";

    }

    public float getScale() {
        return this.scale;
    }

    /**
     * Loads the class named by the decoded slot text on the first call and caches the Class; a
     * slot that already holds a Class, such as slot 1, is returned directly.
     */
    private static Class resolveClass(long m) {
        int idx = decodeIndex(m);
        Object o = cache[idx];
        try {
            if (o instanceof String) {
                Class<?> c = Class.forName(classNames[idx]);
                cache[idx] = c;
                return c;
            }
        } catch (Exception e) {
            // The failure is rewrapped with only its text, so the original stack trace is not kept
            // as a cause.
            throw new RuntimeException(e.toString());
        }
        return (Class) o;
    }

    /**
     * Generic erasure lets a checked throwable leave without being declared; the RuntimeException
     * return type only lets callers write throw and never gets returned.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable e) throws T {
        throw (T)e;
    }

    /**
     * Each label site owns one cell; cells 1 and 2 hold the bootstrap and collector handles, and
     * cells 0 and 3 to 8 hold the seven label sites.
     */
    private static String labelSite0(int id, long mask) {
        CallLinkage linkage = CallLinkage.cells.get(0);
        // If two threads link at the same time, keep stores only the first result, so both go on
        // with the same call site.
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(0, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError error) {
                linkage = CallLinkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the call type to be exactly (int, long) returning String, which
            // the cast and the argument types give and which stringType declared at link time.
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(id, mask);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    /**
     * Looks up, by the name given and bootstrapType, a static method of this class and caches the
     * handle or the linkage failure in cell 1.
     */
    private static MethodHandle bootstrapHandle() {
        CallLinkage linkage = CallLinkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(1, MethodHandles.lookup().findStatic(StrokeStyle.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linkage = CallLinkage.keep(1, null, CallLinkage.failure(error));
            } catch (LinkageError error) {
                linkage = CallLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    /**
     * The three-argument shape that CallLinkage.site invokes with a lookup, a name and the call
     * site type.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    /**
     * The type every label site is linked with: an int id and a long key, returning String.
     */
    private static MethodType stringType() {
        Class<?>[] parameters = new Class<?>[]{int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Looks up, by the name given and invokerType, a static method of this class; its handle is
     * what bootstrap collects arguments into, cached in cell 2.
     */
    private static MethodHandle collectorHandle() {
        CallLinkage linkage = CallLinkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(2, MethodHandles.lookup().findStatic(StrokeStyle.class, "", invokerType()), null);
            } catch (ReflectiveOperationException error) {
                linkage = CallLinkage.keep(2, null, CallLinkage.failure(error));
            } catch (LinkageError error) {
                linkage = CallLinkage.keep(2, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    /**
     * Matches the shape of bootstrapInvoke: lookup, site, name, type and the packed argument
     * array, returning Object.
     */
    private static MethodType invokerType() {
        Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Same pattern as labelSite0, using cell 3.
     */
    private static String labelSite1(int id, long mask) {
        CallLinkage linkage = CallLinkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(3, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError error) {
                linkage = CallLinkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(id, mask);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String labelSite2(int id, long mask) {
        CallLinkage linkage = CallLinkage.cells.get(4);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(4, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError error) {
                linkage = CallLinkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(id, mask);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String labelSite3(int id, long mask) {
        CallLinkage linkage = CallLinkage.cells.get(5);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(5, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError error) {
                linkage = CallLinkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(id, mask);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String labelSite4(int id, long mask) {
        CallLinkage linkage = CallLinkage.cells.get(6);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(6, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError error) {
                linkage = CallLinkage.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(id, mask);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String labelSite5(int id, long mask) {
        CallLinkage linkage = CallLinkage.cells.get(7);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(7, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError error) {
                linkage = CallLinkage.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(id, mask);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String labelSite6(int id, long mask) {
        CallLinkage linkage = CallLinkage.cells.get(8);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(8, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError error) {
                linkage = CallLinkage.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(id, mask);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    /**
     * Holds a resolved value or the LinkageError from resolving it, so a failed link is thrown
     * again on every later use instead of being retried.
     */
    private static final class CallLinkage {
        /**
         * Nine cells, one per linked item: the seven label sites plus the bootstrap and collector
         * handles.
         */
        static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray<>(9);

        final Object value;
        final LinkageError error;

        CallLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallLinkage keep(int id, Object value, LinkageError error) {
            // compareAndSet lets only the first writer fill a cell; every caller then reads back
            // whatever won.
            cells.compareAndSet(id, null, new CallLinkage(value, error));
            return cells.get(id);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Runs a bootstrap method and checks that it returned a CallSite whose target type equals
         * args[2], the type the site was requested with.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error error) {
                // Errors pass through unchanged; any other throwable is wrapped in
                // BootstrapMethodError.
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Invokes a bootstrap that takes a Lookup first and passes its result through an identity
         * handle of the class in args[2], which casts the value to that class.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() >= 2
                        && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                    return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
                } else {
                    throw new BootstrapMethodError();
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Maps a reflective exception to a LinkageError: a LinkageError cause is returned as is,
         * otherwise the later checks override the earlier default, so a NoSuchFieldException ends
         * as NoSuchFieldError.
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
            // The cause is the underlying cause when there is one, or else the reflective
            // exception itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Same unchecked rethrow as StrokeStyle.rethrow, used by the label sites.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
