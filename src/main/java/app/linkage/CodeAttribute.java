package app.linkage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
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

    /** A Code attribute built in memory, with no attributes of its own. */
    public CodeAttribute(ConstantPool pool, int maxStack, int maxLocals, byte[] code, EntryTable exceptionTable) {
        super(pool, NAME);
        this.maxStack = maxStack;
        this.maxLocals = maxLocals;
        this.code = code;
        this.exceptionTable = exceptionTable;
        this.attributes = new ArrayList<>();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            out.writeShort(maxStack);
            out.writeShort(maxLocals);
            out.writeInt(code.length);
            out.write(code);
            exceptionTable.write(out);
            out.writeShort(0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        setInfo(bytes.toByteArray());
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
