/*
 * Packs and reads a class-file attribute whose four-byte payload holds two big-endian unsigned
 * shorts: a constant-pool class index, then a name-and-type index where zero means no method. The
 * public constructors add entries to the given pool and pack their indexes, while the package
 * constructor leaves reading the payload from a stream to the superclass. The getters read the
 * shorts back and look names up in the pool. remap rebuilds an equal attribute in another pool by
 * reading the names out of the current pool and adding them there.
 */
package app.linkage;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Map;

public class EnclosingMethodAttribute extends Attribute3
{
    public static final String ENCLOSING_METHOD_NAME = "EnclosingMethod";

    public EnclosingMethodAttribute(final ConstantPool constantPool, final String className) {
        super(constantPool, "EnclosingMethod");
        final int classIndex = constantPool.addClass(className);
        final int methodIndex = 0;
        // Each index is stored high byte first: class index 300 becomes bytes 1 and 44, and the
        // zero method index becomes two zero bytes.
        this.setInfo(new byte[] { (byte)(classIndex >>> 8), (byte)classIndex, (byte)(methodIndex >>> 8), (byte)methodIndex });
    }

    public EnclosingMethodAttribute(final ConstantPool constantPool, final String className, final String name, final String desc) {
        super(constantPool, "EnclosingMethod");
        final int classIndex = constantPool.addClass(className);
        // The method slot holds a name-and-type entry combining the method name with its
        // descriptor.
        final int nameAndType = constantPool.addNameAndType(name, desc);
        this.setInfo(new byte[] { (byte)(classIndex >>> 8), (byte)classIndex, (byte)(nameAndType >>> 8), (byte)nameAndType });
    }

    EnclosingMethodAttribute(final ConstantPool constantPool, final int n, final DataInputStream dataInputStream) throws IOException {
        super(constantPool, n, dataInputStream);
    }

    public int getMethodIndex() {
        // Offset 2 skips the two class-index bytes, so this reads the second short of the payload.
        return BytesUtil.readUnsignedShort(this.getInfo(), 2);
    }

    public String getMethodDescriptor() {
        final ConstantPool constantPool = this.getConstantPool();
        // The UTF-8 entry is found through the index that getNameAndType returns for the stored
        // name-and-type entry.
        return constantPool.getUtf8(constantPool.getNameAndType(this.getMethodIndex()));
    }

    @Override
    public Attribute3 remap(final ConstantPool constantPool, final Map<String, String> map) {
        Attribute3 attribute;
        // A zero method index has no name-and-type entry to resolve, so the class-only constructor
        // keeps it zero in the new pool.
        if (this.getMethodIndex() == 0) {
            attribute = new EnclosingMethodAttribute(constantPool, this.getClassName());
        }
        else {
            attribute = new EnclosingMethodAttribute(constantPool, this.getClassName(), this.getMethodName(), this.getMethodDescriptor());
        }
        return attribute;
    }

    public int getClassIndex() {
        return BytesUtil.readUnsignedShort(this.getInfo(), 0);
    }

    public String getMethodName() {
        final ConstantPool constantPool = this.getConstantPool();
        final int methodIndex = this.getMethodIndex();
        String s;
        if (methodIndex == 0) {
            // With no method entry, "<clinit>" is returned instead of a pool lookup.
            s = "<clinit>";
        }
        else {
            s = constantPool.getUtf8(constantPool.getNameAndTypeName(methodIndex));
        }
        return s;
    }

    public String getClassName() {
        return this.getConstantPool().getClassNameAt(this.getClassIndex());
    }
}
