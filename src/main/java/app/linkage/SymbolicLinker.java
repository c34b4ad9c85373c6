package app.linkage;

/**
 * A handler whose host event class is given by name and looked up the first time it is asked for.
 */
public abstract class SymbolicLinker extends Handler {

    private final String typeName;
    private final int flags;
    private Class<?> type;

    /** typeName: the host event class's binary name; flags: non-zero initialises that class when it is looked up. */
    public SymbolicLinker(String typeName, int flags) {
        this.typeName = typeName;
        this.flags = flags;
    }

    @Override
    public Class<?> getType() {
        if (this.type == null) {
            try {
                this.type = Class.forName(this.typeName, this.flags != 0, SymbolicLinker.class.getClassLoader());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        return this.type;
    }
}
