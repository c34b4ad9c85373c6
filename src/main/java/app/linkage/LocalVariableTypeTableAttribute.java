/*
 * Represents a class-file attribute named by NAME. It can be built from raw info bytes, read from
 * a DataInputStream through the Attribute2 base, or created empty. Renaming class names inside its
 * signatures is handed to ErrorFactory. create lets the base produce a new instance of this same
 * type from fresh bytes.
 */
package app.linkage;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Map;

public class LocalVariableTypeTableAttribute extends Attribute2 {
    public static final String NAME = "LocalVariableTypeTable";

    private LocalVariableTypeTableAttribute(ConstantPool constantPool, byte[] info) {
        super(constantPool, NAME, info);
    }

    LocalVariableTypeTableAttribute(ConstantPool constantPool, int i, DataInputStream dataInputStream) throws IOException {
        super(constantPool, i, dataInputStream);
    }

    @Override
    String remapNames(String signature, String oldName, String newName) {
        return ErrorFactory.renameClass(signature, oldName, newName);
    }

    @Override
    String remapTypes(String signature, Map<String, String> map) {
        return ErrorFactory.renameClasses(signature, map);
    }

    @Override
    Attribute2 create(ConstantPool constantPool, byte[] info) {
        return new LocalVariableTypeTableAttribute(constantPool, info);
    }

    /**
     * Builds an empty table: two info bytes holding an entry count of zero, written by BytesUtil
     * at offset 0.
     */
    public LocalVariableTypeTableAttribute(ConstantPool constantPool) {
        super(constantPool, NAME, new byte[2]);
        BytesUtil.writeShort(0, this.info, 0);
    }
}
