/*
 * Widget that only forwards its constructor argument to PlaceholderAccessor.
 */
package app.linkage;

public class TextWidget extends PlaceholderAccessor {
  public TextWidget(Object parameter) {
    super(parameter);
  }
}
