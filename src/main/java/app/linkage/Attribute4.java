package app.linkage;

import java.util.ArrayList;
import java.util.List;

/**
 * A type as the class pool knows it: a class or interface read from its class file, or a primitive type.
 * Array types (ArrayType) and classes being built extend it.
 */
public class Attribute4
{
    public static final Attribute4 BOOLEAN_TYPE = new Attribute4("boolean", 'Z');
    public static final Attribute4 CHAR_TYPE = new Attribute4("char", 'C');
    public static final Attribute4 BYTE_TYPE = new Attribute4("byte", 'B');
    public static final Attribute4 SHORT_TYPE = new Attribute4("short", 'S');
    public static final Attribute4 INT_TYPE = new Attribute4("int", 'I');
    public static final Attribute4 LONG_TYPE = new Attribute4("long", 'J');
    public static final Attribute4 FLOAT_TYPE = new Attribute4("float", 'F');
    public static final Attribute4 DOUBLE_TYPE = new Attribute4("double", 'D');
    public static final Attribute4 VOID_TYPE = new Attribute4("void", 'V');

    static final Attribute4[] PRIMITIVES = {
        BOOLEAN_TYPE, CHAR_TYPE, BYTE_TYPE, SHORT_TYPE, INT_TYPE, LONG_TYPE, FLOAT_TYPE, DOUBLE_TYPE, VOID_TYPE
    };

    /** The dotted name: "java.lang.String", "int", "int[]". */
    protected String name;
    /** The class file of a class or interface; null for primitive and array types. */
    protected ClassFileReader classFile;
    private ClassPool classPool;
    private final char descriptor;

    protected Attribute4(String name)
    {
        this(name, (ClassPool) null);
    }

    /** A class or interface of the pool; its class file is set by the pool (or by the class that builds it). */
    protected Attribute4(String name, ClassPool pool)
    {
        this.name = name;
        this.classPool = pool;
        this.descriptor = 0;
    }

    private Attribute4(String name, char descriptor)
    {
        this.name = name;
        this.descriptor = descriptor;
    }

    public String getName()
    {
        return name;
    }

    /** The package part of the name, null for a class in the unnamed package. */
    public String getPackageName()
    {
        int dot = name.lastIndexOf('.');
        return dot < 0 ? null : name.substring(0, dot);
    }

    public ClassPool getTypePool()
    {
        return classPool;
    }

    public ClassFileReader getClassFile()
    {
        return classFile;
    }

    public boolean isPrimitive()
    {
        return descriptor != 0;
    }

    public boolean isArray()
    {
        return false;
    }

    public boolean isDynamic()
    {
        return false;
    }

    public boolean isInterface()
    {
        return (getModifiers() & ModifierFlags.interfaceFlag) != 0;
    }

    /**
     * The class's access flags from its class file (without the super flag); public final abstract for
     * a primitive type.
     */
    public int getModifiers()
    {
        if (classFile == null) {
            return isPrimitive() ? ModifierFlags.publicFlag | ModifierFlags.finalFlag | ModifierFlags.abstractFlag : 0;
        }
        return classFile.getAccessFlags() & ~ModifierFlags.superFlag;
    }

    /** The superclass; java.lang.Object for an array, null for java.lang.Object and primitive types. */
    public Attribute4 getSuperclass() throws AppException2
    {
        if (isArray()) {
            return objectType();
        }
        if (classFile == null) {
            return null;
        }
        String superName = classFile.getSuperclass();
        return superName == null ? null : classPool.get(superName);
    }

    /** The interfaces the class file names (not those of its superclasses). */
    public Attribute4[] getInterfaces() throws AppException2
    {
        if (classFile == null) {
            return new Attribute4[0];
        }
        String[] names = classFile.getInterfaces();
        Attribute4[] interfaces = new Attribute4[names.length];
        for (int i = 0; i < names.length; i++) {
            interfaces[i] = classPool.get(names[i]);
        }
        return interfaces;
    }

    /** The component type of an array type; null for other types. */
    public Attribute4 getComponentType() throws AppException2
    {
        return null;
    }

    /** The innermost component of an array type ("int" for "int[][]"); the type itself for others. */
    public Attribute4 getElementType() throws AppException2
    {
        Attribute4 type = this;
        while (type.isArray()) {
            type = type.getComponentType();
        }
        return type;
    }

    public Attribute4 objectType() throws AppException2
    {
        return getTypePool().get("java.lang.Object");
    }

    /**
     * True if this type is the other one or a subtype of it (a value of this type can be stored where the
     * other is expected), looking the superclasses and interfaces up in the pool.
     */
    public boolean isAssignableFrom(Attribute4 other) throws AppException2
    {
        if (this == other || getName().equals(other.getName())) {
            return true;
        }
        if (isPrimitive() || other.isPrimitive()) {
            return false;
        }
        Attribute4 superclass = getSuperclass();
        if (superclass != null && superclass.isAssignableFrom(other)) {
            return true;
        }
        for (Attribute4 type : getInterfaces()) {
            if (type.isAssignableFrom(other)) {
                return true;
            }
        }
        return false;
    }

    /** The fields the class declares, in class-file order. */
    public MethodRef[] getFields()
    {
        if (classFile == null) {
            return new MethodRef[0];
        }
        List<MemberInfo> fields = classFile.getFields();
        MethodRef[] result = new MethodRef[fields.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = new MethodRef(fields.get(i), this);
        }
        return result;
    }

    /**
     * The field of that name (and descriptor, unless null) in this class, its interfaces or its
     * superclasses.
     *
     * @throws AppException2 if there is none
     */
    public MethodRef findField(String name, String descriptor) throws AppException2
    {
        MethodRef field = lookupField(name, descriptor);
        if (field == null) {
            throw new AppException2("field " + name + " in " + getName());
        }
        return field;
    }

    private MethodRef lookupField(String name, String descriptor) throws AppException2
    {
        if (classFile != null) {
            for (MemberInfo field : classFile.getFields()) {
                if (field.getName().equals(name) && (descriptor == null || field.getDescriptor().equals(descriptor))) {
                    return new MethodRef(field, this);
                }
            }
        }
        for (Attribute4 type : getInterfaces()) {
            MethodRef field = type.lookupField(name, descriptor);
            if (field != null) {
                return field;
            }
        }
        Attribute4 superclass = getSuperclass();
        return superclass == null ? null : superclass.lookupField(name, descriptor);
    }

    /** The methods the class declares, without its constructors and static initializer. */
    public ConstructorHandle[] getMethods()
    {
        return declaredMethods(false);
    }

    /** The constructors the class declares. */
    public ConstructorHandle[] getConstructors()
    {
        return declaredMethods(true);
    }

    private ConstructorHandle[] declaredMethods(boolean constructors)
    {
        List<ConstructorHandle> result = new ArrayList<>();
        if (classFile != null) {
            for (MemberInfo method : classFile.getMethods()) {
                String methodName = method.getName();
                if (methodName.equals("<init>") == constructors && !methodName.equals("<clinit>")) {
                    result.add(new ConstructorHandle(method, this));
                }
            }
        }
        return result.toArray(new ConstructorHandle[0]);
    }
}
