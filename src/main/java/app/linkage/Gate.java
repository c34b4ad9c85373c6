package app.linkage;

/** Whether the right mouse button is held now. */
public final class Gate {
    private Gate() {
    }

    public static boolean isOpen() {
        return SoundGate.isPlayable(2);
    }
}
