package app.linkage;

class StateApplier {
   final InputHandler target;
   final boolean enabled;

   public StateApplier(InputHandler target, boolean enabled) {
      this.target = target;
      this.enabled = enabled;
   }

   void apply() {
      InputHandler.setRequested(this.target.getState(), this.enabled);
      InputHandler.setProcessed(this.target.getState());
   }
}
