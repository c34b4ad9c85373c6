package app.linkage;

/** Run when the x-ray opacity slider is let go: while the module is on, the world's blocks are rebuilt so the new opacity shows. */
public class ReleaseHandler implements Runnable {

    private final XrayModule module;

    public ReleaseHandler(XrayModule module) {
        this.module = module;
    }

    @Override
    public void run() {
        if (this.module.isEnabled()) {
            PlayerState.getItem().reload();
        }
    }
}
