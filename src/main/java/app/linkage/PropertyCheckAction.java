package app.linkage;

import java.security.PrivilegedAction;

/**
 * Reads, where the security manager allows it, whether the PNG decoder is to be left out of the loader chain:
 * the system property {@value #PROPERTY} set to "false" leaves only the ImageIO loader.
 */
class PropertyCheckAction implements PrivilegedAction {

    static final String PROPERTY = "app.linkage.pngDecoder";

    @Override
    public Object run() {
        if ("false".equalsIgnoreCase(System.getProperty(PROPERTY))) {
            LoaderFactory.setUseFilter(false);
        }
        return null;
    }
}
