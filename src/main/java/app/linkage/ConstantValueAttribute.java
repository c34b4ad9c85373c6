/*
 * Models the class-file ConstantValue attribute, whose two-byte body is an index into the constant
 * pool. It can be read from a stream or built from an index, and it is rebuilt against a new pool
 * when remapped.
 */
package app.linkage;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Map;

public class ConstantValueAttribute extends Attribute3 {

    public static final String NAME = "ConstantValue";

    ConstantValueAttribute(ConstantPool pool, int length, DataInputStream in) throws IOException {
        super(pool, length, in);
    }

    public ConstantValueAttribute(ConstantPool pool, int constantValueIndex) {
        super(pool, NAME);

        byte[] bytes = new byte[2];

        // Stores the index as two big-endian bytes, so index 300 (0x012C) becomes {1, 44};
        // getConstantIndex reads the same two bytes back as an unsigned value.
        bytes[0] = (byte) (constantValueIndex >>> 8);
        bytes[1] = (byte) constantValueIndex;

        setInfo(bytes);
    }

    @Override
    public Attribute3 remap(ConstantPool newPool, Map<String, String> renaming) {
        ConstantPool pool = getConstantPool();

        // Copies the referenced entry into newPool, applying the renaming, and points the new
        // attribute at the index that entry gets there, since indices differ between pools.
        int i = pool.copyEntry(getConstantIndex(), newPool, renaming);

        return new ConstantValueAttribute(newPool, i);
    }

    public int getConstantIndex() {
        return BytesUtil.readUnsignedShort(getInfo(), 0);
    }
}
