package app.linkage;

/**
 * Visits annotation element values, one method per kind.
 */
public interface ValueVisitor {
    void visitFloat(FloatTag value);

    void visitByte(ByteTag value);

    void visitConstant(ElementValue.Constant value);

    void visitEnum(ElementValue.EnumValue value);

    void visitClass(ElementValue.ClassValue value);

    void visitAnnotation(ElementValue.Nested value);

    void visitArray(ElementValue.ArrayValue value);
}
