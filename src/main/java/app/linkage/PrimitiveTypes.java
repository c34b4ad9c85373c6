package app.linkage;

/** The basic verification types. */
final class PrimitiveTypes {
    /** Top: the type of a slot whose values do not agree. */
    static final TypeTag CONFLICTING = new TypeTag("top", 1, null);
    static final TypeTag INTEGER = new TypeTag("int", 1, "int");
    static final TypeTag FLOAT = new TypeTag("float", 1, "float");
    static final TypeTag LONG = new TypeTag("long", 2, "long");
    static final TypeTag DOUBLE = new TypeTag("double", 2, "double");

    private PrimitiveTypes() {
    }

    /** The basic type of values of a primitive type (int for boolean, byte, char and short), or null. */
    static TypeTag forName(String primitive) {
        switch (primitive) {
            case "boolean":
            case "byte":
            case "char":
            case "short":
            case "int":
                return INTEGER;
            case "float":
                return FLOAT;
            case "long":
                return LONG;
            case "double":
                return DOUBLE;
            default:
                return null;
        }
    }
}
