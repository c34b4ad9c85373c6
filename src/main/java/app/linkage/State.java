package app.linkage;

/**
 * The GUI component that shows a setting; it hands itself to the setting with
 * {@link ReflectiveNode#setState}.
 */
public interface State {
}
