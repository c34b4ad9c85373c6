package app.linkage;

/**
 * Static facade over the running game object: every getter reads the game through the game table of
 * the current AppContext instance and wraps what it returns. Nothing is cached, so each call sees the
 * game's state at that moment (a null handle while no world is loaded).
 */
public final class PlayerState {

    private PlayerState() {
    }

    /** The raw game object the other getters read from. */
    public static Object current() {
        return GameAccessor.getGame(AppContext.getInstance().game);
    }

    /** The local player. */
    public static VersionedPrefs getSettings() {
        return new VersionedPrefs(GameAccessor.getPlayer(AppContext.getInstance().game, current()));
    }

    /** The loaded world. */
    public static ShapeHandle getStats() {
        return new ShapeHandle(GameAccessor.getWorld(AppContext.getInstance().game, current()));
    }

    /** The entity the view is rendered from. */
    public static LayoutNode getTimer() {
        return new LayoutNode(GameAccessor.getViewEntity(AppContext.getInstance().game, current()));
    }

    /** The game timer (partial ticks). */
    public static ScrollHandle getLook() {
        return new ScrollHandle(GameAccessor.getTimer(AppContext.getInstance().game, current()));
    }

    /** The camera the world is drawn from. */
    public static Camera getCamera() {
        return new Camera(GameAccessor.getRenderManager(AppContext.getInstance().game, current()));
    }

    /** Display width in pixels. */
    public static int getLevel() {
        return GameAccessor.getDisplayWidth(AppContext.getInstance().game, current());
    }

    /** Display height in pixels. */
    public static int getState() {
        return GameAccessor.getDisplayHeight(AppContext.getInstance().game, current());
    }

    /** Sets the display width the game lays out for (after the window was resized). */
    public static void setMode(int width) {
        GameAccessor.setDisplayWidth(AppContext.getInstance().game, current(), width);
    }

    /** Sets the display height the game lays out for. */
    public static void setFoodLevel(int height) {
        GameAccessor.setDisplayHeight(AppContext.getInstance().game, current(), height);
    }

    /** True while the game window is in front (the game takes input). */
    public static boolean isAlive() {
        return GameAccessor.isFocused(AppContext.getInstance().game, current());
    }

    /** Runs one update of the game's display (as the game does at the end of a frame). */
    public static void update() {
        GameAccessor.updateDisplay(AppContext.getInstance().game, current());
    }

    /** The screen the game shows, or a wrapper around null while none is open. */
    public static Counter getWorld() {
        return new Counter(GameAccessor.getScreen(AppContext.getInstance().game, current()));
    }

    /** What the crosshair points at (a block, an entity or nothing), as the game last computed it. */
    public static RangeHandle getPlayerInfo() {
        return new RangeHandle(GameAccessor.getObjectMouseOver(AppContext.getInstance().game, current()));
    }

    /** The game's options (view settings and key bindings). */
    public static Options getBlockState() {
        return new Options(GameAccessor.getOptions(AppContext.getInstance().game, current()));
    }

    /** The renderer that sets up the camera and draws the world. */
    public static ViewRenderer getRotation() {
        return new ViewRenderer(GameAccessor.getEntityRenderer(AppContext.getInstance().game, current()));
    }

    /** The controller through which the player attacks, uses items and clicks slots. */
    public static PlayerController getAttributes() {
        return new PlayerController(GameAccessor.getPlayerController(AppContext.getInstance().game, current()));
    }

    /** The display measured in GUI units, for the current size and GUI-scale option. */
    public static ScaledDisplay createCursor() {
        return new ScaledDisplay(getLevel(), getState(), getBlockState().getGuiScale());
    }

    /** The game's texture manager. */
    public static TextureBinder getTexture() {
        return new TextureBinder(GameAccessor.getTextureManager(AppContext.getInstance().game, current()));
    }

    /** The game's own font renderer. */
    public static GameFont getInventory() {
        return new GameFont(GameAccessor.getFontRenderer(AppContext.getInstance().game, current()));
    }
}
