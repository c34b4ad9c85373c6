/*
 * Reads, writes, prints and copies the method-handle entries of a constant pool. When copied into
 * another pool, the entry it refers to is copied first so the new handle points at that entry's
 * index in the destination.
 */
package app.linkage;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Map;

/**
 * Constant-pool entry for a method handle: a reference kind (1 to 9) and the index of the field or
 * method entry it refers to.
 */
class MethodHandleConstant extends ConstantEntry {
    static final int TAG = 15;

    int kind;
    int referenceIndex;

    public MethodHandleConstant(int kind, int referenceIndex, int index) {
        super(index);
        this.kind = kind;
        this.referenceIndex = referenceIndex;
    }

    public MethodHandleConstant(DataInputStream in, int index) throws IOException {
        super(index);
        kind = in.readUnsignedByte();
        referenceIndex = in.readUnsignedShort();
    }

    @Override
    public boolean equals(Object o) {
        // Only kind and reference index are compared, never the entry's own index, so equal
        // handles at different pool positions count as equal.
        return o instanceof MethodHandleConstant && ((MethodHandleConstant) o).kind == kind
                && ((MethodHandleConstant) o).referenceIndex == referenceIndex;
    }

    @Override
    public int hashCode() {
        // The kind goes above the 16 bits an unsigned-short reference index can fill, so entries
        // that are equal always hash alike.
        return (kind << 16) ^ referenceIndex;
    }

    @Override
    public void dump(PrintWriter writer) {
        writer.print("MethodHandle #");
        writer.print(kind);
        writer.print(", index #");
        writer.println(referenceIndex);
    }

    @Override
    public void write(DataOutputStream out) throws IOException {
        // The tag byte is written ahead of the kind and index; the reading constructor expects the
        // stream already past that tag.
        out.writeByte(TAG);
        out.writeByte(kind);
        out.writeShort(referenceIndex);
    }

    @Override
    public int copyInto(ConstantPool source, ConstantPool destination, Map<String, String> classNames) {
        // The referenced entry is copied first, and the destination's index for that copy becomes
        // the new handle's reference; the destination index of the new handle is returned.
        return destination.addMethodHandle(kind, source.copyEntry(referenceIndex, destination, classNames));
    }

    @Override
    public int getTag() {
        return TAG;
    }
}
