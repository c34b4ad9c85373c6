/*
 * Background loop that wakes every 5 ms until the controller reports shutdown and ticks the module
 * only while it is enabled.
 */
package app.linkage;

class PollThread2 extends Thread {
    final ItemUseModule updater;

    PollThread2(ItemUseModule updater) {
        this.updater = updater;
    }

    @Override
    public void run() {
        while (!AppController2.instance.isShuttingDown()) {
            // Any exception from sleeping or ticking is swallowed, so the loop keeps running.
            try {
                Thread.sleep(5L);
                if (!this.updater.isEnabled()) {
                    continue;
                }
                this.updater.tick();
            } catch (Exception ignored) { }
        }
    }
}
