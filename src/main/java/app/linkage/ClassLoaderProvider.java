/*
 * Declares one lookup that returns the class loader to use for a given ClassUtil.
 */
package app.linkage;

public interface ClassLoaderProvider {

    ClassLoader loaderFor(ClassUtil classUtil);

}
