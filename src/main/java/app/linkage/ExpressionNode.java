package app.linkage;

/**
 * A field's initial value given by a compiler-tree expression, which the CodeEmitter2 compiles.
 */
abstract class ExpressionNode extends Operand {

    /** Emits the code that pushes the value. */
    abstract void accept(CodeEmitter2 emitter) throws CodegenException;

    @Override
    int compileStatic(Attribute4 type, String name, CodeBuilder cb, CodeEmitter2 codeEmitter) throws BuildException {
        emitValue(cb, codeEmitter);
        cb.putStatic(CodeBuilder.THIS_CLASS, name, DescriptorBuilder.of(type));
        return CodeBuilder.words(type);
    }

    @Override
    int compile(Attribute4 type, String name, CodeBuilder cb, Attribute4[] params, CodeEmitter2 codeEmitter)
            throws BuildException {
        cb.loadLocal(0);
        emitValue(cb, codeEmitter);
        cb.putField(CodeBuilder.THIS_CLASS, name, DescriptorBuilder.of(type));
        return 1 + CodeBuilder.words(type);
    }

    private void emitValue(CodeBuilder cb, CodeEmitter2 codeEmitter) throws BuildException {
        codeEmitter.setCode(cb);
        try {
            accept(codeEmitter);
        } catch (CodegenException e) {
            throw new BuildException(e);
        }
    }

    /**
     * The pool index of expression's value as a constant of the field type: an int or float
     * literal for a numeric type, a string literal for java.lang.String; 0 otherwise.
     */
    int evaluate(ConstantPool pool, Attribute4 type, Element2 expression) {
        if (expression instanceof IntLiteral) {
            return numeric(pool, type, ((IntLiteral) expression).intValue());
        }
        if (expression instanceof FloatLiteral) {
            float value = ((FloatLiteral) expression).floatValue();
            if (type == Attribute4.FLOAT_TYPE) {
                return pool.addFloat(value);
            } else if (type == Attribute4.DOUBLE_TYPE) {
                return pool.addDouble(value);
            }
            return 0;
        }
        if (expression instanceof StringLiteral && type.getName().equals("java.lang.String")) {
            return pool.addString(((StringLiteral) expression).stringValue());
        }
        return 0;
    }

    private static int numeric(ConstantPool pool, Attribute4 type, int value) {
        if (type == Attribute4.LONG_TYPE) {
            return pool.addLong(value);
        } else if (type == Attribute4.FLOAT_TYPE) {
            return pool.addFloat(value);
        } else if (type == Attribute4.DOUBLE_TYPE) {
            return pool.addDouble(value);
        } else if (type.isPrimitive() && type != Attribute4.VOID_TYPE) {
            return pool.addInteger(value);
        }
        return 0;
    }
}
