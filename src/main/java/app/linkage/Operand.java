package app.linkage;

/**
 * The initial value of a field of a class being built: compiled into the constructor (compile)
 * or the static initializer (compileStatic), or given as a ConstantValue (constantIndex).
 */
abstract class Operand {

    /** Checks that the value fits a field of that descriptor; every value fits unless a subclass says otherwise. */
    void checkType(String descriptor) throws BuildException {
    }

    /** Emits the code that stores the value into the static field; returns the stack words it needs. */
    abstract int compileStatic(Attribute4 type, String name, CodeBuilder cb, CodeEmitter2 codeEmitter)
            throws BuildException;

    /**
     * Emits the code that stores the value into the field of this (local 0) in a constructor
     * taking params; returns the stack words it needs.
     */
    abstract int compile(Attribute4 type, String name, CodeBuilder cb, Attribute4[] params, CodeEmitter2 codeEmitter)
            throws BuildException;

    /** The pool index of the value as a constant for a field of that type; 0 if it is no such constant. */
    int constantIndex(ConstantPool pool, Attribute4 type) {
        return 0;
    }
}
