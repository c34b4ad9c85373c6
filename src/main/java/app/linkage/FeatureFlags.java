package app.linkage;

/** Switches of client features. */
public class FeatureFlags {
    /** While active, entity wrappers report entities as not outlined. */
    public static final Flag suppressEntityState = new Flag();

    /** A switch, off until something turns it on. */
    public static class Flag {
        private volatile boolean active;

        public boolean isActive() {
            return active;
        }
    }
}
