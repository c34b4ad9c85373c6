package app.linkage;

/**
 * Thrown when a method or class cannot be built: a type that cannot be looked up, a source
 * that does not compile, or a member that is not what the builder needs.
 */
public class BuildException extends Exception {
    private static final long serialVersionUID = 1L;

    public BuildException(String message) {
        super(message);
    }

    public BuildException(AppException2 cause) {
        super(cause.getMessage(), cause);
    }

    public BuildException(CodegenException cause) {
        super(cause.getMessage(), cause);
    }
}
