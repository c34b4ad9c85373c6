/*
 * Turns SVG ellipses, circles and sodipodi arc paths into ellipse shapes in the scene graph:
 * accepts picks the elements, and parse reads centre and radii, transforms the shape and adds it
 * with the element's style.
 */
package app.linkage;

import org.w3c.dom.Element;

/**
 * Reads ellipses and circles, and arc paths that carry their centre and radii as sodipodi attributes.
 */
public class ReflectionLinker5 implements ElementParser {

    @Override
    public boolean accepts(Element element) {
        String name = element.getNodeName();
        if (name.equals("ellipse") || name.equals("circle")) {
            return true;
        }
        // A path qualifies only when its sodipodi type attribute reads exactly "arc".
        return name.equals("path")
                && element.getAttributeNS(SvgAttributes.SODIPODI_NAMESPACE, "type").equals("arc");
    }

    @Override
    public void parse(XmlLoader2 loader, Element element, SceneGraph graph, AffineTransform parentTransform)
            throws XmlConfigException {
        // The element's own transform is combined with the parent's, so nested groups stack.
        AffineTransform transform = new AffineTransform(parentTransform, SvgAttributes.getTransform(element));
        float cx = SvgAttributes.readFloatAttribute(element, "cx");
        float cy = SvgAttributes.readFloatAttribute(element, "cy");
        float rx;
        float ry;
        if (element.getNodeName().equals("circle")) {
            // A circle's single radius r serves both axes.
            rx = ry = SvgAttributes.readFloatAttribute(element, "r");
        } else {
            rx = SvgAttributes.readFloatAttribute(element, "rx");
            ry = SvgAttributes.readFloatAttribute(element, "ry");
        }
        // The shape is moved into transformed coordinates before storing, and the transform is
        // stored alongside.
        Shape2 ellipse = new Ellipse(cx, cy, rx, ry).transform(transform);
        SvgStyle style = SvgAttributes.createNode(element);
        graph.add(new EventContext(1, ellipse, style, transform));
    }
}
