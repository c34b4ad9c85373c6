/*
 * Adapts a ValueEvent into an EntityMoveEvent with the same entity and coordinates and fires it.
 * It then copies that event's cancelled state back onto the source, so the wrapped event reports
 * the same decision that fire returns.
 */
package app.linkage;

public class CollisionEvent extends ForgeWrapperEvent {
    private final ValueEvent collisionSource;

    public CollisionEvent(ValueEvent forgeEvent) {
        super(forgeEvent);
        this.collisionSource = forgeEvent;
    }

    public double getX() {
        return collisionSource.getX();
    }

    public double getY() {
        return collisionSource.getY();
    }

    public EntityHandle2 getEntity() {
        return collisionSource.getEntity();
    }

    @Override
    public boolean fire() {
        EntityMoveEvent moveEvent = new EntityMoveEvent(collisionSource.getEntity(), collisionSource.getX(), collisionSource.getY(), collisionSource.getZ());
        moveEvent.fire();
        // Without this copy the ValueEvent would keep its own cancelled state no matter what the
        // move handlers decided.
        collisionSource.setCancelled(moveEvent.isCancelled());
        return moveEvent.isCancelled();
    }

    public double getZ() {
        return collisionSource.getZ();
    }
}
