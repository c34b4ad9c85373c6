package app.linkage;

/**
 * Wrapper around one player profile of the game (its id and name).
 */
public class UuidAccessor extends Flags {

    public UuidAccessor(Object h) {
        super(h);
    }
    public String getName() {
        return EntityAccessor.getProfileName(AppContext.getInstance().entities, handle);
    }
    /** True when the profile has both its id and its name. */
    public boolean isEnabled() {
        return handle != null && EntityAccessor.isProfileComplete(AppContext.getInstance().entities, handle);
    }
    /** Equal when the game's profiles are equal. */
    @Override
    public boolean equals(Object o) {
        return o instanceof UuidAccessor && java.util.Objects.equals(handle, ((UuidAccessor) o).handle);
    }
    @Override
    public int hashCode() {
        return java.util.Objects.hashCode(handle);
    }
}
