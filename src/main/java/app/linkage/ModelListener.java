/*
 * Watches the board panel's dirty flag on each accept call and mirrors it into the owner's
 * updating state.
 */
package app.linkage;

/** Listens to model dirtiness and tracks the update state. */
class ModelListener implements Receiver {

    final GameHud owner;

    ModelListener(GameHud owner) {
        this.owner = owner;
    }

    @Override
    public void accept(BoardView board) {
        if (owner.host.getPanel().isDirty()) {
            // Registers the current module only when the panel turns dirty while not already
            // updating, so repeated dirty callbacks register it once.
            if (!owner.isUpdating()) {
                AppController2.instance.getModules().register(AppController2.instance.getModules().current());
                owner.setUpdating(true);
            }
        } else {
            if (owner.isUpdating()) {
                owner.setUpdating(false);
            }
        }
    }
}
