package app.linkage;

import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;

public class VarInsnAdder extends LocalVariableVisitor {
    public VarInsnAdder(int localIndex, String descriptor) {
        super(localIndex);
        this.descriptor = descriptor;
    }

    @Override
    public void transform(ClassNode node, MethodNode method) {
        loadInsns.add(loadInsn = new VarInsnNode(HookInjector.loadOpcode(descriptor), localIndex));
        storeInsns.add(storeInsn = new VarInsnNode(HookInjector.storeOpcode(descriptor), localIndex));
    }
}
