/*
 * Counts left and right clicks from the last second and draws them as a small label, in one of two
 * layouts chosen by the shadow flag. Each click is queued as a timestamp one second ahead, and
 * countRecent drops expired entries whenever a count is read or drawn. The rest of the class is a
 * lookup layer. A long key names a slot in two shared static arrays, and resolveClass,
 * resolveField and resolveMethod turn that slot's descriptor into a cached reflective object. The
 * bootstrap methods turn those objects into method handles installed on mutable call sites, and
 * the static initializer fills the arrays before any lookup runs.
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
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class CpsCounter extends Widget3 {

    /**
     * Each entry is the millisecond at which one click stops counting. Entries are appended in
     * call order, so while the clock does not go back the head is the earliest to expire.
     */
    private final Queue<Long> leftClicks = new LinkedList<>();
    private final Queue<Long> rightClicks = new LinkedList<>();

    /**
     * Supplies the visibility flags checked in start and applies alpha to every colour drawn.
     */
    private ModuleEditor host;
    /**
     * Selects the compact label layout in start when true; false until setShadow is called.
     */
    private boolean shadow = false;
    private double offset;

    /**
     * Set to true by the static initializer and read back through isReady and isUninitialized.
     */
    private static boolean ready;
    /**
     * Per-slot cache shared by all lookups: a String entry means the slot is still unresolved, and
     * any other entry is the resolved Class, Field or Method, returned directly on later calls.
     */
    private static final Object[] lookupCache = new Object[5];
    /**
     * Decoded descriptor text per slot, filled lazily by decodeIndex or directly by initStrings.
     */
    private static final String[] lookupStrings = new String[5];

    static {
        // Must run before any resolve call, because those calls read lookupCache and
        // lookupStrings.
        initStrings();
        if (!isReady()) {
            setReady(true);
        }
    }

    public CpsCounter(ModuleEditor host) {
        this.host = host;
    }

    @Override
    public void reset() {
    }

    /**
     * Index 0 gives left clicks, 1 gives right clicks and any other index gives 0; reading also
     * prunes expired entries from that queue.
     */
    public int getCount(int index) {
        if (index == 0) {
            return countRecent(leftClicks);
        }
        if (index == 1) {
            return countRecent(rightClicks);
        }
        return 0;
    }

    /**
     * The descriptor has three parts split by char code 8: the base-36 key of the declaring class,
     * the member name, and the base-36 key of the field type. The search checks the class's own
     * fields, then its interfaces recursively, then moves to the superclass, and throws once
     * java.lang.Object has been checked without a match.
     */
    private static Field resolveField(long key) {
        int slot = decodeIndex(key);
        Object cached = lookupCache[slot];
        if (cached instanceof String) {
            String spec = lookupStrings[slot];
            int sep1 = spec.indexOf(8);
            Class declaringClass = resolveClass(Long.parseLong(spec.substring(0, sep1), 36));
            sep1++;
            int sep2 = spec.indexOf(8, sep1);
            String memberName = spec.substring(sep1, sep2);
            sep2++;
            Class fieldType = resolveClass(Long.parseLong(spec.substring(sep2), 36));
            Class current = declaringClass;
            while (true) {
                Field field = findDeclaredField(current, memberName, fieldType);
                if (field != null) {
                    lookupCache[slot] = field;
                    return field;
                }
                Class[] interfaces = current.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; i++) {
                        Field field1 = findFieldInHierarchy(interfaces[i], memberName, fieldType);
                        if (field1 != null) {
                            lookupCache[slot] = field1;
                            return field1;
                        }
                    }
                }
                // Object is the last class checked, so reaching it without a match ends the search
                // with an exception naming class, type and member.
                if (current.getName().equals("java.lang.Object")) {
                    StringBuffer buffer = new StringBuffer();
                    buffer.append("NoSuchFieldException in ").append(declaringClass.getName()).append(' ')
                        .append(fieldType.getName()).append(' ').append(memberName);
                    throw new RuntimeException(buffer.toString());
                }
                current = current.getSuperclass();
                // A class with no superclass continues the walk from the class resolved for a
                // fixed key instead of stopping.
                if (current == null) {
                    current = resolveClass(280619967387392L);
                }
            }
        }
        return (Field) cached;
    }

    /**
     * Returns the negation of ready, so it is false once the static initializer has run.
     */
    public static boolean isUninitialized() {
        boolean readyNow = isReady();
        try {
            if (!readyNow) {
                return true;
            }
            return false;
        } catch (LinkFailure failure) {
            throw wrapException(failure);
        }
    }

    @Override
    public double getThrottle() {
        return 0.0;
    }

    /**
     * On first use the slot's descriptor is loaded with Class.forName and cached; any failure
     * becomes a RuntimeException carrying the original message. Slot 1 already holds int.class, so
     * it is returned without loading.
     */
    private static Class resolveClass(long key) {
        Object placeholder = null;
        int slot = decodeIndex(key);
        Object cached = lookupCache[slot];
        Class c;
        try {
            if (cached instanceof String) {
                c = Class.forName(lookupStrings[slot]);
                lookupCache[slot] = c;
                return c;
            }
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
        c = (Class) cached;
        return c;
    }

    /**
     * Kind 0 is a left click, 1 a right click, and other kinds are ignored. Each entry expires
     * 1000 ms after the click: a click at t=5000 stores 6000, still counts at 5999 and is dropped
     * at 6001.
     */
    public void addClick(int kind) {
        switch (kind) {
            case 0: {
                leftClicks.add(System.currentTimeMillis() + 1000L);
                break;
            }
            case 1: {
                rightClicks.add(System.currentTimeMillis() + 1000L);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Depth-first over the interface tree only; the matching in findDeclaredField needs the exact
     * name and field type.
     */
    private static Field findFieldInHierarchy(Class type, String name, Class fieldType) {
        Field field = findDeclaredField(type, name, fieldType);
        if (field != null) {
            return field;
        }
        Class[] interfaces = type.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                Field field1 = findFieldInHierarchy(interfaces[i], name, fieldType);
                if (field1 != null) {
                    return field1;
                }
            }
        }
        return null;
    }

    /**
     * Same depth-first interface walk as findFieldInHierarchy, matching on name, return type and
     * the exact parameter list.
     */
    private static Method findMethodInHierarchy(Class type, String name, Class returnType, int paramCount, Class[] paramTypes) {
        Method method = findDeclaredMethod(type, name, returnType, paramCount, paramTypes);
        if (method != null) {
            return method;
        }
        Class[] interfaces = type.getInterfaces();
        if (interfaces != null) {
            for (int i1 = 0; i1 < interfaces.length; i1++) {
                Method method1 = findMethodInHierarchy(interfaces[i1], name, returnType, paramCount, paramTypes);
                if (method1 != null) {
                    return method1;
                }
            }
        }
        return null;
    }

    @Override
    public double getSpeed() {
        return 0.0;
    }

    /**
     * Draws the counters at (getGear, getRpm); both queues are pruned on each call, so rendering
     * is what keeps them current.
     */
    @Override
    public void start() {
        double x = getGear();
        double y = getRpm();
        FontRenderer2 text = AppController2.instance.getFontManager().getFont(1.0, false);
        String countLeft = String.valueOf(countRecent(leftClicks));
        String countRight = String.valueOf(countRecent(rightClicks));

        // The compact layout shows only the left count, right-aligned to end at x+11, with a fixed
        // label from callSiteString placed 1.5 to its right.
        if (shadow) {
            String rightLabel = callSiteString(4121, 287712405365551L);
            double leftWidth = text.getStringWidth(countLeft);
            double px = x + 11.0;
            // Background width covers padding, label and gap: a label 20 wide gives 10 + 20 + 1.5
            // + 8 = 39.5.
            double width = 10.0 + text.getStringWidth(rightLabel) + 1.5 + 8.0;

            // A translucent background is drawn only when the host reports super-visible;
            // otherwise the text gets a drop shadow instead.
            if (host.isSuperVisible()) {
                RenderUtil.drawRoundedRectSimple(getGear(), getRpm(), width, 12.0,
                        host.applyAlpha(new Color(0, 0, 0, 100)));
                text.drawString(countLeft, px - leftWidth, y + 2.0, host.applyAlpha(Palette2.primary));
                text.drawString(rightLabel, px + 1.5, y + 2.0, host.applyAlpha(Palette2.primary));
            } else {
                text.drawStringWithShadow(countLeft, px - leftWidth, y + 2.0, host.applyAlpha(Palette2.primary));
                text.drawStringWithShadow(rightLabel, px + 1.5, y + 2.0, host.applyAlpha(Palette2.primary));
            }
        } else {
            // The wide layout draws a shadowed 12-high background two units down unless the host
            // reports drawable.
            if (!host.isDrawable2()) {
                RenderUtil.drawRoundedRectShadowed(getGear(), getRpm() + 2.0, getWidth(), 12.0,
                        host.applyAlpha(new Color(20, 20, 20, 180)), false, 1.0f, 1.0f, 3.0f, new Color(0, 0, 0, 152));
            }
            // A 1×9 divider at the horizontal centre separates the left count, inset 5 from the
            // left edge, from the right count, right-aligned 5 from the right edge.
            RenderUtil.drawRoundedRectSimple(x + getWidth() / 2.0, y + 4.0, 1.0, 9.0, host.applyAlpha(Palette2.primary));
            text.drawString(countLeft, x + 5.0, y + 3.0, host.applyAlpha(Palette2.primary));
            text.drawString(countRight, x + getWidth() - text.getStringWidth(countRight) - 5.0, y + 3.0, host.applyAlpha(Palette2.primary));
        }
    }

    public static void setReady(boolean value) {
        ready = value;
    }

    @Override
    public void stop() {
    }

    /**
     * After the class key and name, the descriptor holds type keys that each end with a separator;
     * the last is the return type and the ones before it are parameters. For "C·m·A·B·R·", with ·
     * as char 8, count is 3, so A and B are parameters and R is the return type.
     */
    private static Method resolveMethod(long key) {
        int slot = decodeIndex(key);
        Object cached = lookupCache[slot];
        if (cached instanceof String) {
            String spec = lookupStrings[slot];
            int sep1 = spec.indexOf(8);
            Class declaringClass = resolveClass(Long.parseLong(spec.substring(0, sep1), 36));
            sep1++;
            int sep2 = spec.indexOf(8, sep1);
            String memberName = spec.substring(sep1, sep2);
            int count = -1;
            int scan = sep2;
            // Counts the separators after the name, which is the number of type keys.
            do {
                count++;
                scan++;
            } while ((scan = spec.indexOf(8, scan)) > -1);
            int paramCount;
            Class[] paramTypes = new Class[paramCount = count - 1];
            Class returnType = null;
            int pos = sep2 + 1;
            // Every key is resolved into returnType, so the value kept after the loop is the last
            // key.
            for (int k = 0; k < count; k++) {
                int next = spec.indexOf(8, pos);
                returnType = resolveClass(Long.parseLong(spec.substring(pos, next), 36));
                if (k < paramCount) {
                    paramTypes[k] = returnType;
                }
                pos = next + 1;
            }
            // The superclass chain is searched for declared methods first, and only after that
            // fails are the interfaces of each class on the chain searched.
            Class current = declaringClass;
            while (true) {
                Method method = findDeclaredMethod(current, memberName, returnType, paramCount, paramTypes);
                if (method != null) {
                    lookupCache[slot] = method;
                    return method;
                }
                if (current.getName().equals("java.lang.Object")) {
                    break;
                }
                if ((current = current.getSuperclass()) == null) {
                    resolveClass(280619967387392L);
                    break;
                }
            }
            Class cur2 = declaringClass;
            while (true) {
                Class[] interfaces;
                if ((interfaces = cur2.getInterfaces()) != null) {
                    for (int k = 0; k < interfaces.length; k++) {
                        Method method = findMethodInHierarchy(interfaces[k], memberName, returnType, paramCount, paramTypes);
                        if (method != null) {
                            lookupCache[slot] = method;
                            return method;
                        }
                    }
                }
                if (cur2.getName().equals("java.lang.Object")) {
                    break;
                }
                if ((cur2 = cur2.getSuperclass()) == null) {
                    cur2 = resolveClass(280619967387392L);
                }
            }
            // Nothing matched, so the exception message spells out the full signature, with
            // parameters separated by commas.
            StringBuffer buffer = new StringBuffer();
            buffer.append("NoSuchMethodException in ").append(declaringClass.getName()).append(' ')
                .append(returnType.getName()).append(' ')
                .append(memberName).append('(');
            int k = 0;
            while (k < paramCount) {
                buffer.append(paramTypes[k].getName());
                if (++k < paramCount) {
                    buffer.append(", ");
                }
            }
            buffer.append(')');
            throw new RuntimeException(buffer.toString());
        }
        return (Method) cached;
    }

    /**
     * The first call on a site reaches this method with the site's arguments collected into args,
     * the long key last. It installs the resolved handle as the site's new target, so later calls
     * bypass this path, then invokes that handle once with the current arguments. Any Throwable is
     * rethrown unchanged.
     */
    private static Object bootstrapInvoke(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, Object[] args) {
        try {
            MethodHandle handle = resolveHandle(lookup, site, name, type, ((Long) args[args.length - 1]).longValue());
            site.setTarget(MethodHandles.explicitCastArguments(handle, type));
            return (Object) handle.asSpreader(Object[].class, args.length).invoke(args);
        } catch (Throwable wrapped) {
            throw rethrow(wrapped);
        }
    }

    /**
     * Only fields declared directly on the class are checked; name must be equal and type
     * identical.
     */
    private static Field findDeclaredField(Class type, String name, Class fieldType) {
        for (Field field : type.getDeclaredFields()) {
            if (field.getName().equals(name) && field.getType() == fieldType) {
                return field;
            }
        }
        return null;
    }

    /**
     * Returns the first declared method whose name, return type, parameter count and each
     * parameter class all match exactly.
     */
    private static Method findDeclaredMethod(Class type, String name, Class returnType, int paramCount, Class[] paramTypes) {
        for (Method method : type.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getReturnType() == returnType) {
                Class[] parameterTypes = method.getParameterTypes();
                if (parameterTypes.length == paramCount) {
                    int i1 = 0;
                    while (true) {
                        if (i1 >= paramCount) {
                            return method;
                        }
                        if (parameterTypes[i1] != paramTypes[i1]) {
                            break;
                        }
                        i1++;
                    }
                }
            }
        }
        return null;
    }

    /**
     * The first character of name picks the handle kind. 'Þ', 'W', 'C' and 'Y' build an instance
     * getter, instance setter, static getter and static setter. 'ó' gives a virtual method, 'v' a
     * static one, and any other character findSpecial with the declaring class as caller.
     */
    private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, long key) {
        char kind = name.charAt(0);
        Object placeholder = null;
        Field field = null;
        Method method = null;

        try {
            MethodHandle handle;
            if (kind == 'Þ' || kind == 'W' || kind == 'C' || kind == 'Y') {
                field = resolveField(key);
                Class declaringClass = field.getDeclaringClass();
                String memberName = field.getName();
                Class fieldType = field.getType();
                if (kind == 'Þ') {
                    handle = lookup.findGetter(declaringClass, memberName, fieldType);
                } else if (kind == 'W') {
                    handle = lookup.findSetter(declaringClass, memberName, fieldType);
                } else if (kind == 'C') {
                    handle = lookup.findStaticGetter(declaringClass, memberName, fieldType);
                } else {
                    handle = lookup.findStaticSetter(declaringClass, memberName, fieldType);
                }
            } else {
                method = resolveMethod(key);
                Class declaringClass = method.getDeclaringClass();
                String memberName = method.getName();
                MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (kind == 'ó') {
                    handle = lookup.findVirtual(declaringClass, memberName, methodType);
                } else if (kind == 'v') {
                    handle = lookup.findStatic(declaringClass, memberName, methodType);
                } else {
                    handle = lookup.findSpecial(declaringClass, memberName, methodType, declaringClass);
                }
            }
            // The site's last parameter is the long key. Dropping a long at that position makes
            // the handle accept and ignore it, so (A)R becomes (A,long)R.
            return MethodHandles.dropArguments(handle, type.parameterCount() - 1, long.class);
        } catch (Exception e) {
            StringBuilder builder = new StringBuilder();
            builder.append(e.getClass().getName()).append(" : ")
                .append(field != null ? field.toString() : (method != null ? method.toString() : " null "))
                .append(" : ").append(e.toString());
            throw new RuntimeException(builder.toString());
        }
    }

    // Decodes the cached member descriptor for the slot encoded in the key.
    private static int decodeIndex(long key) {
        // The slot is the top 18 bits of the key. If the slot is already decoded, or its cache
        // entry is not a String, no decoding is needed.
        int slot = (int) (key >>> 46);
        if (lookupStrings[slot] != null) {
            return slot;
        }
        Object cached = lookupCache[slot];
        if (!(cached instanceof String)) {
            return slot;
        }
        int i1 = 0;
        int seed;
        // Six bits starting at bit 42 select a seed from a fixed table.
        switch ((int) (key >>> 42 & 0x3fL)) {
            case 0: seed = 32; break;
            case 1: seed = 41; break;
            case 2: seed = 20; break;
            case 3: seed = 40; break;
            case 4: seed = 43; break;
            case 5: seed = 50; break;
            case 6: seed = 23; break;
            case 7: seed = 57; break;
            case 8: seed = 22; break;
            case 9: seed = 30; break;
            case 10: seed = 39; break;
            case 11: seed = 1; break;
            case 12: seed = 7; break;
            case 13: seed = 10; break;
            case 14: seed = 17; break;
            case 15: seed = 6; break;
            case 16: seed = 19; break;
            case 17: seed = 44; break;
            case 18: seed = 58; break;
            case 19: seed = 28; break;
            case 20: seed = 47; break;
            case 21: seed = 42; break;
            case 22: seed = 0; break;
            case 23: seed = 53; break;
            case 24: seed = 61; break;
            case 25: seed = 2; break;
            case 26: seed = 29; break;
            case 27: seed = 21; break;
            case 28: seed = 5; break;
            case 29: seed = 36; break;
            case 30: seed = 25; break;
            case 31: seed = 51; break;
            case 32: seed = 52; break;
            case 33: seed = 24; break;
            case 34: seed = 56; break;
            case 35: seed = 33; break;
            case 36: seed = 26; break;
            case 37: seed = 12; break;
            case 38: seed = 60; break;
            case 39: seed = 4; break;
            case 40: seed = 46; break;
            case 41: seed = 31; break;
            case 42: seed = 35; break;
            case 43: seed = 15; break;
            case 44: seed = 8; break;
            case 45: seed = 55; break;
            case 46: seed = 48; break;
            case 47: seed = 18; break;
            case 48: seed = 63; break;
            case 49: seed = 14; break;
            case 50: seed = 49; break;
            case 51: seed = 45; break;
            case 52: seed = 27; break;
            case 53: seed = 54; break;
            case 54: seed = 16; break;
            case 55: seed = 37; break;
            case 56: seed = 62; break;
            case 57: seed = 38; break;
            case 58: seed = 13; break;
            case 59: seed = 3; break;
            case 60: seed = 9; break;
            case 61: seed = 34; break;
            case 62: seed = 59; break;
            default: seed = 11; break;
        }
        int base = seed;
        int[] keys = new int[6];
        // The low 42 bits form six 7-bit fields, highest first; each becomes a key by subtracting
        // the seed modulo 128, so a field of 10 with seed 20 gives 118.
        for (int k = 0; k < 6; k++) {
            int key5 = (int) (key >>> 7 * (5 - k) & 0x7FL) - base;
            if (key5 < 0) {
                key5 += 128;
            }
            keys[k] = key5;
        }
        char[] chars = ((String) cached).toCharArray();
        // Characters are XORed with the keys in rotation, and decoding stops early at the first
        // zero key.
        for (int k = 0; k < chars.length; k++) {
            int key5 = keys[k % keys.length];
            if (key5 == 0) {
                break;
            }
            chars[k] ^= key5;
        }
        lookupStrings[slot] = new String(chars);
        return slot;
    }

    @Override
    public void addListener(DynamicLinker10 listener) {
    }

    /**
     * Removes entries whose expiry is before now and returns how many remain; an entry equal to
     * now still counts, and an empty queue gives 0. Stopping at the first unexpired head relies on
     * entries being in expiry order.
     */
    public int countRecent(Queue<Long> queue) {
        long now = System.currentTimeMillis();
        while (!queue.isEmpty() && queue.peek() < now) {
            queue.remove();
        }
        return queue.size();
    }

    /**
     * The new site's first target is invokerHandle, with lookup, site, name and type bound in and
     * the call arguments collected into an Object array. The first call therefore runs
     * bootstrapInvoke, which replaces this target.
     */
    private static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        MutableCallSite site = new MutableCallSite(type);
        try {
            site.setTarget(MethodHandles.explicitCastArguments(
                MethodHandles.insertArguments(invokerHandle().asCollector(Object[].class, type.parameterCount()), 0, lookup, site, name, type),
                type));
        } catch (Exception e) {
            throw new RuntimeException(new StringBuilder().append("").append(" : ").append(name)
                .append(" : ").append(type.toString()).toString(), e);
        }
        return site;
    }

    /**
     * Returns its argument unchanged, so callers throw the original failure.
     */
    private static LinkFailure wrapException(LinkFailure failure) {
        return failure;
    }

    /**
     * Slot 1 starts resolved to int.class with its descriptor set. The other slots hold Strings,
     * which resolveClass, resolveField and resolveMethod treat as unresolved.
     */
    private static void initStrings() {
        Object[] cache = lookupCache;
        cache[0] = "";
        cache[1] = int.class;
        lookupStrings[1] = "java/lang/Integer";
        cache[2] = "";
        cache[3] = "";
        cache[4] = "";
    }

    public static boolean isReady() {
        return ready;
    }

    public void setShadow(boolean on) {
        shadow = on;
    }

    /**
     * Pausing redraws through start, which also prunes both queues.
     */
    @Override
    public void pause() {
        start();
    }

    /**
     * The unchecked cast lets any Throwable, checked ones included, escape without being declared.
     * The return type lets callers write throw rethrow(...).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Cell 0 holds the linked call site. A LinkageError during linking is stored too, so every
     * later call rethrows that same error instead of relinking. The target is invoked exactly as
     * (int,long)String.
     */
    private static String callSiteString(int id, long key) {
        CallCell linked = CallLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(0, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    /**
     * Cell 1 holds the bootstrap handle. A reflective failure is converted by CallLinkage.failure
     * and cached like a linkage error.
     */
    private static MethodHandle bootstrapHandle() {
        CallCell linked = CallLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(1, MethodHandles.lookup().findStatic(CpsCounter.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = CallLinkage.keep(1, null, CallLinkage.failure(error));
            } catch (LinkageError error) {
                linked = CallLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Lookup, name and MethodType, returning CallSite.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    /**
     * The call-site type used by callSiteString: (int, long) returning String.
     */
    private static MethodType stringType() {
        Class<?>[] parameters = new Class<?>[]{int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Cell 2 holds the handle bootstrap wires in as each site's first target. Its type from
     * invokerType matches bootstrapInvoke's parameters.
     */
    private static MethodHandle invokerHandle() {
        CallCell linked = CallLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(2, MethodHandles.lookup().findStatic(CpsCounter.class, "", invokerType()), null);
            } catch (ReflectiveOperationException error) {
                linked = CallLinkage.keep(2, null, CallLinkage.failure(error));
            } catch (LinkageError error) {
                linked = CallLinkage.keep(2, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType invokerType() {
        Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Holds either a linked value or the error from linking it; get rethrows a stored error on
     * every call.
     */
    private static final class CallCell {
        final Object value;
        final LinkageError error;

        CallCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }
    }

    /**
     * Lazily linked values for the three fixed cells: 0 the string call site, 1 the bootstrap
     * handle, 2 the invoker handle.
     */
    private static final class CallLinkage {
        static final AtomicReferenceArray<CallCell> cells = new AtomicReferenceArray<CallCell>(3);

        /**
         * compareAndSet keeps only the first stored cell, so threads racing to link all get the
         * winner's value or error.
         */
        static CallCell keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallCell(value, error));
            return cells.get(cell);
        }

        /**
         * The result must be a CallSite whose target type equals arguments[2], the requested type.
         * Errors pass through unchanged; any other Throwable is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * The bootstrap must take at least two parameters with a Lookup first. Its result goes
         * through an identity handle for the class in arguments[2], which casts it to that type.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * A LinkageError cause is returned as is. Otherwise the exception type picks the matching
         * error, defaulting to IncompatibleClassChangeError, with the original cause attached, or
         * the exception itself when it has no cause.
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
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Same unchecked rethrow as rethrow, for use inside the nested class.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
