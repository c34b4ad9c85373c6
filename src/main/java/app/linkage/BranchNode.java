package app.linkage;

import java.util.Set;

/** An object made by new whose constructor has not run yet. */
class BranchNode extends NodeKey {

    @Override
    public String getName() {
        return "uninitialized";
    }

    @Override
    public TypeTag getTarget() {
        return null;
    }

    /** Uninitialized objects have no array types. */
    @Override
    public NodeKey resolveAt(int dist) {
        return dist == 0 ? this : PrimitiveTypes.CONFLICTING;
    }

    @Override
    public boolean isResolved() {
        return false;
    }

    @Override
    public boolean isBranch() {
        return true;
    }

    /** The offset of the new instruction is not known here. */
    @Override
    public int getCost(ConstantPool pool) {
        return 0;
    }

    @Override
    String describe(Set<NodeKey> visited) {
        return "uninitialized";
    }
}
