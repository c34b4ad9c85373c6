package app.linkage;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class AutoPlayer extends Module {
    private final int[] cat8Ids = {};
    private final int[] cat6Ids = {};
    private final int[] cat5Ids = {};
    private final int[] cat7Ids = {};
    private final BooleanOption castEnabled = BooleanOption.create(this, decodeString0(1260, 323213272359386L), true, decodeString1(1261, 323213272359386L));
    private final BooleanOption skipWhenBusy = BooleanOption.create(this, decodeString2(1262, 323213272359386L), false, decodeString3(1263, 323213272359386L));
    private final BooleanOption preferCritical = BooleanOption.create(this, decodeString4(1264, 323213272359386L), true, decodeString5(1265, 323213272359386L));
    private final BooleanOption useAreaSpell = BooleanOption.create(this, decodeString6(1266, 323213272359386L), false, decodeString7(1267, 323213272359386L));
    private final BooleanOption checkBuffs = BooleanOption.create(this, decodeString8(1268, 323213272359386L), false, decodeString9(1269, 323213272359386L));
    private final RangeValue healthThreshold = RangeValue.create(this, decodeString10(1270, 323213272359386L), decodeString11(1271, 323213272359386L), "", 1.0, 100.0, 120.0, 200.0, 1.0);
    private final int slotLimit = 4;
    private final Stopwatch2 actionTimer = new Stopwatch2();
    private final Stopwatch2 castTimer = new Stopwatch2();
    private final TargetTracker buffWatcher = new TargetTracker(20);
    private final Queue<DeferredAction2> pendingActions = new ConcurrentLinkedQueue<>();
    private boolean waitingForCast;
    private boolean wasWaiting;

    public AutoPlayer() {
        super(Strings.get(1258), -12399628, Category.SECONDARY, Strings.get(1259));
        addSettings(castEnabled, skipWhenBusy, preferCritical, useAreaSpell, checkBuffs, healthThreshold);
    }

    public boolean hasQueuedActions() {
        return isEnabled() && pendingActions.size() > 0;
    }

    private static Object bootstrapImpl(MethodHandles.Lookup caller, MutableCallSite cs, String methodName, MethodType type, Object[] args) {
        try {
            MethodHandle mh = resolveHandle(caller, cs, methodName, type, ((Long) args[args.length - 1]));
            cs.setTarget(MethodHandles.explicitCastArguments(mh, type));
            return mh.asSpreader(Object[].class, args.length).invoke(args);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    private static CallSite bootstrap(MethodHandles.Lookup caller, String methodName, MethodType type) {
        MutableCallSite cs = new MutableCallSite(type);

        try {
            cs.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(invokeHandle().asCollector(Object[].class, type.parameterCount()), 0, caller, cs, methodName, type), type));
        } catch (Exception e) {
            throw new RuntimeException("" + " : " + methodName + " : " + type.toString(), e);
        }

        return cs;
    }

    private static MethodHandle resolveHandle(MethodHandles.Lookup caller, MutableCallSite cs, String methodName, MethodType type, long info) {
        char tag = methodName.charAt(0);
        java.lang.reflect.Field f = null;
        java.lang.reflect.Method m = null;
        try {
            MethodHandle h;

            // The first character of the name selects the kind of member access
            if (tag == 192 || tag == 164 || tag == 195 || tag == 198) {
                f = resolveField(info);
                Class<?> definingClass = f.getDeclaringClass();
                String fieldName = f.getName();
                Class<?> fieldType = f.getType();

                if (tag == 192) h = caller.findGetter(definingClass, fieldName, fieldType);
                else if (tag == 164) h = caller.findSetter(definingClass, fieldName, fieldType);
                else if (tag == 195) h = caller.findStaticGetter(definingClass, fieldName, fieldType);
                else h = caller.findStaticSetter(definingClass, fieldName, fieldType);
            } else {
                m = resolveMethod(info);
                Class<?> definingClass = m.getDeclaringClass();
                String methodActionName = m.getName();
                MethodType mt = MethodType.methodType(m.getReturnType(), m.getParameterTypes());

                if (tag == 't') h = caller.findVirtual(definingClass, methodActionName, mt);
                else if (tag == 234) h = caller.findStatic(definingClass, methodActionName, mt);
                else h = caller.findSpecial(definingClass, methodActionName, mt, definingClass);
            }

            return MethodHandles.dropArguments(h, type.parameterCount() - 1, long.class);
        } catch (Exception e) {
            throw new RuntimeException(e.getClass().getName() + " : " + ((f != null) ? f.toString() : ((m != null) ? m.toString() : " null ")) + " : " + e.toString());
        }
    }

    private int categoryOf(ObjectHandle handle) {
        for (int id : cat8Ids) if (handle.getDimensions().getId() == id) return 8;
        for (int id : cat7Ids) if (handle.getDimensions().getId() == id) return 7;
        for (int id : cat6Ids) if (handle.getDimensions().getId() == id) return 6;
        for (int id : cat5Ids) if (handle.getDimensions().getId() == id) return 5;
        return -1;
    }

    private static Field findDeclaredField(Class<?> clazz, String name, Class<?> fieldType) {
        for (Field f : clazz.getDeclaredFields()) if (f.getName().equals(name) && f.getType() == fieldType) return f;
        return null;
    }

    private static Method findDeclaredMethod(Class<?> clazz, String name, Class<?> returnType, int paramCount, Class<?>[] paramTypes) {
        for (Method m : clazz.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getReturnType() == returnType) {
                Class<?>[] params = m.getParameterTypes();
                if (params.length == paramCount) {
                    boolean match = true;
                    for (int i = 0; i < paramCount; i++)
                        if (params[i] != paramTypes[i]) {
                            match = false;
                            break;
                        }
                    if (match) return m;
                }
            }
        }
        return null;
    }

    @Override
    public void onUpdate(PlayerEvent event) {
        if (AppController2.instance.getModules().getModule(AutoPlayer2.class).isWorking() || AppController2.instance.getModules().getModule(AutoSorter.class).isSorting() || AppController2.instance.getModules().getModule(TargetController.class).isTargeting() || AppController2.instance.getGui().isOpen()) {
            pendingActions.clear();
            return;
        }

        VersionedPrefs prefs = PlayerState.getSettings();
        if (!prefs.getAngle().isReady() && prefs.getAngle().getState() != 0) return;
        if (castEnabled.getAngle() && !PlayerState.getWorld().isOpen(LinkedStrings.INVENTORY) && !PlayerState.getWorld().isOpen(LinkedStrings.CREATIVE_INVENTORY)) pendingActions.clear();

        if (!pendingActions.isEmpty()) {
            if (actionTimer.hasElapsed((long) healthThreshold.randomValue())) {
                pendingActions.poll().run();
                actionTimer.reset();
            }
            return;
        }

        if (!hasTarget(prefs)) {
            if (wasWaiting) {
                prefs.resetAxes();
                waitingForCast = false;
                wasWaiting = false;
            }
            if (waitingForCast) wasWaiting = true;
            return;
        }

        if (checkBuffs.getAngle()) {
            buffWatcher.update(prefs);
            if (buffWatcher.isEngaged()) {
                castTimer.reset();
                return;
            }
        }

        for (int cat = 5; cat < 9; cat++) {
            int slot = bestSlotFor(cat, preferCritical.getAngle());
            if (slot == -1) continue;

            if (castEnabled.getAngle() && !PlayerState.getWorld().isOpen(LinkedStrings.INVENTORY) && castTimer.hasElapsed(1000)) {
                int key = PlayerState.getBlockState().getBinding().getState();
                FlagAccessor2.setFlag(key, true);
                FlagAccessor2.clearFlag(key);
                FlagAccessor2.setFlag(key, false);
                waitingForCast = true;
                castTimer.reset();
                return;
            } else if (skipWhenBusy.getAngle() && !PlayerState.getWorld().isOpen(LinkedStrings.INVENTORY)) {
                return;
            }

            if (prefs.getRotation().getSlot(slot).getItem().isPresent()) {
                if (useAreaSpell.getAngle()) {
                    queueAction(prefs.getRotation().getWindowId(), cat, 0, 0);
                    queueAction(prefs.getRotation().getWindowId(), -999, 0, 0);
                } else {
                    queueAction(prefs.getRotation().getWindowId(), cat, 0, 1);
                }
            }

            queueAction(prefs.getRotation().getWindowId(), slot, 0, 1);
            if (waitingForCast) wasWaiting = true;
        }
    }

    private int bestSlotFor(int cat, boolean criticalPriority) {
        int result = -1;
        VersionedPrefs prefs = PlayerState.getSettings();
        ObjectHandle current = prefs.getRotation().getSlot(cat).getItem();

        double maxScore = 0;
        double minCost = 999;

        if (current.isPresent()) {
            maxScore = scoreItem(current);
            minCost = slotCost(cat);
        }

        double bestScore = maxScore;
        double bestCost = minCost;

        for (int i = 9; i < 45; i++) {
            if (prefs.getRotation().getSlot(i).getItem().isPresent()) {
                ObjectHandle candidate = prefs.getRotation().getSlot(i).getItem();
                if (categoryOf(candidate) != -1 && categoryOf(candidate) == cat) {
                    double s = scoreItem(candidate);
                    double c = slotCost(i);

                    if (s > bestScore) {
                        bestScore = s;
                        result = i;
                        bestCost = c;
                    } else if (criticalPriority && s == bestScore && c < bestCost) {
                        bestCost = c;
                        result = i;
                    }
                }
            }
        }
        return result;
    }

    private double scoreItem(ObjectHandle handle) {
        if (!handle.isPresent() || !handle.getDimensions().hasType(LinkedStrings.ARMOR)) return 0;

        StackHandle stackHandle = new StackHandle(handle.getDimensions());
        double base = stackHandle.getStackSize();

        int ambientBonus = ParamUtil.queryWithId(Sensor.getAmbient().getEffectId(), handle);
        if (ambientBonus > 0) base += ambientBonus * 0.1;

        int lightBonus = ParamUtil.queryWithId(Sensor.getLight().getEffectId(), handle);
        if (lightBonus > 0) base += lightBonus * 0.1;

        int gravityBonus = ParamUtil.queryWithId(Sensor.getGravity().getEffectId(), handle);
        if (gravityBonus > 0) base += gravityBonus * 0.1;

        int critChance = ParamUtil.queryWithId(0, handle);
        double critDamage = 100.0;
        base += (critDamage - base * 4) * critChance * 4 * 0.0075;

        return base;
    }

    private void queueAction(int cat, int slot, int act, int isCast) {
        pendingActions.add(new DeferredAction2(cat, slot, act, isCast));
    }

    private boolean hasTarget(MotionHandle motion) {
        for (int cat = 5; cat <= 8; cat++) {
            for (int i = 9; i < 45; i++) {
                if (motion.getRotation().getSlot(i).getItem().isPresent()) {
                    ObjectHandle handle = motion.getRotation().getSlot(i).getItem();
                    if (categoryOf(handle) != -1 && categoryOf(handle) == cat && bestSlotFor(cat, false) != -1) return true;
                }
            }
        }
        return false;
    }

    @Override
    public void onStop() {
        super.onStop();
        this.wasWaiting = false;
        this.waitingForCast = false;
    }

    // Decodes the pooled entry selected by the id once and returns its index
    private static int decodeEntry(long id) {
        int nameIndex = (int) (id >>> 46);
        int cachePos = nameIndex;

        if (cachedStrings[cachePos] != null) return cachePos;

        Object entry = cachedObjects[cachePos];
        if (!(entry instanceof String)) return cachePos;

        int salt = 1;
        switch ((int) (id >>> 42 & 63L)) {
            case 0 -> salt = 30;
            case 1 -> salt = 25;
            case 2 -> salt = 16;
            case 3 -> salt = 6;
            case 4 -> salt = 38;
            case 5 -> salt = 27;
            case 6 -> salt = 58;
            case 7 -> salt = 15;
            case 8 -> salt = 45;
            case 9 -> salt = 20;
            case 10 -> salt = 61;
            case 11 -> salt = 12;
            case 12 -> salt = 56;
            case 13 -> salt = 43;
            case 14 -> salt = 40;
            case 15 -> salt = 55;
            case 16 -> salt = 28;
            case 17 -> salt = 4;
            case 18 -> salt = 26;
            case 19 -> salt = 31;
            case 20 -> salt = 32;
            case 21 -> salt = 22;
            case 22 -> salt = 37;
            case 23 -> salt = 23;
            case 24 -> salt = 53;
            case 25 -> salt = 54;
            case 26 -> salt = 21;
            case 27 -> salt = 63;
            case 28 -> salt = 48;
            case 29 -> salt = 44;
            case 30 -> salt = 9;
            case 31 -> salt = 46;
            case 32 -> salt = 19;
            case 33 -> salt = 18;
            case 34 -> salt = 60;
            case 35 -> salt = 50;
            case 36 -> salt = 41;
            case 37 -> salt = 36;
            case 38 -> salt = 8;
            case 39 -> salt = 17;
            case 40 -> salt = 52;
            case 41 -> salt = 7;
            case 42 -> salt = 42;
            case 43 -> salt = 51;
            case 44 -> salt = 59;
            case 45 -> salt = 57;
            case 46 -> salt = 29;
            case 47 -> salt = 34;
            case 48 -> salt = 33;
            case 49 -> salt = 62;
            case 50 -> salt = 39;
            case 51 -> salt = 3;
            case 52 -> salt = 11;
            case 53 -> salt = 49;
            case 54 -> salt = 2;
            case 55 -> salt = 35;
            case 56 -> salt = 13;
            case 57 -> salt = 47;
            case 58 -> salt = 24;
            case 59 -> salt = 0;
            case 60 -> salt = 5;
            case 61 -> salt = 14;
            case 62 -> salt = 10;
        }

        int[] xorKeys = new int[6];
        for (int k = 0; k < 6; k++) {
            xorKeys[k] = (int) (id >>> (7 * (5 - k)) & 127L);
            xorKeys[k] -= salt;
            if (xorKeys[k] < 0) xorKeys[k] += 128;
        }

        char[] decrypted = ((String) entry).toCharArray();
        for (int j = 0; j < decrypted.length; j++) {
            int currentKey = xorKeys[j % xorKeys.length];
            if (currentKey == 0) break;
            decrypted[j] ^= currentKey;
        }
        cachedStrings[cachePos] = new String(decrypted);
        return cachePos;
    }

    private static Method resolveMethod(long id) {
        Object entry;
        int cachePos = decodeEntry(id);
        entry = cachedObjects[cachePos];

        if (entry instanceof String) {
            String sig = cachedStrings[cachePos];
            int sidx = (int) sig.indexOf(8);

            Class<?> owner = resolveClass(Long.parseLong(sig.substring(0, sidx), 36));
            int eidx = (int) sig.indexOf(8, ++sidx);
            String name = sig.substring(sidx, eidx);

            int elementCount = -1;
            int tempIdx = eidx;
            do {
                elementCount++;
                tempIdx++;
            } while ((tempIdx = sig.indexOf(8, tempIdx)) > -1);

            Class<?>[] paramTypes = new Class[elementCount - 1];
            Class<?> returnType = null;
            eidx++;

            // The last listed type is the return type, the others are parameters
            for (int k = 0; k < elementCount; k++) {
                int nidx = (int) sig.indexOf(8, eidx);
                returnType = resolveClass(Long.parseLong(sig.substring(eidx, nidx), 36));
                if (k < elementCount - 1) paramTypes[k] = returnType;
                eidx = nidx + 1;
            }

            int paramCount = elementCount - 1;
            Class<?> currentOwner = owner;
            Method result = null;

            // Walk up the superclass chain
            while (true) {
                result = findDeclaredMethod(currentOwner, name, returnType, paramCount, paramTypes);
                if (result != null) break;

                if (currentOwner.getName().equals("java.lang.Object")) break;

                currentOwner = currentOwner.getSuperclass();
                if (currentOwner == null) {
                    currentOwner = resolveClass(243293400662948L);
                    break;
                }
            }

            if (result != null) {
                cachedObjects[cachePos] = result;
                return result;
            }

            // Then search the interfaces at every level of the hierarchy
            currentOwner = owner;
            while (true) {
                Class<?>[] interfaces = currentOwner.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; i++) {
                        result = findMethodInInterfaces(interfaces[i], name, returnType, paramCount, paramTypes);
                        if (result != null) {
                            cachedObjects[cachePos] = result;
                            return result;
                        }
                    }
                }

                if (currentOwner.getName().equals("java.lang.Object")) break;

                currentOwner = currentOwner.getSuperclass();
                if (currentOwner == null) {
                    currentOwner = resolveClass(243293400662948L);
                }
            }

            StringBuffer buffer = new StringBuffer();
            buffer.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(name).append('(');
            for (int k = 0; k < paramCount; ) {
                buffer.append(paramTypes[k].getName());
                if (++k < paramCount) buffer.append(", ");
            }
            buffer.append(')');
            throw new RuntimeException(buffer.toString());
        }
        return (Method) entry;
    }


    private static Class resolveClass(long id) {
        Object entry;
        Class cls = null;
        int cachePos = decodeEntry(id);
        entry = cachedObjects[cachePos];

        try {
            if (entry instanceof String) {
                String sig = cachedStrings[cachePos];
                cls = Class.forName(sig);
                cachedObjects[cachePos] = cls;
                return cls;
            }
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
        return (Class) entry;
    }

    private int slotCost(int cat) {
        VersionedPrefs prefs = PlayerState.getSettings();
        int cost = 999;
        if (prefs.getRotation().getSlot(cat).getItem().isPresent()) cost = prefs.getRotation().getSlot(cat).getItem().getFlags();
        return cost;
    }

    private static Field findFieldInInterfaces(Class<?> clazz, String name, Class<?> fieldType) {
        Field result = findDeclaredField(clazz, name, fieldType);
        if (result != null) return result;

        Class<?>[] interfaces = clazz.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                result = findFieldInInterfaces(interfaces[i], name, fieldType);
                if (result != null) return result;
            }
        }
        return null;
    }

    private static Method findMethodInInterfaces(Class<?> clazz, String name, Class<?> returnType, int paramCount, Class<?>[] paramTypes) {
        Method result = findDeclaredMethod(clazz, name, returnType, paramCount, paramTypes);
        if (result != null) return result;

        Class<?>[] interfaces = clazz.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                result = findMethodInInterfaces(interfaces[i], name, returnType, paramCount, paramTypes);
                if (result != null) return result;
            }
        }
        return null;
    }

    private static Field resolveField(long id) {
        Object entry;
        int cachePos = decodeEntry(id);

        entry = cachedObjects[cachePos];
        if (entry instanceof String) {
            String sig = cachedStrings[cachePos];
            int sidx = (int) sig.indexOf(8);

            Class<?> owner = resolveClass(Long.parseLong(sig.substring(0, sidx), 36));
            int eidx = (int) sig.indexOf(8, ++sidx);
            String name = sig.substring(sidx, eidx);
            eidx++;

            Class<?> fieldType = resolveClass(Long.parseLong(sig.substring(eidx), 36));

            Class<?> clazz = owner;
            while (true) {
                Field result = findDeclaredField(clazz, name, fieldType);
                if (result != null) {
                    cachedObjects[cachePos] = result;
                    return result;
                }

                Class<?>[] interfaces = clazz.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; i++) {
                        result = findFieldInInterfaces(interfaces[i], name, fieldType);
                        if (result != null) {
                            cachedObjects[cachePos] = result;
                            return result;
                        }
                    }
                }

                if (clazz.getName().equals("java.lang.Object")) break;

                clazz = clazz.getSuperclass();
                if (clazz == null) clazz = resolveClass(243293400662948L);
            }

            StringBuffer buffer = new StringBuffer();
            buffer.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(fieldType.getName()).append(' ').append(name);
            throw new RuntimeException(buffer.toString());
        }
        return (Field) entry;
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private final static Object[] cachedObjects;
    private final static String[] cachedStrings;

    static {
        cachedObjects = new Object[5];
        cachedStrings = new String[5];
        cachedObjects[0] = "<-*";
        cachedObjects[1] = int.class;
        cachedStrings[1] = "java/lang/Integer";
        cachedObjects[2] = "";
        cachedObjects[3] = "";
        cachedObjects[4] = "";
    }

    private static final class LinkageCell {
        static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<>(14);

        final Object value;
        final LinkageError error;

        LinkageCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static LinkageCell keep(int n, Object value, LinkageError error) {
            cells.compareAndSet(n, null, new LinkageCell(value, error));
            return cells.get(n);
        }

        Object get() {
            if (error != null) throw error;
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);

                if (!(result instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) result).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2) throw new BootstrapMethodError();
                if (bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();

                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) return (LinkageError) e.getCause();

            LinkageError result = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) result = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException) result = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException) result = new NoSuchFieldError(e.getMessage());

            result.initCause(e.getCause() == null ? e : e.getCause());
            return result;
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    static private MethodHandle invokeHandle() {
        LinkageCell cell = LinkageCell.cells.get(13);
        if (cell == null) {
            try {
                MethodHandle target = MethodHandles.lookup().findStatic(AutoPlayer.class, "", invokeType());
                cell = LinkageCell.keep(13, target, null);
            } catch (ReflectiveOperationException e) {
                cell = LinkageCell.keep(13, null, LinkageCell.failure(e));
            } catch (LinkageError e) {
                cell = LinkageCell.keep(13, null, e);
            }
        }
        return (MethodHandle) cell.get();

    }

    static private MethodType invokeType() {
        Class<?>[] parameterTypes = new Class<?>[5];
        parameterTypes[0] = MethodHandles.Lookup.class;
        parameterTypes[1] = MutableCallSite.class;
        parameterTypes[2] = String.class;
        parameterTypes[3] = MethodType.class;
        parameterTypes[4] = Object[].class;
        return MethodType.methodType(Object.class, parameterTypes);

    }

    private static String decodeString0(int n, long id) {
        LinkageCell cell = LinkageCell.cells.get(0);
        if (cell == null) {
            try {
                CallSite site = (CallSite) LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType());
                cell = LinkageCell.keep(0, site, null);
            } catch (LinkageError e) {
                cell = LinkageCell.keep(0, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(n, id);
        } catch (Throwable t) {
            throw LinkageCell.pass(t);
        }
    }

    private static MethodHandle bootstrapHandle() {
        LinkageCell cell = LinkageCell.cells.get(1);
        if (cell == null) {
            try {
                MethodHandle target = MethodHandles.lookup().findStatic(AutoPlayer.class, "", bootstrapType());
                cell = LinkageCell.keep(1, target, null);
            } catch (ReflectiveOperationException e) {
                cell = LinkageCell.keep(1, null, LinkageCell.failure(e));
            } catch (LinkageError e) {
                cell = LinkageCell.keep(1, null, e);
            }
        }
        return (MethodHandle) cell.get();

    }

    private static MethodType bootstrapType() {
        Class<?>[] parameterTypes = new Class<?>[3];
        parameterTypes[0] = MethodHandles.Lookup.class;
        parameterTypes[1] = String.class;
        parameterTypes[2] = MethodType.class;
        return MethodType.methodType(CallSite.class, parameterTypes);

    }

    private static MethodType stringSiteType() {
        Class<?>[] parameterTypes = new Class<?>[2];
        parameterTypes[0] = int.class;
        parameterTypes[1] = long.class;
        return MethodType.methodType(String.class, parameterTypes);

    }

    private static String decodeString1(int n, long id) {
        LinkageCell cell = LinkageCell.cells.get(2);
        if (cell == null) {
            try {
                CallSite site = (CallSite) LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType());
                cell = LinkageCell.keep(2, site, null);
            } catch (LinkageError e) {
                cell = LinkageCell.keep(2, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(n, id);
        } catch (Throwable t) {
            throw LinkageCell.pass(t);
        }
    }

    private static String decodeString2(int n, long id) {
        LinkageCell cell = LinkageCell.cells.get(3);
        if (cell == null) {
            try {
                CallSite site = (CallSite) LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType());
                cell = LinkageCell.keep(3, site, null);
            } catch (LinkageError e) {
                cell = LinkageCell.keep(3, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(n, id);
        } catch (Throwable t) {
            throw LinkageCell.pass(t);
        }
    }

    private static String decodeString3(int n, long id) {
        LinkageCell cell = LinkageCell.cells.get(4);
        if (cell == null) {
            try {
                CallSite site = (CallSite) LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType());
                cell = LinkageCell.keep(4, site, null);
            } catch (LinkageError e) {
                cell = LinkageCell.keep(4, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(n, id);
        } catch (Throwable t) {
            throw LinkageCell.pass(t);
        }
    }

    private static String decodeString4(int n, long id) {
        LinkageCell cell = LinkageCell.cells.get(5);
        if (cell == null) {
            try {
                CallSite site = (CallSite) LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType());
                cell = LinkageCell.keep(5, site, null);
            } catch (LinkageError e) {
                cell = LinkageCell.keep(5, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(n, id);
        } catch (Throwable t) {
            throw LinkageCell.pass(t);
        }
    }

    private static String decodeString5(int n, long id) {
        LinkageCell cell = LinkageCell.cells.get(6);
        if (cell == null) {
            try {
                CallSite site = (CallSite) LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType());
                cell = LinkageCell.keep(6, site, null);
            } catch (LinkageError e) {
                cell = LinkageCell.keep(6, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(n, id);
        } catch (Throwable t) {
            throw LinkageCell.pass(t);
        }
    }

    private static String decodeString6(int n, long id) {
        LinkageCell cell = LinkageCell.cells.get(7);
        if (cell == null) {
            try {
                CallSite site = (CallSite) LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType());
                cell = LinkageCell.keep(7, site, null);
            } catch (LinkageError e) {
                cell = LinkageCell.keep(7, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(n, id);
        } catch (Throwable t) {
            throw LinkageCell.pass(t);
        }
    }

    private static String decodeString7(int n, long id) {
        LinkageCell cell = LinkageCell.cells.get(8);
        if (cell == null) {
            try {
                CallSite site = (CallSite) LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType());
                cell = LinkageCell.keep(8, site, null);
            } catch (LinkageError e) {
                cell = LinkageCell.keep(8, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(n, id);
        } catch (Throwable t) {
            throw LinkageCell.pass(t);
        }
    }

    private static String decodeString8(int n, long id) {
        LinkageCell cell = LinkageCell.cells.get(9);
        if (cell == null) {
            try {
                CallSite site = (CallSite) LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType());
                cell = LinkageCell.keep(9, site, null);
            } catch (LinkageError e) {
                cell = LinkageCell.keep(9, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(n, id);
        } catch (Throwable t) {
            throw LinkageCell.pass(t);
        }
    }

    private static String decodeString9(int n, long id) {
        LinkageCell cell = LinkageCell.cells.get(10);
        if (cell == null) {
            try {
                CallSite site = (CallSite) LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType());
                cell = LinkageCell.keep(10, site, null);
            } catch (LinkageError e) {
                cell = LinkageCell.keep(10, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(n, id);
        } catch (Throwable t) {
            throw LinkageCell.pass(t);
        }
    }

    private static String decodeString10(int n, long id) {
        LinkageCell cell = LinkageCell.cells.get(11);
        if (cell == null) {
            try {
                CallSite site = (CallSite) LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType());
                cell = LinkageCell.keep(11, site, null);
            } catch (LinkageError e) {
                cell = LinkageCell.keep(11, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(n, id);
        } catch (Throwable t) {
            throw LinkageCell.pass(t);
        }
    }

    private static String decodeString11(int n, long id) {
        LinkageCell cell = LinkageCell.cells.get(12);
        if (cell == null) {
            try {
                CallSite site = (CallSite) LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType());
                cell = LinkageCell.keep(12, site, null);
            } catch (LinkageError e) {
                cell = LinkageCell.keep(12, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(n, id);
        } catch (Throwable t) {
            throw LinkageCell.pass(t);
        }
    }
}
