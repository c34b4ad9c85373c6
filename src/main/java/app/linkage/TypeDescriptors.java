package app.linkage;

/**
 * The primitive types and void with their descriptor letters.
 */
enum TypeDescriptors {
    BOOLEAN('Z', "boolean"),
    BYTE('B', "byte"),
    CHAR('C', "char"),
    SHORT('S', "short"),
    INT('I', "int"),
    LONG('J', "long"),
    FLOAT('F', "float"),
    DOUBLE('D', "double"),
    VOID('V', "void");

    private final char letter;
    private final String javaName;

    TypeDescriptors(char letter, String javaName) {
        this.letter = letter;
        this.javaName = javaName;
    }

    /** The type whose descriptor is c, or null when c names no primitive type. */
    static TypeDescriptors forChar(char c) {
        for (TypeDescriptors type : values()) {
            if (type.letter == c) {
                return type;
            }
        }
        return null;
    }

    String javaName() {
        return javaName;
    }
}
