package app.linkage;

/**
 * Something that can describe itself.
 */
public interface Describable {

    /**
     * Returns a description of this object.
     */
    String describe();
}
