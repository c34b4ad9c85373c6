package app.linkage;

import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;

/**
 * Reads the physical state of the key or mouse button a key binding is bound to (the game stores
 * mouse buttons as negative codes, button - 100).
 */
public final class ChatColor {

    private ChatColor() {
    }

    /** True while the key or mouse button of the binding is held down. */
    public static boolean isPressed(FlagAccessor2 binding) {
        int code = binding.getState();
        if (code < 0) {
            return Mouse.isCreated() && Mouse.isButtonDown(code + 100);
        }
        return code > 0 && Keyboard.isCreated() && Keyboard.isKeyDown(code);
    }
}
