package app.linkage;

class ResetHandler2 implements Callback3 {
    final OptionsPanel game;

    ResetHandler2(OptionsPanel panel) {
        this.game = panel;
    }

    @Override
    public void onTextSubmit(int x, int y, int button) {
        AppController2.instance.getCurrent().reset();
        ModuleManager.instance.refresh();
        ModuleManager.instance.setChanged(true);
    }
}
