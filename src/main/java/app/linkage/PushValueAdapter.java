package app.linkage;

class PushValueAdapter extends ChainedHandler {
   final NullVisitor outer;
   private final int argument;

   PushValueAdapter(NullVisitor outer, Host parent, int argument) {
      super(parent);
      this.outer = outer;
      this.argument = argument;
   }

   @Override
   protected boolean dispatch(CodeBuilder builder, int index) {
      builder.loadLocal(this.argument);
      builder.emit(195);
      return false;
   }
}
