package app.linkage;

/** A float literal of a compiler tree. */
public class FloatLiteral extends Element2 {

    private static final long serialVersionUID = 1L;

    private final float value;

    public FloatLiteral(float value) {
        this.value = value;
    }

    public float floatValue() {
        return value;
    }

    @Override
    public void accept(NullVisitor visitor) throws CodegenException {
        visitor.visit(this);
    }

    @Override
    public String toString() {
        return Float.toString(value);
    }
}
