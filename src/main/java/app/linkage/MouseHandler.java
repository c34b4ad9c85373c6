/*
 * Text-submit callback that ignores its three int arguments and sets GameHud's selection to
 * GameHud's own text field.
 */
package app.linkage;

class MouseHandler implements TextSubmitListener {
   final OptionsScreen source;

   MouseHandler(OptionsScreen screen) {
      this.source = screen;
   }

   @Override
   public void onTextSubmit(int event, int relatedTarget, int timeStamp) {
      GameHud gameHud = AppController2.instance.getModules().getModule(GameHud.class);
      gameHud.setSelection(gameHud.textField);
   }
}
