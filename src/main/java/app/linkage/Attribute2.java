package app.linkage;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Map;
import java.util.function.UnaryOperator;

/**
 * The LocalVariableTable attribute of a Code attribute: table_length, then per local variable its
 * start pc, the length of its range, its name index, its descriptor index and its slot. The
 * LocalVariableTypeTable has the same layout with a signature in place of the descriptor.
 */
public class Attribute2 extends Attribute3 {
    public static final String NAME = "LocalVariableTable";

    Attribute2(ConstantPool pool, int nameIndex, DataInputStream in) throws IOException {
        super(pool, nameIndex, in);
    }

    protected Attribute2(ConstantPool pool, String attributeName, byte[] info) {
        super(pool, attributeName, info);
    }

    public int tableLength() {
        return BytesUtil.readUnsignedShort(info, 0);
    }

    public int startPc(int i) {
        return BytesUtil.readUnsignedShort(info, i * 10 + 2);
    }

    public int codeLength(int i) {
        return BytesUtil.readUnsignedShort(info, i * 10 + 4);
    }

    public int nameIndex(int i) {
        return BytesUtil.readUnsignedShort(info, i * 10 + 6);
    }

    public int descriptorIndex(int i) {
        return BytesUtil.readUnsignedShort(info, i * 10 + 8);
    }

    public int index(int i) {
        return BytesUtil.readUnsignedShort(info, i * 10 + 10);
    }

    /** The type string with the class oldName replaced by newName. */
    String remapNames(String type, String oldName, String newName) {
        return DescriptorBuilder.replaceClass(type, oldName, newName);
    }

    /** The type string with the classes renamed by map. */
    String remapTypes(String type, Map<String, String> map) {
        return DescriptorBuilder.remapDescriptor(type, map);
    }

    /** A table of this kind over info. */
    Attribute2 create(ConstantPool pool, byte[] info) {
        return new Attribute2(pool, NAME, info);
    }

    @Override
    void putEntry(String oldName, String newName) {
        renameTypes(type -> remapNames(type, oldName, newName));
    }

    @Override
    void putAll(Map<String, String> map) {
        renameTypes(type -> remapTypes(type, map));
    }

    private void renameTypes(UnaryOperator<String> rename) {
        for (int i = 0, n = tableLength(); i < n; i++) {
            String type = constantPool.getUtf8(descriptorIndex(i));
            String renamed = rename.apply(type);
            if (renamed != type) {
                BytesUtil.writeShort(constantPool.addUtf8(renamed), info, i * 10 + 8);
            }
        }
    }

    @Override
    public Attribute3 remap(ConstantPool newPool, Map<String, String> map) {
        byte[] copy = info.clone();
        for (int i = 0, n = tableLength(); i < n; i++) {
            String type = remapTypes(constantPool.getUtf8(descriptorIndex(i)), map);
            BytesUtil.writeShort(newPool.addUtf8(constantPool.getUtf8(nameIndex(i))), copy, i * 10 + 6);
            BytesUtil.writeShort(newPool.addUtf8(type), copy, i * 10 + 8);
        }
        return create(newPool, copy);
    }
}
