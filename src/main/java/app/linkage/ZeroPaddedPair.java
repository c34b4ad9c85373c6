package app.linkage;

/**
 * A button of a controller as an input a command can be bound to.
 */
public class ZeroPaddedPair {
    private final int controller;
    private final int button;

    public ZeroPaddedPair(int controller, int button) {
        this.controller = controller;
        this.button = button;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof ZeroPaddedPair)) {
            return false;
        }
        ZeroPaddedPair pair = (ZeroPaddedPair) other;
        return pair.controller == controller && pair.button == button;
    }

    @Override
    public int hashCode() {
        return controller * 31 + button;
    }
}
