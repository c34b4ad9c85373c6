/*
 * Exception-named type that only passes its message to LocaleBundle's constructor.
 */
package app.linkage;

public class MessageException extends LocaleBundle {
    public MessageException(String message) {
        super(message);
    }
}
