package app.linkage;

import java.util.ArrayList;
import java.util.List;

/**
 * Replaces each return with a jump to a shared exit. Offsets are patched after emission, and the
 * value passes through one shared local.
 */
class ReturnJumpRewriter extends ChainedHandler {
    Host code;
    List<int[]> jumpPatches;
    int slot;

    ReturnJumpRewriter(Host host) {
        super(host);
        jumpPatches = new ArrayList<>();
        code = host;
        // -1 means no local has been reserved yet. allocateSlot checks for a negative value.
        slot = -1;
    }

    // Emits a goto (167) with a placeholder offset and records its position for later patching.
    private void emitJumpPatch(CodeBuilder cb) {
        cb.emit(167);
        // Records the offset of the two-byte operand, because the opcode byte has already been
        // emitted, along with the slot in use at that moment.
        jumpPatches.add(new int[]{cb.position(), slot});
        cb.emitShort(0);
    }

    // Reserves one shared local slot for the return value on first use.
    private int allocateSlot(int slotSize) {
        if (slot < 0) {
            slot = code.getLocalCount();
            // Wide values (173, 175) reserve two locals. Every other return type reserves one.
            code.reserveLocals(slotSize);
        }
        return slot;
    }

    // Replaces each return opcode by a store into the shared slot and a jump to a common exit.
    @Override
    protected boolean dispatch(CodeBuilder builder, int opcode) {
        switch (opcode) {
            case 172:
                builder.istore(allocateSlot(1));
                emitJumpPatch(builder);
                builder.iload(slot);
                break;
            case 173:
                builder.lstore(allocateSlot(2));
                emitJumpPatch(builder);
                builder.lload(slot);
                break;
            case 174:
                builder.fstore(allocateSlot(1));
                emitJumpPatch(builder);
                builder.fload(slot);
                break;
            case 175:
                builder.dstore(allocateSlot(2));
                emitJumpPatch(builder);
                builder.dload(slot);
                break;
            case 176:
                builder.astore(allocateSlot(1));
                emitJumpPatch(builder);
                builder.loadLocal(slot);
                break;
            case 177:
                emitJumpPatch(builder);
                break;
            default:
                // Only the opcodes 172 to 177 are handled. Anything else aborts the rewrite.
                throw new RuntimeException("fatal");
        }
        return false;
    }
}
