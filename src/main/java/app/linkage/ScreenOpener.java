package app.linkage;

class ScreenOpener implements TextSubmitListener {
    final Scene2 owner;

    ScreenOpener(Scene2 owner) {
        this.owner = owner;
    }

    @Override
    public void onTextSubmit(int elementId, int eventId, int backPageId) {
        GameHud.setFocused((TextLabel2) null);
        AppController2.instance.getModules().getModule(GameHud.class).showPrimary();
    }
}
