package app.linkage;

import java.io.InputStream;
import java.net.URL;

/**
 * A place the class pool searches for class files (and ResourceLoader for other resources), by name.
 */
public interface ResourceLocator
{
    /** The URL of the named resource, or null when this place does not have it. */
    URL findResource(String name);

    /** A stream over the named resource, or null when this place does not have it. */
    InputStream openStream(String name) throws AppException2;
}
