/*
 * Holds one field or method record read from a class file: the constructor consumes the access
 * flags, the name and descriptor indexes and the attribute list from the stream. The name and
 * descriptor are resolved through the constant pool each time they are asked for.
 */
package app.linkage;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.List;

/**
 * A field or method of a class file: access flags, name, descriptor and attributes.
 */
public class MemberInfo {
    private final ConstantPool pool;
    private final int accessFlags;
    private final int nameIndex;
    private final int descriptorIndex;
    private final List<Attribute3> attributes;

    /**
     * The stream must sit at the start of a member record, because the three unsigned shorts are
     * read in class-file order before the attributes.
     */
    MemberInfo(ConstantPool pool, DataInputStream in) throws IOException {
        this.pool = pool;
        accessFlags = in.readUnsignedShort();
        nameIndex = in.readUnsignedShort();
        descriptorIndex = in.readUnsignedShort();
        attributes = Attribute3.readList(pool, in);
    }

    public ConstantPool getPool() {
        return pool;
    }

    public int getAccessFlags() {
        return accessFlags;
    }

    public String getName() {
        return pool.getUtf8(nameIndex);
    }

    public String getDescriptor() {
        return pool.getUtf8(descriptorIndex);
    }

    public List<Attribute3> getAttributes() {
        return attributes;
    }
}
