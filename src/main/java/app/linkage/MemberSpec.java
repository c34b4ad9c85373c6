package app.linkage;

/** A field of a type: its record from the class file and the type that declares it. */
public class MemberSpec {
    private final MemberInfo member;
    private final Attribute4 owner;

    public MemberSpec(MemberInfo member, Attribute4 owner) {
        this.member = member;
        this.owner = owner;
    }

    public MemberInfo getMember() {
        return member;
    }

    public Attribute4 getOwner() {
        return owner;
    }

    /** The type of the field's value, looked up in the owner's class pool. */
    public Attribute4 getValueType() throws AppException2 {
        return owner.getTypePool().get(DescriptorFormatter.formatDescriptor(member.getDescriptor()));
    }
}
