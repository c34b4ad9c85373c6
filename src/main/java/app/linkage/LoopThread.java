package app.linkage;

/**
 * The thread an {@link ErrorHost} applet runs its game on.
 */
class LoopThread extends Thread {

    private final ErrorHost host;

    LoopThread(ErrorHost host) {
        this.host = host;
    }

    @Override
    public void run() {
        host.renderer.run();
    }
}
