/*
 * Reads a class file's structure from a stream in the order the file lays it out, or builds an
 * empty class in memory. The class, its superclass and its interfaces are kept as pool indexes,
 * and the name getters resolve them through the constant pool. setInterfaces adds class entries to
 * that same pool, so names and indexes stay tied to it. The pool is told its this_class index as
 * soon as it is known, which lets code built against it refer to the class itself.
 */
package app.linkage;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A class file (JVM spec, chapter 4) read from a stream: versions, constant pool, access flags,
 * this and super class, interfaces, fields, methods and attributes.
 */
public final class ClassFileReader {
    private static final int MAGIC = 0xCAFEBABE;
    /** Version of classes made here: 49 (Java 5) needs no StackMapTable in their code. */
    private static final int NEW_CLASS_MAJOR = 49;

    private final int minorVersion;
    private final int majorVersion;
    private final ConstantPool pool;
    private int accessFlags;
    private final int thisClass;
    private final int superClass;
    private int[] interfaces;
    private final List<MemberInfo> fields;
    private final List<MemberInfo> methods;
    private final List<Attribute3> attributes;

    public ClassFileReader(DataInputStream in) throws IOException {
        // readInt is signed and MAGIC is an int literal with its high bit set, so both are the
        // same negative int for a real class file.
        if (in.readInt() != MAGIC) {
            throw new IOException("bad magic number");
        }
        minorVersion = in.readUnsignedShort();
        majorVersion = in.readUnsignedShort();
        // Each read follows the file layout exactly, so reordering any step would misread every
        // later field.
        pool = new ConstantPool(in);
        accessFlags = in.readUnsignedShort();
        thisClass = in.readUnsignedShort();
        // Set before the fields and methods are read, which all share this pool.
        pool.setThisClassIndex(thisClass);
        superClass = in.readUnsignedShort();
        // The count is an unsigned short from 0 to 65535; zero gives an empty array.
        interfaces = new int[in.readUnsignedShort()];
        for (int i = 0; i < interfaces.length; i++) {
            interfaces[i] = in.readUnsignedShort();
        }
        fields = readMembers(in);
        methods = readMembers(in);
        attributes = Attribute3.readList(pool, in);
    }

    /**
     * An empty class or interface named name (dots or slashes) extending superclass
     * (java.lang.Object when null).
     */
    public ClassFileReader(boolean isInterface, String name, String superclass) {
        minorVersion = 0;
        majorVersion = NEW_CLASS_MAJOR;
        pool = new ConstantPool();
        // An interface gets the interface and abstract flags, and a class only the super flag, so
        // neither is public.
        accessFlags = isInterface ? ModifierFlags.interfaceFlag | ModifierFlags.abstractFlag : ModifierFlags.superFlag;
        thisClass = pool.addClass(name);
        pool.setThisClassIndex(thisClass);
        superClass = pool.addClass(superclass == null ? "java.lang.Object" : superclass);
        interfaces = new int[0];
        fields = new ArrayList<>();
        methods = new ArrayList<>();
        attributes = new ArrayList<>();
    }

    /**
     * Fields and methods share one layout (a count, then that many members), so this is called
     * twice in that order.
     */
    private List<MemberInfo> readMembers(DataInputStream in) throws IOException {
        int count = in.readUnsignedShort();
        List<MemberInfo> members = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            members.add(new MemberInfo(pool, in));
        }
        return members;
    }

    public ConstantPool getConstantPool() {
        return pool;
    }

    public int getMajorVersion() {
        return majorVersion;
    }

    public int getMinorVersion() {
        return minorVersion;
    }

    public int getAccessFlags() {
        return accessFlags;
    }

    public void setAccessFlags(int accessFlags) {
        this.accessFlags = accessFlags;
    }

    public String getName() {
        return pool.getClassNameAt(thisClass);
    }

    /** The pool index of the superclass entry; 0 for java.lang.Object and module-info. */
    public int getSuperIndex() {
        return superClass;
    }

    /** The superclass name, or null when there is none. */
    public String getSuperclass() {
        // Index 0 marks that there is no superclass entry.
        return superClass == 0 ? null : pool.getClassNameAt(superClass);
    }

    public String[] getInterfaces() {
        String[] names = new String[interfaces.length];
        for (int i = 0; i < interfaces.length; i++) {
            names[i] = pool.getClassNameAt(interfaces[i]);
        }
        return names;
    }

    public void setInterfaces(String[] names) {
        // Replaces the whole array, making each name a class entry of this pool and storing the
        // index addClass returns.
        interfaces = new int[names.length];
        for (int i = 0; i < names.length; i++) {
            interfaces[i] = pool.addClass(names[i]);
        }
    }

    /**
     * The live list is returned, so a caller's changes are what ClassNode2.writeTo writes out.
     */
    public List<MemberInfo> getFields() {
        return fields;
    }

    public List<MemberInfo> getMethods() {
        return methods;
    }

    public List<Attribute3> getAttributes() {
        return attributes;
    }
}
