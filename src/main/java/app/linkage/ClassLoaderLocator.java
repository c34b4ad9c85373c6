/*
 * Turns a dotted class name into a .class resource path and looks it up through a class loader
 * held only weakly. The locator does not keep the loader alive, and once the loader is collected
 * every lookup returns null.
 */
package app.linkage;

import java.io.InputStream;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.net.URL;

public class ClassLoaderLocator implements ResourceLocator
{
    private Reference<ClassLoader> loaderRef;

    public ClassLoaderLocator(ClassLoader loader)
    {
        loaderRef = new WeakReference<ClassLoader>(loader);
    }

    @Override
    public String toString()
    {
        return loaderRef.get() == null ? "<null>" : loaderRef.get().toString();
    }

    @Override
    public URL findResource(String name)
    {
        // For example, a.b.C becomes a/b/C.class; the same mapping is repeated in openStream.
        String resourceName = name.replace('.', '/');
        resourceName += ".class";
        ClassLoader loader = (ClassLoader) loaderRef.get();
        return loader == null ? null : loader.getResource(resourceName);
    }

    @Override
    public InputStream openStream(String name) throws AppException2
    {
        String resourceName = name.replace('.', '/');
        resourceName += ".class";
        ClassLoader loader = (ClassLoader) loaderRef.get();
        return loader == null ? null : loader.getResourceAsStream(resourceName);
    }
}
