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

public class MovementModule extends TimedWorker {
    private static final Object[] cache = new Object[5];
    private static final String[] names = new String[5];

static{initTables3();}

private final BooleanOption fastMode = BooleanOption.create(this, stringSite0(673, 330040794633869L), true);
    private final BooleanOption smooth = BooleanOption.create(this, stringSite1(674, 330040794633869L), true);
    private final BooleanOption invert = BooleanOption.create(this, stringSite2(675, 330040794633869L), false);

    private final RangeValue speedRange =
            RangeValue.create(this, stringSite3(676, 330040794633869L), stringSite4(677, 330040794633869L), "", 1.0, 6.0, 13.0, 20.0);

    private final BooleanOption rotate = BooleanOption.create(this, stringSite5(678, 330040794633869L), false);
    private final BindingSet mode = BindingSet.createWithArgs(this, stringSite6(679, 330040794633869L), stringSite7(680, 330040794633869L),
            java.awt.Color.GREEN, new BindingFilter(stringSite8(681, 330040794633869L)));
    private final BooleanOption strict = BooleanOption.create(this, stringSite9(682, 330040794633869L), false, stringSite10(683, 330040794633869L));
    private final BooleanOption sprint = BooleanOption.create(this, stringSite11(684, 330040794633869L), false, stringSite12(685, 330040794633869L));
    private final BooleanOption jump = BooleanOption.create(this, stringSite13(686, 330040794633869L), false, stringSite14(687, 330040794633869L));
    private final BooleanOption scaffold = BooleanOption.create(this, stringSite15(688, 330040794633869L), false);
    private final RangeValue delayRange = RangeValue.create(this, stringSite16(689, 330040794633869L), stringSite17(690, 330040794633869L), "", 0.0, 0.0, 10.0, 2000.0);
    private final BooleanOption bridge = BooleanOption.create(this, stringSite18(691, 330040794633869L), false);

    private final SettingsModule firstValue = new SettingsModule(stringSite19(692, 330040794633869L));
    private final SettingsModule secondValue = new SettingsModule(stringSite20(693, 330040794633869L));

    private final ChoiceGroup selector = ChoiceGroup.create(this, stringSite21(694, 330040794633869L), secondValue, secondValue, firstValue);

    private final Stopwatch2 timer = new Stopwatch2();

    private int tickCount = 1;
    private boolean active = false;

    @Override
    public boolean isIdle() {
        return active;
    }

    public boolean isBridge() {
        return bridge.getAngle();
    }

    @Override
    public boolean shouldWait() {
        return jump.getAngle();
    }

    @Override
    public boolean isPaused() {
        return sprint.getAngle();
    }

    @Override
    public boolean isBlocked() {
        return strict.getAngle();
    }

    public MovementModule() {
        super(Strings.get(672));

        rotate.addDependents(new ReflectiveNode[]{mode});
        bridge.addDependents(new ReflectiveNode[]{selector});
        scaffold.addDependents(new ReflectiveNode[]{delayRange});

        addSettings(fastMode, strict, sprint, jump, scaffold, delayRange, bridge, selector, speedRange, smooth, invert, rotate, mode);
        addController(new ClickController(Side.LEFT, speedRange, rotate, mode, fastMode, smooth, invert));
    }

    @Override
    public void updateActive(GameTickEvent event) {
        active = checkAllowed();
    }

    @Override
    public boolean canAct(ClickController clickController, VersionedPrefs generalPrefs) {
        Widget3[] hitboxCache = SortHitboxesModule.getHitboxCache();
        boolean allowed = false;
        boolean secondSelected = selector.getAngle().equals(secondValue);
        boolean bridgeEnabled = bridge.getAngle();

        if (hitboxCache != null) {
            return bridgeEnabled;
        }
        if (!bridgeEnabled) {
            return allowed;
        }

        allowed = secondSelected || Gate.isOpen();
        if (!secondSelected || !allowed) {
            return allowed;
        }

        // While the area is active only every third tick is let through
        boolean areaActive = PlayerState.getArea().isActive();
        if (tickCount != 1 || !areaActive) {
            allowed = false;
            if (tickCount >= 3) {
                tickCount = 0;
            }
        }

        if (areaActive) {
            tickCount++;
        } else {
            tickCount = 1;
        }

        return allowed;
    }

    private boolean checkAllowed() {
        if (!GameHud.instance.isEnabled()) {
            return true;
        }

        if (SharedState.shared.isActive()) {
            return true;
        }

        if (scaffold.getAngle() && timer.hasElapsed((long) delayRange.randomValue())) {
            if (!PlayerState.getWorld().isNull()) {
                return false;
            }

            RangeHandle playerInfo = PlayerState.getPlayerInfo();
            if (playerInfo.isPresent() && playerInfo.getRangeEnd().equals(WindowHandle.ofDefaultWindow())) {
                if (Config2.isEnabled()) {
                    FlagAccessor2.setFlag(PlayerState.getBlockState().getHolder().getFlags(), true);
                }
                return true;
            }

            timer.reset();
        }

        return false;
    }

    private static void initTables3() {
        Object[] table = cache;
        table[0] = "";
        table[1] = int.class;
        names[1] = "java/lang/Integer";
        table[2] = "";
        table[3] = "";
        table[4] = "";
    }

    // Decodes the cached descriptor of the slot encoded in the code and returns that slot
    private static int decodeString2(long code) {
        int index = (int) (code >>> 46);
        if (names[index] != null) return index;
        Object single = cache[index];
        if (!(single instanceof String)) return index;
        int shift;
        switch ((int) (code >>> 42 & 63)) {
            case 0: shift = 57; break;
            case 1: shift = 41; break;
            case 2: shift = 54; break;
            case 3: shift = 46; break;
            case 4: shift = 34; break;
            case 5: shift = 15; break;
            case 6: shift = 28; break;
            case 7: shift = 8; break;
            case 8: shift = 26; break;
            case 9: shift = 36; break;
            case 10: shift = 51; break;
            case 11: shift = 55; break;
            case 12: shift = 40; break;
            case 13: shift = 45; break;
            case 14: shift = 52; break;
            case 15: shift = 14; break;
            case 16: shift = 62; break;
            case 17: shift = 11; break;
            case 18: shift = 56; break;
            case 19: shift = 59; break;
            case 20: shift = 48; break;
            case 21: shift = 30; break;
            case 22: shift = 16; break;
            case 23: shift = 42; break;
            case 24: shift = 3; break;
            case 25: shift = 17; break;
            case 26: shift = 7; break;
            case 27: shift = 43; break;
            case 28: shift = 50; break;
            case 29: shift = 5; break;
            case 30: shift = 18; break;
            case 31: shift = 19; break;
            case 32: shift = 12; break;
            case 33: shift = 63; break;
            case 34: shift = 27; break;
            case 35: shift = 9; break;
            case 36: shift = 29; break;
            case 37: shift = 25; break;
            case 38: shift = 58; break;
            case 39: shift = 35; break;
            case 40: shift = 2; break;
            case 41: shift = 21; break;
            case 42: shift = 47; break;
            case 43: shift = 61; break;
            case 44: shift = 1; break;
            case 45: shift = 32; break;
            case 46: shift = 53; break;
            case 47: shift = 4; break;
            case 48: shift = 38; break;
            case 49: shift = 49; break;
            case 50: shift = 22; break;
            case 51: shift = 44; break;
            case 52: shift = 33; break;
            case 53: shift = 39; break;
            case 54: shift = 60; break;
            case 55: shift = 0; break;
            case 56: shift = 13; break;
            case 57: shift = 6; break;
            case 58: shift = 20; break;
            case 59: shift = 23; break;
            case 60: shift = 37; break;
            case 61: shift = 24; break;
            case 62: shift = 31; break;
            default: shift = 10; break;
        }
        int offset = shift;
        int[] keys = new int[6];
        for (int i = 0; i < keys.length; i++) {
            int value = (int) (code >>> 7 * (5 - i) & 127) - offset;
            if (value < 0) value += 128;
            keys[i] = value;
        }
        char[] chars = ((String) single).toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key = keys[i % keys.length];
            if (key == 0) break;
            chars[i] ^= key;
        }
        names[index] = new String(chars);
        return index;
    }

    private static Method resolveMethod11(long code) {
        int index = decodeString2(code);
        Object single = cache[index];
        if (single instanceof String) {
            String descriptor = names[index];
            int start = descriptor.indexOf(8);
            Class owner = resolveClass14(Long.parseLong(descriptor.substring(0, start), 36));
            int end = descriptor.indexOf(8, ++start);
            String name = descriptor.substring(start, end);
            int count = -1;
            int i = end;
            do {
                ++count;
            } while ((i = descriptor.indexOf(8, ++i)) > -1);
            Class[] parameterTypes = new Class[count - 1];
            Class returnType = null;
            int position = end + 1;
            for (i = 0; i < count; i++) {
                int next = descriptor.indexOf(8, position);
                returnType = resolveClass14(Long.parseLong(descriptor.substring(position, next), 36));
                if (i < parameterTypes.length) parameterTypes[i] = returnType;
                position = next + 1;
            }
            Class current = owner;
            do {
                Method method = findDeclaredMethod3(current, name, returnType, parameterTypes.length, parameterTypes);
                if (method != null) {
                    cache[index] = method;
                    return method;
                }
                if (current.getName().equals("java.lang.Object")) break;
                if ((current = current.getSuperclass()) == null) {
                    current = resolveClass14(233229481634817L);
                    break;
                }
            } while (true);
            current = owner;
            do {
                Class[] interfaces;
                if ((interfaces = current.getInterfaces()) != null) {
                    for (i = 0; i < interfaces.length; i++) {
                        Method method = findMethodInInterfaces3(interfaces[i], name, returnType, parameterTypes.length, parameterTypes);
                        if (method != null) {
                            cache[index] = method;
                            return method;
                        }
                    }
                }
                if (current.getName().equals("java.lang.Object")) break;
                if ((current = current.getSuperclass()) == null) current = resolveClass14(233229481634817L);
            } while (true);
            StringBuffer message = new StringBuffer();
            message.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(name).append('(');
            i = 0;
            while (i < parameterTypes.length) {
                message.append(parameterTypes[i].getName());
                if (++i < parameterTypes.length) message.append(", ");
            }
            message.append(')');
            throw new RuntimeException(message.toString());
        }
        return (Method) single;
    }

    private static Method findDeclaredMethod3(Class owner, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
        Method[] methods = owner.getDeclaredMethods();
        for (Method method : methods) {
            if (method.getName().equals(name) && method.getReturnType() == returnType) {
                Class[] actualTypes = method.getParameterTypes();
                if (actualTypes.length == parameterCount) {
                    int i = 0;
                    while (true) {
                        if (i >= parameterCount) return method;
                        if (actualTypes[i] != parameterTypes[i]) break;
                        i++;
                    }
                }
            }
        }
        return null;
    }

    private static Field findDeclaredField3(Class owner, String name, Class fieldType) {
        Field[] fields = owner.getDeclaredFields();
        for (Field field : fields) {
            if (field.getName().equals(name) && field.getType() == fieldType) {
                return field;
            }
        }
        return null;
    }

    private static Method findMethodInInterfaces3(Class owner, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
        Method method = findDeclaredMethod3(owner, name, returnType, parameterCount, parameterTypes);
        if (method != null) return method;
        Class[] interfaces = owner.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                Method found = findMethodInInterfaces3(interfaces[i], name, returnType, parameterCount, parameterTypes);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static Field findFieldInInterfaces3(Class owner, String name, Class fieldType) {
        Field field = findDeclaredField3(owner, name, fieldType);
        if (field != null) return field;
        Class[] interfaces = owner.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                Field found = findFieldInInterfaces3(interfaces[i], name, fieldType);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static Field resolveField11(long code) {
        int index = decodeString2(code);
        Object single = cache[index];
        if (single instanceof String) {
            String descriptor = names[index];
            int start = descriptor.indexOf(8);
            Class owner = resolveClass14(Long.parseLong(descriptor.substring(0, start), 36));
            start++;
            int end = descriptor.indexOf(8, start);
            String name = descriptor.substring(start, end);
            end++;
            Class fieldType = resolveClass14(Long.parseLong(descriptor.substring(end), 36));
            Class current = owner;
            while (true) {
                Field field = findDeclaredField3(current, name, fieldType);
                if (field != null) {
                    cache[index] = field;
                    return field;
                }
                Class[] interfaces = current.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; i++) {
                        Field found = findFieldInInterfaces3(interfaces[i], name, fieldType);
                        if (found != null) {
                            cache[index] = found;
                            return found;
                        }
                    }
                }
                if (current.getName().equals("java.lang.Object")) {
                    StringBuffer message = new StringBuffer();
                    message.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(fieldType.getName())
                            .append(' ').append(name);
                    throw new RuntimeException(message.toString());
                }
                current = current.getSuperclass();
                if (current == null) {
                    current = resolveClass14(233229481634817L);
                }
            }
        }
        return (Field) single;
    }

    private static Class resolveClass14(long code) {
        int index = decodeString2(code);
        Object single = cache[index];
        Class resolved;
        try {
            if (single instanceof String) {
                resolved = Class.forName(names[index]);
                cache[index] = resolved;
                return resolved;
            }
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
        resolved = (Class) single;
        return resolved;
    }

private static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        MutableCallSite callsite = new MutableCallSite(type);
        try {
            callsite.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(
                    invokeHandle().asCollector(Object[].class, type.parameterCount()), 0, lookup,
                    callsite, name, type), type));
            return callsite;
        } catch (Exception ee) {
            throw new RuntimeException("" + " : " + name + " : " + type.toString(), ee);
        }
    }
    private static Object invokeLinked(MethodHandles.Lookup lookup, MutableCallSite callsite, String name, MethodType type, Object[] arguments) {
        Object retval;
        try {
            MethodHandle targetMH = resolveHandle14(lookup, callsite, name, type,
                    ((Long) arguments[arguments.length - 1]).longValue());
            callsite.setTarget(MethodHandles.explicitCastArguments(targetMH, type));
            retval = targetMH.asSpreader(Object[].class, arguments.length).invoke(arguments);
            return retval;
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

private static MethodHandle resolveHandle14(MethodHandles.Lookup lookup, MutableCallSite callsite, String name, MethodType type, long code) {
        char second = name.charAt(0);
        Object obj = null;
        Field target = null;
        Method target2 = null;
        MethodHandle targetMH = null;
        try {
            if (second == 208 || second == 102 || second == 110 || second == 99) {
                target = resolveField11(code);
                Class targetClass = target.getDeclaringClass();
                String methodName = target.getName();
                Class fieldClass = target.getType();
                if (second == 208) {
                    targetMH = lookup.findGetter(targetClass, methodName, fieldClass);
                } else if (second == 102) {
                    targetMH = lookup.findSetter(targetClass, methodName, fieldClass);
                } else if (second == 110) {
                    targetMH = lookup.findStaticGetter(targetClass, methodName, fieldClass);
                } else {
                    targetMH = lookup.findStaticSetter(targetClass, methodName, fieldClass);
                }
            } else {
                target2 = resolveMethod11(code);
                Class methodClass = target2.getDeclaringClass();
                String methodName2 = target2.getName();
                MethodType methodType = MethodType.methodType(target2.getReturnType(), target2.getParameterTypes());
                if (second == 231) {
                    targetMH = lookup.findVirtual(methodClass, methodName2, methodType);
                } else if (second == 207) {
                    targetMH = lookup.findStatic(methodClass, methodName2, methodType);
                } else {
                    targetMH = lookup.findSpecial(methodClass, methodName2, methodType, methodClass);
                }
            }
            return MethodHandles.dropArguments(targetMH, type.parameterCount() - 1, Long.TYPE);
        } catch (Exception ee) {
            StringBuilder sb = new StringBuilder();
            sb.append(ee.getClass().getName()).append(" : ").append(target != null ? target.toString() : target2 != null ? target2.toString() : " null ").append(" : ").append(ee.toString());
            throw new RuntimeException(sb.toString());
        }
    }

private static LinkFailure passSignal(LinkFailure signal) {
        return signal;
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static final class CallSiteCell {
        final LinkageError error;
        final Object value;
        static final AtomicReferenceArray cells = new AtomicReferenceArray(24);

        CallSiteCell(Object obj, LinkageError linkageError) {
            this.value = obj;
            this.error = linkageError;
        }

        static CallSiteCell keep(int i, Object obj, LinkageError linkageError) {
            cells.compareAndSet(i, null, new CallSiteCell(obj, linkageError));
            return (CallSiteCell) cells.get(i);
        }

        Object get() {
            if (this.error == null) {
                return this.value;
            }
            throw this.error;
        }

        static Object site(MethodHandle methodHandle, Object... arguments) {
            try {
                Object made = methodHandle.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle methodHandle, Object... arguments) {
            try {
                if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class) arguments[2]).invoke(methodHandle.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable th) {
                throw new BootstrapMethodError(th);
            }
        }

        static LinkageError failure(ReflectiveOperationException roe) {
            if (roe.getCause() instanceof LinkageError) {
                return (LinkageError) roe.getCause();
            }
            LinkageError cause = new IncompatibleClassChangeError(roe.getMessage());
            if (roe instanceof IllegalAccessException) {
                cause = new IllegalAccessError(roe.getMessage());
            }
            if (roe instanceof NoSuchMethodException) {
                cause = new NoSuchMethodError(roe.getMessage());
            }
            if (roe instanceof NoSuchFieldException) {
                cause = new NoSuchFieldError(roe.getMessage());
            }
            cause.initCause(roe.getCause() == null ? roe : roe.getCause());
            return cause;
        }

        static <T extends Throwable> RuntimeException pass(Throwable x) throws T {
            throw (T) x;
        }
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(CallSite.class, new Class<?>[]{
                MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    private static MethodType stringSiteType() {
        return MethodType.methodType(String.class, new Class<?>[]{
                int.class, long.class});
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteCell cell = (CallSiteCell) CallSiteCell.cells.get(1);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(1, MethodHandles.lookup().findStatic(MovementModule.class,
                        "", bootstrapType()), null);
            } catch (ReflectiveOperationException roe) {
                cell = CallSiteCell.keep(1, null, CallSiteCell.failure(roe));
            } catch (LinkageError bootstrapFailure) {
                cell = CallSiteCell.keep(1, null, bootstrapFailure);
            }
        }
        return (MethodHandle) cell.get();
    }

    private static String stringSite0(int index, long salt) {
        CallSiteCell cell = (CallSiteCell) CallSiteCell.cells.get(0);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(0, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(),
                        "", stringSiteType()), null);
            } catch (LinkageError bootstrapFailure) {
                cell = CallSiteCell.keep(0, null, bootstrapFailure);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, salt);
        } catch (Throwable th) {
            throw CallSiteCell.pass(th);
        }
    }

    private static String stringSite1(int index, long salt) {
        CallSiteCell cell = (CallSiteCell) CallSiteCell.cells.get(2);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(2, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(),
                        "", stringSiteType()), null);
            } catch (LinkageError bootstrapFailure) {
                cell = CallSiteCell.keep(2, null, bootstrapFailure);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, salt);
        } catch (Throwable th) {
            throw CallSiteCell.pass(th);
        }
    }

    private static String stringSite2(int index, long salt) {
        CallSiteCell cell = (CallSiteCell) CallSiteCell.cells.get(3);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(3, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(),
                        "", stringSiteType()), null);
            } catch (LinkageError bootstrapFailure) {
                cell = CallSiteCell.keep(3, null, bootstrapFailure);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, salt);
        } catch (Throwable th) {
            throw CallSiteCell.pass(th);
        }
    }

    private static String stringSite3(int index, long salt) {
        CallSiteCell cell = (CallSiteCell) CallSiteCell.cells.get(4);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(4, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(),
                        "", stringSiteType()), null);
            } catch (LinkageError bootstrapFailure) {
                cell = CallSiteCell.keep(4, null, bootstrapFailure);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, salt);
        } catch (Throwable th) {
            throw CallSiteCell.pass(th);
        }
    }

    private static String stringSite4(int index, long salt) {
        CallSiteCell cell = (CallSiteCell) CallSiteCell.cells.get(5);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(5, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(),
                        "", stringSiteType()), null);
            } catch (LinkageError bootstrapFailure) {
                cell = CallSiteCell.keep(5, null, bootstrapFailure);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, salt);
        } catch (Throwable th) {
            throw CallSiteCell.pass(th);
        }
    }

    private static String stringSite5(int index, long salt) {
        CallSiteCell cell = (CallSiteCell) CallSiteCell.cells.get(6);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(6, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(),
                        "", stringSiteType()), null);
            } catch (LinkageError bootstrapFailure) {
                cell = CallSiteCell.keep(6, null, bootstrapFailure);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, salt);
        } catch (Throwable th) {
            throw CallSiteCell.pass(th);
        }
    }

    private static String stringSite6(int index, long salt) {
        CallSiteCell cell = (CallSiteCell) CallSiteCell.cells.get(7);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(7, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(),
                        "", stringSiteType()), null);
            } catch (LinkageError bootstrapFailure) {
                cell = CallSiteCell.keep(7, null, bootstrapFailure);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, salt);
        } catch (Throwable th) {
            throw CallSiteCell.pass(th);
        }
    }

    private static String stringSite7(int index, long salt) {
        CallSiteCell cell = (CallSiteCell) CallSiteCell.cells.get(8);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(8, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(),
                        "", stringSiteType()), null);
            } catch (LinkageError bootstrapFailure) {
                cell = CallSiteCell.keep(8, null, bootstrapFailure);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, salt);
        } catch (Throwable th) {
            throw CallSiteCell.pass(th);
        }
    }

    private static String stringSite8(int index, long salt) {
        CallSiteCell cell = (CallSiteCell) CallSiteCell.cells.get(9);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(9, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(),
                        "", stringSiteType()), null);
            } catch (LinkageError bootstrapFailure) {
                cell = CallSiteCell.keep(9, null, bootstrapFailure);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, salt);
        } catch (Throwable th) {
            throw CallSiteCell.pass(th);
        }
    }

    private static String stringSite9(int index, long salt) {
        CallSiteCell cell = (CallSiteCell) CallSiteCell.cells.get(10);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(10, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(),
                        "", stringSiteType()), null);
            } catch (LinkageError bootstrapFailure) {
                cell = CallSiteCell.keep(10, null, bootstrapFailure);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, salt);
        } catch (Throwable th) {
            throw CallSiteCell.pass(th);
        }
    }

    private static String stringSite10(int index, long salt) {
        CallSiteCell cell = (CallSiteCell) CallSiteCell.cells.get(11);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(11, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(),
                        "", stringSiteType()), null);
            } catch (LinkageError bootstrapFailure) {
                cell = CallSiteCell.keep(11, null, bootstrapFailure);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, salt);
        } catch (Throwable th) {
            throw CallSiteCell.pass(th);
        }
    }

    private static String stringSite11(int index, long salt) {
        CallSiteCell cell = (CallSiteCell) CallSiteCell.cells.get(12);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(12, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(),
                        "", stringSiteType()), null);
            } catch (LinkageError bootstrapFailure) {
                cell = CallSiteCell.keep(12, null, bootstrapFailure);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, salt);
        } catch (Throwable th) {
            throw CallSiteCell.pass(th);
        }
    }

    private static String stringSite12(int index, long salt) {
        CallSiteCell cell = (CallSiteCell) CallSiteCell.cells.get(13);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(13, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(),
                        "", stringSiteType()), null);
            } catch (LinkageError bootstrapFailure) {
                cell = CallSiteCell.keep(13, null, bootstrapFailure);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, salt);
        } catch (Throwable th) {
            throw CallSiteCell.pass(th);
        }
    }

    private static String stringSite13(int index, long salt) {
        CallSiteCell cell = (CallSiteCell) CallSiteCell.cells.get(14);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(14, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(),
                        "", stringSiteType()), null);
            } catch (LinkageError bootstrapFailure) {
                cell = CallSiteCell.keep(14, null, bootstrapFailure);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, salt);
        } catch (Throwable th) {
            throw CallSiteCell.pass(th);
        }
    }

    private static String stringSite14(int index, long salt) {
        CallSiteCell cell = (CallSiteCell) CallSiteCell.cells.get(15);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(15, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(),
                        "", stringSiteType()), null);
            } catch (LinkageError bootstrapFailure) {
                cell = CallSiteCell.keep(15, null, bootstrapFailure);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, salt);
        } catch (Throwable th) {
            throw CallSiteCell.pass(th);
        }
    }

    private static String stringSite15(int index, long salt) {
        CallSiteCell cell = (CallSiteCell) CallSiteCell.cells.get(16);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(16, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(),
                        "", stringSiteType()), null);
            } catch (LinkageError bootstrapFailure) {
                cell = CallSiteCell.keep(16, null, bootstrapFailure);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, salt);
        } catch (Throwable th) {
            throw CallSiteCell.pass(th);
        }
    }

    private static String stringSite16(int index, long salt) {
        CallSiteCell cell = (CallSiteCell) CallSiteCell.cells.get(17);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(17, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(),
                        "", stringSiteType()), null);
            } catch (LinkageError bootstrapFailure) {
                cell = CallSiteCell.keep(17, null, bootstrapFailure);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, salt);
        } catch (Throwable th) {
            throw CallSiteCell.pass(th);
        }
    }

    private static String stringSite17(int index, long salt) {
        CallSiteCell cell = (CallSiteCell) CallSiteCell.cells.get(18);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(18, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(),
                        "", stringSiteType()), null);
            } catch (LinkageError bootstrapFailure) {
                cell = CallSiteCell.keep(18, null, bootstrapFailure);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, salt);
        } catch (Throwable th) {
            throw CallSiteCell.pass(th);
        }
    }

    private static String stringSite18(int index, long salt) {
        CallSiteCell cell = (CallSiteCell) CallSiteCell.cells.get(19);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(19, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(),
                        "", stringSiteType()), null);
            } catch (LinkageError bootstrapFailure) {
                cell = CallSiteCell.keep(19, null, bootstrapFailure);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, salt);
        } catch (Throwable th) {
            throw CallSiteCell.pass(th);
        }
    }

    private static String stringSite19(int index, long salt) {
        CallSiteCell cell = (CallSiteCell) CallSiteCell.cells.get(20);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(20, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(),
                        "", stringSiteType()), null);
            } catch (LinkageError bootstrapFailure) {
                cell = CallSiteCell.keep(20, null, bootstrapFailure);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, salt);
        } catch (Throwable th) {
            throw CallSiteCell.pass(th);
        }
    }

    private static String stringSite20(int index, long salt) {
        CallSiteCell cell = (CallSiteCell) CallSiteCell.cells.get(21);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(21, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(),
                        "", stringSiteType()), null);
            } catch (LinkageError bootstrapFailure) {
                cell = CallSiteCell.keep(21, null, bootstrapFailure);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, salt);
        } catch (Throwable th) {
            throw CallSiteCell.pass(th);
        }
    }

    private static String stringSite21(int index, long salt) {
        CallSiteCell cell = (CallSiteCell) CallSiteCell.cells.get(22);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(22, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(),
                        "", stringSiteType()), null);
            } catch (LinkageError bootstrapFailure) {
                cell = CallSiteCell.keep(22, null, bootstrapFailure);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, salt);
        } catch (Throwable th) {
            throw CallSiteCell.pass(th);
        }
    }

    private static MethodHandle invokeHandle() {
        CallSiteCell cell = (CallSiteCell) CallSiteCell.cells.get(23);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(23, MethodHandles.lookup().findStatic(MovementModule.class,
                        "", invokeType()), null);
            } catch (ReflectiveOperationException roe) {
                cell = CallSiteCell.keep(23, null, CallSiteCell.failure(roe));
            } catch (LinkageError bootstrapFailure) {
                cell = CallSiteCell.keep(23, null, bootstrapFailure);
            }
        }
        return (MethodHandle) cell.get();
    }

    private static MethodType invokeType() {
        return MethodType.methodType(Object.class, new Class<?>[]{
                MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class});
    }

}
