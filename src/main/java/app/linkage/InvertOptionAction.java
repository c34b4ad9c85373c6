/*
 * Action that negates the boolean held by the flag reached through the bridge's
 * getAngle().getFlag(), reading and then writing it on each run.
 */
package app.linkage;

class InvertOptionAction implements Action {

   final ReflectBridge context;
   final ToolbarPanel option;

   InvertOptionAction(ToolbarPanel panel, ReflectBridge bridge) {
      this.option = panel;
      this.context = bridge;
   }

   @Override
   public void run() {
      this.context.getAngle().getFlag().setValue(!this.context.getAngle().getFlag().getValue());
   }
}
