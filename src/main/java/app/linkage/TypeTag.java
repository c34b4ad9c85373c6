package app.linkage;

import java.util.Set;

/** A basic verification type: top (a conflict), int, float, long or double. */
class TypeTag extends NodeKey {
    private final String name;
    private final int length;
    /** The primitive type whose arrays hold values of this type, or null for top. */
    private final String elementName;

    TypeTag(String name, int length, String elementName) {
        this.name = name;
        this.length = length;
        this.elementName = elementName;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public TypeTag getTarget() {
        return this;
    }

    /** An array type of the primitive type for a positive dist; a basic type has no component, so top for a negative one. */
    @Override
    public NodeKey resolveAt(int dist) throws AppException2 {
        if (dist == 0) {
            return this;
        }
        if (dist > 0 && elementName != null) {
            return new Node2(elementName + "[]".repeat(dist));
        }
        return PrimitiveTypes.CONFLICTING;
    }

    @Override
    public int getLength() {
        return length;
    }

    @Override
    public boolean isResolved() {
        return true;
    }

    @Override
    public int getCost(ConstantPool pool) {
        return 0;
    }

    @Override
    String describe(Set<NodeKey> visited) {
        return name;
    }
}
