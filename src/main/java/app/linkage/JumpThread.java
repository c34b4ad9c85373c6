package app.linkage;

/** Started by {@link StepModule} after a step: after one game tick it sets the game's timer back to full speed. */
class JumpThread extends Thread {
    final StepModule module;

    JumpThread(StepModule module) {
        this.module = module;
    }

    @Override
    public void run() {
        try {
            Thread.sleep(GameLoop.TICK_MILLIS);
        } catch (InterruptedException e) {
            return;
        }
        PlayerState.getLook().setSensitivity(1.0F);
    }
}
