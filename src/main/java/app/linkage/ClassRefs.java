package app.linkage;

/** The host game's player class (the stand-in's class). */
public class ClassRefs {
    public static final Class<?> playerClass = host.PlayerEntity.class;
}
