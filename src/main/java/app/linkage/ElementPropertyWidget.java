package app.linkage;

import org.w3c.dom.Element;

/**
 * Style data read from a document element: a property that was not set is read from the element's
 * attribute of that name.
 */
public class ElementPropertyWidget extends SvgStyle {
    private final Element element;

    public ElementPropertyWidget(String metaData, Element element) {
        super(metaData);
        this.element = element;
    }

    @Override
    public String getProperty(String name) {
        String value = super.getProperty(name);
        if (value == null || value.length() == 0) {
            value = element.getAttribute(name);
        }
        return value;
    }
}
