package app.linkage;

/** Owner class of a bridge whose game class is not known from its callers: the host game (the stand-in's class). */
public class BridgeKind {
    public static final Class<?> INT_DISPATCH = host.HostGame.class;
}
