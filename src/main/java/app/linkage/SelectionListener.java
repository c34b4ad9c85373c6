/*
 * Callback that selects its fixed item in the global game state when a type 0 text submit arrives,
 * and ignores every other type.
 */
package app.linkage;

class SelectionListener implements Callback3 {
   final PanelWidget owner;
   final EventMessage item;

   SelectionListener(PanelWidget owner, EventMessage item) {
      this.owner = owner;
      this.item = item;
   }

   @Override
   public void onTextSubmit(int first, int second, int type) {
      if (type == 0) {
         AppController2.instance.getGameState().select(this.item);
      }

   }
}
