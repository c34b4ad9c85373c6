package app.linkage;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

/** The load and store opcodes for a local variable of a given type descriptor. */
public final class HookInjector {
    private HookInjector() {
    }

    /** ILOAD, LLOAD, FLOAD, DLOAD or ALOAD for the descriptor ("I", "J", "Ljava/lang/String;"...). */
    public static int loadOpcode(String descriptor) {
        return Type.getType(descriptor).getOpcode(Opcodes.ILOAD);
    }

    /** ISTORE, LSTORE, FSTORE, DSTORE or ASTORE for the descriptor. */
    public static int storeOpcode(String descriptor) {
        return Type.getType(descriptor).getOpcode(Opcodes.ISTORE);
    }
}
