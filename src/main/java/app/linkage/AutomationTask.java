/*
 * Runs a timed input sequence from player and inventory state, then provides the reflective
 * linkage that the sequence's log strings come through. run picks the first of slots 0 to 8 whose
 * item matches an enabled hook, turns the view through a listener entity, then repeatedly locates
 * and strikes a target and sends mouse presses. Each decodeA to decodeD call goes through a
 * CallSite that LinkageCache builds once per slot via bootstrap. The site's first invocation
 * enters invokeBootstrap, which resolves a Field or Method from the tables read by decodeIndex and
 * resolveClass and relinks the MutableCallSite to it.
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
 * Every way out of run ends at TickMonitor.setRunning(false): the early returns call it
 * themselves, and both normal completion and a caught exception reach the call at the end.
 */
class AutomationTask implements Runnable {
    /**
     * Read only through TickMonitor's static hook accessors, which report whether each item match
     * is currently enabled.
     */
    private final TickMonitor owner;

    /**
     * Per-slot cache shared by decodeIndex, resolveClass, resolveField and resolveMethod. A String
     * entry means the slot is still pending; resolving replaces it with the Class, Field or
     * Method.
     */
    private static final Object[] resolved = new Object[5];

    /**
     * A non-null entry means decodeIndex has already decoded that slot, so it is never decoded
     * twice.
     */
    private static final String[] decodedStrings = new String[5];


    static {
        // The tables are filled during class initialisation, before any resolve or decode call can
        // read them.
        initTables();
    }

    private AutomationTask(TickMonitor owner) {
        this.owner = owner;
    }


    /**
     * The marker argument is ignored; this constructor only delegates so the private one can stay
     * private.
     */
    AutomationTask(TickMonitor owner, EmptyMarker marker) {
        this(owner);
    }

    @Override
    public void run() {
        try {
            VersionedPrefs player = PlayerState.getSettings();
            BufferView inv = PlayerState.getSettings().getChild();
            // Saved so the selected slot can be put back at the end, which happens only on the
            // triggered path.
            int origSlot = inv.getLimit();
            // Starting Z; the target search stops once Z has risen more than 2.5 above it, for
            // example past 12.5 when px is 10.
            double px = player.getZ();
            boolean found = false, onlyTick = false;
            AppController2.logInfo(decodeA(2417, 346948676819370L));
            // The first qualifying index wins because each match breaks out. Within a slot, id 326
            // is checked under the tick hook before id 30 under the hover hook.
            for (int i = 0; i < 9; i++) {
                ObjectHandle item = new ObjectHandle((inv.toArray2())[i]);
                // Entries that report isValid are skipped; only the others have their ids
                // compared.
                if (item.isValid()) {
                    continue;
                }
                ComponentHandle itemId = item.getDimensions();
                if (TickMonitor.getTickHook(this.owner).isEnabled() &&
                        (itemId.getId() == 326)) {
                    found = true;
                    inv.setLimit(i);
                    break;
                }
                if (TickMonitor.getHoverHook(this.owner).isEnabled() &&
                        (itemId.getId() == 30)) {
                    // Set only on the hover-hook match; later it skips the wait and the second
                    // mouse press.
                    onlyTick = true;
                    found = true;
                    inv.setLimit(i);
                    break;
                }
            }
            // With no match nothing has been changed yet, so clearing the flag and returning is
            // all that is needed.
            if (!found) {
                TickMonitor.setRunning(false);
                return;
            }
            AppController2.logInfo(decodeB(2418, 346948676819370L) + player.getMaxHealth());
            // The sequence continues only when getMaxHealth is negative; zero or any positive
            // value ends it here.
            if (player.getMaxHealth() >= 0) {
                TickMonitor.setRunning(false);
                return;
            }
            // The listener entity is built with -999 and 90 and reach 10, then installed so the
            // next loop can wait until it reports isAimed.
            Entity mouse = new Entity(-999.0F, 90.0F);
            mouse.setReach(10.0F);
            AppController2.instance.setListener(mouse);
            AppController2.logInfo(decodeC(2419, 346948676819370L));
            {
                int tries = 0;
                // Polls every 10 ms; tries is counted after each sleep, so it gives up once tries
                // reaches 101, about one second.
                while (!mouse.isAimed()) {
                    Thread.sleep(10);
                    tries++;
                    if (tries > 100) {
                        TickMonitor.setRunning(false);
                        return;
                    }
                }
            }
            AppController2.logInfo(decodeD(2420, 346948676819370L));
            boolean triggered = false, lavaOrFire = false, dropped = false, key = false;
            {
                int tries = 0;
                // Up to 1000 attempts 5 ms apart. It ends at the first located target, which is
                // aimed, struck and released once, or early when the player is invisible or has
                // risen past px + 2.5.
                while (tries < 1000) {
                    tries++;
                    MutablePos pos = findTarget();
                    if (pos != null) {
                        triggered = true;
                        pos.aim();
                        pos.strike();
                        pos.release();
                        break;
                    }
                    if ((player.isInvisible()) ||
                            player.getZ() > px + 2.5) {
                        break;
                    }
                    Thread.sleep(5);
                }
            }
            player.getBrightness();
            // Only a successful strike leads to the follow-up presses and the slot restore;
            // otherwise run just clears the flag.
            if (triggered) {
                // Up to 50 further strike rounds 1 ms apart, ending early when the player info's
                // range end equals the default window; the listener is then removed.
                for (int i = 0; i < 50; i++) {
                    MutablePos pos = findTarget();
                    if (pos != null) {
                        pos.aim();
                        pos.strike();
                        pos.release();
                    }
                    RangeHandle blocking = PlayerState.getPlayerInfo();
                    if (blocking.isValid() &&
                            blocking.getRangeEnd().isValid() &&
                            blocking.getRangeEnd().equals(WindowHandle.ofDefaultWindow())) {
                        AppController2.instance.setListener(null);
                        break;
                    }
                    Thread.sleep(1);
                }
                // The same condition is tested again because the loop above may have ended by
                // count rather than by the match.
                RangeHandle blocking = PlayerState.getPlayerInfo();
                if (blocking.isValid() &&
                        blocking.getRangeEnd().isValid() &&
                        blocking.getRangeEnd().equals(WindowHandle.ofDefaultWindow())) {
                    // A 51 ms press followed by 210 ms of waits before the next step.
                    MouseOutput.press();
                    Thread.sleep(51);
                    MouseOutput.release();
                    Thread.sleep(10);
                    Thread.sleep(200);
                    if (!onlyTick) {
                        // Waits up to 100 rounds of 1 ms for isRiding, plus 50 ms once it is seen,
                        // before a second, shorter 10 ms press.
                        for (int i = 0; i < 100; i++) {
                            if (player.isRiding()) {
                                Thread.sleep(50);
                                break;
                            } else {
                                Thread.sleep(1);
                            }
                        }
                        Thread.sleep(50);
                        MouseOutput.press();
                        Thread.sleep(10);
                        MouseOutput.release();
                        Thread.sleep(100);
                    } else {
                        Thread.sleep(100);
                    }
                }
                // setReach is chained here, so its result is passed as the new listener; this
                // entity uses 0 where the first one used 90.
                AppController2.instance.setListener(new Entity(-999.0F, 0.0F).setReach(10.0F));
                inv.setLimit(origSlot);
            }
        } catch (Exception e) {
            AppController2.logException(e);
        }
        TickMonitor.setRunning(false);
    }

    /**
     * The slot's spec has three parts split by char 8: the owner class key in base 36, the field
     * name, and the type key in base 36. The search tries each class's declared fields, then its
     * interfaces recursively, then moves to the superclass. The field found is cached in resolved.
     */
    private static Field resolveField(long key) {
        int slot = decodeIndex(key);
        Object cached = resolved[slot];
        // A non-String entry means the Field was cached by an earlier call and is returned
        // directly.
        if (!(cached instanceof String)) {
            return (Field) cached;
        }
        String spec = decodedStrings[slot];
        int idx = spec.indexOf((char) 8);
        // Keys are base-36 text, so for example "zz" parses to 35 * 36 + 35 = 1295 before being
        // passed to resolveClass.
        Class<?> owner = resolveClass(Long.parseLong(spec.substring(0, idx), 36));
        int next = idx + 1;
        idx = spec.indexOf((char) 8, next);
        String name = spec.substring(next, idx);
        next = idx + 1;
        // The field type key runs to the end of the spec, so it needs no closing separator.
        Class<?> fieldType = resolveClass(Long.parseLong(spec.substring(next), 36));
        Class<?> search = owner;
        while (true) {
            Field field = findDeclaredField(search, name, fieldType);
            if (field != null) {
                resolved[slot] = field;
                return field;
            }
            Class<?>[] ifaces = search.getInterfaces();
            if (ifaces != null) {
                for (int i = 0; i < ifaces.length; i++) {
                    field = findFieldInInterfaces(ifaces[i], name, fieldType);
                    if (field != null) {
                        resolved[slot] = field;
                        return field;
                    }
                }
            }
            // Reaching java.lang.Object without a match ends the search with a RuntimeException
            // naming the owner, the type and the field name.
            if (search.getName().equals("java.lang.Object")) {
                StringBuffer sb = new StringBuffer();
                sb.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(fieldType.getName()).append(' ').append(name);
                throw new java.lang.RuntimeException(sb.toString());
            }
            search = search.getSuperclass();
            // getSuperclass returns null for interfaces, so the walk continues from the class this
            // fixed key resolves to.
            if (search == null) {
                search = resolveClass(249888820319957L);
            }
        }
    }

    /**
     * The spec holds the owner key, the method name, then type keys each closed by char 8. The
     * last key is the return type and the ones before it are the parameters. Classes along the
     * superclass chain are searched first, then the interfaces of each class in that chain.
     */
    private static Method resolveMethod(long key) {
        int slot = decodeIndex(key);
        Object cached = resolved[slot];
        if (!(cached instanceof String)) {
            return (Method) cached;
        }
        String spec = decodedStrings[slot];
        int idx = spec.indexOf((char) 8);
        Class<?> owner = resolveClass(Long.parseLong(spec.substring(0, idx), 36));
        int next = idx + 1;
        idx = spec.indexOf((char) 8, next);
        String name = spec.substring(next, idx);
        // count the type entries that follow the name
        int segments = -1;
        next = idx;
        while (true) {
            segments++;
            next++;
            int separator = spec.indexOf((char) 8, next);
            if (separator > -1) {
                next = separator;
                continue;
            }
            break;
        }
        // Needs at least one type entry after the name; with segments 0 the array size would be
        // negative.
        Class<?>[] params = new Class<?>[segments - 1];
        Class<?> returnType = null;
        next = idx + 1;
        for (int i = 0; i < segments; i++) {
            idx = spec.indexOf((char) 8, next);
            // Every entry is parsed into returnType, so after the loop it holds the last one. Each
            // entry before the last is also stored as a parameter.
            returnType = resolveClass(Long.parseLong(spec.substring(next, idx), 36));
            if (i < params.length) {
                params[i] = returnType;
            }
            next = idx + 1;
        }
        Class<?> search = owner;
        while (true) {
            // Matches only on exact name, identical return type and identical parameter classes;
            // no widening or assignability is applied.
            Method method = findDeclaredMethod(search, name, returnType, params.length, params);
            if (method != null) {
                resolved[slot] = method;
                return method;
            }
            if (search.getName().equals("java.lang.Object")) {
                break;
            }
            search = search.getSuperclass();
            if (search == null) {
                resolveClass(249888820319957L);
                break;
            }
        }
        search = owner;
        while (true) {
            Class<?>[] ifaces = search.getInterfaces();
            if (ifaces != null) {
                for (int i = 0; i < ifaces.length; i++) {
                    Method method = findMethodInInterfaces(ifaces[i], name, returnType, params.length, params);
                    if (method != null) {
                        resolved[slot] = method;
                        return method;
                    }
                }
            }
            if (search.getName().equals("java.lang.Object")) {
                break;
            }
            search = search.getSuperclass();
            if (search == null) {
                search = resolveClass(249888820319957L);
            }
        }
        // Both passes have failed, so the message lists the owner, return type, name and parameter
        // types before throwing.
        StringBuffer sb = new StringBuffer();
        sb.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(name).append('(');
        for (int i = 0; i < params.length; ) {
            sb.append(params[i].getName());
            if (++i < params.length) {
                sb.append(", ");
            }
        }
        sb.append(')');
        throw new java.lang.RuntimeException(sb.toString());
    }

    /**
     * Compares the type by identity, so a field declared as a subtype or supertype does not match;
     * the first declared match is returned.
     */
    private static Field findDeclaredField(Class<?> owner, String name, Class<?> fieldType) {
        Field[] fields = owner.getDeclaredFields();
        for (Field field : fields) {
            if (field.getName().equals(name) && field.getType() == fieldType) {
                return field;
            }
        }
        return null;
    }

    /**
     * Returns the first exact match in getDeclaredMethods order, which the reflection API leaves
     * unspecified.
     */
    private static Method findDeclaredMethod(Class<?> owner, String name, Class<?> returnType, int paramCount, Class<?>[] params) {
        Method[] methods = owner.getDeclaredMethods();
        for (var m : methods) {
            if (m.getName().equals(name) && m.getReturnType() == returnType) {
                Class<?>[] mparams = m.getParameterTypes();
                if (mparams.length == paramCount) {
                    int j = 0;
                    while (true) {
                        if (j >= paramCount) {
                            return m;
                        }
                        if (mparams[j] != params[j]) {
                            break;
                        }
                        j++;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Depth-first: the interface's own methods first, then each superinterface recursively in
     * getInterfaces order.
     */
    private static Method findMethodInInterfaces(Class<?> owner, String name, Class<?> returnType, int paramCount, Class<?>[] params) {
        Method method = findDeclaredMethod(owner, name, returnType, paramCount, params);
        if (method != null) {
            return method;
        }
        Class<?>[] ifaces = owner.getInterfaces();
        if (ifaces != null) {
            for (int i = 0; i < ifaces.length; i++) {
                method = findMethodInInterfaces(ifaces[i], name, returnType, paramCount, params);
                if (method != null) {
                    return method;
                }
            }
        }
        return null;
    }

    /**
     * The same depth-first search as findMethodInInterfaces, applied to fields.
     */
    private static Field findFieldInInterfaces(Class<?> owner, String name, Class<?> fieldType) {
        Field field = findDeclaredField(owner, name, fieldType);
        if (field != null) {
            return field;
        }
        Class<?>[] ifaces = owner.getInterfaces();
        if (ifaces != null) {
            for (int i = 0; i < ifaces.length; i++) {
                field = findFieldInInterfaces(ifaces[i], name, fieldType);
                if (field != null) {
                    return field;
                }
            }
        }
        return null;
    }

    /**
     * decodeIndex runs first so the slot's text is decoded. A String entry is then loaded with
     * Class.forName and replaced by the Class; any failure becomes a RuntimeException carrying
     * only the original exception's toString.
     */
    private static Class<?> resolveClass(long key) {
        int slot = decodeIndex(key);
        Object cached = resolved[slot];
        Class<?> result;
        try {
            if (cached instanceof String) {
                result = Class.forName(decodedStrings[slot]);
                resolved[slot] = result;
                return result;
            }
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
        result = (Class<?>) cached;
        return result;
    }

    // Decodes the table entry selected by the key in place and returns its slot.
    private static int decodeIndex(long key) {
        // The top 18 bits pick the slot, so a key built as 3L << 46 addresses slot 3.
        int index = (int) (key >>> 46);
        if (decodedStrings[index] != null) {
            return index;
        }
        Object cached = resolved[index];
        if (!(cached instanceof String)) {
            return index;
        }
        int grade = 0;
        // Bits 42 to 47 pick a fixed offset from this table, and every one of the 64 selector
        // values maps to one offset.
        switch ((int) (key >>> 42) & 0x3F) {
            case 0:
                grade = 2;
                break;
            case 1:
                grade = 3;
                break;
            case 2:
                grade = 22;
                break;
            case 3:
                grade = 18;
                break;
            case 4:
                grade = 16;
                break;
            case 5:
                grade = 51;
                break;
            case 6:
                grade = 44;
                break;
            case 7:
                grade = 59;
                break;
            case 8:
                grade = 10;
                break;
            case 9:
                grade = 23;
                break;
            case 10:
                grade = 29;
                break;
            case 11:
                grade = 37;
                break;
            case 12:
                grade = 56;
                break;
            case 13:
                grade = 25;
                break;
            case 14:
                grade = 46;
                break;
            case 15:
                grade = 54;
                break;
            case 16:
                grade = 42;
                break;
            case 17:
                grade = 5;
                break;
            case 18:
                grade = 24;
                break;
            case 19:
                grade = 17;
                break;
            case 20:
                grade = 4;
                break;
            case 21:
                grade = 62;
                break;
            case 22:
                grade = 40;
                break;
            case 23:
                grade = 55;
                break;
            case 24:
                grade = 27;
                break;
            case 25:
                grade = 21;
                break;
            case 26:
                grade = 53;
                break;
            case 27:
                grade = 34;
                break;
            case 28:
                grade = 58;
                break;
            case 29:
                grade = 30;
                break;
            case 30:
                grade = 60;
                break;
            case 31:
                grade = 49;
                break;
            case 32:
                grade = 39;
                break;
            case 33:
                grade = 36;
                break;
            case 34:
                grade = 48;
                break;
            case 35:
                grade = 43;
                break;
            case 36:
                grade = 63;
                break;
            case 37:
                grade = 13;
                break;
            case 38:
                grade = 20;
                break;
            case 39:
                grade = 14;
                break;
            case 40:
                grade = 15;
                break;
            case 41:
                grade = 61;
                break;
            case 42:
                grade = 9;
                break;
            case 43:
                grade = 45;
                break;
            case 44:
                grade = 6;
                break;
            case 45:
                grade = 19;
                break;
            case 46:
                grade = 11;
                break;
            case 47:
                grade = 0;
                break;
            case 48:
                grade = 32;
                break;
            case 49:
                grade = 1;
                break;
            case 50:
                grade = 35;
                break;
            case 51:
                grade = 7;
                break;
            case 52:
                grade = 28;
                break;
            case 53:
                grade = 50;
                break;
            case 54:
                grade = 12;
                break;
            case 55:
                grade = 38;
                break;
            case 56:
                grade = 47;
                break;
            case 57:
                grade = 57;
                break;
            case 58:
                grade = 31;
                break;
            case 59:
                grade = 52;
                break;
            case 60:
                grade = 41;
                break;
            case 61:
                grade = 8;
                break;
            case 62:
                grade = 33;
                break;
            default:
                grade = 26;
                break;
        }
        int[] shifts = new int[6];
        for (int i = 0; i < 6; i++) {
            // Six 7-bit groups are taken from bits 35 down to 0, and each is reduced by the offset
            // modulo 128. For example, group 10 with offset 22 gives 10 - 22 + 128 = 116.
            int shift = (int) (key >>> (7 * (5 - i))) & 0x7F;
            shift -= grade;
            if (shift < 0) {
                shift += 128;
            }
            shifts[i] = shift;
        }
        char[] chars = ((String) cached).toCharArray();
        for (int i = 0; i < chars.length; i++) {
            // The six values repeat every six characters; a value of 0 stops the loop, leaving the
            // rest of the text unchanged.
            int shift = shifts[i % shifts.length];
            if (shift == 0) {
                break;
            }
            chars[i] ^= shift;
        }
        decodedStrings[index] = new String(chars);
        return index;
    }

    /**
     * Slot 1 starts with its Class and its text already set, so decodeIndex and resolveClass
     * return it without decoding; the other slots start as pending String entries.
     */
    private static void initTables() {
        resolved[0] = "";
        resolved[1] = int.class;
        decodedStrings[1] = "java/lang/Integer";
        resolved[2] = "";
        resolved[3] = "";
        resolved[4] = "";
    }

    /**
     * Offsets the main inventory position by -5 on the second axis and asks GeometryUtil.locate
     * for a target there; null means none was found.
     */
    private MutablePos findTarget() {
        VersionedPrefs player = PlayerState.getSettings();
        double motionX = player.getMotionX() * 2.0;
        double motionSpeed = player.getMotionSpeed() * 2.0;
        return GeometryUtil.locate(player.getMainInventory().offset(0.0, -5.0, 0.0));
    }

    /**
     * Built once in LinkageCache slot 1; a lookup failure is stored as a LinkageError and thrown
     * again on every later call.
     */
    private static MethodHandle bootstrapHandle() {
        LinkageCache cache = LinkageCache.cells.get(1);
        if (cache == null) {
            try {
                cache = LinkageCache.keep(1, MethodHandles.lookup().findStatic(AutomationTask.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException ex) {
                cache = LinkageCache.keep(1, null, LinkageCache.failure(ex));
            } catch (LinkageError ex) {
                cache = LinkageCache.keep(1, null, ex);
            }
        }
        return (MethodHandle) cache.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] types = { MethodHandles.Lookup.class, String.class, MethodType.class };
        // Lookup, String, MethodType returning CallSite, which is the standard invokedynamic
        // bootstrap shape.
        return MethodType.methodType(CallSite.class, types);
    }

    /**
     * The site's first target gathers the call's arguments into an Object[] and puts lookup, site,
     * name and type before them. The result goes to invokeBootstrap, and explicitCastArguments
     * makes that chain fit the site's type.
     */
    private static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        MutableCallSite site = new MutableCallSite(type);
        try {
            site.setTarget(
                    MethodHandles.explicitCastArguments(
                            MethodHandles.insertArguments(
                                    invokeBootstrapHandle().asCollector(Object[].class, type.parameterCount()),
                                    0, lookup, site, name, type
                            ),
                            type
                    )
            );
        } catch (Exception e) {
            StringBuilder sb = new StringBuilder();
            sb.append("").append(" : ")
                .append(name).append(" : ")
                .append(type.toString());
            throw new RuntimeException(sb.toString(), e);
        }
        return site;
    }

    private static MethodType stringDecodeType() {
        Class<?>[] types = { int.class, long.class };
        return MethodType.methodType(String.class, types);
    }

    private static Object invokeBootstrap(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, Object[] args) {
        try {
            // The routing key is always the last call argument. For a String(int, long) site the
            // args are [slot, key], so args[1] is used.
            MethodHandle target = resolveHandle(lookup, site, name, type, (long) args[args.length - 1]);
            // Relinking means later calls go straight to the resolved member without passing
            // through this method again.
            site.setTarget(MethodHandles.explicitCastArguments(target, type));
            // The current call is completed through the new target with the same arguments it
            // arrived with.
            return target.asSpreader(Object[].class, args.length).invoke(args);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * The unchecked generic cast lets any Throwable, checked ones included, leave unwrapped while
     * the method still looks like it returns a RuntimeException.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, long key) {
        char op = name.charAt(0);
        Field field = null;
        Method method = null;
        MethodHandle target = null;
        try {
            // field access: instance get, instance put, static get, static put
            if (op == '\u00ec' || op == '\u00fe' || op == 'x' || op == '\u00c5') {
                field = resolveField(key);
                Class<?> owner = field.getDeclaringClass();
                String fieldName = field.getName();
                Class<?> fieldType = field.getType();
                if (op == '\u00ec') {
                    target = lookup.findGetter(owner, fieldName, fieldType);
                } else if (op == '\u00fe') {
                    target = lookup.findSetter(owner, fieldName, fieldType);
                } else if (op == 'x') {
                    target = lookup.findStaticGetter(owner, fieldName, fieldType);
                } else {
                    target = lookup.findStaticSetter(owner, fieldName, fieldType);
                }
            } else {
                method = resolveMethod(key);
                Class<?> owner = method.getDeclaringClass();
                String methodName = method.getName();
                MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (op == 'Z') {
                    target = lookup.findVirtual(owner, methodName, methodType);
                } else if (op == '\u00e2') {
                    target = lookup.findStatic(owner, methodName, methodType);
                } else {
                    target = lookup.findSpecial(owner, methodName, methodType, owner);
                }
            }
            // The handle gains a trailing ignored long so it accepts the key. For a String(int,
            // long) site, parameterCount is 2 and the long is dropped at index 1.
            return MethodHandles.dropArguments(target, type.parameterCount() - 1, long.class);
        } catch (Exception e) {
            StringBuilder sb = new StringBuilder();
            sb.append(e.getClass().getName()).append(" : ")
            .append(field != null ? field.toString() : (method != null ? method.toString() : " null "))
            .append(" : ")
            .append(e.toString());
            // Any lookup failure is reported with its exception class, the member if one was
            // resolved, and the exception text.
            throw new RuntimeException(sb.toString());
        }
    }

    private static MethodType invokeBootstrapType() {
        Class<?>[] types = { MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class };
        // Matches the four values bootstrap inserts plus the collected argument array.
        return MethodType.methodType(Object.class, types);
    }

    /**
     * Same once-only pattern as bootstrapHandle, but kept in slot 5.
     */
    private static MethodHandle invokeBootstrapHandle() {
        LinkageCache cache = LinkageCache.cells.get(5);
        if (cache == null) {
            try {
                cache = LinkageCache.keep(5, MethodHandles.lookup().findStatic(AutomationTask.class, "", invokeBootstrapType()), null);
            } catch (ReflectiveOperationException ex) {
                cache = LinkageCache.keep(5, null, LinkageCache.failure(ex));
            } catch (LinkageError ex) {
                cache = LinkageCache.keep(5, null, ex);
            }
        }
        return (MethodHandle) cache.get();
    }

    /**
     * Cell 0 and cells 2 to 4 hold the CallSites for decodeA to decodeD, cell 1 the bootstrap
     * handle and cell 5 the invokeBootstrap handle. Each cell holds either a value or the
     * LinkageError that stopped it from being built.
     */
    private static final class LinkageCache {
        static final AtomicReferenceArray<LinkageCache> cells = new AtomicReferenceArray<>(6);

        final Object value;
        final LinkageError error;

        LinkageCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static LinkageCache keep(int slot, Object value, LinkageError error) {
            // compareAndSet lets only the first cell stored for a slot stay. Later callers get
            // that winner back, so every thread sees the same value or error.
            cells.compareAndSet(slot, null, new LinkageCache(value, error));
            return cells.get(slot);
        }

        Object get() {
            // A stored error is thrown on every get, so a failed link keeps failing instead of
            // being retried.
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Runs the bootstrap with lookup, name and type, then checks the result is a CallSite
         * whose target type equals that type, arguments[2]. Errors pass through unchanged and any
         * other throwable becomes a BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object site = bootstrap.invokeWithArguments(arguments);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) site).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return site;
            } catch (Error passthrough) {
                throw passthrough;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Requires at least two bootstrap parameters with a Lookup first. The bootstrap result is
         * then passed through an identity handle of the class in arguments[2], which casts it to
         * that class.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 ||
                    bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(
                    bootstrap.invokeWithArguments(arguments)
                );
            } catch (Error passthrough) {
                throw passthrough;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * A LinkageError found as the cause is returned as is; otherwise the exception kind picks
         * the error subtype, defaulting to IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) error = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException) error = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException) error = new NoSuchFieldError(e.getMessage());
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }

    /**
     * The CallSite is built once in cell 0. invokeExact needs the call to match String(int, long)
     * exactly, which the int, the long and the String cast give.
     */
    private static String decodeA(int slot, long key) {
        LinkageCache cache = LinkageCache.cells.get(0);
        if (cache == null) {
            try {
                cache = LinkageCache.keep(0, LinkageCache.site(bootstrapHandle(), MethodHandles.lookup()
                    , "", stringDecodeType()), null);
            } catch (LinkageError ex) {
                cache = LinkageCache.keep(0, null, ex);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(slot, key);
        } catch (Throwable t) {
        throw LinkageCache.<RuntimeException>pass(t);
    }}

    /**
     * Same as decodeA, using cell 2.
     */
    private static String decodeB(int slot, long key) {
        LinkageCache cache = LinkageCache.cells.get(2);
        if (cache == null) {
            try {
                cache = LinkageCache.keep(2, LinkageCache.site(bootstrapHandle(), MethodHandles.lookup()
                    , "", stringDecodeType()), null);
            } catch (LinkageError ex) {
                cache = LinkageCache.keep(2, null, ex);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(slot, key);
        } catch (Throwable t) {
        throw LinkageCache.<RuntimeException>pass(t);
    }}

    /**
     * Same as decodeA, using cell 3.
     */
    private static String decodeC(int slot, long key) {
        LinkageCache cache = LinkageCache.cells.get(3);
        if (cache == null) {
            try {
                cache = LinkageCache.keep(3, LinkageCache.site(bootstrapHandle(), MethodHandles.lookup()
                    , "", stringDecodeType()), null);
            } catch (LinkageError ex) {
                cache = LinkageCache.keep(3, null, ex);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(slot, key);
        } catch (Throwable t) {
        throw LinkageCache.<RuntimeException>pass(t);
    }}

    /**
     * Same as decodeA, using cell 4.
     */
    private static String decodeD(int slot, long key) {
        LinkageCache cache = LinkageCache.cells.get(4);
        if (cache == null) {
            try {
                cache = LinkageCache.keep(4, LinkageCache.site(bootstrapHandle(), MethodHandles.lookup()
                    , "", stringDecodeType()), null);
            } catch (LinkageError ex) {
                cache = LinkageCache.keep(4, null, ex);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(slot, key);
        } catch (Throwable t) {
        throw LinkageCache.<RuntimeException>pass(t);
    }}
}
