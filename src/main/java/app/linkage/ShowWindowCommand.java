/*
 * Action whose run method enables the ToggleFeature module, looked up through the global app
 * controller.
 */
package app.linkage;

class ShowWindowCommand implements Action {
   final ActionContext window;

   ShowWindowCommand(ActionContext window) {
      this.window = window;
   }

   @Override
   public void run() {
      AppController2.instance.getModules().getModule(ToggleFeature.class).setEnabled(true);
   }
}
