/*
 * Unchecked exception carrying only a message, so callers need no throws clause.
 */
package app.linkage;

public class AppException extends RuntimeException {

    public AppException(String message) {
        super(message);
    }
}
