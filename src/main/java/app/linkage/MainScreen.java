/*
 * Shows a scene that creates three layer markers, binds nine inputs to them through a listener
 * registry, keeps the text of the latest start or stop event, and draws a fixed label with that
 * text. Every label comes from a linkedStringN call that runs through a runtime linking chain. A
 * per-slot cell builds a MutableCallSite. The site's first call runs invokeLinked, which decodes
 * an id into type and member names, resolves them by reflection and installs the resulting handle
 * as the site's target. Two static arrays hold shared state, one holding encoded or resolved
 * entries and one holding decoded text, and initTables must fill them before any decoding.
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
 * Scene that binds several inputs to three layers and shows the text of the
 * last layer start or stop event.
 */
public class MainScreen extends BaseScene implements LifecycleListener {

    /**
     * Field initializers run after the super constructor returns, so each label is built per
     * instance. Each of the three layers uses its own call-site slot (0, 2 and 3) with the same
     * key argument.
     */
    private Marker4 primaryLayer = new SymbolRef(linkedString0(279, 321962326512976L));
    private Marker4 secondaryLayer = new SymbolRef(linkedString1(280, 321962326512976L));
    private Marker4 tertiaryLayer = new SymbolRef(linkedString2(281, 321962326512976L));

    /**
     * Stays null until init runs, and callbacks reach onStart and onStop only through this
     * registry.
     */
    private ListenerRegistry eventRouter;

    /**
     * Starts empty, so render draws an empty second line until the first start or stop event.
     */
    private String statusText = "";

    // encoded pool entries, replaced by their resolved Class, Field or Method on first use
    private static final Object[] resolvedCache = new Object[5];
    // decoded text of the pool entries
    private static final String[] typeNames = new String[5];

    static {
        // The arrays are declared above this block, so they are allocated before initTables writes
        // into them.
        initTables();
    }

    public MainScreen() {
        super(Strings.get(278));
    }

    @Override
    public void init(GameContext ctx) throws FlaggedException {
        // The registry is built on the context's input, so bindings exist only after the framework
        // has called init.
        eventRouter = new ListenerRegistry(ctx.getInput());
        // Registering this scene is what routes later layer start and stop events to onStart and
        // onStop.
        eventRouter.addListener(this);

        // bind each input to its layer
        eventRouter.attach(new IntKey2(203), tertiaryLayer);
        eventRouter.attach(new IntKey2(30), tertiaryLayer);
        // The tertiary and secondary bindings use the same Priority first argument, 0, and differ
        // only in LOW versus HIGH.
        eventRouter.attach(new Priority(0, Priority.LOW), tertiaryLayer);

        eventRouter.attach(new IntKey2(200), secondaryLayer);
        eventRouter.attach(new IntKey2(17), secondaryLayer);
        eventRouter.attach(new Priority(0, Priority.HIGH), secondaryLayer);

        eventRouter.attach(new IntKey2(57), primaryLayer);
        eventRouter.attach(new MouseBinding(0), primaryLayer);
        eventRouter.attach(new ZeroPaddedPair(0, 1), primaryLayer);
    }

    @Override
    public void onStart(Marker4 layer) {
        // Each event overwrites the text, so only the most recent start or stop is shown. The
        // prefix comes from slot 4, and the layer is appended through its string conversion.
        statusText = linkedString3(283, 321962326512976L) + layer;
    }

    @Override
    public void onStop(Marker4 layer) {
        // Same as onStart but with the prefix from slot 6, so the display tells the two event
        // kinds apart.
        statusText = linkedString4(284, 321962326512976L) + layer;
    }

    @Override
    public void update(GameContext ctx, int dt) {
    }

    @Override
    public void render(GameContext ctx, Graphics g) {
        // The label from slot 7 is drawn at (10, 50) and the status text at (100, 150).
        g.drawString(linkedString5(282, 321962326512976L), 10.0F, 50.0F);
        g.drawString(statusText, 100.0F, 150.0F);
    }

    public static void main(String[] args) {
        try {
            // A FlaggedException thrown while building the window, setting its mode or starting it
            // is printed, and main then returns.
            GameWindow2 w = new GameWindow2(new MainScreen());
            w.setDisplayMode(800, 600, false);
            w.start();
        } catch (FlaggedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Entries 0, 2, 3 and 4 start as Strings, so each counts as not yet decoded or resolved. Entry
     * 1 is stored already resolved as int.class with its name filled in. As a result,
     * decodeStringIndex returns at once for index 1, and resolveClass returns the cached Class
     * without calling forName.
     */
    private static void initTables() {
        resolvedCache[0] = "";
        resolvedCache[1] = int.class;
        typeNames[1] = "java/lang/Integer";
        resolvedCache[2] = "";
        resolvedCache[3] = "";
        resolvedCache[4] = "";
    }

    /**
     * Decodes the pool entry addressed by the upper bits of the id, once, and
     * returns its index.
     */
    private static int decodeStringIndex(long classId) {
        // The top 18 bits select the pool entry, and the result must fall in 0 to 4 or the array
        // access throws.
        int idx = (int) (classId >>> 46);
        // A filled name means the entry was already decoded, so repeated calls return without
        // XORing the text a second time.
        if (typeNames[idx] != null) return idx;
        Object[] cache = resolvedCache;
        Object v = cache[idx];
        // A non-String cache value is already a resolved Class, Field or Method, so there is
        // nothing to decode.
        if (!(v instanceof String)) return idx;
        // Six bits starting at bit 42 pick an offset from the switch below. Values 0 to 62 have
        // explicit cases, and 63 falls to the default.
        int n = (int) ((classId >>> 42) & 0x3F);
        int s;
        switch (n) {
            case 0: s = 54; break;
            case 1: s = 5; break;
            case 2: s = 60; break;
            case 3: s = 47; break;
            case 4: s = 55; break;
            case 5: s = 14; break;
            case 6: s = 56; break;
            case 7: s = 62; break;
            case 8: s = 38; break;
            case 9: s = 53; break;
            case 10: s = 35; break;
            case 11: s = 52; break;
            case 12: s = 36; break;
            case 13: s = 63; break;
            case 14: s = 37; break;
            case 15: s = 42; break;
            case 16: s = 27; break;
            case 17: s = 22; break;
            case 18: s = 50; break;
            case 19: s = 46; break;
            case 20: s = 11; break;
            case 21: s = 8; break;
            case 22: s = 49; break;
            case 23: s = 32; break;
            case 24: s = 34; break;
            case 25: s = 1; break;
            case 26: s = 7; break;
            case 27: s = 25; break;
            case 28: s = 10; break;
            case 29: s = 48; break;
            case 30: s = 28; break;
            case 31: s = 29; break;
            case 32: s = 40; break;
            case 33: s = 41; break;
            case 34: s = 24; break;
            case 35: s = 33; break;
            case 36: s = 44; break;
            case 37: s = 2; break;
            case 38: s = 13; break;
            case 39: s = 19; break;
            case 40: s = 4; break;
            case 41: s = 3; break;
            case 42: s = 39; break;
            case 43: s = 9; break;
            case 44: s = 18; break;
            case 45: s = 15; break;
            case 46: s = 45; break;
            case 47: s = 16; break;
            case 48: s = 30; break;
            case 49: s = 31; break;
            case 50: s = 0; break;
            case 51: s = 26; break;
            case 52: s = 58; break;
            case 53: s = 6; break;
            case 54: s = 17; break;
            case 55: s = 57; break;
            case 56: s = 59; break;
            case 57: s = 61; break;
            case 58: s = 43; break;
            case 59: s = 51; break;
            case 60: s = 23; break;
            case 61: s = 12; break;
            case 62: s = 21; break;
            default: s = 20; break;
        }
        int offset = s;
        // Splits the low 42 bits into six 7-bit groups, highest first: i = 0 uses shift 35, and i
        // = 5 uses shift 0. The offset is subtracted modulo 128, so a group of 3 with offset 5
        // gives -2, which wraps to 126.
        int[] parts = new int[6];
        for (int i = 0; i < 6; i++) {
            int shift = 7 * (5 - i);
            int part = (int) ((classId >>> shift) & 0x7F) - offset;
            if (part < 0) part += 128;
            parts[i] = part;
        }
        char[] chars = ((String) v).toCharArray();
        // The groups are applied cyclically as XOR masks, so character 7 uses parts[1]. The first
        // zero mask stops decoding and leaves the remaining characters unchanged.
        for (int i = 0; i < chars.length; i++) {
            int mask = parts[i % parts.length];
            if (mask == 0) break;
            chars[i] = (char) (chars[i] ^ mask);
        }
        // Only the name array is written, so the cache still holds a String. Callers use that
        // state to recognize decoded-but-unresolved entries.
        Object[] inner = typeNames;
        inner[idx] = new String(chars);
        return idx;
    }

    /**
     * Resolves an encoded id to a Field, searching the owner, its interfaces
     * and its superclasses, and caches the result.
     */
    private static Field resolveField(long classId) {
        // Decoding first guarantees that typeNames[idx] holds the owner id, the field name and the
        // type id, separated by char code 8.
        int idx = MainScreen.decodeStringIndex(classId);
        Object v = MainScreen.resolvedCache[idx];
        if (v instanceof String) {
            String key = MainScreen.typeNames[idx];
            // scan to the first separator (char code 8)
            int cur = key.indexOf(8);
            // leading class-id parsed via 36-radix
            String owner = key.substring(0, cur);
            long rawOwner = Long.parseLong(owner, 36);
            Class oc = resolveClass(rawOwner);
            cur++;
            int next = key.indexOf(8, cur);
            String fieldName = key.substring(cur, next);
            // skip separator
            cur = next + 1;
            // trailing field-type id
            String type = key.substring(cur);
            long rawType = Long.parseLong(type, 36);
            Class ft = resolveClass(rawType);
            // At each level the search checks the class's declared fields, then recursively its
            // interfaces, then moves to the superclass. A match needs an equal name and an
            // identical type.
            Class scan = oc;
            while (true) {
                Field m = findDeclaredField(scan, fieldName, ft);
                if (m != null) {
                    MainScreen.resolvedCache[idx] = m;
                    return m;
                }
                Class[] impls = scan.getInterfaces();
                if (impls != null) {
                    for (int i = 0;  i < impls.length; i++) {
                        Field f = findFieldDeep(impls[i], fieldName, ft);
                        if (f != null) {
                            MainScreen.resolvedCache[idx] = f;
                            return f;
                        }
                    }
                }
                // This check comes after that level has been searched, so the fields and
                // interfaces of java.lang.Object itself are still examined before the failure is
                // thrown.
                if (scan.getName().equals("java.lang.Object")) {
                    // surface failure with the resolved owner class name
                    StringBuffer sb = new StringBuffer();
                    sb.append("NoSuchFieldException in ").append(oc.getName())
                        .append(' ').append(ft.getName())
                        .append(' ').append(fieldName);
                    throw new RuntimeException(sb.toString());
                }
                scan = scan.getSuperclass();
                // A null superclass, as for an interface owner, moves the scan to the class
                // resolved from another pool entry, so the loop continues from there.
                if (scan == null) {
                    scan = resolveClass(242751112196074L);
                }
            }
        } else {
            return (Field)v;
        }
    }

    /**
     * Searches depth-first: the class's own declared fields, then each interface in getInterfaces
     * order. The first match wins, and null means no match anywhere below c.
     */
    private static Field findFieldDeep(Class c, String name, Class ft) {
        Field m = findDeclaredField(c, name, ft);
        if (m != null) return m;
        Class[] impls = c.getInterfaces();
        if (impls != null) {
            for (int i = 0;  i < impls.length; i++) {
                Field f = findFieldDeep(impls[i], name, ft);
                if (f != null) return f;
            }
        }
        return null;
    }

    /**
     * Mirrors findFieldDeep for methods, applying the same name, return-type and parameter
     * matching at each interface.
     */
    private static Method findMethodDeep(Class c, String name, Class rt, int argc, Class[] args) {
        Method m = findDeclaredMethod(c, name, rt, argc, args);
        if (m != null) return m;
        Class[] impls = c.getInterfaces();
        if (impls != null) {
            for (int i = 0;  i < impls.length; i++) {
                Method f = findMethodDeep(impls[i], name, rt, argc, args);
                if (f != null) return f;
            }
        }
        return null;
    }

    /**
     * Resolves an encoded id to its Class and caches the result.
     */
    private static Class resolveClass(long classId) {
        // The decoded name is passed to Class.forName only while the cache still holds a String,
        // and the Class then replaces it. Any lookup failure surfaces as a RuntimeException
        // carrying only the original exception's text.
        int idx = MainScreen.decodeStringIndex(classId);
        Object o = null;
        try {
            if (MainScreen.resolvedCache[idx] instanceof String)
                MainScreen.resolvedCache[idx] = o = Class.forName(MainScreen.typeNames[idx]);
        } catch (Exception se) {
            RuntimeException ex = new RuntimeException(se.toString());
            throw ex;
        }
        return (Class) MainScreen.resolvedCache[idx];
    }

    /**
     * Resolves an encoded id to a Method, searching the owner's superclasses
     * first and their interfaces after, and caches the result.
     */
    private static Method resolveMethod(long classId) {
        // The decoded text is the owner id, the method name, then type ids. Each type id,
        // including the last, is followed by char code 8.
        int idx = MainScreen.decodeStringIndex(classId);
        Object v = MainScreen.resolvedCache[idx];
        if (v instanceof String) {
            String key = MainScreen.typeNames[idx];
            // first part names the owner, second part the method
            int cur = key.indexOf(8);
            Class oc = resolveClass(Long.parseLong(key.substring(0, cur), 36));
            cur++;
            int nameEnd = key.indexOf(8, cur);
            String name = key.substring(cur, nameEnd);
            // count the separator-terminated type ids after the name
            int count = -1;
            int next = nameEnd;
            do {
                count++;
                next++;
            } while ((next = key.indexOf(8, next)) > -1);
            int argc = count - 1;
            Class[] args = new Class[argc];
            // middle ids are the argument types in declaration order, the last one names the return type
            Class rt = null;
            int start = nameEnd + 1;
            for (int i = 0; i < count; i++) {
                int end = key.indexOf(8, start);
                rt = resolveClass(Long.parseLong(key.substring(start, end), 36));
                if (i < argc) args[i] = rt;
                start = end + 1;
            }
            // walk up the hierarchy looking for a declared match
            Class scan = oc;
            while (true) {
                Method m = findDeclaredMethod(scan, name, rt, argc, args);
                if (m != null) {
                    MainScreen.resolvedCache[idx] = m;
                    return m;
                }
                if (scan.getName().equals("java.lang.Object")) break;
                if ((scan = scan.getSuperclass()) == null) {
                    resolveClass(242751112196074L);
                    break;
                }
            }
            // not found in a superclass, search implemented interfaces
            scan = oc;
            while (true) {
                Class[] impls = scan.getInterfaces();
                if (impls != null) {
                    for (int i = 0;  i < impls.length; i++) {
                        Method f = findMethodDeep(impls[i], name, rt, argc, args);
                        if (f != null) {
                            MainScreen.resolvedCache[idx] = f;
                            return f;
                        }
                    }
                }
                if (scan.getName().equals("java.lang.Object")) break;
                if ((scan = scan.getSuperclass()) == null) {
                    scan = resolveClass(242751112196074L);
                }
            }
            // surface failure with the resolved parts
            StringBuffer sb = new StringBuffer();
            sb.append("NoSuchMethodException in ").append(oc.getName())
                .append(' ').append(rt.getName())
                .append(' ').append(name).append('(');
            int i = 0;
            while (i < argc) {
                sb.append(args[i].getName());
                if (++i < argc) sb.append(", ");
            }
            sb.append(')');
            throw new RuntimeException(sb.toString());
        } else {
            return (Method)v;
        }
    }

    /**
     * Type comparison is by identity, so a field of a subtype or of a boxed or unboxed variant
     * does not match.
     */
    private static Field findDeclaredField(Class c, String name, Class ft) {
        Field[] members = c.getDeclaredFields();
        for (int i = 0;  i < members.length; i++) {
            Field m = members[i];
            if (m.getName().equals(name) && m.getType() == ft) return m;
        }
        return null;
    }

    /**
     * A method matches only with an equal name, an identical return type, the same parameter count
     * and identical parameter types in order. When argc is 0, the first method matching name and
     * return type is returned.
     */
    private static Method findDeclaredMethod(Class c, String name, Class rt, int argc, Class[] args) {
        Method[] members = c.getDeclaredMethods();
        for (int i = 0;  i < members.length; i++) {
            Method m = members[i];
            if (m.getName().equals(name) && m.getReturnType() == rt) {
                Class[] mArgs = m.getParameterTypes();
                if (mArgs.length == argc) {
                    int j = 0;
                    while (true) {
                        if (j >= argc) return m;
                        if (mArgs[j] != args[j]) break;
                        j++;
                    }
                }
            }
        }
        return null;
    }

    /**
     * The initial target collects every call argument into an Object[] and prepends the lookup,
     * the site, the name and the type. explicitCastArguments then adapts it to the site's type, so
     * the first call lands in invokeLinked.
     */
    private static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        MutableCallSite site = new MutableCallSite(type);
        try {
            site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(MainScreen.invokeLinkedHandle()
                    .asCollector(Object[].class, type.parameterCount()), 0, lookup, site, name, type), type));
            return site;
        } catch (Exception e) {
            // The failure message carries the site name and type, and the original exception is
            // attached as the cause.
            throw new RuntimeException(new StringBuilder().append("").append(" : ").append(name).append(" : ")
                    .append(type.toString()).toString(), e);
        }
    }

    /**
     * Builds the handle for a linked member; the first character of the name
     * selects a field access or a virtual, static or special method call.
     */
    private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, long key) {
        char kind = name.charAt(0);
        Object o = null;
        Field field = null;
        Method method = null;
        try {
            MethodHandle handle;
            if (kind != 'P' && kind != '\u00d2' && kind != '\u00dd' && kind != '\u00fc') {
                method = resolveMethod(key);
                Class owner = method.getDeclaringClass();
                String memberName = method.getName();
                MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (kind == '\u00ce') {
                    handle = lookup.findVirtual(owner, memberName, methodType);
                } else if (kind == 'Q') {
                    handle = lookup.findStatic(owner, memberName, methodType);
                } else {
                    handle = lookup.findSpecial(owner, memberName, methodType, owner);
                }
            } else {
                field = resolveField(key);
                Class owner = field.getDeclaringClass();
                String memberName = field.getName();
                Class fieldType = field.getType();
                if (kind == 'P') {
                    handle = lookup.findGetter(owner, memberName, fieldType);
                } else if (kind == '\u00d2') {
                    handle = lookup.findSetter(owner, memberName, fieldType);
                } else if (kind == '\u00dd') {
                    handle = lookup.findStaticGetter(owner, memberName, fieldType);
                } else {
                    handle = lookup.findStaticSetter(owner, memberName, fieldType);
                }
            }
            // Call sites pass the encoded key as a trailing long, so an ignored long is inserted
            // at the last position. For a site of type (int, long)String, that position is index
            // 1.
            return MethodHandles.dropArguments(handle, type.parameterCount() - 1, long.class);
        } catch (Exception e) {
            // The message names the exception class, then whichever member was resolved before the
            // failure, or " null " if none was, then the exception text.
            StringBuilder builder = new StringBuilder();
            builder.append(e.getClass().getName()).append(" : ")
                    .append(field != null ? field.toString() : method != null ? method.toString() : " null ")
                    .append(" : ").append(e.toString());
            throw new RuntimeException(builder.toString());
        }
    }

    /**
     * Installing the handle as the site target means later calls go straight to the member. This
     * first call is completed by spreading the collected arguments, including the key, into the
     * handle.
     */
    private static Object invokeLinked(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, Object[] args) {
        try {
            // the last argument is the encoded member key
            MethodHandle handle = resolveHandle(lookup, site, name, type, ((Long) args[args.length - 1]).longValue());
            site.setTarget(MethodHandles.explicitCastArguments(handle, type));
            return (Object) handle.asSpreader(Object[].class, args.length).invoke(args);
        } catch (Throwable thrown) {
            // The original throwable propagates unwrapped, even when it is a checked exception.
            throw rethrow(thrown);
        }
    }

    /**
     * Slot 0 caches the call site after the first call. A LinkageError from linking is cached too,
     * so every later call rethrows that same error. invokeExact needs the target type to be
     * exactly (int, long)String, which CallSiteCell.site verifies.
     */
    private static String linkedString0(int id, long key) {
        MainScreen.CallSiteCell cell = MainScreen.CallSiteCell.cells.get(0);
        if (cell == null) {
            try {
                cell = MainScreen.CallSiteCell.keep(0, MainScreen.CallSiteCell.site(MainScreen.bootstrapHandle(), MethodHandles.lookup(), "", MainScreen.stringSiteType()), null);
            } catch (LinkageError error) {
                cell = MainScreen.CallSiteCell.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(id, key);
        } catch (Throwable failure) {
            throw MainScreen.CallSiteCell.pass(failure);
        }
    }

    /**
     * Slot 1 holds the bootstrap handle shared by all string sites. A reflective failure is
     * converted to a matching LinkageError and cached in place of the handle.
     */
    private static MethodHandle bootstrapHandle() {
        MainScreen.CallSiteCell cell = MainScreen.CallSiteCell.cells.get(1);
        if (cell == null) {
            try {
                cell = MainScreen.CallSiteCell.keep(1, MethodHandles.lookup().findStatic(MainScreen.class, "", MainScreen.bootstrapType()), null);
            } catch (ReflectiveOperationException failure) {
                cell = MainScreen.CallSiteCell.keep(1, null, MainScreen.CallSiteCell.failure(failure));
            } catch (LinkageError error) {
                cell = MainScreen.CallSiteCell.keep(1, null, error);
            }
        }
        return (MethodHandle) cell.get();
    }

    /**
     * The parameter list matches what CallSiteCell.site passes to the bootstrap: a lookup, a name
     * and a site type.
     */
    private static MethodType bootstrapType() {
        Class<?>[] args = new Class<?>[] {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, args);
    }

    /**
     * Matches the (int, long) parameters and the String result of every linkedStringN method.
     */
    private static MethodType stringSiteType() {
        Class<?>[] args = new Class<?>[] {int.class, long.class};
        return MethodType.methodType(String.class, args);
    }

    /**
     * Same pattern as linkedString0, using slot 2. Slots 1 and 5 are taken by the two shared
     * handles.
     */
    private static String linkedString1(int id, long key) {
        MainScreen.CallSiteCell cell = MainScreen.CallSiteCell.cells.get(2);
        if (cell == null) {
            try {
                cell = MainScreen.CallSiteCell.keep(2, MainScreen.CallSiteCell.site(MainScreen.bootstrapHandle(), MethodHandles.lookup(), "", MainScreen.stringSiteType()), null);
            } catch (LinkageError error) {
                cell = MainScreen.CallSiteCell.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(id, key);
        } catch (Throwable failure) {
            throw MainScreen.CallSiteCell.pass(failure);
        }
    }

    /**
     * Same pattern as linkedString0, using slot 3.
     */
    private static String linkedString2(int id, long key) {
        MainScreen.CallSiteCell cell = MainScreen.CallSiteCell.cells.get(3);
        if (cell == null) {
            try {
                cell = MainScreen.CallSiteCell.keep(3, MainScreen.CallSiteCell.site(MainScreen.bootstrapHandle(), MethodHandles.lookup(), "", MainScreen.stringSiteType()), null);
            } catch (LinkageError error) {
                cell = MainScreen.CallSiteCell.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(id, key);
        } catch (Throwable failure) {
            throw MainScreen.CallSiteCell.pass(failure);
        }
    }

    /**
     * Same pattern as linkedString0, using slot 4.
     */
    private static String linkedString3(int id, long key) {
        MainScreen.CallSiteCell cell = MainScreen.CallSiteCell.cells.get(4);
        if (cell == null) {
            try {
                cell = MainScreen.CallSiteCell.keep(4, MainScreen.CallSiteCell.site(MainScreen.bootstrapHandle(), MethodHandles.lookup(), "", MainScreen.stringSiteType()), null);
            } catch (LinkageError error) {
                cell = MainScreen.CallSiteCell.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(id, key);
        } catch (Throwable failure) {
            throw MainScreen.CallSiteCell.pass(failure);
        }
    }

    /**
     * Slot 5 holds the handle that bootstrap binds into each new site's initial target. Failures
     * are cached the same way as in slot 1.
     */
    private static MethodHandle invokeLinkedHandle() {
        MainScreen.CallSiteCell cell = MainScreen.CallSiteCell.cells.get(5);
        if (cell == null) {
            try {
                cell = MainScreen.CallSiteCell.keep(5, MethodHandles.lookup().findStatic(MainScreen.class, "", MainScreen.invokeLinkedType()), null);
            } catch (ReflectiveOperationException failure) {
                cell = MainScreen.CallSiteCell.keep(5, null, MainScreen.CallSiteCell.failure(failure));
            } catch (LinkageError error) {
                cell = MainScreen.CallSiteCell.keep(5, null, error);
            }
        }
        return (MethodHandle) cell.get();
    }

    /**
     * Its shape is (Lookup, MutableCallSite, String, MethodType, Object[])Object, matching
     * invokeLinked. The trailing array is what bootstrap's asCollector fills.
     */
    private static MethodType invokeLinkedType() {
        Class<?>[] args = new Class<?>[] {MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
        return MethodType.methodType(Object.class, args);
    }

    /**
     * Same pattern as linkedString0, using slot 6.
     */
    private static String linkedString4(int id, long key) {
        MainScreen.CallSiteCell cell = MainScreen.CallSiteCell.cells.get(6);
        if (cell == null) {
            try {
                cell = MainScreen.CallSiteCell.keep(6, MainScreen.CallSiteCell.site(MainScreen.bootstrapHandle(), MethodHandles.lookup(), "", MainScreen.stringSiteType()), null);
            } catch (LinkageError error) {
                cell = MainScreen.CallSiteCell.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(id, key);
        } catch (Throwable failure) {
            throw MainScreen.CallSiteCell.pass(failure);
        }
    }

    /**
     * Same pattern as linkedString0, using slot 7.
     */
    private static String linkedString5(int id, long key) {
        MainScreen.CallSiteCell cell = MainScreen.CallSiteCell.cells.get(7);
        if (cell == null) {
            try {
                cell = MainScreen.CallSiteCell.keep(7, MainScreen.CallSiteCell.site(MainScreen.bootstrapHandle(), MethodHandles.lookup(), "", MainScreen.stringSiteType()), null);
            } catch (LinkageError error) {
                cell = MainScreen.CallSiteCell.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(id, key);
        } catch (Throwable failure) {
            throw MainScreen.CallSiteCell.pass(failure);
        }
    }

    /**
     * Each of the eight slots holds, once set, either a linked value or the LinkageError its
     * linking produced. Slots are never cleared.
     */
    private static final class CallSiteCell {
        static final AtomicReferenceArray<MainScreen.CallSiteCell> cells = new AtomicReferenceArray<>(8);
        final Object value;
        final LinkageError error;

        CallSiteCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet from null lets only the first writer win a race. Re-reading the slot hands
         * every thread the same stored cell, even a thread whose own result was discarded.
         */
        static MainScreen.CallSiteCell keep(int id, Object value, LinkageError error) {
            cells.compareAndSet(id, null, new MainScreen.CallSiteCell(value, error));
            return cells.get(id);
        }

        /**
         * A cell that recorded a linking error rethrows it on every access instead of returning a
         * value.
         */
        Object get() {
            if (error != null) throw error;
            return value;
        }

        /**
         * args[2] is the expected site type. A result that is not a CallSite, or whose target type
         * differs from that type, is rejected. Errors propagate as they are, and any other
         * throwable is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object linked = bootstrap.invokeWithArguments(args);
                if (!(linked instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) linked).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return linked;
            } catch (Error failure) {
                throw failure;
            } catch (Throwable failure) {
                throw new BootstrapMethodError(failure);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2])
                        .invoke(bootstrap.invokeWithArguments(args));
            } catch (Error failure) {
                throw failure;
            } catch (Throwable failure) {
                throw new BootstrapMethodError(failure);
            }
        }

        /**
         * A LinkageError cause is returned directly. Otherwise the later checks override the
         * earlier ones, so a NoSuchFieldException becomes NoSuchFieldError and an unrecognized
         * type stays IncompatibleClassChangeError. The cause is set to the exception's own cause,
         * or to the exception itself when it has none.
         */
        static LinkageError failure(ReflectiveOperationException failure) {
            if (failure.getCause() instanceof LinkageError) {
                return (LinkageError) failure.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(failure.getMessage());
            if (failure instanceof IllegalAccessException) error = new IllegalAccessError(failure.getMessage());
            if (failure instanceof NoSuchMethodException) error = new NoSuchMethodError(failure.getMessage());
            if (failure instanceof NoSuchFieldException) error = new NoSuchFieldError(failure.getMessage());
            error.initCause(failure.getCause() == null ? failure : failure.getCause());
            return error;
        }

        /**
         * The unchecked cast to an erased type parameter lets any throwable, checked or not, leave
         * undeclared. The RuntimeException return type lets callers write it after throw.
         */
        static <T extends Throwable> RuntimeException pass(Throwable failure) throws T {
            throw (T) failure;
        }
    }

    /**
     * Works like CallSiteCell.pass: callers write throw rethrow(x), and x leaves unchanged.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable x) throws T {
        throw (T) x;
    }
}
