/*
 * Command that, when executed, sets the header title of the game view to the game's current title.
 */
package app.linkage;

class RefreshCommand extends TaskRunner2 {
   final EventSource game;

   RefreshCommand(EventSource game, IdListHolder holder, BoardView view) {
      this.game = game;
      super(holder, view);
   }

   @Override
   public void execute() {
      this.game.getView().getHeader().setTitle(EventSource.getTitle(this.game));
   }
}
