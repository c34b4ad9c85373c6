package app.linkage;

/** Thrown when a call site or a class cannot be linked at run time. */
public class LinkFailure extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public LinkFailure(String message) {
        super(message);
    }
}
