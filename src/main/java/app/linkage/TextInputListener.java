/*
 * After each typed character, compares the stored counter with the current length of the text
 * box's text. A mismatch makes the owning screen refresh its items, and then the current length is
 * stored. A change that keeps the same length therefore does not trigger a refresh.
 */
package app.linkage;

class TextInputListener implements CharKeyListener {
   final ModuleScreen owner;
   final StatusHud textBox;

   TextInputListener(StatusHud box, ModuleScreen module) {
      this.textBox = box;
      this.owner = module;
   }

   @Override
   public void onCharTyped(char character, int keyCode) {
      if (StatusHud.getCounter(this.textBox) != StatusHud.getOverlayOf(this.textBox).getText().length()) {
         this.owner.refreshItems();
      }

      StatusHud.setCounter(this.textBox, StatusHud.getOverlayOf(this.textBox).getText().length());
   }
}
