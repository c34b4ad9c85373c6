package app.linkage;

public class TextLabel extends ModuleConfig {
   public TextLabel(String label) {
      super(label);
   }
}
