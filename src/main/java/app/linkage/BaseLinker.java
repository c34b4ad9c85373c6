package app.linkage;

import java.util.ArrayList;
import java.util.List;

import app.EntityFactory;

/**
 * A group of hooks into one host class: each hook (an {@link EntityFactory}) joins a bound game
 * method to the client class that handles it. A subclass registers its hooks in one of the
 * registering steps below; {@link #initialize()} runs them, each step's default running the next.
 */
public abstract class BaseLinker {

    private final Class<?> target;
    private final List<EntityFactory> factories = new ArrayList<>();

    protected BaseLinker(Class<?> target) {
        this.target = target;
    }

    /** The host class this linker hooks. */
    public Class<?> getTarget() {
        return target;
    }

    /** The hooks registered so far, in order. */
    public List<EntityFactory> getFactories() {
        return factories;
    }

    public void initialize() {
        register();
    }

    public void register() {
        registerBindings();
    }

    public void registerBindings() {
        registerFactories();
    }

    public void registerFactories() {
        registerHooks();
    }

    public void registerHooks() {
    }

    public void register(EntityFactory factory) {
        factories.add(factory);
    }

    /** Hooks the bound method to the handler class, under that tag. */
    public void register(CallSiteHolder site, Class<?> handler, String tag) {
        EntityFactory factory = new EntityFactory(site, handler);
        factory.setTag(tag);
        register(factory);
    }

    /** Hooks the bound method to the handler class, under that tag, with that placeholder. */
    public void registerPair(CallSiteHolder site, Class<?> handler, String tag, String placeholder) {
        EntityFactory factory = new EntityFactory(site, handler);
        factory.setTag(tag);
        factory.setPlaceholder(placeholder);
        register(factory);
    }
}
