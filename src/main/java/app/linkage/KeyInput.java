package app.linkage;

import org.lwjgl.input.Keyboard;

/** The game's keyboard, for what a text field changes on it. */
public final class KeyInput {

    private KeyInput() {
    }

    /** Whether a held key sends repeated key events (on while a text field has the focus). */
    public static void setRepeatEvents(boolean repeat) {
        Keyboard.enableRepeatEvents(repeat);
    }
}
