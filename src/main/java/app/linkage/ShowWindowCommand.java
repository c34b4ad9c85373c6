package app.linkage;

class ShowWindowCommand implements Action {
   final ActionContext window;

   ShowWindowCommand(ActionContext window) {
      this.window = window;
   }

   @Override
   public void run() {
      GameClient2.AppContext.getServices().get(PanicModule.class).setEnabled(true);
   }
}
