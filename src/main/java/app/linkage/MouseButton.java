package app.linkage;

/**
 * Mouse buttons in the order the game numbers them, so ordinal() is the button index the mouse
 * reports (0 left).
 */
public enum MouseButton {
    LEFT_CLICK
}
