package app.linkage;

/**
 * A reference type known only by the index of its Class entry in the pool of the code being
 * built; code loads its values with a cast to that entry.
 */
class DynamicEntry extends Attribute4 {
    private final int nameIndex;

    DynamicEntry(ConstantPool pool, int classIndex) {
        super(pool.getClassNameAt(classIndex));
        this.nameIndex = classIndex;
    }

    /** The pool index of the Class entry. */
    int getNameIndex() {
        return nameIndex;
    }

    @Override
    public boolean isDynamic() {
        return true;
    }
}
