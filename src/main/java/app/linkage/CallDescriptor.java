package app.linkage;

/**
 * A constant string passed as one more argument: after the parameter array to a superclass
 * constructor, or after the parameters to a wrapped method body.
 */
class CallDescriptor {
    /** The descriptor of a constructor that takes the parameters as one Object array. */
    private static final String ARRAY_CONSTRUCTOR = "([Ljava/lang/Object;)V";

    private final String value;

    CallDescriptor(String value) {
        this.value = value;
    }

    /** Pushes the value; returns the stack words it takes. */
    int execute(CodeBuilder code) {
        code.pushString(value);
        return 1;
    }

    /** The descriptor of a constructor taking the parameter array and this value. */
    String getVoidDescriptor() {
        return "([Ljava/lang/Object;Ljava/lang/String;)V";
    }

    /** The descriptor of a constructor taking the parameter array alone. */
    static String getVoidReturnDescriptor() {
        return ARRAY_CONSTRUCTOR;
    }
}
