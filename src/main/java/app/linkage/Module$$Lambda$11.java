package app.linkage;

import java.lang.invoke.LambdaForm$Hidden;
import java.util.function.Consumer;

final class Module$$Lambda$11 implements Consumer {
   private final boolean first;
   private final boolean second;

   private Module$$Lambda$11(boolean first, boolean second) {
      this.first = first;
      this.second = second;
   }

   @Override
   @LambdaForm$Hidden
   public void accept(Object value) {
      Module.lambda$setEnabled$0(this.first, this.second, (SubModule)value);
   }

   private static Consumer create(boolean first, boolean second) {
      return new Module$$Lambda$11(first, second);
   }
}
