package app.linkage;

/**
 * The version code of the host game the client runs in (8, 13, 15, 23 ...: higher is newer); the
 * client picks its code paths by it. The host's start gives it in the system property
 * {@value #PROPERTY}; without it the client takes the oldest, {@value #DEFAULT}.
 */
public final class JavaVersion {
    public static final String PROPERTY = "linkage.gameVersion";
    public static final int DEFAULT = 8;

    private static final int MAJOR_VERSION = Integer.getInteger(PROPERTY, DEFAULT);

    private JavaVersion() {
    }

    public static int getMajorVersion() {
        return MAJOR_VERSION;
    }
}
