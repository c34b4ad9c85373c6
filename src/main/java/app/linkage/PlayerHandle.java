/*
 * Entity wrapper plus one lookup that wraps a playerTable call result in an ObjectHandle.
 */
package app.linkage;

public class PlayerHandle extends EntityHandle2 {

    public PlayerHandle(Object h) {
        super(h);
    }
    public ObjectHandle getTargetRef() {
        return new ObjectHandle(ReflectiveLinker19.invokeOn(AppContext.getInstance().playerTable, handle));
    }

}
