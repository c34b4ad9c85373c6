package app.linkage;

import org.lwjgl.input.Mouse;
import org.lwjgl.opengl.Display;

/**
 * The mouse as the game reads it now: held buttons (0 left, 1 right, 2 middle), the pointer position
 * in window pixels from the top-left corner, and the wheel movement since the last read.
 */
public final class InputState2 {

    private InputState2() {
    }

    public static boolean isButtonDown(int button) {
        return Mouse.isCreated() && Mouse.isButtonDown(button);
    }
    public static int getMouseX() {
        return Mouse.getX();
    }
    /** Pointer row from the top of the window (the mouse counts rows from the bottom). */
    public static int getMouseY() {
        return Display.getHeight() - Mouse.getY() - 1;
    }
    /** Wheel movement since the previous call: positive away from the user, 0 when still. */
    public static int getWheelDelta() {
        return Mouse.getDWheel();
    }
}
