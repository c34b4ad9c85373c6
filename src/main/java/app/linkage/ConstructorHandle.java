package app.linkage;

/**
 * A method or constructor of a type (a member with parameters and code).
 */
public class ConstructorHandle extends MethodRef {

    /** A method or constructor read from the owner's class file. */
    public ConstructorHandle(MemberInfo member, Attribute4 owner) {
        super(member, owner);
    }

    /**
     * A new constructor of owner taking params, without code.
     *
     * @throws AppException2 if owner has no class file to hold it
     */
    public ConstructorHandle(Attribute4[] params, Attribute4 owner) throws AppException2 {
        super(owner, "<init>", params, Attribute4.VOID_TYPE);
    }
}
