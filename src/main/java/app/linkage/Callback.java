package app.linkage;

/**
 * Called after a setting's value changed ({@link ReflectiveNode#setCallback}).
 */
public interface Callback {
    void onChanged(ReflectiveNode setting);
}
