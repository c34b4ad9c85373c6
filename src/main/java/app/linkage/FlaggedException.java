package app.linkage;

/**
 * The checked exception the engine and its scenes throw.
 */
public class FlaggedException extends Exception {

    public FlaggedException(String message) {
        super(message);
    }

    public FlaggedException(String message, Throwable cause) {
        super(message, cause);
    }
}
