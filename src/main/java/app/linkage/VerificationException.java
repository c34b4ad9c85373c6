package app.linkage;

/** A check on data that did not hold, unchecked. */
public class VerificationException extends RuntimeException {
    private static final long serialVersionUID = 1L;
}
