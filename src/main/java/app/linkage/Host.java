package app.linkage;

/**
 * A visitor that emits code into a CodeBuilder: it keeps the chain of handlers that rewrite
 * its return instructions (the newest first) and hands out local slots.
 */
public class Host extends NullVisitor {
    protected CodeBuilder code;
    ChainedHandler handlers;

    /** Sets the builder the code goes to. */
    public void setCode(CodeBuilder code) {
        this.code = code;
    }

    /** The number of local slots in use. */
    int getLocalCount() {
        return code.getMaxLocals();
    }

    /** Takes count more local slots. */
    void reserveLocals(int count) {
        code.setLocals(code.getMaxLocals() + count);
    }

    /**
     * Emits a return instruction: each handler, newest first, emits what must run before it;
     * a handler that returns true has emitted the whole exit itself and ends the chain.
     */
    void emitReturn(int opcode) {
        for (ChainedHandler handler = handlers; handler != null; handler = handler.next) {
            if (handler.dispatch(code, opcode)) {
                return;
            }
        }
        code.emit(opcode);
    }
}
