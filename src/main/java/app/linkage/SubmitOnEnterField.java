/*
 * While enabled, key code 13 fires the panel handler's onTextSubmit(0, 0, 0) and is consumed; any
 * other key, or any key while disabled, gets normal text input handling.
 */
package app.linkage;

class SubmitOnEnterField extends TextInput {
   final ShadowPanel panel;
   final MenuScreen4 owner;

   SubmitOnEnterField(MenuScreen4 owner, ShadowPanel panel) {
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
