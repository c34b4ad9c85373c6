/*
 * Reads and writes a double pool entry as tag 6 followed by the eight bytes of
 * DataOutputStream.writeDouble, prints it for dumps and copies it into another pool by value.
 */
package app.linkage;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Map;

/**
 * Constant-pool entry for a double; the slot after it is a padding entry.
 */
class DoubleConstant extends ConstantEntry {
    static final int TAG = 6;

    double value;

    public DoubleConstant(double value, int index) {
        super(index);
        this.value = value;
    }

    public DoubleConstant(DataInputStream in, int index) throws IOException {
        super(index);
        value = in.readDouble();
    }

    /** Compares bit patterns, so NaN entries are equal and 0.0 and -0.0 are not. */
    @Override
    public boolean equals(Object o) {
        return o instanceof DoubleConstant
                && Double.doubleToLongBits(((DoubleConstant) o).value) == Double.doubleToLongBits(value);
    }

    @Override
    public int hashCode() {
        // Double.hashCode also works on the bit pattern, so entries that equals matches hash
        // alike.
        return Double.hashCode(value);
    }

    @Override
    public void dump(PrintWriter writer) {
        writer.print("Double ");
        writer.println(value);
    }

    @Override
    public void write(DataOutputStream out) throws IOException {
        out.writeByte(TAG);
        out.writeDouble(value);
    }

    @Override
    public int copyInto(ConstantPool source, ConstantPool destination, Map<String, String> classNames) {
        // A double refers to no other entry, so neither source nor classNames is needed; addDouble
        // returns its index in destination.
        return destination.addDouble(value);
    }

    @Override
    public int getTag() {
        return TAG;
    }
}
