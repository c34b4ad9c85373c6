package app.linkage;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A verification type of a stack-map frame as type inference sees it: a basic type (TypeTag),
 * a class or array type named as the class pool names it ("java.lang.String", "int[]"), an
 * uninitialized object (BranchNode), or a type still being worked out (GraphNode).
 */
abstract class NodeKey {

    public abstract String getName();

    /** The basic type this is, or null for class, array and uninitialized types. */
    public abstract TypeTag getTarget();

    /** The type with dist more array dimensions (fewer for a negative dist); dist 0 gives this type. */
    public abstract NodeKey resolveAt(int dist) throws AppException2;

    /** True for a type fixed by the code, which inference must take as it is. */
    public boolean isLiteral() {
        return false;
    }

    /** The local or stack slots a value takes: 2 for long and double, else 1. */
    public int getLength() {
        return 1;
    }

    /** True when the type is known completely. */
    public abstract boolean isResolved();

    /** True for an object that is not initialized yet. */
    public boolean isBranch() {
        return false;
    }

    /** The value a stack-map frame writes with this type: the pool index of its class, 0 for a basic type. */
    public abstract int getCost(ConstantPool pool);

    /** Records that a value of this type is used where the named type is expected; fixed types ignore it. */
    public void addName(String name, ClassPool pool) throws ParseException {
    }

    /** Works out the types of the graph reachable from here; fixed types have nothing to do. */
    public int strongConnect(List<NodeKey> chain, int counter, ClassPool pool) throws AppException2 {
        return counter;
    }

    /** The graph node to visit at that array offset, or null for a fixed type. */
    protected GraphNode setOffset(int offset) {
        return null;
    }

    /** A text form; visited holds the nodes already on the way, to stop at cycles. */
    abstract String describe(Set<NodeKey> visited);

    @Override
    public String toString() {
        return describe(new HashSet<>());
    }
}
