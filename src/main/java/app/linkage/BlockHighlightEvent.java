/*
 * Wraps the raw target in an EntityHandle2 and fires an EntityUpdateEvent for it; that inner
 * result is ignored and the base fire result is returned.
 */
package app.linkage;

public class BlockHighlightEvent extends Event2 {

    private final Object target;

    public BlockHighlightEvent(Object target) {
        this.target = target;
    }

    @Override
    public boolean fire() {
        new EntityUpdateEvent(new EntityHandle2(target)).fire();
        return super.fire();
    }
}
