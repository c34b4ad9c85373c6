package app.linkage;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Map;

/**
 * Constant-pool entry for a string literal; it holds the index of its UTF-8 text.
 */
class StringConstant extends ConstantEntry {
    static final int TAG = 8;

    int stringIndex;

    public StringConstant(int stringIndex, int index) {
        super(index);
        this.stringIndex = stringIndex;
    }

    public StringConstant(DataInputStream in, int index) throws IOException {
        super(index);
        stringIndex = in.readUnsignedShort();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StringConstant && ((StringConstant) o).stringIndex == stringIndex;
    }

    @Override
    public int hashCode() {
        return stringIndex;
    }

    @Override
    public void dump(PrintWriter writer) {
        writer.print("String #");
        writer.println(stringIndex);
    }

    @Override
    public void write(DataOutputStream out) throws IOException {
        out.writeByte(TAG);
        out.writeShort(stringIndex);
    }

    @Override
    public int copyInto(ConstantPool source, ConstantPool destination, Map<String, String> classNames) {
        return destination.addString(source.getUtf8(stringIndex));
    }

    @Override
    public int getTag() {
        return TAG;
    }
}
