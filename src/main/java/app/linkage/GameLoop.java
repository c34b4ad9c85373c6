package app.linkage;

/**
 * The client's background loop: a thread that counts the client's time in ticks of
 * {@link #TICK_MILLIS} ms while {@link AppController2#running} is set, until {@link #stop()}.
 * {@link GameClock#getTicker()} reads its time.
 */
public class GameLoop implements Runnable {
    public static final long TICK_MILLIS = 50L;

    private volatile Thread thread;
    private volatile boolean stopped;
    private volatile long ticks;

    /** Starts the loop on a thread of its own (a daemon thread if daemon); once only. */
    public synchronized void startBackground(boolean daemon) {
        if (this.thread != null || this.stopped) {
            return;
        }
        this.thread = new Thread(this, "GameLoop");
        this.thread.setDaemon(daemon);
        this.thread.start();
    }

    @Override
    public void run() {
        while (!this.stopped) {
            if (AppController2.running) {
                this.ticks++;
            }
            try {
                Thread.sleep(TICK_MILLIS);
            } catch (InterruptedException e) {
                break;
            }
        }
    }

    /** Ends the loop; it cannot be started again. */
    public synchronized void stop() {
        this.stopped = true;
        if (this.thread != null) {
            this.thread.interrupt();
            this.thread = null;
        }
    }

    public boolean isStopped() {
        return this.stopped;
    }

    /** Ticks counted so far. */
    public long getTicks() {
        return this.ticks;
    }

    /** The client's time in ms: the ticks counted so far times the tick length. */
    public long getTime() {
        return this.ticks * TICK_MILLIS;
    }
}
