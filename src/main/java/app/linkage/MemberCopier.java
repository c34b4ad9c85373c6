package app.linkage;

/** Makes constructors that pass their parameters on to the superclass constructor taking the same ones. */
class MemberCopier {
    private MemberCopier() {
    }

    static ConstructorHandle create(Attribute4[] params, Attribute4[] exceptions, Attribute4 owner)
            throws BuildException {
        return CallFactory.buildMethod(params, exceptions, 2, null, null, owner);
    }
}
