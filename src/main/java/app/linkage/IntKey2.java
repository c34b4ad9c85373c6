package app.linkage;

/**
 * A keyboard key (LWJGL key code) as an input a command can be bound to.
 */
public class IntKey2 {
    private final int key;

    public IntKey2(int key) {
        this.key = key;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof IntKey2 && ((IntKey2) other).key == key;
    }

    @Override
    public int hashCode() {
        return key;
    }
}
