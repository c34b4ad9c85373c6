package app.linkage;

import java.awt.image.BufferedImage;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;

import javax.imageio.ImageIO;

import org.lwjgl.BufferUtils;
import org.lwjgl.LWJGLException;
import org.lwjgl.Sys;
import org.lwjgl.input.Cursor;
import org.lwjgl.input.Mouse;
import org.lwjgl.opengl.Display;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.PixelFormat;

/**
 * What a scene is handed: the display's size, its graphics and input, and the game loop that drives the scene.
 */
public abstract class GameContext {

    private static boolean tracing;

    protected final Renderer scene;
    protected Graphics graphics;
    protected InputEvent2 input;
    protected int width;
    protected int height;
    protected boolean running;
    protected int targetFrameRate = 60;
    protected boolean showFPS = true;
    protected boolean alwaysRender;
    protected boolean vSync;

    private TextRenderer defaultFont;
    private long lastFrame;
    private long lastFPS;
    private int frames;
    private int fps;
    private int frameCount;

    protected GameContext(Renderer scene) {
        this.scene = scene;
    }

    /** Makes every context print its state each frame from now on. */
    public static void startTracing() {
        tracing = true;
    }

    /** Prints the size, frame rate and frame count of this context. */
    public void traceState() {
        System.out.println(width + "x" + height + " " + fps + " " + frameCount);
    }

    public InputEvent2 getInput() {
        return input;
    }

    public Graphics getGraphics() {
        return graphics;
    }

    /** The font the graphics draw text with when a scene sets none. */
    public TextRenderer getDefaultFont() {
        return defaultFont;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public String getTitle() {
        return scene.getTitle();
    }

    /** The GL version and renderer the display runs on. */
    public String getDetails() {
        return GL11.glGetString(GL11.GL_VERSION) + " " + GL11.glGetString(GL11.GL_RENDERER);
    }

    /** Frames per second the loop aims at; 0 or less for no limit. */
    public void setTargetFrameRate(int fps) {
        targetFrameRate = fps;
    }

    /** Shows or hides the frame rate in the top left corner. */
    public void setStatsVisible(boolean show) {
        showFPS = show;
    }

    /** Keeps updating and rendering while the display is not visible. */
    public void setRunning(boolean always) {
        alwaysRender = always;
    }

    /** Waits for the screen's vertical refresh before showing a frame. */
    public void setReady(boolean sync) {
        vSync = sync;
        if (Display.isCreated()) {
            Display.setVSyncEnabled(sync);
        }
    }

    /** Uses an image as the mouse cursor, with its hot spot at (hotX, hotY) from the image's top left. */
    public void setCursor(Sprite image, int hotX, int hotY) throws GameException {
        int w = image.getWidth();
        int h = image.getHeight();
        IntBuffer pixels = BufferUtils.createIntBuffer(w * h);
        for (int y = h - 1; y >= 0; y--) {
            for (int x = 0; x < w; x++) {
                Color2 c = image.getColor(x, y);
                pixels.put((c.getAlpha() << 24) | (c.getRed() << 16) | (c.getGreen() << 8) | c.getBlue());
            }
        }
        pixels.flip();
        setNativeCursor(pixels, w, h, hotX, hotY);
    }

    /** Uses the image at ref (a resource or file) as the mouse cursor, with its hot spot at (hotX, hotY). */
    public void setScreen(String ref, int hotX, int hotY) throws GameException {
        BufferedImage image = loadImage(ref);
        int w = image.getWidth();
        int h = image.getHeight();
        IntBuffer pixels = BufferUtils.createIntBuffer(w * h);
        for (int y = h - 1; y >= 0; y--) {
            for (int x = 0; x < w; x++) {
                pixels.put(image.getRGB(x, y));
            }
        }
        pixels.flip();
        setNativeCursor(pixels, w, h, hotX, hotY);
    }

    private void setNativeCursor(IntBuffer pixels, int w, int h, int hotX, int hotY) throws GameException {
        try {
            Mouse.setNativeCursor(new Cursor(w, h, hotX, h - hotY - 1, 1, pixels, null));
        } catch (LWJGLException e) {
            throw new GameException(e.getMessage(), e);
        }
    }

    /** Sets the window icons from images (resources or files), e.g. a 16x16 and a 32x32 one. */
    public void setIcons(String[] refs) throws GameException {
        ByteBuffer[] icons = new ByteBuffer[refs.length];
        for (int i = 0; i < refs.length; i++) {
            BufferedImage image = loadImage(refs[i]);
            ByteBuffer buf = BufferUtils.createByteBuffer(image.getWidth() * image.getHeight() * 4);
            for (int y = 0; y < image.getHeight(); y++) {
                for (int x = 0; x < image.getWidth(); x++) {
                    int argb = image.getRGB(x, y);
                    buf.put((byte) (argb >> 16)).put((byte) (argb >> 8)).put((byte) argb).put((byte) (argb >>> 24));
                }
            }
            buf.flip();
            icons[i] = buf;
        }
        Display.setIcon(icons);
    }

    /** Reads an image from a class path resource, else from a file. */
    private static BufferedImage loadImage(String ref) throws GameException {
        InputStream found = ref == null ? null : GameContext.class.getClassLoader().getResourceAsStream(ref);
        try (InputStream in = found != null ? found : new FileInputStream(ref)) {
            BufferedImage image = ImageIO.read(in);
            if (image == null) {
                throw new GameException(ref);
            }
            return image;
        } catch (IOException e) {
            throw new GameException(ref, e);
        }
    }

    /** Ends the game loop after the current frame. */
    public void exit() {
        running = false;
    }

    /** Creates the display; called by {@link #runGame()} before anything is drawn. */
    protected abstract void createDisplay() throws GameException;

    /** Creates the GL display with a stencil buffer, or without one where that fails. */
    protected static void createGL() throws GameException {
        try {
            Display.create(new PixelFormat(8, 8, 8));
        } catch (LWJGLException e) {
            try {
                Display.create();
            } catch (LWJGLException e2) {
                throw new GameException(e2.getMessage(), e2);
            }
        }
    }

    /** Sets up graphics and input on the display that has just been created and initialises the scene. */
    protected void initSystem() throws FlaggedException {
        width = Display.getWidth();
        height = Display.getHeight();
        graphics = new Graphics(width, height);
        graphics.initGL();
        defaultFont = graphics.getFont();
        input = new InputEvent2(height);
        if (scene instanceof Listener5) {
            input.addListener((Listener5) scene);
        }
        scene.init(this);
    }

    /**
     * Creates the display, initialises the scene and runs the loop until the window is closed or {@link #exit()}
     * is called, then destroys the display.
     */
    protected void runGame() throws GameException {
        createDisplay();
        try {
            initSystem();
            running = true;
            lastFrame = getTime();
            lastFPS = lastFrame;
            while (running) {
                frame();
                if (Display.isCloseRequested() && scene.isVisible()) {
                    running = false;
                }
            }
        } catch (GameException e) {
            throw e;
        } catch (FlaggedException e) {
            throw new GameException(e.getMessage(), e);
        } finally {
            Display.destroy();
        }
    }

    /** Takes a new display size into the context and its graphics. */
    protected void resize(int width, int height) {
        this.width = width;
        this.height = height;
        graphics.width = width;
        graphics.height = height;
        graphics.initGL();
    }

    /** One pass of the loop: input, update, render, show. */
    protected void frame() throws FlaggedException {
        long now = getTime();
        int delta = (int) (now - lastFrame);
        lastFrame = now;
        if (now - lastFPS >= 1000) {
            fps = frames;
            frames = 0;
            lastFPS += 1000;
        }
        if (Display.wasResized()) {
            resize(Display.getWidth(), Display.getHeight());
        }
        if (alwaysRender || Display.isVisible()) {
            input.poll(width, height);
            scene.update(this, delta);
            graphics.beginFrame();
            scene.render(this, graphics);
            if (showFPS) {
                graphics.resetTransform();
                graphics.setColor(Color2.WHITE);
                graphics.drawString("FPS: " + fps, 10, 10);
            }
            frames++;
            frameCount++;
            if (tracing) {
                traceState();
            }
            Display.update();
        } else {
            Display.processMessages();
        }
        if (targetFrameRate > 0) {
            Display.sync(targetFrameRate);
        }
    }

    private static long getTime() {
        return Sys.getTime() * 1000 / Sys.getTimerResolution();
    }
}
