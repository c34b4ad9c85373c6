package app.linkage;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodHandles.Lookup;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class SteeringAssist extends Module {
    private final BoundedSlider proximityThreshold;
    private final BoundedSlider stepSize;
    private final BoundedSlider sideDistance;
    private final BoundedSlider frontDistance;
    private AutoSteer tracker;
    private boolean adjusting;
    private static final Object[] cachedMembers = new Object[5];
    private static final String[] cachedNames = new String[5];

    public SteeringAssist() {
        super(Strings.get(4507), -256, Category.WARNING);
        this.proximityThreshold = BoundedSlider.createWithStep(this, decodeText0(4508, 347411919646744L), decodeText1(4509, 347411919646744L), "", 0.1D, 3.3D, 6.0D, 1.0D);
        this.stepSize = BoundedSlider.create(this, decodeText2(4510, 347411919646744L), decodeText3(4511, 347411919646744L), "", 0.1D, 0.5D, 1.0D);
        this.sideDistance = BoundedSlider.create(this, decodeText4(4512, 347411919646744L), decodeText5(4513, 347411919646744L), "", 1.0D, 120.0D, 360.0D);
        this.frontDistance = BoundedSlider.create(this, decodeText6(4514, 347411919646744L), decodeText7(4515, 347411919646744L), "", 1.0D, 90.0D, 360.0D);
        this.addSettings(this.proximityThreshold, this.stepSize, this.sideDistance, this.frontDistance);
        this.setInterval(10L, true);
    }

    static {
        initTables();
    }

    private static void initTables() {
        cachedMembers[0] = "";
        cachedMembers[1] = Integer.TYPE;
        cachedNames[1] = "java/lang/Integer";
        cachedMembers[2] = "";
        cachedMembers[3] = "";
        cachedMembers[4] = "";
    }

    @Override
    public void onStart() {
        this.tracker = AppController2.instance.getModules().getModule(AutoSteer.class);
    }

    private static MethodHandle resolveMethodHandle(Lookup lookup, MutableCallSite site, String descriptor, MethodType type, long linkData) {
        char c = descriptor.charAt(0);
        Method method = null;
        Field field = null;
        MethodHandle handle;
        try {
            Class<?> cls;
            String str;
            // The first descriptor character selects the kind of member access
            if (c == 'þ' || c == 'm' || c == 'Þ' || c == 'b') {
                field = resolveField(linkData);
                cls = field.getDeclaringClass();
                str = field.getName();
                Class<?> fieldType = field.getType();
                if (c == 'þ') {
                    handle = lookup.findGetter(cls, str, fieldType);
                } else if (c == 'm') {
                    handle = lookup.findSetter(cls, str, fieldType);
                } else if (c == 'Þ') {
                    handle = lookup.findStaticGetter(cls, str, fieldType);
                } else {
                    handle = lookup.findStaticSetter(cls, str, fieldType);
                }
            } else {
                method = resolveMethod(linkData);
                cls = method.getDeclaringClass();
                str = method.getName();
                MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (c == 'd') {
                    handle = lookup.findVirtual(cls, str, methodType);
                } else if (c == 'T') {
                    handle = lookup.findStatic(cls, str, methodType);
                } else {
                    handle = lookup.findSpecial(cls, str, methodType, cls);
                }
            }
            return MethodHandles.dropArguments(handle, type.parameterCount() - 1, long.class);
        } catch (Exception e) {
            StringBuilder builder = new StringBuilder();
            builder.append(e.getClass().getName()).append(" : ").append(field != null ? field.toString() : (method != null ? method.toString() : " null ")).append(" : ").append(e.toString());
            throw new RuntimeException(builder.toString());
        }
    }

    private static CallSite bootstrap(Lookup lookup, String name, MethodType type) {
        MutableCallSite site = new MutableCallSite(type);

        try {
            site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(invokeBootstrapHandle().asCollector(Object[].class, type.parameterCount()), 0, lookup, site, name, type), type));
            return site;
        } catch (Exception e) {
            throw new RuntimeException("" + " : " + name + " : " + type.toString(), e);
        }
    }

    private static Object invokeBootstrap(Lookup lookup, MutableCallSite site, String descriptor, MethodType type, Object[] args) {
        try {
            MethodHandle handle = resolveMethodHandle(lookup, site, descriptor, type, (Long) args[args.length - 1]);
            site.setTarget(MethodHandles.explicitCastArguments(handle, type));
            return handle.asSpreader(Object[].class, args.length).invoke(args);
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    private static Field findDeclaredField(Class<?> owner, String name, Class<?> type) {
        Field[] fields = owner.getDeclaredFields();

        for(int i = 0; i < fields.length; ++i) {
            if (fields[i].getName().equals(name) && fields[i].getType() == type) {
                return fields[i];
            }
        }

        return null;
    }

    private static Method findDeclaredMethod(Class<?> owner, String name, Class<?> returnType, int paramCount, Class<?>[] paramTypes) {
        Method[] methods = owner.getDeclaredMethods();

        for(int i = 0; i < methods.length; ++i) {
            if (methods[i].getName().equals(name) && methods[i].getReturnType() == returnType) {
                Class<?>[] parameterTypes = methods[i].getParameterTypes();
                if (parameterTypes.length == paramCount) {
                    int matched;
                    for(matched = 0; matched < paramCount && parameterTypes[matched] == paramTypes[matched]; ++matched) {
                    }

                    if (matched == paramCount) {
                        return methods[i];
                    }
                }
            }
        }

        return null;
    }

    @Override
    public void steerTowardTarget() {
        if (!PlayerState.getWorld().isNull()) {
            return;
        }
        VersionedPrefs player = PlayerState.getSettings();
        FlagAccessor2 input = PlayerState.getBlockState().getInput();
        boolean pressed = ChatColor.isPressed(input);
        FlagAccessor2.setFlag(input.getState(), pressed);
        double range = this.proximityThreshold.getValue();
        double step = this.stepSize.getValue() / 5.0 * 0.1;
        boolean tracking = this.tracker.isTracking() && this.tracker.getTarget() != null;
        LayoutNode target = new LayoutNode(this.tracker.getTarget());
        if (target.isEmpty()) {
            return;
        }
        boolean targetInView = GeometryUtil.isWithin(player, target, this.sideDistance.getValue().doubleValue() / 2.0D);
        boolean playerInTargetView = GeometryUtil.isWithin(target, player, this.frontDistance.getValue().doubleValue() / 2.0D);
        if (tracking && targetInView && playerInTargetView && player.distanceTo(target) < range && !player.isSneaking() && !player.isInWater() && !player.isInLava() && player.isOnGround() && !player.isRiding()) {
            double targetX = target.getX();
            double targetZ = target.getZ();
            if (player.getX() - targetX > 0.5D) {
                player.setMotionX(player.getMotionX() + step);
            }

            if (player.getX() - targetX < 0.5D) {
                player.setMotionX(player.getMotionX() - step);
            }

            if (player.getZ() - targetZ > 0.5D) {
                player.setMotionZ(player.getMotionZ() + step);
            }

            if (player.getZ() - targetZ < 0.5D) {
                player.setMotionZ(player.getMotionZ() - step);
            }

            this.adjusting = true;
        }
    }

    @Override
    public void onRelease(UpdateEvent2 event) {
        VersionedPrefs player = PlayerState.getSettings();
        if (this.adjusting) {
            player.setEnabled(false);
            this.adjusting = false;
        }

    }

    // Decodes the cached descriptor string of the table slot named by the token and returns that slot
    private static int decodeIndex(long token) {
        int index = (int) (token >>> 46);
        if (cachedNames[index] != null) {
            return index;
        } else {
            Object entry = cachedMembers[index];
            if (!(entry instanceof String)) {
                return index;
            } else {
                int pos = 0;
                int shift;
                switch((int) (token >>> 42 & 63L)) {
                case 0:
                    shift = 52;
                    break;
                case 1:
                    shift = 4;
                    break;
                case 2:
                    shift = 16;
                    break;
                case 3:
                    shift = 47;
                    break;
                case 4:
                    shift = 48;
                    break;
                case 5:
                    shift = 28;
                    break;
                case 6:
                    shift = 14;
                    break;
                case 7:
                    shift = 15;
                    break;
                case 8:
                    shift = 59;
                    break;
                case 9:
                    shift = 24;
                    break;
                case 10:
                    shift = 60;
                    break;
                case 11:
                    shift = 31;
                    break;
                case 12:
                    shift = 42;
                    break;
                case 13:
                    shift = 18;
                    break;
                case 14:
                    shift = 5;
                    break;
                case 15:
                    shift = 20;
                    break;
                case 16:
                    shift = 51;
                    break;
                case 17:
                    shift = 37;
                    break;
                case 18:
                    shift = 26;
                    break;
                case 19:
                    shift = 36;
                    break;
                case 20:
                    shift = 57;
                    break;
                case 21:
                    shift = 0;
                    break;
                case 22:
                    shift = 53;
                    break;
                case 23:
                    shift = 50;
                    break;
                case 24:
                    shift = 61;
                    break;
                case 25:
                    shift = 45;
                    break;
                case 26:
                    shift = 1;
                    break;
                case 27:
                    shift = 43;
                    break;
                case 28:
                    shift = 58;
                    break;
                case 29:
                    shift = 34;
                    break;
                case 30:
                    shift = 46;
                    break;
                case 31:
                    shift = 63;
                    break;
                case 32:
                    shift = 12;
                    break;
                case 33:
                    shift = 9;
                    break;
                case 34:
                    shift = 41;
                    break;
                case 35:
                    shift = 32;
                    break;
                case 36:
                    shift = 3;
                    break;
                case 37:
                    shift = 56;
                    break;
                case 38:
                    shift = 8;
                    break;
                case 39:
                    shift = 10;
                    break;
                case 40:
                    shift = 30;
                    break;
                case 41:
                    shift = 23;
                    break;
                case 42:
                    shift = 44;
                    break;
                case 43:
                    shift = 22;
                    break;
                case 44:
                    shift = 29;
                    break;
                case 45:
                    shift = 62;
                    break;
                case 46:
                    shift = 2;
                    break;
                case 47:
                    shift = 21;
                    break;
                case 48:
                    shift = 49;
                    break;
                case 49:
                    shift = 38;
                    break;
                case 50:
                    shift = 25;
                    break;
                case 51:
                    shift = 40;
                    break;
                case 52:
                    shift = 17;
                    break;
                case 53:
                    shift = 6;
                    break;
                case 54:
                    shift = 19;
                    break;
                case 55:
                    shift = 35;
                    break;
                case 56:
                    shift = 39;
                    break;
                case 57:
                    shift = 54;
                    break;
                case 58:
                    shift = 11;
                    break;
                case 59:
                    shift = 33;
                    break;
                case 60:
                    shift = 55;
                    break;
                case 61:
                    shift = 7;
                    break;
                case 62:
                    shift = 13;
                    break;
                default:
                    shift = 27;
                }

                int offset = shift;
                int[] keys = new int[6];

                int i;
                for(i = 0; i < 6; ++i) {
                    int value = (int) (token >>> 7 * (5 - i) & 127L);
                    value -= offset;
                    if (value < 0) {
                        value += 128;
                    }

                    keys[i] = value;
                }

                char[] chars = ((String) entry).toCharArray();

                for(i = 0; i < chars.length; ++i) {
                    int key = keys[i % keys.length];
                    if (key == 0) {
                        break;
                    }

                    chars[i] ^= (char)key;
                }

                cachedNames[index] = new String(chars);
                return index;
            }
        }
    }

    private static Method resolveMethod(long token) {
        int index = decodeIndex(token);
        Object entry = cachedMembers[index];
        if (!(entry instanceof String)) {
            return (Method)entry;
        } else {
            String descriptor = cachedNames[index];
            int start = descriptor.indexOf('\b');
            String part = descriptor.substring(0, start);
            long classToken = Long.parseLong(part, 36);
            Class<?> owner = resolveClass(classToken);
            ++start;
            int nameEnd = descriptor.indexOf('\b', start);
            String name = descriptor.substring(start, nameEnd);
            int typeCount = -1;
            int pos = nameEnd;

            do {
                ++typeCount;
                ++pos;
            } while((pos = descriptor.indexOf('\b', pos)) > -1);

            int paramCount = typeCount - 1;
            Class<?>[] paramTypes = new Class[paramCount];
            Class<?> returnType = null;
            int typeStart = nameEnd + 1;

            for(int i = 0; i < typeCount; ++i) {
                int typeEnd = descriptor.indexOf('\b', typeStart);
                part = descriptor.substring(typeStart, typeEnd);
                classToken = Long.parseLong(part, 36);
                returnType = resolveClass(classToken);
                if (i < paramCount) {
                    paramTypes[i] = returnType;
                }

                typeStart = typeEnd + 1;
            }

            Class<?> current = owner;

            while(true) {
                Method found;
                if ((found = findDeclaredMethod(current, name, returnType, paramCount, paramTypes)) != null) {
                    cachedMembers[index] = found;
                    return found;
                }

                if (current.getName().equals("java.lang.Object")) {
                    break;
                }

                if ((current = current.getSuperclass()) == null) {
                    resolveClass(248768855826650L);
                    break;
                }
            }

            current = owner;

            while(true) {
                Class<?>[] interfaces;
                if ((interfaces = current.getInterfaces()) != null) {
                    for(int i = 0; i < interfaces.length; ++i) {
                        Method found;
                        if ((found = findInheritedMethod(interfaces[i], name, returnType, paramCount, paramTypes)) != null) {
                            cachedMembers[index] = found;
                            return found;
                        }
                    }
                }

                if (current.getName().equals("java.lang.Object")) {
                    break;
                }

                if ((current = current.getSuperclass()) == null) {
                    current = resolveClass(248768855826650L);
                }
            }

            StringBuffer message = new StringBuffer();
            message.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(name).append('(');
            int i = 0;
            while (i < paramCount) {
                message.append(paramTypes[i].getName());
                if (++i < paramCount) {
                    message.append(", ");
                }
            }
            message.append(')');
            throw new RuntimeException(message.toString());
        }
    }

    private static Class<?> resolveClass(long token) {
        Object placeholder = null;
        int index = decodeIndex(token);
        Object entry = cachedMembers[index];

        Class<?> resolved;
        try {
            if (entry instanceof String) {
                resolved = Class.forName(cachedNames[index]);
                cachedMembers[index] = resolved;
                return resolved;
            }
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }

        resolved = (Class<?>) entry;
        return resolved;
    }

    private static Method findInheritedMethod(Class<?> mixin, String name, Class<?> returnType, int paramCount, Class<?>[] paramTypes) {
        Method found;
        if ((found = findDeclaredMethod(mixin, name, returnType, paramCount, paramTypes)) != null) {
            return found;
        } else {
            Class<?>[] interfaces;
            if ((interfaces = mixin.getInterfaces()) != null) {

                for(int i = 0; i < interfaces.length; ++i) {
                    if ((found = findInheritedMethod(interfaces[i], name, returnType, paramCount, paramTypes)) != null) {
                        return found;
                    }
                }
            }

            return null;
        }
    }

    private static Field findInheritedField(Class<?> mixin, String name, Class<?> type) {
        Field found;
        if ((found = findDeclaredField(mixin, name, type)) != null) {
            return found;
        } else {
            Class<?>[] interfaces;
            if ((interfaces = mixin.getInterfaces()) != null) {

                for(int i = 0; i < interfaces.length; ++i) {
                    if ((found = findInheritedField(interfaces[i], name, type)) != null) {
                        return found;
                    }
                }
            }

            return null;
        }
    }

    private static Field resolveField(long token) {
        int index = decodeIndex(token);
        Object entry = cachedMembers[index];
        if (!(entry instanceof String)) {
            return (Field)entry;
        } else {
            String descriptor = cachedNames[index];
            int start = descriptor.indexOf('\b');
            String part = descriptor.substring(0, start);
            long classToken;
            Class<?> owner = resolveClass(classToken = Long.parseLong(part, 36));
            ++start;
            int nameEnd = descriptor.indexOf('\b', start);
            String name = descriptor.substring(start, nameEnd);
            ++nameEnd;
            part = descriptor.substring(nameEnd);
            classToken = Long.parseLong(part, 36);
            Class<?> fieldType = resolveClass(classToken);
            Class<?> current = owner;

            do {
                Field found;
                if ((found = findDeclaredField(current, name, fieldType)) != null) {
                    cachedMembers[index] = found;
                    return found;
                }

                Class<?>[] interfaces;
                if ((interfaces = current.getInterfaces()) != null) {

                    for(int i = 0; i < interfaces.length; ++i) {
                        if ((found = findInheritedField(interfaces[i], name, fieldType)) != null) {
                            cachedMembers[index] = found;
                            return found;
                        }
                    }
                }

                if (current.getName().equals("java.lang.Object")) {
                    StringBuffer message = new StringBuffer();
                    message.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(fieldType.getName()).append(' ').append(name);
                    throw new RuntimeException(message.toString());
                }

                if ((current = current.getSuperclass()) == null) {
                    current = resolveClass(248768855826650L);
                }
            } while(true);
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable err) throws T {
        throw (T) err;
    }

    private static String decodeText0(int id, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(0, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteCache linked = CallSiteCache.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(SteeringAssist.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteCache.keep(1, null, CallSiteCache.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class[]{Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType decodeType() {
        Class<?>[] parameters = new Class[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, parameters);
    }

    private static String decodeText1(int id, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(2, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static String decodeText2(int id, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(3, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static String decodeText3(int id, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(4, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static String decodeText4(int id, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(5, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static String decodeText5(int id, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(6);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(6, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static String decodeText6(int id, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(7);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(7, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static String decodeText7(int id, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(8);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(8, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static MethodHandle invokeBootstrapHandle() {
        CallSiteCache linked = CallSiteCache.cells.get(9);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(9, MethodHandles.lookup().findStatic(SteeringAssist.class, "", invokeBootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteCache.keep(9, null, CallSiteCache.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(9, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType invokeBootstrapType() {
        Class<?>[] parameters = new Class[]{Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static final class CallSiteCache {
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(10);
        final Object value;
        final LinkageError error;

        CallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteCache keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallSiteCache(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                } else {
                    if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
                        throw new WrongMethodTypeException();
                    }

                    return made;
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == Lookup.class) {
                    Object made = bootstrap.invokeWithArguments(arguments);
                    return MethodHandles.identity((Class<?>)arguments[2]).invoke(made);
                } else {
                    throw new BootstrapMethodError();
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError)thrown.getCause();
            } else {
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

                Throwable cause = thrown.getCause() == null ? thrown : thrown.getCause();
                error.initCause(cause);
                return error;
            }
        }

        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T)t;
        }
    }
}
