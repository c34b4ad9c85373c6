/*
 * Builds MemberReference values for field instructions, copying opcode, owner, name and descriptor
 * from an ASM FieldInsnNode, or taking owner name, field name and descriptor from an Accessor2
 * with a caller-given opcode.
 */
package app.linkage;

import org.objectweb.asm.tree.FieldInsnNode;

public class FieldInsnRef extends MemberReference {
    public FieldInsnRef(int opcode, String owner, String name, String desc) {
        super(opcode, owner, name, desc);
    }

    public static FieldInsnRef fromFieldInsn(FieldInsnNode fieldInsnNode) {
        return new FieldInsnRef(fieldInsnNode.getOpcode(), fieldInsnNode.owner, fieldInsnNode.name, fieldInsnNode.desc);
    }

    public static FieldInsnRef fromMember(int opcode, Accessor2 member) {
        return new FieldInsnRef(opcode, member.getOwner().getName(), member.getFieldName(), member.getDescriptor());
    }
}
