package app.linkage;

/** Type names as type inference and class files write them. */
final class ClassWriter {
    private ClassWriter() {
    }

    /** The name of an array type: its element type's name and one "[]" per dimension. */
    static String arrayName(Attribute4 arrayType) throws AppException2 {
        StringBuilder dimensions = new StringBuilder();
        Attribute4 type = arrayType;
        while (type.isArray()) {
            dimensions.append("[]");
            type = type.getComponentType();
        }
        return type.getName() + dimensions;
    }

    /** The name a Class entry gives a type: the descriptor for an array ("[I"), the class name otherwise. */
    static String entryName(String typeName) {
        return typeName.endsWith("[]") ? DescriptorBuilder.parseText(typeName) : typeName;
    }
}
