package app.linkage;

/**
 * A direction of a controller's stick or pad as an input a command can be bound to. Directions are numbered as
 * the input reports them: 0 left, 1 right, 2 up, 3 down.
 */
public class Priority {
    /** Left. */
    public static final int LOW = 0;
    /** Up. */
    public static final int HIGH = 2;

    private final int controller;
    private final int direction;

    public Priority(int controller, int direction) {
        this.controller = controller;
        this.direction = direction;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof Priority)) {
            return false;
        }
        Priority priority = (Priority) other;
        return priority.controller == controller && priority.direction == direction;
    }

    @Override
    public int hashCode() {
        return controller * 4 + direction;
    }
}
