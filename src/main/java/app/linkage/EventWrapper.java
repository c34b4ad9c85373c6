package app.linkage;

/**
 * A host event about drawing one entity: the entity, the renderer drawing it, where it is drawn
 * (relative to the camera) and the partial tick of the frame.
 */
public class EventWrapper extends ChatWrapper {

    public EventWrapper(Object h) {
        super(h);
    }
    public EntityHandle2 getEntity() {
        return new EntityHandle2(HostEventAccessor.getEventEntity(AppContext.getInstance().hostEvents, handle));
    }
    public Motion2 getRenderer() {
        return new Motion2(HostEventAccessor.getEventRenderer(AppContext.getInstance().hostEvents, handle));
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
    public float getPartialTicks() {
        return HostEventAccessor.getEventPartialTicks(AppContext.getInstance().hostEvents, handle);
    }
}
