/*
 * Checked exception carrying a message and the Triangulator it concerns.
 */
package app.linkage;

class ContextException extends Exception {

    public ContextException(Triangulator context, String message) {
        super(message);
        this.context = context;
    }
    final Triangulator context;
}
