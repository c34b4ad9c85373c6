package app.linkage;

import java.util.Set;

/** A known class or array type, named as the class pool names it ("java.lang.String", "int[][]"). */
class Node2 extends NodeKey {
    private final String name;

    Node2(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public TypeTag getTarget() {
        return null;
    }

    /**
     * The array type with dist more dimensions, or for a negative dist the component type (a
     * basic type for a primitive one).
     *
     * @throws AppException2 if the type has fewer than -dist dimensions
     */
    @Override
    public NodeKey resolveAt(int dist) throws AppException2 {
        if (dist >= 0) {
            return dist == 0 ? this : new Node2(name + "[]".repeat(dist));
        }
        String component = name;
        for (int i = dist; i < 0; i++) {
            if (!component.endsWith("[]")) {
                throw new AppException2("not an array type: " + name);
            }
            component = component.substring(0, component.length() - 2);
        }
        TypeTag basic = PrimitiveTypes.forName(component);
        return basic != null ? basic : new Node2(component);
    }

    @Override
    public boolean isResolved() {
        return true;
    }

    @Override
    public int getCost(ConstantPool pool) {
        return pool.addClass(ClassWriter.entryName(name));
    }

    @Override
    String describe(Set<NodeKey> visited) {
        return name;
    }
}
