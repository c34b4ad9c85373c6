/*
 * When run, marks its StatusHud active and stores that hud's overlay in Registry.statusOverlay.
 */
package app.linkage;

class StateUpdater implements Task {

    final StatusHud target;

    StateUpdater(StatusHud hud) {
        this.target = hud;
    }

    @Override
    public void run() {
        StatusHud.setActiveOf(this.target, true);
        Registry.statusOverlay = StatusHud.getOverlayOf(this.target);
    }
}
