package app.linkage;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class KillAura extends SubModule<KillAura2>
{
    private KillAura2 settings = getParent();

    private int attackPhase;
    private float yaw;
    private float pitch;
    private double jumpOffset;
    private boolean jumped;
    private boolean pendingSprint;
    private boolean inAttack;

    private Map<Integer, Integer> hitCounts = new HashMap<>();

    private static boolean initialized;

    static
    {
        if (KillAura.isInitialized()) {
            KillAura.setInitialized(true);
        }
    }

    public KillAura(Module parent, String name)
    {
        super(parent, name);
        this.jumpOffset = randomBetween(5.0e-7, -5.0e-7);
    }

    public static boolean isInitialized()
    {
        return initialized;
    }

    public static void setInitialized(boolean initialized)
    {
        KillAura.initialized = initialized;
    }

    @Override
    public void onEnable()
    {
        this.inAttack = false;
        this.pendingSprint = false;
        this.attackPhase = 0;
        VersionedPrefs player = PlayerState.getSettings();

        if (player.isPlayerReady())
        {
            this.yaw = player.getYaw();
            this.pitch = player.getPitch();
        }

        this.hitCounts.clear();
    }

    private float randomBetween(final double n, final double n2)
    {
        return (float)(Math.random() * (n - n2) + n2);
    }

    private static InvocationException unwrap(InvocationException exception) {
        return exception;
    }

    private boolean hasMovementState(VersionedPrefs movementSettings)
    {
        RenderStateProxy playerStatus = PlayerState.getBlockState();
        return playerStatus.getVectorE().isEmpty() || playerStatus.getVectorValue().isEmpty() || playerStatus.getVectorH().isEmpty() || playerStatus.getVectorC().isEmpty() || movementSettings.getSize().getMotionX() != 0.0f || movementSettings.getSize().getMotionZ() != 0.0f;
    }

    public boolean isGroundAt(double x, double y, double z)
    {
        // a half-block height is checked at y itself, otherwise slightly below
        final boolean val =  MathUtil.roundToScale(y - (int)y, 1) == 0.5;
        final Attributes attributes = PlayerState.getStats().getAttributesAt(Position2.ofDouble(x, y - (val ? 0.0 : 0.1), z));
        final Item item = attributes.getItem();
        return val ? !(item.getContainer() == Flags2.createPrimary()) : (item.isSet(attributes) && item.getContainer() != Flags2.createPrimary());
    }

    @Override
    public void onGuiOpen(ReflectiveBootstrap event)
    {
        try
        {
            if (LinkedStrings.guiScreenClass.isAssignableFrom(event.getGuiScreenObject().getClass()))
            {
                this.hitCounts.clear();
            }
        }
        catch(Exception e)
        {
            this.hitCounts.clear();
        }
    }

    @Override
    public void onUpdate(PlayerMotionEvent event)
    {
        ModuleManager moduleManager = AppController2.instance.getModules();

        if (event.isPre())
        {
            this.decayHitCounts();
        }

        DynamicLinker4 targetStrafe = moduleManager.getModule(DynamicLinker4.class);

        if (targetStrafe.isActive() && !targetStrafe.matchesView())
        {
            return;
        }

        if (this.settings.ignoreInvisible.getValue() && !Config2.isScreenOpen())
        {
            return;
        }

        if (this.settings.ignoreTeammates.getValue() && PlayerState.getWorld().isLoaded())
        {
            return;
        }

        boolean is18 = JavaVersion.getMajorVersion() < 23;
        MovementPacketModule noRotate = AppController2.instance.getModules().getModule(MovementPacketModule.class);
        boolean shouldRot = noRotate.shouldRun() && !moduleManager.isModuleEnabled(DrivenVehicle.class) && !moduleManager.isModuleEnabled(TimerSpeedModule.class) && !moduleManager.isModuleEnabled(SpeedModule.class);

        VersionedPrefs player = PlayerState.getSettings();
        boolean criticalWait = !this.settings.autoCrit.getValue() && !player.isCharged() && !shouldRot;
        boolean retargetFaster = this.settings.retargetDelay.getValue() <= 50;

        if (event.getType() == IoMode.OFF)
        {
            if (this.settings.aimHelper.isDelayPassed(this.settings.retargetDelay.getValue()) || retargetFaster)
            {
                this.settings.updateTargets();
            }

            if (this.settings.targetIndex >= this.settings.targets.size())
            {
                this.settings.targetIndex = 0;
            }

            if (this.settings.targets.size() > 0)
            {
                if (this.settings.aimHelper.isDelayPassed(this.settings.retargetDelay.getValue()) || retargetFaster)
                {
                    this.nextTarget();
                    this.settings.aimHelper.reset();
                }

                LayoutNode target = this.settings.getCurrentTarget();

                if (target != null)
                {
                    if (!this.settings.isValidTarget(target))
                    {
                        this.settings.updateTargets();
                        this.nextTarget();
                        return;
                    }

                    double distance = player.distanceTo(target);

                    if (distance <= this.settings.attackRange.getValue())
                    {
                        float[] rotations = this.settings.computeRotationsToEntity(target);
                        float val4 = MathUtil.clampFloat(this.settings.getYawDelta(target.getX(), target.getZ(), this.yaw) + this.randomBetween(-3.0, 3.0), -180.0f, 180.0f);
                        final int val5 = 70;

                        if (val4 > val5)
                        {
                            val4 = val5;
                        }
                        else if (val4 < -val5)
                        {
                            val4 = -val5;
                        }

                        float savedYaw = this.yaw;
                        float savedPitch = this.pitch;

                        if (!AppController2.instance.hasActiveListener())
                        {
                            if (this.settings.aimMode.getValue() != this.settings.aimRandom)
                            {
                                if (this.settings.aimMode.getValue() == this.settings.aimAtFeet)
                                {
                                    float variance = PlayerState.getBlockState().getFloatB() * 0.6f + 0.2f;
                                    float gcd = variance * variance * variance * 8.0f;
                                    int differenceYaw = Math.round(val4 / gcd);
                                    int differencePitch = Math.round((rotations[1] - event.getRotationPitch()) / gcd);
                                    float multYaw = differenceYaw * gcd;
                                    float multPitch = differencePitch * gcd;
                                    event.setRotationYaw(this.yaw += multYaw);
                                    event.setRotationPitch(this.pitch = event.getRotationPitch() + multPitch);
                                }
                                else
                                {
                                    event.setRotationYaw(this.yaw += val4 / 1.1f);
                                    event.setRotationPitch(this.pitch = rotations[1] / 1.1f);
                                }

                                if (this.settings.aimMode.getValue() == this.settings.aimAtEyes)
                                {
                                    player.setYaw(this.yaw = event.getRotationYaw());
                                    player.setPitch(this.pitch = event.getRotationPitch());
                                }
                            }
                            else
                            {
                                this.yaw = player.getYaw();
                                this.pitch = player.getPitch();
                            }
                        }

                        if (noRotate.isActive())
                        {
                            if (target.getHurtTime() <= 15 && shouldRot && !player.isBlocking())
                            {
                                if (noRotate.stateMachine.getValue() == noRotate.activeState)
                                {
                                    if (this.attackPhase == 2)
                                    {
                                        this.attackPhase = 0;
                                    }

                                    if (this.attackPhase == 0)
                                    {
                                        if (player.isOnGround())
                                        {
                                            this.jumped = true;
                                            player.setMovementState(2);
                                            event.setY(event.getY() + 0.0672268904 + this.jumpOffset);
                                            event.setOnGround(false);
                                            event.setShouldAlwaysSend(true);
                                        }
                                    }
                                    else if (this.attackPhase == 1 && event.getY() == player.getY() && event.isOnGround())
                                    {
                                        event.setOnGround(false);
                                        event.setShouldAlwaysSend(true);
                                    }
                                }
                                else if (noRotate.stateMachine.getValue() == noRotate.sleepState)
                                {
                                    boolean cooldownReady = this.settings.useCooldown.getValue() ? (player.swingProgress(0.5f) == 1.0f) : this.settings.rotationSpeed.isReady();
                                    boolean inRange = player.distanceTo(target) <= (player.isNearTarget(target) ? this.settings.instantHitRange.getValue() : 3.25) && cooldownReady;
                                    int hitCount = this.hitCounts.getOrDefault(target.getEntityId(), 0);
                                    if (((target.getFlags() <= 0 && hitCount >= 6) || (hitCount <= 0 && inRange && this.isBlockedAround())) && player.isSprinting() && player.isOnGround())
                                    {
                                        player.setMovementState(2);
                                        event.setY(event.getY() + (0.25 / 2.0) - this.jumpOffset);
                                        event.setOnGround(false);
                                        this.jumped = true;
                                        this.attackPhase = 1;
                                    }
                                }
                            }
                        }
                        else if (criticalWait)
                        {
                            if (this.settings.targets.size() > 0 && this.settings.getCurrentTarget() != null && (this.settings.useCooldown.getValue() ? (player.swingProgress(0.5f) == 1.0f) : this.settings.rotationSpeed.isReady()) && (!shouldRot || !player.isSprinting() || (this.attackPhase == 1 && this.jumped) || target.getHurtTime() > 15))
                            {
                                Vector3 lookVec = this.getLookVector(savedYaw, savedPitch);
                                double boxSize = ContactMath.pairSeparation(new Vector3(player.getX(), player.getY(), player.getZ()), player.getEyeHeight(), lookVec, target.getX(), target.getY() + target.getHeight() / 2.0, target.getZ(), target.getWidth(), target.getHeight(), 0.85);

                                if (this.settings.aimMode.getValue() == this.settings.aimRandom || boxSize <= 0.1)
                                {
                                    if (distance <= this.settings.attackRange.getValue())
                                    {
                                        if (is18)
                                        {
                                            player.stopSprinting();
                                        }

                                        if (distance <= this.settings.instantHitRange.getValue())
                                        {
                                            this.hitCounts.put(target.getEntityId(), 0);
                                            PlayerState.getAttributes().attackEntity(player, target);

                                            if (!is18)
                                            {
                                                player.stopSprinting();
                                                player.resetCooldown();
                                            }
                                        }
                                        else if (!is18)
                                        {
                                            player.stopSprinting();
                                            player.resetCooldown();
                                        }
                                    }

                                    this.settings.rotationSpeed.reset();
                                }
                            }

                            return;
                        }

                        if (this.settings.autoCrit.isEnabled() && is18 && player.getHeldItem().isValid() && player.getHeldItem().getItem().isValid() && player.getHeldItem().getItem().isOfType(LinkedStrings.swordItem))
                        {
                            player.damageItem(player.getHeldItem(), 99999);
                            this.inAttack = false;
                        }
                    }
                }
            }
            else
            {
                this.attackPhase = 0;
                this.yaw = player.getYaw();
            }
        }
        else if (event.getType() == IoMode.ON)
        {
            if (criticalWait)
            {
                return;
            }

            if (this.settings.targets.size() > 0 && this.settings.getCurrentTarget() != null)
            {
                LayoutNode target = this.settings.getCurrentTarget();

                if ((this.settings.useCooldown.getValue() ? (player.swingProgress(0.5f) == 1.0f) : this.settings.rotationSpeed.isReady()) && (!shouldRot || !player.isSprinting() || (this.attackPhase == 1 && this.jumped) || target.getHurtTime() > 15))
                {
                    Vector3 lookVec = this.getLookVector(event.getRotationYaw(), event.getRotationPitch());
                    // the intersection result is not used here
                    double boxSize = 0.0;
                    ContactMath.pairSeparation(new Vector3(player.getX(), player.getY(), player.getZ()), player.getEyeHeight(), lookVec, target.getX(), target.getY() + target.getHeight() / 2.0, target.getZ(), target.getWidth(), target.getHeight(), 0.85);

                    if (this.settings.aimMode.getValue() == this.settings.aimRandom || boxSize <= 0.1)
                    {
                        double distance = player.distanceTo(target);

                        if (noRotate.stateMachine.getValue() == noRotate.sleepState)
                        {
                            int hitCount = this.hitCounts.getOrDefault(target.getEntityId(), 0);
                            boolean oob = (target.getFlags() <= 0 && hitCount >= 6) || hitCount <= 0;

                            if (shouldRot && player.isSprinting() && player.isOnGround() && oob && this.jumped)
                            {
                                if (JavaVersion.getMajorVersion() > 13)
                                {
                                    player.getNode().send(RectHandle.of3(player.getX(), event.getY() + -0.0784000015258789, player.getZ(), false));
                                }
                                else
                                {
                                    double packetOffset = 0.04659999847412109;
                                    player.getNode().send(RectHandle.of(player.getX(), player.getBoundingBox().getPointW() + (packetOffset), player.getY() + (packetOffset), player.getZ(), false));
                                }
                            }
                        }

                        if (this.pendingSprint && PlayerState.getSettings().isCharged() && is18)
                        {
                            this.inAttack = true;
                            this.pendingSprint = false;
                            PlayerState.getAttributes().useItem(player);
                            this.inAttack = false;
                            player.damageItem(player.getHeldItem(), 99999);
                        }

                        if (distance <= this.settings.attackRange.getValue())
                        {
                            if (is18)
                            {
                                player.stopSprinting();
                            }

                            if (distance <= this.settings.instantHitRange.getValue())
                            {
                                this.hitCounts.put(target.getEntityId(), 0);
                                PlayerState.getAttributes().attackEntity(player, target);

                                if (!is18)
                                {
                                    player.stopSprinting();
                                    player.resetCooldown();
                                }

                                if (!this.pendingSprint && player.isCharged() && is18)
                                {
                                    try
                                    {
                                        PlayerState.getAttributes().interact(player, player.getFirstSlot(), player.getHeldItem());
                                    }
                                    catch (Exception e)
                                    {
                                        ;
                                    }

                                    this.pendingSprint = true;
                                }
                            }
                            else if (!is18)
                            {
                                player.stopSprinting();
                                player.resetCooldown();
                            }
                        }

                        this.settings.rotationSpeed.reset();
                        this.jumped = false;
                    }
                }

                ++this.attackPhase;

                if (this.attackPhase > 2)
                {
                    this.attackPhase = 0;
                }
            }
            else if (this.pendingSprint && this.settings.rotationSpeed.hasElapsed(200L) && is18 && this.settings.autoCrit.getValue())
            {
                this.inAttack = true;
                PlayerState.getAttributes().useItem(player);
                this.inAttack = false;
                this.pendingSprint = false;
            }
        }
    }

    @Override
    public void onPacket(PacketEvent event)
    {
        if (event.getPacket().matchesType(LinkedStrings.attackPacket) && this.settings.autoCrit.isEnabled() && JavaVersion.getMajorVersion() < 23 && !this.inAttack && this.settings.targets.size() > 0 && this.settings.getCurrentTarget() != null)
        {
            event.setCancelled(true);
        }
        else if (event.getPacket().matchesType(LinkedStrings.swingPacket) && this.settings.swingOnly.getValue())
        {
            event.setCancelled(true);
        }
    }

    public Vector3 getLookVector(float yaw, float pitch)
    {
        double varA = -Math.sin(Math.toRadians(pitch));
        double varB = Math.cos(Math.toRadians(pitch));
        double varC = -varB * Math.sin(Math.toRadians(yaw));
        double varD = varB * Math.cos(Math.toRadians(yaw));
        return new Vector3(varC, varA, varD);
    }

    @Override
    public void onDisable()
    {
        this.inAttack = false;
        this.pendingSprint = false;
        this.attackPhase = 0;
        this.hitCounts.clear();
    }

    public boolean isBlockedAround()
    {
        boolean blocked = false;
        VersionedPrefs thePlayer = PlayerState.getSettings();
        double deltaX = thePlayer.getX() - thePlayer.getLastX();
        double deltaZ = thePlayer.getZ() - thePlayer.getLastZ();

        for (final double[] offsetVec : new double[][] { { -0.35, -0.35 }, { -0.35, 0.35 }, { 0.35, 0.35 }, { 0.35, -0.35 } })
        {
            if (this.isGroundAt(offsetVec[0] + thePlayer.getX() + deltaX, -0.5 + thePlayer.getY(), offsetVec[1] + thePlayer.getZ() + deltaZ))
            {
                blocked = true;
                break;
            }
        }

        return !this.hasMovementState(thePlayer) || blocked;
    }

    private void decayHitCounts()
    {
        final Iterator<?> iterator = PlayerState.getStats().getEntityList().iterator();

        while (iterator.hasNext())
        {
            final Object entity = iterator.next();

            if (LinkedStrings.itemEntityClass.isAssignableFrom(entity.getClass()))
            {
                final LayoutNode entityObj = new LayoutNode(entity);
                hitCounts.put(entityObj.getEntityId(), hitCounts.getOrDefault(entityObj.getEntityId(), 0) - 1);
            }
        }
    }

    private void nextTarget()
    {
        ++this.settings.targetIndex;

        if (this.settings.targetIndex >= this.settings.targets.size())
        {
            this.settings.targetIndex = 0;
        }
    }

    public static boolean isNotInitialized() {
        final boolean initialized = isInitialized();
        try {
            if (!initialized) {
                return true;
            }
            return false;
        }
        catch (InvocationException e) {
            throw unwrap(e);
        }
    }
}
