package app.linkage;

/** Entity classes of the host game the tracer renderer sorts entities by (the stand-in's classes). */
public class Strings2 {
    public static final Class<?> ITEM = host.ItemEntity.class;
    public static final Class<?> LIVING = host.LivingEntity.class;
    public static final Class<?> PASSIVE = host.AnimalEntity.class;
    public static final Class<?> PLAYER = host.PlayerEntity.class;
}
