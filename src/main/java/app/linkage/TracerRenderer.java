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
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.lwjgl.opengl.GL11;

public class TracerRenderer extends Module {

    private final BooleanOption teamFilter = BooleanOption.create(this, teamFilterName(3169, 334920378023108L), false),
            useFriendList = BooleanOption.create(this, useFriendListName(3170, 334920378023108L), false),
            onlyPlayers = BooleanOption.create(this, onlyPlayersName(3171, 334920378023108L), true),
            showPassives = BooleanOption.create(this, showPassivesName(3172, 334920378023108L), false),
            showOthers = BooleanOption.create(this, showOthersName(3173, 334920378023108L), false),
            playerRangeEnabled = BooleanOption.create(this, playerRangeEnabledName(3174, 334920378023108L), false),
            passiveRangeEnabled = BooleanOption.create(this, passiveRangeEnabledName(3175, 334920378023108L), false),
            otherRangeEnabled = BooleanOption.create(this, otherRangeEnabledName(3176, 334920378023108L), false),
            ignoreBlocked = BooleanOption.create(this, ignoreBlockedName(3177, 334920378023108L), false),
            colorByDistance = BooleanOption.create(this, colorByDistanceName(3178, 334920378023108L), false),
            highlightNearby = BooleanOption.create(this, highlightNearbyName(3179, 334920378023108L), false,
                    highlightNearbyDetail(3180, 334920378023108L));
    private final RangeValue playerRange = RangeValue.create(this, playerRangeName(3181, 334920378023108L), playerRangeDetail(3182, 334920378023108L),
            "", 0, 0, 32, 256), passiveRange = RangeValue.create(this, passiveRangeName(3183, 334920378023108L), passiveRangeDetail(3184, 334920378023108L), "",
            0, 0, 32, 256), otherRange = RangeValue.create(this, otherRangeName(3185, 334920378023108L), otherRangeDetail(3186, 334920378023108L), "", 0, 0, 32,
            256);
    private final ColorProperty playerColor = ColorProperty.fromColor(this, playerColorName(3187, 334920378023108L),
            new Color(0, 150, 255, 255)), passiveColor = ColorProperty.fromColor(this, passiveColorName(3188, 334920378023108L),
            new Color(255, 154, 0)), otherColor = ColorProperty.fromColor(this, otherColorName(3189, 334920378023108L), new Color(255, 255, 255));

    private final Map<LayoutNode, PaintSettings> entityTracers = new HashMap<>();
    private double medianDistance;
    private List<LayoutNode> entities;
    private static final Object[] bootstrapCache = new Object[5];
    private static final String[] string_cache = new String[5];

    public TracerRenderer() {
        super(Strings.get(3168), -12274966, Category.ACCENT);

        onlyPlayers.addDependents(teamFilter, playerRangeEnabled, playerColor);
        showPassives.addDependents(passiveRangeEnabled, passiveColor);
        showOthers.addDependents(otherRangeEnabled, otherColor);

        playerRangeEnabled.addChildren(playerRange);
        passiveRangeEnabled.addChildren(passiveRange);
        otherRangeEnabled.addChildren(otherRange);

        addSettings(ignoreBlocked, colorByDistance, highlightNearby, onlyPlayers, teamFilter, playerRangeEnabled,
                playerRange, playerColor,
                showOthers, otherRangeEnabled, otherRange, otherColor,
                showPassives, passiveRangeEnabled, passiveRange, passiveColor);
    }

    private void colorEntities() {
        if (colorByDistance.getAngle()) {
            VersionedPrefs prefs = PlayerState.getSettings();
            for (LayoutNode entity : entities) {
                double distance = prefs.distanceTo(entity);
                float MAX_COLOR = 0.35f;
                float hue = (float) (MAX_COLOR
                        * ((Math.round(distance / 3) * 3 - (medianDistance / 3)) / medianDistance));
                if (distance > medianDistance)
                    hue = MAX_COLOR;

                Color rgb = new Color(Color.HSBtoRGB(hue, 1, 1));
                int alpha = 255;

                if (distance > medianDistance) {
                    alpha = (int) (255 / (distance / medianDistance));
                    if (alpha < 150)
                        alpha = 150;
                }

                Color entityColor = new Color(rgb.getRed(), rgb.getGreen(), rgb.getBlue(), alpha);

                entityTracers.get(entity).setColor(entityColor);
            }
        }
    }

    private void updateLineWidths() {
        if (highlightNearby.getAngle()) {
            List<LayoutNode> closeEntities = new ArrayList<>();
            VersionedPrefs prefs = PlayerState.getSettings();
            for (LayoutNode entity : this.entities) {
                if (entity.hasChild(prefs))
                    if (TargetUtils.distance(entity, prefs) < 5D)
                        closeEntities.add(entity);
            }

            if (!closeEntities.isEmpty()) {
                for (LayoutNode entity : this.entities) {
                    PaintSettings traceData = entityTracers.get(entity);
                    if (closeEntities.contains(entity)) {
                        traceData.setOpacity(3D);
                        traceData.setVisible(true);
                    } else
                        traceData.setOpacity(0.75D);
                }
            }
        }
    }

    private static MethodHandle createMemberHandle(MethodHandles.Lookup lookup, MutableCallSite callSite, String methodName, MethodType type, long location) {
        char charAt = methodName.charAt(0);
        Field field = null;
        MethodHandle memberHandle;
        Class memberClass = null;
        String memberName = null;
        Class memberReturn = null;
        Method method = null;
        try {
            if (charAt == 101 || charAt == 79 || charAt == 221 || charAt == 233) {
                field = resolveField(location);
                memberClass = field.getDeclaringClass();
                memberName = field.getName();
                memberReturn = field.getType();
                if (charAt == 101) {
                    memberHandle = lookup.findGetter(memberClass, memberName, memberReturn);
                } else if (charAt == 79) {
                    memberHandle = lookup.findSetter(memberClass, memberName, memberReturn);
                } else if (charAt == 221) {
                    memberHandle = lookup.findStaticGetter(memberClass, memberName, memberReturn);
                } else {
                    memberHandle = lookup.findStaticSetter(memberClass, memberName, memberReturn);
                }
            } else {
                method = resolveMethod(location);
                memberClass = method.getDeclaringClass();
                memberName = method.getName();
                MethodType memberType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (charAt == 119) {
                    memberHandle = lookup.findVirtual(memberClass, memberName, memberType);
                } else if (charAt == 200) {
                    memberHandle = lookup.findStatic(memberClass, memberName, memberType);
                } else {
                    memberHandle = lookup.findSpecial(memberClass, memberName, memberType, memberClass);
                }
            }
            return MethodHandles.dropArguments(memberHandle, type.parameterCount() - 1, long.class);
        } catch (Exception e) {
            StringBuilder sb = new StringBuilder();
            sb.append(e.getClass().getName()).append(" : ").append(field != null ? field.toString() : method != null ? method.toString() : " null ").append(" : ").append(e.toString());
            throw new RuntimeException(sb.toString());
        }
    }

    private static CallSite createCallSite(MethodHandles.Lookup lookup, String callerMethod, MethodType type) {
        MutableCallSite site = new MutableCallSite(type);
        try {
            MethodHandle invoke = invokeHandle();
            invoke = invoke.asCollector(Object[].class, type.parameterCount());
            invoke = MethodHandles.insertArguments(invoke, 0, lookup, site, callerMethod, type);
            invoke = MethodHandles.explicitCastArguments(invoke, type);
            site.setTarget(invoke);
            return site;
        } catch (Exception e) {
            throw new RuntimeException(new StringBuilder().append("").append(" : ").append(callerMethod).append(" : ").append(type.toString()).toString(), e);
        }
    }

    private static Object invokeBootstrap(MethodHandles.Lookup lookup, MutableCallSite callSite, String methodName, MethodType type, Object[] args) {
        try {
            MethodHandle handle = createMemberHandle(lookup, callSite, methodName, type, ((Long) args[args.length - 1]).longValue());
            callSite.setTarget(MethodHandles.explicitCastArguments(handle, type));
            return handle.asSpreader(Object[].class, args.length).invoke(args);
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    private void collectTracerTargets() {
        for (Object obj : PlayerState.getStats().getEntityList()) {

            EntityHandle2 entity = new EntityHandle2(obj);
            if (!entity.hasType(Strings2.LIVING))
                continue;

            if (!entity.equals(PlayerState.getSettings())) {
                LayoutNode node = new LayoutNode(entity);

                if ((ignoreBlocked.getAngle() || !TargetUtils.isBlocked(node))
                        && !AppController2.instance.getRenderer().isHidden(node)) {

                    if (teamFilter.getAngle()) {
                        boolean skip = useFriendList.getAngle() ? !AppController2.instance.getGameState().isTeammate(entity.getName())
                                : !AppController2.instance.getRenderer().isVisibleTo(entity, false);
                        if (skip)
                            continue;
                    }

                    float distance = node.getDistance(PlayerState.getSettings());

                    if (entity.hasType(Strings2.PLAYER)) {
                        if (onlyPlayers.getAngle()) {
                            if (playerRangeEnabled.getAngle()
                                    && (distance < playerRange.getAngle()[0] || distance > playerRange.getAngle()[1]))
                                continue;

                            // if player is friendly, use friendly color
                            if (AppController2.instance.getProfile().isFriendlyName(node.getName())
                                    && AppController2.instance.getProfile().friend.getAngle()) {
                                entityTracers.put(node, new PaintSettings(
                                        AppController2.instance.getProfile().friendColor.isEffectivelyEnabled(), null));

                            } else if (AppController2.instance.getGameState().isTeammate(node.getName())
                                    && AppController2.instance.getGameState().teamEnabled.getAngle()) {
                                // if player is teammate and teammates has been enabled
                                entityTracers.put(node, new PaintSettings(
                                        AppController2.instance.getGameState().teamColor.isEffectivelyEnabled(), null));

                            } else
                                entityTracers.put(node, new PaintSettings(playerColor.isEffectivelyEnabled(), null));
                        }

                    } else if (entity.hasType(Strings2.PASSIVE)) {
                        if (!showPassives.getAngle())
                            continue;
                        if (passiveRangeEnabled.getAngle()
                                && (distance < passiveRange.getAngle()[0] || distance > passiveRange.getAngle()[1]))
                            continue;

                        entityTracers.put(node, new PaintSettings(passiveColor.isEffectivelyEnabled(), null));
                    } else {
                        if (!showOthers.getAngle())
                            continue;
                        if (otherRangeEnabled.getAngle()
                                && (distance < otherRange.getAngle()[0] || distance > otherRange.getAngle()[1]))
                            continue;

                        entityTracers.put(node, new PaintSettings(otherColor.isEffectivelyEnabled(), null));
                    }
                }
            }
        }
    }

    private static Field declaredField(Class owner, String name, Class fieldType) {
        Field[] fields = owner.getDeclaredFields();
        for (int i = 0; i < fields.length; ++i) {
            if (fields[i].getName().equals(name)) {
                if (fields[i].getType() == fieldType) {
                    return fields[i];
                }
            }
        }
        return null;
    }

    private static Method declaredMethod(Class owner, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
        Method[] methods = owner.getDeclaredMethods();
        for (int j = 0; j < methods.length; ++j) {
            if (methods[j].getName().equals(name)) {
                if (methods[j].getReturnType() == returnType) {
                    Class[] declaredTypes = methods[j].getParameterTypes();
                    if (declaredTypes.length == parameterCount) {
                        int k = 0;
                        for (; k < parameterCount; ++k) {
                            if (declaredTypes[k] != parameterTypes[k]) {
                                break;
                            }
                        }
                        if (k >= parameterCount) {
                            return methods[j];
                        }
                    }
                }
            }
        }
        return null;
    }

    private void drawTracer(EntityHandle2 entity, Color color, float opacity, float partialTicks, double x, double y, double z,
                            double eyeHeight, boolean visible) {
        double iPosX = entity.getLastX() + ((entity.getTargetX() - entity.getLastX()) * partialTicks) - x;
        double iPosY = entity.getLastZ() + ((entity.getZ() - entity.getLastZ()) * partialTicks) - y;
        double iPosZ = entity.getX() + ((entity.getMotionY() - entity.getX()) * partialTicks) - z;

        boolean blend = GL11.glIsEnabled(3042);
        boolean lighting = GL11.glIsEnabled(2896);
        GL11.glBlendFunc(770, 771);
        if (!blend)
            GL11.glEnable(3042);
        if (lighting)
            GL11.glDisable(2896);
        GL11.glBlendFunc(770, 771);
        GL11.glEnable(2848);
        GL11.glDisable(3553);

        double x1 = 0, z1 = 0;
        if (JavaVersion.getMajorVersion() >= 23) {
            VersionedPrefs prefs = PlayerState.getSettings();
            Vector3 directionVec = new Vector3(0, 0, 1);
            directionVec.rotateX((float) -Math.toRadians(prefs.getYaw()));
            directionVec.rotateY((float) -Math.toRadians(prefs.getPitch()));
            x1 = directionVec.getX();
            eyeHeight += directionVec.getY();
            z1 = directionVec.getZ();
        }

        if (visible) {
            GL11.glLineWidth(opacity + (opacity * 0.5F));
            GL11.glBegin(1);
            RenderUtil.setColor(Color.black);
            GL11.glVertex3d(x1, eyeHeight, z1);
            GL11.glVertex3d(iPosX, iPosY + entity.getEyeOffset(), iPosZ);
            GL11.glEnd();
        }

        GL11.glLineWidth(opacity);
        GL11.glBegin(1);
        RenderUtil.setColor(color);
        GL11.glVertex3d(x1, eyeHeight, z1);
        GL11.glVertex3d(iPosX, iPosY + entity.getEyeOffset(), iPosZ);
        GL11.glEnd();

        if (lighting)
            GL11.glEnable(2896);
        if (!blend)
            GL11.glDisable(3042);
        GL11.glEnable(3553);
        GL11.glDisable(2848);
    }

    @Override
    public void onRender(RenderTickEvent event) {
        VersionedPrefs prefs = PlayerState.getSettings();
        Camera camera = PlayerState.getCamera();

        collectTracerTargets();

        if (entityTracers.size() == 0)
            return;

        GL11.glPushMatrix();
        RenderUtil.begin();
        GL11.glDisable(2929);
        PlayerState.getRotation().disableLightmap(0.0D);

        double x = camera.getInterpX();
        double y = camera.getInterpY();
        double z = camera.getInterpZ();

        double eyeHeight = 0D;
        if (JavaVersion.getMajorVersion() > 13)
            eyeHeight = prefs.getEyeHeight();

        entities = new ArrayList<>(entityTracers.keySet());
        computeMedianDistance();
        colorEntities();
        updateLineWidths();

        Collections.reverse(entities);

        for (LayoutNode entity : entities) {
            PaintSettings settings = entityTracers.get(entity);
            Color entityColor = settings.getColor();
            if (entity.hasType(Strings2.ITEM)) {
                MutableColor itemEspColor = AppController2.instance.getRenderer()
                        .colorFor(new MotionHandle(entity));
                if (itemEspColor != null)
                    entityColor = itemEspColor;
            }
            drawTracer(entity, entityColor, (float) settings.getOpacity(), event.getTicks(), x, y, z, eyeHeight,
                    settings.isVisible());
        }

        GL11.glColor3d(1, 1, 1);

        PlayerState.getRotation().enableLightmap(0.0D);
        GL11.glEnable(2929);
        RenderUtil.end();
        GL11.glPopMatrix();

        entityTracers.clear();
    }

    private void computeMedianDistance() {
        VersionedPrefs prefs = PlayerState.getSettings();
        Collections.sort(entities, new DistanceComparator(this, prefs));

        List<Double> distances = new ArrayList<>();
        for (Map.Entry<LayoutNode, PaintSettings> entry : entityTracers.entrySet())
            distances.add(prefs.distanceTo(entry.getKey()));
        Collections.sort(distances);

        medianDistance = distances.get(distances.size() / 2);
    }

    // resolves and caches the method described by the decoded entry of the key
    private static Method resolveMethod(long key) {
        int index = TracerRenderer.type(key);
        Object cached = TracerRenderer.bootstrapCache[index];
        boolean encoded = cached instanceof String;
        if (encoded) {
            String s = TracerRenderer.string_cache[index];
            int separator = 8;
            int end = s.indexOf(separator);
            Class owner = resolveClass(Long.parseLong(s.substring(0, end), 36));
            int start = end + 1;
            end = s.indexOf(separator, start);
            String name = s.substring(start, end);
            int count = -1;
            int position = end;
            do {
                ++count;
                ++position;
            } while ((position = s.indexOf(separator, position)) > -1);
            int parameterCount = count - 1;
            Class[] parameterTypes = new Class[parameterCount];
            Class returnType = null;
            int from = end + 1;
            for (int k = 0; k < count; ++k) {
                int to = s.indexOf(8, from);
                returnType = resolveClass(Long.parseLong(s.substring(from, to), 36));
                if (k < parameterCount) {
                    parameterTypes[k] = returnType;
                }
                from = to + 1;
            }
            Class current = owner;
            Method m;
            while (true) {
                m = declaredMethod(current, name, returnType, parameterCount, parameterTypes);
                if (m != null) {
                    TracerRenderer.bootstrapCache[index] = m;
                    return m;
                }
                if (current.getName().equals("java.lang.Object")) {
                    break;
                }
                if ((current = current.getSuperclass()) == null) {
                    resolveClass(259688276225883L);
                    break;
                }
            }
            Class iface = owner;
            while (true) {
                Class[] ifaces;
                if ((ifaces = iface.getInterfaces()) != null) {
                    for (int ii = 0; ii < ifaces.length; ++ii) {
                        m = inheritedMethod(ifaces[ii], name, returnType, parameterCount, parameterTypes);
                        if (m != null) {
                            TracerRenderer.bootstrapCache[index] = m;
                            return m;
                        }
                    }
                }
                if (iface.getName().equals("java.lang.Object")) {
                    break;
                }
                if ((iface = iface.getSuperclass()) == null) {
                    iface = resolveClass(259688276225883L);
                }
            }
            StringBuffer message = new StringBuffer();
            message.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(name).append('(');
            int parameter = 0;
            while (parameter < parameterCount) {
                message.append(parameterTypes[parameter].getName());
                if (++parameter < parameterCount) {
                    message.append(", ");
                }
            }
            message.append(')');
            throw new RuntimeException(message.toString());
        }
        return ((Method) cached);
    }

    private static Class resolveClass(long key) {
        int index = TracerRenderer.type(key);
        Class resolved;
        Object cached = TracerRenderer.bootstrapCache[index];
        try {
            boolean encoded = cached instanceof String;
            if (encoded) {
                resolved = Class.forName(string_cache[index]);
                TracerRenderer.bootstrapCache[index] = resolved;
                return resolved;
            }
        } catch (Exception exc) {
            throw new RuntimeException(exc.toString());
        }
        resolved = (Class) cached;
        return resolved;
    }

    private static Field inheritedField(Class owner, String name, Class fieldType) {
        Field f = declaredField(owner, name, fieldType);
        if (f != null) {
            return f;
        }
        Class[] ifaces = owner.getInterfaces();
        if (ifaces != null) {
            for (int i = 0; i < ifaces.length; ++i) {
                Field f2 = inheritedField(ifaces[i], name, fieldType);
                if (f2 != null) {
                    return f2;
                }
            }
        }
        return null;
    }

    private static Method inheritedMethod(Class owner, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
        Method m = declaredMethod(owner, name, returnType, parameterCount, parameterTypes);
        if (m != null) {
            return m;
        }
        Class[] ifaces = owner.getInterfaces();
        if (ifaces != null) {
            for (int j = 0; j < ifaces.length; ++j) {
                Method m2 = inheritedMethod(ifaces[j], name, returnType, parameterCount, parameterTypes);
                if (m2 != null) {
                    return m2;
                }
            }
        }
        return null;
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    // resolves and caches the field described by the decoded entry of the key
    private static Field resolveField(long key) {
        int index = TracerRenderer.type(key);
        Object cached = TracerRenderer.bootstrapCache[index];
        boolean encoded = cached instanceof String;
        if (encoded) {
            String s = string_cache[index];
            int separator = 8;
            int end = s.indexOf(separator);
            Class owner = resolveClass(Long.parseLong(s.substring(0, end), 36));
            int start = end + 1;
            end = s.indexOf(separator, start);
            String name = s.substring(start, end);
            Class fieldType = resolveClass(Long.parseLong(s.substring(end + 1), 36));
            Class current = owner;
            Field f;
            while ((f = declaredField(current, name, fieldType)) == null) {
                Class[] ifaces;
                int k;
                if ((ifaces = current.getInterfaces()) != null) {
                    for (k = 0; k < ifaces.length; ++k) {
                        f = inheritedField(ifaces[k], name, fieldType);
                        if (f != null) {
                            TracerRenderer.bootstrapCache[index] = f;
                            return f;
                        }
                    }
                }
                if (current.getName().equals("java.lang.Object")) {
                    StringBuffer exc = new StringBuffer();
                    exc.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(fieldType.getName()).append(' ').append(name);
                    throw new RuntimeException(exc.toString());
                }
                current = current.getSuperclass();
                if (current == null) {
                    current = resolveClass(259688276225883L);
                }
            }
            TracerRenderer.bootstrapCache[index] = f;
            return f;
        }
        return ((Field) cached);
    }

    // decodes the entry at the index packed into the key and caches the text
    private static int type(long key) {
        int index = (int) (key >>> 46);
        if (TracerRenderer.string_cache[index] == null) {
            Object raw = TracerRenderer.bootstrapCache[index];
            if (raw instanceof String) {
                int selector = (int) (key >>> 42);
                int idx = 0;
                switch (selector & 0x3f) {
                    case 0: {
                        idx = 10;
                        break;
                    }
                    case 1: {
                        idx = 42;
                        break;
                    }
                    case 2: {
                        idx = 55;
                        break;
                    }
                    case 3: {
                        idx = 53;
                        break;
                    }
                    case 4: {
                        idx = 43;
                        break;
                    }
                    case 5: {
                        idx = 32;
                        break;
                    }
                    case 6: {
                        idx = 57;
                        break;
                    }
                    case 7: {
                        idx = 12;
                        break;
                    }
                    case 8: {
                        idx = 38;
                        break;
                    }
                    case 9: {
                        idx = 29;
                        break;
                    }
                    case 10: {
                        idx = 48;
                        break;
                    }
                    case 11: {
                        idx = 13;
                        break;
                    }
                    case 12: {
                        idx = 46;
                        break;
                    }
                    case 13: {
                        idx = 1;
                        break;
                    }
                    case 14: {
                        idx = 36;
                        break;
                    }
                    case 15: {
                        idx = 7;
                        break;
                    }
                    case 16: {
                        idx = 25;
                        break;
                    }
                    case 17: {
                        idx = 21;
                        break;
                    }
                    case 18: {
                        idx = 58;
                        break;
                    }
                    case 19: {
                        idx = 15;
                        break;
                    }
                    case 20: {
                        idx = 59;
                        break;
                    }
                    case 21: {
                        idx = 0;
                        break;
                    }
                    case 22: {
                        idx = 60;
                        break;
                    }
                    case 23: {
                        idx = 62;
                        break;
                    }
                    case 24: {
                        idx = 6;
                        break;
                    }
                    case 25: {
                        idx = 11;
                        break;
                    }
                    case 26: {
                        idx = 40;
                        break;
                    }
                    case 27: {
                        idx = 18;
                        break;
                    }
                    case 28: {
                        idx = 45;
                        break;
                    }
                    case 29: {
                        idx = 9;
                        break;
                    }
                    case 30: {
                        idx = 23;
                        break;
                    }
                    case 31: {
                        idx = 39;
                        break;
                    }
                    case 32: {
                        idx = 50;
                        break;
                    }
                    case 33: {
                        idx = 3;
                        break;
                    }
                    case 34: {
                        idx = 47;
                        break;
                    }
                    case 35: {
                        idx = 22;
                        break;
                    }
                    case 36: {
                        idx = 26;
                        break;
                    }
                    case 37: {
                        idx = 54;
                        break;
                    }
                    case 38: {
                        idx = 37;
                        break;
                    }
                    case 39: {
                        idx = 5;
                        break;
                    }
                    case 40: {
                        idx = 31;
                        break;
                    }
                    case 41: {
                        idx = 27;
                        break;
                    }
                    case 42: {
                        idx = 4;
                        break;
                    }
                    case 43: {
                        idx = 33;
                        break;
                    }
                    case 44: {
                        idx = 61;
                        break;
                    }
                    case 45: {
                        idx = 63;
                        break;
                    }
                    case 46: {
                        idx = 20;
                        break;
                    }
                    case 47: {
                        idx = 19;
                        break;
                    }
                    case 48: {
                        idx = 16;
                        break;
                    }
                    case 49: {
                        idx = 49;
                        break;
                    }
                    case 50: {
                        idx = 28;
                        break;
                    }
                    case 51: {
                        idx = 35;
                        break;
                    }
                    case 52: {
                        idx = 17;
                        break;
                    }
                    case 53: {
                        idx = 30;
                        break;
                    }
                    case 54: {
                        idx = 51;
                        break;
                    }
                    case 55: {
                        idx = 8;
                        break;
                    }
                    case 56: {
                        idx = 41;
                        break;
                    }
                    case 57: {
                        idx = 14;
                        break;
                    }
                    case 58: {
                        idx = 34;
                        break;
                    }
                    case 59: {
                        idx = 44;
                        break;
                    }
                    case 60: {
                        idx = 56;
                        break;
                    }
                    case 61: {
                        idx = 2;
                        break;
                    }
                    case 62: {
                        idx = 52;
                        break;
                    }
                    default: {
                        idx = 24;
                        break;
                    }
                }
                int base = idx;
                int keyLength = 6;
                int[] keyBytes = new int[keyLength];
                for (int i = 0; i < keyLength; ++i) {
                    idx = (int) (key >>> 7 * (5 - i));
                    idx &= 0x7f;
                    idx -= base;
                    if (idx < 0) {
                        idx += 128;
                    }
                    keyBytes[i] = idx;
                }
                char[] chars = ((String) raw).toCharArray();
                for (int i = 0; i < chars.length; ++i) {
                    idx = i % keyBytes.length;
                    int keyByte = keyBytes[idx];
                    if (keyByte == 0) {
                        break;
                    }
                    chars[i] ^= keyByte;
                }
                TracerRenderer.string_cache[index] = new String(chars);
            }
        }
        return index;
    }

    private static MethodHandle bootstrapHandle() {
        CallLinkage linkage = CallLinkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(1, MethodHandles.lookup().findStatic(TracerRenderer.class, "", lookupCallSiteType()), null);
            } catch (ReflectiveOperationException failure) {
                linkage = CallLinkage.keep(1, null, CallLinkage.failure(failure));
            } catch (LinkageError failure) {
                linkage = CallLinkage.keep(1, null, failure);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType lookupCallSiteType() {
        return MethodType.methodType(CallSite.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    private static MethodType stringSiteType() {
        return MethodType.methodType(String.class, new Class[]{int.class, long.class});
    }

    private static MethodHandle invokeHandle() {
        CallLinkage linkage = CallLinkage.cells.get(22);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(22, MethodHandles.lookup().findStatic(TracerRenderer.class, "", invokeSiteType()), null);
            } catch (ReflectiveOperationException failure) {
                linkage = CallLinkage.keep(22, null, CallLinkage.failure(failure));
            } catch (LinkageError failure) {
                linkage = CallLinkage.keep(22, null, failure);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType invokeSiteType() {
        return MethodType.methodType(Object.class, new Class[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class});
    }

    // lazily linked call sites and handles, one cell each
    private static final class CallLinkage {
        static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray<CallLinkage>(23);
        final Object value;
        final LinkageError error;

        CallLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallLinkage keep(int idx, Object value, LinkageError error) {
            cells.compareAndSet(idx, null, new CallLinkage(value, error));
            return cells.get(idx);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                Object value = bootstrap.invokeWithArguments(args);
                return MethodHandles.identity((Class<?>) args[2]).invoke(value);
            } catch (Error error) {
                throw error;
            } catch (Throwable failure) {
                throw new BootstrapMethodError(failure);
            }
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object site = bootstrap.invokeWithArguments(args);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) site).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return site;
            } catch (Error error) {
                throw error;
            } catch (Throwable failure) {
                throw new BootstrapMethodError(failure);
            }
        }

        static LinkageError failure(ReflectiveOperationException failure) {
            if (failure.getCause() instanceof LinkageError) {
                return (LinkageError) failure.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(failure.getMessage());
            if (failure instanceof IllegalAccessException) {
                error = new IllegalAccessError(failure.getMessage());
            }
            if (failure instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(failure.getMessage());
            }
            if (failure instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(failure.getMessage());
            }
            error.initCause(failure.getCause() == null ? failure : failure.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable failure) throws T {
            throw (T) failure;
        }
    }

    private static String teamFilterName(int strIdx, long key) {
        CallLinkage linkage = CallLinkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(0, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError failure) {
                linkage = CallLinkage.keep(0, null, failure);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(strIdx, key);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    private static void initStringCache() {
        Object[] cache = bootstrapCache;
        cache[0] = "";
        cache[1] = int.class;
        string_cache[1] = "java/lang/Integer";
        cache[2] = "";
        cache[3] = "";
        cache[4] = "";
    }

    static {
        initStringCache();
    }

    private static String onlyPlayersName(int strIdx, long key) {
        CallLinkage linkage = CallLinkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(3, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError failure) {
                linkage = CallLinkage.keep(3, null, failure);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(strIdx, key);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    private static String showOthersName(int strIdx, long key) {
        CallLinkage linkage = CallLinkage.cells.get(5);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(5, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError failure) {
                linkage = CallLinkage.keep(5, null, failure);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(strIdx, key);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    private static String ignoreBlockedName(int strIdx, long key) {
        CallLinkage linkage = CallLinkage.cells.get(9);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(9, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError failure) {
                linkage = CallLinkage.keep(9, null, failure);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(strIdx, key);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    private static String highlightNearbyDetail(int strIdx, long key) {
        CallLinkage linkage = CallLinkage.cells.get(12);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(12, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError failure) {
                linkage = CallLinkage.keep(12, null, failure);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(strIdx, key);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    private static String passiveRangeDetail(int strIdx, long key) {
        CallLinkage linkage = CallLinkage.cells.get(16);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(16, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError failure) {
                linkage = CallLinkage.keep(16, null, failure);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(strIdx, key);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    private static String playerColorName(int strIdx, long key) {
        CallLinkage linkage = CallLinkage.cells.get(19);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(19, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError failure) {
                linkage = CallLinkage.keep(19, null, failure);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(strIdx, key);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    private static String useFriendListName(int strIdx, long key) {
        CallLinkage linkage = CallLinkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(2, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError failure) {
                linkage = CallLinkage.keep(2, null, failure);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(strIdx, key);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    private static String otherRangeEnabledName(int strIdx, long key) {
        CallLinkage linkage = CallLinkage.cells.get(8);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(8, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError failure) {
                linkage = CallLinkage.keep(8, null, failure);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(strIdx, key);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    private static String highlightNearbyName(int strIdx, long key) {
        CallLinkage linkage = CallLinkage.cells.get(11);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(11, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError failure) {
                linkage = CallLinkage.keep(11, null, failure);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(strIdx, key);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    private static String playerRangeDetail(int strIdx, long key) {
        CallLinkage linkage = CallLinkage.cells.get(14);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(14, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError failure) {
                linkage = CallLinkage.keep(14, null, failure);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(strIdx, key);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    private static String otherRangeDetail(int strIdx, long key) {
        CallLinkage linkage = CallLinkage.cells.get(18);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(18, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError failure) {
                linkage = CallLinkage.keep(18, null, failure);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(strIdx, key);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    private static String showPassivesName(int strIdx, long key) {
        CallLinkage linkage = CallLinkage.cells.get(4);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(4, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError failure) {
                linkage = CallLinkage.keep(4, null, failure);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(strIdx, key);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    private static String passiveRangeEnabledName(int strIdx, long key) {
        CallLinkage linkage = CallLinkage.cells.get(7);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(7, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError failure) {
                linkage = CallLinkage.keep(7, null, failure);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(strIdx, key);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    private static String colorByDistanceName(int strIdx, long key) {
        CallLinkage linkage = CallLinkage.cells.get(10);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(10, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError failure) {
                linkage = CallLinkage.keep(10, null, failure);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(strIdx, key);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    private static String playerRangeName(int strIdx, long key) {
        CallLinkage linkage = CallLinkage.cells.get(13);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(13, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError failure) {
                linkage = CallLinkage.keep(13, null, failure);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(strIdx, key);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    private static String otherRangeName(int strIdx, long key) {
        CallLinkage linkage = CallLinkage.cells.get(17);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(17, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError failure) {
                linkage = CallLinkage.keep(17, null, failure);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(strIdx, key);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    private static String otherColorName(int strIdx, long key) {
        CallLinkage linkage = CallLinkage.cells.get(21);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(21, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError failure) {
                linkage = CallLinkage.keep(21, null, failure);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(strIdx, key);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    private static String passiveRangeName(int strIdx, long key) {
        CallLinkage linkage = CallLinkage.cells.get(15);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(15, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError failure) {
                linkage = CallLinkage.keep(15, null, failure);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(strIdx, key);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    private static String playerRangeEnabledName(int strIdx, long key) {
        CallLinkage linkage = CallLinkage.cells.get(6);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(6, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError failure) {
                linkage = CallLinkage.keep(6, null, failure);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(strIdx, key);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    private static String passiveColorName(int strIdx, long key) {
        CallLinkage linkage = CallLinkage.cells.get(20);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(20, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError failure) {
                linkage = CallLinkage.keep(20, null, failure);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(strIdx, key);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }
}
