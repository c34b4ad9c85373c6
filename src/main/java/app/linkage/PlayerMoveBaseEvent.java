/*
 * Forwards its type code to a new GameTickEvent and returns that event's result.
 */
package app.linkage;

public class PlayerMoveBaseEvent extends Event2 {

    @Override
    public boolean fire() {
        return new GameTickEvent(type).fire();
    }
}
