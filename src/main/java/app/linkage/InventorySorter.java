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
import java.util.Collections;
import java.util.List;
import java.util.Queue;
import java.util.Random;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Moves eligible items out of the main inventory slots by queued window clicks,
 * optionally column by column or in random order.
 */
@SuppressWarnings("all")
public class InventorySorter extends HiddenModule {
    private final BindingSet filter;
    private final ChoiceGroup sortMode;
    private final RangeValue delay;
    private final BooleanOption columnWise, shuffle, swapEnabled;
    private final SettingsModule modeFirst;
    private final SettingsModule modeSecond;
    private final SettingsModule modeThird;

    private final Queue<DeferredAction2> clickQueue;
    private final Random random;

    private boolean finished;
    private Display2 container;

    /**
     * Creates the module and registers its settings.
     */
    public InventorySorter() {
        super(Strings.get(3816), Strings.get(3817));

        this.modeFirst = new SettingsModule(decodeString0(3818, 317345419158143L));
        this.modeSecond = new SettingsModule(decodeString1(3819, 317345419158143L));
        this.modeThird = new SettingsModule(decodeString2(3820, 317345419158143L));
        this.sortMode = ChoiceGroup.create(this, decodeString3(3821, 317345419158143L), this.modeFirst, this.modeFirst, this.modeSecond, this.modeThird);

        this.filter = BindingSet.createWithItems(this, decodeString4(3822, 317345419158143L), decodeString5(3823, 317345419158143L), java.awt.Color.GREEN, Collections.emptyList());

        this.columnWise = BooleanOption.create(this, decodeString6(3824, 317345419158143L), false);
        this.shuffle = BooleanOption.create(this, decodeString7(3825, 317345419158143L), false);
        this.swapEnabled = BooleanOption.create(this, decodeString8(3826, 317345419158143L), false, decodeString9(3827, 317345419158143L));

        this.delay = RangeValue.create(this, decodeString10(3828, 317345419158143L), decodeString11(3829, 317345419158143L), decodeString12(3830, 317345419158143L), 0D, 75D, 125D, 200D, 5D);

        this.clickQueue = new ConcurrentLinkedQueue<DeferredAction2>();
        this.random = new Random();

        this.swapEnabled.addChildren(new ReflectiveNode[]{this.filter});

        this.addSettings(this.columnWise, this.shuffle, this.swapEnabled, this.filter, this.delay, this.sortMode);
    }

    /**
     * Scans the player's main inventory to check if there is a slot qualifying for sorting.
     */
    private boolean hasSortableItems() {
        boolean b = false;
        for (int i1 = 9; i1 < 36; i1++) {
            ObjectHandle stack = PlayerState.getSettings().getChild().getStack(i1);
            if (!stack.isValid()) {
                if (!stack.getDimensions().isNull()) {
                    if (ItemChecks.isEligibleTarget(stack, this.sortMode.getAngle().equals(this.modeThird) || this.sortMode.getAngle().equals(this.modeFirst))) {
                        b = true;
                    }
                }
            }
        }
        return b;
    }

    @Override
    public void onEnable() {
        boolean w = PlayerState.getSettings().isNull();
        if (w) {
            this.setEnabled(false);
            return;
        }
        List<Integer> lockedSlots = this.findLockedSlots();
        if (lockedSlots.size() == 0) {
            this.setEnabled(false);
            return;
        }
        boolean b = this.hasSortableItems();
        if (!b) {
            this.setEnabled(false);
            return;
        }
        int window = PlayerState.getBlockState().getBinding().getState();
        FlagAccessor2.setState(window, true);
        FlagAccessor2.press(window);
        FlagAccessor2.setState(window, false);
        setInterval(0L, false);
    }

    @Override
    public void sortInventory() {
        try {
            int counter = 0;
            while (true) {
                Thread.sleep(10);
                if (++counter > 5) {
                    break;
                }
                if (PlayerState.getWorld().isOpen(LinkedStrings.INVENTORY)) {
                    this.container = new Display2(PlayerState.getWorld().unwrap());
                    break;
                }
            }
            boolean guiOpen = PlayerState.getWorld().isOpen(LinkedStrings.INVENTORY);
            if (!guiOpen) {
                this.finished = true;
                return;
            }
            ArrayList<Integer> itemSlots = new ArrayList<Integer>();
            ArrayList<Integer> targetSlots = new ArrayList<Integer>();
            int col = 0;
            List<Integer> lockedSlots = this.findLockedSlots();

            for (int i1 = 9; i1 < 36; i1++) {
                InventoryHandle inv2 = (InventoryHandle) this.container.getSize().getSlots().get(i1);
                ObjectHandle stack = inv2.getItem();
                if (!stack.isValid()) {
                    if (!stack.getDimensions().isNull()) {
                        if (ItemChecks.isEligibleTarget(stack, this.sortMode.getAngle().equals(this.modeThird) || this.sortMode.getAngle().equals(this.modeFirst))) {
                            itemSlots.add(i1);
                        }
                    }
                }
                if (this.columnWise.getAngle()) {
                    i1 += 8;
                    col++;
                    if (col == 3) {
                        i1++;
                        i1 -= 27;
                        col = 0;
                    }
                }
            }

            if (itemSlots.isEmpty()) {
                this.finished = true;
                return;
            }
            if (this.shuffle.getAngle()) {
                Collections.shuffle(itemSlots);
            }
            for (int i2 = 0; i2 < lockedSlots.size() && i2 < itemSlots.size(); i2++) {
                targetSlots.add(itemSlots.get(i2));
            }
            counter = 0;

            for (Integer cSlot : targetSlots) {
                boolean m = this.container.isNull() || !PlayerState.getWorld().equals(this.container);
                if (m) {
                    this.finished = true;
                    return;
                }
                int hotbarSlot = 0;
                boolean o = false;
                if (this.swapEnabled.getAngle()) {
                    hotbarSlot = lockedSlots.get(counter);
                    ObjectHandle stack = PlayerState.getSettings().getChild().getStack(hotbarSlot);
                    if (stack.isBlank()) {
                        if (stack.getDimensions().isBlank()) {
                            o = true;
                        }
                    }
                }
                if (o) {
                    this.enqueueClick(this.container.getSize().getWindowId(), cSlot, 0, 0);
                    Thread.sleep((long) this.delay.randomValue());
                    this.enqueueClick(this.container.getSize().getWindowId(), 36 + hotbarSlot, 0, 0);
                    Thread.sleep((long) this.delay.randomValue());
                    this.enqueueClick(this.container.getSize().getWindowId(), cSlot, 0, 0);
                    Thread.sleep((long) this.delay.randomValue());
                } else {
                    Thread.sleep((long) this.delay.randomValue() + this.random.nextInt(10));
                    this.enqueueClick(this.container.getSize().getWindowId(), cSlot, 0, 1);
                }
                counter++;
            }
            while (!this.clickQueue.isEmpty()) {
                Thread.sleep(5);
            }
            this.finished = true;
        } catch (Exception ignored) {}
    }

    /**
     * Event handler that either finishes the run or performs the queued clicks.
     */
    @Override
    public void onTick(PlayerEvent event) {
        if (this.finished) {
            boolean b = PlayerState.getWorld().isNull();
            if (!b) {
                PlayerState.getSettings().closeScreen();
            }
            this.finished = false;
            this.setEnabled(false);
        } else {
            while (!this.clickQueue.isEmpty()) {
                DeferredAction2 action = this.clickQueue.poll();
                action.run();
            }
        }
    }

    private boolean canMoveSlot(final ComponentHandle item, final ObjectHandle stack, final List<ObjectHandle> seen) {
        final boolean matchesAny = ItemChecks.isEligibleTarget(stack, this.sortMode.getAngle().equals(this.modeThird) || this.sortMode.getAngle().equals(this.modeFirst));
        if (matchesAny) {
            return false;
        }
        boolean b = this.filter.matchesFilter(stack);
        if (b) {
            boolean d = this.isDuplicate(stack, seen);
            if (!d) {
                seen.add(stack);
                return false;
            }
            return true;
        }
        return true;
    }

    private void enqueueClick(int winId, int slotId, int mouseBtn, int mode) {
        DeferredAction2 action = new DeferredAction2(winId, slotId, mouseBtn, mode);
        this.clickQueue.add(action);
    }

    private boolean isDuplicate(final ObjectHandle stack, final List<ObjectHandle> seen) {
        for (final ObjectHandle base : seen) {
            boolean equals = stack.equals(base);
            if (equals) {
                continue;
            }
            final Class clazz = stack.getDimensions().unwrap().getClass();
            final boolean b = clazz.isInstance(base.getDimensions().unwrap());
            if (b) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the hotbar slot indices (0-8) that are empty or whose stack passes the active check.
     */
    private List<Integer> findLockedSlots() {
        ArrayList<ObjectHandle> filterItems = new ArrayList<ObjectHandle>();
        List<Integer> lockedSlots = new ArrayList<Integer>();
        Object[] inventoryItems = PlayerState.getSettings().getChild().toArray2();
        for (int i = 0; i < 9; ++i) {
            ObjectHandle stack = new ObjectHandle(inventoryItems[i]);
            if (stack.isValid()) {
                lockedSlots.add(i);
                continue;
            }
            if (this.swapEnabled.getAngle()) {
                if (this.canMoveSlot(stack.getDimensions(), stack, filterItems)) {
                    lockedSlots.add(i);
                }
                continue;
            }
            String rawName = stack.toString();
            if (!rawName.contains(decodeString13(3831, 317345419158143L))) continue;
            lockedSlots.add(i);
        }
        return lockedSlots;
    }

    private static final class CallSiteLinker {
        final Object v;
        final LinkageError e;

        CallSiteLinker(Object v, LinkageError e) {
            this.v = v;
            this.e = e;
        }

        Object get() {
            if (e != null) throw e;
            return v;
        }

        static final AtomicReferenceArray<CallSiteLinker> cells =
                new AtomicReferenceArray<CallSiteLinker>(16);

        static CallSiteLinker keep(int i, Object v, LinkageError e) {
            cells.compareAndSet(i, null, new CallSiteLinker(v, e));
            return cells.get(i);
        }

        static Object site(MethodHandle b, Object... a) {
            try {
                Object k = b.invokeWithArguments(a);
                if (k instanceof CallSite) {
                    MethodType t = ((CallSite) k).getTarget().type();
                    if (!t.equals(a[2])) throw new WrongMethodTypeException();
                    return k;
                }
                throw new ClassCastException();
            } catch (Error err) {
                throw err;
            } catch (Throwable th) {
                throw new BootstrapMethodError(th);
            }
        }

        static Object constant(MethodHandle b, Object... a) {
            try {
                MethodType t = b.type();
                if (t.parameterCount() < 2 || t.parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) a[2])
                        .invoke((Object) b.invokeWithArguments(a));
            } catch (Error err) {
                throw err;
            } catch (Throwable th) {
                throw new BootstrapMethodError(th);
            }
        }

        static LinkageError failure(ReflectiveOperationException r) {
            Throwable c = r.getCause();
            if (c instanceof LinkageError) return (LinkageError) c;
            LinkageError e = new IncompatibleClassChangeError(r.getMessage());
            if (r instanceof IllegalAccessException) {
                e = new IllegalAccessError(r.getMessage());
            }
            if (r instanceof NoSuchMethodException) {
                e = new NoSuchMethodError(r.getMessage());
            }
            if (r instanceof NoSuchFieldException) {
                e = new NoSuchFieldError(r.getMessage());
            }
            e.initCause(c != null ? c : r);
            return e;
        }

        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }

    private static final Object[] objectCache = new Object[5];
    private static final String[] stringCache = new String[5];

    private static void initTables() {
        objectCache[0] = ""; objectCache[1] = int.class; stringCache[1] = "java/lang/Integer"; objectCache[2] = ""; objectCache[3] = ""; objectCache[4] = "";
    }

    static {
        initTables();
    }

    private static int resolveString(final long stencil) {
        final int mirror = (int) (stencil >>> 46);
        if (stringCache[mirror] != null) {
            return mirror;
        }

        final Object sample = objectCache[mirror];
        if (!(sample instanceof String)) {
            return mirror;
        }

        final int items = 6;
        int placed = 0;
        char[] cluster = null;

        int pins = (int) ((stencil >>> 42) & 0x3f);

        int base = 0;
        switch (pins) {
            case 0: base = 31; break;
            case 1: base = 42; break;
            case 2: base = 17; break;
            case 3: base = 25; break;
            case 4: base = 15; break;
            case 5: base = 12; break;
            case 6: base = 61; break;
            case 7: base = 47; break;
            case 8: base = 55; break;
            case 9: base = 23; break;
            case 10: base = 46; break;
            case 11: base = 52; break;
            case 12: base = 32; break;
            case 13: base = 0; break;
            case 14: base = 20; break;
            case 15: base = 19; break;
            case 16: base = 2; break;
            case 17: base = 40; break;
            case 18: base = 27; break;
            case 19: base = 62; break;
            case 20: base = 57; break;
            case 21: base = 56; break;
            case 22: base = 49; break;
            case 23: base = 5; break;
            case 24: base = 44; break;
            case 25: base = 1; break;
            case 26: base = 7; break;
            case 27: base = 33; break;
            case 28: base = 63; break;
            case 29: base = 22; break;
            case 30: base = 16; break;
            case 31: base = 34; break;
            case 32: base = 18; break;
            case 33: base = 39; break;
            case 34: base = 9; break;
            case 35: base = 11; break;
            case 36: base = 50; break;
            case 37: base = 35; break;
            case 38: base = 37; break;
            case 39: base = 36; break;
            case 40: base = 51; break;
            case 41: base = 60; break;
            case 42: base = 41; break;
            case 43: base = 43; break;
            case 44: base = 48; break;
            case 45: base = 53; break;
            case 46: base = 26; break;
            case 47: base = 38; break;
            case 48: base = 6; break;
            case 49: base = 45; break;
            case 50: base = 58; break;
            case 51: base = 8; break;
            case 52: base = 28; break;
            case 53: base = 3; break;
            case 54: base = 24; break;
            case 55: base = 14; break;
            case 56: base = 4; break;
            case 57: base = 30; break;
            case 58: base = 59; break;
            case 59: base = 21; break;
            case 60: base = 54; break;
            case 61: base = 13; break;
            case 62: base = 10; break;
            default: base = 29; break;
        }

        final int density = base;

        final int[] seeds = new int[items];
        final int limit = items;

        for (int i = 0; i < limit; i++) {
            final int factor = items - 1 - i;
            final long horizon = (stencil >>> (7L * factor));
            final int extracted = (int) (horizon & 0x7fL);
            final int realigned = extracted - density;
            final int wrapped = realigned < 0 ? realigned + 128 : realigned;

            if (placed < items) {
                seeds[placed++] = wrapped;
            }
        }

        cluster = ((String) sample).toCharArray();
        final int countdown = cluster.length;

        for (int idx = 0; idx < countdown; idx++) {
            final int whichSeed = idx % items;
            final int currentSeed = seeds[whichSeed];
            if (currentSeed == 0) {
                break;
            }
            cluster[idx] ^= currentSeed;
        }

        stringCache[mirror] = new String(cluster);
        return mirror;
    }
    private static Class resolveClass(long stencil) {
        final int stripe = resolveString(stencil);
        final Object released = objectCache[stripe];
        Class result;
        try {
            if (released instanceof String) {
                result = Class.forName(stringCache[stripe]);
                objectCache[stripe] = result;
                return result;
            }
        } catch (final Exception e) {
            throw new RuntimeException(e.toString());
        }
        result = (Class) released;
        return result;
    }
    private static Method findDeclaredMethod(Class base, String name, Class ret, int paramCount, Class[] paramTypes) {
        Method[] methods = base.getDeclaredMethods();
        for (Method m : methods) {
            if (m.getName().equals(name) && m.getReturnType() == ret) {
                Class[] mp = m.getParameterTypes();
                if (mp.length == paramCount) {
                    boolean match = true;
                    for (int i = 0; i < paramCount; i++) {
                        if (mp[i] != paramTypes[i]) {
                            match = false;
                            break;
                        }
                    }
                    if (match) return m;
                }
            }
        }
        return null;
    }
    private static Field findDeclaredField(Class base, String name, Class type) {
        for (Field f : base.getDeclaredFields()) {
            if (f.getName().equals(name) && f.getType() == type) {
                return f;
            }
        }
        return null;
    }

    private static Method findMethodInInterfaces(Class base, String name, Class ret, int paramCount, Class[] paramTypes) {
        Method mt = findDeclaredMethod(base, name, ret, paramCount, paramTypes);
        if (mt != null) return mt;
        Class[] iNames = base.getInterfaces();
        if (iNames != null) {
            for (int x = 0; x < iNames.length; x++) {
                mt = findMethodInInterfaces(iNames[x], name, ret, paramCount, paramTypes);
                if (mt != null) return mt;
            }
        }
        return null;
    }
    private static Method resolveMethod(long stencil) {
        int stripe = resolveString(stencil);
        Object released = objectCache[stripe];
        if (released instanceof String) {
            String rep = stringCache[stripe];
            int offset = rep.indexOf((char) 8);
            String mut = rep.substring(0, offset);
            Class base = resolveClass(Long.parseLong(mut, 36));
            int start = offset + 1;
            offset = rep.indexOf((char) 8, start);
            String name = rep.substring(start, offset);
            int end = offset;
            int count = -1;
            do {
                count++;
                end++;
            } while ((end = rep.indexOf((char) 8, end)) > -1);
            Class ret = null;
            int paramCount = count - 1;
            Class[] paramTypes = new Class[paramCount];
            int pos = 0;
            end = offset + 1;
            for (int x = 0; x < count; x++) {
                offset = rep.indexOf((char) 8, end);
                mut = rep.substring(end, offset);
                ret = resolveClass(Long.parseLong(mut, 36));
                if (x < paramCount) {
                    paramTypes[pos++] = ret;
                }
                end = offset + 1;
            }
            Class search = base;
            Method mt = null;
            for (;;) {
                mt = findDeclaredMethod(search, name, ret, paramCount, paramTypes);
                if (mt != null) {
                    objectCache[stripe] = mt;
                    return mt;
                }
                String pName = search.getName();
                if (pName.equals("java.lang.Object")) break;
                search = search.getSuperclass();
                if (search == null) {
                    search = resolveClass(244292399125327L);
                    break;
                }
            }
            search = base;
            for (;;) {
                Class[] iNames = search.getInterfaces();
                if (iNames != null) {
                    for (int x = 0; x < iNames.length; x++) {
                        mt = findMethodInInterfaces(iNames[x], name, ret, paramCount, paramTypes);
                        if (mt != null) {
                            objectCache[stripe] = mt;
                            return mt;
                        }
                    }
                }
                String pName = search.getName();
                if (pName.equals("java.lang.Object")) break;
                search = search.getSuperclass();
                if (search == null) {
                    search = resolveClass(244292399125327L);
                }
            }
            StringBuffer sf = new StringBuffer();
            sf.append("NoSuchMethodException in ");
            sf.append(base.getName());
            sf.append(' ');
            sf.append(ret.getName());
            sf.append(' ');
            sf.append(name);
            sf.append('(');
            for (int x = 0; x < paramCount; x++) {
                sf.append(paramTypes[x].getName());
                if ((x + 1) < paramCount) {
                    sf.append(", ");
                }
            }
            sf.append(')');
            throw new RuntimeException(sf.toString());
        }
        return (Method) released;
    }

    private static Field findFieldInInterfaces(Class base, String name, Class type) {
        Field ft = findDeclaredField(base, name, type);
        if (ft != null) return ft;
        Class[] iNames = base.getInterfaces();
        if (iNames != null) {
            for (int x = 0; x < iNames.length; x++) {
                ft = findFieldInInterfaces(iNames[x], name, type);
                if (ft != null) return ft;
            }
        }
        return null;
    }
    private static Field resolveField(long stencil) {
        int stripe = resolveString(stencil);
        Object released = objectCache[stripe];
        if (released instanceof String) {
            String rep = stringCache[stripe];
            int offset = rep.indexOf((char) 8);
            String mut = rep.substring(0, offset);
            Class base = resolveClass(Long.parseLong(mut, 36));
            int start = offset + 1;
            offset = rep.indexOf((char) 8, start);
            String name = rep.substring(start, offset);
            start = offset + 1;
            mut = rep.substring(start);
            Class type = resolveClass(Long.parseLong(mut, 36));
            Class search = base;
            Field ft = null;
            for (;;) {
                ft = findDeclaredField(search, name, type);
                if (ft != null) {
                    objectCache[stripe] = ft;
                    return ft;
                }
                ft = null;
                Class[] iNames = search.getInterfaces();
                if (iNames != null) {
                    for (int x = 0; x < iNames.length; x++) {
                        ft = findFieldInInterfaces(iNames[x], name, type);
                        if (ft != null) {
                            objectCache[stripe] = ft;
                            return ft;
                        }
                    }
                }
                String pName = search.getName();
                if (pName.equals("java.lang.Object")) break;
                search = search.getSuperclass();
                if (search == null) {
                    search = resolveClass(244292399125327L);
                }
            }
            StringBuffer sf = new StringBuffer();
            sf.append("NoSuchFieldException in ");
            sf.append(base.getName());
            sf.append(' ');
            sf.append(type.getName());
            sf.append(' ');
            sf.append(name);
            throw new RuntimeException(sf.toString());
        }
        return (Field) released;
    }

    // The first character of the descriptor selects the kind of member access.
    private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite site, String descriptor, MethodType type, long key) {
        char kind = descriptor.charAt(0);
        Field field = null;
        Method method = null;
        try {
            MethodHandle handle;
            if (kind != '\u00eb' && kind != '\u00f5' && kind != '\u00cc' && kind != 'c') {
                method = resolveMethod(key);
                Class owner = method.getDeclaringClass();
                String name = method.getName();
                MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (kind == '\u00ff') {
                    handle = lookup.findVirtual(owner, name, methodType);
                } else if (kind == '\u00c1') {
                    handle = lookup.findStatic(owner, name, methodType);
                } else {
                    handle = lookup.findSpecial(owner, name, methodType, owner);
                }
            } else {
                field = resolveField(key);
                Class owner = field.getDeclaringClass();
                String name = field.getName();
                Class fieldType = field.getType();
                if (kind == '\u00eb') {
                    handle = lookup.findGetter(owner, name, fieldType);
                } else if (kind == '\u00f5') {
                    handle = lookup.findSetter(owner, name, fieldType);
                } else if (kind == '\u00cc') {
                    handle = lookup.findStaticGetter(owner, name, fieldType);
                } else {
                    handle = lookup.findStaticSetter(owner, name, fieldType);
                }
            }
            return MethodHandles.dropArguments(handle, type.parameterCount() - 1, long.class);
        } catch (Exception e) {
            StringBuilder builder = new StringBuilder();
            builder.append(e.getClass().getName()).append(" : ")
                    .append(field != null ? field.toString() : method != null ? method.toString() : " null ")
                    .append(" : ").append(e.toString());
            throw new RuntimeException(builder.toString());
        }
    }

    private static CallSite bootstrap(MethodHandles.Lookup lookup, String descriptor, MethodType type) {
        MutableCallSite site = new MutableCallSite(type);
        try {
            site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(invokeBootstrapHandle()
                    .asCollector(Object[].class, type.parameterCount()), 0, lookup, site, descriptor, type), type));
            return site;
        } catch (Exception e) {
            throw new RuntimeException(new StringBuilder().append("").append(" : ").append(descriptor).append(" : ")
                    .append(type.toString()).toString(), e);
        }
    }

    private static Object dispatch(MethodHandles.Lookup lookup, MutableCallSite site, String descriptor, MethodType type, Object[] args) {
        try {
            MethodHandle handle = resolveHandle(lookup, site, descriptor, type, ((Long) args[args.length - 1]).longValue());
            site.setTarget(MethodHandles.explicitCastArguments(handle, type));
            return (Object) handle.asSpreader(Object[].class, args.length).invoke(args);
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static MethodType decodeStringType() {
        return MethodType.methodType(String.class, int.class, long.class);
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class);
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteLinker pak = CallSiteLinker.cells.get(1);
        if (pak == null) {
            try {
                pak = CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(InventorySorter.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException r) {
                pak = CallSiteLinker.keep(1, null, CallSiteLinker.failure(r));
            } catch (LinkageError le) {
                pak = CallSiteLinker.keep(1, null, le);
            }
        }
        return (MethodHandle) pak.get();
    }

    private static MethodHandle invokeBootstrapHandle() {
        CallSiteLinker pak = CallSiteLinker.cells.get(14);
        if (pak == null) {
            try {
                pak = CallSiteLinker.keep(14, MethodHandles.lookup().findStatic(InventorySorter.class, "", invokeBootstrapType()), null);
            } catch (ReflectiveOperationException r) {
                pak = CallSiteLinker.keep(14, null, CallSiteLinker.failure(r));
            } catch (LinkageError le) {
                pak = CallSiteLinker.keep(14, null, le);
            }
        }
        return (MethodHandle) pak.get();
    }

    private static MethodType invokeBootstrapType() {
        return MethodType.methodType(Object.class, MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class);
    }

    // Helper cache-aware string decoder, keeps handles around
    private static String decodeString0(final int idx, final long data) {
        CallSiteLinker pak = CallSiteLinker.cells.get(0);
        if (pak == null) {
            try {
                final Object site = CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeStringType());
                pak = CallSiteLinker.keep(0, site, null);
            } catch (LinkageError err) {
                pak = CallSiteLinker.keep(0, null, err);
            }
        }
        try {
            final CallSite site = (CallSite) pak.get();
            return (String) site.getTarget().invokeExact(idx, data);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }
    // Helper cache-aware string decoder, keeps handles around
    private static String decodeString1(final int idx, final long data) {
        CallSiteLinker pak = CallSiteLinker.cells.get(2);
        if (pak == null) {
            try {
                final Object site = CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeStringType());
                pak = CallSiteLinker.keep(2, site, null);
            } catch (LinkageError err) {
                pak = CallSiteLinker.keep(2, null, err);
            }
        }
        try {
            final CallSite site = (CallSite) pak.get();
            return (String) site.getTarget().invokeExact(idx, data);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }
    // Helper cache-aware string decoder, keeps handles around
    private static String decodeString2(final int idx, final long data) {
        CallSiteLinker pak = CallSiteLinker.cells.get(3);
        if (pak == null) {
            try {
                final Object site = CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeStringType());
                pak = CallSiteLinker.keep(3, site, null);
            } catch (LinkageError err) {
                pak = CallSiteLinker.keep(3, null, err);
            }
        }
        try {
            final CallSite site = (CallSite) pak.get();
            return (String) site.getTarget().invokeExact(idx, data);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }
    // Helper cache-aware string decoder, keeps handles around
    private static String decodeString3(final int idx, final long data) {
        CallSiteLinker pak = CallSiteLinker.cells.get(4);
        if (pak == null) {
            try {
                final Object site = CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeStringType());
                pak = CallSiteLinker.keep(4, site, null);
            } catch (LinkageError err) {
                pak = CallSiteLinker.keep(4, null, err);
            }
        }
        try {
            final CallSite site = (CallSite) pak.get();
            return (String) site.getTarget().invokeExact(idx, data);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }
    // Helper cache-aware string decoder, keeps handles around
    private static String decodeString4(final int idx, final long data) {
        CallSiteLinker pak = CallSiteLinker.cells.get(5);
        if (pak == null) {
            try {
                final Object site = CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeStringType());
                pak = CallSiteLinker.keep(5, site, null);
            } catch (LinkageError err) {
                pak = CallSiteLinker.keep(5, null, err);
            }
        }
        try {
            final CallSite site = (CallSite) pak.get();
            return (String) site.getTarget().invokeExact(idx, data);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }
    // Helper cache-aware string decoder, keeps handles around
    private static String decodeString5(final int idx, final long data) {
        CallSiteLinker pak = CallSiteLinker.cells.get(6);
        if (pak == null) {
            try {
                final Object site = CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeStringType());
                pak = CallSiteLinker.keep(6, site, null);
            } catch (LinkageError err) {
                pak = CallSiteLinker.keep(6, null, err);
            }
        }
        try {
            final CallSite site = (CallSite) pak.get();
            return (String) site.getTarget().invokeExact(idx, data);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }
    // Helper cache-aware string decoder, keeps handles around
    private static String decodeString6(final int idx, final long data) {
        CallSiteLinker pak = CallSiteLinker.cells.get(7);
        if (pak == null) {
            try {
                final Object site = CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeStringType());
                pak = CallSiteLinker.keep(7, site, null);
            } catch (LinkageError err) {
                pak = CallSiteLinker.keep(7, null, err);
            }
        }
        try {
            final CallSite site = (CallSite) pak.get();
            return (String) site.getTarget().invokeExact(idx, data);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }
    // Helper cache-aware string decoder, keeps handles around
    private static String decodeString7(final int idx, final long data) {
        CallSiteLinker pak = CallSiteLinker.cells.get(8);
        if (pak == null) {
            try {
                final Object site = CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeStringType());
                pak = CallSiteLinker.keep(8, site, null);
            } catch (LinkageError err) {
                pak = CallSiteLinker.keep(8, null, err);
            }
        }
        try {
            final CallSite site = (CallSite) pak.get();
            return (String) site.getTarget().invokeExact(idx, data);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }
    // Helper cache-aware string decoder, keeps handles around
    private static String decodeString8(final int idx, final long data) {
        CallSiteLinker pak = CallSiteLinker.cells.get(9);
        if (pak == null) {
            try {
                final Object site = CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeStringType());
                pak = CallSiteLinker.keep(9, site, null);
            } catch (LinkageError err) {
                pak = CallSiteLinker.keep(9, null, err);
            }
        }
        try {
            final CallSite site = (CallSite) pak.get();
            return (String) site.getTarget().invokeExact(idx, data);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }
    // Helper cache-aware string decoder, keeps handles around
    private static String decodeString9(final int idx, final long data) {
        CallSiteLinker pak = CallSiteLinker.cells.get(10);
        if (pak == null) {
            try {
                final Object site = CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeStringType());
                pak = CallSiteLinker.keep(10, site, null);
            } catch (LinkageError err) {
                pak = CallSiteLinker.keep(10, null, err);
            }
        }
        try {
            final CallSite site = (CallSite) pak.get();
            return (String) site.getTarget().invokeExact(idx, data);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }
    // Helper cache-aware string decoder, keeps handles around
    private static String decodeString10(final int idx, final long data) {
        CallSiteLinker pak = CallSiteLinker.cells.get(11);
        if (pak == null) {
            try {
                final Object site = CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeStringType());
                pak = CallSiteLinker.keep(11, site, null);
            } catch (LinkageError err) {
                pak = CallSiteLinker.keep(11, null, err);
            }
        }
        try {
            final CallSite site = (CallSite) pak.get();
            return (String) site.getTarget().invokeExact(idx, data);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }
    // Helper cache-aware string decoder, keeps handles around
    private static String decodeString11(final int idx, final long data) {
        CallSiteLinker pak = CallSiteLinker.cells.get(12);
        if (pak == null) {
            try {
                final Object site = CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeStringType());
                pak = CallSiteLinker.keep(12, site, null);
            } catch (LinkageError err) {
                pak = CallSiteLinker.keep(12, null, err);
            }
        }
        try {
            final CallSite site = (CallSite) pak.get();
            return (String) site.getTarget().invokeExact(idx, data);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }
    // Helper cache-aware string decoder, keeps handles around
    private static String decodeString12(final int idx, final long data) {
        CallSiteLinker pak = CallSiteLinker.cells.get(13);
        if (pak == null) {
            try {
                final Object site = CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeStringType());
                pak = CallSiteLinker.keep(13, site, null);
            } catch (LinkageError err) {
                pak = CallSiteLinker.keep(13, null, err);
            }
        }
        try {
            final CallSite site = (CallSite) pak.get();
            return (String) site.getTarget().invokeExact(idx, data);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }
    // Helper cache-aware string decoder, keeps handles around
    private static String decodeString13(final int idx, final long data) {
        CallSiteLinker pak = CallSiteLinker.cells.get(15);
        if (pak == null) {
            try {
                final Object site = CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeStringType());
                pak = CallSiteLinker.keep(15, site, null);
            } catch (LinkageError err) {
                pak = CallSiteLinker.keep(15, null, err);
            }
        }
        try {
            final CallSite site = (CallSite) pak.get();
            return (String) site.getTarget().invokeExact(idx, data);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

}
