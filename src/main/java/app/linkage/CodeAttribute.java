package app.linkage;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.List;

/**
 * A method's Code attribute: max stack, max locals, the bytecode, the exception table and the
 * attributes of the code (StackMapTable, LineNumberTable, LocalVariableTable...). The bytes are
 * kept as read, so remap copies them unchanged and is only right into a pool numbered the same.
 */
public class CodeAttribute extends Attribute3 {
    public static final String NAME = "Code";

    private final int maxStack;
    private final int maxLocals;
    private final byte[] code;
    private final EntryTable exceptionTable;
    private final List<Attribute3> attributes;

    CodeAttribute(ConstantPool pool, int nameIndex, DataInputStream in) throws IOException {
        super(pool, nameIndex, in);
        DataInputStream body = new DataInputStream(new ByteArrayInputStream(info));
        maxStack = body.readUnsignedShort();
        maxLocals = body.readUnsignedShort();
        code = new byte[body.readInt()];
        body.readFully(code);
        exceptionTable = new EntryTable(pool, body);
        attributes = Attribute3.readList(pool, body);
    }

    public int getMaxStack() {
        return maxStack;
    }

    public int getMaxLocals() {
        return maxLocals;
    }

    public byte[] getCode() {
        return code;
    }

    public EntryTable getExceptionTable() {
        return exceptionTable;
    }

    public List<Attribute3> getAttributes() {
        return attributes;
    }
}
