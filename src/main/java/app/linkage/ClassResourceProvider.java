/*
 * Both lookups use the class loader that loaded ResourceRegistry, with ref as the resource path; a
 * missing resource gives null.
 */
package app.linkage;

import java.io.InputStream;
import java.net.URL;

/** Resources on the class path. */
public class ClassResourceProvider implements ResourceProvider {

    @Override
    public InputStream openStream(String ref) {
        return ResourceRegistry.class.getClassLoader().getResourceAsStream(ref);
    }

    @Override
    public URL findResource(String ref) {
        return ResourceRegistry.class.getClassLoader().getResource(ref);
    }
}
