package app.linkage;

/** Runtime switch that picks which of two member names a bridge binds; off unless set. */
public class RuntimeFlags {
    public static boolean enabled;
}
