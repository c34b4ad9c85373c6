package app.linkage;

/**
 * Thrown when class-file bytes (a stack map, a signature, a frame) do not follow the format.
 */
public class ParseException extends Exception {
    private static final long serialVersionUID = 1L;

    public ParseException(String message) {
        super(message);
    }
}
