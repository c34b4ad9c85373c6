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

public class AutoHotbar
extends Module {
    private final BooleanOption keyBinding = BooleanOption.create(this, readString0(1934, 313942053943821L), false, readString1(1935, 313942053943821L));
    private final BoundedSlider delaySetting = BoundedSlider.createWithStepAndSuffix(this, readString2(1936, 313942053943821L), readString3(1937, 313942053943821L), readString4(1938, 313942053943821L), 0.0, 0.0, 500.0, 50.0, readString5(1939, 313942053943821L));
    private final BooleanOption swapKeyBinding = BooleanOption.create(this, readString6(1940, 313942053943821L), false, readString7(1941, 313942053943821L));
    private final BoundedSlider swapDelaySetting = BoundedSlider.createWithStepAndSuffix(this, readString8(1942, 313942053943821L), readString9(1943, 313942053943821L), readString10(1944, 313942053943821L), 50.0, 350.0, 1000.0, 50.0, readString11(1945, 313942053943821L));
    private final BooleanOption restoreKeyBinding = BooleanOption.create(this, readString12(1946, 313942053943821L), false, readString13(1947, 313942053943821L));
    private final BoundedSlider restoreDelaySetting = BoundedSlider.createWithStepAndSuffix(this, readString14(1948, 313942053943821L), readString15(1949, 313942053943821L), readString16(1950, 313942053943821L), 50.0, 550.0, 1500.0, 50.0, readString17(1951, 313942053943821L));
    private int savedSlot = -1;
    private boolean restoring;
    private boolean wasHolding;
    private final Stopwatch2 swapTimer = new Stopwatch2();
    private final Stopwatch2 restoreTimer = new Stopwatch2();
    private final Stopwatch2 holdTimer = new Stopwatch2();
    private static final Object[] resolvedCache = new Object[5];
    private static final String[] nameCache = new String[5];

    static {
        AutoHotbar.initCache();
    }

    public AutoHotbar() {
        super(Strings.get(1932), 6485058, Category.SUCCESS, Strings.get(1933));
        this.swapKeyBinding.addChildren(new ReflectiveNode[]{this.swapDelaySetting});
        this.restoreKeyBinding.addChildren(new ReflectiveNode[]{this.restoreDelaySetting});
        this.addSettings(this.keyBinding, this.delaySetting, this.swapKeyBinding, this.swapDelaySetting, this.restoreKeyBinding, this.restoreDelaySetting);
    }

    private static void initCache() {
        Object[] cache = resolvedCache;
        cache[0] = "";
        cache[1] = int.class;
        nameCache[1] = "java/lang/Integer";
        cache[2] = "";
        cache[3] = "";
        cache[4] = "";
    }

    @Override
    public void onEnable() {
        this.setInterval(50L, true);
    }

    @Override
    public void onTick() {
        if (PlayerState.getSettings().isNull() || PlayerState.getWorld().isNull()) {
            return;
        }
        boolean holding = Config2.isHolding();
        RangeHandle range = PlayerState.getPlayerInfo();
        if (holding) {
            if (!range.getRangeEnd().isBlock() || range.getRangeEnd().equals(WindowHandle.getWindowHandle())) {
                if (range.getRangeEnd().isEntity() && this.keyBinding.getAngle()) {
                    float best = 1.0f;
                    int bestSlot = -1;
                    ListHandle inv = PlayerState.getSettings().getSlots();
                    for (int i = 44; i >= 36; --i) {
                        ObjectHandle stack = inv.getItem(i).getItem();
                        if (stack.isValid()) continue;
                        float score = (float)Config2.getDamage(stack);
                        if (stack.getDimensions().matches(LinkedStrings.WEAPON_BONUS_ITEM)) {
                            score = (float)((double)score + 0.01);
                        }
                        if (!(score > best)) continue;
                        best = score;
                        bestSlot = i;
                    }
                    if (this.swapTimer.hasElapsed(this.delaySetting.getAngle().longValue()) && bestSlot != -1) {
                        this.restoreTimer.reset();
                        if (this.savedSlot == -1) {
                            this.savedSlot = PlayerState.getSettings().getChild().getLimit();
                        }
                        PlayerState.getSettings().getChild().setLimit(bestSlot - 36);
                    }
                }
            } else if (!this.restoreKeyBinding.getAngle() || this.restoring) {
                float best = 1.0f;
                int bestSlot = -1;
                ListHandle inv = PlayerState.getSettings().getSlots();
                for (int i = 44; i >= 36; --i) {
                    ObjectHandle stack = inv.getItem(i).getItem();
                    if (stack.isValid()) continue;
                    float score = stack.sampleColor(range.getRangeDepth(), range.getRangeRow(), range.getRangeCol());
                    ComponentHandle cmp = stack.getDimensions();
                    if (cmp.isPresent() && cmp.matches(LinkedStrings.HALVED_SPEED_ITEM)) {
                        ValueHandle nbt = new ValueHandle(cmp);
                        if (nbt.getValue().equals(DimensionHandle.getRoot())) {
                            score /= 2.0f;
                        }
                    }
                    if (!(score > best)) continue;
                    best = score;
                    bestSlot = i;
                }
                if (this.swapTimer.hasElapsed(this.delaySetting.getAngle().longValue()) && bestSlot != -1) {
                    this.restoreTimer.reset();
                    if (this.savedSlot == -1) {
                        this.savedSlot = PlayerState.getSettings().getChild().getLimit();
                    }
                    PlayerState.getSettings().getChild().setLimit(bestSlot - 36);
                }
            }
        } else {
            this.swapTimer.reset();
        }
        if (this.restoreTimer.hasElapsed(this.swapDelaySetting.getAngle().longValue()) && this.savedSlot != -1) {
            if (this.swapKeyBinding.getAngle()) {
                PlayerState.getSettings().getChild().setLimit(this.savedSlot);
            }
            this.savedSlot = -1;
        }
        if (range.isActive() && range.getRangeEnd().equals(WindowHandle.ofDefaultWindow())) {
            if (!(!this.wasHolding && holding || this.holdTimer.hasElapsed(this.restoreDelaySetting.getAngle().longValue()))) {
                this.wasHolding = holding;
                return;
            }
            this.restoring = true;
        } else {
            if (this.restoring && !holding) {
                this.restoring = false;
            }
            this.holdTimer.reset();
        }
        this.wasHolding = holding;
    }

    private static MethodHandle createHandle(MethodHandles.Lookup callerLookup, MutableCallSite cs, String name, MethodType type, long id) {
        char op = name.charAt(0);
        Field field = null;
        Method method = null;
        try {
            MethodHandle handle;
            if (op == 227 || op == 237 || op == 195 || op == 231) {
                field = AutoHotbar.resolveField(id);
                Class<?> owner = field.getDeclaringClass();
                String memberName = field.getName();
                Class<?> memberType = field.getType();
                if (op == 227) {
                    handle = callerLookup.findGetter(owner, memberName, memberType);
                } else if (op == 237) {
                    handle = callerLookup.findSetter(owner, memberName, memberType);
                } else if (op == 195) {
                    handle = callerLookup.findStaticGetter(owner, memberName, memberType);
                } else {
                    handle = callerLookup.findStaticSetter(owner, memberName, memberType);
                }
            } else {
                method = AutoHotbar.resolveMethod(id);
                Class<?> clazz = method.getDeclaringClass();
                String mname = method.getName();
                MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (op == 201) {
                    handle = callerLookup.findVirtual(clazz, mname, methodType);
                } else if (op == 109) {
                    handle = callerLookup.findStatic(clazz, mname, methodType);
                } else {
                    handle = callerLookup.findSpecial(clazz, mname, methodType, clazz);
                }
            }
            MethodHandle result = MethodHandles.dropArguments(handle, type.parameterCount() - 1, Long.TYPE);
            return result;
        }
        catch (Exception ex) {
            String msg = ex.getClass().getName() + " : " + (field != null ? field.toString() : (method != null ? method.toString() : " null ")) + " : " + ex.toString();
            throw new RuntimeException(msg);
        }
    }

    private static CallSite bootstrap(MethodHandles.Lookup library, String alignment, MethodType intermediateSize) {
        MutableCallSite cs = new MutableCallSite(intermediateSize);
        try {
            MethodHandle mh = AutoHotbar.invokeBootstrapHandle();
            mh = mh.asCollector(Object[].class, intermediateSize.parameterCount());
            mh = MethodHandles.insertArguments(mh, 0, library, cs, alignment, intermediateSize);
            mh = MethodHandles.explicitCastArguments(mh, intermediateSize);
            cs.setTarget(mh);
            return cs;
        }
        catch (Exception ex) {
            String message = "" + ' ' + ": " + alignment + ' ' + ": " + intermediateSize.toString();
            throw new RuntimeException(message, ex);
        }
    }

    private static Object invokeBootstrap(MethodHandles.Lookup callerLookup, MutableCallSite cs, String name, MethodType type, Object[] args) {
        try {
            long id = ((Long)args[args.length - 1]).longValue();
            MethodHandle handle = AutoHotbar.createHandle(callerLookup, cs, name, type, id);
            cs.setTarget(MethodHandles.explicitCastArguments(handle, type));
            MethodHandle spreader = handle.asSpreader(Object[].class, args.length);
            try {
                return spreader.invoke(args);
            }
            catch (Throwable t) {
                throw AutoHotbar.sneakyThrow(t);
            }
        }
        catch (Throwable th) {
            throw AutoHotbar.sneakyThrow(th);
        }
    }

    private static Method findMethod(Class<?> owner, String name, Class<?> returnType, int paramCount, Class<?>[] paramTypes) {
        Method[] methods = owner.getDeclaredMethods();
        for (int j = 0; j < methods.length; ++j) {
            Class<?>[] declared;
            if (!methods[j].getName().equals(name) || methods[j].getReturnType() != returnType || (declared = methods[j].getParameterTypes()).length != paramCount) continue;
            boolean matches = true;
            for (int i = 0; i < paramCount; ++i) {
                if (declared[i] == paramTypes[i]) continue;
                matches = false;
            }
            if (!matches) continue;
            return methods[j];
        }
        return null;
    }

    private static Field findField(Class<?> owner, String name, Class<?> type) {
        Field[] fields = owner.getDeclaredFields();
        for (int j = 0; j < fields.length; ++j) {
            if (!fields[j].getName().equals(name) || fields[j].getType() != type) continue;
            return fields[j];
        }
        return null;
    }

    private static int decodeIndex(long id) {
        int j = (int)(id >>> 46);
        if (AutoHotbar.nameCache[j] != null) {
            return j;
        }
        Object obj = AutoHotbar.resolvedCache[j];
        if (obj instanceof String) {
            int offset = 0;
            switch ((int)(id >>> 42) & 0x3F) {
                case 0: {
                    offset = 53;
                    break;
                }
                case 1: {
                    offset = 24;
                    break;
                }
                case 2: {
                    offset = 17;
                    break;
                }
                case 3: {
                    offset = 31;
                    break;
                }
                case 4: {
                    offset = 46;
                    break;
                }
                case 5: {
                    offset = 9;
                    break;
                }
                case 6: {
                    offset = 3;
                    break;
                }
                case 7: {
                    offset = 41;
                    break;
                }
                case 8: {
                    offset = 12;
                    break;
                }
                case 9: {
                    offset = 30;
                    break;
                }
                case 10: {
                    offset = 34;
                    break;
                }
                case 11: {
                    offset = 16;
                    break;
                }
                case 12: {
                    offset = 42;
                    break;
                }
                case 13: {
                    offset = 11;
                    break;
                }
                case 14: {
                    offset = 52;
                    break;
                }
                case 15: {
                    offset = 25;
                    break;
                }
                case 16: {
                    offset = 36;
                    break;
                }
                case 17: {
                    offset = 23;
                    break;
                }
                case 18: {
                    offset = 45;
                    break;
                }
                case 19: {
                    offset = 35;
                    break;
                }
                case 20: {
                    offset = 40;
                    break;
                }
                case 21: {
                    offset = 20;
                    break;
                }
                case 22: {
                    offset = 48;
                    break;
                }
                case 23: {
                    offset = 14;
                    break;
                }
                case 24: {
                    offset = 29;
                    break;
                }
                case 25: {
                    offset = 57;
                    break;
                }
                case 26: {
                    offset = 33;
                    break;
                }
                case 27: {
                    offset = 28;
                    break;
                }
                case 28: {
                    offset = 21;
                    break;
                }
                case 29: {
                    offset = 63;
                    break;
                }
                case 30: {
                    offset = 49;
                    break;
                }
                case 31: {
                    offset = 5;
                    break;
                }
                case 32: {
                    offset = 6;
                    break;
                }
                case 33: {
                    offset = 19;
                    break;
                }
                case 34: {
                    offset = 54;
                    break;
                }
                case 35: {
                    offset = 0;
                    break;
                }
                case 36: {
                    offset = 44;
                    break;
                }
                case 37: {
                    offset = 38;
                    break;
                }
                case 38: {
                    offset = 1;
                    break;
                }
                case 39: {
                    offset = 51;
                    break;
                }
                case 40: {
                    offset = 18;
                    break;
                }
                case 41: {
                    offset = 27;
                    break;
                }
                case 42: {
                    offset = 15;
                    break;
                }
                case 43: {
                    offset = 7;
                    break;
                }
                case 44: {
                    offset = 47;
                    break;
                }
                case 45: {
                    offset = 56;
                    break;
                }
                case 46: {
                    offset = 55;
                    break;
                }
                case 47: {
                    offset = 37;
                    break;
                }
                case 48: {
                    offset = 59;
                    break;
                }
                case 49: {
                    offset = 62;
                    break;
                }
                case 50: {
                    offset = 58;
                    break;
                }
                case 51: {
                    offset = 10;
                    break;
                }
                case 52: {
                    offset = 50;
                    break;
                }
                case 53: {
                    offset = 4;
                    break;
                }
                case 54: {
                    offset = 43;
                    break;
                }
                case 55: {
                    offset = 32;
                    break;
                }
                case 56: {
                    offset = 8;
                    break;
                }
                case 57: {
                    offset = 2;
                    break;
                }
                case 58: {
                    offset = 61;
                    break;
                }
                case 59: {
                    offset = 13;
                    break;
                }
                case 60: {
                    offset = 39;
                    break;
                }
                case 61: {
                    offset = 26;
                    break;
                }
                case 62: {
                    offset = 60;
                    break;
                }
                default: {
                    offset = 22;
                }
            }
            int[] key = new int[6];
            for (int part = 0; part < 6; ++part) {
                int bits = (int)(id >>> 7 * (5 - part)) & 0x7F;
                if ((bits -= offset) < 0) {
                    bits += 128;
                }
                key[part] = bits;
            }
            char[] enc = ((String)obj).toCharArray();
            for (int i = 0; i < enc.length; ++i) {
                int k = key[i % key.length];
                if (k == 0) break;
                enc[i] = (char)(enc[i] ^ (char)k);
            }
            AutoHotbar.nameCache[j] = new String(enc);
            return j;
        }
        return j;
    }

    private static Method resolveMethod(long id) {
        int index = AutoHotbar.decodeIndex(id);
        Object obj = AutoHotbar.resolvedCache[index];
        if (obj instanceof String) {
            String desc = AutoHotbar.nameCache[index];
            int i1 = desc.indexOf(8);
            Class owner = AutoHotbar.resolveClass(Long.parseLong(desc.substring(0, i1), 36));
            int i2 = desc.indexOf(8, ++i1);
            String methodName = desc.substring(i1, i2);
            int counter = -1;
            int i = i2;
            do {
                ++counter;
                ++i;
            } while ((i = desc.indexOf(8, i)) > -1);
            Class<?>[] paramTypes = new Class[counter - 1];
            Class<?> returnType = null;
            i = i2 + 1;
            for (int j = 0; j < counter; ++j) {
                int i3 = desc.indexOf(8, i);
                returnType = AutoHotbar.resolveClass(Long.parseLong(desc.substring(i, i3), 36));
                if (j < paramTypes.length) {
                    paramTypes[j] = returnType;
                }
                i = i3 + 1;
            }
            Class clazz = owner;
            while (true) {
                Method m = AutoHotbar.findMethod(clazz, methodName, returnType, paramTypes.length, paramTypes);
                if (m != null) {
                    AutoHotbar.resolvedCache[index] = m;
                    return m;
                }
                if (clazz.getName().equals("java.lang.Object")) break;
                if ((clazz = clazz.getSuperclass()) == null) {
                    AutoHotbar.resolveClass(248415526450851L);
                    break;
                }
            }
            clazz = owner;
            do {
                Class<?>[] ifs = clazz.getInterfaces();
                if (ifs != null) {
                    for (int k = 0; k < ifs.length; ++k) {
                        Method m = AutoHotbar.findMethodInInterfaces(ifs[k], methodName, returnType, paramTypes.length, paramTypes);
                        if (m == null) continue;
                        AutoHotbar.resolvedCache[index] = m;
                        return m;
                    }
                }
                if (clazz.getName().equals("java.lang.Object")) break;
                Class superClass = clazz.getSuperclass();
                if (superClass == null) {
                    superClass = AutoHotbar.resolveClass(248415526450851L);
                }
                clazz = superClass;
            } while (clazz != null);
            StringBuffer sb = new StringBuffer();
            sb.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(methodName).append('(');
            for (int j = 0; j < paramTypes.length; ++j) {
                sb.append(paramTypes[j].getName());
                if (j + 1 >= paramTypes.length) continue;
                sb.append(", ");
            }
            sb.append(')');
            throw new RuntimeException(sb.toString());
        }
        return (Method)obj;
    }

    private static Class resolveClass(long id) {
        Class<?> result = null;
        int j = AutoHotbar.decodeIndex(id);
        Object obj = AutoHotbar.resolvedCache[j];
        try {
            if (obj instanceof String) {
                AutoHotbar.resolvedCache[j] = result = Class.forName(AutoHotbar.nameCache[j]);
                return result;
            }
        }
        catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
        return (Class)obj;
    }

    private static Field findFieldInInterfaces(Class<?> owner, String name, Class<?> type) {
        Field f = AutoHotbar.findField(owner, name, type);
        if (f != null) {
            return f;
        }
        Class<?>[] ifs = owner.getInterfaces();
        if (ifs != null) {
            for (int j = 0; j < ifs.length; ++j) {
                f = AutoHotbar.findFieldInInterfaces(ifs[j], name, type);
                if (f == null) continue;
                return f;
            }
        }
        return null;
    }

    private static Method findMethodInInterfaces(Class<?> owner, String name, Class<?> returnType, int paramCount, Class<?>[] paramTypes) {
        Method m = AutoHotbar.findMethod(owner, name, returnType, paramCount, paramTypes);
        if (m != null) {
            return m;
        }
        Class<?>[] ifs = owner.getInterfaces();
        if (ifs != null) {
            for (int j = 0; j < ifs.length; ++j) {
                m = AutoHotbar.findMethodInInterfaces(ifs[j], name, returnType, paramCount, paramTypes);
                if (m == null) continue;
                return m;
            }
        }
        return null;
    }

    private static Field resolveField(long id) {
        int j = AutoHotbar.decodeIndex(id);
        Object obj = AutoHotbar.resolvedCache[j];
        if (obj instanceof String) {
            String name = AutoHotbar.nameCache[j];
            int i1 = name.indexOf(8);
            Class owner = AutoHotbar.resolveClass(Long.parseLong(name.substring(0, i1), 36));
            int i2 = name.indexOf(8, ++i1);
            String fieldName = name.substring(i1, i2);
            Class<?> ftype = AutoHotbar.resolveClass(Long.parseLong(name.substring(++i2), 36));
            Class clazz = owner;
            do {
                Field f = AutoHotbar.findField(clazz, fieldName, ftype);
                if (f != null) {
                    AutoHotbar.resolvedCache[j] = f;
                    return f;
                }
                Class<?>[] ifs = clazz.getInterfaces();
                if (ifs != null) {
                    for (int k = 0; k < ifs.length; ++k) {
                        Field ff = AutoHotbar.findFieldInInterfaces(ifs[k], fieldName, ftype);
                        if (ff == null) continue;
                        AutoHotbar.resolvedCache[j] = ff;
                        return ff;
                    }
                }
                if (clazz.getName().equals("java.lang.Object")) {
                    StringBuffer sb = new StringBuffer();
                    sb.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(ftype.getName()).append(' ').append(fieldName);
                    throw new RuntimeException(sb.toString());
                }
                Class superClass = clazz.getSuperclass();
                if (superClass == null) {
                    superClass = AutoHotbar.resolveClass(248415526450851L);
                }
                clazz = superClass;
            } while (clazz != null);
            return null;
        }
        return (Field)obj;
    }

    private static MethodHandle invokeBootstrapHandle() {
        CallLinkage holder = (CallLinkage)CallLinkage.cells.get(19);
        if (holder == null) {
            try {
                holder = CallLinkage.keep(19, MethodHandles.lookup().findStatic(AutoHotbar.class, "", AutoHotbar.invokeBootstrapType()), null);
            }
            catch (ReflectiveOperationException error) {
                holder = CallLinkage.keep(19, null, CallLinkage.failure(error));
            }
            catch (LinkageError error) {
                holder = CallLinkage.keep(19, null, error);
            }
        }
        return (MethodHandle)holder.get();
    }

    private static MethodType invokeBootstrapType() {
        Class<?>[] parameterTypes = new Class<?>[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
        return MethodType.methodType(Object.class, parameterTypes);
    }

    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }

    private static MethodHandle bootstrapHandle() {
        CallLinkage holder = (CallLinkage)CallLinkage.cells.get(1);
        if (holder == null) {
            try {
                holder = CallLinkage.keep(1, MethodHandles.lookup().findStatic(AutoHotbar.class, "", AutoHotbar.bootstrapType()), null);
            }
            catch (ReflectiveOperationException error) {
                holder = CallLinkage.keep(1, null, CallLinkage.failure(error));
            }
            catch (LinkageError error) {
                holder = CallLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle)holder.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameterTypes = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameterTypes);
    }

    private static MethodType readStringType() {
        Class<?>[] parameterTypes = new Class<?>[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, parameterTypes);
    }

    private static String readString0(int index, long key) {
        CallLinkage linked = CallLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(0, CallLinkage.site(AutoHotbar.bootstrapHandle(), MethodHandles.lookup(), "", AutoHotbar.readStringType()), null);
            }
            catch (LinkageError error) {
                linked = CallLinkage.keep(0, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable throwable) {
            throw CallLinkage.pass(throwable);
        }
    }

    private static String readString1(int index, long key) {
        CallLinkage linked = CallLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(2, CallLinkage.site(AutoHotbar.bootstrapHandle(), MethodHandles.lookup(), "", AutoHotbar.readStringType()), null);
            }
            catch (LinkageError error) {
                linked = CallLinkage.keep(2, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable throwable) {
            throw CallLinkage.pass(throwable);
        }
    }

    private static String readString2(int index, long key) {
        CallLinkage linked = CallLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(3, CallLinkage.site(AutoHotbar.bootstrapHandle(), MethodHandles.lookup(), "", AutoHotbar.readStringType()), null);
            }
            catch (LinkageError error) {
                linked = CallLinkage.keep(3, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable throwable) {
            throw CallLinkage.pass(throwable);
        }
    }

    private static String readString3(int index, long key) {
        CallLinkage linked = CallLinkage.cells.get(4);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(4, CallLinkage.site(AutoHotbar.bootstrapHandle(), MethodHandles.lookup(), "", AutoHotbar.readStringType()), null);
            }
            catch (LinkageError error) {
                linked = CallLinkage.keep(4, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable throwable) {
            throw CallLinkage.pass(throwable);
        }
    }

    private static String readString4(int index, long key) {
        CallLinkage linked = CallLinkage.cells.get(5);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(5, CallLinkage.site(AutoHotbar.bootstrapHandle(), MethodHandles.lookup(), "", AutoHotbar.readStringType()), null);
            }
            catch (LinkageError error) {
                linked = CallLinkage.keep(5, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable throwable) {
            throw CallLinkage.pass(throwable);
        }
    }

    private static String readString5(int index, long key) {
        CallLinkage linked = CallLinkage.cells.get(6);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(6, CallLinkage.site(AutoHotbar.bootstrapHandle(), MethodHandles.lookup(), "", AutoHotbar.readStringType()), null);
            }
            catch (LinkageError error) {
                linked = CallLinkage.keep(6, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable throwable) {
            throw CallLinkage.pass(throwable);
        }
    }

    private static String readString6(int index, long key) {
        CallLinkage linked = CallLinkage.cells.get(7);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(7, CallLinkage.site(AutoHotbar.bootstrapHandle(), MethodHandles.lookup(), "", AutoHotbar.readStringType()), null);
            }
            catch (LinkageError error) {
                linked = CallLinkage.keep(7, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable throwable) {
            throw CallLinkage.pass(throwable);
        }
    }

    private static String readString7(int index, long key) {
        CallLinkage linked = CallLinkage.cells.get(8);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(8, CallLinkage.site(AutoHotbar.bootstrapHandle(), MethodHandles.lookup(), "", AutoHotbar.readStringType()), null);
            }
            catch (LinkageError error) {
                linked = CallLinkage.keep(8, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable throwable) {
            throw CallLinkage.pass(throwable);
        }
    }

    private static String readString8(int index, long key) {
        CallLinkage linked = CallLinkage.cells.get(9);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(9, CallLinkage.site(AutoHotbar.bootstrapHandle(), MethodHandles.lookup(), "", AutoHotbar.readStringType()), null);
            }
            catch (LinkageError error) {
                linked = CallLinkage.keep(9, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable throwable) {
            throw CallLinkage.pass(throwable);
        }
    }

    private static String readString9(int index, long key) {
        CallLinkage linked = CallLinkage.cells.get(10);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(10, CallLinkage.site(AutoHotbar.bootstrapHandle(), MethodHandles.lookup(), "", AutoHotbar.readStringType()), null);
            }
            catch (LinkageError error) {
                linked = CallLinkage.keep(10, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable throwable) {
            throw CallLinkage.pass(throwable);
        }
    }

    private static String readString10(int index, long key) {
        CallLinkage linked = CallLinkage.cells.get(11);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(11, CallLinkage.site(AutoHotbar.bootstrapHandle(), MethodHandles.lookup(), "", AutoHotbar.readStringType()), null);
            }
            catch (LinkageError error) {
                linked = CallLinkage.keep(11, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable throwable) {
            throw CallLinkage.pass(throwable);
        }
    }

    private static String readString11(int index, long key) {
        CallLinkage linked = CallLinkage.cells.get(12);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(12, CallLinkage.site(AutoHotbar.bootstrapHandle(), MethodHandles.lookup(), "", AutoHotbar.readStringType()), null);
            }
            catch (LinkageError error) {
                linked = CallLinkage.keep(12, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable throwable) {
            throw CallLinkage.pass(throwable);
        }
    }

    private static String readString12(int index, long key) {
        CallLinkage linked = CallLinkage.cells.get(13);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(13, CallLinkage.site(AutoHotbar.bootstrapHandle(), MethodHandles.lookup(), "", AutoHotbar.readStringType()), null);
            }
            catch (LinkageError error) {
                linked = CallLinkage.keep(13, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable throwable) {
            throw CallLinkage.pass(throwable);
        }
    }

    private static String readString13(int index, long key) {
        CallLinkage linked = CallLinkage.cells.get(14);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(14, CallLinkage.site(AutoHotbar.bootstrapHandle(), MethodHandles.lookup(), "", AutoHotbar.readStringType()), null);
            }
            catch (LinkageError error) {
                linked = CallLinkage.keep(14, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable throwable) {
            throw CallLinkage.pass(throwable);
        }
    }

    private static String readString14(int index, long key) {
        CallLinkage linked = CallLinkage.cells.get(15);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(15, CallLinkage.site(AutoHotbar.bootstrapHandle(), MethodHandles.lookup(), "", AutoHotbar.readStringType()), null);
            }
            catch (LinkageError error) {
                linked = CallLinkage.keep(15, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable throwable) {
            throw CallLinkage.pass(throwable);
        }
    }

    private static String readString15(int index, long key) {
        CallLinkage linked = CallLinkage.cells.get(16);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(16, CallLinkage.site(AutoHotbar.bootstrapHandle(), MethodHandles.lookup(), "", AutoHotbar.readStringType()), null);
            }
            catch (LinkageError error) {
                linked = CallLinkage.keep(16, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable throwable) {
            throw CallLinkage.pass(throwable);
        }
    }

    private static String readString16(int index, long key) {
        CallLinkage linked = CallLinkage.cells.get(17);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(17, CallLinkage.site(AutoHotbar.bootstrapHandle(), MethodHandles.lookup(), "", AutoHotbar.readStringType()), null);
            }
            catch (LinkageError error) {
                linked = CallLinkage.keep(17, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable throwable) {
            throw CallLinkage.pass(throwable);
        }
    }

    private static String readString17(int index, long key) {
        CallLinkage linked = CallLinkage.cells.get(18);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(18, CallLinkage.site(AutoHotbar.bootstrapHandle(), MethodHandles.lookup(), "", AutoHotbar.readStringType()), null);
            }
            catch (LinkageError error) {
                linked = CallLinkage.keep(18, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable throwable) {
            throw CallLinkage.pass(throwable);
        }
    }

    private static final class CallLinkage {
        static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray(20);
        final Object value;
        final LinkageError error;

        CallLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallLinkage keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new CallLinkage(value, error));
            return cells.get(index);
        }

        Object get() {
            if (this.error != null) throw this.error;
            return this.value;
        }

        static Object site(MethodHandle bootstrap, Object ... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) throw new ClassCastException();
                if (((CallSite)result).getTarget().type().equals(args[2])) return result;
                throw new WrongMethodTypeException();
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle bootstrap, Object ... args) {
            try {
                if (bootstrap.type().parameterCount() < 2) throw new BootstrapMethodError();
                if (bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>)((Class)args[2])).invoke(bootstrap.invokeWithArguments(args));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static LinkageError failure(ReflectiveOperationException exception) {
            if (exception.getCause() instanceof LinkageError) {
                return (LinkageError)exception.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(exception.getMessage());
            if (exception instanceof IllegalAccessException) {
                error = new IllegalAccessError(exception.getMessage());
            }
            if (exception instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(exception.getMessage());
            }
            if (exception instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(exception.getMessage());
            }
            error.initCause(exception.getCause() == null ? (Throwable)exception : exception.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }

}
