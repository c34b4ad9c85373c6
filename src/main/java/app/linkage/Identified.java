package app.linkage;

import java.io.IOException;

/**
 * A resource whose loading was put off: Registry3 keeps it until something loads it.
 */
public interface Identified {

    /** Loads the resource now. */
    void release() throws IOException;

    /** The name the resource is loaded from. */
    String getName();
}
