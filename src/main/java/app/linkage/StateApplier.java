package app.linkage;

class StateApplier {
   final FlagAccessor2 target;
   final boolean enabled;

   public StateApplier(FlagAccessor2 target, boolean enabled) {
      this.target = target;
      this.enabled = enabled;
   }

   void apply() {
      FlagAccessor2.setFlag(this.target.getState(), this.enabled);
      FlagAccessor2.clearFlag(this.target.getState());
   }
}
