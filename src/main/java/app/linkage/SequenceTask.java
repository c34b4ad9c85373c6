package app.linkage;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class SequenceTask extends HiddenModule {

    private final HashMap<SettingsModule, ViewHandle> itemsByOption;
    private final ChoiceGroup firstChoice;
    private final ChoiceGroup secondChoice;
    private final BoundedSlider delay;
    private final Stopwatch2 timer;
    private final Map<Integer, Integer> slotsByPart;
    private boolean finished;
    private boolean swapping;
    private boolean inventoryOpened;
    private ViewHandle selectedItem;
    private int currentSlot;
    private int clickCount;

    private static final Object[] resolvedMembers = new Object[5];
    private static final String[] decodedNames = new String[5];

    public SequenceTask() {
        super(Strings.get(3763), Strings.get(3764));
        itemsByOption = new HashMap<>();
        delay = BoundedSlider.create(this, siteString0(3765, 286519554742186L), siteString1(3766, 286519554742186L), "", 0.0, 100.0, 200.0);
        timer = new Stopwatch2();
        slotsByPart = new HashMap<>();
        SettingsModule settingsModule = new SettingsModule(siteString2(3767, 286519554742186L));
        SettingsModule settingsModule2 = new SettingsModule(siteString3(3768, 286519554742186L));
        SettingsModule settingsModule3 = new SettingsModule(siteString4(3769, 286519554742186L));
        SettingsModule settingsModule4 = new SettingsModule(siteString5(3770, 286519554742186L));
        SettingsModule settingsModule5 = new SettingsModule(siteString6(3771, 286519554742186L));
        itemsByOption.put(settingsModule, ViewHandle.firstKind());
        itemsByOption.put(settingsModule2, ViewHandle.secondKind());
        itemsByOption.put(settingsModule3, ViewHandle.thirdKind());
        itemsByOption.put(settingsModule4, ViewHandle.fourthKind());
        itemsByOption.put(settingsModule5, ViewHandle.fifthKind());
        firstChoice = ChoiceGroup.create(this, siteString7(3772, 286519554742186L), settingsModule, itemsByOption.keySet().toArray(new SettingsModule[itemsByOption.size()]));
        secondChoice = ChoiceGroup.create(this, siteString8(3773, 286519554742186L), settingsModule2, itemsByOption.keySet().toArray(new SettingsModule[itemsByOption.size()]));
        addSettings(firstChoice, secondChoice, delay);
    }

    // Looks at slots 5..8 for a tagged item and remembers its kind.
    private boolean findEquippedKind() {
        ListHandle inventory = PlayerState.getSettings().getRotation();
        List<InventoryHandle> contents = inventory.getSlots();
        for(int z = 5; z < 9; z++) {
            InventoryHandle itemStack = contents.get(z);
            if(itemStack.hasItem()) {
                ComponentHandle nbt = itemStack.getItem().getType();
                if(nbt.has(LinkedStrings.EQUIPPABLE)) {
                    selectedItem = new StackHandle(nbt).getKind();
                    return true;
                }
            }
        }
        return false;
    }

    // Finds the inventory slot of each of the four parts of the given kind.
    private boolean collectSlots(ViewHandle kind) {
        ListHandle inventory = PlayerState.getSettings().getRotation();
        List<InventoryHandle> contents = inventory.getSlots();
        int[] arr = new int[4];
        for(int z = 9; z < 45; z++) {
            InventoryHandle itemStack = contents.get(z);
            if(itemStack.hasItem()) {
                ComponentHandle nbt = itemStack.getItem().getType();
                if(nbt.has(LinkedStrings.EQUIPPABLE)) {
                    StackHandle stack = new StackHandle(nbt);
                    ViewHandle item = stack.getKind();
                    if(item.equals(kind)) {
                        int part = stack.getPart();
                        switch(part) {
                            case 0:
                                arr[0] = z;
                                break;
                            case 1:
                                arr[1] = z;
                                break;
                            case 2:
                                arr[2] = z;
                                break;
                            case 3:
                                arr[3] = z;
                                break;
                        }
                    }
                }
            }
        }
        slotsByPart.put(5, arr[0]);
        slotsByPart.put(6, arr[1]);
        slotsByPart.put(7, arr[2]);
        slotsByPart.put(8, arr[3]);
        return arr[0] != 0 && arr[1] != 0 && arr[2] != 0 && arr[3] != 0;
    }

    @Override
    public void reset() {
        VersionedPrefs prefs = PlayerState.getSettings();
        if(prefs.hasState() && prefs.getState().isActive()) {
            setEnabled(false);
        } else {
            currentSlot = 5;
            clickCount = 0;
            swapping = false;
            finished = false;
            inventoryOpened = false;
        }
    }

    // Three clicks per part: inventory slot, target slot, inventory slot.
    private void clickStep(int targetSlot, int inventorySlot) {
        int slot = inventorySlot;
        if(clickCount == 1) {
            slot = targetSlot;
        }
        PlayerState.getAttributes().clickSlot(PlayerState.getSettings().getRotation().getWindowId(), slot, 1, 0, PlayerState.getSettings());
        clickCount++;
        if(clickCount >= 3) {
            clickCount = 0;
            currentSlot++;
        }
    }

    @Override
    public void update(PlayerEvent e) {
        VersionedPrefs prefs = PlayerState.getSettings();
        if(prefs.hasState() && prefs.getState().isActive()) {
            setEnabled(false);
            return;
        }
        if(finished) {
            setEnabled(false);
            return;
        }
        if(!PlayerState.getWorld().isOpen(LinkedStrings.INVENTORY_OPEN)) {
            int index = PlayerState.getBlockState().getBinding().getState();
            FlagAccessor2.setFlag(index, true);
            FlagAccessor2.clearFlag(index);
            FlagAccessor2.setFlag(index, false);
            inventoryOpened = true;
            return;
        }
        if(swapping && timer.hasElapsed(delay.getValue().longValue())) {
            timer.reset();
            Integer slot_aux = slotsByPart.get(currentSlot);
            int slot = slot_aux;
            clickStep(currentSlot, slot);
            if(currentSlot > 8) {
                finished = true;
            }
            return;
        }
        boolean itemSelected = findEquippedKind();
        if(inventoryOpened && itemSelected && !swapping) {
            ViewHandle openItem = selectedItem.equals(itemsByOption.get(firstChoice.getSelected())) ? itemsByOption.get(secondChoice.getSelected()) : itemsByOption.get(firstChoice.getSelected());
            if(collectSlots(openItem)) {
                swapping = true;
            } else {
                setEnabled(false);
            }
        }
        if(!itemSelected) {
            setEnabled(false);
        }
    }

    @Override
    public void release() {
        Counter inventory = PlayerState.getWorld();
        if(inventory.isOpen(LinkedStrings.INVENTORY_OPEN)) {
            VersionedPrefs prefs = PlayerState.getSettings();
            prefs.closeScreen();
        }
    }

    private static void initTables() {
        resolvedMembers[0] = "";
        resolvedMembers[1] = int.class;
        decodedNames[1] = "java/lang/Integer";
        resolvedMembers[2] = "";
        resolvedMembers[3] = "";
        resolvedMembers[4] = "";
    }

    static {
        initTables();
    }

    // Unmasks the name stored at the index held in the top bits of the encoded value.
    private static int decodeStringIndex(long encoded) {
        int index = (int) (encoded >>> 46);
        if (decodedNames[index] != null) return index;
        Object field = resolvedMembers[index];
        if (!(field instanceof String)) return index;
        int base;
        switch ((int) ((encoded >>> 42) & 63)) {
            case 0: base = 59; break;
            case 1: base = 46; break;
            case 2: base = 21; break;
            case 3: base = 61; break;
            case 4: base = 52; break;
            case 5: base = 48; break;
            case 6: base = 18; break;
            case 7: base = 37; break;
            case 8: base = 58; break;
            case 9: base = 15; break;
            case 10: base = 6; break;
            case 11: base = 55; break;
            case 12: base = 53; break;
            case 13: base = 35; break;
            case 14: base = 20; break;
            case 15: base = 45; break;
            case 16: base = 3; break;
            case 17: base = 25; break;
            case 18: base = 13; break;
            case 19: base = 10; break;
            case 20: base = 26; break;
            case 21: base = 40; break;
            case 22: base = 62; break;
            case 23: base = 32; break;
            case 24: base = 36; break;
            case 25: base = 41; break;
            case 26: base = 49; break;
            case 27: base = 19; break;
            case 28: base = 4; break;
            case 29: base = 17; break;
            case 30: base = 57; break;
            case 31: base = 34; break;
            case 32: base = 2; break;
            case 33: base = 27; break;
            case 34: base = 22; break;
            case 35: base = 12; break;
            case 36: base = 9; break;
            case 37: base = 16; break;
            case 38: base = 0; break;
            case 39: base = 42; break;
            case 40: base = 14; break;
            case 41: base = 8; break;
            case 42: base = 7; break;
            case 43: base = 1; break;
            case 44: base = 38; break;
            case 45: base = 11; break;
            case 46: base = 50; break;
            case 47: base = 54; break;
            case 48: base = 43; break;
            case 49: base = 30; break;
            case 50: base = 63; break;
            case 51: base = 60; break;
            case 52: base = 5; break;
            case 53: base = 47; break;
            case 54: base = 39; break;
            case 55: base = 31; break;
            case 56: base = 44; break;
            case 57: base = 23; break;
            case 58: base = 24; break;
            case 59: base = 33; break;
            case 60: base = 29; break;
            case 61: base = 56; break;
            case 62: base = 28; break;
            default: base = 51; break;
        }
        int[] keys = new int[6];
        for (int i = 0; i < 6; i++) {
            int k = (int) ((encoded >>> (7 * (5 - i))) & 127);
            k -= base;
            if (k < 0) k += 128;
            keys[i] = k;
        }
        char[] chars = ((String) field).toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int k = keys[i % keys.length];
            if (k == 0) break;
            chars[i] ^= k;
        }
        decodedNames[index] = new String(chars);
        return index;
    }

    private static Class resolveClass(long encoded) {
        int index = decodeStringIndex(encoded);
        Object field = resolvedMembers[index];
        try {
            if (field instanceof String) {
                Class cls = Class.forName(decodedNames[index]);
                resolvedMembers[index] = cls;
                return cls;
            }
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
        return (Class) field;
    }

    private static Field findDeclaredField(Class cls, String name, Class type) {
        Field[] fields = cls.getDeclaredFields();
        for (Field f : fields) {
            if (f.getName().equals(name) && f.getType() == type) {
                return f;
            }
        }
        return null;
    }

    private static Field findInheritedField(Class cls, String name, Class type) {
        Field f = findDeclaredField(cls, name, type);
        if (f != null) return f;
        Class[] interfaces = cls.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                f = findInheritedField(interfaces[i], name, type);
                if (f != null) return f;
            }
        }
        return null;
    }

    // Signature layout: owner class, name and type, separated by '\b'.
    private static Field resolveField(long encoded) {
        int index = decodeStringIndex(encoded);
        Object field = resolvedMembers[index];
        if (field instanceof String) {
            String sig = decodedNames[index];
            int p = 0;
            int q = sig.indexOf('\b');
            String className = sig.substring(p, q);
            Class definedClass = resolveClass(Long.parseLong(className, 36));
            p = q + 1;
            q = sig.indexOf('\b', p);
            String fieldName = sig.substring(p, q);
            p = q + 1;
            String fieldType = sig.substring(p);
            Class fieldTypeClass = resolveClass(Long.parseLong(fieldType, 36));
            Class cls = definedClass;
            while (true) {
                Field f = findDeclaredField(cls, fieldName, fieldTypeClass);
                if (f != null) {
                    resolvedMembers[index] = f;
                    return f;
                }
                Class[] interfaces = cls.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; i++) {
                        f = findInheritedField(interfaces[i], fieldName, fieldTypeClass);
                        if (f != null) {
                            resolvedMembers[index] = f;
                            return f;
                        }
                    }
                }
                if (cls.getName().equals("java.lang.Object")) {
                    break;
                }
                cls = cls.getSuperclass();
                if (cls == null) cls = resolveClass(280126945104380L);
            }
            StringBuffer sb = new StringBuffer();
            sb.append("NoSuchFieldException in ").append(definedClass.getName()).append(' ').append(fieldTypeClass.getName()).append(' ').append(fieldName);
            throw new RuntimeException(sb.toString());
        }
        return (Field) field;
    }

    private static Method findDeclaredMethod(Class cls, String name, Class returnType, int numParams, Class[] params) {
        Method[] methods = cls.getDeclaredMethods();
        for (Method m : methods) {
            if (m.getName().equals(name) && m.getReturnType() == returnType) {
                Class[] mparams = m.getParameterTypes();
                if (mparams.length == numParams) {
                    boolean ok = true;
                    for (int i = 0; i < numParams; i++) {
                        if (mparams[i] != params[i]) {
                            ok = false;
                            break;
                        }
                    }
                    if (ok) return m;
                }
            }
        }
        return null;
    }

    private static Method findInheritedMethod(Class cls, String name, Class returnType, int numParams, Class[] params) {
        Method m = findDeclaredMethod(cls, name, returnType, numParams, params);
        if (m != null) return m;
        Class[] interfaces = cls.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                m = findInheritedMethod(interfaces[i], name, returnType, numParams, params);
                if (m != null) return m;
            }
        }
        return null;
    }

    // Signature layout: owner class, name, parameter types, return type, each ended by '\b'.
    private static Method resolveMethod(long encoded) {
        int index = decodeStringIndex(encoded);
        Object field = resolvedMembers[index];
        if (field instanceof String) {
            String sig = decodedNames[index];
            int p = 0;
            int q = sig.indexOf('\b');
            String className = sig.substring(p, q);
            Class definedClass = resolveClass(Long.parseLong(className, 36));
            p = q + 1;
            q = sig.indexOf('\b', p);
            String methodName = sig.substring(p, q);
            q++;
            int n = -1;
            for (;;) {
                n++;
                int tmp = sig.indexOf('\b', q);
                if (tmp <= -1) break;
                q = tmp + 1;
            }
            Class[] methodParameters = new Class[n-1];
            Class methodReturn = null;
            q = sig.indexOf('\b', p)+1;
            for (int i=0; i<n; i++) {
                p = q;
                q = sig.indexOf('\b', p);
                String parameter = sig.substring(p, q);
                methodReturn = resolveClass(Long.parseLong(parameter, 36));
                if (i < methodParameters.length) methodParameters[i] = methodReturn;
                q++;
            }
            Class cls = definedClass;
            while (true) {
                Method m = findDeclaredMethod(cls, methodName, methodReturn, methodParameters.length, methodParameters);
                if (m != null) {
                    resolvedMembers[index] = m;
                    return m;
                }
                if (cls.getName().equals("java.lang.Object")) {
                    break;
                }
                cls = cls.getSuperclass();
                if (cls == null) {
                    resolveClass(280126945104380L);
                    break;
                }
            }
            cls = definedClass;
            while (true) {
                Class[] interfaces = cls.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; i++) {
                        Method m = findInheritedMethod(interfaces[i], methodName, methodReturn, methodParameters.length, methodParameters);
                        if (m != null) {
                            resolvedMembers[index] = m;
                            return m;
                        }
                    }
                }
                if (cls.getName().equals("java.lang.Object")) {
                    break;
                }
                cls = cls.getSuperclass();
                if (cls == null) cls = resolveClass(280126945104380L);
            }
            StringBuffer sb = new StringBuffer();
            sb.append("NoSuchMethodException in ").append(definedClass.getName()).append(' ').append(methodReturn.getName()).append(' ').append(methodName).append('(');
            for (int i=0; i<methodParameters.length; i++) {
                sb.append(methodParameters[i].getName());
                if (i+1<methodParameters.length) sb.append(", ");
            }
            sb.append(')');
            throw new RuntimeException(sb.toString());
        }
        return (Method) field;
    }

    // The first character of type selects getter, setter, static or virtual access.
    private static MethodHandle resolveHandle(MethodHandles.Lookup caller, MutableCallSite callSite, String type, MethodType mtype, long encoded) {
        char tag = type.charAt(0);
        Field f = null;
        Method m = null;
        MethodHandle mh;
        try {
            if (tag == 'J' || tag == 'á' || tag == 'K' || tag == 'j') {
                f = resolveField(encoded);
                Class cls = f.getDeclaringClass();
                String name = f.getName();
                Class fieldType = f.getType();
                if (tag == 'J') {
                    mh = caller.findGetter(cls, name, fieldType);
                } else if (tag == 'á') {
                    mh = caller.findSetter(cls, name, fieldType);
                } else if (tag == 'K') {
                    mh = caller.findStaticGetter(cls, name, fieldType);
                } else {
                    mh = caller.findStaticSetter(cls, name, fieldType);
                }
            } else {
                m = resolveMethod(encoded);
                Class cls = m.getDeclaringClass();
                String name = m.getName();
                MethodType methodType = MethodType.methodType(m.getReturnType(), m.getParameterTypes());
                if (tag == 'î') {
                    mh = caller.findVirtual(cls, name, methodType);
                } else if (tag == '£') {
                    mh = caller.findStatic(cls, name, methodType);
                } else {
                    mh = caller.findSpecial(cls, name, methodType, cls);
                }
            }
            return MethodHandles.dropArguments(mh, mtype.parameterCount()-1, long.class);
        } catch (Exception e) {
            StringBuilder sb = new StringBuilder();
            sb.append(e.getClass().getName()).append(" : ");
            if (f != null) {
                sb.append(f.toString());
            } else if (m != null) {
                sb.append(m.toString());
            } else {
                sb.append(" null ");
            }
            sb.append(" : ");
            sb.append(e.toString());
            throw new RuntimeException(sb.toString());
        }
    }

    private static CallSite bootstrap(MethodHandles.Lookup caller, String type, MethodType mtype) {
        MutableCallSite callSite = new MutableCallSite(mtype);
        try {
            MethodHandle h = MethodHandles.insertArguments(invokeBootstrapHandle().asCollector(Object[].class, mtype.parameterCount()), 0, caller, callSite, type, mtype);
            h = MethodHandles.explicitCastArguments(h, mtype);
            callSite.setTarget(h);
        } catch (Exception e) {
            throw new RuntimeException("" + " : " + type + " : " + mtype.toString(), e);
        }
        return callSite;
    }

    private static Object invokeBootstrap(MethodHandles.Lookup caller, MutableCallSite callSite, String type, MethodType mtype, Object[] args) {
        try {

                long encoded = (Long) args[args.length-1];
                MethodHandle h = resolveHandle(caller, callSite, type, mtype, encoded);
                callSite.setTarget(MethodHandles.explicitCastArguments(h, mtype));
                return h.asSpreader(Object[].class, args.length).invoke(args);

        } catch (Throwable e) {

            throw rethrow(e);

        }
    }

    // BEGIN LINKED EXECUTION RUNTIME -----------------------------------------------------------
    private static <T extends Throwable> RuntimeException rethrow(Throwable e)
    throws T {
        throw (T)e;
    }

    private static final class CallSiteCache {
        private final Object site;
        private final LinkageError error;

        private CallSiteCache(Object site, LinkageError error) {
            this.site = site;
            this.error = error;
        }

        static CallSiteCache keep(int index, Object site, LinkageError error) {
            cells.compareAndSet(index, (CallSiteCache) null, new CallSiteCache(site, error));
            return cells.get(index);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return site;
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object site = bootstrap.invokeWithArguments(args);
                if (!(site instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) site).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
                return site;
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) return (LinkageError) e.getCause();
            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) error = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException) error = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException) error = new NoSuchFieldError(e.getMessage());
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }

        static final AtomicReferenceArray<CallSiteCache> cells =
                new AtomicReferenceArray<>(11);
    }
    // END LINKED EXECUTION RUNTIME ------------------------------------------------------------

    private static String siteString0(int ordinal, long seed) {
        CallSiteCache cached = CallSiteCache.cells.get(0);
        if (cached == null) {
            try {
                cached = CallSiteCache.keep(0, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError e) {
                cached = CallSiteCache.keep(0, null, e);
            }
        }
        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(ordinal, seed);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteCache cached = CallSiteCache.cells.get(1);
        if (cached == null) {
            try {
                cached = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(SequenceTask.class, "",
                        bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                cached = CallSiteCache.keep(1, null, CallSiteCache.failure(e));
            } catch (LinkageError e) {
                cached = CallSiteCache.keep(1, null, e);
            }
        }
        return (MethodHandle) cached.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType siteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String siteString1(int ordinal, long seed) {
        CallSiteCache cached = CallSiteCache.cells.get(2);
        if (cached == null) {
            try {
                cached = CallSiteCache.keep(2, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError e) {
                cached = CallSiteCache.keep(2, null, e);
            }
        }
        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(ordinal, seed);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    private static String siteString2(int ordinal, long seed) {
        CallSiteCache cached = CallSiteCache.cells.get(3);
        if (cached == null) {
            try {
                cached = CallSiteCache.keep(3, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError e) {
                cached = CallSiteCache.keep(3, null, e);
            }
        }
        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(ordinal, seed);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    private static String siteString3(int ordinal, long seed) {
        CallSiteCache cached = CallSiteCache.cells.get(4);
        if (cached == null) {
            try {
                cached = CallSiteCache.keep(4, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError e) {
                cached = CallSiteCache.keep(4, null, e);
            }
        }
        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(ordinal, seed);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    private static String siteString4(int ordinal, long seed) {
        CallSiteCache cached = CallSiteCache.cells.get(5);
        if (cached == null) {
            try {
                cached = CallSiteCache.keep(5, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError e) {
                cached = CallSiteCache.keep(5, null, e);
            }
        }
        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(ordinal, seed);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    private static String siteString5(int ordinal, long seed) {
        CallSiteCache cached = CallSiteCache.cells.get(6);
        if (cached == null) {
            try {
                cached = CallSiteCache.keep(6, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError e) {
                cached = CallSiteCache.keep(6, null, e);
            }
        }
        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(ordinal, seed);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    private static String siteString6(int ordinal, long seed) {
        CallSiteCache cached = CallSiteCache.cells.get(7);
        if (cached == null) {
            try {
                cached = CallSiteCache.keep(7, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError e) {
                cached = CallSiteCache.keep(7, null, e);
            }
        }
        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(ordinal, seed);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    private static String siteString7(int ordinal, long seed) {
        CallSiteCache cached = CallSiteCache.cells.get(8);
        if (cached == null) {
            try {
                cached = CallSiteCache.keep(8, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError e) {
                cached = CallSiteCache.keep(8, null, e);
            }
        }
        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(ordinal, seed);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    private static String siteString8(int ordinal, long seed) {
        CallSiteCache cached = CallSiteCache.cells.get(9);
        if (cached == null) {
            try {
                cached = CallSiteCache.keep(9, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError e) {
                cached = CallSiteCache.keep(9, null, e);
            }
        }
        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(ordinal, seed);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    private static MethodHandle invokeBootstrapHandle() {
        CallSiteCache cached = CallSiteCache.cells.get(10);
        if (cached == null) {
            try {
                cached = CallSiteCache.keep(10, MethodHandles.lookup().findStatic(SequenceTask.class, "",
                        invokeType()), null);
            } catch (ReflectiveOperationException e) {
                cached = CallSiteCache.keep(10, null, CallSiteCache.failure(e));
            } catch (LinkageError e) {
                cached = CallSiteCache.keep(10, null, e);
            }
        }
        return (MethodHandle) cached.get();
    }

    private static MethodType invokeType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
        return MethodType.methodType(Object.class, parameters);
    }

}
