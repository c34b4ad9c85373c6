package app.linkage;

/** Owner class of a bridge whose game class is not known from its callers: the host game (the stand-in's class). */
public class BridgeType {
    public static final Class<?> U = host.HostGame.class;
}
