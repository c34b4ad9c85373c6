/*
 * Stores a block, an integer state and a powered flag, and inherits fire from Event2 unchanged.
 */
package app.linkage;

public class StateChangeEvent extends Event2 {
    private Object payload;
    private int index;
    private boolean flag;

    public StateChangeEvent(Object block, int state, boolean isPowered) {
        payload = block;
        index = state;
        flag = isPowered;
    }
}
