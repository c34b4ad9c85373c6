package app.linkage;

/**
 * Adds nothing to LocaleBundle beyond passing the name to its constructor.
 */
public class NamedEntry4 extends LocaleBundle {
   public NamedEntry4(String name) {
      super(name);
   }
}
