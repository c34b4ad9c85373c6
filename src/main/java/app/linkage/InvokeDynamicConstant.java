/*
 * Holds an invokedynamic call site in the constant pool, tag 18, with the fields and stream layout
 * it takes from DynamicConstant.
 */
package app.linkage;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Map;

/**
 * Constant-pool entry for an invokedynamic call site; laid out like a dynamic constant.
 */
class InvokeDynamicConstant extends DynamicConstant {
    static final int TAG = 18;

    public InvokeDynamicConstant(int bootstrapIndex, int nameAndTypeIndex, int index) {
        super(bootstrapIndex, nameAndTypeIndex, index);
    }

    public InvokeDynamicConstant(DataInputStream in, int index) throws IOException {
        super(in, index);
    }

    @Override
    String getKindName() {
        return "InvokeDynamic";
    }

    @Override
    public int copyInto(ConstantPool source, ConstantPool destination, Map<String, String> classNames) {
        // Only the name-and-type entry is copied across pools; bootstrapIndex goes through
        // unchanged because it indexes the bootstrap-method table, not the constant pool.
        return destination.addInvokeDynamic(bootstrapIndex, source.copyEntry(nameAndTypeIndex, destination, classNames));
    }

    @Override
    public int getTag() {
        return TAG;
    }
}
