package app.linkage;

class PushValueAdapter extends ChainedHandler {
   final Visitor outer;
   private final int argument;

   PushValueAdapter(Visitor outer, Visitor parent, int argument) {
      super(parent);
      this.outer = outer;
      this.argument = argument;
   }

   @Override
   protected boolean dispatch(CodeBuilder builder, int index) {
      builder.emitInt(this.argument);
      builder.emitOp(195);
      return false;
   }
}
