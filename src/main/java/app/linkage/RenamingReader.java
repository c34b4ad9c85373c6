package app.linkage;

import java.util.Map;

/**
 * Renames, in place, the classes named by annotation bytes (annotation types, enum types, class
 * values) by a map of slash-separated names; new names are added to the pool.
 */
class RenamingReader extends BytecodeReader {
    ConstantPool pool;
    Map<String, String> map;

    RenamingReader(byte[] bytes, ConstantPool pool, Map<String, String> map) {
        super(bytes);
        this.pool = pool;
        this.map = map;
    }

    @Override
    int advanceBy(int pos, int typeIndex, int numPairs) throws Exception {
        renameType(pos - 4, typeIndex);
        return super.advanceBy(pos, typeIndex, numPairs);
    }

    @Override
    void visitInvoke(int pos, int typeNameIndex, int constNameIndex) throws Exception {
        renameType(pos + 1, typeNameIndex);
        super.visitInvoke(pos, typeNameIndex, constNameIndex);
    }

    @Override
    void visitSingle(int pos, int index) throws Exception {
        renameType(pos + 1, index);
        super.visitSingle(pos, index);
    }

    private void renameType(int pos, int index) {
        String type = pool.getUtf8(index);
        String renamed = DescriptorBuilder.remapDescriptor(type, map);
        if (renamed != type) {
            BytesUtil.writeShort(pool.addUtf8(renamed), code, pos);
        }
    }
}
