package app.linkage;

/**
 * Builds methods whose code calls another method, the body: the new method passes its
 * parameters (and a CallDescriptor's value) on to the body and returns what the body returns.
 */
class MethodBuilder {
    private static final String[][] BOXES = {
        {"boolean", "java/lang/Boolean", "(Z)Ljava/lang/Boolean;"},
        {"char", "java/lang/Character", "(C)Ljava/lang/Character;"},
        {"byte", "java/lang/Byte", "(B)Ljava/lang/Byte;"},
        {"short", "java/lang/Short", "(S)Ljava/lang/Short;"},
        {"int", "java/lang/Integer", "(I)Ljava/lang/Integer;"},
        {"long", "java/lang/Long", "(J)Ljava/lang/Long;"},
        {"float", "java/lang/Float", "(F)Ljava/lang/Float;"},
        {"double", "java/lang/Double", "(D)Ljava/lang/Double;"},
    };

    /** A public method of owner named name whose code calls body. */
    static MethodRef build(Attribute4 owner, String name, Attribute4[] params, Attribute4[] exceptions, MethodRef body,
            CallDescriptor descriptor, Attribute4 returnType) throws BuildException {
        try {
            MethodRef method = new MethodRef(owner, name, params, returnType);
            method.setModifiers(ModifierFlags.publicFlag);
            method.setExceptions(exceptions);
            ClassFileReader classFile = owner.getClassFile();
            CodeBuilder code = new CodeBuilder(classFile.getConstantPool(), 0, 0);
            code.declareParameters(false, params, 0);
            code.setMaxStack(compileBody(owner, classFile, body, false, params, returnType, descriptor, code));
            method.getAnnotations().setCode(code.build());
            return method;
        } catch (AppException2 e) {
            throw new BuildException(e);
        }
    }

    /**
     * Pushes a new Object array holding the parameters (from firstSlot on, primitives boxed);
     * returns the stack words it needs, counting the one word under it (the object whose
     * constructor takes the array).
     */
    protected static int pushParameters(CodeBuilder code, Attribute4[] params, int firstSlot) {
        code.pushInt(params.length);
        code.newArray("java.lang.Object");
        int maxStack = 2;
        int slot = firstSlot;
        for (int i = 0; i < params.length; i++) {
            code.emit(89); // dup
            code.pushInt(i);
            int words = code.loadArg(slot, params[i]);
            slot += words;
            box(code, params[i]);
            code.emit(83); // aastore
            maxStack = Math.max(maxStack, 4 + words);
        }
        return maxStack;
    }

    private static void box(CodeBuilder code, Attribute4 type) {
        for (String[] box : BOXES) {
            if (type.isPrimitive() && box[0].equals(type.getName())) {
                code.invokeStatic(box[1], "valueOf", box[2]);
            }
        }
    }

    /**
     * Emits the call of body, with this (unless isStatic or body is static), the parameters and
     * the descriptor's value, and the return of a value of returnType (dropping the body's result
     * for void). Returns the stack words it needs.
     */
    protected static int compileBody(Attribute4 owner, ClassFileReader classFile, MethodRef body, boolean isStatic,
            Attribute4[] params, Attribute4 returnType, CallDescriptor descriptor, CodeBuilder code)
            throws BuildException {
        boolean bodyStatic = (body.getModifiers() & ModifierFlags.staticFlag) != 0;
        if (!bodyStatic && isStatic) {
            throw new BuildException("a static method cannot call the instance method " + body.getName());
        }
        int stack = 0;
        if (!bodyStatic) {
            code.loadLocal(0);
            stack = 1;
        }
        stack += code.loadParams(params, isStatic ? 0 : 1);
        if (descriptor != null) {
            stack += descriptor.execute(code);
        }
        String bodyDescriptor = body.getAnnotations().getDescriptor();
        if (bodyStatic) {
            code.invokeStaticOn(body.getOwner(), body.getName(), bodyDescriptor);
        } else {
            code.invokeVirtualOn(body.getOwner(), body.getName(), bodyDescriptor);
        }
        char result = bodyDescriptor.charAt(bodyDescriptor.indexOf(')') + 1);
        int resultWords = result == 'V' ? 0 : (result == 'J' || result == 'D') ? 2 : 1;
        if (returnType == null || returnType == Attribute4.VOID_TYPE) {
            if (resultWords > 0) {
                code.emit(resultWords == 2 ? 88 : 87); // pop2, pop
            }
        }
        code.emitReturn(returnType);
        return Math.max(stack, resultWords);
    }
}
