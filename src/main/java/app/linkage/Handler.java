package app.linkage;

/**
 * A handler for one kind of host-game event: HandlerRegistry keys it by getType() and passes it each
 * host event of exactly that class. A handler wraps the host event and fires the client's event for it.
 */
public abstract class Handler {

    /** The host event class this handler takes. */
    public abstract Class<?> getType();

    /** Wraps the host event and fires the client's event for it. */
    public abstract void handle(Object event);
}
