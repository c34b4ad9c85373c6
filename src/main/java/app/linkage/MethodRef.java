package app.linkage;

import java.util.ArrayList;
import java.util.List;

/**
 * A field or method of a type: its record (name, descriptor, flags, attributes) and the type
 * that declares it. Types are looked up by name in the owner's class pool.
 */
public class MethodRef implements ByteCodeHandle {
    protected Annotations info;
    protected Attribute4 owner;

    /** A member read from the owner's class file. */
    public MethodRef(MemberInfo member, Attribute4 owner) {
        this(new Annotations(member), owner);
    }

    public MethodRef(Annotations info, Attribute4 owner) {
        this.info = info;
        this.owner = owner;
    }

    /**
     * A new method of owner, without code, taking params and returning returnType.
     *
     * @throws AppException2 if owner has no class file to hold it
     */
    public MethodRef(Attribute4 owner, String name, Attribute4[] params, Attribute4 returnType) throws AppException2 {
        this(new Annotations(poolOf(owner), name, methodDescriptor(params, returnType)), owner);
    }

    /**
     * A copy of source declared by owner: its record copied into owner's pool, with the classes
     * of substitutes renamed.
     */
    public MethodRef(MethodRef source, Attribute4 owner, ChainedStringMap substitutes) throws BuildException {
        try {
            this.info = source.info.copyTo(poolOf(owner), substitutes);
        } catch (AppException2 e) {
            throw new BuildException(e);
        }
        this.owner = owner;
    }

    static ConstantPool poolOf(Attribute4 owner) throws AppException2 {
        ClassFileReader classFile = owner.getClassFile();
        if (classFile == null) {
            throw new AppException2("no class file for " + owner.getName());
        }
        return classFile.getConstantPool();
    }

    private static String methodDescriptor(Attribute4[] params, Attribute4 returnType) {
        StringBuilder descriptor = new StringBuilder("(");
        if (params != null) {
            for (Attribute4 param : params) {
                descriptor.append(DescriptorBuilder.of(param));
            }
        }
        return descriptor.append(')').append(DescriptorBuilder.of(returnType)).toString();
    }

    public Annotations getAnnotations() {
        return info;
    }

    public Attribute4 getOwner() {
        return owner;
    }

    public String getName() {
        return info.getName();
    }

    public void setName(String name) {
        info.setName(name);
    }

    public int getModifiers() {
        return info.getAccess();
    }

    public void setModifiers(int modifiers) {
        info.setAccess(modifiers);
    }

    /** Sets the generic signature (a Signature attribute); null removes it. */
    public void setSignature(String signature) {
        info.setSignature(signature == null ? null : new Signature(info.getPool(), signature));
    }

    /** The parameter types of a method, from its descriptor. */
    public Attribute4[] getParameterTypes() throws AppException2 {
        String descriptor = info.getDescriptor();
        List<Attribute4> types = new ArrayList<>();
        int i = 1;
        while (descriptor.charAt(i) != ')') {
            StringBuffer name = new StringBuffer();
            i = DescriptorFormatter.appendTypeName(name, i, descriptor);
            types.add(lookup(name.toString()));
        }
        return types.toArray(new Attribute4[0]);
    }

    /** The return type of a method (the type of a field), from its descriptor. */
    public Attribute4 getResolvedMethod() throws AppException2 {
        String descriptor = info.getDescriptor();
        StringBuffer name = new StringBuffer();
        DescriptorFormatter.appendTypeName(name, descriptor.indexOf(')') + 1, descriptor);
        return lookup(name.toString());
    }

    /** The classes the Exceptions attribute names. */
    public Attribute4[] getExceptionTypes() throws AppException2 {
        String[] names = info.getExceptions();
        Attribute4[] types = new Attribute4[names.length];
        for (int i = 0; i < names.length; i++) {
            types[i] = lookup(names[i]);
        }
        return types;
    }

    /** Sets the Exceptions attribute to the given classes; null or none removes it. */
    public void setExceptions(Attribute4[] exceptions) {
        String[] names = null;
        if (exceptions != null) {
            names = new String[exceptions.length];
            for (int i = 0; i < names.length; i++) {
                names[i] = exceptions[i].getName();
            }
        }
        info.setExceptions(names);
    }

    private Attribute4 lookup(String name) throws AppException2 {
        return owner.getTypePool().get(name);
    }
}
