package app.linkage;

/**
 * A receiver of the key hook's calls, each with the two words the hook passes: {@link #matches}
 * asks whether a key event is let through, {@link #onChunk} reports one. A receiver implements the
 * calls it takes; the others let everything through and report nothing handled.
 */
public interface KeyFilter2 {
    default boolean matches(long code, long elapsed) {
        return true;
    }

    default boolean onChunk(long first, long second) {
        return false;
    }
}
