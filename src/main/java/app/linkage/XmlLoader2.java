/*
 * Contract for loading configuration from a DOM element under an affine transform, failing with
 * XmlConfigException.
 */
package app.linkage;

import org.w3c.dom.Element;

public interface XmlLoader2 {
    void load(Element el, AffineTransform transform) throws XmlConfigException;
}
