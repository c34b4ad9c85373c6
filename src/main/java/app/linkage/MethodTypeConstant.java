package app.linkage;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Map;

/**
 * Constant-pool entry for a method type; it holds the index of its UTF-8 method descriptor.
 */
class MethodTypeConstant extends ConstantEntry {
    static final int TAG = 16;

    int descriptorIndex;

    public MethodTypeConstant(int descriptorIndex, int index) {
        super(index);
        this.descriptorIndex = descriptorIndex;
    }

    public MethodTypeConstant(DataInputStream in, int index) throws IOException {
        super(index);
        descriptorIndex = in.readUnsignedShort();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MethodTypeConstant && ((MethodTypeConstant) o).descriptorIndex == descriptorIndex;
    }

    @Override
    public int hashCode() {
        return descriptorIndex;
    }

    @Override
    public void dump(PrintWriter writer) {
        writer.print("MethodType #");
        writer.println(descriptorIndex);
    }

    @Override
    public void write(DataOutputStream out) throws IOException {
        out.writeByte(TAG);
        out.writeShort(descriptorIndex);
    }

    @Override
    public int copyInto(ConstantPool source, ConstantPool destination, Map<String, String> classNames) {
        String descriptor = DescriptorBuilder.remapDescriptor(source.getUtf8(descriptorIndex), classNames);
        return destination.addMethodType(destination.addUtf8(descriptor));
    }

    @Override
    public int getTag() {
        return TAG;
    }
}
