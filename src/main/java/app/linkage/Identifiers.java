package app.linkage;

/** Owner class of the call-site linker's bindings: the host game (the stand-in's class). */
public class Identifiers {
    public static final Class<?> CALL_SITE_LINKER = host.HostGame.class;
}
