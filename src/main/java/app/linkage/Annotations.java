package app.linkage;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The record of a method (or field) as it is built: access flags, name, descriptor and
 * attributes (Code, Exceptions, Signature...), with its strings in a constant pool.
 */
public class Annotations {
    private static final String EXCEPTIONS = "Exceptions";

    private final ConstantPool pool;
    private int access;
    private int nameIndex;
    private final int descriptorIndex;
    private final List<Attribute3> attributes;

    public Annotations(ConstantPool pool, String name, String descriptor) {
        this.pool = pool;
        this.nameIndex = pool.addUtf8(name);
        this.descriptorIndex = pool.addUtf8(descriptor);
        this.attributes = new ArrayList<>();
    }

    /** The record of a member read from a class file, in the same pool. */
    Annotations(MemberInfo member) {
        this(member.getPool(), member.getName(), member.getDescriptor());
        access = member.getAccessFlags();
        attributes.addAll(member.getAttributes());
    }

    /** A copy in dest: the descriptor and the attributes renamed by map (slash-separated names). */
    Annotations copyTo(ConstantPool dest, Map<String, String> map) {
        Annotations copy = new Annotations(dest, getName(), DescriptorBuilder.remapDescriptor(getDescriptor(), map));
        copy.access = access;
        for (Attribute3 attribute : attributes) {
            copy.attributes.add(attribute.remap(dest, map));
        }
        return copy;
    }

    public ConstantPool getPool() {
        return pool;
    }

    public String getName() {
        return pool.getUtf8(nameIndex);
    }

    public void setName(String name) {
        nameIndex = pool.addUtf8(name);
    }

    public String getDescriptor() {
        return pool.getUtf8(descriptorIndex);
    }

    public int getAccess() {
        return access;
    }

    public void setAccess(int access) {
        this.access = access;
    }

    public List<Attribute3> getAttributes() {
        return attributes;
    }

    /** The Signature attribute, or null when the member has no generic signature. */
    public Signature getSignature() {
        return (Signature) find(Signature.NAME);
    }

    public void setSignature(Signature signature) {
        replace(Signature.NAME, signature);
    }

    /** The Code attribute, or null for an abstract or native method. */
    public CodeAttribute getCode() {
        return (CodeAttribute) find(CodeAttribute.NAME);
    }

    public void setCode(CodeAttribute code) {
        replace(CodeAttribute.NAME, code);
    }

    /** The classes the Exceptions attribute names (dotted), empty when there is none. */
    public String[] getExceptions() {
        Attribute3 table = find(EXCEPTIONS);
        if (table == null) {
            return new String[0];
        }
        byte[] data = table.getInfo();
        String[] names = new String[BytesUtil.readUnsignedShort(data, 0)];
        for (int i = 0; i < names.length; i++) {
            names[i] = pool.getClassNameAt(BytesUtil.readUnsignedShort(data, 2 + 2 * i));
        }
        return names;
    }

    /** Sets the Exceptions attribute to the named classes; null or none removes it. */
    public void setExceptions(String[] classNames) {
        if (classNames == null || classNames.length == 0) {
            replace(EXCEPTIONS, null);
            return;
        }
        byte[] data = new byte[2 + 2 * classNames.length];
        BytesUtil.writeShort(classNames.length, data, 0);
        for (int i = 0; i < classNames.length; i++) {
            BytesUtil.writeShort(pool.addClass(classNames[i]), data, 2 + 2 * i);
        }
        replace(EXCEPTIONS, new Attribute3(pool, EXCEPTIONS, data));
    }

    /** Writes the method_info (or field_info) structure. */
    void write(DataOutputStream out) throws IOException {
        out.writeShort(access);
        out.writeShort(nameIndex);
        out.writeShort(descriptorIndex);
        out.writeShort(attributes.size());
        for (Attribute3 attribute : attributes) {
            attribute.write(out);
        }
    }

    private Attribute3 find(String attributeName) {
        for (Attribute3 attribute : attributes) {
            if (attribute.attributeName().equals(attributeName)) {
                return attribute;
            }
        }
        return null;
    }

    private void replace(String attributeName, Attribute3 attribute) {
        attributes.removeIf(a -> a.attributeName().equals(attributeName));
        if (attribute != null) {
            attributes.add(attribute);
        }
    }
}
