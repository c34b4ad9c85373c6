package app.linkage;

/** Thrown when an XML document or a value read from it cannot be loaded. */
public class LoadException extends GameException {

    public LoadException(String message) {
        super(message);
    }

    public LoadException(String message, Throwable cause) {
        super(message, cause);
    }
}
