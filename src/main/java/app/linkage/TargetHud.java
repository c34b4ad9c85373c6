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
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.lwjgl.opengl.GL11;

public class TargetHud extends Widget3 {

    private final Color dimColor;
    private Object targetId;
    private LayoutNode target;
    private final Stopwatch2 timer;
    MutableColor backgroundTint;
    float animatedValue;
    LayoutNode lastTarget;

    private static Map<Integer, Integer> maxValues = new HashMap<>();

    @Override
    public double getMinHeight() {
        return 0.0;
    }

    @Override
    public double getMinWidth() {
        return 110;
    }

    public TargetHud() {
        this.dimColor = new Color(-2130728448);
        this.timer = new Stopwatch2();
        this.backgroundTint = new MutableColor(Palette2.primary.darker()).withAlpha(190);
        this.animatedValue = 0.0f;
        this.handleEvent(Palette2.idleEvent);
    }

    @Override
    public void onUpdate() {
        ShapeHandle stats = PlayerState.getStats();
        if (this.targetId == null || stats.isPresent() && !stats.getHandle().equals(this.targetId)) {
            this.target = null;
            this.targetId = PlayerState.getStats().getHandle();
        }
        if (!PlayerState.getSettings().isNull() && !stats.isInactive()) {
            if (this.target != null && !PlayerState.getStats().getEntities().contains(this.target.getHandle())) {
                this.target = null;
            }
            // drop targets that are gone, too far away or held for too long
            if (this.target != null) {
                double dx = this.target.getX() - this.target.getLastX();
                double dy = this.target.getY() - this.target.getLastY();
                double dz = this.target.getZ() - this.target.getLastZ();
                double distance = Math.max(MathUtil.sqrt(dx * dx + dy * dy + dz * dz),
                        PlayerState.getSettings().distanceTo(this.target));
                if (!PlayerState.getStats().getEntities().contains(this.target.getHandle()) || distance > 10.0
                        || this.timer.hasElapsed(3000L)) {
                    this.target = null;
                }
            }
            CombatModule combat = AppController2.instance.getModules().getModule(CombatModule.class);
            if (combat.getTarget() != null) {
                this.target = combat.getTarget();
                this.timer.reset();
            }
            if (this.target == null) {
                TargetingModule targeting = AppController2.instance.getModules().getModule(TargetingModule.class);
                if (targeting.getTarget() != null) {
                    this.target = targeting.getTarget();
                    this.timer.reset();
                }
            }
            return;
        }
        this.target = null;
    }

    @Override
    public void renderPreview() {
        this.updateTarget(false);
    }

    @Override
    public void onDisable() {
    }

    @Override
    public void render() {
        this.updateTarget(true);
    }

    private void renderRing(final float x, final float y, final ColorHandle effect) {
        float remaining = this.percent(effect.getDuration(), maxValues.get(effect.getId()));
        Color itemColor = Palette2.neutral;
        if (remaining > 25.0 && remaining <= 50.0) {
            itemColor = Palette2.warning;
        } else if (remaining <= 25.0) {
            itemColor = Palette2.danger;
        }
        final float sweep = 360.0f * (remaining / 100.0f);
        if (HeldItemHud.getInstance().hideSetting.getAngle()) {
            RenderUtil.drawRectOutline(x - 0.5f, y - 0.5f, 12.0, 0.5, new Color(0, 0, 0, 150));
        }
        if (sweep == 360.0f) {
            RenderUtil.drawRoundedRect(x - 1.0f, y - 1.0f, 12.0f, 2.0f, 1.0f, itemColor);
        } else {
            RenderUtil.drawArc(x - 1.0f, y - 1.0f, 13.0f, 0.7f, 0.5f, 270.0f, -sweep, itemColor);
        }
    }

    private float percent(final float value, final float max) {
        return value / max * 100.0f;
    }

    private ArrayList<ColorHandle> collectEntries(LayoutNode target) {
        Collection<?> effects = new ArrayList<>();
        if (target != null && target.isInstanceOf(Constants.PLAYER)) {
            final MotionHandle activeEffects = new MotionHandle(target);
            effects = activeEffects.getActiveEffects();
        }
        final ArrayList<ColorHandle> entries = new ArrayList<>();
        for (final Object o : effects) {
            entries.add(new ColorHandle(o));
        }

        if (entries.isEmpty() && !GameHud.instance.previewDisabled) {
            entries.add(ColorHandle.ofRgb(1, 6500, 0));
            entries.add(ColorHandle.ofRgb(2, 5000, 0));
            entries.add(ColorHandle.ofRgb(12, 1000, 0));
            if (!maxValues.containsKey(1) || !maxValues.containsKey(2) || !maxValues.containsKey(12)) {
                maxValues.put(1, 10000);
                maxValues.put(2, 10000);
                maxValues.put(12, 10000);
            }
        }
        return entries;
    }

    private void renderEntries(LayoutNode target, double x, final double y, boolean visible) {

        final ArrayList<ColorHandle> effects = this.collectEntries(target);
        if (effects.isEmpty()) {
            if (!TargetHud.maxValues.isEmpty()) {
                TargetHud.maxValues.clear();
            }
            return;
        }
        for (final ColorHandle effect : effects) {

            List<Integer> removeIDs = new LinkedList<>();

            if (!TargetHud.maxValues.containsKey(effect.getId()) || (TargetHud.maxValues.containsKey(effect.getId()) && TargetHud.maxValues.get(effect.getId()) < effect.getDuration())) {
                TargetHud.maxValues.put(effect.getId(), effect.getDuration());
            }

            ArrayList<Integer> ids = new ArrayList<>();
            for (Object o : effects) {
                ids.add(new ColorHandle(o).getId());
            }
            for (Integer id : TargetHud.maxValues.keySet()) {
                if (!ids.contains(id)) {
                    removeIDs.add(id);
                }
            }
            for (Integer id : removeIDs) {
                TargetHud.maxValues.remove(id);
            }

            this.renderRing((float) x, (float) y, effect);
            DrawHelper.drawIcon(effect, (float) x + 1.0f, (float) y + 1.0f, 9, 9, 1.0f);
            x += 14.5;
        }
    }

    private void renderEffectSlots(LayoutNode target, double x, double y, final boolean visible) {
        Object[] candidates = null;
        ObjectHandle preferred = null;
        if (target != null && target.isInstanceOf(Constants.PLAYER)) {
            final MotionHandle activeEffects = new MotionHandle(target.getHandle());
            candidates = activeEffects.getChild().getContents();
            preferred = activeEffects.getTarget();
        }
        int slotIndex = 0;
        final ObjectHandle[] itemNodes = new ObjectHandle[5];
        if (target == null) {
            itemNodes[0] = ObjectHandle.wrap(ComponentHandle.fromId(276));
            itemNodes[1] = ObjectHandle.wrap(ComponentHandle.fromId(310));
            itemNodes[2] = ObjectHandle.wrap(ComponentHandle.fromId(311));
            itemNodes[3] = ObjectHandle.wrap(ComponentHandle.fromId(312));
            itemNodes[4] = ObjectHandle.wrap(ComponentHandle.fromId(313));
        }
        double start = 0.0;
        final double slotSize = (this.getWidth() - (x - this.getGear()) - 5.0 - 5.0) / 5.0;
        if (visible) {
            RenderUtil.drawRoundedRectSimple(x + start, y, slotSize, slotSize, this.backgroundTint);
        }
        if (preferred != null && preferred.isValid()) {
            itemNodes[slotIndex++] = preferred;
        }
        double offset = start + (slotSize + 1.0);
        for (int slot = 3; slot >= 0; --slot) {
            if (candidates != null) {
                final Object o = candidates[slot];
                if (o != null) {
                    itemNodes[slotIndex] = new ObjectHandle(o);
                }
            }
            ++slotIndex;
            if (visible) {
                RenderUtil.drawRoundedRectSimple(x + offset, y, slotSize, slotSize, this.backgroundTint);
            }
            offset += slotSize + 1.0;
        }
        double itemOffset = 0.0;
        for (final ObjectHandle item : itemNodes) {
            if (item != null) {
                SpriteCache.renderEntryScaled(item, (float) (x + itemOffset + 1.0), (float) (y + 1.0), 10, 10, 1.0f, 1.0f);
            }
            itemOffset += slotSize + 1.0;
        }
    }

    private void renderTargetInfo(final LayoutNode node, final String str, float health, final float maxHealth, final float absorption, boolean visible) {
        double x = this.getGear();
        double y = this.getY() + 2.0;
        double headSize = 31.0;
        final FontRenderer2 fontRenderer = AppController2.instance.getPhysicsEngine().getFont(0.9);
        boolean hidden = HeldItemHud.getInstance().hideSetting.getAngle();
        final double height = 40.0;
        if (HeldItemHud.getInstance().hideSetting.getAngle()) {
            MutableColor color = new MutableColor(this.getBackgroundColor());
            color.withAlpha(180);
            RenderUtil.drawRoundedRectSimple(x, y, this.getWidth(), height, color);
        }

        GL11.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
        GL11.glPushMatrix();
        GlState.disableBlend();
        GlState.enableDepthTest();
        RenderUtil.drawRoundedRectSimple(-14.0, -26.0, 25.0, 25.0, this.backgroundTint);
        boolean drawHead = false;
        if (node != null) {
            Drawable cameraBase = PlayerState.getCamera().lookup(node);
            boolean isPlayer = cameraBase.compute(Constants.CLIENT_PLAYER);
            if (isPlayer) {
                EntityList<?> abstractClientPlayer = new EntityList<>(cameraBase);
                drawHead = abstractClientPlayer.getOverlay().isInstanceOf(Constants.OVERLAY_TEXTURE);
            }
        } else {
            drawHead = true;
        }
        if (drawHead) {
            float headIconSize = 25.0f;
            if (!hidden) {
                RenderUtil.drawRoundedRect((float) x + 5.0f, (float) (y + height / 2.0 - headIconSize / 2.0f), headIconSize, headIconSize, 8.0f, new Color(0, 0, 0, 152));
            }

            ItemRenderer.render(node, (float) x + 5.0f, (float) (y + height / 2.0 - headIconSize / 2.0f), (int) headIconSize, (int) headIconSize, Color.WHITE);
            if (node != null && node.getHurtTime() > 0) {
                int alpha = (int) (255.0 * (node.getHurtTime() / 20.0));
                RenderUtil.drawRoundedRectSimple(-14.0, -26.0, 25.0, 25.0, new Color(255, 0, 0, alpha));
            }
        } else {
            DrawCalls.drawElements(-2, -4, 12, -50.0f, 20.0f, node);
        }
        RenderUtil.scissor(x + 3.0, y + 4.0, headSize, headSize);
        GL11.glBlendFunc(770, 771);
        GL11.glDisable(3089);
        GlState.enableBlend();
        GL11.glPopMatrix();
        x += headSize + 5.0;
        RenderUtil.scissor(x, y + 5.0, this.getWidth() - headSize - 5.0 - 2.0, fontRenderer.getStringHeight(str) + 3.0);
        if (hidden) {
            fontRenderer.drawString(str, x, y + 5.0, Palette2.textColor);
        } else {
            AppController2.instance.getPhysicsEngine().getFont(1.0).drawString(str, x, y + 5.0, Color.WHITE);
        }
        GL11.glDisable(3089);
        double barY = y + 10.0 + 6.0;
        double barWidth = this.getWidth() - (x - this.getGear()) - 5.0;
        double barHeight = 1.5;
        float radius = 1.0f;
        float healthRatio = health / Math.max(maxHealth, 1);
        float totalRatio = (health + absorption) / Math.max(maxHealth, 1);
        if (!hidden) {
            barHeight = 3.0;
            radius = 1.5f;
        }
        RenderUtil.drawDefaultShadowRect(x, barY, barWidth, barHeight, new Color(54, 54, 54, 255), !hidden, radius, 1.0f);
        if (node == null) {
            totalRatio = 1.0f;
        }

        Color barColor = health > 0.0f ? RenderUtil.healthColor(totalRatio, true) : Color.RED;
        RenderUtil.drawDefaultShadowRect(x, barY, Math.min(barWidth * healthRatio, barWidth), barHeight, barColor, false, radius, 1.0f);
        if (absorption > 0.0f) {
            float clamped = Math.min(10.0f, absorption);
            double absorptionX = Math.max(x, x + barWidth * healthRatio - 2.0);
            double barEnd = x + barWidth;
            double fillEnd = x + barWidth * healthRatio;
            double absorptionWidth = 10.0f * (clamped / 2.0f);
            // shift the absorption bar left when it would run past the end of the bar
            double overflow = barEnd - (fillEnd - 2.0 + absorptionWidth);
            if (overflow < 0.0) {
                absorptionX -= Math.abs(overflow);
            }
            RenderUtil.drawDefaultShadowRect(absorptionX, barY, absorptionWidth, barHeight, this.dimColor, true, radius, 1.0f);
        }
        double slotsY = y + 22.0;
        if (HeldItemHud.getInstance().lockSetting.getAngle()) {
            this.renderEffectSlots(node, x, slotsY, hidden);
            double nextY = slotsY + 15.0;
        }

    }

    private void updateTarget(final boolean visible) {
        if (PlayerState.getSettings().isNull() || PlayerState.getStats().isInactive()) {
            this.target = null;
        } else {
            if (this.target != null && !PlayerState.getStats().getEntities().contains(this.target.getHandle())) {
                this.target = null;
            }
            LayoutNode current = this.target;

            if (current == null && HeldItemHud.getInstance().enabledSetting.getAngle()) {
                final RangeHandle rangeHandle = PlayerState.getPlayerInfo();
                if (rangeHandle.isPresent() && rangeHandle.getRangeStart().isPresent()) {
                    final EntityHandle2 hovered = rangeHandle.getRangeStart();
                    if (hovered.isInstanceOf(Constants.LIVING_ENTITY)) {
                        current = new LayoutNode(hovered.getHandle());
                    }
                }
            }
            if (!GameHud.instance.isEnabled()) {
                current = null;
            } else if (current == null) {
                return;
            }
            boolean change = false;
            if (lastTarget == null || change || !lastTarget.equals(current)) {
                change = true;
            }
            this.lastTarget = current;

            String name = invokeStringSite(3230, 317504929474239L);
            float health = 14.0f;
            float maxHealth = 20.0f;
            float absorption = 2.0f;
            if (current != null) {
                name = current.getName();
                health = current.isInstanceOf(Constants.PLAYER) ? AppController2.instance.getModules().getModule(ThreatTracker.class).getHealth(new MotionHandle(current.getHandle())) : current.getHealth();
                maxHealth = current.getLineSpacing();
                absorption = current.getHeight();
            }
            final float delta = 0.5f;
            if (this.animatedValue < health) {
                float ratio = 1.0f - this.animatedValue / health;
                this.animatedValue += delta * ratio;
            }
            if (this.animatedValue > health) {
                float ratio = health / this.animatedValue;
                if (this.animatedValue == 0.0) {
                    ratio = 0.0f;
                }
                this.animatedValue -= delta * (1.0f - ratio);
            }

            if (Float.isNaN(this.animatedValue) || !Float.isFinite(this.animatedValue) || change) {
                this.animatedValue = health;
            }

            this.renderTargetInfo(current, name, Math.max(this.animatedValue, 0.0f), maxHealth, absorption, visible);
        }
    }

    @Override
    public void handleEvent(DynamicLinker10 events) {

    }

    private static final Object[] linkCache = new Object[5];
    private static final String[] linkNames = new String[5];

    static {
        initTables();
    }

    private static void initTables() {
        linkCache[0] = "";
        linkCache[1] = int.class;
        linkNames[1] = "java/lang/Integer";
        linkCache[2] = "";
        linkCache[3] = "";
        linkCache[4] = "";
    }

    // decodes the cached entry whose index is packed into the upper bits of the key
    private static int decodeIndex(long key) {
        int routeIndex = (int) (key >>> 46);
        if (linkNames[routeIndex] != null) {
            return routeIndex;
        }
        Object cached = linkCache[routeIndex];
        if (!(cached instanceof String)) {
            return routeIndex;
        }
        String encoded = (String) cached;
        int mask = (int) ((key >>> 42) & 0x3fL);
        int removeCount = 0;
        int selected;
        switch (mask) {
            case 0:
                selected = 51;
                break;
            case 1:
                selected = 10;
                break;
            case 2:
                selected = 37;
                break;
            case 3:
                selected = 60;
                break;
            case 4:
                selected = 19;
                break;
            case 5:
                selected = 43;
                break;
            case 6:
                selected = 34;
                break;
            case 7:
                selected = 55;
                break;
            case 8:
                selected = 22;
                break;
            case 9:
                selected = 24;
                break;
            case 10:
                selected = 1;
                break;
            case 11:
                selected = 17;
                break;
            case 12:
                selected = 50;
                break;
            case 13:
                selected = 46;
                break;
            case 14:
                selected = 2;
                break;
            case 15:
                selected = 52;
                break;
            case 16:
                selected = 13;
                break;
            case 17:
                selected = 25;
                break;
            case 18:
                selected = 27;
                break;
            case 19:
                selected = 0;
                break;
            case 20:
                selected = 57;
                break;
            case 21:
                selected = 42;
                break;
            case 22:
                selected = 30;
                break;
            case 23:
                selected = 23;
                break;
            case 24:
                selected = 45;
                break;
            case 25:
                selected = 41;
                break;
            case 26:
                selected = 20;
                break;
            case 27:
                selected = 40;
                break;
            case 28:
                selected = 9;
                break;
            case 29:
                selected = 62;
                break;
            case 30:
                selected = 47;
                break;
            case 31:
                selected = 4;
                break;
            case 32:
                selected = 36;
                break;
            case 33:
                selected = 6;
                break;
            case 34:
                selected = 11;
                break;
            case 35:
                selected = 15;
                break;
            case 36:
                selected = 35;
                break;
            case 37:
                selected = 58;
                break;
            case 38:
                selected = 16;
                break;
            case 39:
                selected = 31;
                break;
            case 40:
                selected = 53;
                break;
            case 41:
                selected = 29;
                break;
            case 42:
                selected = 33;
                break;
            case 43:
                selected = 32;
                break;
            case 44:
                selected = 3;
                break;
            case 45:
                selected = 38;
                break;
            case 46:
                selected = 39;
                break;
            case 47:
                selected = 49;
                break;
            case 48:
                selected = 61;
                break;
            case 49:
                selected = 56;
                break;
            case 50:
                selected = 44;
                break;
            case 51:
                selected = 28;
                break;
            case 52:
                selected = 8;
                break;
            case 53:
                selected = 5;
                break;
            case 54:
                selected = 21;
                break;
            case 55:
                selected = 63;
                break;
            case 56:
                selected = 12;
                break;
            case 57:
                selected = 14;
                break;
            case 58:
                selected = 54;
                break;
            case 59:
                selected = 48;
                break;
            case 60:
                selected = 26;
                break;
            case 61:
                selected = 59;
                break;
            case 62:
                selected = 18;
                break;
            default:
                selected = 7;
                break;
        }
        int secretBase = selected;
        int[] offsets = new int[6];
        for (int index = 0; index < offsets.length; index++) {
            int value = (int) ((key >>> ((offsets.length - 1 - index) * 7)) & 0x7fL);
            int resolved = value - secretBase;
            if (resolved < 0) {
                resolved += 128;
            }
            offsets[index] = resolved;
        }
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int offset = offsets[index % offsets.length];
            if (offset == 0) {
                break;
            }
            chars[index] = (char) (chars[index] ^ offset);
        }
        linkNames[routeIndex] = new String(chars);
        return routeIndex;
    }

    private static Class resolveClass(long key) {
        int cacheIndex = decodeIndex(key);
        Object cached = linkCache[cacheIndex];
        if (cached instanceof String) {
            try {
                Class loaded = Class.forName(linkNames[cacheIndex]);
                linkCache[cacheIndex] = loaded;
                return loaded;
            } catch (Exception e) {
                throw new RuntimeException(e.toString());
            }
        } else {
            return (Class) cached;
        }
    }

    private static Field resolveField(long key) {
        int cacheIndex = decodeIndex(key);
        Object cached = linkCache[cacheIndex];
        if (cached instanceof String) {
            String encoded = linkNames[cacheIndex];
            int from = 0;
            String ownerName;
            String name;
            Class owner, type;
            int to = encoded.indexOf(8, from);
            ownerName = encoded.substring(from, to);
            owner = resolveClass(Long.parseLong(ownerName, 36));
            from = to + 1;
            to = encoded.indexOf(8, from);
            name = encoded.substring(from, to);
            from = to + 1;
            type = resolveClass(Long.parseLong(encoded.substring(from), 36));
            Class current = owner;
            while (true) {
                Field field = findDeclaredField(current, name, type);
                if (field != null) {
                    linkCache[cacheIndex] = field;
                    return field;
                }
                Class[] interfaces = current.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; ++i) {
                        Class candidate = interfaces[i];
                        field = findFieldInHierarchy(candidate, name, type);
                        if (field != null) {
                            linkCache[cacheIndex] = field;
                            return field;
                        }
                    }
                }

                if (current.getName().equals("java.lang.Object")) {
                    StringBuffer sb = new StringBuffer();
                    sb.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(type.getName()).append(' ').append(name);
                    throw new RuntimeException(sb.toString());
                }

                if ((current = current.getSuperclass()) == null) {
                    current = resolveClass(234341298732926L);
                }
            }
        } else {
            return (Field) cached;
        }
    }

    private static Field findDeclaredField(Class owner, String name, Class type) {
        Field[] fields = owner.getDeclaredFields();
        for (Field candidate : fields) {
            if (candidate.getName().equals(name) && candidate.getType() == type) {
                return candidate;
            }
        }

        return null;
    }

    private static Field findFieldInHierarchy(Class owner, String name, Class type) {
        Field field = findDeclaredField(owner, name, type);
        if (field != null) {
            return field;
        } else {
            Class[] interfaces = owner.getInterfaces();
            if (interfaces != null) {
                for (int i = 0; i < interfaces.length; ++i) {
                    Class candidate = interfaces[i];
                    field = findFieldInHierarchy(candidate, name, type);
                    if (field != null) {
                        return field;
                    }
                }
            }

            return null;
        }
    }

    private static Method findDeclaredMethod(Class owner, String name, Class returnType, int paramCount, Class[] params) {
        Method[] methods = owner.getDeclaredMethods();
        for (Method candidate : methods) {
            if (candidate.getName().equals(name) && candidate.getReturnType() == returnType) {
                Class[] candidateParams = candidate.getParameterTypes();
                if (candidateParams.length == paramCount) {
                    boolean match = true;
                    for (int i = 0; i < paramCount; ++i) {
                        if (candidateParams[i] != params[i]) {
                            match = false;
                            break;
                        }
                    }

                    if (match) {
                        return candidate;
                    }
                }
            }
        }

        return null;
    }

    private static Method findMethodInHierarchy(Class owner, String name, Class returnType, int paramCount, Class[] params) {
        Method method = findDeclaredMethod(owner, name, returnType, paramCount, params);
        if (method != null) {
            return method;
        } else {
            Class[] interfaces = owner.getInterfaces();
            if (interfaces != null) {
                for (int i = 0; i < interfaces.length; ++i) {
                    Class candidate = interfaces[i];
                    method = findMethodInHierarchy(candidate, name, returnType, paramCount, params);
                    if (method != null) {
                        return method;
                    }
                }
            }

            return null;
        }
    }

    private static Method resolveMethod(long key) {
        int cacheIndex = decodeIndex(key);
        Object cached = linkCache[cacheIndex];
        if (cached instanceof String) {
            String encoded = linkNames[cacheIndex];
            int from = 0;
            int to = encoded.indexOf(8, from);
            String ownerName = encoded.substring(from, to);
            Class owner = resolveClass(Long.parseLong(ownerName, 36));
            from = to + 1;
            to = encoded.indexOf(8, from);
            String name = encoded.substring(from, to);

            // count the type entries that follow the name
            int items = -1;
            int scan = to;
            do {
                items++;
                scan++;
            } while ((scan = encoded.indexOf(8, scan)) > -1);

            int paramCount = items - 1;
            Class[] params = new Class[paramCount];
            from = to + 1;
            Class returnType = null;
            for (int index = 0; index < items; ++index) {
                to = encoded.indexOf(8, from);
                returnType = resolveClass(Long.parseLong(encoded.substring(from, to), 36));
                if (index < paramCount) {
                    params[index] = returnType;
                }
                from = to + 1;
            }

            Class current = owner;
            while (true) {
                Method method = findDeclaredMethod(current, name, returnType, paramCount, params);
                if (method != null) {
                    linkCache[cacheIndex] = method;
                    return method;
                }
                if (current.getName().equals("java.lang.Object")) {
                    break;
                }
                if ((current = current.getSuperclass()) == null) {
                    resolveClass(234341298732926L);
                    break;
                }
            }

            current = owner;

            Class[] interfaces;
            while (true) {
                if ((interfaces = current.getInterfaces()) != null) {
                    for (int i = 0; i < interfaces.length; ++i) {
                        Class candidate = interfaces[i];
                        Method method = findMethodInHierarchy(candidate, name, returnType, paramCount, params);
                        if (method != null) {
                            linkCache[cacheIndex] = method;
                            return method;
                        }
                    }
                }

                if (current.getName().equals("java.lang.Object")) {
                    break;
                }

                if ((current = current.getSuperclass()) == null) {
                    current = resolveClass(234341298732926L);
                }
            }

            StringBuffer sb = new StringBuffer();
            sb.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(name).append('(');
            int i = 0;
            while (i < paramCount) {
                sb.append(params[i].getName());
                if (++i < paramCount) {
                    sb.append(", ");
                }
            }

            sb.append(')');
            throw new RuntimeException(sb.toString());
        } else {
            return (Method) cached;
        }
    }

    private static Object dispatch(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, Object[] args) {
        try {
            MethodHandle handle = resolveHandle(lookup, site, name, type, ((Long) args[args.length - 1]).longValue());
            site.setTarget(MethodHandles.explicitCastArguments(handle, type));
            return (Object) handle.asSpreader(Object[].class, args.length).invoke(args);
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    private static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        MutableCallSite site = new MutableCallSite(type);
        try {
            site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(dispatchHandle()
                    .asCollector(Object[].class, type.parameterCount()), 0, lookup, site, name, type), type));
            return site;
        } catch (Exception e) {
            throw new RuntimeException(new StringBuilder().append("").append(" : ").append(name).append(" : ")
                    .append(type.toString()).toString(), e);
        }
    }

    // the first character of the call-site name selects the kind of member handle
    private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, long key) {
        char kind = name.charAt(0);
        Field field = null;
        Method method = null;
        try {
            MethodHandle handle;
            if (kind != '\u00dc' && kind != '\u00fa' && kind != 'U' && kind != '\u00ee') {
                method = resolveMethod(key);
                Class declaringClass = method.getDeclaringClass();
                String memberName = method.getName();
                MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (kind == '\u00c1') {
                    handle = lookup.findVirtual(declaringClass, memberName, methodType);
                } else if (kind == '\u00ba') {
                    handle = lookup.findStatic(declaringClass, memberName, methodType);
                } else {
                    handle = lookup.findSpecial(declaringClass, memberName, methodType, declaringClass);
                }
            } else {
                field = resolveField(key);
                Class declaringClass = field.getDeclaringClass();
                String memberName = field.getName();
                Class fieldType = field.getType();
                if (kind == '\u00dc') {
                    handle = lookup.findGetter(declaringClass, memberName, fieldType);
                } else if (kind == '\u00fa') {
                    handle = lookup.findSetter(declaringClass, memberName, fieldType);
                } else if (kind == 'U') {
                    handle = lookup.findStaticGetter(declaringClass, memberName, fieldType);
                } else {
                    handle = lookup.findStaticSetter(declaringClass, memberName, fieldType);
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

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static MethodHandle dispatchHandle() {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, MethodHandles.lookup().findStatic(TargetHud.class, "", dispatchType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(0, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType dispatchType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class,
                Object[].class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static String invokeStringSite(int index, long key) {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, MethodHandles.lookup().findStatic(TargetHud.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(2, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType stringSiteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(3);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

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

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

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

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

}
