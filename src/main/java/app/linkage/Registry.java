package app.linkage;

/**
 * A module whose settings the client keeps apart from the other client settings
 * ({@link AppController2#getRegistrySettings()}); the last one created is {@link #current}.
 */
public class Registry extends Module {
    public static Registry current;

    public Registry(String name) {
        super(name);
        current = this;
    }

    public static Registry getInstance() {
        return current;
    }

    /** The registered module of that class. */
    public static <T> T find(Class<T> type) {
        return AppController2.instance.getModules().getModule(type);
    }

    public static <T> T get(Class<T> type) {
        return find(type);
    }
}
