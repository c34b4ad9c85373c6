package app.linkage;

import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;

/**
 * Whether a key or mouse button is held now, asked by its virtual-key code (1 left, 2 right, 4 middle
 * button; 8 backspace, 9 tab, 13 enter, 16-18 shift/control/alt, 27 escape, 32-40 space, page and
 * arrow keys, 45 insert, 46 delete, '0'-'9', 'A'-'Z', 112-123 F1-F12, 160-165 left/right shift,
 * control, alt), read from the game's keyboard and mouse.
 */
public final class SoundGate {
    private SoundGate() {
    }

    public static boolean isPlayable(int virtualKey) {
        switch (virtualKey) {
        case 1:
            return isButtonDown(0);
        case 2:
            return isButtonDown(1);
        case 4:
            return isButtonDown(2);
        case 16:
            return isKeyDown(Keyboard.KEY_LSHIFT) || isKeyDown(Keyboard.KEY_RSHIFT);
        case 17:
            return isKeyDown(Keyboard.KEY_LCONTROL) || isKeyDown(Keyboard.KEY_RCONTROL);
        case 18:
            return isKeyDown(Keyboard.KEY_LMENU) || isKeyDown(Keyboard.KEY_RMENU);
        default:
            return isKeyDown(keyOf(virtualKey));
        }
    }

    /** The game's key index of a virtual-key code, or Keyboard.KEY_NONE. */
    static int keyOf(int virtualKey) {
        if (virtualKey >= '0' && virtualKey <= '9' || virtualKey >= 'A' && virtualKey <= 'Z') {
            return Keyboard.getKeyIndex(String.valueOf((char) virtualKey));
        }
        if (virtualKey >= 112 && virtualKey <= 121) {
            return Keyboard.KEY_F1 + virtualKey - 112;
        }
        switch (virtualKey) {
        case 8: return Keyboard.KEY_BACK;
        case 9: return Keyboard.KEY_TAB;
        case 13: return Keyboard.KEY_RETURN;
        case 27: return Keyboard.KEY_ESCAPE;
        case 32: return Keyboard.KEY_SPACE;
        case 33: return Keyboard.KEY_PRIOR;
        case 34: return Keyboard.KEY_NEXT;
        case 35: return Keyboard.KEY_END;
        case 36: return Keyboard.KEY_HOME;
        case 37: return Keyboard.KEY_LEFT;
        case 38: return Keyboard.KEY_UP;
        case 39: return Keyboard.KEY_RIGHT;
        case 40: return Keyboard.KEY_DOWN;
        case 45: return Keyboard.KEY_INSERT;
        case 46: return Keyboard.KEY_DELETE;
        case 122: return Keyboard.KEY_F11;
        case 123: return Keyboard.KEY_F12;
        case 160: return Keyboard.KEY_LSHIFT;
        case 161: return Keyboard.KEY_RSHIFT;
        case 162: return Keyboard.KEY_LCONTROL;
        case 163: return Keyboard.KEY_RCONTROL;
        case 164: return Keyboard.KEY_LMENU;
        case 165: return Keyboard.KEY_RMENU;
        default: return Keyboard.KEY_NONE;
        }
    }

    static boolean isKeyDown(int key) {
        return key != Keyboard.KEY_NONE && Keyboard.isCreated() && Keyboard.isKeyDown(key);
    }

    static boolean isButtonDown(int button) {
        return Mouse.isCreated() && Mouse.isButtonDown(button);
    }
}
