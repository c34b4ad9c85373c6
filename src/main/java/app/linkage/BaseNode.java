package app.linkage;

import java.util.HashSet;
import java.util.Set;

/** A type that inference works out from the values that flow into it (its sources). */
abstract class BaseNode extends NodeKey {

    public abstract void addSource(NodeKey source);

    @Override
    public int getCost(ConstantPool pool) {
        return pool.addClass(ClassWriter.entryName(getName()));
    }

    /**
     * The most specific type both a and b are subtypes of: one of them when the other is its
     * subtype, for arrays of references an array of the common component type, else the
     * nearest common superclass (java.lang.Object when an interface or a primitive array takes part).
     */
    static Attribute4 commonSupertype(Attribute4 a, Attribute4 b) throws AppException2 {
        if (a.isAssignableFrom(b)) {
            return b;
        }
        if (b.isAssignableFrom(a)) {
            return a;
        }
        if (a.isArray() && b.isArray()) {
            Attribute4 componentA = a.getComponentType();
            Attribute4 componentB = b.getComponentType();
            if (!componentA.isPrimitive() && !componentB.isPrimitive()) {
                Attribute4 component = commonSupertype(componentA, componentB);
                return a.getTypePool().get(component.getName() + "[]");
            }
            return a.objectType();
        }
        if (a.isArray() || b.isArray() || a.isInterface() || b.isInterface()) {
            return a.objectType();
        }
        Set<String> superclassesOfA = new HashSet<>();
        for (Attribute4 type = a; type != null; type = type.getSuperclass()) {
            superclassesOfA.add(type.getName());
        }
        for (Attribute4 type = b; type != null; type = type.getSuperclass()) {
            if (superclassesOfA.contains(type.getName())) {
                return type;
            }
        }
        return a.objectType();
    }
}
