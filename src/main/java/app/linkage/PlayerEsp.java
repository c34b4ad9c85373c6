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
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.lwjgl.opengl.GL11;

public class PlayerEsp extends Module {
    private final String descriptionCode;
    private final String evenCode;
    private final String weakerCode;
    private final String strongerCode;

    private final Color backgroundColor;
    private final Color accentColor;

    private final BooleanOption hideFriends,
            scaleByDistance, hideNpcs,
            showPlayers, showHealth, showHealthText, showHeldItem,
            showDistance, useEnchantBonus;
    private final BoundedSlider maxPlayerDistance, scale, backgroundAlpha;
    private final BooleanOption showMobs, showMobHealth, showMobName, showMobDistance;
    private final BoundedSlider maxMobDistance;
    private final BooleanOption showAnimals, showAnimalHealth, showAnimalName, showAnimalDistance;
    private final BoundedSlider maxAnimalDistance;
    private final BooleanOption enabled;

    private final DynamicLinker13 healthFormat;
    private final Sensor[] damageItems, itemDurability;
    private final HashMap<Integer, ObjectHandle> playerBestItem;
    private Object lastWorldData;

    private static final Object[] linkTable = new Object[5];
    private static final String[] decodedNames = new String[5];

    static {
        initLinkTable();
    }

    public PlayerEsp(){
        super(Strings.get(1373),Color.GREEN.getRGB(),Category.ACCENT, Strings.get(1374));
        this.descriptionCode = Config2.COLOR_CHAR + decodeString0(1375, 323382641034583L);
        this.evenCode = Config2.COLOR_CHAR + decodeString1(1376, 323382641034583L);
        this.weakerCode = Config2.COLOR_CHAR + decodeString2(1377, 323382641034583L);
        this.strongerCode = Config2.COLOR_CHAR + decodeString3(1378, 323382641034583L);
        this.healthFormat = new DynamicLinker13(1);
        this.damageItems = new Sensor[]{Sensor.getAccelerometer(), Sensor.getSignificant(), Sensor.getLinearAcceleration(), Sensor.getGyroscope(), Sensor.getPressure(), Sensor.getAmbient(), Sensor.getHumidity(), Sensor.getStepCounter(), Sensor.getMagnetometer(), Sensor.getOrientation(), Sensor.getTemperature(), Sensor.getProximity(), Sensor.getRotation()};
        this.itemDurability = Sensor.listAll();
        this.playerBestItem = new HashMap<Integer, ObjectHandle>();
        this.backgroundColor = new Color(20,20,20,128);
        this.accentColor = new Color(115,0,4,128);
        this.hideFriends = BooleanOption.create(this, decodeString4(1379, 323382641034583L), false, decodeString5(1380, 323382641034583L));
        this.scaleByDistance = BooleanOption.create(this, decodeString6(1381, 323382641034583L), true, decodeString7(1382, 323382641034583L));
        this.hideNpcs = BooleanOption.create(this, decodeString8(1383, 323382641034583L), true, decodeString9(1384, 323382641034583L));
        this.showPlayers = BooleanOption.create(this, decodeString10(1385, 323382641034583L), true);
        this.showHealth = BooleanOption.create(this, decodeString11(1386, 323382641034583L), false);
        this.showHealthText = BooleanOption.create(this, decodeString12(1387, 323382641034583L), false);
        this.showHeldItem = BooleanOption.create(this, decodeString13(1388, 323382641034583L), false);
        this.showDistance = BooleanOption.create(this, decodeString14(1389, 323382641034583L), false);
        this.maxPlayerDistance = BoundedSlider.createWithStepAndSuffix(this, decodeString15(1390, 323382641034583L), decodeString16(1391, 323382641034583L), decodeString17(1392, 323382641034583L), 0.0, 0.0, 250.0, 1.0, decodeString18(1393, 323382641034583L));
        this.enabled = BooleanOption.create(this, decodeString19(1394, 323382641034583L), false, decodeString20(1395, 323382641034583L)+Config2.COLOR_CHAR +decodeString21(1396, 323382641034583L)+descriptionCode+decodeString22(1397, 323382641034583L)+Config2.COLOR_CHAR +decodeString23(1398, 323382641034583L)+descriptionCode+decodeString24(1399, 323382641034583L)+Config2.COLOR_CHAR +decodeString25(1400, 323382641034583L)+descriptionCode+decodeString26(1401, 323382641034583L));
        this.useEnchantBonus = BooleanOption.create(this, decodeString27(1402, 323382641034583L), false, decodeString28(1403, 323382641034583L));
        this.showMobs = BooleanOption.create(this, decodeString29(1404, 323382641034583L), false);
        this.showMobHealth = BooleanOption.create(this, decodeString30(1405, 323382641034583L), false);
        this.showMobName = BooleanOption.create(this, decodeString31(1406, 323382641034583L), false);
        this.showMobDistance = BooleanOption.create(this, decodeString32(1407, 323382641034583L), false);
        this.maxMobDistance = BoundedSlider.createWithStepAndSuffix(this, decodeString33(1408, 323382641034583L), decodeString34(1409, 323382641034583L), decodeString35(1410, 323382641034583L), 0.0, 0.0, 250.0, 1.0, decodeString36(1411, 323382641034583L));
        this.showAnimals = BooleanOption.create(this, decodeString37(1412, 323382641034583L), false);
        this.showAnimalHealth = BooleanOption.create(this, decodeString38(1413, 323382641034583L), false);
        this.showAnimalName = BooleanOption.create(this, decodeString39(1414, 323382641034583L), false);
        this.showAnimalDistance = BooleanOption.create(this, decodeString40(1415, 323382641034583L), false);
        this.maxAnimalDistance = BoundedSlider.createWithStepAndSuffix(this, decodeString41(1416, 323382641034583L), decodeString42(1417, 323382641034583L), decodeString43(1418, 323382641034583L), 0.0, 0.0, 250.0, 1.0, decodeString44(1419, 323382641034583L));
        this.scale = BoundedSlider.createWithStep(this, decodeString45(1420, 323382641034583L), decodeString46(1421, 323382641034583L), "", 0.1, 1.0, 1.5, 0.1);
        this.backgroundAlpha = BoundedSlider.create(this, decodeString47(1422, 323382641034583L), decodeString48(1423, 323382641034583L), "", 0.0, 1.0, 1.0);
        this.showPlayers.addChildren(this.showHealth, this.showHealthText, this.showDistance, this.maxPlayerDistance, this.showHeldItem, this.enabled);
        this.showMobs.addChildren(this.showMobHealth, this.showMobName, this.showMobDistance, this.maxMobDistance);
        this.showAnimals.addChildren(this.showAnimalHealth, this.showAnimalName, this.showAnimalDistance, this.maxAnimalDistance);
        this.enabled.addChildren(this.useEnchantBonus);
        this.addSettings(this.hideFriends, this.scaleByDistance, this.scale, this.hideNpcs, this.showPlayers, this.showHealth, this.showHealthText, this.showDistance, this.maxPlayerDistance, this.showHeldItem, this.enabled, this.useEnchantBonus, this.showMobs, this.showMobHealth, this.showMobName, this.showMobDistance, this.maxMobDistance, this.showAnimals, this.showAnimalHealth, this.showAnimalName, this.showAnimalDistance, this.maxAnimalDistance);
    }

    private static void initLinkTable() {
        Object[] table = linkTable;
        table[0] = "";
        table[1] = int.class;
        decodedNames[1] = "java/lang/Integer";
        table[2] = "";
        table[3] = "";
        table[4] = "";
    }

    private float computeItemValue(final ObjectHandle itemData) {
        if (itemData != null && (itemData.getDimensions().isOfType(LinkedStrings.ITEM_SWORD) || itemData.getDimensions().isOfType(LinkedStrings.ITEM_BOW))) {
            float value = 0.0f;
            if (itemData.getDimensions().isOfType(LinkedStrings.ITEM_SWORD)) {
                value += new StatusHandle(itemData.getDimensions().getSlot()).getLevel();
            }
            else {
                value += new ValueHandle(itemData.getDimensions().getSlot()).getValue();
            }
            value += (float)ParamUtil.computeDistance(Sensor.getLinearAcceleration().getType(), itemData) * 1.25f;
            value += (float)ParamUtil.computeDistance(Sensor.getGyroscope().getType(), itemData) * 0.01f;
            return value;
        }
        return 0.0f;
    }

    @Override
    public void renderWorld(final RenderTickEvent event) {
        if (this.enabled.getAngle() && (this.lastWorldData == null || PlayerState.getStats().getId() != this.lastWorldData)) {
            this.playerBestItem.clear();
            this.lastWorldData = PlayerState.getStats().getId();
        }
        final VersionedPrefs myPlayer = PlayerState.getSettings();
        final ShapeHandle world = PlayerState.getStats();
        final double viewerX = PlayerState.getCamera().getX();
        final double viewerY = PlayerState.getCamera().getY();
        final double viewerZ = PlayerState.getCamera().getZ();
        final double localX = myPlayer.getLastX() + (myPlayer.getX() - myPlayer.getLastX()) * event.getTicks() - viewerX;
        final double localY = myPlayer.getLastY() + (myPlayer.getY() - myPlayer.getLastY()) * event.getTicks() - viewerY;
        final double localZ = myPlayer.getLastZ() + (myPlayer.getZ() - myPlayer.getLastZ()) * event.getTicks() - viewerZ;
        final List<EntityHandle2> renderQueue = new ArrayList<EntityHandle2>();
        for (final Object entityPtr : world.getEntities()) {
            final EntityHandle2 entityData = new EntityHandle2(entityPtr);
            if (this.isValidTarget(entityData, world, myPlayer)) {
                renderQueue.add(entityData);
            }
        }
        Collections.sort(renderQueue, new DistanceComparator(this, myPlayer));
        for (final EntityHandle2 rawTarget : renderQueue) {
            if (rawTarget.isOfType(LinkedStrings.ENTITY_LIVING)) {
                GL11.glPushMatrix();
                final LayoutNode target = new LayoutNode(rawTarget);
                final double rawX = target.getLastX() + (target.getX() - target.getLastX()) * event.getTicks() - viewerX;
                final double rawY = target.getLastY() + (target.getY() - target.getLastY()) * event.getTicks() - viewerY;
                final double rawZ = target.getLastZ() + (target.getZ() - target.getLastZ()) * event.getTicks() - viewerZ;
                final double x = rawX;
                final double y = rawY;
                final double z = rawZ;
                final double distance = TargetUtils.computeDistance(x, y, z, localX, localY, localZ);
                try {
                    if (rawTarget.isOfType(LinkedStrings.ENTITY_PLAYER) && this.showPlayers.getAngle()) {
                        this.drawPlayerEsp(myPlayer, target, x, y, z, this.showHealth.getAngle(), this.showHealthText.getAngle(), this.showHeldItem.getAngle(), this.enabled.getAngle(), this.showDistance.getAngle(), distance);
                    }
                    else if (TargetUtils.isMob(rawTarget) && this.showMobs.getAngle()) {
                        this.drawPlayerEsp(myPlayer, target, x, y, z, this.showMobHealth.getAngle(), this.showMobName.getAngle(), false, false, this.showMobDistance.getAngle(), distance);
                    }
                    else if (TargetUtils.isAnimal(rawTarget) && this.showAnimals.getAngle()) {
                        this.drawPlayerEsp(myPlayer, target, x, y, z, this.showAnimalHealth.getAngle(), this.showAnimalName.getAngle(), false, false, this.showAnimalDistance.getAngle(), distance);
                    }
                }
                catch (Exception e) {
                    AppController2.logException(e);
                }
                GL11.glPopMatrix();
            }
        }
    }

    private static Method findMethod(Class cls, String name, Class returnType, int argc, Class[] args) {
        Method[] methods = cls.getDeclaredMethods();
        for (int i = 0; i < methods.length; i++) {
            Method m = methods[i];
            if (m.getName().equals(name) && m.getReturnType() == returnType) {
                Class[] argTypes = m.getParameterTypes();
                if (argTypes.length == argc) {
                    boolean isMatch = true;
                    for (int j = 0; j < argc; j++) {
                        if (argTypes[j] != args[j]) {
                            isMatch = false;
                            break;
                        }
                    }
                    if (isMatch) {
                        return m;
                    }
                }
            }
        }
        return null;
    }

    private static Field findField(Class cls, String name, Class type) {
        Field[] fields = cls.getDeclaredFields();
        for (int i = 0; i < fields.length; i++) {
            Field f = fields[i];
            if (f.getName().equals(name) && f.getType() == type) {
                return f;
            }
        }
        return null;
    }

    private void drawItemEnchants(final ObjectHandle itemData, final int x, final int y, final double alpha) {
        int offset = 0;
        try {
            final CollectionHandle nbtData = itemData.getParent();
            if (nbtData.hasEnchants()) {
                for (int i = 0; i < nbtData.size(); ++i) {
                    final short enchantID = nbtData.getItem(i).getShort(decodeString49(1424, 323382641034583L));
                    final short enchantLvl = nbtData.getItem(i).getShort(decodeString50(1425, 323382641034583L));
                    if (enchantID < this.itemDurability.length - 1) {
                        final Sensor enchant = this.itemDurability[enchantID];
                        if (enchant.isMissing()) continue;
                        for (final Sensor enchant2 : this.damageItems) {
                            if (enchant.equals(enchant2)) {
                                String enchantName = enchant.getName(enchantLvl).substring(0, 1).toLowerCase();
                                if (enchantLvl > 99) {
                                    enchantName = enchantName + decodeString51(1426, 323382641034583L);
                                }
                                else {
                                    enchantName += enchantLvl;
                                }
                                final double scale = 0.7;
                                final double scaleInv = 1.0 / scale;
                                this.drawScaledText(enchantName, (int)(x * scaleInv), (int)((y + offset - 2) * scaleInv), scale, alpha);
                                offset += 6;
                                break;
                            }
                        }
                    }
                }
            }
        }
        catch (Exception ex) {}
        final int maxDamage = itemData.getDimensions().getIndex();
        if (maxDamage > 0) {
            final double dmg = itemData.getFlags();
            double damage = dmg / maxDamage;
            damage = 1.0 - damage;
            if (damage < 1.0) {
                final int xp = (int)Math.round(255.0 - dmg / maxDamage * 255.0);
                RenderUtil.drawSolidRect(x + 2, y + 13, 13.0f, 2.0f, Color.BLACK);
                RenderUtil.drawSolidRect(x + 2, y + 13, 12.0f, 1.0f, new Color((255 - xp) / 4, 64, 0, 255));
                RenderUtil.drawSolidRect(x + 2, y + 13, 13.0 * damage, 1.0, RenderUtil.getGradientColor((float)damage));
            }
        }
    }

    private String getNameColorCode(final VersionedPrefs myPlayer, final LayoutNode player) {
        String textColor = this.evenCode;
        final MotionHandle playerData = new MotionHandle(player.getHandle());
        if (myPlayer.isInGame() && playerData.isValid()) {
            final ObjectHandle heldItem = this.playerBestItem.getOrDefault(playerData.getEntityId(), null);
            float defenseVal = 0.0f;
            if (heldItem != null && heldItem.isValid()) {
                defenseVal += this.computeItemValue(heldItem);
                if (playerData.hasEnchant(NodeInfo.window())) {
                    final ColorHandle enchant = playerData.getEnchant(NodeInfo.window());
                    if (enchant.getRgbValue() > 0) {
                        defenseVal = (float)(defenseVal * (1.375 * enchant.getAlpha()));
                    }
                }
            }
            for (final Object armorID : playerData.getChild().getItems()) {
                final ObjectHandle item = new ObjectHandle(armorID);
                defenseVal += this.getItemScore(item);
            }
            float damageVal = this.getMaxItemValue(myPlayer);
            if (this.useEnchantBonus.getAngle() && myPlayer.hasEnchant(NodeInfo.window())) {
                final ColorHandle enchant = myPlayer.getEnchant(NodeInfo.window());
                if (enchant.getRgbValue() > 0) {
                    damageVal = (float)(damageVal * (1.375 * enchant.getAlpha()));
                }
            }
            for (final Object armorID : myPlayer.getChild().getItems()) {
                final ObjectHandle item = new ObjectHandle(armorID);
                damageVal += this.getItemScore(item);
            }
            if (damageVal > defenseVal) {
                textColor = this.strongerCode;
            }
            else if (damageVal < defenseVal) {
                textColor = this.weakerCode;
            }
        }
        return textColor;
    }

    void drawScaledText(final String txt, int x, int y, final double scale, final double alpha) {
        final int alphaInt = ((int)alpha & 0xFF) << 24 | 0xFFFFFF;
        final double newScale = 1.0 / scale;
        GL11.glPushMatrix();
        final boolean wasLighting = GL11.glIsEnabled(2896);
        if (wasLighting) {
            GL11.glDisable( 2896);
        }
        GL11.glScaled(scale, scale, scale);
        PlayerState.getInventory().drawText(txt, x, y, alphaInt);
        GL11.glScaled(newScale, newScale, newScale);
        if (wasLighting) {
            GL11.glEnable( 2896);
        }
        GL11.glPopMatrix();
    }

    private boolean isValidTarget(final EntityHandle2 entity, final ShapeHandle world, final VersionedPrefs myPlayer) {
        if (world.isUnloaded()) {
            return false;
        }
        if (LinkedStrings.ENTITY_EXCLUDED != null && entity.isOfType(LinkedStrings.ENTITY_EXCLUDED)) {
            return false;
        }
        if (myPlayer.getHandle().equals(entity.getHandle())) {
            return false;
        }
        if (AppController2.instance.getRenderer().isHidden(entity) && this.hideNpcs.getAngle()) {
            return false;
        }
        if (!world.getEntities().contains(entity.getHandle())) {
            return false;
        }
        if (entity.isRemoved()) {
            return false;
        }
        if (!entity.isOfType(LinkedStrings.ENTITY_LIVING)) {
            return false;
        }
        if (this.hideFriends.getAngle() && entity.isBaby()) {
            return false;
        }
        if (entity.isOfType(LinkedStrings.ENTITY_PLAYER)) {
            if (!this.showPlayers.getAngle()) {
                return false;
            }
            if (this.maxPlayerDistance.getAngle() != 0.0 && myPlayer.getDistanceToward(entity) > (double)this.maxPlayerDistance.getAngle()) {
                return false;
            }
        }
        if (TargetUtils.isMob(entity)) {
            if (!this.showMobs.getAngle()) {
                return false;
            }
            if (this.maxMobDistance.getAngle() != 0.0 && myPlayer.getDistanceToward(entity) > (double)this.maxMobDistance.getAngle()) {
                return false;
            }
        }
        if (TargetUtils.isAnimal(entity)) {
            if (!this.showAnimals.getAngle()) {
                return false;
            }
            if (this.maxAnimalDistance.getAngle() != 0.0 && myPlayer.getDistanceToward(entity) > (double)this.maxAnimalDistance.getAngle()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onTick(final GameTickEvent event) {
        final VersionedPrefs myPlayer = PlayerState.getSettings();
        final ShapeHandle worldData = PlayerState.getStats();
        if (!myPlayer.isInGame() || !this.showPlayers.getAngle() || !this.enabled.getAngle()) {
            if (!this.playerBestItem.isEmpty()) {
                this.playerBestItem.clear();
            }
            return;
        }
        if (this.lastWorldData == null || worldData.getId() != this.lastWorldData) {
            this.playerBestItem.clear();
            this.lastWorldData = worldData.getId();
        }
        if (!worldData.isLoaded()) {
            return;
        }
        for (final Object playerId : worldData.getPlayers()) {
            final EntityHandle2 entity = new EntityHandle2(playerId);
            if (!this.isValidTarget(entity, worldData, myPlayer)) {
                continue;
            }
            if (!entity.isOfType(LinkedStrings.ENTITY_PLAYER)) {
                continue;
            }
            final MotionHandle playerData = new MotionHandle(playerId);
            if (!playerData.getHeld().isValid()) {
                continue;
            }
            final ObjectHandle heldItem = playerData.getHeld();
            if (!heldItem.getDimensions().isOfType(LinkedStrings.ITEM_SWORD) && !heldItem.getDimensions().isOfType(LinkedStrings.ITEM_BOW)) {
                continue;
            }
            if (this.playerBestItem.containsKey(playerData.getEntityId())) {
                final ObjectHandle currentBest = this.playerBestItem.get(playerData.getEntityId());
                if (this.computeItemValue(heldItem) >= this.computeItemValue(currentBest)) {
                    this.playerBestItem.put(playerData.getEntityId(), playerData.getHeld());
                }
                return;
            }
            this.playerBestItem.put(playerData.getEntityId(), playerData.getHeld());
        }
    }

    @Override
    public void onEntityRender(final EntityMoveEvent event) {
        if (PlayerState.getStats().isUnloaded()) {
            return;
        }
        final VersionedPrefs myPlayer = PlayerState.getSettings();
        if (!this.isValidTarget(event.getEntity(), PlayerState.getStats(), myPlayer)) {
            return;
        }
        event.setCancelled(true);
    }

    private void drawPlayerEsp(final VersionedPrefs myPlayer, final LayoutNode player, final double x, final double y, final double z, final boolean showHP, final boolean hp, final boolean showItem, final boolean showDmg, final boolean showDist, final double distance) {
        double backgroundAlpha = this.backgroundAlpha.getAngle();
        if (myPlayer.isVisibleTo(player)) {
            backgroundAlpha = 1.0;
        }
        final GameFont fr = PlayerState.getInventory();
        player.isOfType(LinkedStrings.ENTITY_PLAYER);
        if (showItem && player.isOfType(LinkedStrings.ENTITY_PLAYER)) {
            this.drawEquipment(new MotionHandle(player));
        }
        final String text = this.buildNameTag(myPlayer, player, hp, showHP, showDmg, showDist);
        MutableColor bgColor = new MutableColor(player.isHighlighted() ? this.accentColor : this.backgroundColor);
        MutableColor fillColor = new MutableColor(bgColor);
        int textColor = 16777215;
        if ((AppController2.instance.getRenderer().isMarked(player) || AppController2.instance.getProfile().isFriend(player)) && AppController2.instance.getProfile().highlightEnabled.getAngle()) {
            textColor = -12417292;
            fillColor = new MutableColor(36, 255, 255, (int)(64.0 * backgroundAlpha));
        }
        if (AppController2.instance.getGameState().isMarked(player) && AppController2.instance.getGameState().markerEnabled.getAngle()) {
            textColor = -12417292;
            fillColor = new MutableColor(255, 29, 29, (int)(128.0 * backgroundAlpha));
        }
        if (AppController2.instance.getProfile().isFriend(player) && AppController2.instance.getProfile().highlightEnabled.getAngle()) {
            textColor = AppController2.instance.getProfile().highlightColor.getRgbValue();
            fillColor = new MutableColor(AppController2.instance.getProfile().highlightColor.getRgbValue());
        }
        final ItemTracker ctsHandler = AppController2.instance.getModules().getModule(ItemTracker.class);
        if (ctsHandler.isTracked(player)) {
            textColor = -59882;
        }
        if (player.isBaby()) {
            textColor = 65530;
        }
        bgColor.withAlpha((int)(bgColor.getAlpha() * backgroundAlpha));
        fillColor.withAlpha((int)(fillColor.getAlpha() * backgroundAlpha));
        final MutableColor textColorA = new MutableColor(textColor);
        textColorA.withAlpha((int)(textColorA.getAlpha() * backgroundAlpha));
        final int textColorInt = textColorA.toArgb();
        float scale = (float)(0.03333335 * this.scale.getAngle());
        if (this.scaleByDistance.getAngle()) {
            final float distanceScaling = (float)distance;
            // Scale grows with distance, but never below the value for 10 blocks.
            scale = (float)(0.01666666753590107 * ((distanceScaling / 5.0 <= 2.0 ? 2.0f : (float)(distanceScaling / 5.0)) * this.scale.getAngle()));
        }
        final int sWidth = fr.measureText(text) / 2;
        final int sHeight = -fr.getLineHeight() + 1;
        GL11.glPushMatrix();
        Input.flushAll();
        GL11.glTranslated(x + 0.0, y + player.getHeightOffset() + 0.5, z);
        GL11.glNormal3f(0.0f, 1.0f, 0.0f);
        if (PlayerState.getBlockState().getViewMode() == 2) {
            GL11.glRotatef(-PlayerState.getCamera().getYaw(), 0.0f, 1.0f, 0.0f);
            GL11.glRotatef(PlayerState.getCamera().getPitch(), -1.0f, 0.0f, 0.0f);
        }
        else {
            GL11.glRotatef(-PlayerState.getCamera().getYaw(), 0.0f, 1.0f, 0.0f);
            GL11.glRotatef(PlayerState.getCamera().getPitch(), 1.0f, 0.0f, 0.0f);
        }
        GL11.glScalef(-scale, -scale, scale);
        GlState.disableLighting();
        GlState.setDepthMask(false);
        GlState.disableDepthTest();
        GlState.enableBlend();
        GlState.setBlendFunc(770, 771, 1, 0);
        RenderUtil.drawBorderedRect(-sWidth - 2.0, sHeight, sWidth + 2.0, 2.0, 1.0, bgColor, fillColor);
        GlState.enableTexture();
        fr.drawShadow(text, -sWidth, sHeight + 2, textColorInt);
        int enchantX = 0;
        if (showDist) {
            final Collection<?> handles = player.getChildren();
            int enchantXX = -((int)handles.stream().filter(o -> new ColorHandle(o).getRgbValue() > 0).count() * 10) - 5;
            for (final Object handleID : handles) {
                final ColorHandle ctsHandler2 = new ColorHandle(handleID);
                if (ctsHandler2.getRgbValue() > 0) {
                    final NodeInfo cts = NodeInfo.children()[ctsHandler2.getColor()];
                    GlState.setColor(1F, 1F, 1F, 1F);
                    PlayerState.getTexture().bind(Display2.getResolution());
                    GL11.glScaled(0.5, 0.5, 0.5);
                    if (cts.isEnabled()) {
                        final int index = cts.getIndex();
                        final int xx = index % 8 * 18;
                        final int yy = 198 + index / 8 * 18;
                        RenderUtil.drawTexturedRect(enchantXX + 6, sHeight - 30, xx, yy, 18, 18);
                        fr.drawText(this.numberToText(ctsHandler2.getAlpha() + 1), enchantXX + 6, sHeight - 30, -1);
                        enchantXX += 20;
                        enchantX = 1;
                    }
                    GL11.glScaled(2.0, 2.0, 2.0);
                }
            }
        }
        if (showItem) {
            GL11.glPushMatrix();
            if (player.isOfType(LinkedStrings.ENTITY_PLAYER)) {
                final MotionHandle itemData = new MotionHandle(player);
                if (enchantX != 0) {
                    GL11.glTranslated(0.0, -8.0, 0.0);
                }
                this.drawItems(itemData, backgroundAlpha);
            }
            GL11.glPopMatrix();
        }
        GlState.enableLighting();
        GlState.enableDepthTest();
        GlState.setDepthMask(true);
        GlState.enableLighting();
        GlState.disableBlend();
        GlState.setColor(1F, 1F, 1F, 1F);
        Input.initAll();
        GL11.glPopMatrix();
        PlayerState.getRotation().disableLightmap(1.0);
    }

    public void drawItems(final MotionHandle itemData, final double alpha) {
        PlayerState.getRotation().enableLightmap(1.0);
        final double scale = 1.1;
        final double scaleInv = 1.0 / scale;
        GL11.glPushMatrix();
        GL11.glScaled(scale, scale, scale);
        final int y = -26;
        int x = -5;
        final Object[] items = itemData.getChild().getItems();
        for (final Object itemID : items) {
            if (itemID != null) {
                x -= 10;
            }
        }
        GlState.disableLighting();
        if (!itemData.getHeld().isEmpty()) {
            x += 5;
            if (!itemData.getHeld().getDimensions().isEmpty()) {
                SpriteCache.renderEntry(itemData.getHeld(), x, y, 16, 16, (float)alpha);
                this.drawItemEnchants(itemData.getHeld(), x, y, alpha);
            }
        }
        x += 5;
        for (int i = items.length - 1; i > -1; --i) {
            final ObjectHandle items2 = new ObjectHandle(items[i]);
            if (!items2.isEmpty()) {
                x += 15;
                SpriteCache.renderEntry(ObjectHandle.wrap(items2.getDimensions()), x, y, 16, 16, (float)alpha);
                this.drawItemEnchants(items2, x, y, alpha);
            }
        }
        GL11.glScaled(scaleInv, scaleInv, scaleInv);
        GL11.glPopMatrix();
        PlayerState.getRotation().disableLightmap(1.0);
    }

    private String buildNameTag(final VersionedPrefs myPlayer, final LayoutNode player, final boolean showHP, final boolean hp, final boolean showItem, final boolean showDmg) {
        final String cPlayerName = NameResolver.nameOf(player);
        String playerName = Config2.COLOR_CHAR +decodeString52(1427, 323382641034583L)+ Config2.COLOR_CHAR +decodeString53(1428, 323382641034583L)+cPlayerName;
        PlayerState.getRotation().enableLightmap(1.0);
        final boolean isPlayer = player.isOfType(LinkedStrings.ENTITY_PLAYER);
        if (isPlayer) {
            final SettingsEntry fe = AppController2.instance.getProfile().findEntry(player.getName());
            if (fe != null) {
                playerName = fe.getDisplayName();
                if (!AppController2.instance.getProfile().highlightEnabled.getAngle() && !AppController2.instance.getProfile().highlightEnabled.getAngle()) {
                    // Carry over the last color code that precedes the display name in the original name.
                    final char[] charArray = cPlayerName.toCharArray();
                    for (int startR = cPlayerName.indexOf(playerName), j = startR; j > 0; --j) {
                        if (charArray[j] == '§') {
                            final char colorCode = charArray[j + 1];
                            final String sColorCode = new String(new char[] { colorCode });
                            playerName = '§' + sColorCode + playerName;
                            break;
                        }
                    }
                }
            }
        }
        if (showHP) {
            final int distance = (int)myPlayer.getDistanceToward(player);
            playerName = Config2.COLOR_CHAR +decodeString54(1429, 323382641034583L)+ Config2.COLOR_CHAR +decodeString55(1430, 323382641034583L)+ distance + Config2.COLOR_CHAR +decodeString56(1431, 323382641034583L)+ Config2.COLOR_CHAR +decodeString57(1432, 323382641034583L)+ playerName;
        }
        if (isPlayer) {
            if (player.isOfType(LinkedStrings.ENTITY_PLAYER)) {
                final MotionHandle playerInfo = new MotionHandle(player);
                if (playerInfo.getFlags2().getAngle()) {
                    playerName = Config2.COLOR_CHAR +decodeString58(1433, 323382641034583L)+ Config2.COLOR_CHAR +decodeString59(1434, 323382641034583L)+playerName;
                }
            }
            final double fSH = (player.isOfType(LinkedStrings.ENTITY_PLAYER) ? AppController2.instance.getModules().getModule(ThreatTracker.class).getThreat(new MotionHandle(player.getHandle())) : player.getMaxHeight()) / 2.0f;
            String sColorPrefix;
            final double dHpBarPercent = 100.0 * (fSH / (player.getLineSpacing() / 2.0f));
            if (dHpBarPercent > 75.0) {
                sColorPrefix = decodeString60(1435, 323382641034583L);
            }
            else if (dHpBarPercent > 50.0) {
                sColorPrefix = decodeString61(1436, 323382641034583L);
            }
            else if (dHpBarPercent > 25.0) {
                sColorPrefix = decodeString62(1437, 323382641034583L);
            }
            else {
                sColorPrefix = decodeString63(1438, 323382641034583L);
            }
            final String sSH = this.healthFormat.format(Math.floor((fSH + 0.25) / 0.5) * 0.5);
            if (hp) {
                playerName = String.format(decodeString64(1439, 323382641034583L), playerName, Config2.COLOR_CHAR, sColorPrefix, sSH);
            }
            if (showDmg) {
                if (player.getHeight() > 0.0f) {
                    final String durability = this.healthFormat.format(Math.floor((player.getHeight() + 0.25) / 0.5) * 0.5);
                    playerName = String.format(decodeString65(1440, 323382641034583L), playerName, Config2.COLOR_CHAR , decodeString66(1441, 323382641034583L), durability);
                }
            }
            if (showItem) {
                playerName = String.format(decodeString67(1442, 323382641034583L), playerName, this.getNameColorCode(myPlayer, player));
            }
        }
        return playerName;
    }

    private void drawEquipment(final MotionHandle itemData) {
        final Object[] items = itemData.getChild().getItems();
        if (!itemData.getHeld().isEmpty()) {
            final ObjectHandle items2 = itemData.getHeld();
            SpriteCache.ensureDefaultEntry(items2.getDimensions().getHandle(), items2.getFlags());
        }
        for (int i = items.length - 1; i > -1; --i) {
            final ObjectHandle items3 = new ObjectHandle(items[i]);
            if (!items3.isEmpty()) {
                SpriteCache.ensureDefaultEntry(items3.getDimensions().getHandle(), items3.getFlags());
            }
        }
    }

    private float getMaxItemValue(final VersionedPrefs myPlayer) {
        float value = 0.0f;
        for (int i = 0; i < 45; ++i) {
            if (myPlayer.getSlots().getSlot(i).isOccupied()) {
                final float temp = this.computeItemValue(myPlayer.getSlots().getSlot(i).getItem());
                if (temp > value) {
                    value = temp;
                }
            }
        }
        return value;
    }

    private double getItemScore(final ObjectHandle itemData) {
        if (itemData.isValid() && itemData.getDimensions().isOfType(LinkedStrings.ITEM_ARMOR)) {
            final StackHandle item = new StackHandle(itemData.getDimensions());
            double value = 0.0;
            value += item.getStackSize();
            value += (100 - item.getStackSize()) * ParamUtil.computeDistance(Sensor.getAccelerometer().getType(), itemData) * 0.0075;
            return value;
        }
        return 0.0;
    }

    private String numberToText(final int num) {
        final String[] thousands = {"", decodeString68(1443, 323382641034583L), decodeString69(1444, 323382641034583L),
                decodeString70(1445, 323382641034583L)};
        final String[] hundreds = {"", decodeString71(1446, 323382641034583L), decodeString72(1447, 323382641034583L),
                decodeString73(1448, 323382641034583L), decodeString74(1449, 323382641034583L), decodeString75(1450, 323382641034583L),
                decodeString76(1451, 323382641034583L), decodeString77(1452, 323382641034583L), decodeString78(1453, 323382641034583L),
                decodeString79(1454, 323382641034583L)};
        final String[] tens = {"", decodeString80(1455, 323382641034583L), decodeString81(1456, 323382641034583L),
                decodeString82(1457, 323382641034583L), decodeString83(1458, 323382641034583L), decodeString84(1459, 323382641034583L),
                decodeString85(1460, 323382641034583L), decodeString86(1461, 323382641034583L), decodeString87(1462, 323382641034583L),
                decodeString88(1463, 323382641034583L)};
        final String[] units = {"", decodeString89(1464, 323382641034583L), decodeString90(1465, 323382641034583L),
                decodeString91(1466, 323382641034583L), decodeString92(1467, 323382641034583L), decodeString93(1468, 323382641034583L),
                decodeString94(1469, 323382641034583L), decodeString95(1470, 323382641034583L), decodeString96(1471, 323382641034583L),
                decodeString97(1472, 323382641034583L)};
        final String thousand = thousands[num / 1000];
        final String hundred = hundreds[num % 1000 / 100];
        final String ten = tens[num % 100 / 10];
        final String unit = units[num % 10];
        return thousand + hundred + ten + unit;
    }

    private static Method findMethodInInterfaces(Class clazz, String name, Class returnType, int argc, Class[] args) {
        Method m = findMethod(clazz, name, returnType, argc, args);
        if (m != null) {
            return m;
        }
        Class[] interfaces = clazz.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                m = findMethodInInterfaces(interfaces[i], name, returnType, argc, args);
                if (m != null) {
                    return m;
                }
            }
        }
        return null;
    }

    private static Field findFieldInInterfaces(Class clazz, String name, Class type) {
        Field f = findField(clazz, name, type);
        if (f != null) {
            return f;
        }
        Class[] interfaces = clazz.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                f = findFieldInInterfaces(interfaces[i], name, type);
                if (f != null) {
                    return f;
                }
            }
        }
        return null;
    }

    // Decodes the table entry selected by the seed once, XORing it with key bytes taken from the seed.
    private static int decodeIndex(long seed){
        int index = (int) (seed >>> 46);
        if (decodedNames[index] != null){
            return index;
        }
        Object entry = linkTable[index];
        if (entry instanceof String) {
            char[] charsModifiable = ((String) entry).toCharArray();
            int shift = (int) ((seed >>> 42) & 63L);
            switch (shift) {
                case 0:
                    shift = 53;
                    break;
                case 1:
                    shift = 60;
                    break;
                case 2:
                    shift = 61;
                    break;
                case 3:
                    shift = 50;
                    break;
                case 4:
                    shift = 33;
                    break;
                case 5:
                    shift = 5;
                    break;
                case 6:
                    shift = 29;
                    break;
                case 7:
                    shift = 19;
                    break;
                case 8:
                    shift = 54;
                    break;
                case 9:
                    shift = 15;
                    break;
                case 10:
                    shift = 41;
                    break;
                case 11:
                    shift = 62;
                    break;
                case 12:
                    shift = 34;
                    break;
                case 13:
                    shift = 32;
                    break;
                case 14:
                    shift = 16;
                    break;
                case 15:
                    shift = 7;
                    break;
                case 16:
                    shift = 13;
                    break;
                case 17:
                    shift = 23;
                    break;
                case 18:
                    shift = 3;
                    break;
                case 19:
                    shift = 49;
                    break;
                case 20:
                    shift = 57;
                    break;
                case 21:
                    shift = 25;
                    break;
                case 22:
                    shift = 44;
                    break;
                case 23:
                    shift = 47;
                    break;
                case 24:
                    shift = 27;
                    break;
                case 25:
                    shift = 35;
                    break;
                case 26:
                    shift = 20;
                    break;
                case 27:
                    shift = 37;
                    break;
                case 28:
                    shift = 17;
                    break;
                case 29:
                    shift = 63;
                    break;
                case 30:
                    shift = 30;
                    break;
                case 31:
                    shift = 40;
                    break;
                case 32:
                    shift = 21;
                    break;
                case 33:
                    shift = 31;
                    break;
                case 34:
                    shift = 26;
                    break;
                case 35:
                    shift = 36;
                    break;
                case 36:
                    shift = 1;
                    break;
                case 37:
                    shift = 39;
                    break;
                case 38:
                    shift = 28;
                    break;
                case 39:
                    shift = 6;
                    break;
                case 40:
                    shift = 14;
                    break;
                case 41:
                    shift = 22;
                    break;
                case 42:
                    shift = 8;
                    break;
                case 43:
                    shift = 9;
                    break;
                case 44:
                    shift = 24;
                    break;
                case 45:
                    shift = 59;
                    break;
                case 46:
                    shift = 46;
                    break;
                case 47:
                    shift = 2;
                    break;
                case 48:
                    shift = 58;
                    break;
                case 49:
                    shift = 4;
                    break;
                case 50:
                    shift = 38;
                    break;
                case 51:
                    shift = 45;
                    break;
                case 52:
                    shift = 18;
                    break;
                case 53:
                    shift = 52;
                    break;
                case 54:
                    shift = 55;
                    break;
                case 55:
                    shift = 11;
                    break;
                case 56:
                    shift = 10;
                    break;
                case 57:
                    shift = 43;
                    break;
                case 58:
                    shift = 0;
                    break;
                case 59:
                    shift = 12;
                    break;
                case 60:
                    shift = 42;
                    break;
                case 61:
                    shift = 48;
                    break;
                case 62:
                    shift = 51;
                    break;
                default:
                    shift = 56;
                    break;
            }

            int keyIndex = 0;
            int[] keyBytes = new int[6];
            while (keyIndex < 6) {
                int keyByte = (int)((seed >>> (7 * (5-keyIndex))) & 127L);
                keyByte -= shift;
                if (keyByte < 0) {
                    keyByte += 128;
                }
                keyBytes[keyIndex] = keyByte;
                ++keyIndex;
            }

            for(int i = 0; i < charsModifiable.length; ++i) {
                int xorIndex = i % keyBytes.length;
                int xorValue = keyBytes[xorIndex];
                if (xorValue == 0) {
                    break;
                } else {
                    charsModifiable[i] ^= (char) xorValue;
                }
            }
            decodedNames[index] = new String(charsModifiable);
            return index;
        }
        return index;
    }

    private static Class resolveClass(long seed){
        int index = decodeIndex(seed);
        Object entry = linkTable[index];
        if (entry instanceof String){
            try {
                final Class rv = Class.forName(decodedNames[index]);
                linkTable[index] = rv;
                return rv;
            }
            catch (Exception ex){
                throw new RuntimeException(ex.toString());
            }
        }
        return (Class) entry;
    }

    private static Method resolveMethod(long seed){
        int index = decodeIndex(seed);
        Object entry = linkTable[index];
        if (entry instanceof String) {
            final String s = decodedNames[index];
            final int i1 = s.indexOf(8);
            final Class clazz = resolveClass(Long.parseLong(s.substring(0, i1), 36));
            final int i2 = i1 + (1);
            final int i3 = s.indexOf(8, i2);
            final String name = s.substring(i2, i3);
            int delimCount = -1;
            int i4 = i3;
            do {
                ++delimCount;
            } while ((i4 = s.indexOf(8, i4 + (1))) > -1);
            final Class[] types = new Class[delimCount - 1];
            Class type = null;
            int start = i3 + 1;
            for (int i = 0; i < delimCount; ++i) {
                i4 = s.indexOf(8, start);
                type = resolveClass(Long.parseLong(s.substring(start, i4), 36));
                if (i < types.length) {
                    types[i] = type;
                }
                start = i4 + 1;
            }
            Class thisClass = clazz;
            Method rm;
            while (true) {
                rm = findMethod(thisClass, name, type, types.length, types);
                if (rm != null) {
                    linkTable[index] = rm;
                    return rm;
                }
                if (thisClass.getName().equals("java.lang.Object")) {
                    break;
                }
                thisClass = thisClass.getSuperclass();
                if (thisClass == null) {
                    resolveClass(263983408917520L);
                    break;
                }
            }

            thisClass = clazz;
            while (true) {
                Class[] interfaces;
                if ((interfaces = thisClass.getInterfaces()) != null) {
                    for (int i = 0; i < interfaces.length; ++i) {
                        rm = findMethodInInterfaces(interfaces[i], name, type, types.length, types);
                        if (rm != null) {
                            linkTable[index] = rm;
                            return rm;
                        }
                    }
                }

                if (thisClass.getName().equals("java.lang.Object")) {
                    break;
                }
                thisClass = thisClass.getSuperclass();
                if (thisClass == null) {
                    thisClass = resolveClass(263983408917520L);
                }
            }
            StringBuffer sb = new StringBuffer();
            sb.append("NoSuchMethodException in ").append(clazz.getName()).append(' ').append(type.getName()).append(' ').append(name).append('(');
            for (int i=0;i<types.length;++i) {
                sb.append(types[i].getName());
                if (i+1<types.length){
                    sb.append(", ");
                }
            }
            sb.append(')');
            throw new RuntimeException(sb.toString());
        }
        return (Method) entry;
    }

    private static Field resolveField(long seed){
        int index = decodeIndex(seed);
        Object entry = linkTable[index];
        if (entry instanceof String) {
            final String signature = decodedNames[index];
            final int i1 = signature.indexOf(8);
            final Class owner = resolveClass(Long.parseLong(signature.substring(0, i1), 36));
            final int i2 = i1 + (1);
            final int i3 = signature.indexOf(8, i2);
            final String name = signature.substring(i2, i3);
            final int i4 = i3 + (1);
            final Class fieldType = resolveClass(Long.parseLong(signature.substring(i4), 36));
            Class cls = owner;
            while (true){
                final Field rv = findField(cls, name, fieldType);
                if (rv != null) {
                    linkTable[index] = rv;
                    return rv;
                }
                Class[] interfaces = cls.getInterfaces();
                if (interfaces != null) {
                    for (int i=0;i<interfaces.length;++i){
                        final Field interfaceField = findFieldInInterfaces(interfaces[i], name, fieldType);
                        if (interfaceField != null) {
                            linkTable[index] = interfaceField;
                            return interfaceField;
                        }
                    }
                }
                if (cls.getName().equals("java.lang.Object")) {
                  break;
                }
                cls = cls.getSuperclass();
                if (cls == null) {
                    cls = resolveClass(263983408917520L);
                }
            }
            StringBuffer sb = new StringBuffer();
            sb.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(fieldType.getName()).append(' ').append(name);
            throw new RuntimeException(sb.toString());
        }
        return (Field) entry;
    }

    // The first character of the call site name selects the kind of field or method access.
    private static MethodHandle resolveHandle(MethodHandles.Lookup callerClass, MutableCallSite site, String dynMethodName, MethodType methodType, long seed){
        final char charType = dynMethodName.charAt(0);
        Field rf = null;
        Method rm = null;
        try {
            MethodHandle implMethod;
            if (charType != 194 && charType != 36 &&
                    charType != 181 && charType != 214) {
                rm = resolveMethod(seed);
                final Class owner = rm.getDeclaringClass();
                final String name = rm.getName();
                final MethodType mt = MethodType.methodType(rm.getReturnType(), rm.getParameterTypes());
                if (charType == 118) {
                    implMethod = callerClass.findVirtual(owner, name, mt);
                } else if (charType == 232) {
                    implMethod = callerClass.findStatic(owner, name, mt);
                } else {
                    implMethod = callerClass.findSpecial(owner,name, mt, owner);
                }
            } else {
                rf = resolveField(seed);
                final Class owner = rf.getDeclaringClass();
                final String name = rf.getName();
                final Class fieldType = rf.getType();
                if (charType == 194) {
                    implMethod = callerClass.findGetter(owner, name, fieldType);
                } else if (charType == 36) {
                    implMethod = callerClass.findSetter(owner, name, fieldType);
                } else if (charType == 181) {
                    implMethod = callerClass.findStaticGetter(owner, name, fieldType);
                } else {
                    implMethod = callerClass.findStaticSetter(owner, name, fieldType);
                }
            }
            return MethodHandles.dropArguments(implMethod, methodType.parameterCount() - 1, Long.TYPE);
        } catch (Exception e) {
            StringBuilder sb2 = new StringBuilder();
            sb2.append(e.getClass().getName());
            sb2.append(" : ");
            sb2.append(rf != null ? rf.toString() : (rm != null ? rm.toString() : " null "));
            sb2.append(" : ");
            sb2.append(e.toString());
            throw new RuntimeException(sb2.toString());
        }
    }

    private static Object bootstrapInvoke(MethodHandles.Lookup callerClass, MutableCallSite site, String dynMethodName, MethodType methodType, Object[] xargs){
        try {
            final MethodHandle implMethod = resolveHandle(callerClass, site, dynMethodName, methodType, ((Long) xargs[xargs.length - 1]).longValue());
            site.setTarget(MethodHandles.explicitCastArguments(implMethod, methodType));
            return implMethod.asSpreader(Object[].class, xargs.length).invoke(xargs);
        } catch (Throwable obj){
            throw rethrow(obj);
        }
    }

private static CallSite bootstrap(final MethodHandles.Lookup callerClass, final String dynMethodName, final MethodType methodType){
    MutableCallSite callSite = new MutableCallSite(methodType);
    try {
        final MethodHandle handle = MethodHandles.insertArguments(invokeHandle().asCollector(Object[].class, methodType.parameterCount()),0, callerClass, callSite, dynMethodName,methodType);
      callSite.setTarget(MethodHandles.explicitCastArguments(handle,methodType));
      return callSite;
    }
    catch (Exception e){
      throw new RuntimeException(("" + " : " + dynMethodName + " : " + methodType.toString()), e);
    }
  }

    private static MethodHandle bootstrapHandle(){
        CallLinkage linkage = CallLinkage.cells.get(1);
        if (linkage == null){
        try {
          linkage = CallLinkage.keep(1,MethodHandles.lookup().findStatic(PlayerEsp.class,"", bootstrapType()),null);
        } catch (java.lang.ReflectiveOperationException roe){
            linkage = CallLinkage.keep(1,null,CallLinkage.failure(roe));
        } catch (java.lang.LinkageError le){
            linkage = CallLinkage.keep(1,null,le);
        }}
        return (MethodHandle) linkage.get();
    }
private static String decodeString0(int stringId,long key){CallLinkage linked = CallLinkage.cells.get(0); if (linked == null){try {linked = CallLinkage.keep(0,CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", callSiteType()), null);} catch (java.lang.LinkageError le){linked = CallLinkage.keep(0,null,le);}} try {MethodHandle target = ((CallSite) linked.get()).getTarget();
return (String) target.invokeExact(stringId,key);
} catch (Throwable lr){throw CallLinkage.pass(lr);}}

private static MethodType bootstrapType(){
    Class<?>[] args0 = new Class<?>[]{MethodHandles.Lookup.class,String.class,MethodType.class};
    return MethodType.methodType(CallSite.class, args0);
}

private static MethodType callSiteType(){
    Class<?>[] args0 = new Class<?>[]{int.class,long.class};
    return MethodType.methodType(String.class, args0);
}
private static String decodeString1(int stringId,long key){CallLinkage linked = CallLinkage.cells.get(2); if (linked == null){try {linked = CallLinkage.keep(2,CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", callSiteType()), null);} catch (java.lang.LinkageError le){linked = CallLinkage.keep(2,null,le);}} try {MethodHandle target = ((CallSite) linked.get()).getTarget();
return (String) target.invokeExact(stringId,key);
} catch (Throwable lr){throw CallLinkage.pass(lr);}}
private static String decodeString2(int stringId,long key){CallLinkage linked = CallLinkage.cells.get(3); if (linked == null){try {linked = CallLinkage.keep(3,CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", callSiteType()), null);} catch (java.lang.LinkageError le){linked = CallLinkage.keep(3,null,le);}} try {MethodHandle target = ((CallSite) linked.get()).getTarget();
return (String) target.invokeExact(stringId,key);
} catch (Throwable lr){throw CallLinkage.pass(lr);}}
private static String decodeString3(int stringId,long key){CallLinkage linked = CallLinkage.cells.get(4); if (linked == null){try {linked = CallLinkage.keep(4,CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", callSiteType()), null);} catch (java.lang.LinkageError le){linked = CallLinkage.keep(4,null,le);}} try {MethodHandle target = ((CallSite) linked.get()).getTarget();
return (String) target.invokeExact(stringId,key);
} catch (Throwable lr){throw CallLinkage.pass(lr);}}
private static String decodeString4(int stringId,long key){CallLinkage linked = CallLinkage.cells.get(5); if (linked == null){try {linked = CallLinkage.keep(5,CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", callSiteType()), null);} catch (java.lang.LinkageError le){linked = CallLinkage.keep(5,null,le);}} try {MethodHandle target = ((CallSite) linked.get()).getTarget();
return (String) target.invokeExact(stringId,key);
} catch (Throwable lr){throw CallLinkage.pass(lr);}}
private static String decodeString5(int stringId,long key){CallLinkage linked = CallLinkage.cells.get(6); if (linked == null){try {linked = CallLinkage.keep(6,CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", callSiteType()), null);} catch (java.lang.LinkageError le){linked = CallLinkage.keep(6,null,le);}} try {MethodHandle target = ((CallSite) linked.get()).getTarget();
return (String) target.invokeExact(stringId,key);
} catch (Throwable lr){throw CallLinkage.pass(lr);}}
private static String decodeString6(int stringId,long key){CallLinkage linked = CallLinkage.cells.get(7); if (linked == null){try {linked = CallLinkage.keep(7,CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", callSiteType()), null);} catch (java.lang.LinkageError le){linked = CallLinkage.keep(7,null,le);}} try {MethodHandle target = ((CallSite) linked.get()).getTarget();
return (String) target.invokeExact(stringId,key);
} catch (Throwable lr){throw CallLinkage.pass(lr);}}
private static String decodeString7(int stringId,long key){CallLinkage linked = CallLinkage.cells.get(8); if (linked == null){try {linked = CallLinkage.keep(8,CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", callSiteType()), null);} catch (java.lang.LinkageError le){linked = CallLinkage.keep(8,null,le);}} try {MethodHandle target = ((CallSite) linked.get()).getTarget();
return (String) target.invokeExact(stringId,key);
} catch (Throwable lr){throw CallLinkage.pass(lr);}}
private static String decodeString8(int stringId,long key){CallLinkage linked = CallLinkage.cells.get(9); if (linked == null){try {linked = CallLinkage.keep(9,CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", callSiteType()), null);} catch (java.lang.LinkageError le){linked = CallLinkage.keep(9,null,le);}} try {MethodHandle target = ((CallSite) linked.get()).getTarget();
return (String) target.invokeExact(stringId,key);
} catch (Throwable lr){throw CallLinkage.pass(lr);}}
private static String decodeString9(int stringId,long key){CallLinkage linked = CallLinkage.cells.get(10); if (linked == null){try {linked = CallLinkage.keep(10,CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", callSiteType()), null);} catch (java.lang.LinkageError le){linked = CallLinkage.keep(10,null,le);}} try {MethodHandle target = ((CallSite) linked.get()).getTarget();
return (String) target.invokeExact(stringId,key);
} catch (Throwable lr){throw CallLinkage.pass(lr);}}
private static String decodeString10(int stringId,long key){CallLinkage linked = CallLinkage.cells.get(11); if (linked == null){try {linked = CallLinkage.keep(11,CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", callSiteType()), null);} catch (java.lang.LinkageError le){linked = CallLinkage.keep(11,null,le);}} try {MethodHandle target = ((CallSite) linked.get()).getTarget();
return (String) target.invokeExact(stringId,key);
} catch (Throwable lr){throw CallLinkage.pass(lr);}}
private static String decodeString11(int stringId,long key){CallLinkage linked = CallLinkage.cells.get(12); if (linked == null){try {linked = CallLinkage.keep(12,CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", callSiteType()), null);} catch (java.lang.LinkageError le){linked = CallLinkage.keep(12,null,le);}} try {MethodHandle target = ((CallSite) linked.get()).getTarget();
return (String) target.invokeExact(stringId,key);
} catch (Throwable lr){throw CallLinkage.pass(lr);}}
private static String decodeString12(int stringId,long key){CallLinkage linked = CallLinkage.cells.get(13); if (linked == null){try {linked = CallLinkage.keep(13,CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", callSiteType()), null);} catch (java.lang.LinkageError le){linked = CallLinkage.keep(13,null,le);}} try {MethodHandle target = ((CallSite) linked.get()).getTarget();
return (String) target.invokeExact(stringId,key);
} catch (Throwable lr){throw CallLinkage.pass(lr);}}
private static String decodeString13(int stringId,long key){CallLinkage linked = CallLinkage.cells.get(14); if (linked == null){try {linked = CallLinkage.keep(14,CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", callSiteType()), null);} catch (java.lang.LinkageError le){linked = CallLinkage.keep(14,null,le);}} try {MethodHandle target = ((CallSite) linked.get()).getTarget();
return (String) target.invokeExact(stringId,key);
} catch (Throwable lr){throw CallLinkage.pass(lr);}}
private static String decodeString14(int stringId,long key){CallLinkage linked = CallLinkage.cells.get(15); if (linked == null){try {linked = CallLinkage.keep(15,CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", callSiteType()), null);} catch (java.lang.LinkageError le){linked = CallLinkage.keep(15,null,le);}} try {MethodHandle target = ((CallSite) linked.get()).getTarget();
return (String) target.invokeExact(stringId,key);
} catch (Throwable lr){throw CallLinkage.pass(lr);}}
private static String decodeString15(int stringId,long key){CallLinkage linked = CallLinkage.cells.get(16); if (linked == null){try {linked = CallLinkage.keep(16,CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", callSiteType()), null);} catch (java.lang.LinkageError le){linked = CallLinkage.keep(16,null,le);}} try {MethodHandle target = ((CallSite) linked.get()).getTarget();
return (String) target.invokeExact(stringId,key);
} catch (Throwable lr){throw CallLinkage.pass(lr);}}
private static String decodeString16(int stringId,long key){CallLinkage linked = CallLinkage.cells.get(17); if (linked == null){try {linked = CallLinkage.keep(17,CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", callSiteType()), null);} catch (java.lang.LinkageError le){linked = CallLinkage.keep(17,null,le);}} try {MethodHandle target = ((CallSite) linked.get()).getTarget();
return (String) target.invokeExact(stringId,key);
} catch (Throwable lr){throw CallLinkage.pass(lr);}}
private static String decodeString17(int stringId,long key){CallLinkage linked = CallLinkage.cells.get(18); if (linked == null){try {linked = CallLinkage.keep(18,CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", callSiteType()), null);} catch (java.lang.LinkageError le){linked = CallLinkage.keep(18,null,le);}} try {MethodHandle target = ((CallSite) linked.get()).getTarget();
return (String) target.invokeExact(stringId,key);
} catch (Throwable lr){throw CallLinkage.pass(lr);}}
private static String decodeString18(int stringId,long key){CallLinkage linked = CallLinkage.cells.get(19); if (linked == null){try {linked = CallLinkage.keep(19,CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", callSiteType()), null);} catch (java.lang.LinkageError le){linked = CallLinkage.keep(19,null,le);}} try {MethodHandle target = ((CallSite) linked.get()).getTarget();
return (String) target.invokeExact(stringId,key);
} catch (Throwable lr){throw CallLinkage.pass(lr);}}
private static String decodeString19(int stringId,long key){CallLinkage linked = CallLinkage.cells.get(20); if (linked == null){try {linked = CallLinkage.keep(20,CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", callSiteType()), null);} catch (java.lang.LinkageError le){linked = CallLinkage.keep(20,null,le);}} try {MethodHandle target = ((CallSite) linked.get()).getTarget();
return (String) target.invokeExact(stringId,key);
} catch (Throwable lr){throw CallLinkage.pass(lr);}}
private static String decodeString20(int stringId,long key){CallLinkage linked = CallLinkage.cells.get(21); if (linked == null){try {linked = CallLinkage.keep(21,CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", callSiteType()), null);} catch (java.lang.LinkageError le){linked = CallLinkage.keep(21,null,le);}} try {MethodHandle target = ((CallSite) linked.get()).getTarget();
return (String) target.invokeExact(stringId,key);
} catch (Throwable lr){throw CallLinkage.pass(lr);}}
private static String decodeString21(int stringId,long key){CallLinkage linked = CallLinkage.cells.get(22); if (linked == null){try {linked = CallLinkage.keep(22,CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", callSiteType()), null);} catch (java.lang.LinkageError le){linked = CallLinkage.keep(22,null,le);}} try {MethodHandle target = ((CallSite) linked.get()).getTarget();
return (String) target.invokeExact(stringId,key);
} catch (Throwable lr){throw CallLinkage.pass(lr);}}
private static String decodeString22(int stringId,long key){CallLinkage linked = CallLinkage.cells.get(23); if (linked == null){try {linked = CallLinkage.keep(23,CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", callSiteType()), null);} catch (java.lang.LinkageError le){linked = CallLinkage.keep(23,null,le);}} try {MethodHandle target = ((CallSite) linked.get()).getTarget();
return (String) target.invokeExact(stringId,key);
} catch (Throwable lr){throw CallLinkage.pass(lr);}}
private static String decodeString23(int stringId,long key){CallLinkage linked = CallLinkage.cells.get(24); if (linked == null){try {linked = CallLinkage.keep(24,CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", callSiteType()), null);} catch (java.lang.LinkageError le){linked = CallLinkage.keep(24,null,le);}} try {MethodHandle target = ((CallSite) linked.get()).getTarget();
return (String) target.invokeExact(stringId,key);
} catch (Throwable lr){throw CallLinkage.pass(lr);}}
private static String decodeString24(int stringId,long key){CallLinkage linked = CallLinkage.cells.get(25); if (linked == null){try {linked = CallLinkage.keep(25,CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", callSiteType()), null);} catch (java.lang.LinkageError le){linked = CallLinkage.keep(25,null,le);}} try {MethodHandle target = ((CallSite) linked.get()).getTarget();
return (String) target.invokeExact(stringId,key);
} catch (Throwable lr){throw CallLinkage.pass(lr);}}
private static String decodeString25(int stringId,long key){CallLinkage linked = CallLinkage.cells.get(26); if (linked == null){try {linked = CallLinkage.keep(26,CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", callSiteType()), null);} catch (java.lang.LinkageError le){linked = CallLinkage.keep(26,null,le);}} try {MethodHandle target = ((CallSite) linked.get()).getTarget();
return (String) target.invokeExact(stringId,key);
} catch (Throwable lr){throw CallLinkage.pass(lr);}}
private static String decodeString26(int stringId,long key){CallLinkage linked = CallLinkage.cells.get(27); if (linked == null){try {linked = CallLinkage.keep(27,CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", callSiteType()), null);} catch (java.lang.LinkageError le){linked = CallLinkage.keep(27,null,le);}} try {MethodHandle target = ((CallSite) linked.get()).getTarget();
return (String) target.invokeExact(stringId,key);
} catch (Throwable lr){throw CallLinkage.pass(lr);}}
private static String decodeString27(int stringId,long key){CallLinkage linked = CallLinkage.cells.get(28); if (linked == null){try {linked = CallLinkage.keep(28,CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", callSiteType()), null);} catch (java.lang.LinkageError le){linked = CallLinkage.keep(28,null,le);}} try {MethodHandle target = ((CallSite) linked.get()).getTarget();
return (String) target.invokeExact(stringId,key);
} catch (Throwable lr){throw CallLinkage.pass(lr);}}
private static String decodeString28(int stringId,long key){CallLinkage linked = CallLinkage.cells.get(29); if (linked == null){try {linked = CallLinkage.keep(29,CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", callSiteType()), null);} catch (java.lang.LinkageError le){linked = CallLinkage.keep(29,null,le);}} try {MethodHandle target = ((CallSite) linked.get()).getTarget();
return (String) target.invokeExact(stringId,key);
} catch (Throwable lr){throw CallLinkage.pass(lr);}}
private static String decodeString29(int stringId,long key){CallLinkage linked = CallLinkage.cells.get(30); if (linked == null){try {linked = CallLinkage.keep(30,CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", callSiteType()), null);} catch (java.lang.LinkageError le){linked = CallLinkage.keep(30,null,le);}} try {MethodHandle target = ((CallSite) linked.get()).getTarget();
return (String) target.invokeExact(stringId,key);
} catch (Throwable lr){throw CallLinkage.pass(lr);}}
private static String decodeString30(int stringId,long key){CallLinkage linked = CallLinkage.cells.get(31); if (linked == null){try {linked = CallLinkage.keep(31,CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", callSiteType()), null);} catch (java.lang.LinkageError le){linked = CallLinkage.keep(31,null,le);}} try {MethodHandle target = ((CallSite) linked.get()).getTarget();
return (String) target.invokeExact(stringId,key);
} catch (Throwable lr){throw CallLinkage.pass(lr);}}
private static String decodeString31(int stringId,long key){CallLinkage linked = CallLinkage.cells.get(32); if (linked == null){try {linked = CallLinkage.keep(32,CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", callSiteType()), null);} catch (java.lang.LinkageError le){linked = CallLinkage.keep(32,null,le);}} try {MethodHandle target = ((CallSite) linked.get()).getTarget();
return (String) target.invokeExact(stringId,key);
} catch (Throwable lr){throw CallLinkage.pass(lr);}}
private static String decodeString32(int stringId,long key){CallLinkage linked = CallLinkage.cells.get(33); if (linked == null){try {linked = CallLinkage.keep(33,CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", callSiteType()), null);} catch (java.lang.LinkageError le){linked = CallLinkage.keep(33,null,le);}} try {MethodHandle target = ((CallSite) linked.get()).getTarget();
return (String) target.invokeExact(stringId,key);
} catch (Throwable lr){throw CallLinkage.pass(lr);}}
private static String decodeString33(int stringId,long key){CallLinkage linked = CallLinkage.cells.get(34); if (linked == null){try {linked = CallLinkage.keep(34,CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", callSiteType()), null);} catch (java.lang.LinkageError le){linked = CallLinkage.keep(34,null,le);}} try {MethodHandle target = ((CallSite) linked.get()).getTarget();
return (String) target.invokeExact(stringId,key);
} catch (Throwable lr){throw CallLinkage.pass(lr);}}
private static String decodeString34(int stringId,long key){CallLinkage linked = CallLinkage.cells.get(35); if (linked == null){try {linked = CallLinkage.keep(35,CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", callSiteType()), null);} catch (java.lang.LinkageError le){linked = CallLinkage.keep(35,null,le);}} try {MethodHandle target = ((CallSite) linked.get()).getTarget();
return (String) target.invokeExact(stringId,key);
} catch (Throwable lr){throw CallLinkage.pass(lr);}}
private static String decodeString35(int stringId,long key){CallLinkage linked = CallLinkage.cells.get(36); if (linked == null){try {linked = CallLinkage.keep(36,CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", callSiteType()), null);} catch (java.lang.LinkageError le){linked = CallLinkage.keep(36,null,le);}} try {MethodHandle target = ((CallSite) linked.get()).getTarget();
return (String) target.invokeExact(stringId,key);
} catch (Throwable lr){throw CallLinkage.pass(lr);}}
private static String decodeString36(int stringId,long key){CallLinkage linked = CallLinkage.cells.get(37); if (linked == null){try {linked = CallLinkage.keep(37,CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", callSiteType()), null);} catch (java.lang.LinkageError le){linked = CallLinkage.keep(37,null,le);}} try {MethodHandle target = ((CallSite) linked.get()).getTarget();
return (String) target.invokeExact(stringId,key);
} catch (Throwable lr){throw CallLinkage.pass(lr);}}
private static String decodeString37(int stringId,long key){CallLinkage linked = CallLinkage.cells.get(38); if (linked == null){try {linked = CallLinkage.keep(38,CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", callSiteType()), null);} catch (java.lang.LinkageError le){linked = CallLinkage.keep(38,null,le);}} try {MethodHandle target = ((CallSite) linked.get()).getTarget();
return (String) target.invokeExact(stringId,key);
} catch (Throwable lr){throw CallLinkage.pass(lr);}}
private static String decodeString38(int stringId,long key){CallLinkage linked = CallLinkage.cells.get(39); if (linked == null){try {linked = CallLinkage.keep(39,CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", callSiteType()), null);} catch (java.lang.LinkageError le){linked = CallLinkage.keep(39,null,le);}} try {MethodHandle target = ((CallSite) linked.get()).getTarget();
return (String) target.invokeExact(stringId,key);
} catch (Throwable lr){throw CallLinkage.pass(lr);}}
private static String decodeString39(int stringId,long key){CallLinkage linked = CallLinkage.cells.get(40); if (linked == null){try {linked = CallLinkage.keep(40,CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", callSiteType()), null);} catch (java.lang.LinkageError le){linked = CallLinkage.keep(40,null,le);}} try {MethodHandle target = ((CallSite) linked.get()).getTarget();
return (String) target.invokeExact(stringId,key);
} catch (Throwable lr){throw CallLinkage.pass(lr);}}
private static String decodeString40(int stringId,long key){CallLinkage linked = CallLinkage.cells.get(41); if (linked == null){try {linked = CallLinkage.keep(41,CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", callSiteType()), null);} catch (java.lang.LinkageError le){linked = CallLinkage.keep(41,null,le);}} try {MethodHandle target = ((CallSite) linked.get()).getTarget();
return (String) target.invokeExact(stringId,key);
} catch (Throwable lr){throw CallLinkage.pass(lr);}}
private static String decodeString41(int stringId,long key){CallLinkage linked = CallLinkage.cells.get(42); if (linked == null){try {linked = CallLinkage.keep(42,CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", callSiteType()), null);} catch (java.lang.LinkageError le){linked = CallLinkage.keep(42,null,le);}} try {MethodHandle target = ((CallSite) linked.get()).getTarget();
return (String) target.invokeExact(stringId,key);
} catch (Throwable lr){throw CallLinkage.pass(lr);}}
private static String decodeString42(int stringId,long key){CallLinkage linked = CallLinkage.cells.get(43); if (linked == null){try {linked = CallLinkage.keep(43,CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", callSiteType()), null);} catch (java.lang.LinkageError le){linked = CallLinkage.keep(43,null,le);}} try {MethodHandle target = ((CallSite) linked.get()).getTarget();
return (String) target.invokeExact(stringId,key);
} catch (Throwable lr){throw CallLinkage.pass(lr);}}
private static String decodeString43(int stringId,long key){CallLinkage linked = CallLinkage.cells.get(44); if (linked == null){try {linked = CallLinkage.keep(44,CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", callSiteType()), null);} catch (java.lang.LinkageError le){linked = CallLinkage.keep(44,null,le);}} try {MethodHandle target = ((CallSite) linked.get()).getTarget();
return (String) target.invokeExact(stringId,key);
} catch (Throwable lr){throw CallLinkage.pass(lr);}}
private static String decodeString44(int stringId,long key){CallLinkage linked = CallLinkage.cells.get(45); if (linked == null){try {linked = CallLinkage.keep(45,CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", callSiteType()), null);} catch (java.lang.LinkageError le){linked = CallLinkage.keep(45,null,le);}} try {MethodHandle target = ((CallSite) linked.get()).getTarget();
return (String) target.invokeExact(stringId,key);
} catch (Throwable lr){throw CallLinkage.pass(lr);}}
private static String decodeString45(int stringId,long key){CallLinkage linked = CallLinkage.cells.get(46); if (linked == null){try {linked = CallLinkage.keep(46,CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", callSiteType()), null);} catch (java.lang.LinkageError le){linked = CallLinkage.keep(46,null,le);}} try {MethodHandle target = ((CallSite) linked.get()).getTarget();
return (String) target.invokeExact(stringId,key);
} catch (Throwable lr){throw CallLinkage.pass(lr);}}
private static String decodeString46(int stringId,long key){CallLinkage linked = CallLinkage.cells.get(47); if (linked == null){try {linked = CallLinkage.keep(47,CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", callSiteType()), null);} catch (java.lang.LinkageError le){linked = CallLinkage.keep(47,null,le);}} try {MethodHandle target = ((CallSite) linked.get()).getTarget();
return (String) target.invokeExact(stringId,key);
} catch (Throwable lr){throw CallLinkage.pass(lr);}}
private static String decodeString47(int stringId,long key){CallLinkage linked = CallLinkage.cells.get(48); if (linked == null){try {linked = CallLinkage.keep(48,CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", callSiteType()), null);} catch (java.lang.LinkageError le){linked = CallLinkage.keep(48,null,le);}} try {MethodHandle target = ((CallSite) linked.get()).getTarget();
return (String) target.invokeExact(stringId,key);
} catch (Throwable lr){throw CallLinkage.pass(lr);}}
private static String decodeString48(int stringId,long key){CallLinkage linked = CallLinkage.cells.get(49); if (linked == null){try {linked = CallLinkage.keep(49,CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", callSiteType()), null);} catch (java.lang.LinkageError le){linked = CallLinkage.keep(49,null,le);}} try {MethodHandle target = ((CallSite) linked.get()).getTarget();
return (String) target.invokeExact(stringId,key);
} catch (Throwable lr){throw CallLinkage.pass(lr);}}
private static MethodHandle invokeHandle(){
    CallLinkage linkage = CallLinkage.cells.get(50);
        if (linkage == null){
        try {
          linkage = CallLinkage.keep(50,MethodHandles.lookup().findStatic(PlayerEsp.class,"", invokeType()),null);
        } catch (java.lang.ReflectiveOperationException roe){
            linkage = CallLinkage.keep(50,null,CallLinkage.failure(roe));
        } catch (java.lang.LinkageError le){
            linkage = CallLinkage.keep(50,null,le);
        }}
        return (MethodHandle) linkage.get();
    }

    private static MethodType invokeType(){
        Class<?>[] args = new Class<?>[]{MethodHandles.Lookup.class,MutableCallSite.class,String.class,MethodType.class,Object[].class};
        return MethodType.methodType(Object.class, args);
    }
private static String decodeString49(int stringId,long key){CallLinkage linked = CallLinkage.cells.get(51); if (linked == null){try {linked = CallLinkage.keep(51,CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", callSiteType()), null);} catch (java.lang.LinkageError le){linked = CallLinkage.keep(51,null,le);}} try {MethodHandle target = ((CallSite) linked.get()).getTarget();
return (String) target.invokeExact(stringId,key);
} catch (Throwable lr){throw CallLinkage.pass(lr);}}
private static String decodeString50(int stringId,long key){CallLinkage linked = CallLinkage.cells.get(52); if (linked == null){try {linked = CallLinkage.keep(52,CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", callSiteType()), null);} catch (java.lang.LinkageError le){linked = CallLinkage.keep(52,null,le);}} try {MethodHandle target = ((CallSite) linked.get()).getTarget();
return (String) target.invokeExact(stringId,key);
} catch (Throwable lr){throw CallLinkage.pass(lr);}}
private static String decodeString51(int stringId,long key){CallLinkage linked = CallLinkage.cells.get(53); if (linked == null){try {linked = CallLinkage.keep(53,CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", callSiteType()), null);} catch (java.lang.LinkageError le){linked = CallLinkage.keep(53,null,le);}} try {MethodHandle target = ((CallSite) linked.get()).getTarget();
return (String) target.invokeExact(stringId,key);
} catch (Throwable lr){throw CallLinkage.pass(lr);}}
private static String decodeString52(int stringId,long key){CallLinkage linked = CallLinkage.cells.get(54); if (linked == null){try {linked = CallLinkage.keep(54,CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", callSiteType()), null);} catch (java.lang.LinkageError le){linked = CallLinkage.keep(54,null,le);}} try {MethodHandle target = ((CallSite) linked.get()).getTarget();
return (String) target.invokeExact(stringId,key);
} catch (Throwable lr){throw CallLinkage.pass(lr);}}
private static String decodeString53(int stringId,long key){CallLinkage linked = CallLinkage.cells.get(55); if (linked == null){try {linked = CallLinkage.keep(55,CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", callSiteType()), null);} catch (java.lang.LinkageError le){linked = CallLinkage.keep(55,null,le);}} try {MethodHandle target = ((CallSite) linked.get()).getTarget();
return (String) target.invokeExact(stringId,key);
} catch (Throwable lr){throw CallLinkage.pass(lr);}}
private static String decodeString54(int stringId,long key){CallLinkage linked = CallLinkage.cells.get(56); if (linked == null){try {linked = CallLinkage.keep(56,CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", callSiteType()), null);} catch (java.lang.LinkageError le){linked = CallLinkage.keep(56,null,le);}} try {MethodHandle target = ((CallSite) linked.get()).getTarget();
return (String) target.invokeExact(stringId,key);
} catch (Throwable lr){throw CallLinkage.pass(lr);}}
private static String decodeString55(int stringId,long key){CallLinkage linked = CallLinkage.cells.get(57); if (linked == null){try {linked = CallLinkage.keep(57,CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", callSiteType()), null);} catch (java.lang.LinkageError le){linked = CallLinkage.keep(57,null,le);}} try {MethodHandle target = ((CallSite) linked.get()).getTarget();
return (String) target.invokeExact(stringId,key);
} catch (Throwable lr){throw CallLinkage.pass(lr);}}
private static String decodeString56(int stringId,long key){CallLinkage linked = CallLinkage.cells.get(58); if (linked == null){try {linked = CallLinkage.keep(58,CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", callSiteType()), null);} catch (java.lang.LinkageError le){linked = CallLinkage.keep(58,null,le);}} try {MethodHandle target = ((CallSite) linked.get()).getTarget();
return (String) target.invokeExact(stringId,key);
} catch (Throwable lr){throw CallLinkage.pass(lr);}}
private static String decodeString57(int stringId,long key){CallLinkage linked = CallLinkage.cells.get(59); if (linked == null){try {linked = CallLinkage.keep(59,CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", callSiteType()), null);} catch (java.lang.LinkageError le){linked = CallLinkage.keep(59,null,le);}} try {MethodHandle target = ((CallSite) linked.get()).getTarget();
return (String) target.invokeExact(stringId,key);
} catch (Throwable lr){throw CallLinkage.pass(lr);}}
private static String decodeString58(int stringId,long key){CallLinkage linked = CallLinkage.cells.get(60); if (linked == null){try {linked = CallLinkage.keep(60,CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", callSiteType()), null);} catch (java.lang.LinkageError le){linked = CallLinkage.keep(60,null,le);}} try {MethodHandle target = ((CallSite) linked.get()).getTarget();
return (String) target.invokeExact(stringId,key);
} catch (Throwable lr){throw CallLinkage.pass(lr);}}
private static String decodeString59(int stringId,long key){CallLinkage linked = CallLinkage.cells.get(61); if (linked == null){try {linked = CallLinkage.keep(61,CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", callSiteType()), null);} catch (java.lang.LinkageError le){linked = CallLinkage.keep(61,null,le);}} try {MethodHandle target = ((CallSite) linked.get()).getTarget();
return (String) target.invokeExact(stringId,key);
} catch (Throwable lr){throw CallLinkage.pass(lr);}}
private static String decodeString60(int stringId,long key){CallLinkage linked = CallLinkage.cells.get(62); if (linked == null){try {linked = CallLinkage.keep(62,CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", callSiteType()), null);} catch (java.lang.LinkageError le){linked = CallLinkage.keep(62,null,le);}} try {MethodHandle target = ((CallSite) linked.get()).getTarget();
return (String) target.invokeExact(stringId,key);
} catch (Throwable lr){throw CallLinkage.pass(lr);}}
private static String decodeString61(int stringId,long key){CallLinkage linked = CallLinkage.cells.get(63); if (linked == null){try {linked = CallLinkage.keep(63,CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", callSiteType()), null);} catch (java.lang.LinkageError le){linked = CallLinkage.keep(63,null,le);}} try {MethodHandle target = ((CallSite) linked.get()).getTarget();
return (String) target.invokeExact(stringId,key);
} catch (Throwable lr){throw CallLinkage.pass(lr);}}
private static String decodeString62(int stringId,long key){CallLinkage linked = CallLinkage.cells.get(64); if (linked == null){try {linked = CallLinkage.keep(64,CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", callSiteType()), null);} catch (java.lang.LinkageError le){linked = CallLinkage.keep(64,null,le);}} try {MethodHandle target = ((CallSite) linked.get()).getTarget();
return (String) target.invokeExact(stringId,key);
} catch (Throwable lr){throw CallLinkage.pass(lr);}}
private static String decodeString63(int stringId,long key){CallLinkage linked = CallLinkage.cells.get(65); if (linked == null){try {linked = CallLinkage.keep(65,CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", callSiteType()), null);} catch (java.lang.LinkageError le){linked = CallLinkage.keep(65,null,le);}} try {MethodHandle target = ((CallSite) linked.get()).getTarget();
return (String) target.invokeExact(stringId,key);
} catch (Throwable lr){throw CallLinkage.pass(lr);}}
private static String decodeString64(int stringId,long key){CallLinkage linked = CallLinkage.cells.get(66); if (linked == null){try {linked = CallLinkage.keep(66,CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", callSiteType()), null);} catch (java.lang.LinkageError le){linked = CallLinkage.keep(66,null,le);}} try {MethodHandle target = ((CallSite) linked.get()).getTarget();
return (String) target.invokeExact(stringId,key);
} catch (Throwable lr){throw CallLinkage.pass(lr);}}
private static String decodeString65(int stringId,long key){CallLinkage linked = CallLinkage.cells.get(67); if (linked == null){try {linked = CallLinkage.keep(67,CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", callSiteType()), null);} catch (java.lang.LinkageError le){linked = CallLinkage.keep(67,null,le);}} try {MethodHandle target = ((CallSite) linked.get()).getTarget();
return (String) target.invokeExact(stringId,key);
} catch (Throwable lr){throw CallLinkage.pass(lr);}}
private static String decodeString66(int stringId,long key){CallLinkage linked = CallLinkage.cells.get(68); if (linked == null){try {linked = CallLinkage.keep(68,CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", callSiteType()), null);} catch (java.lang.LinkageError le){linked = CallLinkage.keep(68,null,le);}} try {MethodHandle target = ((CallSite) linked.get()).getTarget();
return (String) target.invokeExact(stringId,key);
} catch (Throwable lr){throw CallLinkage.pass(lr);}}
private static String decodeString67(int stringId,long key){CallLinkage linked = CallLinkage.cells.get(69); if (linked == null){try {linked = CallLinkage.keep(69,CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", callSiteType()), null);} catch (java.lang.LinkageError le){linked = CallLinkage.keep(69,null,le);}} try {MethodHandle target = ((CallSite) linked.get()).getTarget();
return (String) target.invokeExact(stringId,key);
} catch (Throwable lr){throw CallLinkage.pass(lr);}}
private static String decodeString68(int stringId,long key){CallLinkage linked = CallLinkage.cells.get(70); if (linked == null){try {linked = CallLinkage.keep(70,CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", callSiteType()), null);} catch (java.lang.LinkageError le){linked = CallLinkage.keep(70,null,le);}} try {MethodHandle target = ((CallSite) linked.get()).getTarget();
return (String) target.invokeExact(stringId,key);
} catch (Throwable lr){throw CallLinkage.pass(lr);}}
private static String decodeString69(int stringId,long key){CallLinkage linked = CallLinkage.cells.get(71); if (linked == null){try {linked = CallLinkage.keep(71,CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", callSiteType()), null);} catch (java.lang.LinkageError le){linked = CallLinkage.keep(71,null,le);}} try {MethodHandle target = ((CallSite) linked.get()).getTarget();
return (String) target.invokeExact(stringId,key);
} catch (Throwable lr){throw CallLinkage.pass(lr);}}
private static String decodeString70(int stringId,long key){CallLinkage linked = CallLinkage.cells.get(72); if (linked == null){try {linked = CallLinkage.keep(72,CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", callSiteType()), null);} catch (java.lang.LinkageError le){linked = CallLinkage.keep(72,null,le);}} try {MethodHandle target = ((CallSite) linked.get()).getTarget();
return (String) target.invokeExact(stringId,key);
} catch (Throwable lr){throw CallLinkage.pass(lr);}}
private static String decodeString71(int stringId,long key){CallLinkage linked = CallLinkage.cells.get(73); if (linked == null){try {linked = CallLinkage.keep(73,CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", callSiteType()), null);} catch (java.lang.LinkageError le){linked = CallLinkage.keep(73,null,le);}} try {MethodHandle target = ((CallSite) linked.get()).getTarget();
return (String) target.invokeExact(stringId,key);
} catch (Throwable lr){throw CallLinkage.pass(lr);}}
private static String decodeString72(int stringId,long key){CallLinkage linked = CallLinkage.cells.get(74); if (linked == null){try {linked = CallLinkage.keep(74,CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", callSiteType()), null);} catch (java.lang.LinkageError le){linked = CallLinkage.keep(74,null,le);}} try {MethodHandle target = ((CallSite) linked.get()).getTarget();
return (String) target.invokeExact(stringId,key);
} catch (Throwable lr){throw CallLinkage.pass(lr);}}
private static String decodeString73(int stringId,long key){CallLinkage linked = CallLinkage.cells.get(75); if (linked == null){try {linked = CallLinkage.keep(75,CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", callSiteType()), null);} catch (java.lang.LinkageError le){linked = CallLinkage.keep(75,null,le);}} try {MethodHandle target = ((CallSite) linked.get()).getTarget();
return (String) target.invokeExact(stringId,key);
} catch (Throwable lr){throw CallLinkage.pass(lr);}}
private static String decodeString74(int stringId,long key){CallLinkage linked = CallLinkage.cells.get(76); if (linked == null){try {linked = CallLinkage.keep(76,CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", callSiteType()), null);} catch (java.lang.LinkageError le){linked = CallLinkage.keep(76,null,le);}} try {MethodHandle target = ((CallSite) linked.get()).getTarget();
return (String) target.invokeExact(stringId,key);
} catch (Throwable lr){throw CallLinkage.pass(lr);}}
private static String decodeString75(int stringId,long key){CallLinkage linked = CallLinkage.cells.get(77); if (linked == null){try {linked = CallLinkage.keep(77,CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", callSiteType()), null);} catch (java.lang.LinkageError le){linked = CallLinkage.keep(77,null,le);}} try {MethodHandle target = ((CallSite) linked.get()).getTarget();
return (String) target.invokeExact(stringId,key);
} catch (Throwable lr){throw CallLinkage.pass(lr);}}
private static String decodeString76(int stringId,long key){CallLinkage linked = CallLinkage.cells.get(78); if (linked == null){try {linked = CallLinkage.keep(78,CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", callSiteType()), null);} catch (java.lang.LinkageError le){linked = CallLinkage.keep(78,null,le);}} try {MethodHandle target = ((CallSite) linked.get()).getTarget();
return (String) target.invokeExact(stringId,key);
} catch (Throwable lr){throw CallLinkage.pass(lr);}}
private static String decodeString77(int stringId,long key){CallLinkage linked = CallLinkage.cells.get(79); if (linked == null){try {linked = CallLinkage.keep(79,CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", callSiteType()), null);} catch (java.lang.LinkageError le){linked = CallLinkage.keep(79,null,le);}} try {MethodHandle target = ((CallSite) linked.get()).getTarget();
return (String) target.invokeExact(stringId,key);
} catch (Throwable lr){throw CallLinkage.pass(lr);}}
private static String decodeString78(int stringId,long key){CallLinkage linked = CallLinkage.cells.get(80); if (linked == null){try {linked = CallLinkage.keep(80,CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", callSiteType()), null);} catch (java.lang.LinkageError le){linked = CallLinkage.keep(80,null,le);}} try {MethodHandle target = ((CallSite) linked.get()).getTarget();
return (String) target.invokeExact(stringId,key);
} catch (Throwable lr){throw CallLinkage.pass(lr);}}
private static String decodeString79(int stringId,long key){CallLinkage linked = CallLinkage.cells.get(81); if (linked == null){try {linked = CallLinkage.keep(81,CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", callSiteType()), null);} catch (java.lang.LinkageError le){linked = CallLinkage.keep(81,null,le);}} try {MethodHandle target = ((CallSite) linked.get()).getTarget();
return (String) target.invokeExact(stringId,key);
} catch (Throwable lr){throw CallLinkage.pass(lr);}}
private static String decodeString80(int stringId,long key){CallLinkage linked = CallLinkage.cells.get(82); if (linked == null){try {linked = CallLinkage.keep(82,CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", callSiteType()), null);} catch (java.lang.LinkageError le){linked = CallLinkage.keep(82,null,le);}} try {MethodHandle target = ((CallSite) linked.get()).getTarget();
return (String) target.invokeExact(stringId,key);
} catch (Throwable lr){throw CallLinkage.pass(lr);}}
private static String decodeString81(int stringId,long key){CallLinkage linked = CallLinkage.cells.get(83); if (linked == null){try {linked = CallLinkage.keep(83,CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", callSiteType()), null);} catch (java.lang.LinkageError le){linked = CallLinkage.keep(83,null,le);}} try {MethodHandle target = ((CallSite) linked.get()).getTarget();
return (String) target.invokeExact(stringId,key);
} catch (Throwable lr){throw CallLinkage.pass(lr);}}
private static String decodeString82(int stringId,long key){CallLinkage linked = CallLinkage.cells.get(84); if (linked == null){try {linked = CallLinkage.keep(84,CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", callSiteType()), null);} catch (java.lang.LinkageError le){linked = CallLinkage.keep(84,null,le);}} try {MethodHandle target = ((CallSite) linked.get()).getTarget();
return (String) target.invokeExact(stringId,key);
} catch (Throwable lr){throw CallLinkage.pass(lr);}}
private static String decodeString83(int stringId,long key){CallLinkage linked = CallLinkage.cells.get(85); if (linked == null){try {linked = CallLinkage.keep(85,CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", callSiteType()), null);} catch (java.lang.LinkageError le){linked = CallLinkage.keep(85,null,le);}} try {MethodHandle target = ((CallSite) linked.get()).getTarget();
return (String) target.invokeExact(stringId,key);
} catch (Throwable lr){throw CallLinkage.pass(lr);}}
private static String decodeString84(int stringId,long key){CallLinkage linked = CallLinkage.cells.get(86); if (linked == null){try {linked = CallLinkage.keep(86,CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", callSiteType()), null);} catch (java.lang.LinkageError le){linked = CallLinkage.keep(86,null,le);}} try {MethodHandle target = ((CallSite) linked.get()).getTarget();
return (String) target.invokeExact(stringId,key);
} catch (Throwable lr){throw CallLinkage.pass(lr);}}
private static String decodeString85(int stringId,long key){CallLinkage linked = CallLinkage.cells.get(87); if (linked == null){try {linked = CallLinkage.keep(87,CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", callSiteType()), null);} catch (java.lang.LinkageError le){linked = CallLinkage.keep(87,null,le);}} try {MethodHandle target = ((CallSite) linked.get()).getTarget();
return (String) target.invokeExact(stringId,key);
} catch (Throwable lr){throw CallLinkage.pass(lr);}}
private static String decodeString86(int stringId,long key){CallLinkage linked = CallLinkage.cells.get(88); if (linked == null){try {linked = CallLinkage.keep(88,CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", callSiteType()), null);} catch (java.lang.LinkageError le){linked = CallLinkage.keep(88,null,le);}} try {MethodHandle target = ((CallSite) linked.get()).getTarget();
return (String) target.invokeExact(stringId,key);
} catch (Throwable lr){throw CallLinkage.pass(lr);}}
private static String decodeString87(int stringId,long key){CallLinkage linked = CallLinkage.cells.get(89); if (linked == null){try {linked = CallLinkage.keep(89,CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", callSiteType()), null);} catch (java.lang.LinkageError le){linked = CallLinkage.keep(89,null,le);}} try {MethodHandle target = ((CallSite) linked.get()).getTarget();
return (String) target.invokeExact(stringId,key);
} catch (Throwable lr){throw CallLinkage.pass(lr);}}
private static String decodeString88(int stringId,long key){CallLinkage linked = CallLinkage.cells.get(90); if (linked == null){try {linked = CallLinkage.keep(90,CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", callSiteType()), null);} catch (java.lang.LinkageError le){linked = CallLinkage.keep(90,null,le);}} try {MethodHandle target = ((CallSite) linked.get()).getTarget();
return (String) target.invokeExact(stringId,key);
} catch (Throwable lr){throw CallLinkage.pass(lr);}}
private static String decodeString89(int stringId,long key){CallLinkage linked = CallLinkage.cells.get(91); if (linked == null){try {linked = CallLinkage.keep(91,CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", callSiteType()), null);} catch (java.lang.LinkageError le){linked = CallLinkage.keep(91,null,le);}} try {MethodHandle target = ((CallSite) linked.get()).getTarget();
return (String) target.invokeExact(stringId,key);
} catch (Throwable lr){throw CallLinkage.pass(lr);}}
private static String decodeString90(int stringId,long key){CallLinkage linked = CallLinkage.cells.get(92); if (linked == null){try {linked = CallLinkage.keep(92,CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", callSiteType()), null);} catch (java.lang.LinkageError le){linked = CallLinkage.keep(92,null,le);}} try {MethodHandle target = ((CallSite) linked.get()).getTarget();
return (String) target.invokeExact(stringId,key);
} catch (Throwable lr){throw CallLinkage.pass(lr);}}
private static String decodeString91(int stringId,long key){CallLinkage linked = CallLinkage.cells.get(93); if (linked == null){try {linked = CallLinkage.keep(93,CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", callSiteType()), null);} catch (java.lang.LinkageError le){linked = CallLinkage.keep(93,null,le);}} try {MethodHandle target = ((CallSite) linked.get()).getTarget();
return (String) target.invokeExact(stringId,key);
} catch (Throwable lr){throw CallLinkage.pass(lr);}}
private static String decodeString92(int stringId,long key){CallLinkage linked = CallLinkage.cells.get(94); if (linked == null){try {linked = CallLinkage.keep(94,CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", callSiteType()), null);} catch (java.lang.LinkageError le){linked = CallLinkage.keep(94,null,le);}} try {MethodHandle target = ((CallSite) linked.get()).getTarget();
return (String) target.invokeExact(stringId,key);
} catch (Throwable lr){throw CallLinkage.pass(lr);}}
private static String decodeString93(int stringId,long key){CallLinkage linked = CallLinkage.cells.get(95); if (linked == null){try {linked = CallLinkage.keep(95,CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", callSiteType()), null);} catch (java.lang.LinkageError le){linked = CallLinkage.keep(95,null,le);}} try {MethodHandle target = ((CallSite) linked.get()).getTarget();
return (String) target.invokeExact(stringId,key);
} catch (Throwable lr){throw CallLinkage.pass(lr);}}
private static String decodeString94(int stringId,long key){CallLinkage linked = CallLinkage.cells.get(96); if (linked == null){try {linked = CallLinkage.keep(96,CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", callSiteType()), null);} catch (java.lang.LinkageError le){linked = CallLinkage.keep(96,null,le);}} try {MethodHandle target = ((CallSite) linked.get()).getTarget();
return (String) target.invokeExact(stringId,key);
} catch (Throwable lr){throw CallLinkage.pass(lr);}}
private static String decodeString95(int stringId,long key){CallLinkage linked = CallLinkage.cells.get(97); if (linked == null){try {linked = CallLinkage.keep(97,CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", callSiteType()), null);} catch (java.lang.LinkageError le){linked = CallLinkage.keep(97,null,le);}} try {MethodHandle target = ((CallSite) linked.get()).getTarget();
return (String) target.invokeExact(stringId,key);
} catch (Throwable lr){throw CallLinkage.pass(lr);}}
private static String decodeString96(int stringId,long key){CallLinkage linked = CallLinkage.cells.get(98); if (linked == null){try {linked = CallLinkage.keep(98,CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", callSiteType()), null);} catch (java.lang.LinkageError le){linked = CallLinkage.keep(98,null,le);}} try {MethodHandle target = ((CallSite) linked.get()).getTarget();
return (String) target.invokeExact(stringId,key);
} catch (Throwable lr){throw CallLinkage.pass(lr);}}
private static String decodeString97(int stringId,long key){CallLinkage linked = CallLinkage.cells.get(99); if (linked == null){try {linked = CallLinkage.keep(99,CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", callSiteType()), null);} catch (java.lang.LinkageError le){linked = CallLinkage.keep(99,null,le);}} try {MethodHandle target = ((CallSite) linked.get()).getTarget();
return (String) target.invokeExact(stringId,key);
} catch (Throwable lr){throw CallLinkage.pass(lr);}}
    private static final class CallLinkage {
      static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray<CallLinkage>(100);
      final Object value;
      final LinkageError error;

      CallLinkage(Object value, LinkageError error){this.value = value; this.error = error;}

      static CallLinkage keep(int cell, Object value, LinkageError error){
          cells.compareAndSet(cell,null,new CallLinkage(value,error));
          return cells.get(cell);
      }

      Object get(){
          if (error != null){throw error;}
          return value;
      }

      static Object site(MethodHandle bootstrap, Object... arguments){
          try {
              Object made = bootstrap.invokeWithArguments(arguments);
              if (!(made instanceof CallSite)){throw new ClassCastException();}
              if (!((CallSite) made).getTarget().type().equals(arguments[2])){throw new WrongMethodTypeException();}
              return made;
          } catch (Error pass){throw pass;} catch (Throwable ex){throw new BootstrapMethodError(ex);}
      }

      static Object constant(MethodHandle bootstrap, Object... arguments){
          try {
              if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class){throw new BootstrapMethodError();}
              return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
          } catch (Error pass){throw pass;} catch (Throwable ex){throw new BootstrapMethodError(ex);}
      }

      static LinkageError failure(ReflectiveOperationException error){
          if (error.getCause() instanceof LinkageError){return (LinkageError) error.getCause();}
          LinkageError linkage = new IncompatibleClassChangeError(error.getMessage());
          if (error instanceof IllegalAccessException){linkage = new IllegalAccessError(error.getMessage());}
          if (error instanceof NoSuchMethodException){linkage = new NoSuchMethodError(error.getMessage());}
          if (error instanceof NoSuchFieldException){linkage = new NoSuchFieldError(error.getMessage());}
          linkage.initCause(error.getCause() == null ? error : error.getCause());
          return linkage;
      }

      @SuppressWarnings("unchecked")
      static <T extends Throwable> RuntimeException pass(Throwable error) throws T {throw (T) error;}
  }
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(final Throwable obj) throws T {throw (T) obj;}
}
