package app.linkage;

/**
 * Runs the game of an {@link ErrorHost} applet and, when the game fails, shows the crash report in the applet.
 */
class Renderer2 {

    private final ErrorHost host;
    private final FullscreenDisplay game;

    Renderer2(ErrorHost host, FullscreenDisplay game) {
        this.host = host;
        this.game = game;
    }

    /** Runs the game loop until the game stops. */
    void run() {
        try {
            game.runGame();
        } catch (GameException e) {
            e.printStackTrace();
            host.removeAll();
            host.add(new CrashReportPanel(host, e));
            host.validate();
        }
    }
}
