package app.linkage;

import org.w3c.dom.Element;

/**
 * XML element handler: accepts tests an element; parse loads it into a scene graph under a
 * transform.
 */
public interface ElementParser {

	boolean accepts(Element element);

	void parse(final XmlLoader2 helper, 
	                  Element element, 
	            SceneGraph cache,
	           AffineTransform t) throws XmlConfigException;
}
