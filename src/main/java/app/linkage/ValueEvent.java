package app.linkage;

/**
 * A host event about an entity at a position (the position it is about to move to); cancelling it
 * (setCancelled) stops the move.
 */
public class ValueEvent extends ChatWrapper {

    public ValueEvent(Object h) {
        super(h);
    }
    public EntityHandle2 getEntity() {
        return new EntityHandle2(HostEventAccessor.getEventEntity(AppContext.getInstance().hostEvents, handle));
    }
    public double getX() {
        return HostEventAccessor.getEventX(AppContext.getInstance().hostEvents, handle);
    }
    public double getY() {
        return HostEventAccessor.getEventY(AppContext.getInstance().hostEvents, handle);
    }
    public double getZ() {
        return HostEventAccessor.getEventZ(AppContext.getInstance().hostEvents, handle);
    }
}
