package app.linkage;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Map;

/**
 * Constant-pool entry for a class or an array type; it holds the index of its UTF-8 name
 * (slash-separated, or an array descriptor).
 */
class ClassConstant extends ConstantEntry {
    static final int TAG = 7;

    int nameIndex;

    public ClassConstant(int nameIndex, int index) {
        super(index);
        this.nameIndex = nameIndex;
    }

    public ClassConstant(DataInputStream in, int index) throws IOException {
        super(index);
        nameIndex = in.readUnsignedShort();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ClassConstant && ((ClassConstant) o).nameIndex == nameIndex;
    }

    @Override
    public int hashCode() {
        return nameIndex;
    }

    @Override
    public void dump(PrintWriter writer) {
        writer.print("Class #");
        writer.println(nameIndex);
    }

    @Override
    public void write(DataOutputStream out) throws IOException {
        out.writeByte(TAG);
        out.writeShort(nameIndex);
    }

    /** The name is renamed by classNames: an array descriptor through its element types. */
    @Override
    public int copyInto(ConstantPool source, ConstantPool destination, Map<String, String> classNames) {
        String name = source.getUtf8(nameIndex);
        if (name.charAt(0) == '[') {
            name = DescriptorBuilder.remapDescriptor(name, classNames);
        } else if (classNames != null && classNames.get(name) != null) {
            name = classNames.get(name);
        }
        return destination.addClass(destination.addUtf8(name));
    }

    @Override
    public int getTag() {
        return TAG;
    }
}
