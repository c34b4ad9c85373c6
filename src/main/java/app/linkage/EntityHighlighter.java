package app.linkage;

import com.google.common.collect.Lists;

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
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.lwjgl.opengl.GL11;

public class EntityHighlighter extends Module {
    private final SettingsModule modeIdle;
    private final SettingsModule modeRender;
    private final SettingsModule modeHighlight;
    private final SettingsModule modeDamage;
    private final ChoiceGroup modeMachine;
    private final ColorProperty colorSetting;
    private final BooleanOption ignoreFriends;
    private final EspRenderer worldRenderer;
    private final EspModule espModule;
    private final AttackModule attackHandler;
    public BooleanOption onlyPlayers;
    public BooleanOption onlyVisible;
    public BooleanOption useTeamFilter;
    public BooleanOption ignoreInvisible;
    public BooleanOption showOutline;
    public BooleanOption showFill;
    public BooleanOption ignoreSleeping;
    public BooleanOption showNames;
    public BooleanOption showHealth;
    public BooleanOption showArmor;
    public BooleanOption showDistance;
    public BooleanOption showItems;
    public Camera camera;
    private boolean highlightPending = false;
    private int highlightCount = 0;
    private boolean rendering;

    public EntityHighlighter() {
        super(Strings.get(1188), 0xFF00FF00, Category.ACCENT, Strings.get(1189));
        this.modeIdle = new SettingsModule(linkString0(1190, 306597953838369L));
        this.modeRender = new SettingsModule(linkString1(1191, 306597953838369L));
        this.modeHighlight = new SettingsModule(linkString2(1192, 306597953838369L));
        this.modeDamage = new SettingsModule(linkString3(1193, 306597953838369L));
        this.colorSetting = ColorProperty.fromColor(this, linkString4(1194, 306597953838369L), new Color(0xFF24BF64));
        this.ignoreFriends = BooleanOption.create(this, linkString5(1195, 306597953838369L), false, linkString6(1196, 306597953838369L));
        this.worldRenderer = new EspRenderer(this, linkString7(1197, 306597953838369L));
        this.espModule = new EspModule(this, linkString8(1198, 306597953838369L));
        this.attackHandler = new AttackModule(this, linkString9(1199, 306597953838369L));
        this.onlyPlayers = BooleanOption.create(this, linkString10(1200, 306597953838369L), false, linkString11(1201, 306597953838369L));
        this.onlyVisible = BooleanOption.create(this, linkString12(1202, 306597953838369L), false, linkString13(1203, 306597953838369L));
        this.useTeamFilter = BooleanOption.create(this, linkString14(1204, 306597953838369L), false);
        this.ignoreInvisible = BooleanOption.create(this, linkString15(1205, 306597953838369L), false);
        this.showOutline = BooleanOption.create(this, linkString16(1206, 306597953838369L), false, linkString17(1207, 306597953838369L));
        this.showFill = BooleanOption.create(this, linkString18(1208, 306597953838369L), false, linkString19(1209, 306597953838369L));
        this.ignoreSleeping = BooleanOption.create(this, linkString20(1210, 306597953838369L), true, linkString21(1211, 306597953838369L));
        this.showNames = BooleanOption.create(this, linkString22(1212, 306597953838369L), false, linkString23(1213, 306597953838369L));
        this.showHealth = BooleanOption.create(this, linkString24(1214, 306597953838369L), false, linkString25(1215, 306597953838369L));
        this.showArmor = BooleanOption.create(this, linkString26(1216, 306597953838369L), false, linkString27(1217, 306597953838369L));
        this.showDistance = BooleanOption.create(this, linkString28(1218, 306597953838369L), false, linkString29(1219, 306597953838369L));
        this.showItems = BooleanOption.create(this, linkString30(1220, 306597953838369L), false, linkString31(1221, 306597953838369L));
        this.camera = PlayerState.getCamera();
        this.showOutline.addChildren(new ReflectiveNode[]{this.showFill});
        this.modeMachine = ChoiceGroup.create(this, linkString32(1222, 306597953838369L), this.modeIdle, this.modeIdle, this.modeRender, this.modeDamage, this.modeHighlight);
        this.ignoreSleeping.addChildren(new ReflectiveNode[]{this.onlyVisible});
        this.showHealth.addChildren(this.showArmor, this.showDistance);
        this.modeMachine.addRules(this.showOutline, this.ignoreSleeping, this.onlyVisible, this.showNames, this.showHealth);
        this.modeMachine.addRule(this.ignoreSleeping, this.modeRender);
        this.modeMachine.addRule(this.onlyVisible, this.modeRender);
        this.modeMachine.addRule(this.showArmor, this.modeRender);
        this.modeMachine.addRule(this.showDistance, this.modeRender);
        this.modeMachine.addRule(this.showNames, this.modeRender);
        this.modeMachine.addRule(this.showHealth, this.modeRender);
        this.modeMachine.addRule(this.showOutline, this.modeIdle);
        this.addSettings(this.colorSetting, this.modeMachine, this.showOutline, this.showFill, this.ignoreSleeping, this.onlyVisible, this.showNames, this.showHealth, this.showArmor, this.showDistance, this.ignoreFriends, this.ignoreInvisible);
    }

    public boolean isHighlighting() {
        return this.modeMachine.getAngle() == this.modeHighlight && this.rendering;
    }

    @Override
    public void renderWorld(RenderTickEvent event) {
        if (HitboxRenderer.isDisabled()) {
            return;
        }

        if (this.modeMachine.getAngle() == this.modeRender) {
            this.espModule.render(event);
        }

        if (this.modeMachine.getAngle() == this.modeDamage) {
            this.attackHandler.render(event);
        }

        if (this.modeMachine.getAngle() == this.modeIdle) {
            this.worldRenderer.render(event);
        }
        if (this.modeMachine.getAngle() == this.modeHighlight && this.highlightPending && this.highlightCount >= 10) {
            PlayerState.getRotation().disableLightmap(0.0);
            VersionedPrefs player = PlayerState.getSettings();
            ShapeHandle world = player.getShape();
            StencilState.ensureStencilBuffer();
            int displayList = GL11.glGenLists(1);
            StencilState.getInstance().enterStencil();
            GL11.glPushMatrix();
            RenderUtil.begin();
            PlayerState.getRotation().advance(event.getTicks(), 0);
            GL11.glDisable(GL11.GL_DEPTH_TEST);
            StencilState.getInstance().pushStencilTest(true);
            GL11.glNewList(displayList, GL11.GL_COMPILE);
            Color color = this.colorSetting.isEffectivelyEnabled();
            GL11.glColor4d(color.getRed(), color.getGreen(), color.getBlue(), color.getAlpha());

            for (Object entity : world.getEntityList()) {
                EntityHandle2 target = new EntityHandle2(entity);
                if ((!AppController2.instance.getFilter().isFiltered(target) || !this.ignoreInvisible.getAngle())
                        && (!this.onlyPlayers.getAngle()
                        || (!useTeamFilter.getAngle()
                        ? AppController2.instance.getFilter().matches(target, false)
                        : AppController2.instance.getGameState().isFiltered(target.getDisplayName())))
                        && !target.equals(player)
                        && target.isInstanceOf(LinkedStrings.livingClass)) {

                    GL11.glPushMatrix();
                    GL11.glLineWidth(3.0F);
                    GL11.glEnable(3042);
                    GL11.glEnable(2848);
                    GL11.glDisable(3008);
                    GL11.glDisable(3553);
                    double dx = target.getLastX() + (target.getTargetX() - target.getLastX()) * event.getTicks() - PlayerState.getCamera().getInterpX();
                    double dy = target.getLastZ() + (target.getZ() - target.getLastZ()) * event.getTicks() - PlayerState.getCamera().getInterpY();
                    double posZ = target.getX() + (target.getMotionY() - target.getX()) * event.getTicks() - PlayerState.getCamera().getInterpZ();
                    EntityList entityList = new EntityList<>(PlayerState.getCamera().offsetBy(target).getRenderList());

                    if (entityList.isRenderable()) {
                        this.rendering = true;
                        GlState.disableLighting();
                        ArrayList savedEntities = null;
                        // Newer versions render the entity without its attached entries, which are restored afterwards
                        if (JavaVersion.getMajorVersion() > 13) {
                            savedEntities = Lists.newArrayList(entityList.getEntities());
                            entityList.getEntities().clear();
                        }

                        GL11.glPushMatrix();
                        PlayerState.getRotation().disableLightmap(0.0);
                        entityList.renderEntity(target, dx, dy, posZ, event.getTicks(), event.getTicks());
                        RenderUtil.setColorRgb(this.colorSetting.isEffectivelyEnabled().getRGB());
                        GL11.glPopMatrix();
                        if (JavaVersion.getMajorVersion() > 13) {
                            entityList.setEntities(savedEntities);
                        }


                        GlState.enableLighting();
                        this.rendering = false;
                    }

                    GL11.glDisable(GL11.GL_BLEND);
                    GL11.glEnable(GL11.GL_TEXTURE_2D);
                    GL11.glEnable(GL11.GL_ALPHA_TEST);
                    GL11.glPopMatrix();
                }
            }
            PlayerState.getRotation().disableLightmap(0.0);
            GL11.glEndList();
            GL11.glPolygonMode(GL11.GL_FRONT_AND_BACK, GL11.GL_LINE);
            GL11.glCallList(displayList);
            GL11.glPolygonMode(GL11.GL_FRONT_AND_BACK, GL11.GL_POINT);
            GL11.glCallList(displayList);
            StencilState.getInstance().pushStencilTest(false);
            GL11.glPolygonMode(GL11.GL_FRONT_AND_BACK, GL11.GL_FILL);
            GL11.glCallList(displayList);
            StencilState.getInstance().pushEqual();
            GL11.glPolygonMode(GL11.GL_FRONT_AND_BACK, GL11.GL_LINE);
            GL11.glCallList(displayList);
            GL11.glPolygonMode(GL11.GL_FRONT_AND_BACK, GL11.GL_POINT);
            GL11.glCallList(displayList);
            GL11.glPolygonMode(GL11.GL_FRONT_AND_BACK, GL11.GL_FILL);
            StencilState.getInstance().popStencil();
            GL11.glEnable(GL11.GL_DEPTH_TEST);
            GL11.glDeleteLists(displayList, 1);
            RenderUtil.end();
            GL11.glPopMatrix();
            GL11.glColor4d(color.getRed(), color.getGreen(), color.getBlue(), color.getAlpha());
            PlayerState.getRotation().enableLightmap(1.0);
        }
    }

    @Override
    public void onTick() {
        if (HitboxRenderer.isDisabled()) {
            return;
        }
        if (this.modeMachine.getAngle() == this.modeRender) {
            this.espModule.onTick();
        }

    }

    @Override
    public void onAttack(EntityEvent event) {
        if (HitboxRenderer.isDisabled()) {
            return;
        }
        if (this.modeMachine.getAngle() == this.modeHighlight) {
            if (this.rendering && JavaVersion.getMajorVersion() == 13) {
                RenderUtil.begin();
                RenderUtil.setColor(this.colorSetting.isEffectivelyEnabled());
                RenderUtil.end();
            } else if (!event.getEntity().isInstanceOf(LinkedStrings.playerClass)) {
                if (event.getEntity().isInstanceOf(LinkedStrings.livingClass)) {
                    this.highlightPending = true;
                    ++this.highlightCount;
                }
            }
        }
    }

    @Override
    public void onClientPlayer(PartialTickEvent event) {
        if (HitboxRenderer.isDisabled()) {
            return;
        }
        if ((!AppController2.instance.getFilter().isFiltered((EntityHandle2) event.getClientPlayer()) || !this.ignoreInvisible.getAngle())
                && (!this.onlyPlayers.getAngle()
                || (!useTeamFilter.getAngle()
                ? AppController2.instance.getFilter().matches((EntityHandle2) event.getClientPlayer(), false)
                : AppController2.instance.getGameState().isFiltered(event.getClientPlayer().getDisplayName())))) {

            if (this.modeMachine.getAngle() == this.modeHighlight) {
                if (PlayerState.getStats().isSpectating()) {
                    return;
                }
                if (this.rendering) {
                    event.getForgeEvent().setCancelled(true);
                    FlagAccessor forgeEvent = (FlagAccessor) event.getForgeEvent();
                    forgeEvent.setLocked(false);
                    forgeEvent.setHidden(false);
                    forgeEvent.setAllowed(false);
                }

            }

        }
    }

    @Override
    public void onDamage(RenderPartialEvent event) {
        if (this.modeMachine.getAngle() == this.modeDamage) {
            this.attackHandler.onDamage(event);
        }
    }

    @Override
    public void onEntityUpdate(EntityMoveEvent event) {
        if (HitboxRenderer.isDisabled()) {
            return;
        }
        if ((!AppController2.instance.getFilter().isFiltered(event.getEntity()) || !this.ignoreInvisible.getAngle())
                && (!this.onlyPlayers.getAngle() || (!useTeamFilter.getAngle() ? AppController2.instance.getFilter().matches(event.getEntity(), false) : AppController2.instance.getGameState().isFiltered(event.getEntity().getDisplayName())))) {
            if (this.modeMachine.getAngle() == this.modeHighlight) {
                if (PlayerState.getStats().isSpectating()) {
                    return;
                }
                VersionedPrefs player = PlayerState.getSettings();
                if (event.getEntity().equals(player)) {
                    return;
                }

                if (this.rendering) {
                    event.setCancelled(true);
                }

            } else {
                if (this.modeMachine.getAngle() == this.modeRender) {
                    this.espModule.onEntityUpdate(event);
                }

            }
        }
    }

    @Override
    public void onEntityEvent(EntityLivingEvent event) {
        if (HitboxRenderer.isDisabled()) {
            return;
        }
        if (AppController2.instance.getFilter().isFiltered(event.getEntity()) && this.ignoreInvisible.getAngle()) {
            return;
        }
        if (this.onlyPlayers.getAngle() && (useTeamFilter.getAngle() ? !AppController2.instance.getGameState().isFiltered(event.getEntity().getDisplayName()) : !AppController2.instance.getFilter().matches(event.getEntity(), false))) {
            return;
        }
        if (this.modeMachine.getAngle() == this.modeHighlight) {
            if (PlayerState.getStats().isSpectating()) {
                return;
            }
            if (this.rendering) {
                ((LevelAccessor) event.getForgeEvent()).setLevel(0);
            }

        }
    }

    public Color getEntityColor(Object entity) {
        if (HitboxRenderer.isDisabled()) {
            return null;
        }

        if (!LinkedStrings.entityClass.isInstance(entity)) {
            return null;
        } else if (entity.equals(PlayerState.getSettings())) {
            return null;
        } else if (!this.ignoreFriends.getAngle() && TargetUtils.isTarget(new LayoutNode(entity))) {
            return null;
        } else {
            LayoutNode node = new LayoutNode(entity);
            if (AppController2.instance.getFilter().isFiltered(node) && this.ignoreInvisible.getAngle()) {
                return null;
            } else {

                if (LinkedStrings.itemClass.isInstance(entity)) {
                    MutableColor color = AppController2.instance.getFilter().getColor(new MotionHandle(entity));
                    if (color == null) {
                        color = this.colorSetting.isEffectivelyEnabled();
                    }

                    return color;
                } else {
                    return null;
                }
            }
        }
    }

    private static CallSite bootstrapCallSite(MethodHandles.Lookup lookup, String name, MethodType type) {
        MutableCallSite site = new MutableCallSite(type);

        try {
            MethodHandle invoker = linkHandle1();
            Object target = invoker.asCollector(Object[].class, type.parameterCount());
            target = MethodHandles.insertArguments((MethodHandle) target, 0, lookup, site, name, type);
            target = MethodHandles.explicitCastArguments((MethodHandle) target, type);
            site.setTarget((MethodHandle) target);
            return site;
        } catch (Exception e) {
            throw new RuntimeException("" + " : " + name + " : " + type.toString(), e);
        }
    }

    // The first character of the name selects the kind of member handle to build
    private static MethodHandle bootstrapHandle(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, long key) {
        MethodHandle handle = null;
        Field field = null;
        Method method = null;
        char kind = name.charAt(0);

        try {
            if (kind != 'l' && kind != 254 && kind != 231 && kind != 186) {
                method = resolveMethod(key);
                Class owner = method.getDeclaringClass();
                String memberName = method.getName();
                MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (kind == 164) {
                    handle = lookup.findVirtual(owner, memberName, methodType);
                } else if (kind == 207) {
                    handle = lookup.findStatic(owner, memberName, methodType);
                } else {
                    handle = lookup.findSpecial(owner, memberName, methodType, owner);
                }
            } else {
                field = resolveField(key);
                Class owner = field.getDeclaringClass();
                String memberName = field.getName();
                Class fieldType = field.getType();
                if (kind == 'l') {
                    handle = lookup.findGetter(owner, memberName, fieldType);
                } else if (kind == 254) {
                    handle = lookup.findSetter(owner, memberName, fieldType);
                } else if (kind == 231) {
                    handle = lookup.findStaticGetter(owner, memberName, fieldType);
                } else {
                    handle = lookup.findStaticSetter(owner, memberName, fieldType);
                }
            }

            handle = MethodHandles.dropArguments(handle, type.parameterCount() - 1, new Class[]{long.class});
            return handle;
        } catch (Exception e) {
            StringBuilder message = new StringBuilder();
            message.append(e.getClass().getName());
            message.append(" : ");
            message.append(field != null ? field.toString() : (method != null ? method.toString() : " null "));
            message.append(" : ");
            message.append(e.toString());
            throw new RuntimeException(message.toString());
        }
    }

    private static Object bootstrapInvoke(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, Object[] arguments) {
        try {
            long key = (Long) arguments[arguments.length - 1];
            MethodHandle handle = bootstrapHandle(lookup, site, name, type, key);
            site.setTarget(MethodHandles.explicitCastArguments(handle, type));
            return handle.asSpreader(Object[].class, arguments.length).invoke(arguments);
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // Decodes the cell's stored name in place, using the key bits as the XOR mask
    private static int decodeCell(long key) {
        int cell = (int) (key >>> 46);
        if (linkNames[cell] != null) {
            return cell;
        } else {
            Object encoded = linkObjects[cell];
            if (!(encoded instanceof String)) {
                return cell;
            } else {
                int offset = 0;
                int index;
                switch ((int) (key >>> 42 & 63L)) {
                    case 0:
                        offset = 60;
                        break;
                    case 1:
                        offset = 44;
                        break;
                    case 2:
                        offset = 35;
                        break;
                    case 3:
                        offset = 56;
                        break;
                    case 4:
                        offset = 19;
                        break;
                    case 5:
                        offset = 37;
                        break;
                    case 6:
                        offset = 17;
                        break;
                    case 7:
                        offset = 26;
                        break;
                    case 8:
                        offset = 6;
                        break;
                    case 9:
                        offset = 62;
                        break;
                    case 10:
                        offset = 45;
                        break;
                    case 11:
                        offset = 20;
                        break;
                    case 12:
                        offset = 14;
                        break;
                    case 13:
                        offset = 31;
                        break;
                    case 14:
                        offset = 50;
                        break;
                    case 15:
                        offset = 24;
                        break;
                    case 16:
                        offset = 7;
                        break;
                    case 17:
                        offset = 54;
                        break;
                    case 18:
                        offset = 61;
                        break;
                    case 19:
                        offset = 58;
                        break;
                    case 20:
                        offset = 57;
                        break;
                    case 21:
                        offset = 1;
                        break;
                    case 22:
                        offset = 46;
                        break;
                    case 23:
                        offset = 21;
                        break;
                    case 24:
                        offset = 42;
                        break;
                    case 25:
                        offset = 27;
                        break;
                    case 26:
                        offset = 0;
                        break;
                    case 27:
                        offset = 36;
                        break;
                    case 28:
                        offset = 30;
                        break;
                    case 29:
                        offset = 52;
                        break;
                    case 30:
                        offset = 8;
                        break;
                    case 31:
                        offset = 48;
                        break;
                    case 32:
                        offset = 43;
                        break;
                    case 33:
                        offset = 63;
                        break;
                    case 34:
                        offset = 40;
                        break;
                    case 35:
                        offset = 22;
                        break;
                    case 36:
                        offset = 39;
                        break;
                    case 37:
                        offset = 51;
                        break;
                    case 38:
                        offset = 18;
                        break;
                    case 39:
                        offset = 49;
                        break;
                    case 40:
                        offset = 47;
                        break;
                    case 41:
                        offset = 38;
                        break;
                    case 42:
                        offset = 16;
                        break;
                    case 43:
                        offset = 25;
                        break;
                    case 44:
                        offset = 53;
                        break;
                    case 45:
                        offset = 4;
                        break;
                    case 46:
                        offset = 29;
                        break;
                    case 47:
                        offset = 10;
                        break;
                    case 48:
                        offset = 33;
                        break;
                    case 49:
                        offset = 23;
                        break;
                    case 50:
                        offset = 32;
                        break;
                    case 51:
                        offset = 5;
                        break;
                    case 52:
                        offset = 3;
                        break;
                    case 53:
                        offset = 41;
                        break;
                    case 54:
                        offset = 9;
                        break;
                    case 55:
                        offset = 13;
                        break;
                    case 56:
                        offset = 28;
                        break;
                    case 57:
                        offset = 12;
                        break;
                    case 58:
                        offset = 11;
                        break;
                    case 59:
                        offset = 2;
                        break;
                    case 60:
                        offset = 15;
                        break;
                    case 61:
                        offset = 55;
                        break;
                    case 62:
                        offset = 34;
                        break;
                    default:
                        offset = 59;
                }

                int base = offset;
                int[] masks = new int[6];

                for (index = 0; index < masks.length; ++index) {
                    int value = (int) (key >>> 7 * (6 - 1 - index) & 127L) - base;
                    if (value < 0) {
                        value += 128;
                    }

                    masks[index] = value;
                }

                char[] chars = ((String) encoded).toCharArray();

                for (index = 0; index < chars.length; ++index) {
                    int mask = masks[index % masks.length];
                    if (mask == 0) {
                        break;
                    }

                    chars[index] ^= mask;
                }

                linkNames[cell] = new String(chars);
                return cell;
            }
        }
    }

    // The decoded descriptor holds the owner class, the method name and then the parameter and return classes
    private static Method resolveMethod(long key) {
        int cellIndex = decodeCell(key);
        Object cached = linkObjects[cellIndex];
        if (cached instanceof String) {
            String descriptor = linkNames[cellIndex];
            int start = descriptor.indexOf(8);
            Class owner = resolveClass(Long.parseLong(descriptor.substring(0, start), Character.MAX_RADIX));
            int end = descriptor.indexOf(8, ++start);
            String methodName = descriptor.substring(start, end);
            int scan = end;
            int classCount = -1;
            do {
                ++classCount;
                ++scan;
            } while ((scan = descriptor.indexOf(8, scan)) > -1);

            int paramCount = classCount - 1;
            Class[] paramTypes = new Class[paramCount];
            Class returnType = null;

            int pos = end + 1;
            for (int i = 0; i < classCount; i++) {
                int nextPos = descriptor.indexOf(8, pos);
                Class cls = resolveClass(Long.parseLong(descriptor.substring(pos, nextPos), Character.MAX_RADIX));
                returnType = cls;
                if (i < paramCount) {
                    paramTypes[i] = cls;
                }
                pos = nextPos + 1;
            }

            Class current = owner;
            while (true) {
                Method result = findMethodExact(current, methodName, returnType, paramCount, paramTypes);
                if (result != null) {
                    linkObjects[cellIndex] = result;
                    return result;
                }
                if (current.getName().equals("java.lang.Object")) {
                    break;
                }
                if ((current = current.getSuperclass()) == null) {
                    resolveClass(248515518522281L);
                    break;
                }
            }
            current = owner;
            while (true) {
                Class[] interfaces = current.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; i++) {
                        Method result = findMethodInInterfaces(interfaces[i], methodName, returnType, paramCount, paramTypes);
                        if (result != null) {
                            linkObjects[cellIndex] = result;
                            return result;
                        }
                    }
                }

                if (current.getName().equals("java.lang.Object")) {
                    break;
                }
                if ((current = current.getSuperclass()) == null) {
                    current = resolveClass(248515518522281L);
                }
            }

            StringBuffer classBuf = new StringBuffer();
            classBuf.append("NoSuchMethodException in ");
            classBuf.append(owner.getName());
            classBuf.append(' ');
            classBuf.append(returnType.getName());
            classBuf.append(' ');
            classBuf.append(methodName);
            classBuf.append('(');
            int pos2 = 0;
            while(pos2 < paramCount) {
                classBuf.append(paramTypes[pos2].getName());
                if(++pos2 < paramCount)
                    classBuf.append(", ");
            }
            classBuf.append(')');
            throw new RuntimeException(classBuf.toString());
        } else {
            return (Method) cached;
        }
    }

    private static Class resolveClass(long key) {
        Object cached = null;
        int cellIndex = decodeCell(key);
        cached = linkObjects[cellIndex];
        try {
            if (cached instanceof String) {
                Class loaded = Class.forName(linkNames[cellIndex]);
                linkObjects[cellIndex] = loaded;
                return loaded;
            }
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
        Class resolved = (Class) cached;
        return resolved;
    }

    private static Field findFieldExact(Class owner, String name, Class type) {
        Field[] fields;
        int count = (fields = owner.getDeclaredFields()).length;

        for (int i = 0; i < count; ++i) {
            Field field = fields[i];
            if (field.getName().equals(name) && field.getType() == type) {
                return field;
            }
        }

        return null;
    }

    private static Field findFieldInInterfaces(Class owner, String name, Class type) {
        Field field = findFieldExact(owner, name, type);
        if (field != null) {
            return field;
        } else {
            Class[] interfaces = owner.getInterfaces();
            if (interfaces != null) {
                for (int i = 0; i < interfaces.length; ++i) {
                    field = findFieldInInterfaces(interfaces[i], name, type);
                    if (field != null) {
                        return field;
                    }
                }
            }

            return null;
        }
    }

    private static Method findMethodExact(Class owner, String name, Class returnType, int paramCount, Class[] paramTypes) {
        Method[] methods;
        int count = (methods = owner.getDeclaredMethods()).length;

        for (int i = 0; i < count; ++i) {
            Method method = methods[i];
            if (method.getName().equals(name) && method.getReturnType() == returnType) {
                Class[] actualTypes = method.getParameterTypes();
                if (actualTypes.length == paramCount) {
                    if (paramCount == 0) {
                        return method;
                    }
                    for (int index = 0; index < paramCount; ++index) {
                        if (actualTypes[index] != paramTypes[index]) {
                            break;
                        }
                        if (index == paramCount - 1) {
                            return method;
                        }
                    }
                }
            }
        }

        return null;
    }

    private static Method findMethodInInterfaces(Class owner, String name, Class returnType, int paramCount, Class[] paramTypes) {
        Method method = findMethodExact(owner, name, returnType, paramCount, paramTypes);
        if (method != null) {
            return method;
        } else {
            Class[] interfaces = owner.getInterfaces();
            if (interfaces != null) {
                for (int i = 0; i < interfaces.length; ++i) {
                    method = findMethodInInterfaces(interfaces[i], name, returnType, paramCount, paramTypes);
                    if (method != null) {
                        return method;
                    }
                }
            }

            return null;
        }
    }

    // The decoded descriptor holds the owner class, the field name and the field type
    private static Field resolveField(long key) {
        int cellIndex = decodeCell(key);
        Object cached = linkObjects[cellIndex];
        if (cached instanceof String) {
            String descriptor = linkNames[cellIndex];
            int start = descriptor.indexOf(8);
            Class owner = resolveClass(Long.parseLong(descriptor.substring(0, start), Character.MAX_RADIX));
            int end = descriptor.indexOf(8, ++start);
            String fieldName = descriptor.substring(start, end);
            Class fieldType = resolveClass(Long.parseLong(descriptor.substring(++end), Character.MAX_RADIX));
            Class current = owner;

            while (true) {
                Field result = findFieldExact(current, fieldName, fieldType);
                if (result != null) {
                    linkObjects[cellIndex] = result;
                    return result;
                }

                Class[] interfaces = current.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; ++i) {
                        result = findFieldInInterfaces(interfaces[i], fieldName, fieldType);
                        if (result != null) {
                            linkObjects[cellIndex] = result;
                            return result;
                        }
                    }
                }

                if (current.getName().equals("java.lang.Object")) {
                    StringBuffer message = new StringBuffer();
                    message.append("NoSuchFieldException in ");
                    message.append(owner.getName());
                    message.append(' ');
                    message.append(fieldType.getName());
                    message.append(' ');
                    message.append(fieldName);
                    throw new RuntimeException(message.toString());
                }

                current = current.getSuperclass();
                if (current == null) {
                    current = resolveClass(248515518522281L);
                }
            }
        } else {
            return (Field) cached;
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static final class LinkageCell {
        static final AtomicReferenceArray<LinkageCell> cells;
        final Object value;
        final LinkageError error;

        static {
            cells = new AtomicReferenceArray<>(35);
        }

        LinkageCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static LinkageCell keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new LinkageCell(value, error));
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
                } else if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                } else {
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
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                } else {
                    MethodHandle identity = MethodHandles.identity((Class) arguments[2]);
                    return identity.invoke(bootstrap.invokeWithArguments(arguments));
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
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

                error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
                return error;
            }
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    private static final Object[] linkObjects = new Object[5];
    private static final String[] linkNames = new String[5];

    private static String linkString0(int index, long key) {
        LinkageCell linked = LinkageCell.cells.get(0);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(0, LinkageCell.site(linkHandle0(), MethodHandles.lookup(), "", linkType1()), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(0, (Object)null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    private static MethodHandle linkHandle0() {
        LinkageCell linked = LinkageCell.cells.get(1);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(1, MethodHandles.lookup().findStatic(EntityHighlighter.class, "", linkType0()), null);
            } catch (ReflectiveOperationException error) {
                linked = LinkageCell.keep(1, (Object)null, LinkageCell.failure(error));
            } catch (LinkageError error) {
                linked = LinkageCell.keep(1, (Object)null, error);
            }
        }

        return (MethodHandle) linked.get();
    }

    private static MethodType linkType0() {
        Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType linkType1() {
        Class[] parameters = new Class[]{int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String linkString1(int index, long key) {
        LinkageCell linked = LinkageCell.cells.get(2);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(2, LinkageCell.site(linkHandle0(), MethodHandles.lookup(), "", linkType1()), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(2, (Object)null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    private static String linkString2(int index, long key) {
        LinkageCell linked = LinkageCell.cells.get(3);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(3, LinkageCell.site(linkHandle0(), MethodHandles.lookup(), "", linkType1()), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(3, (Object)null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    private static String linkString3(int index, long key) {
        LinkageCell linked = LinkageCell.cells.get(4);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(4, LinkageCell.site(linkHandle0(), MethodHandles.lookup(), "", linkType1()), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(4, (Object)null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    private static String linkString4(int index, long key) {
        LinkageCell linked = LinkageCell.cells.get(5);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(5, LinkageCell.site(linkHandle0(), MethodHandles.lookup(), "", linkType1()), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(5, (Object)null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    private static String linkString5(int index, long key) {
        LinkageCell linked = LinkageCell.cells.get(6);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(6, LinkageCell.site(linkHandle0(), MethodHandles.lookup(), "", linkType1()), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(6, (Object)null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    private static String linkString6(int index, long key) {
        LinkageCell linked = LinkageCell.cells.get(7);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(7, LinkageCell.site(linkHandle0(), MethodHandles.lookup(), "", linkType1()), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(7, (Object)null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    private static String linkString7(int index, long key) {
        LinkageCell linked = LinkageCell.cells.get(8);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(8, LinkageCell.site(linkHandle0(), MethodHandles.lookup(), "", linkType1()), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(8, (Object)null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    private static String linkString8(int index, long key) {
        LinkageCell linked = LinkageCell.cells.get(9);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(9, LinkageCell.site(linkHandle0(), MethodHandles.lookup(), "", linkType1()), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(9, (Object)null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    private static String linkString9(int index, long key) {
        LinkageCell linked = LinkageCell.cells.get(10);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(10, LinkageCell.site(linkHandle0(), MethodHandles.lookup(), "", linkType1()), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(10, (Object)null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    private static String linkString10(int index, long key) {
        LinkageCell linked = LinkageCell.cells.get(11);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(11, LinkageCell.site(linkHandle0(), MethodHandles.lookup(), "", linkType1()), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(11, (Object)null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    private static String linkString11(int index, long key) {
        LinkageCell linked = LinkageCell.cells.get(12);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(12, LinkageCell.site(linkHandle0(), MethodHandles.lookup(), "", linkType1()), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(12, (Object)null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    private static String linkString12(int index, long key) {
        LinkageCell linked = LinkageCell.cells.get(13);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(13, LinkageCell.site(linkHandle0(), MethodHandles.lookup(), "", linkType1()), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(13, (Object)null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    private static String linkString13(int index, long key) {
        LinkageCell linked = LinkageCell.cells.get(14);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(14, LinkageCell.site(linkHandle0(), MethodHandles.lookup(), "", linkType1()), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(14, (Object)null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    private static String linkString14(int index, long key) {
        LinkageCell linked = LinkageCell.cells.get(15);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(15, LinkageCell.site(linkHandle0(), MethodHandles.lookup(), "", linkType1()), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(15, (Object)null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    private static String linkString15(int index, long key) {
        LinkageCell linked = LinkageCell.cells.get(16);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(16, LinkageCell.site(linkHandle0(), MethodHandles.lookup(), "", linkType1()), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(16, (Object)null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    private static String linkString16(int index, long key) {
        LinkageCell linked = LinkageCell.cells.get(17);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(17, LinkageCell.site(linkHandle0(), MethodHandles.lookup(), "", linkType1()), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(17, (Object)null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    private static String linkString17(int index, long key) {
        LinkageCell linked = LinkageCell.cells.get(18);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(18, LinkageCell.site(linkHandle0(), MethodHandles.lookup(), "", linkType1()), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(18, (Object)null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    private static String linkString18(int index, long key) {
        LinkageCell linked = LinkageCell.cells.get(19);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(19, LinkageCell.site(linkHandle0(), MethodHandles.lookup(), "", linkType1()), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(19, (Object)null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    private static String linkString19(int index, long key) {
        LinkageCell linked = LinkageCell.cells.get(20);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(20, LinkageCell.site(linkHandle0(), MethodHandles.lookup(), "", linkType1()), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(20, (Object)null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    private static String linkString20(int index, long key) {
        LinkageCell linked = LinkageCell.cells.get(21);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(21, LinkageCell.site(linkHandle0(), MethodHandles.lookup(), "", linkType1()), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(21, (Object)null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    private static String linkString21(int index, long key) {
        LinkageCell linked = LinkageCell.cells.get(22);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(22, LinkageCell.site(linkHandle0(), MethodHandles.lookup(), "", linkType1()), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(22, (Object)null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    private static String linkString22(int index, long key) {
        LinkageCell linked = LinkageCell.cells.get(23);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(23, LinkageCell.site(linkHandle0(), MethodHandles.lookup(), "", linkType1()), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(23, (Object)null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    private static String linkString23(int index, long key) {
        LinkageCell linked = LinkageCell.cells.get(24);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(24, LinkageCell.site(linkHandle0(), MethodHandles.lookup(), "", linkType1()), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(24, (Object)null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    private static String linkString24(int index, long key) {
        LinkageCell linked = LinkageCell.cells.get(25);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(25, LinkageCell.site(linkHandle0(), MethodHandles.lookup(), "", linkType1()), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(25, (Object)null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    private static String linkString25(int index, long key) {
        LinkageCell linked = LinkageCell.cells.get(26);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(26, LinkageCell.site(linkHandle0(), MethodHandles.lookup(), "", linkType1()), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(26, (Object)null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    private static String linkString26(int index, long key) {
        LinkageCell linked = LinkageCell.cells.get(27);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(27, LinkageCell.site(linkHandle0(), MethodHandles.lookup(), "", linkType1()), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(27, (Object)null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    private static String linkString27(int index, long key) {
        LinkageCell linked = LinkageCell.cells.get(28);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(28, LinkageCell.site(linkHandle0(), MethodHandles.lookup(), "", linkType1()), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(28, (Object)null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    private static String linkString28(int index, long key) {
        LinkageCell linked = LinkageCell.cells.get(29);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(29, LinkageCell.site(linkHandle0(), MethodHandles.lookup(), "", linkType1()), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(29, (Object)null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    private static String linkString29(int index, long key) {
        LinkageCell linked = LinkageCell.cells.get(30);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(30, LinkageCell.site(linkHandle0(), MethodHandles.lookup(), "", linkType1()), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(30, (Object)null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    private static String linkString30(int index, long key) {
        LinkageCell linked = LinkageCell.cells.get(31);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(31, LinkageCell.site(linkHandle0(), MethodHandles.lookup(), "", linkType1()), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(31, (Object)null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    private static String linkString31(int index, long key) {
        LinkageCell linked = LinkageCell.cells.get(32);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(32, LinkageCell.site(linkHandle0(), MethodHandles.lookup(), "", linkType1()), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(32, (Object)null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    private static String linkString32(int index, long key) {
        LinkageCell linked = LinkageCell.cells.get(33);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(33, LinkageCell.site(linkHandle0(), MethodHandles.lookup(), "", linkType1()), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(33, (Object)null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    private static MethodHandle linkHandle1() {
        LinkageCell linked = LinkageCell.cells.get(34);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(34, MethodHandles.lookup().findStatic(EntityHighlighter.class, "", linkType2()), null);
            } catch (ReflectiveOperationException error) {
                linked = LinkageCell.keep(34, (Object)null, LinkageCell.failure(error));
            } catch (LinkageError error) {
                linked = LinkageCell.keep(34, (Object)null, error);
            }
        }

        return (MethodHandle) linked.get();
    }

    private static MethodType linkType2() {
        Class[] parameters = new Class[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
        return MethodType.methodType(Object.class, parameters);
    }

    static {
        initConstants();
    }

    private static void initConstants() {
        Object[] constants = linkObjects;
        constants[0] = "";
        constants[1] = Integer.TYPE;
        linkNames[1] = "java/lang/Integer";
        constants[2] = "";
        constants[3] = "";
        constants[4] = "";
    }
}
