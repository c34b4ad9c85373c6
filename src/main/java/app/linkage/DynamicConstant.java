/*
 * Reads and writes the two indices as unsigned shorts after the tag. dump and write call
 * getKindName and getTag rather than the constants, so a subclass overriding them changes both
 * outputs.
 */
package app.linkage;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Map;

/**
 * Constant-pool entry for a dynamically computed constant: the index of its bootstrap method (in
 * the BootstrapMethods attribute, not the pool) and a name-and-type index.
 */
class DynamicConstant extends ConstantEntry {
    static final int TAG = 17;

    int bootstrapIndex;
    int nameAndTypeIndex;

    public DynamicConstant(int bootstrapIndex, int nameAndTypeIndex, int index) {
        super(index);
        this.bootstrapIndex = bootstrapIndex;
        this.nameAndTypeIndex = nameAndTypeIndex;
    }

    public DynamicConstant(DataInputStream in, int index) throws IOException {
        super(index);
        bootstrapIndex = in.readUnsignedShort();
        nameAndTypeIndex = in.readUnsignedShort();
    }

    @Override
    public boolean equals(Object o) {
        // Exact class comparison keeps entries of different subclasses apart even when their
        // indices match.
        return o != null && o.getClass() == getClass() && ((DynamicConstant) o).bootstrapIndex == bootstrapIndex
                && ((DynamicConstant) o).nameAndTypeIndex == nameAndTypeIndex;
    }

    @Override
    public int hashCode() {
        // The bootstrap index goes in the high bits, XORed with the name-and-type index; (3, 7)
        // gives 0x30007.
        return (bootstrapIndex << 16) ^ nameAndTypeIndex;
    }

    String getKindName() {
        return "Dynamic";
    }

    @Override
    public void dump(PrintWriter writer) {
        writer.print(getKindName() + " #");
        writer.print(bootstrapIndex);
        writer.print(", name&type #");
        writer.println(nameAndTypeIndex);
    }

    @Override
    public void write(DataOutputStream out) throws IOException {
        out.writeByte(getTag());
        out.writeShort(bootstrapIndex);
        out.writeShort(nameAndTypeIndex);
    }

    @Override
    public int copyInto(ConstantPool source, ConstantPool destination, Map<String, String> classNames) {
        // Only the name-and-type entry is copied through copyEntry with classNames; the bootstrap
        // index goes across unchanged since it points into the BootstrapMethods attribute.
        return destination.addDynamic(bootstrapIndex, source.copyEntry(nameAndTypeIndex, destination, classNames));
    }

    @Override
    public int getTag() {
        return TAG;
    }
}
