package app.linkage;

/** The client's clock: the background loop of the central object, which counts the client's time. */
public final class GameClock {
    private GameClock() {
    }

    public static GameLoop getTicker() {
        return AppController2.instance.getGameLoop();
    }
}
