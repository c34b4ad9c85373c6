package app.linkage;

/** Host class the main linker hooks; its callers do not tell which game class it is: the host game (the stand-in's class). */
public class LinkerGroup {
    public static final Class<?> MAIN = host.HostGame.class;
}
