package app.linkage;

/** The click thread of a {@link TimedWorker}: runs its cycles while it is armed and switched on. */
class WorkerTask implements Runnable {
    final TimedWorker worker;

    WorkerTask(TimedWorker worker) {
        this.worker = worker;
    }

    @Override
    public void run() {
        try {
            while (this.worker.isEnabled() && this.worker.context.armed.get()) {
                this.worker.runCycle();
            }
        } catch (Exception e) {
            AppController2.logException(e);
        } finally {
            this.worker.context.armed.set(false);
        }
    }
}
