package app.linkage;

/** The game's chat formatting: the character that starts a colour or style code. */
public final class Config2 {
    public static final char COLOR_CHAR = '\u00a7';

    private Config2() {
    }

    /** Whether the attack (left mouse) button is held now. */
    public static boolean isHolding() {
        return SoundGate.isPlayable(1);
    }
}
