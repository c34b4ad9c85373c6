/*
 * On a submit with button 0 only, reloads the profile's entries, then starts a LinkingThread
 * holding this trigger; other buttons do nothing.
 */
package app.linkage;

class RefreshTrigger implements TextSubmitListener {
   final SavedProfile game;
   final ShadowPanel screen;
   final ServerListPanel owner;

   RefreshTrigger(ServerListPanel owner, SavedProfile game, ShadowPanel screen) {
      this.owner = owner;
      this.game = game;
      this.screen = screen;
   }

   @Override
   public void onTextSubmit(int x, int y, int button) {
      if(button == 0) {
         this.game.loadEntries();
         (new LinkingThread(this)).start();
      }

   }
}
