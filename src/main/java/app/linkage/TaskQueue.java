package app.linkage;

/**
 * Wrapper around the game's network manager that a packet passes through.
 */
public class TaskQueue extends Flags {

    public TaskQueue(Object h) {
        super(h);
    }
}
