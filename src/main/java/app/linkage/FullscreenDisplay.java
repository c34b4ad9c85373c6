package app.linkage;

import org.lwjgl.LWJGLException;
import org.lwjgl.opengl.Display;

/**
 * The game context of a game shown by an {@link ErrorHost} applet: the display fills the applet's canvas.
 */
class FullscreenDisplay extends GameContext {

    private final ErrorHost host;

    FullscreenDisplay(ErrorHost host, Renderer scene) {
        super(scene);
        this.host = host;
    }

    @Override
    protected void createDisplay() throws GameException {
        try {
            Display.setParent(host.canvas);
        } catch (LWJGLException e) {
            throw new GameException(e.getMessage(), e);
        }
        createGL();
    }

    /** Ends the game loop; the loop thread then destroys the display. */
    public void stop() {
        exit();
    }
}
