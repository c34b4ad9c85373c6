package app.linkage;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Map;

/**
 * Constant-pool entry for a long; the slot after it is a padding entry.
 */
class LongConstant extends ConstantEntry {
    static final int TAG = 5;

    long value;

    public LongConstant(long value, int index) {
        super(index);
        this.value = value;
    }

    public LongConstant(DataInputStream in, int index) throws IOException {
        super(index);
        value = in.readLong();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof LongConstant && ((LongConstant) o).value == value;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(value);
    }

    @Override
    public void dump(PrintWriter writer) {
        writer.print("Long ");
        writer.println(value);
    }

    @Override
    public void write(DataOutputStream out) throws IOException {
        out.writeByte(TAG);
        out.writeLong(value);
    }

    @Override
    public int copyInto(ConstantPool source, ConstantPool destination, Map<String, String> classNames) {
        return destination.addLong(value);
    }

    @Override
    public int getTag() {
        return TAG;
    }
}
