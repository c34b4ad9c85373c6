package app.linkage;

import java.awt.Canvas;

/**
 * The canvas of an {@link ErrorHost} applet: the game starts when the canvas is shown and stops when it is removed.
 */
class GameCanvas extends Canvas {

    private final ErrorHost host;

    GameCanvas(ErrorHost host) {
        this.host = host;
    }

    @Override
    public void addNotify() {
        super.addNotify();
        host.startThread();
    }

    @Override
    public void removeNotify() {
        ErrorHost.stopGame(host);
        super.removeNotify();
    }
}
