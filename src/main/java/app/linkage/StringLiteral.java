package app.linkage;

/** A string literal of a compiler tree. */
public class StringLiteral extends Element2 {

    private static final long serialVersionUID = 1L;

    private final String value;

    public StringLiteral(String value) {
        this.value = value;
    }

    public String stringValue() {
        return value;
    }

    @Override
    public void accept(NullVisitor visitor) throws CodegenException {
        visitor.visit(this);
    }

    @Override
    public String toString() {
        return "\"" + value + "\"";
    }
}
