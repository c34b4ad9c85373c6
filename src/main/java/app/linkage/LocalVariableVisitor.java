package app.linkage;

import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;

/**
 * Works on one local variable of a method: transform builds the instructions that load and
 * store it, which the caller then places in the method's code.
 */
public abstract class LocalVariableVisitor {
    protected final int localIndex;
    protected String descriptor;
    protected final InsnList loadInsns = new InsnList();
    protected final InsnList storeInsns = new InsnList();
    protected VarInsnNode loadInsn;
    protected VarInsnNode storeInsn;

    protected LocalVariableVisitor(int localIndex) {
        this.localIndex = localIndex;
    }

    public abstract void transform(ClassNode node, MethodNode method);
}
