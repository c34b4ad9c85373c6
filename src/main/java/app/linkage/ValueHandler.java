package app.linkage;

/** Host entity-move event: fired as a CollisionEvent, which hands its cancel back to the host event. */
public class ValueHandler extends Handler {

    @Override
    public Class<?> getType() {
        return Constants.COLLISION_EVENT;
    }

    @Override
    public void handle(Object event) {
        new CollisionEvent(new ValueEvent(event)).fire();
    }
}
