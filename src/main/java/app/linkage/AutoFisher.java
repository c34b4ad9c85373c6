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
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class AutoFisher extends Module {
    private final SettingsModule idleMode = new SettingsModule(idleModeName(377, 293269734466446L));
    private final SettingsModule reelMode = new SettingsModule(reelModeName(378, 293269734466446L));
    private final ChoiceGroup mode;
    private final BoundedSlider yawTolerance;
    private final BoundedSlider reachRange;
    private final BoundedSlider maxYawStep;
    private final BoundedSlider maxPitchStep;
    private final BooleanOption autoRecast;
    private final BooleanOption checkHeight;
    private final Stopwatch2 reelTimer;
    private final ClassFilterColor targetFilter;
    private boolean wasActive;
    private boolean aimed;
    private boolean hooked;
    private LayoutNode target;
    private int slot;
    private boolean pendingSwap;
    private float savedYaw;
    private float savedPitch;

    public AutoFisher() {
        super(Strings.get(375), -16711936, Category.SECONDARY, Strings.get(376));
        this.mode = ChoiceGroup.create(this, modeName(379, 293269734466446L), modeDescription(380, 293269734466446L), this.idleMode, new SettingsModule[]{this.idleMode, this.reelMode});
        this.yawTolerance = BoundedSlider.createWithStep(this, yawToleranceName(381, 293269734466446L), yawToleranceDescription(382, 293269734466446L), "", 30.0, 180.0, 360.0, 5.0);
        this.reachRange = BoundedSlider.createWithStepAndSuffix(this, reachRangeName(383, 293269734466446L), reachRangeDescription(384, 293269734466446L), reachRangeDetail(385, 293269734466446L), 0.0, 6.0, 10.0, 0.1, reachRangeSuffix(386, 293269734466446L));
        this.maxYawStep = BoundedSlider.createWithStep(this, maxYawStepName(387, 293269734466446L), maxYawStepDescription(388, 293269734466446L), "", 0.1, 5.0, 15.0, 0.5);
        this.maxPitchStep = BoundedSlider.createWithStep(this, maxPitchStepName(389, 293269734466446L), maxPitchStepDescription(390, 293269734466446L), "", 0.1, 5.0, 15.0, 0.5);
        this.autoRecast = BooleanOption.create(this, autoRecastName(391, 293269734466446L), false, autoRecastDescription(392, 293269734466446L));
        this.checkHeight = BooleanOption.create(this, checkHeightName(393, 293269734466446L), false, checkHeightDescription(394, 293269734466446L));
        this.reelTimer = new Stopwatch2();
        this.targetFilter = new ClassFilterColor(Collections.singleton(LinkedStrings.FISHING_ROD_CLASS), Color.WHITE);
        this.addSettings(this.mode, this.maxYawStep, this.maxPitchStep, this.yawTolerance, this.reachRange, this.checkHeight, this.autoRecast);
    }

    private List<ColorRule> getHandlers() {
        List<ColorRule> handlers = new ArrayList<ColorRule>();
        handlers.add(this.targetFilter);
        return handlers;
    }

    private LayoutNode findBestHook() {
        float bestDist = 999.0f;
        int bestId = 0;
        final ShapeHandle stats = PlayerState.getStats();
        final VersionedPrefs settings = PlayerState.getSettings();
        for (final Object e : stats.getEntities()) {
            final LayoutNode entity = new LayoutNode(e);
            if (!entity.equals(settings)) {
                if (!entity.matches(LinkedStrings.FISH_ENTITY)) {
                    continue;
                }
                final float d = settings.getDistanceToward(entity);
                if (d >= bestDist) {
                    continue;
                }
                bestId = entity.getEntityId();
                bestDist = d;
            }
        }
        if (bestId == 0) {
            return new LayoutNode(null);
        }
        return new LayoutNode(stats.getEntityById(bestId));
    }

    @Override
    public void onUpdate(final RenderEvent event) {
        final VersionedPrefs player = PlayerState.getSettings();
        if (player.isDead()) {
            return;
        }
        if (this.reelTimer.hasElapsed(1000L) && this.target != null) {
            this.target = null;
        }
        if (this.pendingSwap) {
            this.switchSlot(player.getChild(), player, this.slot);
            this.pendingSwap = false;
            this.target = null;
        }
        Vec3 dest = null;
        final ShapeHandle stats = PlayerState.getStats();
        if (this.mode.getSelected().equals(this.reelMode)) {
            if (this.target != null) {
                if (!this.hasRodInHotbar()) {
                    this.target = null;
                    return;
                }
                dest = this.predictHit(this.target);
            }
        }
        else {
            for (final Object e : stats.getEntities()) {
                final LayoutNode entity = new LayoutNode(e);
                if (entity.matches(LinkedStrings.FISHING_HOOK)) {
                    final LayoutNode wrapped = new LayoutNode(entity.getHandle());
                    final LayoutNode hook = new LayoutNode(entity.getHandle());
                    if (this.findHandler(wrapped) == null) {
                        continue;
                    }
                    dest = this.predictHit(hook);
                }
            }
        }
        if (dest != null && dest.isValid()) {
            float yawDelta = this.computeYawTo(dest.getX(), dest.getZ());
            if (yawDelta > this.maxYawStep.getValue().floatValue()) {
                yawDelta = this.maxYawStep.getValue().floatValue();
            }
            else if (yawDelta < -this.maxYawStep.getValue().floatValue()) {
                yawDelta = -this.maxYawStep.getValue().floatValue();
            }
            final float targetYaw = this.savedYaw + yawDelta;
            float pitchDelta = -(this.savedPitch - LaunchSolverHolder.launchAngle(dest.toIntVector(), 1.5));
            if (pitchDelta > this.maxPitchStep.getValue().floatValue()) {
                pitchDelta = this.maxPitchStep.getValue().floatValue();
            }
            else if (pitchDelta < -this.maxPitchStep.getValue().floatValue()) {
                pitchDelta = -this.maxPitchStep.getValue().floatValue();
            }
            final float targetPitch = this.savedPitch + pitchDelta;
            this.savedYaw = targetYaw;
            player.setYaw(targetYaw);
            if (!Float.isNaN(targetPitch)) {
                this.savedPitch = targetPitch;
                player.setPitch(targetPitch);
            }
            if (!this.aimed) {
                this.aimed = Math.abs(this.computeYawTo(dest.getX(), dest.getZ())) < 0.5 && Math.abs(pitchDelta) < 0.5;
                return;
            }
            if (!this.hooked) {
                return;
            }
        }
        else {
            this.savedYaw = player.getYaw();
            this.savedPitch = player.getPitch();
        }
        if (this.mode.getSelected().equals(this.idleMode)) {
            this.setEnabled(false);
        }
    }

    // Steps the hook along its motion until the ray hits something or it falls below y = -128.
    private Vec3 predictHit(final LayoutNode hook) {
        if (!hook.matches(LinkedStrings.FISHING_HOOK)) {
            return null;
        }
        final ShapeHandle stats = PlayerState.getStats();
        double hx = hook.getX();
        double hy = hook.getY();
        double hz = hook.getZ();
        double hmx = hook.getMotionX();
        double hmy = hook.getMotionY();
        double hmz = hook.getMotionZ();
        while (true) {
            final Vec3 start = Vec3.of(hx, hy, hz);
            final Vec3 end = Vec3.of(hx + hmx, hy + hmy, hz + hmz);
            final RangeHandle hit = stats.raycast(start, end, false, hook.matches(LinkedStrings.HOOK_FILTER), false);
            hx += hmx;
            hy += hmy;
            hz += hmz;
            if (hit.isHit()) {
                final double hitX = hit.getRangeCell().getX();
                final double hitY = hit.getRangeCell().getY();
                final double hitZ = hit.getRangeCell().getZ();
                final VersionedPrefs player = PlayerState.getSettings();
                while (true) {
                    if (Math.abs(this.computeYawTo(hitX, hitZ)) > this.yawTolerance.getValue().doubleValue() / 2.0) {
                        break;
                    }
                    if (player.distanceTo(hitX, hitY, hitZ) <= this.reachRange.getValue().doubleValue()) {
                        break;
                    }
                    if (!this.checkHeight.getAngle() || hitY - player.getY() < 7.0) {
                        return Vec3.of(hitX, hitY, hitZ);
                    }
                    break;
                }
                return null;
            }
            if (hy < -128.0) {
                return null;
            }
            hmx *= hook.isInLiquid() ? 0.8 : 0.99;
            final double scaledY = hmy * (hook.isInLiquid() ? 0.8 : 0.99);
            hmz *= hook.isInLiquid() ? 0.8 : 0.99;
            hmy = scaledY - 0.05;
        }
    }

    @Override
    public void onTick() {
        final VersionedPrefs player = PlayerState.getSettings();
        if (player.isDead()) {
            return;
        }
        this.savedYaw = player.getYaw();
        this.savedPitch = player.getPitch();
        if (this.wasActive && this.mode.getSelected().equals(this.idleMode)) {
            this.setEnabled(false);
            return;
        }
        if (!this.hasRodInHotbar() && !this.mode.getSelected().equals(this.reelMode)) {
            this.setEnabled(false);
            return;
        }
        this.wasActive = true;
    }

    @Override
    public void onPlayerTick(EntityInteractEvent event) {
        if (!this.aimed || this.hooked) {
            return;
        }
        this.hooked = true;
    }

    @Override
    public void onEntityEvent(EntityUpdateEvent event) {
        if (!this.mode.getSelected().equals(this.reelMode)) {
            return;
        }
        final LayoutNode entity = new LayoutNode(event.getEntity().getHandle());
        final VersionedPrefs player = PlayerState.getSettings();
        if (entity.matches(LinkedStrings.FISHING_HOOK)) {
            final LayoutNode wrapped = new LayoutNode(entity.getHandle());
            final LayoutNode hook = new LayoutNode(entity.getHandle());
            if (this.findHandler(wrapped) == null) {
                return;
            }
            final LayoutNode bestHook = this.findBestHook();
            if (bestHook.isEmpty()) {
                return;
            }
            final float ownDist = player.getDistanceToward(hook);
            if (bestHook.distanceTo(hook) < ownDist) {
                if (Float.isNaN(LaunchSolverHolder.launchAngle(new Vector3(hook.getX(), hook.getY(), entity.getZ()), 1.5))) {
                    return;
                }
                this.target = hook;
                this.reelTimer.reset();
            }
        }
    }

    @Override
    public void onPacket(PlayerEvent event) {
        final VersionedPrefs player = PlayerState.getSettings();
        if (!this.hooked) {
            return;
        }
        for (int i = 36; i < 45; ++i) {
            if (!player.getSlots().getSlot(i).isPresent()) {
                continue;
            }
            if (!player.getSlots().getSlot(i).getItem().getItemType().matches(LinkedStrings.FISHING_ROD_ITEM)) {
                continue;
            }
            final BufferView inv = player.getChild();
            this.slot = inv.getLimit();
            if (inv.getLimit() != i - 36) {
                this.switchSlot(inv, player, i - 36);
            }
            if (PlayerState.getAttributes().canUseItem(player, player.getInteractionContext(), player.getSlots().getSlot(i).getItem())) {
                if (this.mode.getSelected().equals(this.idleMode)) {
                    if (this.autoRecast.getAngle()) {
                        this.switchSlot(inv, player, this.slot);
                    }
                    this.setEnabled(false);
                }
                else {
                    this.pendingSwap = true;
                }
                this.target = null;
                this.aimed = false;
                this.hooked = false;
                break;
            }
        }
    }

    @Override
    public void reset() {
        this.wasActive = false;
    }

    private boolean hasRodInHotbar() {
        final VersionedPrefs player = PlayerState.getSettings();
        for (int i = 36; i < 45; ++i) {
            if (player.getSlots().getSlot(i).isPresent()) {
                if (player.getSlots().getSlot(i).getItem().getItemType().matches(LinkedStrings.FISHING_ROD_ITEM)) {
                    return true;
                }
            }
        }
        return false;
    }

    private ColorRule findHandler(final LayoutNode hook) {
        if (hook.isInvalid()) {
            return null;
        }
        for (final ColorRule handler : this.getHandlers()) {
            if (handler.accepts(hook)) {
                return handler;
            }
        }
        return null;
    }

    private float computeYawTo(final double x, final double z) {
        final VersionedPrefs player = PlayerState.getSettings();
        final double dx = x - player.getX();
        final double dz = z - player.getZ();
        final float target = -(player.getYaw() - (float) (dz < 0.0 && dx < 0.0 ? (90.0 + Math.toDegrees(Math.atan(dz / dx))) : ((dz >= 0.0 || dx <= 0.0) ? Math.toDegrees(-Math.atan(dx / dz)) : (-90.0 + Math.toDegrees(Math.atan(dz / dx))))));
        return MathUtil.wrapAngle(target);
    }

    private void switchSlot(final BufferView inv, final VersionedPrefs player, final int slot) {
        inv.setLimit(slot);
        if (this.autoRecast.getAngle()) {
            player.getNode().selectSlot(SlotHandle2.of(slot));
            PlayerState.getAttributes().flush();
        }
    }

    // Links each call site through a handle that resolves its target on first use.
    private static CallSite bootstrap(final MethodHandles.Lookup caller, final String name, final MethodType type) {
        final MutableCallSite site = new MutableCallSite(type);
        try {
            site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(invokeHandle().asCollector(Object[].class, type.parameterCount()), 0, caller, site, name, type), type));
            return site;
        }
        catch (Exception e) {
            throw new RuntimeException(new StringBuilder().append("").append(" : ").append(name).append(" : ").append(type.toString()).toString(), e);
        }
    }

    // Decodes the constant whose index sits in the top bits of the key; returns that index.
    private static int decodeIndex(final long seed) {
        final int callSiteId = (int)(seed >>> 46);
        if (AutoFisher.stringCache[callSiteId] != null) {
            return callSiteId;
        }
        final Object cached = AutoFisher.constantCache[callSiteId];
        if (!(cached instanceof String)) {
            return callSiteId;
        }
        final int init;
        switch ((int)(seed >>> 42 & 0x3FL)) {
            case 0: {
                init = 20;
                break;
            }
            case 1: {
                init = 62;
                break;
            }
            case 2: {
                init = 11;
                break;
            }
            case 3: {
                init = 22;
                break;
            }
            case 4: {
                init = 4;
                break;
            }
            case 5: {
                init = 36;
                break;
            }
            case 6: {
                init = 56;
                break;
            }
            case 7: {
                init = 10;
                break;
            }
            case 8: {
                init = 16;
                break;
            }
            case 9: {
                init = 12;
                break;
            }
            case 10: {
                init = 3;
                break;
            }
            case 11: {
                init = 55;
                break;
            }
            case 12: {
                init = 32;
                break;
            }
            case 13: {
                init = 57;
                break;
            }
            case 14: {
                init = 19;
                break;
            }
            case 15: {
                init = 50;
                break;
            }
            case 16: {
                init = 61;
                break;
            }
            case 17: {
                init = 35;
                break;
            }
            case 18: {
                init = 54;
                break;
            }
            case 19: {
                init = 7;
                break;
            }
            case 20: {
                init = 9;
                break;
            }
            case 21: {
                init = 28;
                break;
            }
            case 22: {
                init = 37;
                break;
            }
            case 23: {
                init = 24;
                break;
            }
            case 24: {
                init = 52;
                break;
            }
            case 25: {
                init = 15;
                break;
            }
            case 26: {
                init = 31;
                break;
            }
            case 27: {
                init = 14;
                break;
            }
            case 28: {
                init = 48;
                break;
            }
            case 29: {
                init = 0;
                break;
            }
            case 30: {
                init = 26;
                break;
            }
            case 31: {
                init = 59;
                break;
            }
            case 32: {
                init = 18;
                break;
            }
            case 33: {
                init = 23;
                break;
            }
            case 34: {
                init = 8;
                break;
            }
            case 35: {
                init = 58;
                break;
            }
            case 36: {
                init = 53;
                break;
            }
            case 37: {
                init = 47;
                break;
            }
            case 38: {
                init = 43;
                break;
            }
            case 39: {
                init = 46;
                break;
            }
            case 40: {
                init = 34;
                break;
            }
            case 41: {
                init = 63;
                break;
            }
            case 42: {
                init = 6;
                break;
            }
            case 43: {
                init = 25;
                break;
            }
            case 44: {
                init = 41;
                break;
            }
            case 45: {
                init = 39;
                break;
            }
            case 46: {
                init = 21;
                break;
            }
            case 47: {
                init = 13;
                break;
            }
            case 48: {
                init = 27;
                break;
            }
            case 49: {
                init = 42;
                break;
            }
            case 50: {
                init = 5;
                break;
            }
            case 51: {
                init = 33;
                break;
            }
            case 52: {
                init = 45;
                break;
            }
            case 53: {
                init = 29;
                break;
            }
            case 54: {
                init = 40;
                break;
            }
            case 55: {
                init = 1;
                break;
            }
            case 56: {
                init = 2;
                break;
            }
            case 57: {
                init = 30;
                break;
            }
            case 58: {
                init = 51;
                break;
            }
            case 59: {
                init = 49;
                break;
            }
            case 60: {
                init = 17;
                break;
            }
            case 61: {
                init = 38;
                break;
            }
            case 62: {
                init = 44;
                break;
            }
            default: {
                init = 60;
                break;
            }
        }
        final int init2 = init;
        final int[] bootstrap = new int[6];
        for (int i = 0; i < bootstrap.length; ++i) {
            int t = (int)(seed >>> 7 * (bootstrap.length - 1 - i) & 0x7FL) - init2;
            if (t < 0) {
                t += 128;
            }
            bootstrap[i] = t;
        }
        final char[] encodedChars = ((String)cached).toCharArray();
        for (int j = 0; j < encodedChars.length; ++j) {
            final int shift = bootstrap[j % bootstrap.length];
            if (shift == 0) {
                break;
            }
            encodedChars[j] ^= (char)shift;
        }
        AutoFisher.stringCache[callSiteId] = new String(encodedChars);
        return callSiteId;
    }

    private static Method findMethod(final long seed) {
        final int callSiteId = decodeIndex(seed);
        final Object cached = AutoFisher.constantCache[callSiteId];
        if (cached instanceof String) {
            final String encoded = AutoFisher.stringCache[callSiteId];
            int idx = 0;
            final int p1 = encoded.indexOf(8, idx);
            final Class owner = findClass(Long.parseLong(encoded.substring(idx, p1), 36));
            idx = p1 + 1;
            final int p2 = encoded.indexOf(8, idx);
            final String methodName = encoded.substring(idx, p2);
            idx = p2;
            int total = -1;
            do {
                ++total;
            } while ((idx = encoded.indexOf(8, idx + 1)) > -1);
            final Class[] argTypes = new Class[total - 1];
            int pos = p2 + 1;
            Class<?> returnType = null;
            for (int i = 0; i < total; ++i) {
                final int p3 = encoded.indexOf(8, pos);
                returnType = findClass(Long.parseLong(encoded.substring(pos, p3), 36));
                if (i < argTypes.length) {
                    argTypes[i] = (Class)returnType;
                }
                pos = p3 + 1;
            }
            Class search = owner;
            while (true) {
                final Method m = findDeclaredMethod(search, methodName, returnType, argTypes.length, argTypes);
                if (m != null) {
                    AutoFisher.constantCache[callSiteId] = m;
                    return m;
                }
                if (search.getName().equals("java.lang.Object")) {
                    break;
                }
                if ((search = search.getSuperclass()) != null) {
                    continue;
                }
                search = findClass(255061459180908L);
                break;
            }
            search = owner;
            while (true) {
                final Class[] ifaces;
                if ((ifaces = search.getInterfaces()) != null) {
                    for (int i = 0; i < ifaces.length; ++i) {
                        final Method m2 = findMethodInInterfaces(ifaces[i], methodName, returnType, argTypes.length, argTypes);
                        if (m2 != null) {
                            AutoFisher.constantCache[callSiteId] = m2;
                            return m2;
                        }
                    }
                }
                if (search.getName().equals("java.lang.Object")) {
                    break;
                }
                if ((search = search.getSuperclass()) != null) {
                    continue;
                }
                search = findClass(255061459180908L);
            }
            final StringBuffer paramStr = new StringBuffer();
            for (int j = 0; j < argTypes.length; ++j) {
                paramStr.append(argTypes[j].getName());
                if (j + 1 < argTypes.length) {
                    paramStr.append(", ");
                }
            }
            final StringBuffer sb = new StringBuffer();
            sb.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(methodName).append('(').append(paramStr).append(')');
            throw new RuntimeException(sb.toString());
        }
        return (Method)cached;
    }

    private static Class findClass(final long seed) {
        final int index = decodeIndex(seed);
        final Object cached = AutoFisher.constantCache[index];
        try {
            if (cached instanceof String) {
                final Class loaded = Class.forName(AutoFisher.stringCache[index]);
                AutoFisher.constantCache[index] = loaded;
                return loaded;
            }
        }
        catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
        return (Class)cached;
    }

    private static Field findField(final long seed) {
        final int callSiteId = decodeIndex(seed);
        final Object cached = AutoFisher.constantCache[callSiteId];
        if (cached instanceof String) {
            final String encoded = AutoFisher.stringCache[callSiteId];
            int idx = 0;
            final int p1 = encoded.indexOf(8, idx);
            final Class owner = findClass(Long.parseLong(encoded.substring(idx, p1), 36));
            idx = p1 + 1;
            final int p2 = encoded.indexOf(8, idx);
            final String fieldName = encoded.substring(idx, p2);
            idx = p2 + 1;
            final Class<?> fieldType = findClass(Long.parseLong(encoded.substring(idx), 36));
            Class search = owner;
            while (true) {
                final Field f = findDeclaredField(search, fieldName, fieldType);
                if (f != null) {
                    AutoFisher.constantCache[callSiteId] = f;
                    return f;
                }
                final Class[] ifaces;
                if ((ifaces = search.getInterfaces()) != null) {
                    for (int i = 0; i < ifaces.length; ++i) {
                        final Field f2 = findFieldInInterfaces(ifaces[i], fieldName, fieldType);
                        if (f2 != null) {
                            AutoFisher.constantCache[callSiteId] = f2;
                            return f2;
                        }
                    }
                }
                if (search.getName().equals("java.lang.Object")) {
                    break;
                }
                search = search.getSuperclass();
                if (search != null) {
                    continue;
                }
                search = findClass(255061459180908L);
            }
            final StringBuffer sb = new StringBuffer();
            sb.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(fieldType.getName()).append(' ').append(fieldName);
            throw new RuntimeException(sb.toString());
        }
        return (Field)cached;
    }

    private static Method findDeclaredMethod(final Class owner, final String name, final Class returnType, final int argCount, final Class[] argTypes) {
        final Method[] methods = owner.getDeclaredMethods();
        for (int i = 0; i < methods.length; ++i) {
            if (methods[i].getName().equals(name) && methods[i].getReturnType() == returnType) {
                final Class[] params = methods[i].getParameterTypes();
                if (params.length == argCount) {
                    boolean match = true;
                    for (int j = 0; j < argCount; ++j) {
                        if (params[j] != argTypes[j]) {
                            match = false;
                            break;
                        }
                    }
                    if (match) {
                        return methods[i];
                    }
                }
            }
        }
        return null;
    }

    private static Method findMethodInInterfaces(final Class owner, final String name, final Class returnType, final int argCount, final Class[] argTypes) {
        Method m = findDeclaredMethod(owner, name, returnType, argCount, argTypes);
        if (m != null) {
            return m;
        }
        final Class[] ifaces;
        if ((ifaces = owner.getInterfaces()) != null) {
            for (int i = 0; i < ifaces.length; ++i) {
                if ((m = findMethodInInterfaces(ifaces[i], name, returnType, argCount, argTypes)) != null) {
                    return m;
                }
            }
        }
        return null;
    }

    private static Field findDeclaredField(final Class owner, final String name, final Class type) {
        final Field[] fields = owner.getDeclaredFields();
        for (int i = 0; i < fields.length; ++i) {
            if (fields[i].getName().equals(name) && fields[i].getType() == type) {
                return fields[i];
            }
        }
        return null;
    }

    private static Field findFieldInInterfaces(final Class owner, final String name, final Class type) {
        Field f = findDeclaredField(owner, name, type);
        if (f != null) {
            return f;
        }
        final Class[] ifaces;
        if ((ifaces = owner.getInterfaces()) != null) {
            for (int i = 0; i < ifaces.length; ++i) {
                if ((f = findFieldInInterfaces(ifaces[i], name, type)) != null) {
                    return f;
                }
            }
        }
        return null;
    }

    private static final Object[] constantCache = new Object[5];
    private static final String[] stringCache = new String[5];

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String idleModeName(int index, long key) {
        CallLinkage linked = CallLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(0, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (LinkageError error) {
                linked = CallLinkage.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallLinkage linked = CallLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(1, MethodHandles.lookup().findStatic(AutoFisher.class, "", bootstrapType()), null);
            }
            catch (ReflectiveOperationException error) {
                linked = CallLinkage.keep(1, null, CallLinkage.failure(error));
            }
            catch (LinkageError error) {
                linked = CallLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle)linked.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class);
    }

    private static MethodType stringSiteType() {
        return MethodType.methodType(String.class, int.class, long.class);
    }

    private static String reelModeName(int index, long key) {
        CallLinkage linked = CallLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(2, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (LinkageError error) {
                linked = CallLinkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String modeName(int index, long key) {
        CallLinkage linked = CallLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(3, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (LinkageError error) {
                linked = CallLinkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String modeDescription(int index, long key) {
        CallLinkage linked = CallLinkage.cells.get(4);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(4, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (LinkageError error) {
                linked = CallLinkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String yawToleranceName(int index, long key) {
        CallLinkage linked = CallLinkage.cells.get(5);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(5, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (LinkageError error) {
                linked = CallLinkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String yawToleranceDescription(int index, long key) {
        CallLinkage linked = CallLinkage.cells.get(6);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(6, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (LinkageError error) {
                linked = CallLinkage.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String reachRangeName(int index, long key) {
        CallLinkage linked = CallLinkage.cells.get(7);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(7, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (LinkageError error) {
                linked = CallLinkage.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String reachRangeDescription(int index, long key) {
        CallLinkage linked = CallLinkage.cells.get(8);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(8, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (LinkageError error) {
                linked = CallLinkage.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String reachRangeDetail(int index, long key) {
        CallLinkage linked = CallLinkage.cells.get(9);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(9, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (LinkageError error) {
                linked = CallLinkage.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String reachRangeSuffix(int index, long key) {
        CallLinkage linked = CallLinkage.cells.get(10);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(10, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (LinkageError error) {
                linked = CallLinkage.keep(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String maxYawStepName(int index, long key) {
        CallLinkage linked = CallLinkage.cells.get(11);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(11, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (LinkageError error) {
                linked = CallLinkage.keep(11, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String maxYawStepDescription(int index, long key) {
        CallLinkage linked = CallLinkage.cells.get(12);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(12, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (LinkageError error) {
                linked = CallLinkage.keep(12, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String maxPitchStepName(int index, long key) {
        CallLinkage linked = CallLinkage.cells.get(13);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(13, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (LinkageError error) {
                linked = CallLinkage.keep(13, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String maxPitchStepDescription(int index, long key) {
        CallLinkage linked = CallLinkage.cells.get(14);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(14, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (LinkageError error) {
                linked = CallLinkage.keep(14, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String autoRecastName(int index, long key) {
        CallLinkage linked = CallLinkage.cells.get(15);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(15, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (LinkageError error) {
                linked = CallLinkage.keep(15, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String autoRecastDescription(int index, long key) {
        CallLinkage linked = CallLinkage.cells.get(16);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(16, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (LinkageError error) {
                linked = CallLinkage.keep(16, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String checkHeightName(int index, long key) {
        CallLinkage linked = CallLinkage.cells.get(17);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(17, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (LinkageError error) {
                linked = CallLinkage.keep(17, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String checkHeightDescription(int index, long key) {
        CallLinkage linked = CallLinkage.cells.get(18);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(18, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (LinkageError error) {
                linked = CallLinkage.keep(18, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static MethodHandle invokeHandle() {
        CallLinkage linked = CallLinkage.cells.get(19);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(19, MethodHandles.lookup().findStatic(AutoFisher.class, "", invokeType()), null);
            }
            catch (ReflectiveOperationException error) {
                linked = CallLinkage.keep(19, null, CallLinkage.failure(error));
            }
            catch (LinkageError error) {
                linked = CallLinkage.keep(19, null, error);
            }
        }
        return (MethodHandle)linked.get();
    }

    private static MethodType invokeType() {
        return MethodType.methodType(Object.class, MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class);
    }

    private static final class CallLinkage
    {
        static final AtomicReferenceArray<CallLinkage> cells;
        final Object value;
        final LinkageError error;
        
        CallLinkage(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }
        
        static CallLinkage keep(final int id, final Object value, final LinkageError error) {
            CallLinkage.cells.compareAndSet(id, null, new CallLinkage(value, error));
            return (CallLinkage)CallLinkage.cells.get(id);
        }
        
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }
        
        static Object site(final MethodHandle bootstrap, final Object... args) {
            try {
                final Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            }
            catch (Error e) {
                throw e;
            }
            catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }
        
        static Object constant(final MethodHandle bootstrap, final Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                final Class type = (Class)args[2];
                final Object init = bootstrap.invokeWithArguments(args);
                return MethodHandles.identity(type).invoke(init);
            }
            catch (Error e) {
                throw e;
            }
            catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }
        
        static LinkageError failure(final ReflectiveOperationException origin) {
            if (origin.getCause() instanceof LinkageError) {
                return (LinkageError)origin.getCause();
            }
            LinkageError err = new IncompatibleClassChangeError(origin.getMessage());
            if (origin instanceof IllegalAccessException) {
                err = new IllegalAccessError(origin.getMessage());
            }
            if (origin instanceof NoSuchMethodException) {
                err = new NoSuchMethodError(origin.getMessage());
            }
            if (origin instanceof NoSuchFieldException) {
                err = new NoSuchFieldError(origin.getMessage());
            }
            err.initCause((origin.getCause() == null) ? origin : origin.getCause());
            return err;
        }

        static <T extends Throwable> RuntimeException pass(Throwable th) throws T {
            throw (T)th;
        }

        static {
            cells = new AtomicReferenceArray<CallLinkage>(20);
        }
    }
    
    static {
        initConstants();
    }
    
    private static void initConstants() {
        AutoFisher.constantCache[0] = "";
        AutoFisher.constantCache[1] = Integer.TYPE;
        AutoFisher.stringCache[1] = "java/lang/Integer";
        AutoFisher.constantCache[2] = "";
        AutoFisher.constantCache[3] = "";
        AutoFisher.constantCache[4] = "";
    }
    
    private static Object linkAndInvoke(final MethodHandles.Lookup caller, final MutableCallSite site, final String name, final MethodType type, final Object[] args) {
        try {
            final long seed = (long)args[args.length - 1];
            final MethodHandle mh = resolveHandle(caller, site, name, type, seed);
            site.setTarget(MethodHandles.explicitCastArguments(mh, type));
            return mh.asSpreader(Object[].class, args.length).invoke(args);
        }
        catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }
    
    // The first character of the name selects the kind of member handle to build.
    private static MethodHandle resolveHandle(final MethodHandles.Lookup caller, final MutableCallSite site, final String name, final MethodType type, final long seed) {
        final char kind = name.charAt(0);
        Field f = null;
        Method m = null;
        try {
            MethodHandle mh;
            if (kind != 't' && kind != '\u00a5' && kind != 'Y' && kind != '\u00aa') {
                m = findMethod(seed);
                final Class cls = m.getDeclaringClass();
                final String mname = m.getName();
                final MethodType mt = MethodType.methodType(m.getReturnType(), m.getParameterTypes());
                if (kind == '\u00e7') {
                    mh = caller.findVirtual(cls, mname, mt);
                }
                else if (kind == '\u00c9') {
                    mh = caller.findStatic(cls, mname, mt);
                }
                else {
                    mh = caller.findSpecial(cls, mname, mt, cls);
                }
            }
            else {
                f = findField(seed);
                final Class cls = f.getDeclaringClass();
                final String fname = f.getName();
                final Class ftype = f.getType();
                if (kind == 't') {
                    mh = caller.findGetter(cls, fname, ftype);
                }
                else if (kind == '\u00a5') {
                    mh = caller.findSetter(cls, fname, ftype);
                }
                else if (kind == 'Y') {
                    mh = caller.findStaticGetter(cls, fname, ftype);
                }
                else {
                    mh = caller.findStaticSetter(cls, fname, ftype);
                }
            }
            return MethodHandles.dropArguments(mh, type.parameterCount() - 1, Long.TYPE);
        }
        catch (Exception e) {
            throw new RuntimeException(new StringBuilder().append(e.getClass().getName()).append(" : ").append((f != null) ? f.toString() : ((m != null) ? m.toString() : " null ")).append(" : ").append(e.toString()).toString());
        }
    }
}
