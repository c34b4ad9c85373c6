/*
 * Exposes the entity and the x, y and z coordinates of a PositionWrapper. fire does no dispatch
 * and only reports the current cancelled state.
 */
package app.linkage;

public class PlayerPositionEvent extends ForgeWrapperEvent {
    private final PositionWrapper wrapper;

    public PlayerPositionEvent(PositionWrapper forgeEvent) {
        super(forgeEvent);
        wrapper = forgeEvent;
    }

    public double getX() {
        return wrapper.getX();
    }

    public double getY() {
        return wrapper.getY();
    }

    public EntityHandle2 getEntity() {
        return wrapper.getEntity();
    }

    @Override
    public boolean fire() {
        return isCancelled();
    }

    public double getZ() {
        return wrapper.getZ();
    }
}
