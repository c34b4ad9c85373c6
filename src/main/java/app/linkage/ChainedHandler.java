package app.linkage;

/**
 * A handler of return instructions, put at the head of its host's chain when made (for the
 * block it belongs to, such as a synchronized block or one with a shared exit).
 */
abstract class ChainedHandler {
    ChainedHandler next;

    protected ChainedHandler(Host host) {
        next = host.handlers;
        host.handlers = this;
    }

    /**
     * Emits what must run before a return with that opcode (172 to 177); returns true if it
     * emitted the whole exit, so that no further handler and no return opcode follows.
     */
    protected abstract boolean dispatch(CodeBuilder builder, int opcode);
}
