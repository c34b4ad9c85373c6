package app.linkage;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

/**
 * A feature of the client that can be switched on and off: a name, a colour, a category, key binds,
 * settings and sub-modules. The event classes call one handler per event type ({@code handle},
 * {@code onEvent}, {@code onTick}, {@code onRender} ...); each default passes the call on to the other
 * names a module may override for that event, so whichever of them a module overrides is reached.
 */
public class Module {
    private final String name;
    private final int color;
    private final Category category;
    private final String description;
    private final List<Integer> binds = new ArrayList<>();
    private final List<ReflectiveNode> settings = new ArrayList<>();
    private final List<SubModule<?>> subModules = new ArrayList<>();
    private boolean enabled;
    private boolean expanded;
    private volatile long interval;
    private volatile boolean threaded;
    private long lastTick;
    private Thread ticker;

    public Module(String name) {
        this(name, 0, 0, null, null);
    }

    public Module(String name, int color, Category category) {
        this(name, color, 0, category, null);
    }

    public Module(String name, int color, Category category, String description) {
        this(name, color, 0, category, description);
    }

    /** key: the key bound at start, 0 for none. */
    public Module(String name, int color, int key, Category category, String description) {
        this.name = name;
        this.color = color;
        this.category = category;
        this.description = description;
        if (key != 0) {
            this.binds.add(key);
        }
    }

    public String getName() {
        return this.name;
    }

    public Category getCategory() {
        return this.category;
    }

    public boolean hasHighlightColor() {
        return this.color != 0;
    }

    public Color getHighlightColor() {
        return new Color(this.color);
    }

    // ---- state

    public boolean isEnabled() {
        return this.enabled;
    }

    /** Whether the module is switched on; a sub-module adds that its parent lets it run. */
    public boolean isActive() {
        return this.enabled;
    }

    /**
     * Switches the module. When that makes it start or stop running (isActive) it runs onEnable or
     * onDisable, and so do its sub-modules that are switched on.
     */
    public void setEnabled(boolean enabled) {
        boolean wasActive = this.isActive();
        this.enabled = enabled;
        boolean changed = wasActive != this.isActive();
        if (changed) {
            if (enabled) {
                this.onEnable();
            } else {
                this.onDisable();
            }
        }
        this.subModules.forEach(sub -> {
            if (changed && sub.isSelfEnabled()) {
                if (enabled) {
                    sub.onEnable();
                } else {
                    sub.onDisable();
                }
            }
        });
    }

    /** Called on every registered module when a key bind switches a module on (that module included). */
    public void onOtherActivated(Module module) {
    }

    public void toggle() {
        this.setEnabled(!this.isEnabled());
    }

    public boolean isDefaultEnabled() {
        return false;
    }

    public boolean isToggleable() {
        return false;
    }

    public boolean isPersistent() {
        return false;
    }

    public boolean isIdle() {
        return true;
    }

    /** Whether the module's panel in the module list is open. */
    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    // ---- key binds

    public List<Integer> getBinds() {
        return this.binds;
    }

    /**
     * Toggles the module when the key (or mouse button, as -100 + button) is one of its binds; when that
     * switches it on, every registered module hears of it through onOtherActivated.
     */
    public void handleKey(int keyCode) {
        if (this.binds.contains(keyCode)) {
            this.toggle();
            if (this.isEnabled() && AppController2.instance != null) {
                for (Module other : AppController2.instance.getModules().getModules()) {
                    other.onOtherActivated(this);
                }
            }
        }
    }

    // ---- settings and sub-modules

    public void addSettings(ReflectiveNode... settings) {
        for (ReflectiveNode setting : settings) {
            this.settings.add(setting);
        }
    }

    /** The settings added with addSettings, in that order. */
    public List<ReflectiveNode> getSettings() {
        return this.settings;
    }

    public void addSubModule(SubModule<?> sub) {
        this.subModules.add(sub);
    }

    // ---- periodic ticks

    /**
     * Runs the tick chain (onTick()) every interval ms while the module runs: on a thread of
     * its own when threaded, otherwise from the tick event no more often than that.
     */
    public void setInterval(long interval, boolean threaded) {
        this.interval = interval;
        this.threaded = threaded;
        if (threaded && this.ticker == null) {
            this.ticker = new Thread(this::runTicks);
            this.ticker.setDaemon(true);
            this.ticker.start();
        }
    }

    private void runTicks() {
        while (this.threaded && this.interval > 0) {
            if (this.isActive()) {
                try {
                    this.onTick();
                } catch (Exception e) {
                    AppController2.logException(e);
                }
            }
            try {
                Thread.sleep(this.interval);
            } catch (InterruptedException e) {
                break;
            }
        }
        this.ticker = null;
    }

    // ---- switching on and off

    public void onEnable() {
        this.onStart();
    }

    public void onStart() {
        this.onPreRender();
    }

    public void onPreRender() {
        this.onReset();
    }

    public void onReset() {
        this.reset();
    }

    public void reset() {
    }

    public void onDisable() {
        this.onStop();
    }

    public void onStop() {
    }

    // ---- TickEvent

    public void onTick(TickEvent event) {
        if (this.threaded) {
            return;
        }
        long now = System.currentTimeMillis();
        if (this.interval > 0 && now - this.lastTick < this.interval) {
            return;
        }
        this.lastTick = now;
        this.onTick();
    }

    public void onTick() {
        this.onUpdate();
    }

    public void onUpdate() {
        this.steerTowardTarget();
    }

    public void steerTowardTarget() {
        this.scanNearby();
    }

    public void scanNearby() {
        this.startIfRequested();
    }

    public void startIfRequested() {
    }

    // ---- RenderTickEvent

    public void handleBefore(RenderTickEvent event) {
    }

    public void handle(RenderTickEvent event) {
        this.render(event);
    }

    public void render(RenderTickEvent event) {
        this.renderWorld(event);
    }

    public void renderWorld(RenderTickEvent event) {
        this.onRender(event);
    }

    public void onRender(RenderTickEvent event) {
        this.renderAimPreview(event);
    }

    public void renderAimPreview(RenderTickEvent event) {
        this.onRender();
    }

    public void onRender() {
    }

    // ---- RenderEvent

    public void onOverlayRender(RenderEvent event) {
    }

    public void onRender(RenderEvent event) {
        this.onUpdate(event);
    }

    public void onUpdate(RenderEvent event) {
        this.refreshTargets(event);
    }

    public void refreshTargets(RenderEvent event) {
    }

    // ---- PlayerEvent

    public void handleBefore(PlayerEvent event) {
    }

    public void handle(PlayerEvent event) {
        this.onUpdate(event);
    }

    public void onUpdate(PlayerEvent event) {
        this.onTick(event);
    }

    public void onTick(PlayerEvent event) {
        this.onPacket(event);
    }

    public void onPacket(PlayerEvent event) {
        this.update(event);
    }

    public void update(PlayerEvent event) {
        this.onEvent(event);
    }

    public void onEvent(PlayerEvent event) {
    }

    // ---- GameTickEvent

    public void handle(GameTickEvent event) {
        this.onTick(event);
    }

    public void onTick(GameTickEvent event) {
        this.onGameTick(event);
    }

    public void onGameTick(GameTickEvent event) {
        this.onPacket(event);
    }

    public void onPacket(GameTickEvent event) {
        this.reloadBlockList(event);
    }

    public void reloadBlockList(GameTickEvent event) {
    }

    // ---- PlayerMotionEvent

    public void onEvent(PlayerMotionEvent event) {
        this.onUpdate(event);
    }

    public void onUpdate(PlayerMotionEvent event) {
        this.onPostMotion(event);
    }

    public void onPostMotion(PlayerMotionEvent event) {
    }

    // ---- EntityMoveEvent

    public void handle(EntityMoveEvent event) {
        this.onEntityUpdate(event);
    }

    public void onEntityUpdate(EntityMoveEvent event) {
        this.onEntityMove(event);
    }

    public void onEntityMove(EntityMoveEvent event) {
        this.onEntityRender(event);
    }

    public void onEntityRender(EntityMoveEvent event) {
    }

    // ---- one variant each

    public void handle(StateEvent event) {
        this.onMotion(event);
    }

    public void onMotion(StateEvent event) {
    }

    public void handle(EntityEvent event) {
        this.onAttack(event);
    }

    public void onAttack(EntityEvent event) {
    }

    public void handle(EntityInteractEvent event) {
        this.onPlayerTick(event);
    }

    public void onPlayerTick(EntityInteractEvent event) {
    }

    public void handle(EntityUpdateEvent event) {
        this.onEntityEvent(event);
    }

    public void onEntityEvent(EntityUpdateEvent event) {
    }

    public void onEvent(EntityLivingEvent event) {
        this.onEntityEvent(event);
    }

    public void onEntityEvent(EntityLivingEvent event) {
    }

    public void onEvent(PartialTickEvent event) {
        this.onClientPlayer(event);
    }

    public void onClientPlayer(PartialTickEvent event) {
    }

    public void handle(RenderPartialEvent event) {
        this.onDamage(event);
    }

    public void onDamage(RenderPartialEvent event) {
    }

    public void handle(KeyEvent event) {
        this.onKey(event);
    }

    public void onKey(KeyEvent event) {
    }

    public void handle(MouseButtonEvent event) {
        this.onMouse(event);
    }

    public void onMouse(MouseButtonEvent event) {
    }

    public void onEvent(PacketSendEvent event) {
        this.onRender(event);
    }

    public void onRender(PacketSendEvent event) {
    }

    public void handle(PacketEvent event) {
        this.onPacket(event);
    }

    public void onPacket(PacketEvent event) {
    }

    public void handle(PositionEvent event) {
        this.onPreMotion(event);
    }

    public void onPreMotion(PositionEvent event) {
    }

    public void handle(ReflectiveBootstrap event) {
        this.onGuiOpen(event);
    }

    public void onGuiOpen(ReflectiveBootstrap event) {
    }

    public void handle(UpdateEvent2 event) {
        this.onRelease(event);
    }

    public void onRelease(UpdateEvent2 event) {
    }

    public void handle(StepHeightEvent event) {
        this.onPlayerTick(event);
    }

    public void onPlayerTick(StepHeightEvent event) {
    }

    // ---- events no module overrides a variant of

    public void handle(NamedEntityEvent event) {
    }

    public void handle(OverlayEvent event) {
    }

    public void handle(TargetEvent event) {
    }

    public void handle(RenderEntityEvent event) {
    }

    public void onEvent(EntitySourceEvent event) {
    }

    public void onEvent(ParticleRenderEvent event) {
    }

    public void onEvent(SprintStateEvent event) {
    }

    public void onEvent(ColorOverlayEvent event) {
    }

    // ---- block and item rendering events (called on the x-ray module)

    public void onEvent(RenderBlocksEvent event) {
        this.renderBlock(event);
    }

    public void renderBlock(RenderBlocksEvent event) {
    }

    public void onEvent(BlockLayerEvent event) {
        this.processBlockLayer(event);
    }

    public void processBlockLayer(BlockLayerEvent event) {
    }

    public void onEvent(TextureBindEvent event) {
        this.processLight(event);
    }

    public void processLight(TextureBindEvent event) {
    }

    public void onEvent(ItemColorTintEvent event) {
        this.processOpacity(event);
    }

    public void processOpacity(ItemColorTintEvent event) {
    }

    public void onEvent(BlockRenderLayerEvent event) {
        this.processBlockVisibility(event);
    }

    public void processBlockVisibility(BlockRenderLayerEvent event) {
    }

    public void onEvent(BlockRenderEvent event) {
        this.processBlockInvisible(event);
    }

    public void processBlockInvisible(BlockRenderEvent event) {
    }

    public void onEvent(ItemRenderCheckEvent event) {
        this.processCull(event);
    }

    public void processCull(ItemRenderCheckEvent event) {
    }

    public void onEvent(InputEvent event) {
        this.processEffect(event);
    }

    public void processEffect(InputEvent event) {
    }
}
