package app.linkage;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The client's central object. The host creates it once ({@link #instance}); it holds the client's
 * services, and InitTrigger and ShutdownThread start and stop the client through it.
 */
public class AppController2 {
    private static final Logger LOG = Logger.getLogger(AppController2.class.getName());

    public static AppController2 instance;

    /** Set from {@link #initPhysics()} until {@link #stopTimer()}: the client's time runs. */
    public static volatile boolean running;

    private final ModuleManager modules;
    private final GameLoop gameLoop;

    /** The loop of the world the client has joined, and whether it runs; none until one is joined. */
    private GameLoop world;
    private boolean valid;
    /** The client's open connection, if it has one. */
    private Closeable channel;

    private volatile boolean loaded;
    private volatile boolean debugMode;

    private final ClientSettings settings = new ClientSettings();
    private final List<ReflectiveNode> registrySettings = new ArrayList<>();
    /** A setting changed since the settings were last saved. */
    private volatile boolean settingsChanged;

    /** Makes this the client's central object and creates its services. */
    public AppController2() {
        instance = this;
        this.modules = new ModuleManager();
        this.gameLoop = new GameLoop();
    }

    /** The client's start (InitTrigger calls it once): its time starts running and it counts as loaded. */
    public void initPhysics() {
        running = true;
        this.loaded = true;
    }

    /** Stops the client's time; the loop keeps its thread until it is stopped. */
    public void stopTimer() {
        running = false;
    }

    public ModuleManager getModules() {
        return this.modules;
    }

    /** Drops every registered module (ShutdownThread). */
    public void clear() {
        this.modules.getModules().clear();
    }

    public GameLoop getGameLoop() {
        return this.gameLoop;
    }

    /** True once initPhysics has run. */
    public boolean isLoaded() {
        return this.loaded;
    }

    /** True while a world's loop runs. */
    public boolean isValid() {
        return this.valid;
    }

    /** True once the background loop has been stopped. */
    public boolean isShuttingDown() {
        return this.gameLoop.isStopped();
    }

    public boolean isDebugMode() {
        return this.debugMode;
    }

    public void setDebugMode(boolean debugMode) {
        this.debugMode = debugMode;
    }

    public static void logInfo(String message) {
        LOG.info(message);
    }

    public static void logException(Throwable e) {
        LOG.log(Level.WARNING, String.valueOf(e));
    }

    static GameLoop gameLoopOf(AppController2 controller) {
        return controller.gameLoop;
    }

    static boolean isValidOf(AppController2 controller) {
        return controller.valid;
    }

    static GameLoop worldOf(AppController2 controller) {
        return controller.world;
    }

    static Closeable channelOf(AppController2 controller) {
        return controller.channel;
    }

    /** The client's own settings and its profile folder. */
    public ClientSettings getSettings() {
        return this.settings;
    }

    /** The settings of Registry modules. */
    public List<ReflectiveNode> getRegistrySettings() {
        return this.registrySettings;
    }

    /** A setting changed (ReflectiveNode): the settings have changes not saved yet. */
    public void beginBusy() {
        this.settingsChanged = true;
    }

    public boolean isSettingsChanged() {
        return this.settingsChanged;
    }
}
