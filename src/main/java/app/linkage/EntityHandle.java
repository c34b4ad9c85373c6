package app.linkage;

/**
 * Wrapper around a dropped-item entity of the game.
 */
public class EntityHandle extends EntityHandle2 {

    public EntityHandle(Object h) {
        super(h);
    }
    /** The stack the dropped item carries. */
    public ObjectHandle getObjectHandle() {
        return new ObjectHandle(EntityAccessor.getEntityItemStack(AppContext.getInstance().entities, handle));
    }
}
