package app.linkage;

/**
 * Wrapper around the host's player-position event: the player it is about and the position it
 * carries.
 */
public class PositionWrapper extends ChatWrapper {

    public PositionWrapper(Object h) {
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
