package app.linkage;

/**
 * A reflective call that could not be made (the member is not accessible, ...), unchecked.
 */
public class InvocationException extends RuntimeException {

    public InvocationException(Throwable cause) {
        super(cause);
    }
}
