/*
 * Flips the visibility of the held ArmorHud each time the action runs, reading the current state
 * and writing back its negation.
 */
package app.linkage;

class InvertedToggleAction implements Action {
    final ArmorHud target;

    InvertedToggleAction(ArmorHud hud) {
        target = hud;
    }

    @Override
    public void run() {
        target.setVisible(!target.isVisible());
    }
}
