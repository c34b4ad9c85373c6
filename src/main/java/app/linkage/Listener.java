package app.linkage;

/**
 * Told when a setting's value changes ({@link ReflectiveNode#addListener}).
 */
public interface Listener {
    void onChanged();
}
