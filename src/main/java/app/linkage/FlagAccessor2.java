package app.linkage;

/**
 * Wrapper around one key binding of the game. The statics press, hold and release bindings by key
 * code through KeyAccessor and the keys table of the current AppContext.
 */
public class FlagAccessor2 extends Flags {

    public FlagAccessor2(Object h) {
        super(h);
    }
    /** The key code this binding is bound to. */
    public int getState() {
        return KeyAccessor.getKeyCode(AppContext.getInstance().keys, handle);
    }
    /** Marks every binding on the key as held or released. */
    public static void setFlag(int keyCode, boolean down) {
        KeyAccessor.setKeyState(AppContext.getInstance().keys, keyCode, down);
    }
    /** Counts one press for the bindings on the key, as the game does when a key goes down. */
    public static void clearFlag(int keyCode) {
        KeyAccessor.onKeyPressed(AppContext.getInstance().keys, keyCode);
    }
    /** Same as setFlag, under the name some callers use. */
    public static void setState(int keyCode, boolean down) {
        setFlag(keyCode, down);
    }
    /** Same as clearFlag, under the name some callers use. */
    public static void press(int keyCode) {
        clearFlag(keyCode);
    }
}
