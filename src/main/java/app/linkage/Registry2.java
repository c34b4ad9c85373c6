package app.linkage;

import java.util.BitSet;

/** Which keys are held, as the key hook reports them. One table for the client. */
public class Registry2 {
    private static final Registry2 INSTANCE = new Registry2();

    private final BitSet held = new BitSet();

    public static Registry2 getInstance() {
        return INSTANCE;
    }

    public static Registry2 getRegistry() {
        return INSTANCE;
    }

    /** The table the hook writes to (this one). */
    public Registry2 getStorage() {
        return this;
    }

    public synchronized void setFlag(int key, boolean down) {
        if (key >= 0) {
            this.held.set(key, down);
        }
    }

    /** Whether the key's state is down. */
    public synchronized boolean isBound(int key, boolean down) {
        return key >= 0 && this.held.get(key) == down;
    }
}
