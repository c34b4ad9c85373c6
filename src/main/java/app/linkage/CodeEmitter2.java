package app.linkage;

import java.util.HashMap;
import java.util.Map;

/**
 * Compiles compiler-tree expressions for the members of one class into the builder set with
 * setCode, and finds the class's members by name, through name mappings.
 */
public class CodeEmitter2 extends Host {
    private final Attribute4 owner;
    private final Map<String, String> mappings = new HashMap<>();
    private boolean emitted;

    public CodeEmitter2(Attribute4 owner) {
        this.owner = owner;
    }

    /** From now on, the name from stands for the member named to. */
    public void addMapping(String from, String to) {
        mappings.put(from, to);
    }

    /**
     * The method of that name that the class declares, else the field of that name in the class
     * or its supertypes.
     *
     * @throws CodegenException if there is neither
     */
    public ByteCodeHandle findMember(String name) throws CodegenException {
        String memberName = mappings.getOrDefault(name, name);
        for (ConstructorHandle method : owner.getMethods()) {
            if (method.getName().equals(memberName)) {
                return method;
            }
        }
        try {
            return owner.findField(memberName, null);
        } catch (AppException2 e) {
            throw new CodegenException("no member " + memberName + " in " + owner.getName());
        }
    }

    /**
     * Emits the code that pushes the expression's value.
     *
     * @throws CodegenException if the expression is of a kind this emitter cannot compile
     */
    public void emit(Element2 expression) throws CodegenException {
        emitted = false;
        expression.accept(this);
        if (!emitted) {
            throw new CodegenException("cannot compile " + expression);
        }
    }

    @Override
    public void visit(IntLiteral intLiteral) {
        code.pushInt(intLiteral.intValue());
        emitted = true;
    }

    @Override
    public void visit(FloatLiteral floatLiteral) {
        code.pushFloat(floatLiteral.floatValue());
        emitted = true;
    }

    @Override
    public void visit(StringLiteral stringLiteral) {
        code.pushString(stringLiteral.stringValue());
        emitted = true;
    }
}
