package app.linkage;

/** A failure while linking to the host at run time, unchecked. */
public class LinkageException extends RuntimeException {
    private static final long serialVersionUID = 1L;
}
