package app.linkage;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Constant-pool entry for a method of a class.
 */
class MethodRefEntry extends MemberRefConstant {
    static final int TAG = 10;

    public MethodRefEntry(int classIndex, int nameAndTypeIndex, int index) {
        super(classIndex, nameAndTypeIndex, index);
    }

    public MethodRefEntry(DataInputStream in, int index) throws IOException {
        super(in, index);
    }

    @Override
    public String getKindName() {
        return "Method";
    }

    @Override
    protected int remapIndices(ConstantPool dst, int classIndex, int nameAndTypeIndex) {
        return dst.addMethodRef(classIndex, nameAndTypeIndex);
    }

    @Override
    public int getTag() {
        return TAG;
    }
}
