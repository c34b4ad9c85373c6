package app.linkage;

/** Type of the object field the linked accessor binds: a host game entity (the stand-in's class). */
public class TypeRefs {
    public static final Class<?> objectType = host.Entity.class;
}
