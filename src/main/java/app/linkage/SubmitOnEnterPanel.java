/*
 * Text input built with maxLength passed to TextInput, in which key code 13, while enabled, fires
 * the panel handler's onTextSubmit(0, 0, 0) and is consumed; other keys get normal handling.
 */
package app.linkage;

class SubmitOnEnterPanel extends TextInput {
   final ShadowPanel panel;
   final Scene2 owner;

   SubmitOnEnterPanel(Scene2 owner, int maxLength, ShadowPanel panel) {
      super(maxLength);
      this.owner = owner;
      this.panel = panel;
   }

   @Override
   public boolean handleKey(char keyChar, int keyCode) {
      if(this.isEnabled3() && keyCode == 13) {
         (this.panel).getHandler().onTextSubmit(0, 0, 0);
         return true;
      } else {
         return super.handleKey(keyChar, keyCode);
      }
   }
}
