package app.linkage;

/**
 * One module as a profile records it: its name and whether the profile switches it on.
 */
public class ProfileEntry {
    private final String name;
    private final boolean enabled;

    public ProfileEntry(String name, boolean enabled) {
        this.name = name;
        this.enabled = enabled;
    }

    public String getName() {
        return name;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
