package app.linkage;

/**
 * Thrown while a compiler tree is visited or turned into code; a parser error names the token
 * it was found at in its message.
 */
public class CodegenException extends Exception {
    private static final long serialVersionUID = 1L;

    public CodegenException(String message) {
        super(message);
    }

    public CodegenException(String message, Token token) {
        super(message);
    }
}
