/*
 * Label whose display text is the translator's translation of its value, or empty from Java 23 on.
 */
package app.linkage;

public class LocalizedLabel extends BoundsAccessor {
  public LocalizedLabel(Object parameter) {
    super(parameter);
  }

  @Override
  public String getDisplayText() {
    if (JavaVersion.getMajorVersion() >= 23) {
      return "";
    }
    return AppController2.instance.translator.translate(getValue());
  }

}
