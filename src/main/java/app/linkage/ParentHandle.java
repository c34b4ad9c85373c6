package app.linkage;

/**
 * Wrapper around a thrown or hooked object that belongs to an owner entity.
 */
public class ParentHandle extends Flags {

    public ParentHandle(Object h) {
        super(h);
    }
    public boolean isReady() {
        return handle != null;
    }
    /**
     * True while the object is hooked onto an entity.
     */
    public boolean isAttached() {
        return EntityAccessor.getHookedEntity(AppContext.getInstance().entities, handle) != null;
    }
    public EntityHandle2 getParent() {
        return new EntityHandle2(EntityAccessor.getHookedEntity(AppContext.getInstance().entities, handle));
    }
}
