/*
 * Relays submit events to a panel: button 0 toggles it; button 1 forwards the click, as button 0,
 * to an enabled grip's handler.
 */
package app.linkage;

class ActionRelay implements TextSubmitListener {
   final CollapsiblePanel panel;

   ActionRelay(CollapsiblePanel panel) {
      this.panel = panel;
   }

   @Override
   public void onTextSubmit(int x, int y, int button) {
      if(button == 0) {
         this.panel.toggle();
      } else if(button == 1 && CollapsiblePanel.getGripOf(this.panel).isEnabled()) {
         CollapsiblePanel.getGripOf(this.panel).getHandler().mouseClicked(x, y, 0);
      }

   }
}
