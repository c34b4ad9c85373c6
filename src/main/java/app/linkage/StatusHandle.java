package app.linkage;

/**
 * Wrapper around one status value (an effect or enchantment entry) with a level.
 */
public class StatusHandle extends Flags {

    public StatusHandle(Object h) {
        super(h);
    }
    public int getLevel() {
        return EntityAccessor.getStatusLevel(AppContext.getInstance().entities, handle);
    }
}
