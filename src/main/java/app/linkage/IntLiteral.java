/*
 * Holds one int value in a compiler tree; accept passes it to the visitor's overload for this
 * type, and toString prints it as a plain decimal number.
 */
package app.linkage;

/** An int literal of a compiler tree. */
public class IntLiteral extends Element2 {

    private static final long serialVersionUID = 1L;

    private final int value;

    public IntLiteral(int value) {
        this.value = value;
    }

    public int intValue() {
        return value;
    }

    @Override
    public void accept(NullVisitor visitor) throws CodegenException {
        visitor.visit(this);
    }

    @Override
    public String toString() {
        return Integer.toString(value);
    }
}
