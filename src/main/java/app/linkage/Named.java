package app.linkage;

/**
 * Something the client shows under a name: a setting, a category, a list entry.
 */
public interface Named {
    /** The name shown for it. */
    String describe();

    /** The setting this one is nested under, if any. */
    default Named getParentNode() {
        return null;
    }
}
