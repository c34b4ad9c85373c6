/*
 * Wraps the raw target in an EntityHandle2 and forwards it with its x, y and z as an
 * EntityMoveEvent, returning that event's result unchanged.
 */
package app.linkage;

public class MoveEvent extends Event2 {

    private final Object target;
    private final double x;
    private final double y;
    private final double z;

    public MoveEvent(Object target, double x, double y, double z) {
        this.target = target;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    @Override
    public boolean fire() {
        return new EntityMoveEvent(new EntityHandle2(target), x, y, z).fire();
    }
}
