package app.linkage;

/** Classes of the host game the item tracker tests objects against (the stand-in's classes). */
public class GameClasses {
    public static final Class<?> itemClass = host.Item.class;
    public static final Class<?> itemEntityClass = host.ItemEntity.class;
    public static final Class<?> playerClass = host.PlayerEntity.class;
}
