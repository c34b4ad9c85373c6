package app.linkage;

/**
 * A module kept out of the module list (category DEFAULT), switched by other modules or key binds.
 * Its per-file handler names join Module's chains: update() ends the switch-on chain, sortInventory()
 * the tick chain and release() the switch-off chain.
 */
public class HiddenModule extends Module {

    public HiddenModule(String name, String description) {
        super(name, 0, Category.DEFAULT, description);
    }

    @Override
    public void reset() {
        this.update();
    }

    public void update() {
    }

    @Override
    public void startIfRequested() {
        this.sortInventory();
    }

    public void sortInventory() {
    }

    @Override
    public void onStop() {
        this.release();
    }

    public void release() {
    }
}
