package app.linkage;

import java.awt.Canvas;

/**
 * An AWT canvas that shows a game: put it in a frame, make the frame visible, then start it.
 */
public class CanvasPanel extends Canvas {

    /** The game that draws into this canvas. */
    final GameWindow2 owner;

    public CanvasPanel(Renderer scene) {
        this.owner = new GameWindow2(scene);
    }

    /** Attaches the display to this canvas and runs the game on its own thread. */
    public void start() {
        new Thread(new CanvasRunner(this)).start();
    }

    /** Runs the game loop of the canvas' game; the display is already attached to the canvas. */
    static void startLoop(CanvasPanel c) throws GameException {
        c.owner.start();
    }
}
