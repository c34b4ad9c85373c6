package app.linkage;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A class being built: a class file made in memory (set by the subclass), the methods and
 * constructors added to it, and writeTo, which writes it all as a class file.
 */
class ClassNode2 extends Attribute4 {
    /** Set once the class differs from what a class file says. */
    protected boolean changed;
    private final List<ConstructorHandle> added = new ArrayList<>();

    ClassNode2(String name, ClassPool pool) {
        super(name, pool);
    }

    /** Sets the class's access flags (the class file keeps the super flag of a class). */
    public void setModifiers(int modifiers) {
        if ((modifiers & ModifierFlags.interfaceFlag) == 0) {
            modifiers |= ModifierFlags.superFlag;
        }
        classFile.setAccessFlags(modifiers);
        changed = true;
    }

    /**
     * Adds a method or constructor built for this class.
     *
     * @throws BuildException if the class already has one of that name and descriptor
     */
    public void addMember(ConstructorHandle handle) throws BuildException {
        String name = handle.getName();
        String descriptor = handle.getAnnotations().getDescriptor();
        for (ConstructorHandle present : declared()) {
            if (present.getName().equals(name) && present.getAnnotations().getDescriptor().equals(descriptor)) {
                throw new BuildException("duplicate method: " + name + descriptor + " in " + getName());
            }
        }
        added.add(handle);
        changed = true;
    }

    private List<ConstructorHandle> declared() {
        List<ConstructorHandle> all = new ArrayList<>(Arrays.asList(super.getMethods()));
        all.addAll(Arrays.asList(super.getConstructors()));
        all.addAll(added);
        return all;
    }

    @Override
    public ConstructorHandle[] getMethods() {
        List<ConstructorHandle> methods = new ArrayList<>(Arrays.asList(super.getMethods()));
        for (ConstructorHandle handle : added) {
            if (!handle.getName().equals("<init>")) {
                methods.add(handle);
            }
        }
        return methods.toArray(new ConstructorHandle[0]);
    }

    @Override
    public ConstructorHandle[] getConstructors() {
        List<ConstructorHandle> constructors = new ArrayList<>(Arrays.asList(super.getConstructors()));
        for (ConstructorHandle handle : added) {
            if (handle.getName().equals("<init>")) {
                constructors.add(handle);
            }
        }
        return constructors.toArray(new ConstructorHandle[0]);
    }

    /** Writes the class file: its header, pool, fields, methods (those read and those added) and attributes. */
    public void writeTo(DataOutputStream stream) throws BuildException, IOException {
        ConstantPool pool = classFile.getConstantPool();
        // The body comes first, as writing it adds the names of its members to the pool.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream body = new DataOutputStream(bytes);
        body.writeShort(classFile.getAccessFlags());
        body.writeShort(pool.addClass(getName()));
        body.writeShort(classFile.getSuperIndex());
        String[] interfaces = classFile.getInterfaces();
        body.writeShort(interfaces.length);
        for (String name : interfaces) {
            body.writeShort(pool.addClass(name));
        }
        body.writeShort(classFile.getFields().size());
        for (MemberInfo field : classFile.getFields()) {
            new Annotations(field).write(body);
        }
        body.writeShort(classFile.getMethods().size() + added.size());
        for (MemberInfo method : classFile.getMethods()) {
            new Annotations(method).write(body);
        }
        for (ConstructorHandle handle : added) {
            handle.getAnnotations().write(body);
        }
        body.writeShort(classFile.getAttributes().size());
        for (Attribute3 attribute : classFile.getAttributes()) {
            attribute.write(body);
        }
        body.flush();

        stream.writeInt(0xCAFEBABE);
        stream.writeShort(classFile.getMinorVersion());
        stream.writeShort(classFile.getMajorVersion());
        pool.write(stream);
        bytes.writeTo(stream);
        stream.flush();
    }

    /** Appends the state shown by toString. */
    protected void describe(StringBuffer description) {
        if (changed) {
            description.append("changed ");
        }
        description.append(java.lang.reflect.Modifier.toString(getModifiers())).append(' ').append(getName());
        description.append(", ").append(added.size()).append(" added members");
    }

    @Override
    public String toString() {
        StringBuffer description = new StringBuffer(getClass().getSimpleName()).append('[');
        describe(description);
        return description.append(']').toString();
    }
}
