/*
 * Holds a constant-pool reference to an interface method, tag 11; the member-ref base class does
 * the stream reading, and remapIndices adds the entry to the destination pool with the class and
 * name-and-type indices it is given.
 */
package app.linkage;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Constant-pool entry for a method of an interface.
 */
class InterfaceMethodRefEntry extends MemberRefConstant {
    static final int TAG = 11;

    public InterfaceMethodRefEntry(int classIndex, int nameAndTypeIndex, int index) {
        super(classIndex, nameAndTypeIndex, index);
    }

    public InterfaceMethodRefEntry(DataInputStream in, int index) throws IOException {
        super(in, index);
    }

    @Override
    public String getKindName() {
        return "Interface";
    }

    @Override
    protected int remapIndices(ConstantPool dst, int classIndex, int nameAndTypeIndex) {
        return dst.addInterfaceMethodRef(classIndex, nameAndTypeIndex);
    }

    @Override
    public int getTag() {
        return TAG;
    }
}
