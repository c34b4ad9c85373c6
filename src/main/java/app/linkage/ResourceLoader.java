/*
 * Resolves resource paths through the class loader that loaded ResourceRegistry, returning either
 * a URL or an open stream for the same normalized name.
 */
package app.linkage;

import java.io.InputStream;
import java.net.URL;

public class ResourceLoader implements ResourceLocator {

    @Override
    public URL findResource(String path) {
        // Class-loader resource names use '/' separators, so a path such as icons\\a.png is looked
        // up as icons/a.png.
        String normalized = path.replace('\\', '/');
        ClassLoader loader = ResourceRegistry.class.getClassLoader();
        // The class loader gives null when no resource matches, and that null is passed straight
        // back.
        return loader.getResource(normalized);
    }

    @Override
    public InputStream openStream(String path) {
        String normalized = path.replace('\\', '/');
        ClassLoader loader = ResourceRegistry.class.getClassLoader();
        return loader.getResourceAsStream(normalized);
    }
}
