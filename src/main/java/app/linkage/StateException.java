package app.linkage;

/** An object used in a state it does not allow, unchecked. */
public class StateException extends RuntimeException {
    private static final long serialVersionUID = 1L;
}
