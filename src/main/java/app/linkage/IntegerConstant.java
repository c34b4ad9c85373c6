/*
 * Holds one int of a class file's constant pool: it is written as tag 3 followed by four
 * big-endian bytes, compared by value, and copied into another pool through addInteger.
 */
package app.linkage;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Map;

/**
 * Constant-pool entry for an int (also the value of boolean, byte, char and short constants).
 */
class IntegerConstant extends ConstantEntry {
    static final int TAG = 3;

    int value;

    public IntegerConstant(int value, int index) {
        super(index);
        this.value = value;
    }

    public IntegerConstant(DataInputStream in, int index) throws IOException {
        super(index);
        // The tag byte is not read here, so the stream must already be positioned past it.
        value = in.readInt();
    }

    @Override
    public boolean equals(Object o) {
        // The pool index is ignored, so equal values at two different indices compare equal.
        return o instanceof IntegerConstant && ((IntegerConstant) o).value == value;
    }

    @Override
    public int hashCode() {
        return value;
    }

    @Override
    public void dump(PrintWriter writer) {
        writer.print("Integer ");
        writer.println(value);
    }

    @Override
    public void write(DataOutputStream out) throws IOException {
        out.writeByte(TAG);
        out.writeInt(value);
    }

    @Override
    public int copyInto(ConstantPool source, ConstantPool destination, Map<String, String> classNames) {
        return destination.addInteger(value);
    }

    @Override
    public int getTag() {
        return TAG;
    }
}
