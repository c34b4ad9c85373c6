package app.linkage;

import org.lwjgl.LWJGLException;
import org.lwjgl.opengl.Display;
import org.lwjgl.opengl.DisplayMode;

/**
 * A game in its own LWJGL window: set the display mode, then start it.
 */
public class GameWindow2 extends GameContext {

    private DisplayMode mode;
    private boolean fullscreen;
    private String title;

    public GameWindow2(Renderer scene) {
        super(scene);
        title = scene.getTitle();
    }

    /** Sets the window size, or the screen mode when fullscreen; also while the game runs. */
    public void setDisplayMode(int width, int height, boolean fullscreen) throws GameException {
        DisplayMode found = new DisplayMode(width, height);
        if (fullscreen) {
            try {
                for (DisplayMode m : Display.getAvailableDisplayModes()) {
                    if (m.getWidth() == width && m.getHeight() == height && m.isFullscreenCapable()
                            && (!found.isFullscreenCapable() || m.getBitsPerPixel() > found.getBitsPerPixel())) {
                        found = m;
                    }
                }
            } catch (LWJGLException e) {
                throw new GameException(e.getMessage(), e);
            }
            if (!found.isFullscreenCapable()) {
                throw new GameException(width + "x" + height);
            }
        }
        this.mode = found;
        this.fullscreen = fullscreen;
        this.width = width;
        this.height = height;
        if (Display.isCreated()) {
            applyMode();
            resize(width, height);
        }
    }

    /** Switches between window and fullscreen at the current size. */
    public void toggleMode() {
        try {
            setDisplayMode(width, height, !fullscreen);
        } catch (GameException e) {
            e.printStackTrace();
        }
    }

    /** Sets up graphics and input again and initialises the scene again, e.g. after a new display mode. */
    public void reinit() throws FlaggedException {
        initSystem();
    }

    public void setTitle(String title) {
        this.title = title;
        if (Display.isCreated()) {
            Display.setTitle(title);
        }
    }

    /** Switches to quiet mode: the frame rate is not shown. */
    public void setQuiet(boolean quiet) {
        setStatsVisible(!quiet);
    }

    /** Opens the window and runs the game until it is closed or the game exits. */
    public void start() throws GameException {
        runGame();
    }

    /** The display has been put in a parent canvas: the game takes the canvas' size. */
    void onDisplayAttached() {
        java.awt.Canvas parent = Display.getParent();
        mode = new DisplayMode(parent.getWidth(), parent.getHeight());
        width = mode.getWidth();
        height = mode.getHeight();
    }

    private void applyMode() throws GameException {
        try {
            Display.setDisplayMode(mode);
            Display.setFullscreen(fullscreen);
        } catch (LWJGLException e) {
            throw new GameException(e.getMessage(), e);
        }
    }

    @Override
    protected void createDisplay() throws GameException {
        if (mode == null) {
            mode = new DisplayMode(800, 600);
        }
        applyMode();
        Display.setTitle(title);
        Display.setVSyncEnabled(vSync);
        createGL();
    }
}
