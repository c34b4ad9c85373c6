package app.linkage;

/**
 * A host event about drawing one part of the game's overlay; getValue gives which part (the game's
 * overlay-type value).
 */
public class ObjectAccessor extends ChatWrapper {

    public ObjectAccessor(Object h) {
        super(h);
    }
    public Object getValue() {
        return HostEventAccessor.getEventType(AppContext.getInstance().hostEvents, handle);
    }
}
