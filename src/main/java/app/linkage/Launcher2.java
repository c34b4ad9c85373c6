package app.linkage;

/**
 * Starts a game in a window in one call.
 */
public class Launcher2 {

    /** Opens a window of the given size for the scene and runs it until it is closed. */
    public static void launch(Renderer scene, int width, int height, boolean fullscreen) {
        try {
            GameWindow2 window = new GameWindow2(scene);
            window.setDisplayMode(width, height, fullscreen);
            window.start();
        } catch (GameException e) {
            e.printStackTrace();
        }
    }
}
