package app.linkage;

/** Owner class of a bridge whose game class is not known from its callers: the host game (the stand-in's class). */
public class AccessorKind {
    public static final Class<?> REFLECTIVE_ACCESSOR_4 = host.HostGame.class;
}
