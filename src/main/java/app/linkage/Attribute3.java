package app.linkage;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * An attribute of a class, field, method or Code attribute: its name (a pool index) and its
 * bytes. Attributes without a subclass of their own are kept as these raw bytes.
 */
public class Attribute3 {
    protected ConstantPool constantPool;
    int name;
    byte[] info;

    /** Reads attribute_length and the bytes of the attribute whose name index was just read. */
    Attribute3(ConstantPool pool, int nameIndex, DataInputStream in) throws IOException {
        constantPool = pool;
        name = nameIndex;
        info = new byte[in.readInt()];
        in.readFully(info);
    }

    /** An attribute whose bytes are set afterwards with setInfo. */
    protected Attribute3(ConstantPool pool, String attributeName) {
        this(pool, attributeName, null);
    }

    protected Attribute3(ConstantPool pool, String attributeName, byte[] info) {
        constantPool = pool;
        name = pool.addUtf8(attributeName);
        this.info = info;
    }

    /** Reads one attribute (u2 name index, u4 length, bytes), as the subclass its name picks. */
    static Attribute3 read(ConstantPool pool, DataInputStream in) throws IOException {
        int nameIndex = in.readUnsignedShort();
        switch (pool.getUtf8(nameIndex)) {
            case Signature.NAME: return new Signature(pool, nameIndex, in);
            case CodeAttribute.NAME: return new CodeAttribute(pool, nameIndex, in);
            case ByteSink.NAME: return new ByteSink(pool, nameIndex, in);
            case ConstantValueAttribute.NAME: return new ConstantValueAttribute(pool, nameIndex, in);
            case SourceFileAttribute.ATTRIBUTE_NAME: return new SourceFileAttribute(pool, nameIndex, in);
            case EnclosingMethodAttribute.ENCLOSING_METHOD_NAME: return new EnclosingMethodAttribute(pool, nameIndex, in);
            case NestMembersAttribute.ATTRIBUTE_NAME: return new NestMembersAttribute(pool, nameIndex, in);
            case Attribute2.NAME: return new Attribute2(pool, nameIndex, in);
            case LocalVariableTypeTableAttribute.NAME: return new LocalVariableTypeTableAttribute(pool, nameIndex, in);
            case AnnotationDefaultAttribute.ATTRIBUTE_NAME: return new AnnotationDefaultAttribute(pool, nameIndex, in);
            case ParameterAnnotationsAttribute.VISIBLE_NAME:
            case ParameterAnnotationsAttribute.INVISIBLE_NAME:
                return new ParameterAnnotationsAttribute(pool, nameIndex, in);
            default: return new Attribute3(pool, nameIndex, in);
        }
    }

    /** Reads attributes_count and that many attributes. */
    static List<Attribute3> readList(ConstantPool pool, DataInputStream in) throws IOException {
        int count = in.readUnsignedShort();
        List<Attribute3> list = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            list.add(read(pool, in));
        }
        return list;
    }

    public String attributeName() {
        return constantPool.getUtf8(name);
    }

    public ConstantPool getConstantPool() {
        return constantPool;
    }

    public byte[] getInfo() {
        return info;
    }

    public void setInfo(byte[] info) {
        this.info = info;
    }

    /** Writes the attribute: u2 name index, u4 length, the bytes. */
    public void write(DataOutputStream out) throws IOException {
        out.writeShort(name);
        out.writeInt(info.length);
        out.write(info);
    }

    /** attribute_length: the number of bytes after the name and the length. */
    public int length() {
        return info.length;
    }

    /** Copies this attribute into newPool, renaming classes by map; raw bytes are copied as they are. */
    public Attribute3 remap(ConstantPool newPool, Map<String, String> map) {
        return new Attribute3(newPool, attributeName(), info.clone());
    }

    /** Renames the class oldName to newName (slash-separated) where this attribute names it. */
    void putEntry(String oldName, String newName) {
        putAll(Collections.singletonMap(oldName, newName));
    }

    /** Renames the classes that map has keys for where this attribute names them. */
    void putAll(Map<String, String> map) {
        writeAnnotationMap(map);
    }

    /** Rewrites the class names in this attribute's bytes by map; raw bytes are left alone. */
    void writeAnnotationMap(Map<String, String> map) {
    }
}
