package app.linkage;

/**
 * A mouse button as an input a command can be bound to.
 */
public class MouseBinding {
    private final int button;

    public MouseBinding(int button) {
        this.button = button;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof MouseBinding && ((MouseBinding) other).button == button;
    }

    @Override
    public int hashCode() {
        return button;
    }
}
