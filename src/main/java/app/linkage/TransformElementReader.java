package app.linkage;

import org.w3c.dom.Element;

/**
 * Reads line elements (x1, y1 to x2, y2) into open two-point figures.
 */
public class TransformElementReader implements ElementParser {

    @Override
    public boolean accepts(Element element) {
        return element.getNodeName().equals("line");
    }

    @Override
    public void parse(XmlLoader2 loader, Element element, SceneGraph graph, AffineTransform parentTransform)
            throws XmlConfigException {
        AffineTransform transform = new AffineTransform(parentTransform, SvgAttributes.getTransform(element));
        Polyline line = new Polyline();
        line.addPoint(SvgAttributes.readFloatAttribute(element, "x1"), SvgAttributes.readFloatAttribute(element, "y1"));
        line.addPoint(SvgAttributes.readFloatAttribute(element, "x2"), SvgAttributes.readFloatAttribute(element, "y2"));
        line.setClosed(false);
        SvgStyle style = SvgAttributes.createNode(element);
        graph.add(new EventContext(2, line.transform(transform), style, transform));
    }
}
