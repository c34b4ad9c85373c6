/*
 * An exception whose message is built from looked-up strings combined with either an XML element's
 * attribute or a given text, followed by the config, optionally with a cause.
 */
package app.linkage;

import org.w3c.dom.Element;

public class XmlConfigException extends FlaggedException {

    public XmlConfigException(Element element, String config) {
        super(Strings.get(2148) +
                element.getAttribute(Strings.get(2149)) + Strings.get(2150) +
                config);
    }

    public XmlConfigException(String e, String config) {
        super(Strings.get(2146) + e + Strings.get(2147) + config);
    }

    public XmlConfigException(Element element, String config, Throwable t) {
        super(Strings.get(2143) +
                element.getAttribute(Strings.get(2144)) + Strings.get(2145) +
                config, t);
    }

    public XmlConfigException(String e, String config, Throwable t) {
        super(Strings.get(2141) + e + Strings.get(2142) + config, t);
    }

    private static boolean disabled = false;

    static {
        // With disabled starting false, isEnabled8 returns true at load, so the flag stays false.
        if (!isEnabled8()) setDisabled(true);
    }

    private static InvocationException unwrap(InvocationException ex) {
        return ex;
    }

    public static boolean isDisabled2() {
        return disabled;
    }

    public static void setDisabled(boolean disabled) {
        XmlConfigException.disabled = disabled;
    }

    /**
     * Returns the inverse of the disabled flag.
     */
    public static boolean isEnabled8() {
        boolean flag = isDisabled2();
        try {
            return !flag;
        } catch (InvocationException ex) {
            throw unwrap(ex);
        }
    }
}
