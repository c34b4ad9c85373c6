/*
 * On text submit, flips the visibility of the GameHud module fetched from the app controller and
 * ignores the coordinates and button.
 */
package app.linkage;

class ToggleHandler implements Callback3 {
    final ListPanel owner;

    ToggleHandler(ListPanel owner) {
        this.owner = owner;
    }

    @Override
    public void onTextSubmit(int x, int y, int button) {
        GameHud hud = AppController2.instance.getModules().getModule(GameHud.class);
        hud.setVisible(!hud.isVisible());
    }
}
